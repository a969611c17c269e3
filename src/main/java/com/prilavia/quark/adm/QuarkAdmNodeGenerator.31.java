package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmFieldBlock;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;

/**
 * Generates reflector code that can read one field's value straight from a node's serialized form
 * when the node has no pojo, falling back to the base generator when it does.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {

	/**
	 * Writes the per-field deserializer class used to resolve a field value
	 * without materializing the entity's pojo.
	 */
	@SuppressWarnings("fallthrough")
	protected final void writeReflectorFieldValueResolutionSupportClasses(
			final AdmEntity entity,
			final AdmFieldBlock block,
			final AdmField field,
			final AdmSourceCodeBuilder sourceBuilder
			) {
		final AdmType fieldType = field.getType();
		// Class name is derived from the field name, e.g. field "price" gives "PriceDeserializer";
		// the same derivation is repeated in the two methods below and all three must agree.
		final String fieldDeserializerClassName = toFirstLetterUppercase(field.getName()) + "Deserializer";

		// Each generated class is a deserializer callback for the owning entity, so the entity
		// deserializer calls it back as it meets each field.
		sourceBuilder.last().appendln("    final private static class " + fieldDeserializerClassName + " extends " + entity.getTemplatedJavaTypeName() + ".Deserializer.AbstractCallbackImpl {");
		// constants
		sourceBuilder.last().appendln("        final private static byte FLG_WASRUN = (byte)0x01;");
		// The two flags are separate bits in one byte so run and set state can be tracked together
		// and cleared with a single assignment.
		sourceBuilder.last().appendln("        final private static byte FLG_WASSET = (byte)0x02;");

		// declare value
		if (fieldType instanceof AdmPrimitive) {
			final AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
			switch (primitiveType) {
			case Boolean:
			case Byte:
			case Char:
			case Short:
			case Integer:
			case Long:
			case Float:
			case Double:
				// Numeric and boolean values are kept unboxed, so reading one allocates nothing.
				sourceBuilder.last().appendln("        private " + fieldType.getPrimitiveTypeName() + " _value;");
				break;
			case Date:
				// Dates are held as a long, matching the long the non-block callback receives.
				sourceBuilder.last().appendln("        private long _value;");
				break;
			case String:
				// The string holder is created once per instance and filled in place by each
				// callback, so repeated lookups reuse it.
				sourceBuilder.last().appendln("        final private %{com.prilavia.lang.XString} _value = %{com.prilavia.lang.XString}.create();");
				break;
			case Currency:
			case UUID:						
				break;

			default:
				throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");				
			}
		}
		else if (fieldType instanceof AdmEnumeration) {
			// Enumeration values are held by reference and replaced on each callback.
			sourceBuilder.last().appendln("        private " + fieldType.getTemplatedJavaTypeName() + " _value;");
		} else if(fieldType instanceof AdmEntity) {
			if (((AdmEntity)fieldType).isEmbedded()) {
				// An embedded entity value is created once and refilled from its nested
				// deserializer on each lookup.
				sourceBuilder.last().appendln("        final private " + fieldType.getTemplatedJavaTypeName() + " _value = " + fieldType.getTemplatedJavaTypeName() + ".create();");
			} else {
				// Only embedded entities can be captured; any other entity field is rejected while
				// the source is being written.
				throw new IllegalArgumentException("Field of type '" + fieldType.getName() + " is not supported for reflection");				
			}
		} else {
			throw new IllegalArgumentException("Field of type '" + fieldType.getName() + " is not supported for reflection");
		}

		// declare vars
		sourceBuilder.last().appendln("        private " + entity.getTemplatedJavaTypeName() + ".Deserializer _deserializer;");
		sourceBuilder.last().appendln("        private byte _flags;");

		// run
		sourceBuilder.last().appendln("");
		// setWasRun and setWasSet only ever add bits; only run clears them.
		sourceBuilder.last().appendln("        final private void setWasRun() {");
		sourceBuilder.last().appendln("            _flags |= FLG_WASRUN;");
		sourceBuilder.last().appendln("        }");
		sourceBuilder.last().appendln("        final private void setWasSet() {");
		sourceBuilder.last().appendln("            _flags |= FLG_WASSET;");
		sourceBuilder.last().appendln("        }");
		sourceBuilder.last().appendln("");
		sourceBuilder.last().appendln("        final void run(final " + entity.getTemplatedJavaTypeName() + ".Deserializer deserializer) {");
		// Flags are cleared first because the instance is reused per thread, so wasSet must
		// reflect only the current run.
		sourceBuilder.last().appendln("            _flags = 0;");
		// _deserializer is assigned before run starts because the callbacks call
		// _deserializer.stop() while run is still in progress.
		sourceBuilder.last().appendln("            (_deserializer = deserializer).run(this);");
		// Marked as run only after run returns; if run throws, wasRun stays false.
		sourceBuilder.last().appendln("            setWasRun();");
		sourceBuilder.last().appendln("        }");
		sourceBuilder.last().appendln("        final boolean wasRun() {");
		sourceBuilder.last().appendln("            return (_flags & FLG_WASRUN) != 0;");
		sourceBuilder.last().appendln("        }");
		sourceBuilder.last().appendln("        final boolean wasSet() {");
		sourceBuilder.last().appendln("            return (_flags & FLG_WASSET) != 0;");
		sourceBuilder.last().appendln("        }");


		// Generate the callback that captures the value and stops the deserializer
		sourceBuilder.last().appendln("");

		// This switch must cover the same types as the declaration switch above, so every declared
		// _value has a callback that fills it.
		if (fieldType instanceof AdmPrimitive) {
			final AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();

			switch (primitiveType) {
			case Boolean:
			case Byte:
			case Char:
			case Short:
			case Integer:
			case Long:
			case Float:
			case Double:
				sourceBuilder.last().appendln("        @Override");
				// A field in a block is delivered through the block's callback, which receives the
				// whole block; the field is then read with its own getter.
				if (block != null) {
					sourceBuilder.last().appendln("        final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
					sourceBuilder.last().appendln("            _value = val." + fieldGetterMethodName(field) + "();");
				} else {
					sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + fieldType.getPrimitiveTypeName() + " val) {");
					sourceBuilder.last().appendln("            _value = val;");
				}

				// Set is recorded only when the field is actually present in the data; if the
				// callback never fires, wasSet stays false and _value keeps whatever an earlier
				// run left.
				sourceBuilder.last().appendln("            setWasSet();");
				// Stopping right after the wanted field is captured means the rest of the message
				// is not decoded.
				sourceBuilder.last().appendln("            _deserializer.stop();");
				sourceBuilder.last().appendln("        }");
				break;
			case Date:
				sourceBuilder.last().appendln("        @Override");
				if (block != null) {
					sourceBuilder.last().appendln("        final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
					sourceBuilder.last().appendln("            _value = val." + fieldGetterMethodName(field) + "();");
				} else {
					sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(final long val) {");
					sourceBuilder.last().appendln("            _value = val;");
				}
				sourceBuilder.last().appendln("            setWasSet();");
				sourceBuilder.last().appendln("            _deserializer.stop();");
				sourceBuilder.last().appendln("        }");
				break;
			case String:
				sourceBuilder.last().appendln("        @Override");
				if (block != null) {
					sourceBuilder.last().appendln("        final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
					sourceBuilder.last().appendln("            val." + fieldGetterMethodName(field) + "().getTo(_value);");
				} else {
					sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(%{com.prilavia.lang.XStringDeserializer} val) {");
					sourceBuilder.last().appendln("            val.getTo(_value);");
				}
				sourceBuilder.last().appendln("            setWasSet();");
				sourceBuilder.last().appendln("            _deserializer.stop();");
				sourceBuilder.last().appendln("        }");
				break;
			case Currency:
			case UUID:				
				break;

			default:
				throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
			}
		}
		else if (fieldType instanceof AdmEnumeration) {
			sourceBuilder.last().appendln("        @Override");
			if (block != null) {
				sourceBuilder.last().appendln("        final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
				sourceBuilder.last().appendln("            _value = val." + fieldGetterMethodName(field) + "();");
			} else {
				sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(" + fieldType.getTemplatedJavaTypeName() + " val) {");
				sourceBuilder.last().appendln("            _value = val;");
			}
			sourceBuilder.last().appendln("            setWasSet();");
			sourceBuilder.last().appendln("            _deserializer.stop();");
			sourceBuilder.last().appendln("        }");
		} else if (fieldType instanceof AdmEntity) {
			if (((AdmEntity)fieldType).isEmbedded()) {
				if (block != null) {
					// Embedded entities have no block form, so a block with one is rejected here.
					throw new UnsupportedOperationException("embedded entities are currently not supported to be part of blocks");
				}
				sourceBuilder.last().appendln("        @Override");
				sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(" + ((AdmEntity)fieldType).getTemplatedJavaTypeName() + ".Deserializer val) {");
				sourceBuilder.last().appendln("            _value.deserializeFrom(val);");
				sourceBuilder.last().appendln("            setWasSet();");
				sourceBuilder.last().appendln("            _deserializer.stop();");
				sourceBuilder.last().appendln("        }");
			} else {
				throw new IllegalArgumentException("Field of type '" + fieldType.getName() + " is not supported for reflection");				
			}
		} else {
			throw new IllegalArgumentException("Field of type '" + fieldType.getName() + " is not supported for reflection");
		}

		sourceBuilder.last().appendln("    }");
	}
	
	/**
	 * Writes the thread-local field deserializer and its getter
	 */
	protected final void writeReflectorFieldValueResolutionSupportVariablesAndMethods(
			final AdmEntity entity,
			final AdmField field,
			final AdmSourceCodeBuilder sourceBuilder
			) {
		final String fieldDeserializerClassName = toFirstLetterUppercase(field.getName()) + "Deserializer";

		// One instance per thread keeps concurrent lookups from overwriting each other's _value
		// and flags.
		sourceBuilder.last().appendln("        final private ThreadLocal<" + fieldDeserializerClassName + "> _fieldDeserializer= new ThreadLocal<" + fieldDeserializerClassName + ">();");
		sourceBuilder.last().appendln("");
		sourceBuilder.last().appendln("        final private " + fieldDeserializerClassName + " getFieldDeserializer() {");
		sourceBuilder.last().appendln("            " + fieldDeserializerClassName + " fieldDeserializer = _fieldDeserializer.get();");
		sourceBuilder.last().appendln("            if (fieldDeserializer == null) {");
		// Created lazily on the first lookup by each thread and then reused.
		sourceBuilder.last().appendln("               _fieldDeserializer.set(fieldDeserializer = new " + fieldDeserializerClassName + "());");
		sourceBuilder.last().appendln("            }");
		sourceBuilder.last().appendln("            return fieldDeserializer;");
		sourceBuilder.last().appendln("        }");
	}

	/**
	 * @see com.prilavia.adm.AdmGenerator#writeReflectorFieldResolveFieldValueMethodImpl(com.prilavia.adm.AdmEntity, com.prilavia.adm.AdmField, com.prilavia.adm.AdmSourceCodeBuilder, java.lang.String)
	 */
	@Override
	protected final void writeReflectorFieldResolveFieldValueMethodImpl(
			final AdmEntity entity,
			final AdmField field,
			final AdmSourceCodeBuilder sourceBuilder,
			final String prefix
			) {
		final String fieldDeserializerClassName = toFirstLetterUppercase(field.getName()) + "Deserializer";
		// With a pojo present, the base implementation reads the field directly, indented one
		// extra level with the "    " prefix.
		sourceBuilder.last().appendln("            if (node.hasPojo()) {");							
		super.writeReflectorFieldResolveFieldValueMethodImpl(entity, field, sourceBuilder, "    ");
		sourceBuilder.last().appendln("            }");							
		sourceBuilder.last().appendln("            else {");							
		// Without a pojo, the field is read by running a field callback over the node's
		// deserializer.
		sourceBuilder.last().appendln("                final " + entity.getTemplatedJavaTypeName() + ".Deserializer entityDeserializer = node.deserializer(true);"); 
		sourceBuilder.last().appendln("                try {");																	
		sourceBuilder.last().appendln("                   final " + fieldDeserializerClassName + " fieldDeserializer = getFieldDeserializer();");
		sourceBuilder.last().appendln("                   fieldDeserializer.run(entityDeserializer);");
		// Returns whether the field was found, not its value; the value is picked up later by the
		// resolved-value getter.
		sourceBuilder.last().appendln("                   return fieldDeserializer.wasSet();");
		sourceBuilder.last().appendln("                }");
		sourceBuilder.last().appendln("                finally {");
		// The deserializer is released in finally so it is disposed of even when the run throws.
		sourceBuilder.last().appendln("                   node.disposeDeserializer();");
		sourceBuilder.last().appendln("                }");
		sourceBuilder.last().appendln("            }");							
	}
	
	/**
	 * @see com.prilavia.adm.AdmGenerator#writeReflectorFieldGetResolvedFieldValueMethodImpl(com.prilavia.adm.AdmEntity, com.prilavia.adm.AdmField, com.prilavia.adm.AdmSourceCodeBuilder, java.lang.String)
	 */
	@Override
	@SuppressWarnings("fallthrough")
	protected final void writeReflectorFieldGetResolvedFieldValueMethodImpl(
			final AdmEntity entity,
			final AdmField field,
			final AdmSourceCodeBuilder sourceBuilder,
			final String prefix
			) {
		sourceBuilder.last().appendln("            if (node.hasPojo()) {");							
		super.writeReflectorFieldGetResolvedFieldValueMethodImpl(entity, field, sourceBuilder, "    ");
		sourceBuilder.last().appendln("            }");							
		sourceBuilder.last().appendln("            else {");																	
		// Reads the value captured by this thread's most recent resolve, so that resolve must run
		// first on the same thread for the same node.
		sourceBuilder.last().appendln("                return getFieldDeserializer()._value;");				
		sourceBuilder.last().appendln("            }");
	}	
}
