/*
 * Request and response records of the connection test screen and a strict binary frame format for
 * them. Every frame starts with a format byte of 1 and a message byte, 0 for requests and 1 for
 * responses. Enums travel as one-byte ordinals, optional values get a one-byte presence flag, UUIDs
 * take two longs and the HTTP status an unsigned short. Decoding checks size, header, enum range,
 * boolean bytes and leftover input, then builds the record, whose constructor enforces the fields
 * allowed for each operation or status. Every failure surfaces as an IllegalArgumentException.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.ByteFrames.bool;
import static com.sx.sporeaimod.ByteFrames.choice;
import static com.sx.sporeaimod.ByteFrames.decode;
import static com.sx.sporeaimod.ByteFrames.encode;
import static com.sx.sporeaimod.ByteFrames.nullable;
import static com.sx.sporeaimod.ByteFrames.uuid;

import com.sx.sporeaimod.ai.AIConnectionProbe;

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
        return encode(MAX_BYTES, 0, out -> {
            uuid(out, request.requestId());
            out.writeByte(request.operation().ordinal());
            uuid(out, request.mindId());
            nullable(out, request.token());
        });
    }

    public static Request decodeRequest(byte[] bytes) {
        // Arguments are evaluated left to right, so the reads follow the written order.
        return decode(bytes, MAX_BYTES, 0, in -> new Request(uuid(in), choice(in, Operation.values()), uuid(in), nullable(in)));
    }

    public static byte[] encodeResponse(Response response) {
        return encode(MAX_BYTES, 1, out -> {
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
        return decode(bytes, MAX_BYTES, 1, in -> new Response(uuid(in), choice(in, Status.values()), nullable(in), nullable(in),
                bool(in) ? choice(in, AIConnectionProbe.Status.values()) : null, in.readUnsignedShort()));
    }
}
