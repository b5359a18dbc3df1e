// Stand-in for net.minecraft.nbt.IntTag (Minecraft): an immutable int NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    /**
     * Always a new tag; Minecraft caches tags for values -128 to 1024.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    static IntTag read(DataInput in) throws IOException { return new IntTag(in.readInt()); }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override
    public String getAsString() { return value + ""; }
}
