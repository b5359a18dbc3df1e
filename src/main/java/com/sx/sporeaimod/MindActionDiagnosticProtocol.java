/*
 * Defines the request and response messages for reading diagnostic pages, and the binary wire form
 * of a response. Response validates its page in the constructor, so only well-formed values can be
 * built, whether locally or by decode. encode writes a version byte, the request id and a presence
 * flag, then the page fields and mind labels. decode reads the same layout back, rejects oversized
 * frames, a wrong version and trailing bytes, and turns every stream failure into
 * IllegalArgumentException.
 */
package com.sx.sporeaimod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class MindActionDiagnosticProtocol {
    /**
     * The 16 KiB cap applies both to encoded output and to incoming frames.
     */
    public static final int MAX_BYTES = 16 * 1024;

    public record Request(
            UUID requestId,
            UUID mindId,
            MindActionFeedbackRules.Kind kind,
            long session,
            long upper,
            long before) {
        public Request {
            Objects.requireNonNull(requestId);
            // A session of -1 must come with upper and before both 0, and a nonzero before needs a
            // nonzero upper: session 2, upper 40, before 25 is accepted, while session -1 with
            // upper 5 throws.
            if (session < -1L || upper < 0L || before < 0L
                    || session == -1L && (upper != 0L || before != 0L)
                    || before > 0L && upper == 0L) {
                throw new IllegalArgumentException("invalid diagnostic request");
            }
        }
    }

    public record Response(
            UUID requestId,
            long session,
            MindActionDiagnosticViewRules.Page page,
            Map<UUID, String> minds) {
        public Response {
            Objects.requireNonNull(requestId);
            minds = Map.copyOf(minds);
            // A null page marks a denial, which must carry session -1 and no labels.
            if (page == null) {
                if (session != -1L || !minds.isEmpty()) {
                    throw new IllegalArgumentException("denied diagnostic data");
                }
            } else {
                if (session < 0L || page.upperSequence() < 0L || page.nextBefore() < 0L
                        || page.rows().size() > 16 || minds.size() > 16) {
                    throw new IllegalArgumentException("invalid diagnostic page");
                }
                long previous = 0L;
                Set<UUID> ids = new HashSet<>();
                for (var r : page.rows()) {
                    // Rows must run in strictly descending sequence, each from 1 up to
                    // upperSequence, with non-negative times: 12, 9, 4 passes, while 12, 12
                    // throws.
                    if (r.sequence() < 1L || r.sequence() > page.upperSequence()
                            || previous > 0L && r.sequence() >= previous
                            || r.time() < 0L) {
                        throw new IllegalArgumentException("invalid diagnostic ordering");
                    }
                    previous = r.sequence();
                    // These objects are built only so their constructors reject inconsistent
                    // outcome and settlement values.
                    new MindActionFeedbackRules.Outcome(r.kind(), r.stage(), r.requested(),
                            r.actual(), r.reason());
                    new MindActionDiagnosticLedger.Settlement(r.debited(), r.charged(),
                            r.refunded());
                    if (r.mindId() != null) ids.add(r.mindId());
                }
                // A continuation cursor is allowed only on a full page of 16 rows and must equal
                // the last row's sequence.
                if (page.nextBefore() != 0L && (page.rows().size() != 16
                        || page.nextBefore() != previous)) {
                    throw new IllegalArgumentException("invalid diagnostic cursor");
                }
                // Each label must name a mind that appears in some row and be at most 128
                // characters long.
                if (!ids.containsAll(minds.keySet())
                        || minds.values().stream().anyMatch(s -> s.length() > 128)) {
                    throw new IllegalArgumentException("invalid diagnostic labels");
                }
            }
        }

        public static Response denied(UUID request) {
            return new Response(request, -1L, null, Map.of());
        }
    }

    private MindActionDiagnosticProtocol() {}

    public static byte[] encode(Response value) {
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            // Version byte 1; decode rejects any other value.
            out.writeByte(1);
            uuid(out, value.requestId());
            out.writeBoolean(value.page() != null);
            if (value.page() != null) {
                out.writeLong(value.session());
                out.writeLong(value.page().upperSequence());
                out.writeLong(value.page().nextBefore());
                // One byte is enough because Response caps a page at 16 rows.
                out.writeByte(value.page().rows().size());
                for (var r : value.page().rows()) {
                    out.writeLong(r.sequence()); nullable(out, r.actionId());
                    nullable(out, r.mindId()); out.writeLong(r.time());
                    out.writeUTF(r.kind().name());
                    out.writeUTF(r.stage().name());
                    out.writeInt(r.requested()); out.writeInt(r.actual());
                    out.writeUTF(r.reason());
                    out.writeLong(r.debited()); out.writeLong(r.charged());
                    out.writeLong(r.refunded());
                }
                out.writeByte(value.minds().size());
                // Labels are written in UUID order through a TreeMap, so equal responses encode to
                // identical bytes.
                for (var e : new TreeMap<>(value.minds()).entrySet()) {
                    uuid(out, e.getKey()); out.writeUTF(e.getValue());
                }
            }
            out.flush();
            byte[] result = bytes.toByteArray();
            // The size check runs on the finished frame, so an oversized response fails as a whole
            // instead of being cut short.
            if (result.length > MAX_BYTES) {
                throw new IllegalArgumentException("diagnostic frame too large");
            }
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid diagnostic encoding", e);
        }
    }

    public static Response decode(byte[] bytes) {
        if (bytes == null || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("diagnostic frame too large");
        }
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            // The fields below must be read in exactly the order encode writes them.
            if (in.readUnsignedByte() != 1) {
                throw new IllegalArgumentException("diagnostic protocol version");
            }
            UUID request = uuid(in);
            Response result;
            if (!in.readBoolean()) {
                result = Response.denied(request);
            } else {
                long session = in.readLong(), upper = in.readLong(), before = in.readLong();
                int count = in.readUnsignedByte();
                // Counts above 16 are refused right away, before any rows are read.
                if (count > 16) throw new IllegalArgumentException("too many diagnostic rows");
                var rows = new ArrayList<MindActionDiagnosticViewRules.Row>();
                for (int i = 0; i < count; i++) {
                    // An unknown enum name makes valueOf throw IllegalArgumentException directly.
                    rows.add(new MindActionDiagnosticViewRules.Row(
                            in.readLong(), nullable(in), nullable(in), in.readLong(),
                            MindActionFeedbackRules.Kind.valueOf(in.readUTF()),
                            MindActionFeedbackRules.Stage.valueOf(in.readUTF()),
                            in.readInt(), in.readInt(), in.readUTF(),
                            in.readLong(), in.readLong(), in.readLong()));
                }
                int names = in.readUnsignedByte();
                if (names > 16) throw new IllegalArgumentException("too many diagnostic labels");
                var minds = new HashMap<UUID, String>();
                for (int i = 0; i < names; i++) {
                    // A repeated mind id among the labels is rejected, not overwritten.
                    if (minds.put(uuid(in), in.readUTF()) != null) {
                        throw new IllegalArgumentException("duplicate diagnostic label");
                    }
                }
                // The Response constructor re-runs every page check on the decoded values.
                result = new Response(request, session,
                        new MindActionDiagnosticViewRules.Page(upper, rows, before), minds);
            }
            // Every byte must be consumed; any data after the last label fails.
            if (in.available() != 0) throw new IllegalArgumentException("trailing diagnostic data");
            return result;
        } catch (IOException | NullPointerException e) {
            throw new IllegalArgumentException("invalid diagnostic frame", e);
        }
    }

    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * An optional id is written as a boolean flag, followed by its 16 bytes only when the id is
     * present.
     */
    private static void nullable(DataOutputStream out, UUID id) throws IOException {
        out.writeBoolean(id != null);
        if (id != null) uuid(out, id);
    }

    private static UUID nullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? uuid(in) : null;
    }
}
