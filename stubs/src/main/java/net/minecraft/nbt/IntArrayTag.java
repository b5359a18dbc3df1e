// Stand-in for net.minecraft.nbt.IntArrayTag (Minecraft): a int array NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    static IntArrayTag read(DataInput in, NbtAccounter accounter) throws IOException {
        int length = in.readInt();
        accounter.accountBytes((long) length * 4);
        int[] data = new int[length];
        for (int i = 0; i < length; i++) data[i] = in.readInt();
        return new IntArrayTag(data);
    }

    /**
     * Minecraft names this getAsIntArray.
     */
    public int[] getAsArray() { return data; }
    public int size() { return data.length; }

    @Override
    public byte getId() { return TAG_INT_ARRAY; }

    @Override
    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    /**
     * Prints like Arrays.toString, e.g. [1, 2], where Minecraft prints SNBT such as [I;1,2].
     */
    @Override
    public String getAsString() { return Arrays.toString(data); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof IntArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() { return getAsString(); }
}
