// Stand-in for net.minecraft.nbt.LongArrayTag (Minecraft): a long array NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    static LongArrayTag read(DataInput in, NbtAccounter accounter) throws IOException {
        int length = in.readInt();
        accounter.accountBytes((long) length * 8);
        long[] data = new long[length];
        for (int i = 0; i < length; i++) data[i] = in.readLong();
        return new LongArrayTag(data);
    }

    /**
     * Minecraft names this getAsLongArray.
     */
    public long[] getAsArray() { return data; }
    public int size() { return data.length; }

    @Override
    public byte getId() { return TAG_LONG_ARRAY; }

    @Override
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    /**
     * Prints like Arrays.toString, e.g. [1, 2], where Minecraft prints SNBT such as [L;1L,2L].
     */
    @Override
    public String getAsString() { return Arrays.toString(data); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof LongArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() { return getAsString(); }
}
