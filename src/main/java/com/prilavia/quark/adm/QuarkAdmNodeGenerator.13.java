package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmSourceCodeBuilder;

final class QuarkAdmNodeGenerator extends AdmGenerator {
  /*
   * Emits the source text for the accessors and mutators of a primitive array field that
   * is stored in serialized form.
   */
  private final void writeBulkCopyUserPrimitiveArrayFieldPojoMethods(AdmEntity entity, AdmField field, String templatedDeserializerClassName, int serializedSize, AdmSourceCodeBuilder codeBuilder) {
    // The field's type must be an AdmPrimitiveArray, or this cast fails.
    AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)field.getType()).getType();
    String javaPrimitive = primitiveType.getPrimitiveTypeName();
    String templatedIteratorClassName = primitiveType.getTemplatedXIteratorType();

    // Backing storage members
    codeBuilder.last().appendln("");
    // Each node holds one deserializer instance, and every accessor that returns one wraps and
    // returns this same instance.
    codeBuilder.last().appendln("        final private " + templatedDeserializerClassName + " " + fieldDeserializerVarName(field) + " = " + templatedDeserializerClassName + ".create();");
    codeBuilder.last().appendln("        private %{com.prilavia.io.IOBuffer} " + fieldValueVarName(field) + "Serialized;");
    codeBuilder.last().appendln("        private int " + fieldValueVarName(field) + "SerializedLen;");

    // Accessor methods
    
    codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "Count() {");
    // The element count comes from the byte length, so SerializedLen must stay a whole multiple of
    // serializedSize; for example, 24 bytes with a size of 8 gives 3 elements.
    codeBuilder.last().appendln("            return " + fieldValueVarName(field) + "SerializedLen / " + serializedSize + ";");
    codeBuilder.last().appendln("        }");
    
    codeBuilder.last().appendln("        final public " + javaPrimitive + " " + fieldGetterMethodName(field) + "At(final int index) {");
    codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
    // Only indices from 0 to nelem - 1 are accepted. An empty field has nelem of 0, so every index
    // is rejected.
    codeBuilder.last().appendln("            if (index < 0 || index > (nelem - 1)) {");
    codeBuilder.last().appendln("                throw new IllegalArgumentException(\"index out of bounds\");");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            return " + templatedDeserializerClassName + ".getAt(" + fieldValueVarName(field) + "Serialized, index);");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public " + templatedDeserializerClassName  + " " + fieldGetterMethodName(field) + "Deserializer() {");
    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
    // Every call rewraps the one deserializer held by the node, so the object a caller got earlier
    // now sees the current contents.
    codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            else {");
    // With no buffer, the shared deserializer is wrapped over an empty range, so callers get an
    // empty sequence instead of a null.
    codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ";");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public " + templatedIteratorClassName  + " " + fieldGetterMethodName(field) + "Iterator() {");
    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
    // This iterator shares its deserializer with the Deserializer() accessor, so calling either
    // one resets the position of the other.
    codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            else {");
    codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ".iterator();");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "To(final " + javaPrimitive+ "[] val, final int offset) {");
    codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
    // The check makes sure nelem elements fit in val starting at offset. When Serialized is null,
    // nothing is copied and 0 is returned.
    codeBuilder.last().appendln("            if (nelem > val.length - offset) {");
    codeBuilder.last().appendln("                throw new IllegalArgumentException(\"array too small\");");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
    // The data is read from buffer position 0, since the element bytes are stored starting at
    // offset 0.
    codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.getTo(0, val, offset, nelem);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            return nelem;");
    codeBuilder.last().appendln("        }");
    
    // Mutator methods
    
    codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "(final " + javaPrimitive + " val) {");
    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
    // The buffer is grown to fit one more element before the write, and the true flag is passed
    // through to ensureCapacity.
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = " + "%{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + " + serializedSize + ", true);");
    // The value is written at byte offset SerializedLen, which is the end of the current data,
    // through the native address of the buffer.
    codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}.put" + toFirstLetterUppercase(javaPrimitive) + "(" + fieldValueVarName(field) + "Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, val);");
    // The first element added to an empty field also adds 6 bytes to _serializedLength, which is
    // field overhead rather than element data; for example, with a size of 8 the first add adds 14
    // and each later add adds 8.
    codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? " + serializedSize + " : " + (6 + serializedSize) + ";");
    // SerializedLen is advanced only after the write and after the _serializedLength update,
    // because both of those use the old length to find the write position and to decide whether
    // the field was empty.
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += " + serializedSize + ";");
    codeBuilder.last().appendln("            _dirty = true;");
    codeBuilder.last().appendln("        }");
    
    codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + templatedDeserializerClassName  + " sequence) {");
    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
    // A null sequence does nothing, after the read-only check has already run.
    codeBuilder.last().appendln("            if (sequence == null) {return;}");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = " + "%{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + sequence.serializedLength(), true);");
    codeBuilder.last().appendln("            final int len = sequence.getTo(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen);");
    // The overhead rule is the same as for a single add: 6 extra bytes only when the field was
    // empty, with len being the count that getTo reports as copied.
    codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? len : (len + 6);");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
    codeBuilder.last().appendln("            _dirty = true;");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + templatedDeserializerClassName  + " sequence) {");
    // Clearing first turns this add into a replace. The clear keeps the backing buffer so it can
    // be reused.
    codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
    codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(sequence);");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + templatedIteratorClassName + " iterator) {");
    // A null iterator returns before any read-only check, but the per-element add or the bulk add
    // still checks read-only.
    codeBuilder.last().appendln("            if (iterator == null) {return;}");
    // A deserializer is copied in bulk. Any other iterator is rewound and then added one element
    // at a time.
    codeBuilder.last().appendln("            if (iterator instanceof " + templatedDeserializerClassName + ") {");
    codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) + "From((" + templatedDeserializerClassName + ")iterator);"  );
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            else {");
    codeBuilder.last().appendln("                iterator.toFirst();");
    codeBuilder.last().appendln("                while (iterator.hasNext()) {");
    codeBuilder.last().appendln("                    " + fieldAdderToMethodName(field) + "(iterator.next());");
    codeBuilder.last().appendln("                }");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + templatedIteratorClassName + " iterator) {");
    codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
    codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(iterator);");
    codeBuilder.last().appendln("        }");
    
    codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + javaPrimitive + "[] val, final int offset, final int len) {");
    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
    // A null or zero-length source array returns at once. Only val.length is checked here, not
    // offset or len.
    codeBuilder.last().appendln("            if (val == null || val.length == 0) {return;}");
    // The length in bytes is the element count times the size of one element; for example, 3
    // elements of size 4 give 12 bytes.
    codeBuilder.last().appendln("            final int nbytes = (len * " + serializedSize + ");");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = " + "%{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + nbytes, true);");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized.putFrom(" + fieldValueVarName(field) + "SerializedLen, val, offset, len);");
    // The overhead rule matches the other adders: 6 bytes plus nbytes on the first write, and only
    // nbytes afterwards.
    codeBuilder.last().appendln("            _serializedLength += " + fieldValueVarName(field) + "SerializedLen > 0 ? nbytes : (6 + nbytes);");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += nbytes;");
    codeBuilder.last().appendln("            _dirty = true;");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + javaPrimitive + "[] val, final int offset, final int len) {");
    codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
    codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(val, offset, len);");
    codeBuilder.last().appendln("        }");
    
    codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
    // An empty field returns here before touching _serializedLength, because that 6-byte overhead
    // was never charged and subtracting it would drive the total too low.
    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}");
    // This subtracts the element bytes plus the same 6 bytes of overhead that the first add
    // charged, so _serializedLength returns to what it was before the field held any data.
    codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen = 0;");
    // The buffer is disposed and dropped only when asked. Otherwise its memory is kept so later
    // adds can reuse it.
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
}
