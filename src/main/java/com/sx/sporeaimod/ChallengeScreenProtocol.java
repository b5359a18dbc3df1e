/*
 * Defines the request and response records of the challenge screen and a strict binary frame
 * format for them. Record constructors enforce shape and range rules, so decoding reuses them as
 * validation. Every frame starts with a version byte and a direction byte, and decoding rejects a
 * wrong header, oversize input, bad booleans, overlong or malformed UTF-8 text and leftover bytes.
 * Every failure, including a truncated frame, surfaces as an IllegalArgumentException.
 */
package com.sx.sporeaimod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

public final class ChallengeScreenProtocol {
    /**
     * The largest valid response is 2 header + 16 id + 34 status + 1 flag + 32 token and mind +
     * 514 name + 130 dimension + 16 area + 32 ints = 777 bytes, so valid records always fit.
     */
    public static final int MAX_BYTES = 1024;
    public enum Operation { PREVIEW, CONFIRM, EXIT }
    private ChallengeScreenProtocol() {}

    public record Request(UUID requestId, Operation operation, UUID token) {
        public Request {
            Objects.requireNonNull(requestId); Objects.requireNonNull(operation);
            // CONFIRM must carry a token, while PREVIEW and EXIT must not.
            if ((operation == Operation.CONFIRM) != (token != null)) throw new IllegalArgumentException("invalid challenge request shape");
        }
    }

    public record Preview(UUID token, UUID mindId, String name, ChallengeArea area, int waves, int units,
                          int intervalSeconds, int durationSeconds, int unitCost, int budget,
                          int balance, int validForSeconds) {
        public Preview {
            Objects.requireNonNull(token); Objects.requireNonNull(mindId);
            Objects.requireNonNull(area);
            // The limit of 128 code points times 4 UTF-8 bytes equals the 512-byte name cap used
            // on the wire. The budget product is computed in long so it cannot overflow. For
            // example, cost 5 with 3 waves of 4 units requires a budget of 60.
            if (name == null || name.codePointCount(0, name.length()) > 128
                    || !StandardCharsets.UTF_8.newEncoder().canEncode(name)
                    || waves < 1 || waves > 3 || units < 1 || units > 4
                    || intervalSeconds < 1 || intervalSeconds > 600 || durationSeconds < 1 || durationSeconds > 600
                    || unitCost < 0 || budget < 0 || balance < 0
                    || unitCost * (long) waves * units != budget
                    || validForSeconds < 1 || validForSeconds > 60) {
                throw new IllegalArgumentException("invalid challenge preview");
            }
        }
    }

    public record Response(UUID requestId, String status, Preview preview) {
        public Response {
            Objects.requireNonNull(requestId);
            // Status is 1 to 32 uppercase letters or underscores, which is at most 32 bytes and
            // fits the text cap.
            if (status == null || !status.matches("[A-Z][A-Z_]{0,31}") || status.equals("READY") != (preview != null)) {
                throw new IllegalArgumentException("invalid challenge response shape");
            }
        }
    }

    public static byte[] encodeRequest(Request request) {
        // The operation is written as its ordinal, so reordering Operation changes the wire
        // values.
        return encode(0, out -> {uuid(out, request.requestId()); out.writeByte(request.operation().ordinal());
            out.writeBoolean(request.token() != null); if (request.token() != null) uuid(out, request.token());});
    }

    public static Request decodeRequest(byte[] bytes) {
        // An unsigned byte can be 0..255, so it is range-checked before indexing. The Request
        // constructor then checks that the token is present only for CONFIRM.
        return decode(bytes, 0, in -> {UUID id = uuid(in); int op = in.readUnsignedByte(); if (op >= Operation.values().length) throw new IllegalArgumentException("invalid operation");
            return new Request(id, Operation.values()[op], bool(in) ? uuid(in) : null);});
    }

