/*
 * Stand-in for the AdmField class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the setters a model built in code needs.
 */
package com.prilavia.adm;

/**
 * A field of an entity.
 */
public final class AdmField {

    private final String name;
    private final short id;
    private final int index;
    private final AdmType type;
    private int length;
    private boolean pinned;
    private boolean deprecated;

    AdmField(final String name, final short id, final int index, final AdmType type) {
        this.name = name;
        this.id = id;
        this.index = index;
        this.type = type;
    }

    /**
     * Gets the field's name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the field's id; pinned fields that share an id form one block.
     */
    public final short getId() {
        return id;
    }

    /**
     * Gets the field's position among its entity's fields, its bit in the field bitmask.
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Gets the field's fixed length (of a string), or 0.
     */
    public final int getLength() {
        return length;
    }

    /**
     * Sets the field's fixed length.
     */
    public final AdmField setLength(final int length) {
        this.length = length;
        return this;
    }

    /**
     * Gets the field's type.
     */
    public final AdmType getType() {
        return type;
    }

    /**
     * Tells whether the field is pinned into the block of its id.
     */
    public final boolean isPinned() {
        return pinned;
    }

    /**
     * Pins the field into the block of its id, or not.
     */
    public final AdmField setPinned(final boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    /**
     * Tells whether the field is deprecated.
     */
    public final boolean isDeprecated() {
        return deprecated;
    }

    /**
     * Marks the field as deprecated or not.
     */
    public final AdmField setDeprecated(final boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }
}
