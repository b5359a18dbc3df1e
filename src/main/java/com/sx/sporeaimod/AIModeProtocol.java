/*
 * Request and response records of the AI mode settings exchange and a strict binary frame format
 * for them. Every frame starts with a format byte of 1 and a message byte, 0 for requests and 1 for
 * responses. Enums travel as one-byte ordinals, optional values get a one-byte presence flag and
 * UUIDs take two longs. Decoding checks size, header, enum range, boolean bytes and leftover input,
 * then builds the record, whose constructor enforces the fields allowed for each operation or
 * status. Every failure surfaces as an IllegalArgumentException.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AICredentialReadiness;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public final class AIModeProtocol {
    /**
     * The largest response is 2 header + 16 id + 1 status + 1 flag + 3 booleans and global + 4
     * profile count + 16 token = 43 bytes; a request is 2 + 16 + 1 + 1 + 17 = 37 bytes.
     */
    public static final int MAX_BYTES = 64;

    private AIModeProtocol() {}

    /** SNAPSHOT reads the mode and gets a confirmation token; CHANGE spends it. */
    public enum Operation { SNAPSHOT, CHANGE }

    /**
     * Mirrors AIModeSettingsService.Status name for name, because the server handler converts by
     * name. Only refusals come without a snapshot.
     */
    public enum Status {
        READY(true), APPLIED(true), NO_CHANGE(true), STALE(true), FORBIDDEN(false), UNAVAILABLE(false);

        private final boolean snapshot;

        Status(boolean snapshot) {
            this.snapshot = snapshot;
        }

        public boolean hasSnapshot() {
            return snapshot;
        }
    }

    public record Request(UUID requestId, Operation operation, boolean enable, UUID token) {
        public Request {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(operation);
            // A snapshot asks for a new token, so it must not carry one; a change must.
            if ((operation == Operation.CHANGE) != (token != null)) {
                throw new IllegalArgumentException("invalid ai mode request shape");
            }
        }
    }

    /**
     * The mode, whether the last change failed to reach the world's file, the global provider's
     * readiness, how many complete provider profiles the catalog holds, and the token that confirms
     * the next change.
     */
    public record Snapshot(boolean enabled, boolean unsaved, AICredentialReadiness.Status global,
                           int configuredProfiles, UUID token) {
        public Snapshot {
            Objects.requireNonNull(global);
            Objects.requireNonNull(token);
            if (configuredProfiles < 0) throw new IllegalArgumentException("invalid ai mode profile count");
        }
    }

    public record Response(UUID requestId, Status status, Snapshot snapshot) {
        public Response {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(status);
            if ((snapshot != null) != status.hasSnapshot()) {
                throw new IllegalArgumentException("invalid ai mode response shape");
            }
        }
    }

    public static byte[] encodeRequest(Request request) {
        return encode(0, out -> {
            uuid(out, request.requestId());
            out.writeByte(request.operation().ordinal());
            out.writeBoolean(request.enable());
            nullable(out, request.token());
        });
    }

    public static Request decodeRequest(byte[] bytes) {
        return decode(bytes, 0, in -> new Request(uuid(in), choice(in, Operation.values()), bool(in),
                nullable(in)));
    }

    public static byte[] encodeResponse(Response response) {
        return encode(1, out -> {
            uuid(out, response.requestId());
            out.writeByte(response.status().ordinal());
            Snapshot s = response.snapshot();
            out.writeBoolean(s != null);
            if (s == null) return;
            out.writeBoolean(s.enabled());
            out.writeBoolean(s.unsaved());
            out.writeByte(s.global().ordinal());
            out.writeInt(s.configuredProfiles());
            uuid(out, s.token());
        });
    }

    public static Response decodeResponse(byte[] bytes) {
        return decode(bytes, 1, in -> new Response(uuid(in), choice(in, Status.values()),
                bool(in) ? new Snapshot(bool(in), bool(in), choice(in, AICredentialReadiness.Status.values()),
                        in.readInt(), uuid(in)) : null));
    }

    private static byte[] encode(int message, Writer writer) {
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeByte(message);
            writer.write(out);
            out.flush();
            var encoded = bytes.toByteArray();
            if (encoded.length > MAX_BYTES) throw new IllegalArgumentException("ai mode frame too large");
            return encoded;
        } catch (IOException exception) {
            throw new IllegalArgumentException("invalid ai mode encoding", exception);
        }
    }

    private static <T> T decode(byte[] bytes, int message, Reader<T> reader) {
        if (bytes == null || bytes.length > MAX_BYTES) throw new IllegalArgumentException("invalid ai mode size");
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != message) {
                throw new IllegalArgumentException("invalid ai mode frame header");
            }
            var result = reader.read(in);
            if (in.available() != 0) throw new IllegalArgumentException("trailing ai mode bytes");
            return result;
        } catch (IOException exception) {
            throw new IllegalArgumentException("invalid ai mode frame", exception);
        }
    }

    private interface Writer { void write(DataOutputStream out) throws IOException; }
    private interface Reader<T> { T read(DataInputStream in) throws IOException; }

    private static <T> T choice(DataInputStream in, T[] values) throws IOException {
        int value = in.readUnsignedByte();
        if (value >= values.length) throw new IllegalArgumentException("invalid ai mode enum");
        return values[value];
    }

    private static boolean bool(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        if (value > 1) throw new IllegalArgumentException("invalid ai mode boolean");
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
}
