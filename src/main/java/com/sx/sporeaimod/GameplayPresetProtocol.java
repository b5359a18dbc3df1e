/*
 * Turns preset requests and responses into small binary frames and back, and rejects anything
 * malformed. Every frame starts with a format byte of 2 and then a message byte, 0 for requests
 * and 1 for responses, followed by fields written by private helpers. Enums travel as one-byte
 * ordinals, optional values get a one-byte presence flag, and UUIDs take two longs. Decoding
 * checks size, header, enum range, boolean bytes and leftover input. It then builds the record,
 * whose constructor enforces the allowed field shape for each operation or status.
 */
package com.sx.sporeaimod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

/** Closed, bounded binary protocol for gameplay preset transport. */
public final class GameplayPresetProtocol {
    /**
     * Applies on both encode and decode. A full response with current state, token and proposed
     * settings comes to 2 + 16 + 1 + 32 + 17 + 32 = 100 bytes, well under this limit.
     */
    public static final int MAX_BYTES = 256;

    private GameplayPresetProtocol() {}

    /** Preset operation. */
    public enum Operation { SNAPSHOT, PREVIEW, APPLY }

    /** Request frame sent from client to server. */
    public record Request(UUID requestId, Operation operation, GameplayPresetRules.Preset preset,
                          GameplayPresetRules.Settings custom, UUID token) {
        /** Rejects fields that do not belong to the declared operation. */
        public Request {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(operation);
            // Each operation carries exactly its own fields: SNAPSHOT carries nothing, PREVIEW
            // needs a preset, and APPLY needs only the token from an earlier preview.
            boolean valid = switch (operation) {
                case SNAPSHOT -> preset == null && custom == null && token == null;
                // Custom settings are optional even for CUSTOM and are refused for any other
                // preset.
                case PREVIEW -> preset != null && token == null
                        && (custom == null || preset == GameplayPresetRules.Preset.CUSTOM);
                case APPLY -> token != null && preset == null && custom == null;
            };
            if (!valid) throw new IllegalArgumentException("invalid preset request shape");
        }
    }

    /** Response frame sent from server to client. */
    public record Response(UUID requestId, GameplayPresetTransaction.Status status,
                           GameplayPresetRules.Settings current, UUID token,
                           GameplayPresetRules.Settings proposed) {
        /** Rejects incomplete state payloads and tokens outside a ready preview. */
        public Response {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(status);
            // For example, READY with current state but a token and no proposed settings is
            // rejected. APPLIED with a token is rejected too, because tokens only come with a
            // READY preview.
            boolean ready = status == GameplayPresetTransaction.Status.READY;
            boolean success = ready
                    || status == GameplayPresetTransaction.Status.APPLIED
                    || status == GameplayPresetTransaction.Status.NO_CHANGE;
            if ((current != null) != success || (token != null) != (proposed != null)
                    || (!ready && token != null)) {
                throw new IllegalArgumentException("invalid preset response shape");
            }
        }

        /**
         * Builds the stateless form, which the constructor accepts only for statuses other than
         * READY, APPLIED and NO_CHANGE.
         */
        public static Response error(UUID requestId, GameplayPresetTransaction.Status status) {
            return new Response(requestId, status, null, null, null);
        }
    }

    /** Serializes a request. */
    public static byte[] encodeRequest(Request request) {
        // Layout after the header: request id, operation ordinal, preset flag and ordinal,
        // optional settings, then optional token. decodeRequest reads the fields back in this
        // exact order.
        return encode(0, out -> {
            uuid(out, request.requestId());
            out.writeByte(request.operation().ordinal());
            out.writeBoolean(request.preset() != null);
            if (request.preset() != null) out.writeByte(request.preset().ordinal());
            optional(out, request.custom());
            nullable(out, request.token());
        });
    }

    /** Deserializes a request. */
    public static Request decodeRequest(byte[] bytes) {
        // Arguments are evaluated left to right, so the reads follow the written order, and the
        // Request constructor then rejects shapes that decoded fine but do not fit the operation.
        return decode(bytes, 0, in -> new Request(uuid(in), choice(in, Operation.values()),
                bool(in) ? choice(in, GameplayPresetRules.Preset.values()) : null,
                optional(in), nullable(in)));
    }

