// Stand-in for net.minecraft.nbt.NbtIo (Minecraft): reads and writes NBT in binary form, plain or GZIP-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, out);
        out.flush();
        gzip.finish();
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream))), accounter);
    }

    /** Writes a root compound: type byte, empty name, payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, out);
        }
    }

    /**
     * A missing file throws NoSuchFileException here; Minecraft's read returns null for a file
     * that does not exist.
     */
    public static CompoundTag read(Path path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(in, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        // Turns the quota's IllegalStateException into an IOException; in Minecraft the
        // accounter's unchecked exception is not converted.
        try {
            return CompoundTag.read(in, accounter, 0);
        } catch (IllegalStateException tooBig) {
            throw new IOException(tooBig.getMessage(), tooBig);
        }
    }

    static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        return switch (type) {
            case Tag.TAG_BYTE -> ByteTag.read(in);
            case Tag.TAG_SHORT -> ShortTag.read(in);
            case Tag.TAG_INT -> IntTag.read(in);
            case Tag.TAG_LONG -> LongTag.read(in);
            case Tag.TAG_FLOAT -> FloatTag.read(in);
            case Tag.TAG_DOUBLE -> DoubleTag.read(in);
            case Tag.TAG_BYTE_ARRAY -> ByteArrayTag.read(in, accounter);
            case Tag.TAG_STRING -> {
                StringTag s = StringTag.read(in);
                accounter.accountBytes(36L + 2L * s.getAsString().length());
                yield s;
            }
            case Tag.TAG_LIST -> ListTag.read(in, accounter, depth);
            case Tag.TAG_COMPOUND -> CompoundTag.read(in, accounter, depth);
            case Tag.TAG_INT_ARRAY -> IntArrayTag.read(in, accounter);
            case Tag.TAG_LONG_ARRAY -> LongArrayTag.read(in, accounter);
            default -> throw new IOException("Invalid tag id: " + type);
        };
    }
}
