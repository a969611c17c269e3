package com.prilavia.quark.adm;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;

final class QuarkAdmNodeGenerator extends AdmGenerator {

	/**
	 * Writes methods to return/set string field values in a POJO enclosing type
	 */
	private final void writeStringArrayFieldPojoMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder) {

		// The generated members share the enclosing node's _readonly, _dirty and _serializedLength
		// fields; every mutator keeps _serializedLength in step with the bytes held in the backing
		// buffer.
		codeBuilder.last().appendln("");
		
		// Declare the deserializer
		codeBuilder.last().appendln("        final private %{com.prilavia.lang.XStringSequence} " + fieldDeserializerVarName(field) +" = %{com.prilavia.lang.XStringSequence}.create();");
		
		// Declare the backing storage
		codeBuilder.last().appendln("        private %{com.prilavia.io.IOBuffer} " + fieldValueVarName(field) + "Serialized;");
		codeBuilder.last().appendln("        private int " + fieldValueVarName(field) + "SerializedLen;");

		// Write the deserializer getter
		codeBuilder.last().appendln("        final public %{com.prilavia.lang.XStringSequence} " + fieldGetterMethodName(field) + "Deserializer() {");
		// With no backing buffer the deserializer is wrapped over an empty range, so callers get
		// an empty sequence rather than null.
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
		// Rewraps on every call so the view reflects elements added since the last call; the
		// returned object is shared and reused.
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) +".wrap(" + fieldValueVarName(field) +"Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) +".wrap(0l, 0, 0);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ";");
		codeBuilder.last().appendln("        }");
		
		// Write the iterator getter
		codeBuilder.last().appendln("        final public %{com.prilavia.lang.XStringIterator} " + fieldGetterMethodName(field) + "Iterator() {");
		// Same wrapping as the deserializer getter; the iterator reads from the shared
		// deserializer, so a later getter call resets it.
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) +".wrap(" + fieldValueVarName(field) +"Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) +".wrap(0l, 0, 0);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ".iterator();");
		codeBuilder.last().appendln("        }");
		
		// Write the "adders"
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"(final %{com.prilavia.lang.XString} val) {");
		// Mutators fail fast on a read-only node before touching any state.
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// Null values are skipped silently rather than stored as an empty element.
		codeBuilder.last().appendln("            if (val == null || val.isNull()) {return;}");
		// Two bytes for the length prefix plus one byte per character, e.g. "abc" takes 5 bytes.
		codeBuilder.last().appendln("            final int serializedLength = (2 + val.length());");
		// Grows the buffer to hold the existing bytes plus this element before any write; the
		// previous contents are kept.
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + serializedLength, true);");
		// Each element is stored as a 2-byte length followed by its bytes at the current end of
		// the backing buffer; a length above Short.MAX_VALUE is truncated by the cast.
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(" + fieldValueVarName(field)+"Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, (short)val.length());");
		codeBuilder.last().appendln("            val.getTo(" + fieldValueVarName(field) + "Serialized.getNativeAddress(),  " + fieldValueVarName(field) + "SerializedLen + 2);");
		// The first element added to an empty field also pays a fixed 6 bytes of per-field
		// overhead in _serializedLength; later elements add only their own 2-byte length prefix
		// plus characters.
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? (serializedLength) : (6 + serializedLength);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += serializedLength;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"(final String val) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// Characters are written as single-byte ASCII, so length() equals the byte count used in
		// the size math.
		codeBuilder.last().appendln("            if (val == null) {return;}");
		codeBuilder.last().appendln("            final int serializedLength = (2 + val.length());");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + serializedLength, true);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(" + fieldValueVarName(field)+"Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, (short)val.length());");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putASCIICharSequence(" + fieldValueVarName(field)+"Serialized.getNativeAddress(),  " + fieldValueVarName(field) + "SerializedLen + 2, val, 0, val.length());");
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? (serializedLength) : (6 + serializedLength);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += serializedLength;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.lang.XStringDeserializer} deserializer) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (deserializer == null) {return;}");
		codeBuilder.last().appendln("            final int serializedLength = (2 + deserializer.serializedLength());");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + serializedLength, true);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(" + fieldValueVarName(field) + "Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, (short)deserializer.serializedLength());");
		codeBuilder.last().appendln("            final int len = deserializer.getTo(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + 2);");
		// Unlike the other adders, the size total here adds the value returned by getTo, which
		// excludes the 2-byte prefix, while the stored length below does include it.
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? len : (len + 6);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += serializedLength;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.lang.XStringSequence} deserializer) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (deserializer == null) {return;}");
		// An XStringSequence is already in the prefixed wire form, so its bytes are appended as
		// one block with no extra length prefix.
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + deserializer.serializedLength(), true);");
		codeBuilder.last().appendln("            final int len = deserializer.getTo(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen);");
		// Same 6-byte overhead rule as the other adders: charged only when the field was empty
		// before this call.
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? len : (len + 6);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		
		// Write the "setters"
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final %{com.prilavia.lang.XStringSequence} deserializer) {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(deserializer);");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.lang.XStringIterator} iterator) {");
		codeBuilder.last().appendln("            if (iterator == null) {return;}");
		// A sequence is copied in bulk; any other iterator is rewound and copied element by
		// element.
		codeBuilder.last().appendln("            if (iterator instanceof %{com.prilavia.lang.XStringSequence}) {");
		codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) +"From((%{com.prilavia.lang.XStringSequence})iterator);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                iterator.toFirst();");
		codeBuilder.last().appendln("                while (iterator.hasNext()) {");
		codeBuilder.last().appendln("                    " + fieldAdderToMethodName(field) + "(iterator.next());");
		codeBuilder.last().appendln("                }");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final %{com.prilavia.lang.XStringIterator} iterator) {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(iterator);");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.lang.XString}[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// An empty or null array is a no-op; otherwise offset and len are not range-checked, so an
		// out-of-range pair throws from the array access.
		codeBuilder.last().appendln("            if (val == null || val.length == 0) {return;}");
		codeBuilder.last().appendln("            for (int i = offset ; i < (offset + len) ; i++) {");
		codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) + "(val[i]);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final %{com.prilavia.lang.XString}[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(val, offset, len);");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final String[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (val == null || val.length == 0) {return;}");
		codeBuilder.last().appendln("            for (int i = offset ; i < (offset + len) ; i++) {");
		codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) + "(val[i]);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final String[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(val, offset, len);");
		codeBuilder.last().appendln("        }");
		
		// Write the clearers
		codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// Clearing an already empty field changes nothing, including _dirty and _serializedLength.
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}");
		// Undoes both the accumulated element bytes and the 6-byte field overhead charged when the
		// first element was added, so _serializedLength returns to what it was before the field
		// had data.
		codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen = 0;");
		codeBuilder.last().appendln("            if (freeBackingStorage && " + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.dispose();");
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized = null;");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		// The no-argument clearer, used by all setters, keeps the backing buffer allocated.
		codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(false);");
		codeBuilder.last().appendln("        }");
		
	}

	/**
	 * Writes methods to return/set user primitive array field values in a POJO enclosing type
	 */
	private final void writeUserPrimitiveArrayFieldPojoMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder) {

		
		final AdmType fieldType = field.getType();
		final AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)fieldType).getType();

		
		switch(primitiveType) {
		case Byte:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XByteSequence}", 1, codeBuilder);
			
			codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) +"To(final %{com.prilavia.io.IOBuffer} val, final int offset) {");
			codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
			// Throws before copying when the destination cannot hold the element count past
			// offset.
			codeBuilder.last().appendln("            if (nelem > val.getLength() - offset) {");
			codeBuilder.last().appendln("                throw new IllegalArgumentException(\"buffer too small\");");
			codeBuilder.last().appendln("            }");
			// An empty field has no buffer; nothing is copied and 0 elements are returned.
			codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
			codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.getTo(0, val, offset, nelem);");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            return nelem;");
			codeBuilder.last().appendln("        }");
			
			
			codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			codeBuilder.last().appendln("            if (buffer == null) {return;}");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + len, true);");
			codeBuilder.last().appendln("            buffer.getTo(offset, " + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen, len);");
			// Raw bytes carry no per-element prefix, so len alone is added, plus the 6-byte field
			// overhead on the first write.
			codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? len : (len + 6);");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
			codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
			codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(buffer, offset, len);");
			codeBuilder.last().appendln("        }");
			
			codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final long addr, final int offset, final int len) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			// A zero address is treated as no input and leaves the field unchanged.
			codeBuilder.last().appendln("            if (addr == 0l) {return;}");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + len, true);");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized.putFrom(" + fieldValueVarName(field) + "SerializedLen, addr, offset, len);");
			codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? len : (len + 6);");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final long addr, final int offset, final int len) {");
			codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
			codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(addr, offset, len);");
			codeBuilder.last().appendln("        }");
			break;
		case Char:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XCharSequence}", 2, codeBuilder);
			break;
		case Short:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XShortSequence}", 2, codeBuilder);
			break;
		case Integer:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XIntSequence}", 4, codeBuilder);
			break;
		case Long:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XLongSequence}", 8, codeBuilder);
			break;
		case Float:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XFloatSequence}", 4, codeBuilder);
			break;
		case Double:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XDoubleSequence}", 8, codeBuilder);
			break;
		case Boolean:
			writeBooleanArrayFieldPojoMethods(entity, field, codeBuilder);
			break;
		case Date:
			writeDateArrayFieldPojoMethods(entity, field, codeBuilder);
			break;
		case String:
			writeStringArrayFieldPojoMethods(entity, field, codeBuilder);
			break;
		// Currency and UUID arrays produce no accessor methods.
		case Currency:
			break;
		case UUID:
			break;
		default:
			// Any other element type is rejected so an unsupported field cannot generate silently.
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");		
		}
	}
}
