/*
 * Stand-in for the AdmArray class of the ADM framework (outside code, served by no registry): only the
 * members this project calls.
 */
package com.prilavia.adm;

/**
 * An array of values of a component type.
 */
public abstract class AdmArray extends AdmType {

    private final AdmType componentType;

    AdmArray(final AdmType componentType) {
        super(componentType.getName() + "[]");
        this.componentType = componentType;
    }

    /**
     * Gets the type of the elements.
     */
    public final AdmType getComponentType() {
        return componentType;
    }

    @Override
    public final String getJavaTypeName() {
        return componentType.getJavaTypeName() + "[]";
    }

    @Override
    public final String getTemplatedJavaTypeName() {
        return componentType.getTemplatedJavaTypeName() + "[]";
    }
}
