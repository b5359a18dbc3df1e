// Stand-in for net.minecraft.nbt.DoubleTag (Minecraft): an immutable double NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    /**
     * Always a new tag; Minecraft reuses a shared ZERO instance for 0.0.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    static DoubleTag read(DataInput in) throws IOException { return new DoubleTag(in.readDouble()); }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override
    public String getAsString() { return value + "d"; }
}
