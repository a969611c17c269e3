package com.prilavia.quark.adm;

import com.prilavia.adm.AdmArray;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmFieldBlock;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* A utility that generates source code for nodes described using the ADM
*/
final class QuarkAdmNodeGenerator extends AdmGenerator {

    /**
     * Emits one callback declaration per field block, then one per serializable field, as bodiless
     * signatures ending in ';', so the output is meant for an interface body. Field blocks are
     * always written before fields, in the iteration order of the map values and of the list.
     * Empty inputs emit nothing, and a field whose type matches no branch below is silently
     * skipped rather than rejected.
     */
    private final void writeDeserializerClassCallbackMethods(final List<AdmField> serializableFields,
                                                             final Map<Short, AdmFieldBlock> fieldBlocks,
                                                             final AdmSourceCodeBuilder builder) {
        // Write out the field block callback methods
        for (final Iterator<AdmFieldBlock> iter = fieldBlocks.values().iterator(); iter.hasNext();) {
            final AdmFieldBlock block = iter.next();
            // The twelve leading spaces set the indentation of the generated source; they have no
            // effect on what the code means.
            builder.last().appendln(
                    "            public void " + fieldBlockDeserializerCallbackMethodName(block) + "("
                            + fieldBlockDeserializerClassName(block) + " val);");
        }

        // Write out the field callback methods
        for (final Iterator<AdmField> iter = serializableFields.iterator(); iter.hasNext();) {
            final AdmField field = iter.next();
            final AdmType type = field.getType();
            // A scalar field's callback parameter type follows from its primitive kind alone; the
            // field's own name only picks the method name.
            if (type instanceof AdmPrimitive) {
                final AdmPrimitive.Type prim = ((AdmPrimitive) type).getType();
                switch (prim) {
                    case Byte:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(byte val);");
                        break;
                    case Short:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(short val);");
                        break;
                    case Char:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(char val);");
                        break;
                    case Integer:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(int val);");
                        break;
                    case Long:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(long val);");
                        break;
                    case Float:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(float val);");
                        break;
                    case Double:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(double val);");
                        break;
                    case Boolean:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(boolean val);");
                        break;
                    // Date is delivered as a long, so its callback has the same parameter type as
                    // a Long field. Two fields of these kinds differ only by method name.
                    case Date:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(long val);");
                        break;
                    // Strings are handed over as an XStringDeserializer rather than a materialized
                    // String. The %{...} marker is left in the text for the source builder to
                    // resolve as a type reference.
                    case String:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(%{com.prilavia.lang.XStringDeserializer} val);");
                        break;
                    // Currency and UUID fields get no callback at all. A deserializer built from
                    // this output has no way to report such fields, so adding support needs a case
                    // here and in the matching switch of the abstract implementation.
                    case Currency:
                    case UUID:
                        break;
                    // Reached only if AdmPrimitive.Type gains a constant not listed above.
                    // Generation then fails fast instead of emitting an interface that lacks a
                    // callback for that field.
                    default:
                        throw new IllegalArgumentException("Unknown primitive field type ['" + prim + "]");
                }
            } else if (type instanceof AdmArray) {
                if (type instanceof AdmPrimitiveArray) {
                    // For a primitive array, getType yields the element kind. Each kind maps to a
                    // matching X*Sequence type, including Date, which gets its own XDateSequence
                    // rather than a long sequence.
                    final AdmPrimitive.Type prim = ((AdmPrimitiveArray) type).getType();
                    switch (prim) {
                        case Byte:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XByteSequence} val);");
                            break;
                        case Short:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XShortSequence} val);");
                            break;
                        case Char:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XCharSequence} val);");
                            break;
                        case Integer:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XIntSequence} val);");
                            break;
                        case Long:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XLongSequence} val);");
                            break;
                        case Float:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XFloatSequence} val);");
                            break;
                        case Double:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XDoubleSequence} val);");
                            break;
                        case Boolean:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XBooleanSequence} val);");
                            break;
                        case Date:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XDateSequence} val);");
                            break;
                        case String:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XStringSequence} val);");
                            break;
                        // As with scalars, Currency and UUID arrays are skipped, not rejected.
                        case Currency:
                        case UUID:
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + prim + "]");
                    }
                } else if (type instanceof AdmEntityArray) {
                    // Entity arrays reuse the nested Deserializer type of the element entity's
                    // generated class, so that class must define a nested type named Deserializer.
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + ((AdmEntityArray) type).getType().getTemplatedJavaTypeName()
                                    + ".Deserializer val);");
                } else if (type instanceof AdmEnumerationArray) {
                    // Enumeration arrays use a per-field deserializer class, named from the field
                    // rather than from the enumeration type. Two fields of the same enumeration
                    // array type therefore get distinct parameter types.
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + fieldDeserializerClassName(field) + " val);");
                }
            } else if (type instanceof AdmEnumeration) {
                // A scalar enumeration is delivered as the enumeration value itself, not through a
                // deserializer.
                builder.last().appendln(
                        "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                + type.getTemplatedJavaTypeName() + " val);");
            } else if (type instanceof AdmEntity) {
                // Only embedded entities get a callback. A non-embedded entity field produces none
                // here, in this method and in its mirror.
                if (((AdmEntity) type).isEmbedded()) {
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + ((AdmEntity) type).getTemplatedJavaTypeName() + ".Deserializer val);");
                }
            }
        }
    }

    private final void writeDeserializerClassAbstractCallbackImplMethods(final List<AdmField> serializableFields,
                                                                         final Map<Short, AdmFieldBlock> fieldBlocks,
                                                                         final AdmSourceCodeBuilder builder) {
        // Write out the field block callback methods
        for (final Iterator<AdmFieldBlock> iter = fieldBlocks.values().iterator(); iter.hasNext();) {
            final AdmFieldBlock block = iter.next();
            // @Override is written before every implementation so that a mismatch with the emitted
            // interface signature shows up as a compile error in the generated code.
            builder.last().appendln("            @Override");
            // The empty body lets a subclass override only the callbacks it cares about; values
            // for the rest are dropped.
            builder.last().appendln(
                    "            public void " + fieldBlockDeserializerCallbackMethodName(block) + "("
                            + fieldBlockDeserializerClassName(block) + " val) {}");
        }

        // Write out the field callback methods
        for (final Iterator<AdmField> iter = serializableFields.iterator(); iter.hasNext();) {
            final AdmField field = iter.next();
            final AdmType type = field.getType();
            if (type instanceof AdmPrimitive) {
                final AdmPrimitive.Type prim = ((AdmPrimitive) type).getType();
                switch (prim) {
                    case Byte:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(byte val) {}");
                        break;
                    case Short:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(short val) {}");
                        break;
                    case Char:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(char val) {}");
                        break;
                    case Integer:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(int val) {}");
                        break;
                    case Long:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(long val) {}");
                        break;
                    case Float:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(float val) {}");
                        break;
                    case Double:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(double val) {}");
                        break;
                    case Boolean:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(boolean val) {}");
                        break;
                    case Date:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(long val) {}");
                        break;
                    case String:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(%{com.prilavia.lang.XStringDeserializer} val) {}");
                        break;
                    // Kept in step with the interface switch: no declaration there means nothing
                    // to override here. Emitting an @Override method for these kinds would not
                    // compile.
                    case Currency:
                    case UUID:
                        break;
                    // Same fail-fast rule as in the interface writer. An unknown kind stops
                    // generation rather than producing an implementation out of step with the
                    // interface.
                    default:
                        throw new IllegalArgumentException("Unknown primitive field type ['" + prim + "]");
                }
            } else if (type instanceof AdmArray) {
                if (type instanceof AdmPrimitiveArray) {
                    final AdmPrimitive.Type prim = ((AdmPrimitiveArray) type).getType();
                    switch (prim) {
                        case Byte:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XByteSequence} val) {}");
                            break;
                        case Short:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XShortSequence} val) {}");
                            break;
                        case Char:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XCharSequence} val) {}");
                            break;
                        case Integer:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XIntSequence} val) {}");
                            break;
                        case Long:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XLongSequence} val) {}");
                            break;
                        case Float:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XFloatSequence} val) {}");
                            break;
                        case Double:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XDoubleSequence} val) {}");
                            break;
                        case Boolean:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XBooleanSequence} val) {}");
                            break;
                        case Date:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XDateSequence} val) {}");
                            break;
                        case String:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XStringSequence} val) {}");
                            break;
                        case Currency:
                        case UUID:
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + prim + "]");
                    }
                } else if (type instanceof AdmEntityArray) {
                    builder.last().appendln("            @Override");
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + ((AdmEntityArray) type).getType().getTemplatedJavaTypeName()
                                    + ".Deserializer val) {}");
                } else if (type instanceof AdmEnumerationArray) {
                    // The parameter type must come from fieldDeserializerClassName(field), exactly
                    // as in the interface writer, for the override to match.
                    builder.last().appendln("            @Override");
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + fieldDeserializerClassName(field) + " val) {}");
                }
            } else if (type instanceof AdmEnumeration) {
                builder.last().appendln("            @Override");
                builder.last().appendln(
                        "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                + type.getTemplatedJavaTypeName() + " val) {}");
            } else if (type instanceof AdmEntity) {
                // The isEmbedded guard must match the interface writer; dropping it would emit an
                // @Override with no method in the interface to override.
                if (((AdmEntity) type).isEmbedded()) {
                    builder.last().appendln("            @Override");
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + ((AdmEntity) type).getTemplatedJavaTypeName() + ".Deserializer val) {}");
                }
            }
        }
    }
}
