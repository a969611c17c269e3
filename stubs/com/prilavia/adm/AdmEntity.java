/*
 * Stand-in for the AdmEntity class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor and adders a model built in code needs.
 */
package com.prilavia.adm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * An entity: a structure of fields, either a node of its own or embedded in another entity.
 */
public class AdmEntity extends AdmFactoryType {

    /**
     * What a generated entity array does with a null element.
     */
    public enum NullArrayElementPolicy {
        Throw
    }

    private final boolean embedded;
    private final boolean root;
    private final List<AdmField> fields = new ArrayList<>();
    private boolean finalClass;
    private boolean pojoShadow;
    private boolean generateEmbeddedEntityInterfaces;

    /**
     * Creates an entity of the given factory.
     */
    public AdmEntity(final AdmFactory factory, final String name, final int id, final boolean embedded, final boolean root) {
        super(factory, name, id);
        this.embedded = embedded;
        this.root = root;
    }

    /**
     * Adds a field; its index is its position among the entity's fields.
     */
    public final AdmField addField(final String name, final int id, final AdmType type) {
        AdmField field = new AdmField(name, (short)id, fields.size(), type);
        fields.add(field);
        return field;
    }

    /**
     * Gets the fields in declaration order.
     */
    public final List<AdmField> getFields() {
        return fields;
    }

    /**
     * Gets the first field whose type is of the given class, or null.
     */
    public final AdmField findKey(final Class<? extends AdmType> type) {
        for (AdmField field : fields) {
            if (type.isInstance(field.getType())) return field;
        }
        return null;
    }

    /**
     * Tells whether the entity is embedded in other entities rather than a node of its own.
     */
    public final boolean isEmbedded() {
        return embedded;
    }

    /**
     * Tells whether the entity is the root of a graph of nodes.
     */
    public final boolean isRoot() {
        return root;
    }

    /**
     * Tells whether the entity is a message.
     */
    public final boolean isMessage() {
        return this instanceof AdmMessage;
    }

    /**
     * Tells whether the entity holds child nodes: a field of a collection or of a non embedded
     * entity.
     */
    public final boolean containsChildren() {
        for (AdmField field : fields) {
            if (holdsChild(field)) return true;
        }
        return false;
    }

    /**
     * Tells whether the field holds a child node: a collection or a non embedded entity.
     */
    static final boolean holdsChild(final AdmField field) {
        AdmType type = field.getType();
        return type instanceof AdmCollection || (type instanceof AdmEntity && !((AdmEntity)type).isEmbedded());
    }

    /**
     * Gets the types of the model's collections that hold this entity.
     */
    public final Set<AdmCollection.Type> containedInSet() {
        Set<AdmCollection.Type> types = EnumSet.noneOf(AdmCollection.Type.class);
        for (AdmCollection collection : getModel().getCollections()) {
            if (collection.getContains() == this) types.add(collection.getType());
        }
        return types;
    }

    /**
     * Tells whether the generated class is final.
     */
    public final boolean isFinal() {
        return finalClass;
    }

    /**
     * Sets whether the generated class is final.
     */
    public final void setFinal(final boolean finalClass) {
        this.finalClass = finalClass;
    }

    /**
     * Tells whether the entity shadows a plain Java object.
     */
    public final boolean isPojoShadow() {
        return pojoShadow;
    }

    /**
     * Sets whether the entity shadows a plain Java object.
     */
    public final void setPojoShadow(final boolean pojoShadow) {
        this.pojoShadow = pojoShadow;
    }

    /**
     * Tells whether an embedded entity gets an interface of its own.
     */
    public final boolean getGenerateEmbeddedEntityInterfaces() {
        return generateEmbeddedEntityInterfaces;
    }

    /**
     * Sets whether an embedded entity gets an interface of its own.
     */
    public final void setGenerateEmbeddedEntityInterfaces(final boolean generateEmbeddedEntityInterfaces) {
        this.generateEmbeddedEntityInterfaces = generateEmbeddedEntityInterfaces;
    }

    /**
     * Gets what a generated entity array does with a null element: the stand-in knows one policy.
     */
    public final NullArrayElementPolicy getNullEntityArrayElementPolicy() {
        return NullArrayElementPolicy.Throw;
    }
}
