/*
 * Defines the network payloads for reading and changing a mind's AI profile: a request carrying
 * only a mind id, a sync message with the current profile, the selectable provider and request
 * options and a readiness view, a set message proposing new profile ids against an expected
 * revision, and a result carrying success plus a reason code. Every record's compact constructor
 * turns null strings into empty ones and clamps numbers, so its write method can encode fields
 * without null checks. Each buffer constructor reads fields in exactly the order write emits them,
 * and each STREAM_CODEC joins that pair. fromSnapshot builds the sync payload from a snapshot,
 * sorting the options so their order is stable.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class MindAIProfilePayloads {
    /**
     * Caps every option list three ways: boundedCopy truncates on construction, the write helpers
     * send at most this many, and readOptionCount rejects a larger count on decode.
     */
    public static final int MAX_OPTIONS = 256;
    /**
     * String limits are passed to both readUtf and writeUtf, so both sides must agree; a string
     * longer than its limit makes the encode or decode fail instead of being cut short.
     */
    private static final int MAX_NAME = 128;
    private static final int MAX_MODE = 32;
    private static final int MAX_REASON = 32;

    private MindAIProfilePayloads() {}

    /**
     * One selectable provider profile, encoded as profileId (at most 64 chars), displayName, then
     * publicModelName.
     */
    public record ProviderOption(String profileId, String displayName, String publicModelName) {
        public ProviderOption {
            profileId = safe(profileId);
            displayName = safe(displayName);
            publicModelName = safe(publicModelName);
        }

        /**
         * Reads in the same order as write; Java evaluates the arguments left to right, which
         * keeps the buffer reads in sequence.
         */
        ProviderOption(FriendlyByteBuf buf) {
            this(buf.readUtf(64), buf.readUtf(MAX_NAME), buf.readUtf(MAX_NAME));
        }

        void write(FriendlyByteBuf buf) {
            buf.writeUtf(profileId, 64);
            buf.writeUtf(displayName, MAX_NAME);
            buf.writeUtf(publicModelName, MAX_NAME);
        }
    }

    /**
     * One selectable request profile; a negative token cap is clamped to zero, so -5 is sent as
     * VarInt 0 and the wire value is never negative.
     */
    public record RequestOption(String profileId, String displayName, int maxOutputTokensCap) {
        public RequestOption {
            profileId = safe(profileId);
            displayName = safe(displayName);
            maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
        }

        RequestOption(FriendlyByteBuf buf) {
            this(buf.readUtf(64), buf.readUtf(MAX_NAME), buf.readVarInt());
        }

        void write(FriendlyByteBuf buf) {
            buf.writeUtf(profileId, 64);
            buf.writeUtf(displayName, MAX_NAME);
            buf.writeVarInt(maxOutputTokensCap);
        }
    }

    /**
     * Carries only the mind id, limited to 36 chars, the length of a canonical UUID string; an
     * empty id is sent when null was given.
     */
    public record RequestMindAIProfilePayload(String mindUuid)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestMindAIProfilePayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "spore_ai", "request_mind_ai_profile"));
        /**
         * The encoder delegates to write and the decoder to the buffer constructor, so those two
         * must stay in step.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(
                        (payload, buf) -> payload.write(buf),
                        RequestMindAIProfilePayload::new);

        public RequestMindAIProfilePayload {
            mindUuid = safe(mindUuid);
        }

        public RequestMindAIProfilePayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Full view of one mind's AI profile: current selection, its display details, all choosable
     * options and readiness. The TYPE id carries a version suffix, so peers must agree on this
     * exact field layout.
     */
    public record SyncMindAIProfilePayload(
            String mindUuid,
            String mindName,
            boolean archived,
            boolean editable,
            String permissionMode,
            long revision,
            String providerProfileId,
            String requestProfileId,
            String providerDisplayName,
            String providerPublicModelName,
            String requestDisplayName,
            int requestMaxOutputTokensCap,
            List<ProviderOption> providerOptions,
            List<RequestOption> requestOptions,
            MindAIReadinessView readiness
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncMindAIProfilePayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "spore_ai", "sync_mind_ai_profile_v2"));
        public static final StreamCodec<FriendlyByteBuf, SyncMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(
                        (payload, buf) -> payload.write(buf),
                        SyncMindAIProfilePayload::new);

        /**
         * A null readiness becomes a view with AI off, not independent and configuration
         * "UNAVAILABLE", so write can always read its accessors. Revision and token cap are
         * clamped to zero or more, and both option lists are truncated to MAX_OPTIONS and made
         * unmodifiable.
         */
        public SyncMindAIProfilePayload {
            readiness = readiness == null
                    ? new MindAIReadinessView(false, false, "UNAVAILABLE")
                    : readiness;
            mindUuid = safe(mindUuid);
            mindName = safe(mindName);
            permissionMode = safe(permissionMode);
            revision = Math.max(0L, revision);
            providerProfileId = safe(providerProfileId);
            requestProfileId = safe(requestProfileId);
            providerDisplayName = safe(providerDisplayName);
            providerPublicModelName = safe(providerPublicModelName);
            requestDisplayName = safe(requestDisplayName);
            requestMaxOutputTokensCap = Math.max(0, requestMaxOutputTokensCap);
            providerOptions = boundedCopy(providerOptions);
            requestOptions = boundedCopy(requestOptions);
        }

        /**
         * Field order: mind id, name, archived, editable, permission mode, revision, the two
         * profile ids, three display strings, token cap, provider options, request options, then
         * the three readiness fields last. Option counts above MAX_OPTIONS throw during decoding.
         */
        public SyncMindAIProfilePayload(FriendlyByteBuf buf) {
            this(
                    buf.readUtf(36),
                    buf.readUtf(MAX_NAME),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readUtf(MAX_MODE),
                    buf.readVarLong(),
                    buf.readUtf(64),
                    buf.readUtf(64),
                    buf.readUtf(MAX_NAME),
                    buf.readUtf(MAX_NAME),
                    buf.readUtf(MAX_NAME),
                    buf.readVarInt(),
                    readProviderOptions(buf),
                    readRequestOptions(buf),
                    new MindAIReadinessView(
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readUtf(MAX_MODE)));
        }

        /**
         * Mirrors the buffer constructor exactly; moving any line here requires the same move
         * there.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeUtf(mindName, MAX_NAME);
            buf.writeBoolean(archived);
            buf.writeBoolean(editable);
            buf.writeUtf(permissionMode, MAX_MODE);
            buf.writeVarLong(revision);
            buf.writeUtf(providerProfileId, 64);
            buf.writeUtf(requestProfileId, 64);
            buf.writeUtf(providerDisplayName, MAX_NAME);
            buf.writeUtf(providerPublicModelName, MAX_NAME);
            buf.writeUtf(requestDisplayName, MAX_NAME);
            buf.writeVarInt(requestMaxOutputTokensCap);
            writeProviderOptions(buf, providerOptions);
            writeRequestOptions(buf, requestOptions);
            buf.writeBoolean(readiness.aiEnabled());
            buf.writeBoolean(readiness.independent());
            buf.writeUtf(readiness.configuration(), MAX_MODE);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Proposes new provider and request profile ids. expectedRevision is sent as given, with no
     * clamping, unlike revision in the sync payload.
     */
    public record SetMindAIProfilePayload(String mindUuid,
                                         String providerProfileId,
                                         String requestProfileId,
                                         long expectedRevision)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetMindAIProfilePayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "spore_ai", "set_mind_ai_profile"));
        public static final StreamCodec<FriendlyByteBuf, SetMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(
                        (payload, buf) -> payload.write(buf),
                        SetMindAIProfilePayload::new);

        public SetMindAIProfilePayload {
            mindUuid = safe(mindUuid);
            providerProfileId = safe(providerProfileId);
            requestProfileId = safe(requestProfileId);
        }

        public SetMindAIProfilePayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readUtf(64), buf.readUtf(64), buf.readVarLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeUtf(providerProfileId, 64);
            buf.writeUtf(requestProfileId, 64);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Reports the outcome for one mind; reasonCode is limited to MAX_REASON (32) chars on both
     * sides.
     */
    public record MindAIProfileResultPayload(String mindUuid, boolean success, String reasonCode)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MindAIProfileResultPayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "spore_ai", "mind_ai_profile_result"));
        public static final StreamCodec<FriendlyByteBuf, MindAIProfileResultPayload> STREAM_CODEC =
                CustomPacketPayload.codec(
                        (payload, buf) -> payload.write(buf),
                        MindAIProfileResultPayload::new);

        public MindAIProfileResultPayload {
            mindUuid = safe(mindUuid);
            reasonCode = safe(reasonCode);
        }

        public MindAIProfileResultPayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readBoolean(), buf.readUtf(MAX_REASON));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeBoolean(success);
            buf.writeUtf(reasonCode, MAX_REASON);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Returns null for a null snapshot. Otherwise it dereferences permissionMode, providerInfo and
     * requestInfo, so those must be non-null; a null mindId becomes an empty string.
     */
    public static SyncMindAIProfilePayload fromSnapshot(MindAIProfileSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        // Each map entry becomes one option, with the map key used as its profileId.
        List<ProviderOption> providers = new ArrayList<>();
        for (var entry : snapshot.providerOptions().entrySet()) {
            MindAIProviderProfilePublicInfo info = entry.getValue();
            providers.add(new ProviderOption(entry.getKey(), info.displayName(),
                    info.publicModelName()));
        }
        // Sorts by display name ignoring case, then by profileId, so "alpha" precedes "Beta" and
        // two options both named "Fast" fall back to id order; the result does not depend on the
        // map's iteration order.
        providers.sort(Comparator.comparing(ProviderOption::displayName,
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ProviderOption::profileId));
        List<RequestOption> requests = new ArrayList<>();
        for (var entry : snapshot.requestOptions().entrySet()) {
            MindAIRequestProfilePublicInfo info = entry.getValue();
            requests.add(new RequestOption(entry.getKey(), info.displayName(),
                    info.maxOutputTokensCap()));
        }
        requests.sort(Comparator.comparing(RequestOption::displayName,
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(RequestOption::profileId));
        // The constructor truncates each sorted list to MAX_OPTIONS, so with 300 providers only
        // the first 256 in sort order are sent.
        return new SyncMindAIProfilePayload(
                snapshot.mindId() == null ? "" : snapshot.mindId().toString(),
                snapshot.mindName(),
                snapshot.archived(),
                snapshot.editable(),
                snapshot.permissionMode().name(),
                snapshot.revision(),
                snapshot.providerProfileId(),
                snapshot.requestProfileId(),
                snapshot.providerInfo().displayName(),
                snapshot.providerInfo().publicModelName(),
                snapshot.requestInfo().displayName(),
                snapshot.requestInfo().maxOutputTokensCap(),
                providers,
                requests,
                snapshot.readiness());
    }

    /**
     * The count is validated before the list is sized, so a corrupt count cannot trigger a huge
     * allocation; the result is an unmodifiable copy.
     */
    private static List<ProviderOption> readProviderOptions(FriendlyByteBuf buf) {
        int count = readOptionCount(buf);
        List<ProviderOption> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new ProviderOption(buf));
        }
        return List.copyOf(result);
    }

    private static List<RequestOption> readRequestOptions(FriendlyByteBuf buf) {
        int count = readOptionCount(buf);
        List<RequestOption> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new RequestOption(buf));
        }
        return List.copyOf(result);
    }

    private static void writeProviderOptions(FriendlyByteBuf buf, List<ProviderOption> options) {
        // Writes the capped count first and then exactly that many entries, matching what
        // readOptionCount and the read loop expect.
        int count = Math.min(MAX_OPTIONS, options.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            options.get(i).write(buf);
        }
    }

    private static void writeRequestOptions(FriendlyByteBuf buf, List<RequestOption> options) {
        int count = Math.min(MAX_OPTIONS, options.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            options.get(i).write(buf);
        }
    }

    /**
     * Accepts 0 to MAX_OPTIONS inclusive; a count of 300 or a negative VarInt throws
     * IllegalArgumentException and aborts decoding of the payload.
     */
    private static int readOptionCount(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_OPTIONS) {
            throw new IllegalArgumentException("AI profile option count out of range: " + count);
        }
        return count;
    }

    /**
     * Null or empty input gives an empty immutable list; otherwise the first min(MAX_OPTIONS,
     * size) elements are copied with List.copyOf, which also rejects null elements.
     */
    private static <T> List<T> boundedCopy(List<T> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        return List.copyOf(values.subList(0, Math.min(MAX_OPTIONS, values.size())));
    }

    /**
     * Maps null to an empty string so every writeUtf call receives a non-null value.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
