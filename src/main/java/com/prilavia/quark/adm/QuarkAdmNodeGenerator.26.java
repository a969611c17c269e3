package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmSourceCodeBuilder;

final class QuarkAdmNodeGenerator extends AdmGenerator {

    /**
     * Writes the accessor, setter, getter, checker and clearer source for a primitive-typed field of an
     * entity, including the timestamp, instant, raw-value and optional variants where the field's
     * primitive type calls for them.
     */
    final private void writeUserPrimitiveFieldMethods(
        final AdmEntity admEntity,
        final AdmField admField,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        final AdmPrimitive admFieldType = (AdmPrimitive) admField.getType();
        final AdmPrimitive.Type type = admFieldType.getType();
        final String javaTypeOfPrimitive = admFieldType.getTemplatedPrimitiveTypeName();
        // A field gets @Override on its generated methods only when its entity is not embedded or
        // generates embedded entity interfaces, and its name does not start with "xRog". The same
        // flag is reused for every method below, so all of a field's accessors agree.
        final boolean isPublicField = (!admEntity.isEmbedded() || admEntity.getGenerateEmbeddedEntityInterfaces()) && !admField.getName().startsWith("xRog");
        // Computed once so every generated accessor for this field carries the same final modifier
        // text, including the trailing space when non-empty.
        final String finalModifier = fieldAccessorFinalModifier(admEntity);

        //
        // Generate set methods for boolean, simple numeric primitives, date and string typed fields
        // Note that currency and uuid fields are not directly settable by the POJO API
        //

        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", admField, codeBuilder);
        if (isPublicField) {
            codeBuilder.last().appendln("    @Override");
        }

        // Output JSON annotations
        writeJsonSetterAnnotations(admField, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(admField) + "(final " + javaTypeOfPrimitive + " val) {");

        // Produce code to allow change producing logic to take place if needed
        if (!admEntity.isEmbedded() && admEntity.isTransactional()) {
            // Emits the read-only check first, so a rejected write leaves both the change record
            // and the backing object untouched.
            writeReadOnlyValidator(admEntity, codeBuilder);

            // Records the change before the backing object is written, so the getter still reports
            // the old value when it is passed as the previous value.
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField) + "(), val);");
        }


        // Each switch over the primitive type lists every known type. The default branch throws,
        // so a newly added AdmPrimitive type fails generation here until it is handled.
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                codeBuilder.last().appendln("        pojo()." + fieldSetterMethodName(admField) + "(val);");
                break;
            case Date:
                // The backing object stores a Date as epoch milliseconds, so a null Date is
                // translated into a clear rather than a set.
                codeBuilder.last().appendln("        if (val != null) {");
                codeBuilder.last().appendln("           pojo()." + fieldSetterMethodName(admField) + "(val.getTime());");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("        else {");
                codeBuilder.last().appendln("           pojo()." + fieldClearerMethodName(admField) + "();");
                codeBuilder.last().appendln("        }");
                break;
            case String:
                // Strings go through the backing object's setter-from method rather than its plain
                // setter.
                codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(admField) + "(val);");
                break;
            // Currency and UUID get a setter with an empty body, so setting them has no effect on
            // the backing object.
            case Currency:
            case UUID:
                break;
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        codeBuilder.last().appendln("    }");

        // write boxed setters
        switch (type) {
            // Only the scalar types get boxed AsObject setters, where a null argument clears the
            // field and any other value is unboxed into the primitive setter.
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                codeBuilder.newCodeSegment();
                codeBuilder.last().appendln();
                writeDeprecationComment("    ", admField, codeBuilder);
                if (isPublicField) {
                    codeBuilder.last().appendln("    @Override");
                }
                // The boxed variants are hidden from Jackson, so JSON binding sees one property
                // per field through the primitive setter and the boxed getter.
                codeBuilder
                    .last()
                    .appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
                codeBuilder
                    .last()
                    .appendln(
                        "    " + finalModifier + "public void " + fieldSetterMethodName(admField) + "AsObject(" + type.getJavaTypeName()
                            + " val) {");
                codeBuilder.last().appendln("        if (val == null) {");
                codeBuilder.last().appendln("            " + fieldClearerMethodName(admField) + "();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("        else {");
                codeBuilder.last().appendln("            " + fieldSetterMethodName(admField) + "(val);");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("    }");
                break;
            default:
                break;
        }

        // Fluent methods are written after the setters and before the getters, and this order is
        // kept in the generated source.
        writeFieldFluentMethods(admEntity, admField, codeBuilder);

        //
        // Generate generic getter method for all remaining user types except currency and uuid (which are not supported)
        //

        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", admField, codeBuilder);
        if (isPublicField) {
            codeBuilder.last().appendln("    @Override");
        }

        // Output JSON annotations
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                // Scalar primitive getters are hidden from JSON, and the boxed AsObject getter
                // below carries the JSON annotations instead. That way an unset field serializes
                // as null rather than as a default such as 0 or false.
                codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
                break;
            case Date:
            case String:
            case Currency:
            case UUID:
                writeJsonGetterAnnotations(admField, codeBuilder);
                break;
            default:
                break;
        }

        codeBuilder.last().appendln("    " + finalModifier + "public " + javaTypeOfPrimitive + " " + fieldGetterMethodName(admField) + "() {");
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(admField) + "();");
                break;
            case Date:
                codeBuilder
                    .last()
                    .appendln(
                        "        return pojo()." + fieldCheckerMethodName(admField) + "() ? new Date(pojo()." + fieldGetterMethodName(admField)
                            + "()) : null;");
                break;
            case String:
                // An unset String reads as null, and only a set one is converted from the backing
                // value.
                codeBuilder.last().appendln("        if (!" + fieldCheckerMethodName(admField) + "()) {");
                codeBuilder.last().appendln("            return null;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("        return pojo()." + fieldValueVarName(admField) + ".getAsString();");
                break;
            case Currency:
            case UUID:
                // Currency and UUID getters always return null.
                codeBuilder.last().appendln("        return null;");
                break;
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        codeBuilder.last().appendln("    }");

        // write boxed getters
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                codeBuilder.newCodeSegment();
                writeDeprecationComment("    ", admField, codeBuilder);
                if (isPublicField) {
                    codeBuilder.last().appendln("    @Override");
                }
                // Output JSON annotations
                writeJsonGetterAnnotations(admField, codeBuilder);
                codeBuilder
                    .last()
                    .appendln(
                        "    " + finalModifier + "public " + type.getJavaTypeName() + " " + fieldGetterMethodName(admField) + "AsObject() {");
                // The boxed getter reports an unset field as null before reading the primitive.
                codeBuilder.last().appendln("        if (!" + fieldCheckerMethodName(admField) + "()) return null;");
                codeBuilder.last().appendln("        return " + fieldGetterMethodName(admField) + "();");
                codeBuilder.last().appendln("    }");
                break;
            default:
                break;
        }

        //
        // Generate date specific field accessors
        //
        if (type == AdmPrimitive.Type.Date) {

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public void " + fieldSetterAsTimestampMethodName(admField) + "(final long val) {");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {

                writeReadOnlyValidator(admEntity, codeBuilder);

                // The existing value is captured before the backing object is written, so the
                // comparison and the recorded previous value refer to the old state.
                codeBuilder
                    .last()
                    .appendln(
                        "        final long existing = " + fieldGetterAsTimestampMethodName(admField) + "();");
                // Transactional entities record an update only when the timestamp actually
                // differs, so an unchanged write produces no change record. A negative timestamp
                // is recorded as a null Date, so for example -1 is logged as a cleared value while
                // 0 is logged as the epoch.
                codeBuilder.last().appendln("        if (val != existing) {");
                codeBuilder
                    .last()
                    .appendln(
                        "            recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), val >= 0l ? new Date(val) : null);");
                codeBuilder.last().appendln("        }");
            }

            // The backing object is written whether or not an update was recorded, so this write
            // must stay outside the transactional block.
            codeBuilder.last().appendln("        pojo()." + fieldSetterMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }

            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public long " + fieldGetterAsTimestampMethodName(admField)
                    + "() {");
            // The backing object's getter already holds epoch milliseconds for Date fields, so no
            // conversion is needed here.
            codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(admField) + "();");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }

            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public Long " + fieldGetterMethodName(admField)
                    + "AsTimestampObject() {");
            // Returns null for an unset field instead of the stored timestamp.
            codeBuilder.last().appendln("        if (!" + fieldCheckerMethodName(admField) + "()) return null;");
            codeBuilder.last().appendln("        return " + fieldGetterMethodName(admField) + "AsTimestamp();");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    "
                        + finalModifier
                        + "public void "
                        + fieldSetterAsInstantMethodName(admField)
                        + "(final %{java.time.Instant} val) {");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {

                writeReadOnlyValidator(admEntity, codeBuilder);

                codeBuilder
                    .last()
                    .appendln(
                        "        final %{java.time.Instant} existing = " + fieldGetterAsInstantMethodName(admField)
                            + "();");
                // Compares the new Instant against the current value read before the write. The
                // update is recorded as a Date built from epoch milliseconds, so sub-millisecond
                // precision is not carried into the change record.
                codeBuilder.last().appendln("        if (val != existing) {");
                codeBuilder
                    .last()
                    .appendln(
                        "            recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), val != null ? new Date(val.toEpochMilli()) : null);");
                codeBuilder.last().appendln("        }");
            }

            // A null Instant clears the field, and a non-null one is routed through the timestamp
            // setter. That means the timestamp setter's own change recording also runs for this
            // write.
            codeBuilder.last().appendln("        if (val != null) {");
            codeBuilder
                .last()
                .appendln(
                    "           " + fieldSetterAsTimestampMethodName(admField) + "(val.toEpochMilli());");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        else {");
            codeBuilder.last().appendln("           " + fieldClearerMethodName(admField) + "();");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public %{java.time.Instant} " + fieldGetterAsInstantMethodName(admField)
                        + "() {");
            // An unset field reads as null, and a set one is converted from the stored epoch
            // milliseconds.
            codeBuilder.last().appendln("        if (!" + fieldCheckerMethodName(admField) + "()) return null;");
            codeBuilder
                .last()
                .appendln(
                    "        return %{java.time.Instant}.ofEpochMilli(" + fieldGetterAsTimestampMethodName(admField)
                        + "());");
            codeBuilder.last().appendln("    }");
        }

        //
        // Generate user string specific accessor methods
        //
        if (type == AdmPrimitive.Type.String) {
            // Not read in this block, where the accessors use XString and long directly. The
            // raw-value block below builds its own copy.
            final String rawValueTypeName = "%{" + type.getRawValueType() + "}";

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public void " + fieldLenderMethodName(admField) + "(final %{com.prilavia.lang.XString} val) {");
            // Null, value-less and null-valued XStrings all take the plain String setter with
            // null, which returns before the mutability check, so clearing never requires an
            // immutable value.
            codeBuilder
                .last()
                .appendln(
                    "        if (val == null || !val.hasValue() || val.isNull()) {" + fieldSetterMethodName(admField)
                        + "((String)null); return;}");
            // Only immutable XStrings are accepted, and a mutable one throws before any change is
            // recorded or the backing object is touched.
            codeBuilder.last().appendln("        if (!val.isImmutable()) {throw new IllegalArgumentException(\"value is mutable\");}");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {

                writeReadOnlyValidator(admEntity, codeBuilder);

                codeBuilder
                    .last()
                    .appendln(
                        "        recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), val != null ? val.getValue() : null);");
            }

            codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterFromMethodName(admField) + "(final long val) {");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {

                writeReadOnlyValidator(admEntity, codeBuilder);

                // The long overload records its change as the decimal string of the value, for
                // example 42 is recorded as "42".
                codeBuilder
                    .last()
                    .appendln(
                        "        recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), String.valueOf(val));");
            }

            codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    " + finalModifier + "public <T extends %{com.prilavia.lang.XString}> T " + fieldGetterToMethodName(admField) + "(final %{com.prilavia.lang.IXStringFactory}<T> factory) {");
            // The factory's create(false) result is filled in by the backing object and returned,
            // so the caller picks the concrete XString type through the factory.
            codeBuilder.last().appendln("        final T to = factory.create(false);");
            codeBuilder.last().appendln("        pojo()." + fieldGetterToMethodName(admField) + "(to);");
            codeBuilder.last().appendln("        return to;");
            codeBuilder.last().appendln("    }");
        }

        //
        // Generate raw type accessor methods if available.
        //
        if (type.hasRawValue()) {
            // Raw-value accessors are generated for any type whose AdmPrimitive reports a raw
            // value, and for a String this is in addition to the XString accessors above.
            final String rawValueTypeName = "%{" + type.getRawValueType() + "}";

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public void " + fieldSetterFromMethodName(admField) + "(final " + rawValueTypeName
                        + " val) {");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {
                writeReadOnlyValidator(admEntity, codeBuilder);
                // The recorded new value comes from val.getValue(), and a null argument is
                // recorded as null.
                codeBuilder
                    .last()
                    .appendln(
                        "        recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), val != null ? val.getValue() : null);");
            }

            codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln("    " + finalModifier + "public void " + fieldGetterToMethodName(admField) + "(final " + rawValueTypeName
                    + " val) {");
            codeBuilder.last().appendln("        pojo()." + fieldGetterToMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (isPublicField) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public " + rawValueTypeName + " " + fieldGetterUnsafeMethodName(admField)
                        + "() {");
            // Only String fields return the backing value from the raw-value getter. Every other
            // raw-value type generates a getter that always returns null.
            if (type == AdmPrimitive.Type.String) {
                codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(admField) + "();");
            }
            else {
                codeBuilder.last().appendln("        return null;");
            }
            codeBuilder.last().appendln("    }");
        }

        // Optional getters follow the raw-value accessors and come before the checker and clearer.
        writeOptionalGetterMethods(admEntity, admField, codeBuilder);

        //
        // Generate Field Checker
        //
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", admField, codeBuilder);
        if (isPublicField) {
            codeBuilder.last().appendln("    @Override");
        }
        codeBuilder.last().appendln("    " + finalModifier + "public boolean " + fieldCheckerMethodName(admField) + "() {");
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
            case Date:
            case String:
                // The checker and clearer delegate directly to the backing object for every type
                // except Currency and UUID.
                codeBuilder.last().appendln("        return pojo()." + fieldCheckerMethodName(admField) + "();");
                break;
            case Currency:
            case UUID:
                // Currency and UUID get a checker with no return statement emitted.
                break;
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        codeBuilder.last().appendln("    }");

        //
        // Generate Field Clear
        //
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", admField, codeBuilder);
        if (isPublicField) {
            codeBuilder.last().appendln("    @Override");
        }
        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldClearerMethodName(admField) + "() {");
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
            case Date:
            case String:
                codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(admField) + "();");
                break;
            case Currency:
            case UUID:
                // Currency and UUID get a clearer with an empty body, so clearing has no effect on
                // the backing object.
                break;
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        codeBuilder.last().appendln("    }");
    }
}
