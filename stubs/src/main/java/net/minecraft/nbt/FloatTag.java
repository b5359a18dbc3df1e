// Stand-in for net.minecraft.nbt.FloatTag (Minecraft): an immutable float NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    /**
     * Always a new tag; Minecraft reuses a shared ZERO instance for 0.0F.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    static FloatTag read(DataInput in) throws IOException { return new FloatTag(in.readFloat()); }

    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override
    public String getAsString() { return value + "f"; }
}
