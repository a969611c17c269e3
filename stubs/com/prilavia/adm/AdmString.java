/*
 * Stand-in for the AdmString class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor a model built in code needs.
 */
package com.prilavia.adm;

/**
 * The string primitive.
 */
public class AdmString extends AdmPrimitive {

    /**
     * Creates a string type.
     */
    public AdmString() {
        super(Type.String);
    }
}
