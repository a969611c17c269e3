/*
 * Stand-in for the AdmFactoryType class of the ADM framework (outside code, served by no registry): only the
 * members this project calls.
 */
package com.prilavia.adm;

/**
 * A scoped type whose instances the factory's generated class creates: an entity, a message or a
 * collection.
 */
public abstract class AdmFactoryType extends AdmScopedType {

    private boolean transactional;

    AdmFactoryType(final AdmFactory factory, final String name, final int id) {
        super(factory, name, id);
    }

    /**
     * Tells whether updates of the type are recorded in transactions.
     */
    public final boolean isTransactional() {
        return transactional;
    }

    /**
     * Sets whether updates of the type are recorded in transactions.
     */
    public final void setTransactional(final boolean transactional) {
        this.transactional = transactional;
    }
}
