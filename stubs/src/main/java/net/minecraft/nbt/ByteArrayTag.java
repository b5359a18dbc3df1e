// Stand-in for net.minecraft.nbt.ByteArrayTag (Minecraft): a byte array NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    static ByteArrayTag read(DataInput in, NbtAccounter accounter) throws IOException {
        int length = in.readInt();
        accounter.accountBytes((long) length * 1);
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = in.readByte();
        return new ByteArrayTag(data);
    }

    public byte[] getAsArray() { return data; }
    public int size() { return data.length; }

    @Override
    public byte getId() { return TAG_BYTE_ARRAY; }

    @Override
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    /**
     * Prints like Arrays.toString, e.g. [1, 2], where Minecraft prints SNBT such as [B;1B,2B].
     */
    @Override
    public String getAsString() { return Arrays.toString(data); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() { return getAsString(); }
}
