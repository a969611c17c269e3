package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;

/**
 * Writes the Java source for the POJO accessors of user-defined entity-array, enum-array and enum
 * fields. %{...} marks a type name that the code builder resolves when it writes the source.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {
    /**
     * Entity arrays are kept as a live list of entity objects; count, get, iterate, add, lend and
     * clear all work on that list.
     */
    private final void writeUserEntityArrayFieldPojoMethods(
            final AdmEntity entity,
            final AdmField field,
            final AdmSourceCodeBuilder codeBuilder)
    {
        final AdmEntityArray fieldType = (AdmEntityArray) field.getType();
        final String entityName = fieldType.getType().getTemplatedJavaTypeName();

        // Storage
        codeBuilder.last().appendln("");
        // The list is created with an initial capacity of 256.
        codeBuilder.last().appendln("        final private %{com.prilavia.lang.XIndexedList}<" + entityName + "> " + fieldValueVarName(field) + " = new %{com.prilavia.lang.XIndexedList}<" + entityName + ">(256);");

        // Count getter
        //
        codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "Count() {");
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ".size();");
        codeBuilder.last().appendln("        }");

        // At getter
        //
        codeBuilder.last().appendln("        final public " + entityName + " " + fieldGetterMethodName(field) + "At(final int index) {");
        // Rejects negative indexes and any index at or past the element count.
        codeBuilder.last().appendln("            if (index < 0 || index >= " + fieldGetterMethodName(field) + "Count()) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"index out of range\");");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ".get(index);");
        codeBuilder.last().appendln("        }");

        // iterator getter
        //
        codeBuilder.last().appendln("        final public %{com.prilavia.lang.XIterator}<" + entityName + "> " + fieldGetterMethodName(field) + "Iterator() {");
        // Returns the list's reusable iterator, so each call rewinds any iterator returned before.
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ".reusableIterator();");
        codeBuilder.last().appendln("        }");


        // Adder
        //
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "(final " + entityName + " val) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            if (val == null) {return;}");
        // When the node holds only POJOs, each added entity is switched to POJO form as well.
        codeBuilder.last().appendln("            if (isOnlyPojos()) val.pojo(true);");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".add(val);");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");

        // Adder from deserializer
        //
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + entityName + ".Deserializer deserializer) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            if (deserializer == null) {return;}");
        // A fresh entity is created, and it is filled only when the deserializer has bytes, so an
        // empty deserializer adds a default entity.
        codeBuilder.last().appendln("            final " + entityName + " val = " + entityName + ".create();");
        codeBuilder.last().appendln("            if (deserializer.getSerializedLength() > 0) val.deserializeFrom(deserializer);");
        codeBuilder.last().appendln("            if (isOnlyPojos()) val.pojo(true);");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".add(val);");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");


        // lenderTo
        //
        codeBuilder.last().appendln("        final public void " + fieldLenderToMethodName(field) + "(final " + entityName + " val) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            if (val == null) {return;}");
        // The node takes a reference with acquire; the entity is later disposed by the clearer,
        // which balances that reference.
        codeBuilder.last().appendln("            val.acquire();");
        codeBuilder.last().appendln("            // we don't force to pojos here since ownership of this entity is with the caller;");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".add(val);");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");

        // clearers
        //
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            final int size = " + fieldValueVarName(field) + ".size();");
        // An empty list is left untouched, so clearing it does not mark the node dirty.
        codeBuilder.last().appendln("            if (size == 0) {return;}");
        codeBuilder.last().appendln("            for (int i = 0 ; i < size ; i++) {");
        // Each element is disposed before the list is cleared, so entities added here are not left
        // holding their storage.
        codeBuilder.last().appendln("                " + fieldValueVarName(field) + ".get(i).dispose(freeBackingStorage);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".clear();");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
        // The no-argument clearer keeps the backing storage for reuse.
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(false);");
        codeBuilder.last().appendln("        }");
    }

    /**
     * Enum arrays are kept only in serialized form as a growing buffer of 4-byte ints, with
     * _serializedLength kept in step on every add and clear.
     */
    private final void writeUserEnumerationArrayFieldPojoMethods(
            final AdmEntity entity,
            final AdmField field,
            final AdmSourceCodeBuilder codeBuilder)
    {
        final AdmEnumerationArray fieldType = (AdmEnumerationArray) field.getType();

        // Deserializer var, and declare the serialization storage var
        //
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final private " + fieldDeserializerClassName(field) + " " + fieldDeserializerVarName(field) + " = " + fieldDeserializerClassName(field) + ".create();");
        codeBuilder.last().appendln("        private %{com.prilavia.io.IOBuffer} " + fieldValueVarName(field) + "Serialized;");
        codeBuilder.last().appendln("        private int " + fieldValueVarName(field) + "SerializedLen;");

        // Don't generate instance var for data. This is dynamically managed
        // when people add/set/clear
        //

        // Count
        //
        codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "Count() {");
        // Each enum element is stored as one 4-byte int, so 12 serialized bytes mean 3 elements.
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + "SerializedLen / 4;");
        codeBuilder.last().appendln("        }");

        // At Getter
        //
        codeBuilder.last().appendln("        final public " + fieldType.getComponentType().getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "At(final int index) {");
        codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("            if (index < 0 || index > (nelem - 1)) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"index out of bounds\");");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return " + fieldType.getComponentType().getTemplatedJavaTypeName() + ".fromValue(%{com.prilavia.lang.XIntSequence}.getAt(" + fieldValueVarName(field) + "Serialized, index));");
        codeBuilder.last().appendln("        }");


        // Deserializer getter
        //
        codeBuilder.last().appendln("        final public " + fieldDeserializerClassName(field) + " " + fieldGetterMethodName(field) + "Deserializer() {");
        // With no buffer allocated yet, the deserializer is wrapped over an empty range, so
        // readers see zero elements instead of failing.
        codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
        codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        // Empty range: address 0, offset 0, length 0.
        codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ";");
        codeBuilder.last().appendln("        }");

        // iterator getter
        //
        codeBuilder.last().appendln("        final public XIterator<" + fieldType.getComponentType().getTemplatedJavaTypeName() + "> " + fieldGetterMethodName(field) + "Iterator() {");
        codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
        codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ".iterator();");
        codeBuilder.last().appendln("        }");



        // Copy to array
        //
        codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "To(final " + fieldType.getComponentType().getTemplatedJavaTypeName() + "[] val, final int offset) {");
        codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
        // The whole element count must fit after offset; with a 10-slot array, offset 8 and 3
        // elements, this throws.
        codeBuilder.last().appendln("            if (nelem > val.length - offset) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"array too small\");");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            final XIterator<" + fieldType.getComponentType().getTemplatedJavaTypeName() + "> iterator = " + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("            for (int i = 0 ; i < nelem ; i++) {");
        codeBuilder.last().appendln("                val[offset + i] = iterator.next();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return nelem;");
        codeBuilder.last().appendln("        }");


        // Single adder
        //
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "(final " + fieldType.getComponentType().getTemplatedJavaTypeName() + " val) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // The null policy is fixed when the code is generated, so each generated adder either
        // throws or quietly ignores null.
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("            if (val == null) {");
            codeBuilder.last().appendln("                throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("            }");
        }
        else {
            codeBuilder.last().appendln("            if (val == null) {return;}");
        }
        // Grows the buffer to hold one more 4-byte int, keeping the bytes already written; it must
        // come before the putInt, which writes at the current end.
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + 4, true);");
        // Writes the enum's int value at the current end offset; the length is advanced only after
        // the size accounting below, which reads the old length.
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(" + fieldValueVarName(field) + "Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, val.val);");
        codeBuilder.last().appendln("            _dirty = true;");
        // The first element also pays a 6-byte field header, so the first add charges 4 + 6 = 10
        // bytes and later adds charge 4; the clearer subtracts the same header as length + 6.
        codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? 4 : 10;");
        // Advanced last because the _serializedLength step above tests whether this was the first
        // element.
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += 4;");
        codeBuilder.last().appendln("            return;");
        codeBuilder.last().appendln("        }");

        // Adder from deserializer
        //
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + fieldDeserializerClassName(field) + " deserializer) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            if (deserializer == null) {return;}");
        // Room is reserved for the deserializer's full serialized length before getTo copies into
        // the buffer at the current end.
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + deserializer.serializedLength(), true);");
        // The number of bytes actually copied is what gets charged, not the size reserved above.
        codeBuilder.last().appendln("            final int len = deserializer.getTo(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen);");
        // Same header rule as the single adder: a deserializer that copies 12 bytes into an empty
        // field adds 18 to _serializedLength, into a non-empty one adds 12.
        codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? len : (len + 6);");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");

        // Setter from deserializer
        //
        codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + fieldDeserializerClassName(field) + " deserializer) {");
        // Clearing first makes set-from replace the contents instead of appending to them.
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(deserializer);");
        codeBuilder.last().appendln("        }");

        // Adders from iterator
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final XIterator<" + fieldType.getComponentType().getTemplatedJavaTypeName() + "> iterator) {");
        codeBuilder.last().appendln("            if (iterator == null) {return;}");
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            // A costly check to make sure the iterator doesn't have any null values and throw if it does
            codeBuilder.last().appendln("            if (iterator.toFirst().hasNext()) {");
            codeBuilder.last().appendln("                while (iterator.hasNext()) {");
            codeBuilder.last().appendln("                    if (iterator.next() == null) {");
            codeBuilder.last().appendln("                        throw new NullPointerException(\"can't set array field with a null iteratorue.\");");
            codeBuilder.last().appendln("                    }");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
        }
        // A deserializer of the same type is copied as raw bytes in one step instead of element by
        // element.
        codeBuilder.last().appendln("            if (iterator instanceof " + fieldDeserializerClassName(field) + ") {");
        codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) + "From((" + fieldDeserializerClassName(field) + ")iterator);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                iterator.toFirst();");
        codeBuilder.last().appendln("                while (iterator.hasNext()) {");
        codeBuilder.last().appendln("                    final " + fieldType.getComponentType().getTemplatedJavaTypeName() + " val = iterator.next();");
        codeBuilder.last().appendln("                    if (val != null) {");
        codeBuilder.last().appendln("                        " + fieldAdderToMethodName(field) + "(val);");
        codeBuilder.last().appendln("                    }");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");


        // Setter from iterator
        //
        codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final XIterator<" + fieldType.getComponentType().getTemplatedJavaTypeName() + "> iterator) {");
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(iterator);");
        codeBuilder.last().appendln("        }");

        // Adders from native array
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + fieldType.getComponentType().getTemplatedJavaTypeName() + "[] val, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (val == null) {return;}");
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            // A costly check to make sure the array doesn't have any null values and throw if it does
            codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
            codeBuilder.last().appendln("                if (val[i] == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value at index '\" + i + \"'\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
        }
        // Null elements are skipped here; under the Throw policy the scan above has already
        // rejected them.
        codeBuilder.last().appendln("            for (int i = 0 ; i < len ; i++) {");
        codeBuilder.last().appendln("                final " + fieldType.getComponentType().getTemplatedJavaTypeName() + " v = val[offset + i];");
        codeBuilder.last().appendln("                if (v != null) {");
        codeBuilder.last().appendln("                   " + fieldAdderToMethodName(field) + "(v);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");

        // Setter from native array
        //
        codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + fieldType.getComponentType().getTemplatedJavaTypeName() + "[] val, final int offset, final int len) {");
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(val, offset, len);");
        codeBuilder.last().appendln("        }");

        // Clearers
        //
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // An empty field was never charged a header, so returning here keeps _serializedLength
        // from going below what the adders added.
        codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}");
        // Undoes the accounting done by the adders: the element bytes plus the 6-byte field
        // header. Three elements hold 12 bytes, so 18 is removed.
        codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen = 0;");
        // The buffer is disposed and dropped only on request; otherwise it stays allocated to be
        // reused by later adds.
        codeBuilder.last().appendln("            if (freeBackingStorage && " + fieldValueVarName(field) + "Serialized != null) {");
        codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.dispose();");
        codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized = null;");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(false);");
        codeBuilder.last().appendln("        }");
    }

    /**
     * A single enum field is held as a reference plus a presence bit in _fieldBitmask, and the bit
     * and the 6-byte length charge change together.
     */
    private final void writeUserEnumerationFieldPojoMethods(
            final AdmEntity entity,
            final AdmField field,
            final AdmSourceCodeBuilder codeBuilder)
    {
        final AdmType fieldType = field.getType();

        // Declare storage for fields with getter/setter methods
        //
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        private " + fieldType.getTemplatedJavaTypeName() + " " + fieldValueVarName(field) + ";");

        // Check set method
        //
        codeBuilder.last().appendln("        final public boolean " + fieldCheckerMethodName(field) + "() {");

        // The field's presence bit lives in a long word: index >> 6 picks the word and index &
        // 0x3f the bit. Field index 70 maps to word 1, bit 6.
        codeBuilder.last().appendln("            return ((_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 0x3f) + ")) != 0);");
        codeBuilder.last().appendln("        }");

        // Getter
        //
        codeBuilder.last().appendln("        final public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ";");
        codeBuilder.last().appendln("        }");

        // Setter
        //
        codeBuilder.last().appendln("        final public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // A null value clears the field rather than storing null, so the presence bit and the
        // length accounting stay in step.
        codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) + "(); return;}");

        // The 6 bytes for this field are charged only when it goes from unset to set, so setting
        // it again does not count it twice.
        codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {_serializedLength += 6;}");
        codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = val;");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");

        // Clear
        //
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // Clearing an unset field is a no-op and leaves the dirty flag as it was.
        codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {return;}");

        codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = null;");
        codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 0x3f) + ");");
        codeBuilder.last().appendln("            _dirty = true;");
        // Gives back the 6 bytes charged by the setter; the early return above makes sure this
        // happens only for a field that was set.
        codeBuilder.last().appendln("            _serializedLength -= 6;");
        codeBuilder.last().appendln("        }");
    }

}
