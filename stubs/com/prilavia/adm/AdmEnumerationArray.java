/*
 * Stand-in for the AdmEnumerationArray class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor a model built in code needs.
 */
package com.prilavia.adm;

/**
 * An array of enumeration constants.
 */
public final class AdmEnumerationArray extends AdmArray {

    /**
     * Creates an array of the given element type.
     */
    public AdmEnumerationArray(final AdmEnumeration componentType) {
        super(componentType);
    }

    /**
     * Gets the enumeration type of the elements.
     */
    public final AdmEnumeration getType() {
        return (AdmEnumeration)getComponentType();
    }
}