    public static byte[] encodeResponse(Response response) {
        return encode(1, out -> {uuid(out, response.requestId()); text(out, response.status(), 32);
            out.writeBoolean(response.preview() != null); Preview p = response.preview(); if (p == null) return;
            uuid(out, p.token()); uuid(out, p.mindId()); text(out, p.name(), 512);
            text(out, p.area().dimension(), 128); out.writeInt(p.area().x()); out.writeInt(p.area().y());
            out.writeInt(p.area().z()); out.writeInt(p.area().radius());
            // The eight ints are written in Preview constructor order, and decodeResponse reads
            // them back in the same order.
            for (int n : new int[] {p.waves(), p.units(), p.intervalSeconds(), p.durationSeconds(), p.unitCost(), p.budget(), p.balance(), p.validForSeconds()}) out.writeInt(n);});
    }

    public static Response decodeResponse(byte[] bytes) {
        return decode(bytes, 1, in -> {UUID request = uuid(in); String status = text(in, 32); Preview p = null;
            if (bool(in)) { UUID token = uuid(in), mind = uuid(in); String name = text(in, 512);
                // Java evaluates arguments left to right, so these reads consume dimension, x, y,
                // z and radius in the order encodeResponse wrote them.
                ChallengeArea area = new ChallengeArea(text(in, 128), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                p = new Preview(token, mind, name, area, in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                        in.readInt(), in.readInt(), in.readInt(), in.readInt()); }
            return new Response(request, status, p);});
    }

    private interface Writer { void write(DataOutputStream out) throws IOException; }
    private interface Reader<T> { T read(DataInputStream in) throws IOException; }
    // Frame layout: version byte (1), direction byte (0 = request, 1 = response), then the body.
    private static byte[] encode(int direction, Writer writer) {
        // The first byte is the format version, always 1, and decode accepts nothing else.
        try { var buffer = new ByteArrayOutputStream(); var out = new DataOutputStream(buffer);
            out.writeByte(1); out.writeByte(direction); writer.write(out); out.flush();
            // Size is checked only after the whole body is written, so an oversize frame throws
            // rather than being truncated.
            byte[] bytes = buffer.toByteArray(); if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("frame too large");
            return bytes;
        } catch (IOException e) { throw new IllegalArgumentException("invalid challenge frame", e); }
    }
    private static <T> T decode(byte[] bytes, int direction, Reader<T> reader) {
        // Null or oversize input is rejected before any parsing.
        if (bytes == null || bytes.length > MAX_BYTES) throw new IllegalArgumentException("invalid frame size");
        try { var in = new DataInputStream(new ByteArrayInputStream(bytes));
            // If the version byte is wrong, the direction byte is never read. Either mismatch
            // throws.
            if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != direction) throw new IllegalArgumentException("invalid frame header");
            // Any bytes after a complete body make the frame invalid. A body cut short raises
            // EOFException, which is wrapped below.
            T result = reader.read(in); if (in.available() != 0) throw new IllegalArgumentException("trailing frame bytes"); return result;
        } catch (IOException e) { throw new IllegalArgumentException("invalid challenge frame", e); } }
    /**
     * Only 0 or 1 are accepted, so other byte values cannot pass as true.
     */
    private static boolean bool(DataInputStream in) throws IOException { int v = in.readUnsignedByte(); if (v > 1) throw new IllegalArgumentException("invalid boolean"); return v == 1; }
    /**
     * A UUID is 16 bytes, most significant half first, matching the writer below.
     */
    private static UUID uuid(DataInputStream in) throws IOException { return new UUID(in.readLong(), in.readLong()); }
    private static void uuid(DataOutputStream out, UUID id) throws IOException { out.writeLong(id.getMostSignificantBits()); out.writeLong(id.getLeastSignificantBits()); }
    private static void text(DataOutputStream out, String value, int maximum) throws IOException {
        // The cap counts UTF-8 bytes, not characters. The length goes out as a 2-byte short.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8); if (bytes.length > maximum) throw new IllegalArgumentException("text too long");
        out.writeShort(bytes.length); out.write(bytes);
    }
    private static String text(DataInputStream in, int maximum) throws IOException {
        // The declared size is checked against the cap before any bytes are read.
        int size = in.readUnsignedShort(); if (size > maximum) throw new IllegalArgumentException("text too long");
        // readNBytes returns fewer bytes at end of stream, so a short read is treated as
        // truncation.
        byte[] bytes = in.readNBytes(size); if (bytes.length != size) throw new EOFException();
        // REPORT makes malformed bytes throw CharacterCodingException, an IOException that decode
        // wraps as an invalid frame.
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
    }
}
