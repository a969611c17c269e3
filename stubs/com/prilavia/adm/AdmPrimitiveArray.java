/*
 * Stand-in for the AdmPrimitiveArray class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor a model built in code needs.
 */
package com.prilavia.adm;

/**
 * An array of primitive values.
 */
public final class AdmPrimitiveArray extends AdmArray {

    /**
     * Creates an array of the given element type.
     */
    public AdmPrimitiveArray(final AdmPrimitive componentType) {
        super(componentType);
    }

    /**
     * Gets the primitive type of the elements.
     */
    public final AdmPrimitive.Type getType() {
        return ((AdmPrimitive)getComponentType()).getType();
    }
}
