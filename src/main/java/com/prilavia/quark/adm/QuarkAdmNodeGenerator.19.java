package com.prilavia.quark.adm;

import com.prilavia.adm.AdmArray;
import com.prilavia.adm.AdmCollection;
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
 * This class generates source for an entity's nested Pojo class. The emitted code contains %{...}
 * placeholders for type names, which the source code builder handles.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {
    /**
     * Writes the source of the entity's nested Pojo class.
     */
    private final void writePojoClassDeclaration(
        final AdmEntity entity,
        final List<AdmField> allfields, 
        final List<AdmField> fields, 
        final Map<Short, AdmFieldBlock> blocks,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The POJO");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final public static class Pojo implements %{com.prilavia.util.UtlPool}.Item<Pojo> {");
        codeBuilder.last().appendln("        final private class DeserializationCallback implements Deserializer.Callback {");
        // Each field block gets one callback, and it receives the whole block deserializer at
        // once. Block fields must be fixed-length primitives or enumerations. Anything else fails
        // generation with an IllegalStateException.
        for (Iterator<AdmFieldBlock> blockIterator = blocks.values().iterator(); blockIterator.hasNext();) {
            AdmFieldBlock block = blockIterator.next();
            codeBuilder.last().appendln("            @Override");
            codeBuilder.last().appendln("            final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
            for (Iterator<AdmField> fieldIterator = block.fields().iterator(); fieldIterator.hasNext();) {
                AdmField field = fieldIterator.next();
                AdmType fieldType = field.getType();
                if (fieldType instanceof AdmPrimitive) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
                    switch (primitiveType) {
                        case Boolean:
                        case Char:
                        case Byte:
                        case Short:
                        case Integer:
                        case Long:
                        case Float:
                        case Double:
                            codeBuilder.last().appendln("                " + fieldSetterMethodName(field) + "(val." + fieldGetterMethodName(field) + "());");
                            break;
                        case Date:
                            codeBuilder.last().appendln("                " + fieldSetterMethodName(field) + "(val." + fieldGetterMethodName(field) + "());");
                            break;
                        case String:
                            codeBuilder.last().appendln("                {");
                            codeBuilder.last().appendln("                    final %{com.prilavia.lang.XStringDeserializer} s = val." + fieldGetterMethodName(field) + "();");
                            // A string block field is only copied when the first character of its
                            // deserializer is not NUL. An all-NUL fixed slot is treated as "not
                            // set", so the Pojo's string is left in its cleared state instead of
                            // being given an empty value.
                            codeBuilder.last().appendln("                    if (s.iterator().next() != (char)0) {");
                            codeBuilder.last().appendln("                        " + fieldSetterFromMethodName(field) + "(s);");
                            codeBuilder.last().appendln("                    }");
                            codeBuilder.last().appendln("                }");
                            break;
                        case Currency:
                        case UUID:
                            // ignore uuid/currency primitives
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                }
                else if (fieldType instanceof AdmEnumeration) {
                    codeBuilder.last().appendln("                " + fieldSetterMethodName(field) + "(val." + fieldGetterMethodName(field) + "());");
                }
                else throw new IllegalStateException("block fields cannot be variable length");
            }
            codeBuilder.last().appendln("            }");
        }
        
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            // Collections and non-embedded entities get no deserialization callback here. The same
            // skip appears in clear and serialize, so those three loops always cover the same set
            // of fields.
            if (fieldType instanceof AdmCollection || (fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded())) continue;
            if (fieldType instanceof AdmPrimitive) {
                AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
                switch (primitiveType) {
                    case Boolean:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final boolean val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Byte:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final byte val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Char:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final char val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Short:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final short val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Integer:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final int val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Long:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final long val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Float:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final float val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Double:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final double val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    // A Date is carried as a long value, both in this callback and in clear, where
                    // it is reset to 0.
                    case Date:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final long val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case String:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XStringDeserializer} val) {");
                        codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Currency:
                    case UUID:
                        // ignore uuid/currency primitives
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                }
            }
            else if (fieldType instanceof AdmArray) {
                if (fieldType instanceof AdmPrimitiveArray) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)fieldType).getType();
                    switch (primitiveType) {
                        case Boolean:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XBooleanSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Byte:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XByteSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Char:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XCharSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Short:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XShortSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Integer:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XIntSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Long:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XLongSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Float:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XFloatSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Double:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XDoubleSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Date:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XDateSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case String:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XStringSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Currency:
                        case UUID:
                            // ignore uuid/currency primitives
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                }
                else if (fieldType instanceof AdmEntityArray) {
                    codeBuilder.last().appendln("            @Override");
                    codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + ((AdmEntityArray)fieldType).getType().getTemplatedJavaTypeName() + ".Deserializer val) {");
                    // Entity array elements are appended one at a time through the field's adder.
                    // Other fields are replaced through a setter.
                    codeBuilder.last().appendln("               " + fieldAdderToMethodName(field) + "From(val);");
                    codeBuilder.last().appendln("            }");
                }
                else if (fieldType instanceof AdmEnumerationArray) {
                    codeBuilder.last().appendln("            @Override");
                    codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + fieldDeserializerClassName(field) + " val) {");
                    codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                    codeBuilder.last().appendln("            }");
                }
            }
            else if (fieldType instanceof AdmEnumeration) {
                codeBuilder.last().appendln("            @Override");
                codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
                codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                codeBuilder.last().appendln("            }");
            }
            else if (fieldType instanceof AdmEntity) {
                codeBuilder.last().appendln("            @Override");
                codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + ((AdmEntity)fieldType).getTemplatedJavaTypeName() + ".Deserializer val) {");
                codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                codeBuilder.last().appendln("            }");
            }
        }
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        // These are separate bits in _flags, so each value must stay a distinct power of two.
        codeBuilder.last().appendln("        final private static byte FLG_CREATED = (byte)0x01;");
        codeBuilder.last().appendln("        final private static byte FLG_POOLED = (byte)0x02;");
        codeBuilder.last().appendln("        final private static byte FLG_PRIVATE = (byte)0x04;");
        codeBuilder.last().appendln("        final private static byte FLG_ONLY_POJOS = (byte)0x08;");
        codeBuilder.last().appendln("        final private static %{com.prilavia.memory.MemoryStats} _memstats = %{com.prilavia.memory.MemoryStats}.getInstance();");
        // The bitmask array holds one bit per field across all fields, so its length is the field
        // count divided by 64, rounded up. For example, 64 fields need 1 long, 65 need 2, and 130
        // need 3. This formula must stay identical to the bitMaskCount computation in the clear
        // method, or clear will zero too few or too many slots.
        codeBuilder.last().appendln("        final private long[] _fieldBitmask = new long[" + (allfields.size() % 64 == 0 ? allfields.size() / 64 : allfields.size() / 64 + 1) + "];");
        codeBuilder.last().appendln("        final private DeserializationCallback _deserializationCallback = new DeserializationCallback();");
        codeBuilder.last().appendln("        private %{com.prilavia.util.UtlPool}<Pojo> _pool;");
        codeBuilder.last().appendln("        private int _serializedLength;");
        codeBuilder.last().appendln("        private boolean _initialized;");
        codeBuilder.last().appendln("        private boolean _readonly;");
        codeBuilder.last().appendln("        private boolean _dirty;");
        codeBuilder.last().appendln("        private byte _flags;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        Pojo() {");
        codeBuilder.last().appendln("            setCreated();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public static Pojo create(final boolean pvt) {");
        // The pool supplies the Pojo instance. A private Pojo is not reported to memory stats. For
        // a shared one, the last argument tells stats whether the instance was reused, because it
        // lost FLG_CREATED when it was disposed.
        codeBuilder.last().appendln("            final Pojo pojo = _entityPojoPool.get(null);");
        codeBuilder.last().appendln("            if (pvt) {");
        codeBuilder.last().appendln("                pojo.setPrivate();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                pojo.clearPrivate();");
        codeBuilder.last().appendln("                _memstats.onEntityPojoAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", !pojo.isCreated());");
        codeBuilder.last().appendln("            }");
        // Clearing FLG_POOLED marks the Pojo as in use. The finalizer relies on this flag to tell
        // a leaked pooled instance apart from a disposed one.
        codeBuilder.last().appendln("            return pojo.clearPooled();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public static Pojo create() {");
        codeBuilder.last().appendln("            return create(false);");
        codeBuilder.last().appendln("        }");

        // field block methods
        for (Iterator<AdmFieldBlock> blockIterator = blocks.values().iterator(); blockIterator.hasNext();) {
            AdmFieldBlock block = blockIterator.next();
            writeUserFieldBlockPojoMethods(entity, block, codeBuilder);
        }
        
        // field methods
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmPrimitive) {
                writeUserPrimitiveFieldPojoMethods(entity, field, codeBuilder);
            }
            else if (fieldType instanceof AdmArray) {
                if (fieldType instanceof AdmPrimitiveArray) {
                    writeUserPrimitiveArrayFieldPojoMethods(entity, field, codeBuilder);
                }
                else if (fieldType instanceof AdmEntityArray) {
                    writeUserEntityArrayFieldPojoMethods(entity, field, codeBuilder);
                }
                else if (fieldType instanceof AdmEnumerationArray) {
                    writeUserEnumerationArrayFieldPojoMethods(entity, field, codeBuilder);
                }
            }
            else if (fieldType instanceof AdmEnumeration) {
                writeUserEnumerationFieldPojoMethods(entity, field, codeBuilder);
            }
            else if (fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
                writeUserEntityFieldPojoMethods(entity, field, codeBuilder);
            }
        }

        // clear method
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public void clear(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("            _readonly = false;");
        for (Iterator<AdmFieldBlock> blockIterator = blocks.values().iterator(); blockIterator.hasNext();) {
            AdmFieldBlock block = blockIterator.next();
            codeBuilder.last().appendln("            " + fieldBlockClearerMethodName(block) + "();");
        }    
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmCollection || (fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded())) {
                continue;
            }
            if( fieldType instanceof AdmEntity ) {
                codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(freeBackingStorage);");
            }
            else if (fieldType instanceof AdmArray) {
                if (fieldType instanceof AdmPrimitiveArray) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)fieldType).getType();
                    // Currency and UUID arrays have no clear code, which matches how the
                    // deserialize and serialize paths ignore them.
                    if (primitiveType == AdmPrimitive.Type.Currency || primitiveType == AdmPrimitive.Type.UUID) {
                        continue;
                    }
                    codeBuilder.last().appendln("            if (freeBackingStorage) {");
                    codeBuilder.last().appendln("                " + fieldClearerMethodName(field) + "(true);");
                    codeBuilder.last().appendln("            }");
                    codeBuilder.last().appendln("            else {");
                    // If the backing storage is kept, only the serialized length is reset to 0.
                    // The array's storage is reused on the next fill, and the serialize step skips
                    // it while the length is 0.
                    codeBuilder.last().appendln("                " + fieldValueVarName(field) + "SerializedLen = 0;");
                    codeBuilder.last().appendln("            }");
                }
                else if (fieldType instanceof AdmEntityArray) {
                    codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(freeBackingStorage);");
                }
                else if (fieldType instanceof AdmEnumerationArray) {
                    codeBuilder.last().appendln("            if (freeBackingStorage) {");
                    codeBuilder.last().appendln("                " + fieldClearerMethodName(field) + "(true);");
                    codeBuilder.last().appendln("            }");
                    codeBuilder.last().appendln("            else {");
                    codeBuilder.last().appendln("                " + fieldValueVarName(field) + "SerializedLen = 0;");
                    codeBuilder.last().appendln("            }");
                }
            }
            else if (fieldType instanceof AdmPrimitive) {
                if (((AdmPrimitive)fieldType).getType() == AdmPrimitive.Type.Date) {
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = 0;");
                }
                else if (((AdmPrimitive)fieldType).getType() == AdmPrimitive.Type.String) {
                    // A string field is only cleared when backing storage is being freed.
                    // Otherwise its value stays in place and is hidden by the zeroed field
                    // bitmask.
                    codeBuilder.last().appendln("            if (freeBackingStorage) {");        
                    codeBuilder.last().appendln("                " + fieldClearerMethodName(field) + "(true);");
                    codeBuilder.last().appendln("            }");
                }
                else if (((AdmPrimitive)fieldType).getType() != AdmPrimitive.Type.Currency && ((AdmPrimitive)fieldType).getType() != AdmPrimitive.Type.UUID) {
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = " + ((AdmPrimitive)fieldType).getDefaultValueLiteral() + ";");
                }
            }
            else if (fieldType instanceof AdmEnumeration) {
                codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = null;");
            }    
            else {
                codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
            }    
        }
        // This count must match the _fieldBitmask length emitted for the Pojo. The generator
        // writes one "_fieldBitmask[i] = 0" line per slot rather than a loop, so the emitted clear
        // has no loop overhead. With 0 fields the count is 0, and no lines are written.
        int bitMaskCount = allfields.size() % 64 == 0 ? allfields.size() / 64 : allfields.size() / 64 + 1;
        for (int i = 0; i < bitMaskCount; i++) {
            codeBuilder.last().appendln("            _fieldBitmask[" + i +"] = 0;");
        }
        codeBuilder.last().appendln("            _serializedLength = 0;");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void clear() {");
        codeBuilder.last().appendln("            clear(_freeBackingStorageOnClear);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final private Pojo setCreated() {");
        codeBuilder.last().appendln("            _flags |= FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isCreated() {");
        codeBuilder.last().appendln("            return (_flags & FLG_CREATED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo clearCreated() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo setPooled() {");
        codeBuilder.last().appendln("            _flags |= FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPooled() {");
        codeBuilder.last().appendln("            return (_flags & FLG_POOLED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo clearPooled() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo setPrivate() {");
        codeBuilder.last().appendln("            _flags |= FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPrivate() {");
        codeBuilder.last().appendln("            return (_flags & FLG_PRIVATE) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo clearPrivate() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo setOnlyPojos() {");
        codeBuilder.last().appendln("            _flags |= FLG_ONLY_POJOS;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isOnlyPojos() {");
        codeBuilder.last().appendln("            return (_flags & FLG_ONLY_POJOS) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo clearOnlyPojos() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_ONLY_POJOS;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void setAsReadOnly() {");
        codeBuilder.last().appendln("            _readonly = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean isInitialized() {");
        codeBuilder.last().appendln("            return _initialized;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void setInitialized() {");
        codeBuilder.last().appendln("            _initialized = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void clearDirty() {");
        codeBuilder.last().appendln("            _dirty = false;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void forceDirty() {");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean isDirty() {");
        codeBuilder.last().appendln("            return _dirty;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public int getSerializedLength() {");
        // The length starts from _serializedLength. Then each embedded entity and entity array
        // element adds its own length, because those are not folded into that counter.
        codeBuilder.last().appendln("            int len = _serializedLength;");
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if( fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
                codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                // An embedded entity adds 6 bytes plus either its live Pojo length (if that Pojo
                // is dirty) or its cached serialized buffer length. This mirrors the choice made
                // in serialize, so the reported length matches what is written. For example, a
                // clean child with a 40-byte buffer adds 46.
                codeBuilder.last().appendln("                len += (" + fieldValueVarName(field) +".hasDirtyPojo() ? (6 + " + fieldValueVarName(field) + ".pojo().getSerializedLength()) : (6 + " + fieldValueVarName(field) + ".getSerializedBufferLength()));");
                codeBuilder.last().appendln("            }");
            }
            else if( fieldType instanceof AdmEntityArray) {
                String entityName = ((AdmEntityArray)fieldType).getType().getTemplatedJavaTypeName();
                String entityIteratorVarName = toFirstLetterLowercase(field.getName()) + "Iterator";
                codeBuilder.last().appendln("            final %{com.prilavia.lang.XIterator}<" + entityName + "> " + entityIteratorVarName + " = " + fieldGetterMethodName(field) + "Iterator();");
                codeBuilder.last().appendln("            while (" + entityIteratorVarName + ".hasNext()) {");
                codeBuilder.last().appendln("                final " + entityName + " val = " + entityIteratorVarName + ".next();");
                // Each array element costs 6 bytes plus its body, using the same
                // dirty-Pojo-or-buffer rule as a single embedded entity.
                codeBuilder.last().appendln("                len += val.hasDirtyPojo() ? (6 + val.pojo().getSerializedLength()) : (6 + val.getSerializedBufferLength());" );
                codeBuilder.last().appendln("            }");
            }
        }
        codeBuilder.last().appendln("            return len;");
        codeBuilder.last().appendln("        }");
        
        codeBuilder.last().appendln("        final public int serialize(final Serializer serializer) {");
        codeBuilder.last().appendln("            if (!serializer.isInitialized()) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"serializer not initialized\");");
        codeBuilder.last().appendln("            }");
        
        // block serialization
        for (Iterator<AdmFieldBlock> blockIterator = blocks.values().iterator(); blockIterator.hasNext();) {
            AdmFieldBlock block = blockIterator.next();
            codeBuilder.last().appendln("            if (" + fieldBlockCheckerMethodName(block) + "()) {");
            codeBuilder.last().appendln("                final " + fieldBlockSerializerClassName(block) + " block" + block.id() + "Serializer = serializer." + fieldBlockSerializerMethodName(block) + "();");
            for (Iterator<AdmField> fieldIterator = block.fields().iterator(); fieldIterator.hasNext();) {
                AdmField field = fieldIterator.next();
                AdmType fieldType = field.getType();
                if (fieldType instanceof AdmPrimitive) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
                    switch (primitiveType) {
                        case Boolean:
                        case Byte:
                        case Char:
                        case Short:
                        case Integer:
                        case Long:
                        case Float:
                        case Double:
                        case Date:
                        case String:
                            codeBuilder.last().appendln("                block" + block.id() + "Serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                            break;
                        case Currency:
                        case UUID:
                            // ignore uuid/currency primitives
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                }
                else if (fieldType instanceof AdmEnumeration) {
                    codeBuilder.last().appendln("                block" + block.id() + "Serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                }
                else throw new IllegalStateException("block fields cannot be variable length");
            }
            codeBuilder.last().appendln("            }");
        }
        
        // non-block serialization
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmCollection || (fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded())) {
                continue;
            }
            if (fieldType instanceof AdmPrimitive) {
                AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
                switch (primitiveType) {
                    case Boolean:
                    case Byte:
                    case Char:
                    case Short:
                    case Integer:
                    case Long:
                    case Float:
                    case Double:
                    case Date:
                    codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                    codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                    codeBuilder.last().appendln("            }");
                    break;
                    case String:
                        codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                        codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Currency:
                    case UUID:
                        // ignore uuid/currency primitives
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                }
            }
            else if (fieldType instanceof AdmArray) {
                if (fieldType instanceof AdmPrimitiveArray) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)fieldType).getType();
                    switch (primitiveType) {
                        case Boolean:
                        case Byte:
                        case Char:
                        case Short:
                        case Integer:
                        case Long:
                        case Float:
                        case Double:
                        case Date:
                        case String:
                            // Primitive arrays are kept in a serialized form. They are only
                            // written when that form is non-empty, so an empty array emits
                            // nothing.
                            codeBuilder.last().appendln("            if (" + fieldValueVarName(field) +"SerializedLen > 0) {");
                            codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Currency:
                        case UUID:
                            // ignore uuid/currency primitives
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                }
                else if (fieldType instanceof AdmEntityArray) {
                    AdmEntity type = ((AdmEntityArray)fieldType).getType();
                    String entityName = type.getTemplatedJavaTypeName();
                    String entityIteratorVarName = toFirstLetterLowercase(field.getName()) + "Iterator";
                    codeBuilder.last().appendln("            final %{com.prilavia.lang.XIterator}<" + entityName + "> " + entityIteratorVarName + " = " + fieldGetterMethodName(field) + "Iterator();");
                    codeBuilder.last().appendln("            while (" + entityIteratorVarName + ".hasNext()) {");
                    codeBuilder.last().appendln("                final " + entityName + " val = "+entityIteratorVarName+".next();");
                    // A dirty element is serialized from its Pojo so that unsaved changes are
                    // written. A clean element has its existing serialized bytes copied as-is.
                    codeBuilder.last().appendln("                if (val.hasDirtyPojo()) {");
                    codeBuilder.last().appendln("                    val.pojo().serialize(serializer." + fieldSerializerMethodName(field) + "());");
                    codeBuilder.last().appendln("                }");
                    codeBuilder.last().appendln("                else {");
                    // When an entity is backed by an IO buffer, its native address is passed
                    // instead of a byte array. A null buffer is passed as address 0 together with
                    // the buffer length.
                    if(useIOBufferAsBackingStorage(type)) {
                        codeBuilder.last().appendln("                    serializer." + fieldSerializerMethodName(field) + "(val.getSerializedBuffer() != null ? val.getSerializedBuffer().getNativeAddress() : 0l, 0, val.getSerializedBufferLength());");
                    }
                    else {
                        codeBuilder.last().appendln("                    serializer." + fieldSerializerMethodName(field) + "(val.getSerializedBuffer(), 0, val.getSerializedBufferLength());");
                    }
                    codeBuilder.last().appendln("                }");
                    codeBuilder.last().appendln("            }");
                }
                else if (fieldType instanceof AdmEnumerationArray) {
                    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) +"SerializedLen > 0) {");
                    codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
                    codeBuilder.last().appendln("            }");
                }
            }
            else if (fieldType instanceof AdmEnumeration) {
                codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                codeBuilder.last().appendln("            }");
            }    
            else if( fieldType instanceof AdmEntity ) {
                codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                codeBuilder.last().appendln("                if (" + fieldValueVarName(field) + ".hasDirtyPojo()) {");
                codeBuilder.last().appendln("                    " + fieldValueVarName(field) + ".pojo().serialize(serializer." + fieldSerializerMethodName(field) + "());");
                codeBuilder.last().appendln("                }");
                codeBuilder.last().appendln("                else {");
                if(useIOBufferAsBackingStorage((AdmEntity)fieldType)) {
                    codeBuilder.last().appendln("                    serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ".getSerializedBuffer() != null ? " + fieldValueVarName(field) + ".getSerializedBuffer().getNativeAddress() : 0l, 0, " + fieldValueVarName(field) + ".getSerializedBufferLength());");
                }
                else {
                    codeBuilder.last().appendln("                    serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ".getSerializedBuffer(), 0, " + fieldValueVarName(field) + ".getSerializedBufferLength());");
                }
                codeBuilder.last().appendln("                }");
                codeBuilder.last().appendln("            }");
            }
        }
        codeBuilder.last().appendln("            return serializer.done();");
        codeBuilder.last().appendln("        }");

        codeBuilder.last().appendln("        final public void deserialize(final Deserializer deserializer) {");
        codeBuilder.last().appendln("            if (!deserializer.isInitialized()) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"deserializer not initialized\");");
        codeBuilder.last().appendln("            }");
        // The Pojo is cleared before the callbacks run, so fields absent from the input do not
        // keep values from a previous use.
        codeBuilder.last().appendln("            clear();");
        codeBuilder.last().appendln("            deserializer.run(_deserializationCallback);");
        // _initialized is set only after deserializer.run returns. If a callback throws, the Pojo
        // is left not initialized.
        codeBuilder.last().appendln("            _initialized = true;");
        codeBuilder.last().appendln("        }");
        
        codeBuilder.last().appendln("        final public Pojo reset(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("            clear(freeBackingStorage);");
        // Reset differs from clear in that it also drops the initialized and dirty flags. Clear
        // leaves the Pojo dirty.
        codeBuilder.last().appendln("            _initialized = _dirty = false;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public Pojo reset() {");
        codeBuilder.last().appendln("            return reset(_conserveMemory);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public Pojo init() {");
        // The pool calls init when it hands out an item, so every Pojo taken from the pool starts
        // reset.
        codeBuilder.last().appendln("            return reset();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public Pojo setPool(final %{com.prilavia.util.UtlPool}<Pojo> pool) {");
        codeBuilder.last().appendln("            _pool = pool;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public %{com.prilavia.util.UtlPool}<Pojo> getPool() {");
        codeBuilder.last().appendln("            return _pool;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final void dispose() {");
        // Dropping FLG_CREATED lets the next create report this instance as reused. A Pojo with no
        // pool is only flagged, not recycled.
        codeBuilder.last().appendln("            clearCreated();");
        codeBuilder.last().appendln("            if (_pool != null) {");
        codeBuilder.last().appendln("                setPooled();");
        codeBuilder.last().appendln("                _pool.put(this);");
        // Only shared Pojos are counted as disposed, which matches create, where only shared Pojos
        // are counted as allocated.
        codeBuilder.last().appendln("                if (!isPrivate()) _memstats.onEntityPojoDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", true);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        // A finalizer is emitted only for entities chosen by generateFinalizerMethods.
        if (generateFinalizerMethods(entity)) {
            codeBuilder.last().appendln("        @Override");
            codeBuilder.last().appendln("        final public void finalize() {");
            codeBuilder.last().appendln("            if (!isPrivate()) {");
            // If a shared Pojo is collected while it is still flagged pooled, it is reported as
            // leaked. Otherwise it is counted as disposed without having gone back to a pool.
            codeBuilder.last().appendln("                if (isPooled()) {");
            codeBuilder.last().appendln("                    _memstats.onEntityPojoLeaked(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("                else {");
            codeBuilder.last().appendln("                    _memstats.onEntityPojoDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", false);");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        codeBuilder.last().appendln("    }");


    }

}
