/*
 * Stand-in for the AdmMessage class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor a model built in code needs.
 */
package com.prilavia.adm;

/**
 * A message: an entity that is sent between applications.
 */
public final class AdmMessage extends AdmEntity {

    /**
     * Creates a message of the given factory.
     */
    public AdmMessage(final AdmFactory factory, final String name, final int id) {
        super(factory, name, id, false, false);
    }
}
