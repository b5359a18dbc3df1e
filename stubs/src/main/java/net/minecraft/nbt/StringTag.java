// Stand-in for net.minecraft.nbt.StringTag (Minecraft): an immutable string NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag valueOf(String data) { return new StringTag(java.util.Objects.requireNonNull(data, "Null string not allowed")); }

    static StringTag read(DataInput in) throws IOException { return new StringTag(in.readUTF()); }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public StringTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeUTF(data); }

    @Override
    public String getAsString() { return data; }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof StringTag s && data.equals(s.data); }

    @Override
    public int hashCode() { return data.hashCode(); }

    /**
     * Always double quotes; Minecraft's SNBT uses single quotes when a double quote precedes any
     * single one.
     */
    @Override
    public String toString() { return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
