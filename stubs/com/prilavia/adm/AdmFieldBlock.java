/*
 * Stand-in for the AdmFieldBlock class of the ADM framework (outside code, served by no registry): only the
 * members this project calls.
 */
package com.prilavia.adm;

import java.util.ArrayList;
import java.util.List;

/**
 * The pinned fields of an entity that share one id, serialized together at fixed offsets.
 */
public final class AdmFieldBlock {

    private final short id;
    private final List<AdmField> fields = new ArrayList<>();

    /**
     * Creates an empty block of the given id.
     */
    public AdmFieldBlock(final short id) {
        this.id = id;
    }

    /**
     * Adds a field to the end of the block.
     */
    public final void add(final AdmField field) {
        fields.add(field);
    }

    /**
     * Gets the fields in the order they were added.
     */
    public final List<AdmField> fields() {
        return fields;
    }

    /**
     * Gets the block's id.
     */
    public final short id() {
        return id;
    }

    /**
     * Gets the block's bit in the field bitmask: that of its first field.
     */
    public final int index() {
        return fields.get(0).getIndex();
    }

    /**
     * Gets the number of bytes the block's fields take: a string its fixed length, an enumeration
     * an int, any other primitive its serialized length.
     */
    public final int serializedLength() {
        int length = 0;
        for (AdmField field : fields) {
            AdmType type = field.getType();
            if (type instanceof AdmString) {
                length += field.getLength();
            } else if (type instanceof AdmPrimitive) {
                length += ((AdmPrimitive)type).getType().getSerializedLength();
            } else if (type instanceof AdmEnumeration) {
                length += AdmPrimitive.Type.Integer.getSerializedLength();
            }
        }
        return length;
    }
}
