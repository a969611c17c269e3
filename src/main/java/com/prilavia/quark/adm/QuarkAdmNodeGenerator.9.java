package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmFieldBlock;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPooledString;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmString;
import com.prilavia.adm.AdmType;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class QuarkAdmNodeGenerator extends AdmGenerator {

    /**
     * Writes the deserializer member declarations of a generated deserializer class: one per field
     * block, and one per helper deserializer needed by the fields, each declared only once.
     */
    private final void writeDeserializerClassFieldDeserializerDeclarations(List<AdmField> fields, Map<Short, AdmFieldBlock> fieldBlocks,
            AdmSourceCodeBuilder codeBuilder) {
        // Block deserializers come first and are not checked against the set, so every block gets
        // a member even when several blocks share a class name.
        for (Iterator<AdmFieldBlock> iterator = fieldBlocks.values()
                .iterator(); iterator.hasNext();) {
            AdmFieldBlock block = iterator.next();

            // The %{...} markers in the appended text are left for the source code builder; member
            // lines are added to its last section, so the order of calls is the order of
            // declarations.
            codeBuilder.last()
                .appendln("        final private " + fieldBlockDeserializerClassName(block) + " " + fieldBlockDeserializerVarName(block)
                    + " = " + fieldBlockDeserializerClassName(block) + ".create();");
        }

        // The set holds the member names already written, so each helper deserializer is declared
        // once per generated class however many fields need it; the name doubles as the key, so a
        // check string and its declared name must match exactly.
        final Set<String> declared = new HashSet<String>();

        for (Iterator<AdmField> iterator = fields.iterator(); iterator.hasNext();) {
            AdmField field = iterator.next();
            AdmType t = field.getType();

            if (t instanceof AdmPrimitive) {

                // Only string-like primitives need a helper; numeric and other scalar primitives
                // add nothing.
                if (t instanceof AdmString || t instanceof AdmPooledString) {
                    if (!declared.contains("_stringDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XStringDeserializer} _stringDeserializer = %{com.prilavia.lang.XStringDeserializer}.create();");
                        declared.add("_stringDeserializer");
                    }
                }

            } else if (t instanceof AdmPrimitiveArray) {
                AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray) t).getType();
                switch (primitiveType) {
                case Byte:
                    if (!declared.contains("_byteArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XByteSequence} _byteArrayDeserializer = %{com.prilavia.lang.XByteSequence}.create();");
                        declared.add("_byteArrayDeserializer");
                    }
                    break;
                case Char:
                    if (!declared.contains("_charArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XCharSequence} _charArrayDeserializer = %{com.prilavia.lang.XCharSequence}.create();");
                        declared.add("_charArrayDeserializer");
                    }
                    break;
                case Short:
                    if (!declared.contains("_shortArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XShortSequence} _shortArrayDeserializer = %{com.prilavia.lang.XShortSequence}.create();");
                        declared.add("_shortArrayDeserializer");
                    }
                    break;
                case Integer:
                    if (!declared.contains("_intArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XIntSequence} _intArrayDeserializer = %{com.prilavia.lang.XIntSequence}.create();");
                        declared.add("_intArrayDeserializer");
                    }
                    break;
                case Long:
                    if (!declared.contains("_longArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XLongSequence} _longArrayDeserializer = %{com.prilavia.lang.XLongSequence}.create();");
                        declared.add("_longArrayDeserializer");
                    }
                    break;
                case Float:
                    if (!declared.contains("_floatArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XFloatSequence} _floatArrayDeserializer = %{com.prilavia.lang.XFloatSequence}.create();");
                        declared.add("_floatArrayDeserializer");
                    }
                    break;
                case Double:
                    if (!declared.contains("_doubleArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XDoubleSequence} _doubleArrayDeserializer = %{com.prilavia.lang.XDoubleSequence}.create();");
                        declared.add("_doubleArrayDeserializer");
                    }
                    break;
                case Boolean:
                    if (!declared.contains("_booleanArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XBooleanSequence} _booleanArrayDeserializer = %{com.prilavia.lang.XBooleanSequence}.create();");
                        declared.add("_booleanArrayDeserializer");
                    }
                    break;

                case Date:
                    if (!declared.contains("_dateArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XDateSequence} _dateArrayDeserializer = %{com.prilavia.lang.XDateSequence}.create();");
                        declared.add("_dateArrayDeserializer");
                    }
                    break;
                case String:
                    if (!declared.contains("_stringArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XStringSequence} _stringArrayDeserializer = %{com.prilavia.lang.XStringSequence}.create();");
                        declared.add("_stringArrayDeserializer");
                    }
                    break;
                // Currency and UUID arrays get no helper member here, yet are accepted instead of
                // falling through to the exception.
                case Currency:
                    break;
                case UUID:
                    break;
                default:
                    // Any primitive array element type not listed above stops generation rather
                    // than emitting a class with a missing member.
                    throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                }
            } else if ((t instanceof AdmEntity) && ((AdmEntity) t).isEmbedded() || t instanceof AdmEntityArray) {
                final String fieldType;
                if (t instanceof AdmEntityArray) {
                    // For an array, the deserializer comes from the element entity's type name, so
                    // an array of X declares X.Deserializer.
                    fieldType = ((AdmEntityArray) field.getType()).getType().getTemplatedJavaTypeName();
                } else {
                    fieldType = ((AdmEntity) t).getTemplatedJavaTypeName();
                }
                final String deserializerClass = fieldType + ".Deserializer";
                // Entity and entity array deserializers are keyed by the field's own variable
                // name, so two fields of the same entity type still get separate members, unlike
                // the shared primitive helpers.
                if (!declared.contains(fieldDeserializerVarName(field))) {
                    codeBuilder.last()
                        .appendln(
                            "        final private " + deserializerClass + " " + fieldDeserializerVarName(field) + " = " + deserializerClass
                                + ".create(true);");
                    declared.add(fieldDeserializerVarName(field));
                }
            } else if (t instanceof AdmEnumerationArray) {
                final String deserializerClass = fieldDeserializerClassName(field);
                if (!declared.contains(fieldDeserializerVarName(field))) {
                    codeBuilder.last()
                        .appendln(
                            "        final private " + deserializerClass + " " + fieldDeserializerVarName(field) + " = " + deserializerClass
                                + ".create();");
                    declared.add(fieldDeserializerVarName(field));
                }
            }
        }
    }

}