    /** Serializes a response. */
    public static byte[] encodeResponse(Response response) {
        // Layout after the header: request id, status ordinal, optional current settings, optional
        // token, optional proposed settings.
        return encode(1, out -> {
            uuid(out, response.requestId());
            out.writeByte(response.status().ordinal());
            optional(out, response.current());
            nullable(out, response.token());
            optional(out, response.proposed());
        });
    }

    /** Deserializes a response. */
    public static Response decodeResponse(byte[] bytes) {
        return decode(bytes, 1, in -> new Response(uuid(in),
                choice(in, GameplayPresetTransaction.Status.values()),
                optional(in), nullable(in), optional(in)));
    }

    /**
     * Any IOException from the writer becomes an IllegalArgumentException, so callers only ever
     * see that one exception type.
     */
    private static byte[] encode(int message, Writer writer) {
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            // Format byte first, then the message kind, so decode can reject a frame meant for the
            // other direction.
            out.writeByte(2);
            out.writeByte(message);
            writer.write(out);
            out.flush();
            var encoded = bytes.toByteArray();
            // Oversized frames are refused when sent, so a frame that encodes can always pass the
            // size check in decode.
            if (encoded.length > MAX_BYTES) throw new IllegalArgumentException("preset frame too large");
            return encoded;
        } catch (IOException exception) {
            throw new IllegalArgumentException("invalid preset encoding", exception);
        }
    }

    /**
     * A short frame makes a read throw EOFException, which is wrapped as an
     * IllegalArgumentException just like every other decoding failure.
     */
    private static <T> T decode(byte[] bytes, int message, Reader<T> reader) {
        if (bytes == null || bytes.length > MAX_BYTES) throw new IllegalArgumentException("invalid preset size");
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readUnsignedByte() != 2 || in.readUnsignedByte() != message) {
                throw new IllegalArgumentException("invalid preset frame header");
            }
            var result = reader.read(in);
            // For a byte-array stream, available reports the unread bytes, so any byte left after
            // the last field fails the frame.
            if (in.available() != 0) throw new IllegalArgumentException("trailing preset bytes");
            return result;
        } catch (IOException exception) {
            throw new IllegalArgumentException("invalid preset frame", exception);
        }
    }

    private interface Writer { void write(DataOutputStream out) throws IOException; }
    private interface Reader<T> { T read(DataInputStream in) throws IOException; }

    /**
     * Ordinals are unsigned bytes indexed into values(), so reordering or inserting enum constants
     * changes the wire meaning of existing frames.
     */
    private static <T> T choice(DataInputStream in, T[] values) throws IOException {
        int value = in.readUnsignedByte();
        if (value >= values.length) throw new IllegalArgumentException("invalid preset enum");
        return values[value];
    }

    private static boolean bool(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        // Only 0 or 1 is accepted, matching what writeBoolean produces.
        if (value > 1) throw new IllegalArgumentException("invalid preset boolean");
        return value == 1;
    }

    private static void uuid(DataOutputStream out, UUID value) throws IOException {
        out.writeLong(value.getMostSignificantBits());
        out.writeLong(value.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void nullable(DataOutputStream out, UUID value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) uuid(out, value);
    }

    private static UUID nullable(DataInputStream in) throws IOException {
        return bool(in) ? uuid(in) : null;
    }

    /**
     * When present, settings take 1 flag byte, 7 ints, 2 booleans and 1 enum byte, which is 32
     * bytes. The read below must keep this same order.
     */
    private static void optional(DataOutputStream out, GameplayPresetRules.Settings settings) throws IOException {
        out.writeBoolean(settings != null);
        if (settings == null) return;
        out.writeInt(settings.deploymentIntervalSeconds());
        out.writeInt(settings.deploymentBatch());
        out.writeInt(settings.activeFronts());
        out.writeInt(settings.unitsPerFront());
        out.writeInt(settings.recoveryGraceSeconds());
        out.writeBoolean(settings.autonomousCalamities());
        out.writeByte(settings.blockDamage().ordinal());
        out.writeBoolean(settings.pursuitEnabled());
        out.writeInt(settings.pursuitIntervalSeconds());
        out.writeInt(settings.pursuitMaxUnits());
    }

    private static GameplayPresetRules.Settings optional(DataInputStream in) throws IOException {
        // The Settings constructor range-checks the decoded ints, so out-of-range values fail here
        // rather than reaching the caller.
        return bool(in) ? new GameplayPresetRules.Settings(in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt(), bool(in),
                choice(in, GameplayPresetRules.BlockDamage.values()), bool(in),
                in.readInt(), in.readInt()) : null;
    }
}
