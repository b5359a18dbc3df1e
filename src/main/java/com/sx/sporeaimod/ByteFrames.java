/*
 * The small binary frames of the AI-mode and connection-test payloads: a format byte (1), a message
 * byte, then the body, within a size cap. Anything malformed, truncated, trailing or too large is
 * an IllegalArgumentException.
 */
package com.sx.sporeaimod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Only static helpers live here. encode and decode take the same message number plus a caller's
 * body writer or reader, so a payload must read its fields in exactly the order it wrote them.
 */
final class ByteFrames {
    private ByteFrames() {
    }

    interface Writer { void write(DataOutputStream out) throws IOException; }
    interface Reader<T> { T read(DataInputStream in) throws IOException; }

    /**
     * The cap counts the two header bytes and is checked only after the whole frame is built. For
     * example, a nullable UUID body is 17 bytes, so the frame is 19 and a cap of 18 rejects it.
     */
    static byte[] encode(int maxBytes, int message, Writer writer) {
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeByte(message);
            writer.write(out);
            out.flush();
            var encoded = bytes.toByteArray();
            if (encoded.length > maxBytes) throw new IllegalArgumentException("frame too large");
            return encoded;
        } catch (IOException exception) {
            // Any IOException thrown by the body writer is turned into the same
            // IllegalArgumentException that callers already handle.
            throw new IllegalArgumentException("invalid encoding", exception);
        }
    }

    static <T> T decode(byte[] bytes, int maxBytes, int message, Reader<T> reader) {
        // The size is checked before any parsing, so an oversized array is refused without being
        // read.
        if (bytes == null || bytes.length > maxBytes) throw new IllegalArgumentException("invalid frame size");
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Both header bytes are read unsigned, so message numbers from 0 to 255 round-trip; a
            // negative message number never matches.
            if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != message) {
                throw new IllegalArgumentException("invalid frame header");
            }
            T result = reader.read(in);
            // A truncated body raises EOFException below; a longer one leaves bytes unread.
            if (in.available() != 0) throw new IllegalArgumentException("trailing bytes");
            return result;
        } catch (IOException exception) {
            throw new IllegalArgumentException("invalid frame", exception);
        }
    }

    /** Ordinals index values(), so reordering an enum changes the wire meaning. */
    static <T> T choice(DataInputStream in, T[] values) throws IOException {
        int value = in.readUnsignedByte();
        // For a three-value enum, bytes 0 to 2 map to the ordinals and byte 3 is rejected.
        if (value >= values.length) throw new IllegalArgumentException("invalid enum");
        return values[value];
    }

    static boolean bool(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        // This is stricter than DataInputStream.readBoolean, which takes any nonzero byte as true.
        if (value > 1) throw new IllegalArgumentException("invalid boolean");
        return value == 1;
    }

    static void uuid(DataOutputStream out, UUID value) throws IOException {
        out.writeLong(value.getMostSignificantBits());
        out.writeLong(value.getLeastSignificantBits());
    }

    static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    static void nullable(DataOutputStream out, UUID value) throws IOException {
        // A null value is a lone 0 byte; otherwise a 1 byte is followed by the 16 UUID bytes.
        out.writeBoolean(value != null);
        if (value != null) uuid(out, value);
    }

    static UUID nullable(DataInputStream in) throws IOException {
        return bool(in) ? uuid(in) : null;
    }
}
