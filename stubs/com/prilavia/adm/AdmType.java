/*
 * Stand-in for the AdmType class of the ADM framework (outside code, served by no registry): only the
 * members this project calls.
 */
package com.prilavia.adm;

/**
 * A type that a field of an ADM model can have.
 */
public abstract class AdmType {

    private final String name;

    AdmType(final String name) {
        this.name = name;
    }

    /**
     * Gets the type's name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the fully qualified name of the Java type that holds a value of this type.
     */
    public abstract String getJavaTypeName();

    /**
     * Gets the name of the Java type that holds a value of this type in unboxed form.
     */
    public String getPrimitiveTypeName() {
        return getJavaTypeName();
    }

    /**
     * Gets the Java type of a value in generated code, naming classes as %{fully.qualified.Name}.
     */
    public abstract String getTemplatedJavaTypeName();

    /**
     * Tells whether the type is deprecated: the stand-in's models deprecate fields, not types.
     */
    public final boolean isDeprecated() {
        return false;
    }
}
