/*
 * Stand-in for the AdmScopedType class of the ADM framework (outside code, served by no registry): only the
 * members this project calls.
 */
package com.prilavia.adm;

import java.io.File;
import java.io.IOException;

/**
 * A type declared by a factory of a model, in the factory's package, with a generated class of
 * its own.
 */
public abstract class AdmScopedType extends AdmType {

    private final AdmFactory factory;
    private final int id;

    AdmScopedType(final AdmFactory factory, final String name, final int id) {
        super(name);
        this.factory = factory;
        this.id = id;
        factory.add(this);
    }

    /**
     * Gets the model.
     */
    public final AdmModel getModel() {
        return factory.getModel();
    }

    /**
     * Gets the factory that declares the type.
     */
    public final AdmFactory getFactory() {
        return factory;
    }

    /**
     * Gets the type's id within its factory.
     */
    public final int getId() {
        return id;
    }

    /**
     * Gets the package and name of the type's class.
     */
    public final String getFullName() {
        return factory.getPackageName() + "." + getName();
    }

    /**
     * Gets the name that identifies the type within the given model.
     */
    public final String getQualifiedName(final AdmModel model) {
        return getFullName();
    }

    @Override
    public final String getJavaTypeName() {
        return getFullName();
    }

    @Override
    public final String getTemplatedJavaTypeName() {
        return "%{" + getFullName() + "}";
    }

    /**
     * Starts the generation of the type's class.
     */
    public final AdmSourceCodeBuilder startClassGeneration() {
        return new AdmSourceCodeBuilder();
    }

    /**
     * Writes the type's class.
     */
    public final void completeClassGeneration(final AdmSourceCodeBuilder builder, final File outdir, final boolean absolute) throws IOException {
        builder.write(factory.getPackageName(), getName(), outdir, absolute);
    }
}
