/*
 * Stand-in for the AdmCollection class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor a model built in code needs.
 */
package com.prilavia.adm;

/**
 * A collection of entities: a list, a queue, or a map keyed by a field of the entity.
 */
public final class AdmCollection extends AdmFactoryType {

    /**
     * The kinds of collection.
     */
    public enum Type {
        List, Queue, CharMap, ByteMap, ShortMap, IntMap, LongMap, FloatMap, DoubleMap, StringMap
    }

    private final Type type;
    private final AdmEntity contains;
    private final AdmType keyType;

    /**
     * Creates a collection of the given factory; keyType is null for a list or a queue.
     */
    public AdmCollection(final AdmFactory factory, final String name, final int id, final Type type, final AdmEntity contains, final AdmType keyType) {
        super(factory, name, id);
        this.type = type;
        this.contains = contains;
        this.keyType = keyType;
    }

    /**
     * Gets the kind of collection.
     */
    public final Type getType() {
        return type;
    }

    /**
     * Gets the entity the collection holds.
     */
    public final AdmEntity getContains() {
        return contains;
    }

    /**
     * Gets the type of a map's key, or null.
     */
    public final AdmType getKeyType() {
        return keyType;
    }
}
