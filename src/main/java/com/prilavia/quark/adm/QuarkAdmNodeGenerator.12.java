package com.prilavia.quark.adm;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmSourceCodeBuilder;

/**
 * Emits Java source for the accessors of one user node field. Every emitted mutator keeps three
 * pieces of node state in step: the presence bit in _fieldBitmask, the running _serializedLength
 * and the _dirty flag.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator
{
	/*
	 * Writes the POJO accessor source for a primitive or string field of a user node: the backing value,
	 * the presence checker, getter, setter and clearer for each supported field type.
	 */
	private final void writeUserPrimitiveFieldPojoMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder){
		AdmPrimitive fieldType = (AdmPrimitive) field.getType();
		AdmPrimitive.Type primitiveType = fieldType.getType();
		switch(primitiveType){
		case String: {
			codeBuilder.last().appendln("");
			codeBuilder.last().appendln("        private %{com.prilavia.lang.XString} " + fieldValueVarName(field) + " = %{com.prilavia.lang.XString}.create();");
			codeBuilder.last().appendln("        final public boolean " + fieldCheckerMethodName(field) + "() {");
			// The field index picks a 64-bit word and a bit inside it: index >> 6 is the word and
			// index & 0x3f the bit. For example, index 70 maps to _fieldBitmask[1], bit 6, so the
			// emitted array must have at least (maxIndex >> 6) + 1 words.
			codeBuilder.last().appendln("            return ((_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 0x3f) + ")) != 0);");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public %{com.prilavia.lang.XString} " + fieldGetterMethodName(field) + "() {");
			// A string counts as absent either when its presence bit is clear or when the backing
			// XString is null, so callers get null in both cases rather than a stale value.
			codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "() || " + fieldValueVarName(field) + ".isNull()) return null;");
			codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ";");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldGetterToMethodName(field) + "(final %{com.prilavia.lang.XString} val) {");
			// The copy-out variant clears the caller's buffer instead of returning null, so a
			// reused buffer never keeps text from an earlier call.
			codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "() || " + fieldValueVarName(field) + ".isNull()) {");
			codeBuilder.last().appendln("                 val.clear();");
			codeBuilder.last().appendln("                 return;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".getTo(val);");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final String val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			// Passing null is treated as a clear, not as an empty string, so the presence bit and
			// the length bookkeeping are undone through the clearer.
			codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) +"(); return;}");
			// A positive declared length makes the emitted setter reject any value whose length
			// differs. Zero or a negative length emits no check.
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			// The serialized length is measured before and after the write so that
			// _serializedLength changes only by the difference. For example, going from 5 to 8
			// bytes adds 3.
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			// Once the field is present, only the delta is applied. On the first set, the full
			// value plus 6 bytes of per-field overhead is added and the bit is set. The bit must
			// be set after this test, or the overhead would never be counted.
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final CharSequence val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) +"(); return;}");
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final long val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			if(field.getLength() > 0){
				// For a numeric value, the fixed-length check uses the digit count from
				// stringSize, which is the length the value has as text.
				codeBuilder.last().appendln("            if (%{com.prilavia.lang.XString}.stringSize(val) != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			// Unlike the CharSequence form, this overload checks len against the declared length,
			// not the array length, so only the slice that is copied matters.
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final byte[] val, final int offset, final int len) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) +"(); return;}");
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (len != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val, offset, len);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XString} val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			// An XString that reports isNull is cleared the same way as a Java null. Its
			// fixed-length check uses serializedLength rather than a character count.
			codeBuilder.last().appendln("            if (val == null || val.isNull()) {" + fieldClearerMethodName(field) +"(); return;}");
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (val.serializedLength() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XStringDeserializer} val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) +"(); return;}");
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (val.serializedLength() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			// Here the deserializer writes into the backing value, rather than the value copying
			// from it, but the before-and-after length bookkeeping is the same.
			codeBuilder.last().appendln("            val.getTo(" + fieldValueVarName(field) + ");");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			// Clearing an absent field returns early, so it does not subtract from
			// _serializedLength a second time.
			codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {return;}");
			// The length is subtracted before clear() runs, because afterwards serializedLength()
			// no longer reports what was counted. The 6 here matches the 6 added on the first set.
			codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + ".serializedLength() + 6);");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".clear(freeBackingStorage);");
			codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			// The no-argument clearer keeps the backing storage for reuse.
			codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
			codeBuilder.last().appendln("            " + fieldClearerMethodName(field) +"(false);");
			codeBuilder.last().appendln("        }");
			break;  
		}
		case Byte:
		case Char:
		case Short:
		case Integer:
		case Long:
		case Float:
		case Double:
		case Boolean: 
		case Date: 
			// A Date is held and exposed as a long.
			String primitiveTypeName = primitiveType == AdmPrimitive.Type.Date 
					? AdmPrimitive.Type.Long.getPrimitiveTypeName()
							: primitiveType.getPrimitiveTypeName();
					// Fixed-size types contribute 2 bytes of overhead plus their own size. For
					// example, a type whose serialized size is 4 adds 6 when it is first set.
					int primitiveTypeSerializedSize = getPrimitiveTypeSerializedLength(primitiveType);
					codeBuilder.last().appendln("");
					codeBuilder.last().appendln("        private " + primitiveTypeName + " " + fieldValueVarName(field) +";");
					codeBuilder.last().appendln("        final public boolean " + fieldCheckerMethodName(field) + "() {");
					codeBuilder.last().appendln("            return ((_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 0x3f) + ")) != 0);");
					codeBuilder.last().appendln("        }");
					codeBuilder.last().appendln("        final public " + primitiveTypeName + " " + fieldGetterMethodName(field) + "() {");
					// The getter does not check presence, so an unset field returns whatever the
					// backing variable holds, which is the default value after a clear.
					codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ";");
					codeBuilder.last().appendln("        }");
					codeBuilder.last().appendln("        final public void " + fieldSetterMethodName(field) + "(final " + primitiveTypeName + " val) {");
					codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
					// Size is added only when the field goes from absent to present. Setting a
					// present field again leaves _serializedLength unchanged, because its size is
					// fixed.
					codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {_serializedLength += " + (2 + primitiveTypeSerializedSize) + ";}");
					codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
					codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = val;");
					codeBuilder.last().appendln("            _dirty = true;");
					codeBuilder.last().appendln("        }");
					codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
					codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
					codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {return;}");
					// A Date's backing variable is a long, so it is reset to 0. Other types reset
					// to their own default literal.
					if(primitiveType == AdmPrimitive.Type.Date){
						codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = 0;");
					}
					else{
						codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = " + fieldType.getDefaultValueLiteral() + ";");
					}
					codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 0x3f) + ");");
					codeBuilder.last().appendln("            _dirty = true;");
					// This subtraction matches the amount added in the setter. It is reached only
					// when the field was present, because of the early return above.
					codeBuilder.last().appendln("            _serializedLength -= " + (2 + primitiveTypeSerializedSize) + ";");
					codeBuilder.last().appendln("        }");
					break;
		// Currency and UUID fields fall through with no output, so a node with such fields gets no
		// accessor or backing variable for them from this method.
		case Currency:
		case UUID: 
			// no accessors are generated for these types
			break;	
		default: {
			// Any primitive type that has no case here stops generation rather than emitting an
			// incomplete class.
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
		}
		}
	}


}
