/*
 * Stand-in for the AdmGenerator class of the ADM framework (outside code, served by no registry): only the
 * members the generators of this project inherit and override.
 */
package com.prilavia.adm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The base of the generators that write the classes of a model: the names of the members a field
 * gets, questions about the model, writers of members common to the generated classes, and hooks
 * that generators override.
 */
public abstract class AdmGenerator {

    // The runtime type of the field reflectors the generated classes declare.
    private static final String REFLECTOR_TYPE = "%{com.prilavia.rog.RogFieldReflector}";

    // ----- naming helpers -----

    /**
     * Gets the name of the variable that holds the field's value, e.g. "_price".
     */
    protected final String fieldValueVarName(final AdmField field) {
        return "_" + toFirstLetterLowercase(field.getName());
    }

    /**
     * Gets the name of the field's getter, e.g. "getPrice".
     */
    protected final String fieldGetterMethodName(final AdmField field) {
        return fieldGetterMethodName(field.getName());
    }

    /**
     * Gets the name of the getter of the field of the given name, e.g. "getPrice".
     */
    protected final String fieldGetterMethodName(final String name) {
        return "get" + toFirstLetterUppercase(name);
    }

    /**
     * Gets the name of the field's setter, e.g. "setPrice".
     */
    protected final String fieldSetterMethodName(final AdmField field) {
        return "set" + toFirstLetterUppercase(field.getName());
    }

    /**
     * Gets the name of the setter that copies the field's value from another holder, e.g.
     * "setPriceFrom".
     */
    protected final String fieldSetterFromMethodName(final AdmField field) {
        return fieldSetterFromMethodName(field.getName());
    }

    /**
     * Gets the name of the copying setter of the field of the given name, e.g. "setPriceFrom".
     */
    protected final String fieldSetterFromMethodName(final String name) {
        return "set" + toFirstLetterUppercase(name) + "From";
    }

    /**
     * Gets the name of the getter that copies the field's value into a given holder, e.g.
     * "getPriceTo".
     */
    protected final String fieldGetterToMethodName(final AdmField field) {
        return fieldGetterMethodName(field) + "To";
    }

    /**
     * Gets the name of the method that tells whether the field is set, e.g. "hasPrice".
     */
    protected final String fieldCheckerMethodName(final AdmField field) {
        return "has" + toFirstLetterUppercase(field.getName());
    }

    /**
     * Gets the name of the method that clears the field, e.g. "clearPrice".
     */
    protected final String fieldClearerMethodName(final AdmField field) {
        return "clear" + toFirstLetterUppercase(field.getName());
    }

    /**
     * Gets the name of the method that takes the field's value over from its holder, e.g.
     * "takePrice".
     */
    protected final String fieldTakerMethodName(final AdmField field) {
        return "take" + toFirstLetterUppercase(field.getName());
    }

    /**
     * Gets the name of the method that lends a value to the field, e.g. "lendPrice".
     */
    protected final String fieldLenderMethodName(final AdmField field) {
        return "lend" + toFirstLetterUppercase(field.getName());
    }

    /**
     * Gets the name of the method that lends one element to an array field, e.g. "lendToPrice".
     */
    protected final String fieldLenderToMethodName(final AdmField field) {
        return "lendTo" + toFirstLetterUppercase(field.getName());
    }

    /**
     * Gets the name of the method that adds one element to an array field, e.g. "addPrice".
     */
    protected final String fieldAdderMethodName(final AdmField field) {
        return "add" + toFirstLetterUppercase(field.getName());
    }

    /**
     * Gets the name of the holder's method that appends one element to an array field, e.g.
     * "addToPrice".
     */
    protected final String fieldAdderToMethodName(final AdmField field) {
        return "addTo" + toFirstLetterUppercase(field.getName());
    }

    /**
     * Gets the name of the getter of a date field as epoch milliseconds, e.g.
     * "getPriceAsTimestamp".
     */
    protected final String fieldGetterAsTimestampMethodName(final AdmField field) {
        return fieldGetterMethodName(field) + "AsTimestamp";
    }

    /**
     * Gets the name of the setter of a date field from epoch milliseconds, e.g.
     * "setPriceAsTimestamp".
     */
    protected final String fieldSetterAsTimestampMethodName(final AdmField field) {
        return fieldSetterMethodName(field) + "AsTimestamp";
    }

