// Stand-in for net.minecraft.nbt.LongTag (Minecraft): an immutable long NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    /**
     * Always a new tag; Minecraft caches tags for values -128 to 1024.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    static LongTag read(DataInput in) throws IOException { return new LongTag(in.readLong()); }

    @Override
    public byte getId() { return TAG_LONG; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeLong(value); }

    @Override
    public String getAsString() { return value + "L"; }
}
