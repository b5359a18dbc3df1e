/*
 * Request and response records of the AI mode settings exchange and a strict binary frame format
 * for them. Every frame starts with a format byte of 1 and a message byte, 0 for requests and 1 for
 * responses. Enums travel as one-byte ordinals, optional values get a one-byte presence flag and
 * UUIDs take two longs. Decoding checks size, header, enum range, boolean bytes and leftover input,
 * then builds the record, whose constructor enforces the fields allowed for each operation or
 * status. Every failure surfaces as an IllegalArgumentException.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.ByteFrames.bool;
import static com.sx.sporeaimod.ByteFrames.choice;
import static com.sx.sporeaimod.ByteFrames.decode;
import static com.sx.sporeaimod.ByteFrames.encode;
import static com.sx.sporeaimod.ByteFrames.nullable;
import static com.sx.sporeaimod.ByteFrames.uuid;

import com.sx.sporeaimod.ai.AICredentialReadiness;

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
        return encode(MAX_BYTES, 0, out -> {
            uuid(out, request.requestId());
            out.writeByte(request.operation().ordinal());
            out.writeBoolean(request.enable());
            nullable(out, request.token());
        });
    }

    public static Request decodeRequest(byte[] bytes) {
        return decode(bytes, MAX_BYTES, 0, in -> new Request(uuid(in), choice(in, Operation.values()), bool(in),
                nullable(in)));
    }

    public static byte[] encodeResponse(Response response) {
        return encode(MAX_BYTES, 1, out -> {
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
        return decode(bytes, MAX_BYTES, 1, in -> new Response(uuid(in), choice(in, Status.values()),
                bool(in) ? new Snapshot(bool(in), bool(in), choice(in, AICredentialReadiness.Status.values()),
                        in.readInt(), uuid(in)) : null));
    }
}
