// Stand-in for net.minecraft.nbt.ListTag (Minecraft): a list of NBT tags that all have one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) TAG_END); }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    static ListTag read(DataInput in, NbtAccounter accounter, int depth) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        if (type == TAG_END && size > 0) throw new IOException("Missing type on ListTag");
        accounter.accountBytes(4L * size);
        List<Tag> list = new ArrayList<>(Math.min(size, 512));
        for (int i = 0; i < size; i++) list.add(NbtIo.readPayload(type, in, accounter, depth + 1));
        return new ListTag(list, type);
    }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public byte getElementType() { return type; }

    @Override
    public void write(DataOutput out) throws IOException {
        byte written = list.isEmpty() ? (byte) TAG_END : type;
        out.writeByte(written);
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    private void accept(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == TAG_END || list.isEmpty()) type = tag.getId();
        else if (type != tag.getId()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public Tag set(int index, Tag tag) {
        // Replacing the sole element retypes the list here, so an int list of one can take a
        // string; Minecraft checks the type as in add and throws on a mismatch.
        if (list.size() == 1 && index == 0 && tag.getId() != TAG_END) type = tag.getId();
        else accept(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public int size() { return list.size(); }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int i) { return i >= 0 && i < size() && get(i) instanceof ListTag l ? l : new ListTag(); }
    /**
     * A non-string element gives "" here; Minecraft returns that element's toString instead.
     */
    public String getString(int i) { return i >= 0 && i < size() && get(i) instanceof StringTag s ? s.getAsString() : ""; }
    public int getInt(int i) { return i >= 0 && i < size() && get(i) instanceof IntTag t ? t.getAsInt() : 0; }
    public long getLong(int i) { return i >= 0 && i < size() && get(i) instanceof LongTag t ? t.getAsLong() : 0L; }
    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof DoubleTag t ? t.getAsDouble() : 0.0; }
    public float getFloat(int i) { return i >= 0 && i < size() && get(i) instanceof FloatTag t ? t.getAsFloat() : 0.0F; }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy, type);
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof ListTag l && list.equals(l.list); }

    @Override
    public int hashCode() { return list.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
