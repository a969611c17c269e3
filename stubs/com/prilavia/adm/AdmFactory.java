/*
 * Stand-in for the AdmFactory class of the ADM framework (outside code, served by no registry):
 * only the members this project calls, and the constructor a model built in code needs.
 */
package com.prilavia.adm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A factory of an ADM model: it declares types in one package and gets a generated class of its
 * own.
 */
public final class AdmFactory {

    private final AdmModel model;
    private final String packageName;
    private final String name;
    private final int id;
    private final List<AdmScopedType> types = new ArrayList<>();

    /**
     * Creates a factory of the given model, whose types live in the given package.
     */
    public AdmFactory(final AdmModel model, final String packageName, final String name, final int id) {
        this.model = model;
        this.packageName = packageName;
        this.name = name;
        this.id = id;
        model.add(this);
    }

    /**
     * Adds a type declared by this factory.
     */
    final void add(final AdmScopedType type) {
        types.add(type);
        model.add(type);
    }

    /**
     * Gets the model.
     */
    public final AdmModel getModel() {
        return model;
    }

    /**
     * Gets the package of the factory and its types.
     */
    public final String getPackageName() {
        return packageName;
    }

    /**
     * Gets the factory's name, which is also the simple name of its generated class.
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the factory's id.
     */
    public final int getId() {
        return id;
    }

    /**
     * Gets the types this factory declares, in the order they were created.
     */
    public final List<AdmScopedType> getTypes() {
        return types;
    }

    /**
     * Starts the generation of the factory's class.
     */
    public final AdmSourceCodeBuilder startClassGeneration(final String encodingType, final boolean generateInterfaces) {
        return new AdmSourceCodeBuilder();
    }

    /**
     * Writes the factory's class.
     */
    public final void completeClassGeneration(final AdmSourceCodeBuilder builder, final File outdir, final boolean absolute) throws IOException {
        builder.write(packageName, name, outdir, absolute);
    }
}
