// Stand-in for net.minecraft.nbt.ShortTag (Minecraft): an immutable short NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    /**
     * Always a new tag; Minecraft hands out cached tags for small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    static ShortTag read(DataInput in) throws IOException { return new ShortTag(in.readShort()); }

    @Override
    public byte getId() { return TAG_SHORT; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeShort(value); }

    @Override
    public String getAsString() { return value + "s"; }
}