    /**
     * Gets the name of the getter of a date field as an Instant, e.g. "getPriceAsInstant".
     */
    protected final String fieldGetterAsInstantMethodName(final AdmField field) {
        return fieldGetterMethodName(field) + "AsInstant";
    }

    /**
     * Gets the name of the setter of a date field from an Instant, e.g. "setPriceAsInstant".
     */
    protected final String fieldSetterAsInstantMethodName(final AdmField field) {
        return fieldSetterMethodName(field) + "AsInstant";
    }

    /**
     * Gets the name of the getter of the field's raw value, e.g. "getPriceUnsafe".
     */
    protected final String fieldGetterUnsafeMethodName(final AdmField field) {
        return fieldGetterMethodName(field) + "Unsafe";
    }

    /**
     * Gets the name of the serializer's method that writes the field, e.g. "price".
     */
    protected final String fieldSerializerMethodName(final AdmField field) {
        return toFirstLetterLowercase(field.getName());
    }

    /**
     * Gets the name of the variable that holds the field's nested serializer, e.g.
     * "_priceSerializer".
     */
    protected final String fieldSerializerVarName(final AdmField field) {
        return "_" + toFirstLetterLowercase(field.getName()) + "Serializer";
    }

    /**
     * Gets the name of the class that deserializes the field's value, e.g. "PriceDeserializer".
     */
    protected final String fieldDeserializerClassName(final AdmField field) {
        return toFirstLetterUppercase(field.getName()) + "Deserializer";
    }

    /**
     * Gets the name of the variable that holds the field's deserializer, e.g.
     * "_priceDeserializer".
     */
    protected final String fieldDeserializerVarName(final AdmField field) {
        return "_" + toFirstLetterLowercase(field.getName()) + "Deserializer";
    }

    /**
     * Gets the name of the deserializer callback that receives the field, e.g. "handlePrice".
     */
    protected final String fieldDeserializerCallbackMethodName(final AdmField field) {
        return "handle" + toFirstLetterUppercase(field.getName());
    }

    /**
     * Gets the name of the constant that holds the field's id, e.g. "_priceFid".
     */
    protected final String fieldFidVarName(final AdmField field) {
        return "_" + toFirstLetterLowercase(field.getName()) + "Fid";
    }

    /**
     * Gets the name of the variable that holds the field's reflector, e.g. "_priceReflector".
     */
    protected final String fieldReflectorVarName(final AdmField field) {
        return "_" + toFirstLetterLowercase(field.getName()) + "Reflector";
    }

    /**
     * Gets the name of the variable that caches the collection key read from the field of the
     * given name, e.g. "_nameKey".
     */
    protected final String fieldCollectionKeyVarName(final String name) {
        return "_" + toFirstLetterLowercase(name) + "Key";
    }

    /**
     * Gets the modifier of the field accessors of the entity's class, with its trailing space:
     * "final " for a final class, otherwise none, so a subclass may override them.
     */
    protected final String fieldAccessorFinalModifier(final AdmEntity entity) {
        return entity.isFinal() ? "final " : "";
    }

