/*
 * Request and response records of the connection test screen and a strict binary frame format for
 * them. Every frame starts with a format byte of 1 and a message byte, 0 for requests and 1 for
 * responses. Enums travel as one-byte ordinals, optional values get a one-byte presence flag, UUIDs
 * take two longs and the HTTP status an unsigned short. Decoding checks size, header, enum range,
 * boolean bytes and leftover input, then builds the record, whose constructor enforces the fields
 * allowed for each operation or status. Every failure surfaces as an IllegalArgumentException.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIConnectionProbe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public final class AIConnectionProtocol {
    /**
     * The largest response is 2 header + 16 id + 1 status + 17 token + 17 mind + 2 result + 2 HTTP
     * status = 57 bytes, and the largest request 2 + 16 + 1 + 16 mind + 17 token = 52 bytes.
     */
    public static final int MAX_BYTES = 64;

    private AIConnectionProtocol() {}

    public enum Operation {PREVIEW, START, POLL}

    /**
     * Mirrors AIConnectionTestService.Status name for name, because the server handler converts by
     * name; the screen looks up spore_ai.connection.status.NAME.
     */
    public enum Status {READY, PENDING, FINISHED, FORBIDDEN, OFFLINE, INVALID_TARGET, CONFIG_REQUIRED,
        STALE, EXPIRED, BUSY, COOLDOWN, BUDGET, RATE_LIMITED, UNAVAILABLE}

    public record Request(UUID requestId, Operation operation, UUID mindId, UUID token) {
        public Request {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(operation);
            Objects.requireNonNull(mindId);
            // PREVIEW asks for a new token, so it must not carry one; START spends the preview
            // token and POLL names the started job, so both need it.
            if ((operation == Operation.PREVIEW) == (token != null)) {
                throw new IllegalArgumentException("invalid connection request shape");
            }
        }
    }

    public record Response(UUID requestId, Status status, UUID token, UUID mindId,
                           AIConnectionProbe.Status result, int httpStatus) {
        public Response {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(status);
            // READY and PENDING carry the token and mind only; FINISHED adds the probe result and
            // HTTP status. Every other status is a bare refusal.
            boolean tokened = status == Status.READY || status == Status.PENDING || status == Status.FINISHED;
            boolean finished = status == Status.FINISHED;
            if ((token != null) != tokened || (mindId != null) != tokened || (result != null) != finished
                    || httpStatus < 0 || httpStatus > 999 || (!finished && httpStatus != 0)) {
                throw new IllegalArgumentException("invalid connection response shape");
            }
        }

        public static Response error(UUID requestId, Status status) {
            return new Response(requestId, status, null, null, null, 0);
        }
    }

    public static byte[] encodeRequest(Request request) {
        return encode(0, out -> {
            uuid(out, request.requestId());
            out.writeByte(request.operation().ordinal());
            uuid(out, request.mindId());
            nullable(out, request.token());
        });
    }

    public static Request decodeRequest(byte[] bytes) {
        // Arguments are evaluated left to right, so the reads follow the written order.
        return decode(bytes, 0, in -> new Request(uuid(in), choice(in, Operation.values()), uuid(in), nullable(in)));
    }

    public static byte[] encodeResponse(Response response) {
        return encode(1, out -> {
            uuid(out, response.requestId());
            out.writeByte(response.status().ordinal());
            nullable(out, response.token());
            nullable(out, response.mindId());
            out.writeBoolean(response.result() != null);
            if (response.result() != null) out.writeByte(response.result().ordinal());
            out.writeShort(response.httpStatus());
        });
    }

    public static Response decodeResponse(byte[] bytes) {
        return decode(bytes, 1, in -> new Response(uuid(in), choice(in, Status.values()), nullable(in), nullable(in),
                bool(in) ? choice(in, AIConnectionProbe.Status.values()) : null, in.readUnsignedShort()));
    }

    private interface Writer { void write(DataOutputStream out) throws IOException; }
    private interface Reader<T> { T read(DataInputStream in) throws IOException; }

    private static byte[] encode(int message, Writer writer) {
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeByte(message);
            writer.write(out);
            out.flush();
            byte[] encoded = bytes.toByteArray();
            if (encoded.length > MAX_BYTES) throw new IllegalArgumentException("connection frame too large");
            return encoded;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid connection encoding", e);
        }
    }

    private static <T> T decode(byte[] bytes, int message, Reader<T> reader) {
        if (bytes == null || bytes.length > MAX_BYTES) throw new IllegalArgumentException("invalid connection frame size");
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != message) {
                throw new IllegalArgumentException("invalid connection frame header");
            }
            T result = reader.read(in);
            // A truncated body raises EOFException below; a longer one leaves bytes unread.
            if (in.available() != 0) throw new IllegalArgumentException("trailing connection bytes");
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid connection frame", e);
        }
    }

    /** Ordinals index values(), so reordering either enum changes the wire meaning. */
    private static <T> T choice(DataInputStream in, T[] values) throws IOException {
        int value = in.readUnsignedByte();
        if (value >= values.length) throw new IllegalArgumentException("invalid connection enum");
        return values[value];
    }

    private static boolean bool(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        if (value > 1) throw new IllegalArgumentException("invalid connection boolean");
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
