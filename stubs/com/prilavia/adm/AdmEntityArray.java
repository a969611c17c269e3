/*
 * Stand-in for the AdmEntityArray class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor a model built in code needs.
 */
package com.prilavia.adm;

/**
 * An array of entities.
 */
public final class AdmEntityArray extends AdmArray {

    /**
     * Creates an array of the given element type.
     */
    public AdmEntityArray(final AdmEntity componentType) {
        super(componentType);
    }

    /**
     * Gets the entity type of the elements.
     */
    public final AdmEntity getType() {
        return (AdmEntity)getComponentType();
    }
}