    /**
     * Gets the given text with its first letter in upper case.
     */
    protected final String toFirstLetterUppercase(final String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Gets the given text with its first letter in lower case.
     */
    protected final String toFirstLetterLowercase(final String text) {
        return text.isEmpty() ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Gets the templated name of the interface of the given entity or collection, e.g.
     * "%{com.acme.IOrder}".
     */
    protected final String interfaceTemplatedTypeName(final AdmFactoryType type) {
        return "%{" + type.getFactory().getPackageName() + ".I" + type.getName() + "}";
    }

    /**
     * Gets the constant of the generated code's MemoryStats.EntityType that counts the entity:
     * EmbeddedEntity, Message or Entity.
     */
    protected final String getMemoryStatsEntityType(final AdmEntity entity) {
        if (entity.isEmbedded()) return "EmbeddedEntity";
        return entity.isMessage() ? "Message" : "Entity";
    }

    // ----- queries -----

    /**
     * Gets the highest field id the generator takes.
     */
    protected abstract short maxFieldId();

    /**
     * Gets a new list of the entity's fields in declaration order.
     *
     * @throws IllegalArgumentException if a field's id is above {@link #maxFieldId()}.
     */
    protected final List<AdmField> prepareFieldList(final AdmEntity entity) {
        final List<AdmField> fields = new ArrayList<>(entity.getFields());
        for (final AdmField field : fields) {
            if (field.getId() > maxFieldId()) {
                throw new IllegalArgumentException("field '" + field.getName() + "' of entity '" + entity.getFullName()
                        + "' has id " + field.getId() + ", above the highest field id " + maxFieldId());
            }
        }
        return fields;
    }

    /**
     * Gets the field of the collection's element entity that holds a key of the collection's key
     * type, or null.
     */
    protected final AdmField keyFieldFor(final AdmCollection collection) {
        final AdmType keyType = collection.getKeyType();
        if (keyType == null) return null;
        for (final AdmField field : collection.getContains().getFields()) {
            final AdmType type = field.getType();
            if (!keyType.getClass().isInstance(type)) continue;
            if (keyType instanceof AdmPrimitive && ((AdmPrimitive)keyType).getType() != ((AdmPrimitive)type).getType()) continue;
            return field;
        }
        return null;
    }

    /**
     * Tells whether the entity's serialized form is kept in an IOBuffer rather than in a native
     * memory block: so it is for messages.
     */
    protected final boolean useIOBufferAsBackingStorage(final AdmEntity entity) {
        return entity.isMessage();
    }

    /**
     * Tells whether the entity's classes get finalizers that report leaks: so they do for the
     * pooled, ownership-counted embedded entities.
     */
    protected final boolean generateFinalizerMethods(final AdmEntity entity) {
        return entity.isEmbedded();
    }

    /**
     * Tells whether the entity's class implements MessageReflector: so it does for messages.
     */
    protected final boolean isMessageReflectorImpl(final AdmEntity entity) {
        return entity.isMessage();
    }

    /**
     * Counts the deprecated fields among the given fields of the type; fields of a non-embedded
     * entity and fields of a collection count only when asked.
     */
    protected final int getDeprecatedFieldCount(final AdmType type, final List<AdmField> fields,
            final boolean includeEntityReferences, final boolean includeCollections) {
        int count = 0;
        for (final AdmField field : fields) {
            final AdmType fieldType = field.getType();
            if (!field.isDeprecated()) continue;
            if (fieldType instanceof AdmCollection && !includeCollections) continue;
            if (fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded() && !includeEntityReferences) continue;
            count++;
        }
        return count;
    }

    /**
     * Counts the deprecated fields among the given fields of the entity that hold a child node: a
     * non-embedded entity or a collection.
     */
    protected final int getDeprecatedContainedFieldCount(final AdmEntity entity, final List<AdmField> fields) {
        int count = 0;
        for (final AdmField field : fields) {
            if (field.isDeprecated() && AdmEntity.holdsChild(field)) count++;
        }
        return count;
    }

    // ----- writers -----

    /**
     * Writes the annotation that marks a class as written by the given generator.
     */
    protected final void writeAdmGeneratedAnnotations(final Class<?> generator, final String encodingType, final AdmModel model, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("@%{com.prilavia.adm.runtime.AdmGenerated}(generator = \"" + generator.getName() + "\""
                + (encodingType != null ? ", encodingType = \"" + encodingType + "\"" : "") + ")");
    }

    /**
     * Writes the annotation that names the factory and the id of the class's type.
     */
    protected final void writeFactoryTypeInfoAnnotation(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("@%{com.prilavia.adm.runtime.AdmFactoryTypeInfo}(factoryId = " + type.getFactory().getId()
                + ", typeId = " + type.getId() + ", typeName = \"" + type.getFullName() + "\")");
    }

    /**
     * Writes the Javadoc comment of the entity's class.
     */
    protected final void writeJavadocTypeComment(final String indent, final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        final String kind = entity.isMessage() ? "message" : entity.isEmbedded() ? "embedded entity" : "entity";
        codeBuilder.last().appendln(indent + "/**");
        codeBuilder.last().appendln(indent + " * The " + entity.getName() + " " + kind + ".");
        if (entity.isDeprecated()) codeBuilder.last().appendln(indent + " * @deprecated");
        codeBuilder.last().appendln(indent + " */");
    }

    /**
     * Writes the annotation that orders the JSON properties as the given fields.
     */
    protected final void writeJsonPropertyOrderAnnotation(final AdmEntity entity, final List<AdmField> fields, final boolean alphabetic, final AdmSourceCodeBuilder codeBuilder) {
        final StringBuilder names = new StringBuilder();
        for (final AdmField field : fields) {
            names.append(names.length() > 0 ? ", " : "").append('"').append(field.getName()).append('"');
        }
        codeBuilder.last().appendln("@%{com.fasterxml.jackson.annotation.JsonPropertyOrder}(value = {" + names + "}, alphabetic = " + alphabetic + ")");
    }

    /**
     * Writes the Javadoc comment that marks a deprecated field's member as deprecated.
     */
    protected final void writeDeprecationComment(final String indent, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        if (!field.isDeprecated()) return;
        codeBuilder.last().appendln(indent + "/**");
        codeBuilder.last().appendln(indent + " * @deprecated The field '" + field.getName() + "' is deprecated.");
        codeBuilder.last().appendln(indent + " */");
    }

    /**
     * Writes the annotation that makes a getter the field's JSON property.
     */
    protected final void writeJsonGetterAnnotations(final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonGetter}(\"" + field.getName() + "\")");
    }

    /**
     * Writes the annotation that makes a setter the field's JSON property.
     */
    protected final void writeJsonSetterAnnotations(final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonSetter}(\"" + field.getName() + "\")");
    }

