/*
 * Stand-in for the AdmPrimitive class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor a model built in code needs.
 */
package com.prilavia.adm;

/**
 * A primitive type: a number, a boolean, a date, a string, a currency amount or a UUID.
 */
public class AdmPrimitive extends AdmType {

    /**
     * The primitive types, with the Java types that hold them.
     */
    public enum Type {
        Byte(1, "byte", "java.lang.Byte", "byte", null, "Byte", "(byte)0", false),
        Char(2, "char", "java.lang.Character", "char", null, "Char", "(char)0", false),
        Short(2, "short", "java.lang.Short", "short", null, "Short", "(short)0", false),
        Integer(4, "int", "java.lang.Integer", "int", null, "Int", "0", false),
        Long(8, "long", "java.lang.Long", "long", null, "Long", "0l", false),
        Float(4, "float", "java.lang.Float", "float", null, "Float", "0f", false),
        Double(8, "double", "java.lang.Double", "double", null, "Double", "0d", false),
        Boolean(1, "boolean", "java.lang.Boolean", "boolean", null, "Boolean", "false", false),
        Date(8, "Date", "java.util.Date", "%{java.util.Date}", null, "Date", "null", true),
        String(0, "String", "java.lang.String", "String", "com.prilavia.lang.XString", "String", "null", true),
        Currency(8, "long", "java.lang.Long", "long", null, "Long", "0l", false),
        UUID(16, "UUID", "com.eaio.uuid.UUID", "%{com.eaio.uuid.UUID}", null, "UUID", "null", true);

        private final int serializedLength;
        private final String primitiveTypeName;
        private final String javaTypeName;
        private final String templatedPrimitiveTypeName;
        private final String rawValueType;
        private final String sequenceName;
        private final String defaultValueLiteral;
        private final boolean nullable;

        private Type(final int serializedLength, final String primitiveTypeName, final String javaTypeName, final String templatedPrimitiveTypeName,
                     final String rawValueType, final String sequenceName, final String defaultValueLiteral, final boolean nullable) {
            this.serializedLength = serializedLength;
            this.primitiveTypeName = primitiveTypeName;
            this.javaTypeName = javaTypeName;
            this.templatedPrimitiveTypeName = templatedPrimitiveTypeName;
            this.rawValueType = rawValueType;
            this.sequenceName = sequenceName;
            this.defaultValueLiteral = defaultValueLiteral;
            this.nullable = nullable;
        }

        /**
         * Gets the number of bytes a serialized value takes, or 0 for a variable length type.
         */
        public final int getSerializedLength() {
            return serializedLength;
        }

        /**
         * Gets the name of the unboxed Java type.
         */
        public final String getPrimitiveTypeName() {
            return primitiveTypeName;
        }

        /**
         * Gets the fully qualified name of the boxed Java type.
         */
        public final String getJavaTypeName() {
            return javaTypeName;
        }

        /**
         * Gets the unboxed Java type in generated code, naming classes as %{fully.qualified.Name}.
         */
        public final String getTemplatedPrimitiveTypeName() {
            return templatedPrimitiveTypeName;
        }

        /**
         * Tells whether the type has a raw value type besides its Java type.
         */
        public final boolean hasRawValue() {
            return rawValueType != null;
        }

        /**
         * Gets the fully qualified name of the raw value type, or null.
         */
        public final String getRawValueType() {
            return rawValueType;
        }

        /**
         * Gets the iterator over values of the type, in generated code.
         */
        public final String getTemplatedXIteratorType() {
            return "%{com.prilavia.lang.X" + sequenceName + "Iterator}";
        }

        /**
         * Gets the iterator over values of the type that creates no garbage, in generated code.
         */
        public final String getTemplatedZGXIteratorType() {
            return getTemplatedXIteratorType();
        }
    }

    private final Type type;

    /**
     * Creates a primitive of the given type.
     */
    public AdmPrimitive(final Type type) {
        super(type.name());
        this.type = type;
    }

    /**
     * Gets the primitive type.
     */
    public final Type getType() {
        return type;
    }

    @Override
    public final String getJavaTypeName() {
        return type.getJavaTypeName();
    }

    @Override
    public final String getPrimitiveTypeName() {
        return type.getPrimitiveTypeName();
    }

    @Override
    public final String getTemplatedJavaTypeName() {
        return type.getTemplatedPrimitiveTypeName();
    }

    /**
     * Gets the unboxed Java type in generated code.
     */
    public final String getTemplatedPrimitiveTypeName() {
        return type.getTemplatedPrimitiveTypeName();
    }

    /**
     * Gets the Java literal of the type's default value.
     */
    public final String getDefaultValueLiteral() {
        return type.defaultValueLiteral;
    }

    /**
     * Tells whether a value of the type can be null.
     */
    public final boolean isNullable() {
        return type.nullable;
    }
}
