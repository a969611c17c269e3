package com.prilavia.quark.adm;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmSourceCodeBuilder;

final class QuarkAdmNodeGenerator extends AdmGenerator {
	@SuppressWarnings("deprecation")
	private final void writeUserPrimitiveArrayFieldMethods(final AdmEntity entity, final AdmField field, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
		final AdmPrimitiveArray fieldType = (AdmPrimitiveArray) field.getType();
		final String javaPrimitive = fieldType.getType().getTemplatedPrimitiveTypeName();
		final String iteratorType = fieldType.getType().getTemplatedXIteratorType();
		final String zgIteratorType = fieldType.getType().getTemplatedZGXIteratorType();

		// @Override is emitted only when an interface is generated. That is always the case for
		// non-embedded entities, and for embedded ones only on request.
		final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
		final boolean componentTypeIsNullable = ((AdmPrimitive) fieldType.getComponentType()).isNullable();
		final String finalModifier = fieldAccessorFinalModifier(entity);

		// User Mutator 1
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(field) + "(final " + javaPrimitive + "[] val) {");
		// Embedded entities and non-transactional entities get no read-only check and no update
		// recording.
		if (!entity.isEmbedded() && entity.isTransactional()) {
			writeReadOnlyValidator(entity, codeBuilder);
			// The previous value is read through the getter and recorded before pojo() is changed.
			// Moving this after the mutation would record the new value instead.
			codeBuilder.last().appendln("        recordFieldUpdate("+ fieldFidVarName(field) +", "+fieldGetterMethodName(field) +"());");
		}
		// Nullable component types are copied element by element. Null entries are skipped, so the
		// stored count can be smaller than the input length. For example, a three-element input
		// with one null stores two values.
		if (componentTypeIsNullable) {
			codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
			codeBuilder.last().appendln("        if (val != null) {");
			codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
			codeBuilder.last().appendln("                if (val[i] != null) {");
			codeBuilder.last().appendln("                    pojo()." + fieldAdderToMethodName(field) + "(val[i]);");
			codeBuilder.last().appendln("                }");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("        }");
		}
		else {
			// A null array is passed with length 0, so the generated setter never dereferences
			// val. The store itself receives the null reference.
			codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val, 0, val == null ? 0 : val.length);");
		}
		codeBuilder.last().appendln("    }");

		// User Mutator 2
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(field) + "From(final " + iteratorType + " val) {");
		if (!entity.isEmbedded() && entity.isTransactional()) {
			writeReadOnlyValidator(entity, codeBuilder);
			codeBuilder.last().appendln("        recordFieldUpdate("+ fieldFidVarName(field) +", "+fieldGetterMethodName(field) +"());");
		}
		if (componentTypeIsNullable) {
			codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
			// toFirst() rewinds the caller's iterator before hasNext(), so elements already
			// consumed by the caller are still copied. A null or empty iterator leaves the field
			// cleared.
			codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
			codeBuilder.last().appendln("            while(val.hasNext()) {");
			codeBuilder.last().appendln("                final " + javaPrimitive + " v = val.next();");
			codeBuilder.last().appendln("                if (v != null) {");
			codeBuilder.last().appendln("                    pojo()." + fieldAdderToMethodName(field) + "(v);");
			codeBuilder.last().appendln("                }");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("        }");
		}
		else {
			codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val);");
		}
		codeBuilder.last().appendln("    }");

		// User Mutator 3
		if (fieldType.getType() == AdmPrimitive.Type.Byte) {
			codeBuilder.newCodeSegment();
			writeDeprecationComment("    ", field, codeBuilder);
			if (hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(field) + "From(final %{com.prilavia.io.IOBuffer} val, final int offset, final int len) {");
			if (!entity.isEmbedded() && entity.isTransactional()) {
				writeReadOnlyValidator(entity, codeBuilder);
				codeBuilder.last().appendln("        recordFieldUpdate("+ fieldFidVarName(field) +", "+fieldGetterMethodName(field) +"());");
			}
			codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val, offset, len);");
			codeBuilder.last().appendln("    }");
		}

		// User Mutator 4
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldAdderMethodName(field) + "(final " + javaPrimitive + " val) {");
		// The null check is emitted before the read-only validator and recordFieldUpdate. A
		// rejected null therefore never records a field update.
		if (componentTypeIsNullable && entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
			codeBuilder.last().appendln("        if (val == null) {");
			codeBuilder.last().appendln("            throw new NullPointerException(\"Can't set array field with a null value.\");");
			codeBuilder.last().appendln("        }");
		}
		if (!entity.isEmbedded() && entity.isTransactional()) {
			writeReadOnlyValidator(entity, codeBuilder);
			codeBuilder.last().appendln("        recordFieldUpdate("+ fieldFidVarName(field) +", "+fieldGetterMethodName(field) +"());");
		}
		codeBuilder.last().appendln("        pojo()." + fieldAdderToMethodName(field) + "(val);");
		codeBuilder.last().appendln("    }");

		writeFieldFluentMethods(entity, field, codeBuilder);

		// User Accessors 1
		if (fieldType.getType() != AdmPrimitive.Type.String) {
			codeBuilder.newCodeSegment();
			writeDeprecationComment("    ", field, codeBuilder);
			if (hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public int " + fieldGetterMethodName(field) + "Count() {");
			codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Count();");
			codeBuilder.last().appendln("    }");

			// User Accessors 2
			codeBuilder.newCodeSegment();
			writeDeprecationComment("    ", field, codeBuilder);
			if (hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + " " + fieldGetterMethodName(field) + "At(final int index) {");
			codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "At(index);");
			codeBuilder.last().appendln("    }");

			// User Accessors 3
			switch (fieldType.getType()) {
				case Date: {
					// User Accessor - Date as Timestamp
					codeBuilder.newCodeSegment();
					writeDeprecationComment("    ", field, codeBuilder);
					if (hasInterface) {
						codeBuilder.last().appendln("    @Override");
					}
					codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
					codeBuilder.last().appendln("    " + finalModifier + "public long " + fieldGetterMethodName(field) + "AtAsTimestamp(final int index) {");
					codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "AtAsTimestamp(index);");
					codeBuilder.last().appendln("    }");
					break;
				}
			}
		}

		// User Accessors 4
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + "[] " + fieldGetterMethodName(field) + "() {");
		// When enabled, the public getter becomes a one-line forward to EmptyIfNull and closes
		// there. The real body continues under a private Core method. Because of this, the switch
		// below writes into whichever method is open at that point.
		if (generateArrayGetterEmptyIfNull) {
			codeBuilder.last().appendln("        return " + fieldGetterMethodName(field) + "EmptyIfNull();");
			codeBuilder.last().appendln("    }");
			codeBuilder.last().appendln("    final private " + javaPrimitive + "[] " + fieldGetterMethodName(field) + "Core() {");
		}
		switch (fieldType.getType()) {
			case Byte:
			case Char:
			case Short:
			case Integer:
			case Long:
			case Float:
			case Double:
			case Boolean:
			case Date: {
				codeBuilder.last().appendln("        final int count = pojo()." + fieldGetterMethodName(field) + "Count();");
				// An empty field yields null rather than a zero-length array. Only EmptyIfNull
				// turns that into an empty array.
				codeBuilder.last().appendln("        if (count > 0) {");
				codeBuilder.last().appendln("            final " + javaPrimitive + "[] val = new " + javaPrimitive + "[count];");
				codeBuilder.last().appendln("            pojo()." + fieldGetterToMethodName(field) + "(val, 0);");
				codeBuilder.last().appendln("            return val;");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("        else {");
				codeBuilder.last().appendln("            return null;");
				codeBuilder.last().appendln("        }");
				break;
			}
			case String: {
				codeBuilder.last().appendln("        final %{com.prilavia.lang.XStringIterator} iterator = pojo()." + fieldGetterMethodName(field) + "Iterator();");
				codeBuilder.last().appendln("        final %{java.util.ArrayList}<String> list = new ArrayList<String>();");
				codeBuilder.last().appendln("        while (iterator.hasNext()) {");
				codeBuilder.last().appendln("            list.add(iterator.next());");
				codeBuilder.last().appendln("        }");
				// Strings are collected through the iterator because no count accessor is
				// generated for String arrays. As with the other types, an empty result is
				// returned as null.
				codeBuilder.last().appendln("        return list.size() > 0 ? list.<String>toArray(new String[list.size()]) : null;");
				break;
			}
			// Currency and UUID array getters always return null in the generated code. Their
			// EmptyIfNull variant therefore always returns the shared empty array.
			case Currency: {
				codeBuilder.last().appendln("        return null;");
				break;
			}
			case UUID: {
				codeBuilder.last().appendln("        return null;");
				break;
			}
			// Reaching this default at generation time means a primitive type with no array
			// support, and generation stops.
			default: {
				throw new IllegalStateException("Unsupported primitive array type '" + fieldType.getType() + "'");
			}
		}
		codeBuilder.last().appendln("    }");

		// User Accessors 5
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + "[] " + fieldGetterMethodName(field) + "EmptyIfNull() {");
		// Calls Core rather than the public getter when that getter forwards here. Calling the
		// public getter in that case would recurse without end.
		if (generateArrayGetterEmptyIfNull) {
			codeBuilder.last().appendln("        final " + javaPrimitive + "[] val = " + fieldGetterMethodName(field) + "Core();");
		}
		else {
			codeBuilder.last().appendln("        final " + javaPrimitive + "[] val = " + fieldGetterMethodName(field) + "();");
		}
		switch (fieldType.getType()) {
			case Byte: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_BYTE_ARRAY;");
				break;
			}
			case Char: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_CHAR_ARRAY;");
				break;
			}
			case Short: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_SHORT_ARRAY;");
				break;
			}
			case Integer: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_INT_ARRAY;");
				break;
			}
			case Long: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_LONG_ARRAY;");
				break;
			}
			case Float: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_FLOAT_ARRAY;");
				break;
			}
			case Double: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_DOUBLE_ARRAY;");
				break;
			}
			case Boolean: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_BOOLEAN_ARRAY;");
				break;
			}
			case Date: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_DATE_ARRAY;");
				break;
			}
			case String: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_STRING_ARRAY;");
				break;
			}
			case Currency: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_CURRENCY_ARRAY;");
				break;
			}
			case UUID: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_UUID_ARRAY;");
				break;
			}
			default: {
				throw new IllegalStateException("Unsupported primitive array type '" + fieldType.getType() + "'");
			}
		}
		codeBuilder.last().appendln("    }");

		// User Accessors 6
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public " + zgIteratorType + " " + fieldGetterMethodName(field) + "Iterator() {");
		codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Iterator();");
		codeBuilder.last().appendln("    }");

		// User Accessors (Byte Only)
		if (fieldType.getType() == AdmPrimitive.Type.Byte) {
			codeBuilder.newCodeSegment();
			writeDeprecationComment("    ", field, codeBuilder);
			if (hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldGetterMethodName(field) + "To(final %{com.prilavia.io.IOBuffer} val, final int offset) {");
			codeBuilder.last().appendln("        pojo()." + fieldGetterMethodName(field) + "To(val, offset);");
			codeBuilder.last().appendln("    }");
		}

		writeOptionalGetterMethods(entity, field, codeBuilder);

		// Clearer
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldClearerMethodName(field) + "() {");
		codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("    }");
	}
}