    /**
     * Writes the getter of the field's value as an Optional, empty when the field is not set.
     */
    protected final void writeOptionalGetterMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        final AdmType type = field.getType();
        final String valueType = type instanceof AdmPrimitive ? "%{" + type.getJavaTypeName() + "}" : type.getTemplatedJavaTypeName();
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + fieldAccessorFinalModifier(entity) + "public %{java.util.Optional}<" + valueType + "> " + fieldGetterMethodName(field) + "Optional() {");
        if (type instanceof AdmArray) {
            codeBuilder.last().appendln("        return %{java.util.Optional}.ofNullable(" + fieldGetterMethodName(field) + "());");
        } else {
            codeBuilder.last().appendln("        return " + fieldCheckerMethodName(field) + "() ? %{java.util.Optional}.ofNullable(" + fieldGetterMethodName(field) + "()) : %{java.util.Optional}.empty();");
        }
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the fluent setter of the field, which returns the entity, e.g. "withPrice".
     */
    protected final void writeFieldFluentMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    " + fieldAccessorFinalModifier(entity) + "public " + entity.getName() + " with" + toFirstLetterUppercase(field.getName())
                + "(final " + field.getType().getTemplatedJavaTypeName() + " val) {");
        codeBuilder.last().appendln("        " + fieldSetterMethodName(field) + "(val);");
        codeBuilder.last().appendln("        return this;");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the method that gives the field's id, e.g. "getPriceFieldId".
     */
    protected final void writeFieldIdMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    final public static int " + fieldGetterMethodName(field.getName() + "FieldId") + "() {");
        codeBuilder.last().appendln("        return " + field.getId() + ";");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes, into a mutator's body, the statement that refuses to change a read-only entity.
     */
    protected final void writeReadOnlyValidator(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("        if (readOnly) {throw new IllegalStateException(\"" + entity.getName() + " is read only\");}");
    }

    /**
     * Writes the read-only flag of an embedded entity's class (a node inherits its own).
     */
    protected final void writeReadOnlyFieldDeclaration(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    // ----- read only field -----");
        codeBuilder.last().appendln("    private boolean readOnly;");
        codeBuilder.last().appendln("    // ----- read only field -----");
    }

    /**
     * Writes one constant per given field holding its id, and returns the last constant's name,
     * or null when there is no field.
     */
    protected final String writeFieldFidDeclarations(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        String last = null;
        codeBuilder.last().appendln("    // ----- field ids -----");
        for (final AdmField field : fields) {
            last = fieldFidVarName(field);
            codeBuilder.last().appendln("    final private static int " + last + " = " + field.getId() + ";");
        }
        codeBuilder.last().appendln("    // ----- field ids -----");
        return last;
    }

    /**
     * Writes one reflector per reflected field (a primitive, an enumeration or an embedded
     * entity): the fields of the blocks, then the given fields. The support hooks add what the
     * reflector needs; the two method-impl hooks write the bodies of its resolve and get methods.
     */
    protected final void writeFieldReflectorDeclarations(final AdmEntity entity, final Map<Short, AdmFieldBlock> blocks, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    // ----- field reflectors -----");
        for (final AdmFieldBlock block : blocks.values()) {
            for (final AdmField field : block.fields()) {
                if (isReflected(field)) writeFieldReflectorDeclaration(entity, block, field, codeBuilder);
            }
        }
        for (final AdmField field : fields) {
            if (isReflected(field)) writeFieldReflectorDeclaration(entity, null, field, codeBuilder);
        }
        codeBuilder.last().appendln("    // ----- field reflectors -----");
    }

    /**
     * Writes the getter of each field reflector of the entity, e.g. "getPriceReflector".
     */
    protected final void writeFieldReflectorGetters(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    // ----- field reflector getters -----");
        for (final AdmField field : entity.getFields()) {
            if (!isReflected(field)) continue;
            codeBuilder.last().appendln("    final public static " + REFLECTOR_TYPE + "<" + entity.getName() + "> " + fieldGetterMethodName(field.getName() + "Reflector") + "() {");
            codeBuilder.last().appendln("        return " + fieldReflectorVarName(field) + ";");
            codeBuilder.last().appendln("    }");
        }
        codeBuilder.last().appendln("    // ----- field reflector getters -----");
    }

    /**
     * Writes the methods an entity needs as an element of the collections that hold it: those of
     * a StringMap element for an entity held in a StringMap.
     */
    protected final void writeContainedEntityCollectionElementMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        if (entity.containedInSet().contains(AdmCollection.Type.StringMap)) {
            writeIRogStringMapElementMethods(entity, codeBuilder);
            codeBuilder.last().appendln("    // ----- IRogXStringMapElement methods -----");
        }
    }

    /**
     * Writes the IRogPojoShadowNode method that gives the pojo the node shadows.
     */
    protected final void writeImplementedIRogPojoShadowNodeMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public Pojo getShadowedPojo() {");
        codeBuilder.last().appendln("        return pojo();");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the IdxMappable method that gives the value of a field of the entity by name, or
     * null.
     */
    protected final void writeImplementedIdxMappableMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public Object getIdxValue(final String field) {");
        codeBuilder.last().appendln("        switch (field) {");
        for (final AdmField field : entity.getFields()) {
            codeBuilder.last().appendln("            case \"" + field.getName() + "\": return " + fieldValueExpression(field) + ";");
        }
        codeBuilder.last().appendln("            default: return null;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the MessageReflector method that gives the reflectors of the given fields.
     */
    protected final void writeRogMessageReflectorMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        final StringBuilder reflectors = new StringBuilder();
        for (final AdmField field : fields) {
            if (isReflected(field)) reflectors.append(reflectors.length() > 0 ? ", " : "").append(fieldReflectorVarName(field));
        }
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public " + REFLECTOR_TYPE + "<?>[] getFieldReflectors() {");
        codeBuilder.last().appendln("        return new " + REFLECTOR_TYPE + "<?>[] {" + reflectors + "};");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the clone method of an embedded entity: a new instance holding the given fields'
     * values, embedded entities cloned in turn (collections are not copied).
     */
    protected final void writeCloneMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public " + entity.getName() + " clone() {");
        codeBuilder.last().appendln("        final " + entity.getName() + " clone = create();");
        for (final AdmField field : fields) {
            final AdmType type = field.getType();
            if (type instanceof AdmCollection) continue;
            final String value = fieldGetterMethodName(field) + "()" + (type instanceof AdmEntity && ((AdmEntity)type).isEmbedded() ? ".clone()" : "");
            final String guard = type instanceof AdmArray ? "" : "if (" + fieldCheckerMethodName(field) + "()) ";
            codeBuilder.last().appendln("        " + guard + "clone." + fieldSetterMethodName(field) + "(" + value + ");");
        }
        codeBuilder.last().appendln("        return clone;");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the validate method, which has the embedded entities among the given fields validate
     * themselves.
     */
    protected final void writeValidatorMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    public void validate() {");
        for (final AdmField field : fields) {
            final AdmType type = field.getType();
            if (type instanceof AdmEntity && ((AdmEntity)type).isEmbedded()) {
                codeBuilder.last().appendln("        if (" + fieldCheckerMethodName(field) + "()) " + fieldGetterMethodName(field) + "().validate();");
            }
        }
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the visitFields method, which hands each of the given fields' id, name and value to
     * a visitor.
     */
    protected final void writeVisitFieldsMethod(final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void visitFields(final %{com.prilavia.rog.IRogFieldVisitor} visitor) {");
        for (final AdmField field : fields) {
            codeBuilder.last().appendln("        visitor.visitField(" + field.getId() + ", \"" + field.getName() + "\", " + fieldValueExpression(field) + ");");
        }
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the toString method over the given fields, after the superclass's text when asked.
     */
    protected final void writeToStringMethod(final List<AdmField> fields, final boolean includeSuper, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public String toString() {");
        codeBuilder.last().appendln("        final StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append('{');");
        String separator = "";
        if (includeSuper) {
            codeBuilder.last().appendln("        builder.append(super.toString());");
            separator = ", ";
        }
        for (final AdmField field : fields) {
            final String value = field.getType() instanceof AdmArray ? "%{java.util.Arrays}.toString(" + fieldValueExpression(field) + ")" : fieldValueExpression(field);
            codeBuilder.last().appendln("        builder.append(\"" + separator + field.getName() + "=\").append(" + value + ");");
            separator = ", ";
        }
        codeBuilder.last().appendln("        return builder.append('}').toString();");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the toJsonString method of IRogJsonizable.
     */
    protected final void writeToJsonStringMethod(final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public String toJsonString() {");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            return new %{com.fasterxml.jackson.databind.ObjectMapper}().writeValueAsString(this);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        catch (%{com.fasterxml.jackson.core.JsonProcessingException} e) {");
        codeBuilder.last().appendln("            throw new RuntimeException(e);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
    }

    // ----- hooks -----

    /**
     * Writes the classes a field reflector needs to resolve the field's value, at class level;
     * the reflectors written here read the pojo and need none.
     */
    protected void writeReflectorFieldValueResolutionSupportClasses(final AdmEntity entity, final AdmFieldBlock block, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
    }

    /**
     * Writes the variables and methods a field reflector needs, in its class body; the
     * reflectors written here read the pojo and need none.
     */
    protected void writeReflectorFieldValueResolutionSupportVariablesAndMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
    }

    /**
     * Writes the body of a field reflector's resolve method, each line after the given prefix:
     * whether the node's field is set, which the node's checker reads from its pojo.
     */
    protected void writeReflectorFieldResolveFieldValueMethodImpl(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder, final String prefix) {
        codeBuilder.last().appendln(prefix + "            return node." + fieldCheckerMethodName(field) + "();");
    }

    /**
     * Writes the body of a field reflector's get method, each line after the given prefix: the
     * field's value read from the node's pojo.
     */
    protected void writeReflectorFieldGetResolvedFieldValueMethodImpl(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder, final String prefix) {
        codeBuilder.last().appendln(prefix + "            return node.pojo()." + fieldGetterMethodName(field) + "();");
    }

    /**
     * Writes the methods of an entity held in a StringMap; this part opens their section.
     */
    protected void writeIRogStringMapElementMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    // ----- IRogXStringMapElement methods -----");
    }

    // ----- private helpers -----

    // Tells whether the field gets a reflector: a primitive, an enumeration or an embedded entity.
    private static final boolean isReflected(final AdmField field) {
        final AdmType type = field.getType();
        return type instanceof AdmPrimitive || type instanceof AdmEnumeration || (type instanceof AdmEntity && ((AdmEntity)type).isEmbedded());
    }

    // Gets the expression that reads the field in the entity's class; a collection is read from
    // its variable, since its getter creates it.
    private final String fieldValueExpression(final AdmField field) {
        return field.getType() instanceof AdmCollection ? fieldValueVarName(field) : fieldGetterMethodName(field) + "()";
    }

    // Writes the reflector of one field, with the support and method-impl hooks.
    private final void writeFieldReflectorDeclaration(final AdmEntity entity, final AdmFieldBlock block, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        final String type = REFLECTOR_TYPE + "<" + entity.getName() + ">";
        writeReflectorFieldValueResolutionSupportClasses(entity, block, field, codeBuilder);
        codeBuilder.last().appendln("    final static " + type + " " + fieldReflectorVarName(field) + " = new " + type + "(\"" + field.getName() + "\", " + field.getId() + ") {");
        writeReflectorFieldValueResolutionSupportVariablesAndMethods(entity, field, codeBuilder);
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public boolean resolveFieldValue(final " + entity.getName() + " node) {");
        writeReflectorFieldResolveFieldValueMethodImpl(entity, field, codeBuilder, "");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public Object getResolvedFieldValue(final " + entity.getName() + " node) {");
        writeReflectorFieldGetResolvedFieldValueMethodImpl(entity, field, codeBuilder, "");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    };");
    }
}
