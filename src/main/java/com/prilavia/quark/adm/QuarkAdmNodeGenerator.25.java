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
 * Generates the field accessors of an entity whose fields sit in fixed-length field blocks. Every
 * generated accessor delegates storage to pojo(), and presence is tracked per block rather than
 * per field.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {

	/**
	 * Writes the accessor methods of a primitive field held in a field block.
	 */
	private final void writeUserPrimitiveFieldBlockMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, AdmSourceCodeBuilder codeBuilder) {
		final AdmPrimitive fieldType = (AdmPrimitive)field.getType();
		final com.prilavia.adm.AdmPrimitive.Type primitiveType = fieldType.getType();
		final String javaPrimitive = fieldType.getTemplatedPrimitiveTypeName();

		// Fields whose names start with "xRog" never get @Override, and neither do fields of
		// embedded entities without generated interfaces. The same flag gates every @Override this
		// method writes, so the generated class and its interface stay in step.
		final boolean hasInterface = (!entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces()) && !field.getName().startsWith("xRog");

		final String finalModifier = this.fieldAccessorFinalModifier(entity);

		// ------------------------------------
		// Set field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		this.writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterMethodName(field) + "(final " + javaPrimitive + " val) {");
        // Only non-embedded transactional entities get the read-only check and change recording.
        // The update is recorded before the pojo() write, so the getter call inside
        // recordFieldUpdate still returns the old value. Reversing the two lines would record the
        // new value as the old one.
        if(!entity.isEmbedded() && entity.isTransactional()) {
            this.writeReadOnlyValidator(entity, codeBuilder);
            codeBuilder.last().appendln(
            	"        recordFieldUpdate(" + 
                	this.fieldReflectorVarName(field) + ", " + 
                	this.fieldGetterMethodName(field) + "(), val);");
        }
		// The primitive type must be one of the listed kinds, or generation fails here before the
		// method body is closed.
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterMethodName(field) + "(val);");
			break;

		case Date 	:
			// A Date is stored as epoch milliseconds, and null is written as 0. The getter maps 0
			// back to null, so new Date(0) reads back as null.
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterMethodName(field) + "(val != null ? val.getTime() : 0l);");
			break;

		case String	:
		case Currency:
		case UUID	:
			// String, Currency and UUID are written through the "from" setter of the pojo rather
			// than the plain setter.
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterFromMethodName(field) + "(val);");
			break;

		default:
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
		}
		codeBuilder.last().appendln("    }");

		// ------------------------------------
		// Set field value as object
		// ------------------------------------
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
			codeBuilder.newCodeSegment();
			codeBuilder.last().appendln();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterMethodName(field) + "AsObject(" + primitiveType.getJavaTypeName() + " val) {");
			codeBuilder.last().appendln("        if (val == null) {");
			codeBuilder.last().appendln("            " + this.fieldClearerMethodName(field) + "();");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            " + this.fieldSetterMethodName(field) + "(val);");
			codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("    }");
			break;

		case Date 	:
		case String	:
		case Currency:
		case UUID	:
			break;

		// Types other than the boxable primitives are skipped silently here, since the earlier
		// switch has already rejected unknown types.
		default:
			break;
		}

		this.writeFieldFluentMethods(entity, field, codeBuilder);

		// ------------------------------------
		// Get field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		this.writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + " " + this.fieldGetterMethodName(field) + "() {");
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
			codeBuilder.last().appendln("        return pojo()." + this.fieldGetterMethodName(field) + "();");
			break;

		case Date 	:
			codeBuilder.last().appendln("        final long val = pojo()." + this.fieldGetterMethodName(field) + "();");
			// Mirrors the setter, where a stored 0 means no date. For example, a stored 1000
			// returns new Date(1000), and a stored 0 returns null.
			codeBuilder.last().appendln("        return val == 0l ? null : new Date(val);");
			break;

		case String:
			codeBuilder.last().appendln("        return pojo()." + this.fieldValueVarName(field) + ".getAsString();");
			break;

		case Currency:
		case UUID:
			codeBuilder.last().appendln("        return null;");
			break;

		default:
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
		}
		codeBuilder.last().appendln("    }");

		// ------------------------------------
		// Get field value as object
		// ------------------------------------
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public " + primitiveType.getJavaTypeName() + " " + this.fieldGetterMethodName(field) + "AsObject() {");
			codeBuilder.last().appendln("        return " + this.fieldGetterMethodName(field) + "();");
            codeBuilder.last().appendln("    }");
			break;

		case Date 	:
		case String	:
		case Currency:
		case UUID	:
			break;

		default:
			break;
		}


		// ------------------------------------
		// Set and get field value as timestamp
		// ------------------------------------
		if(primitiveType == com.prilavia.adm.AdmPrimitive.Type.Date) {
			// set
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterAsTimestampMethodName(field) + "(final long val) {");
	        if(!entity.isEmbedded() && entity.isTransactional()) {
			    this.writeReadOnlyValidator(entity, codeBuilder);
			    // The existing value is read as a long before the write, so an unchanged timestamp
			    // records no update. The recorded new value is a Date for val >= 0 and null
			    // otherwise.
			    codeBuilder.last().appendln("        final long existing = " + this.fieldGetterAsTimestampMethodName(field) + "();");
	            codeBuilder.last().appendln("        if (val != existing) {");
	            codeBuilder.last().appendln(
	            	"            recordFieldUpdate(" + 
	                	this.fieldReflectorVarName(field) + ", " + 
	                	this.fieldGetterMethodName(field) + "(), val >= 0l ? new Date(val) : null);");
	            codeBuilder.last().appendln("        }");
	        }
			// The raw long is stored as given, so a negative timestamp is kept in the pojo even
			// though it is recorded as null.
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterMethodName(field) + "(val);");
            codeBuilder.last().appendln("    }");

			// get as long
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public long " + this.fieldGetterAsTimestampMethodName(field) + "() {");
			codeBuilder.last().appendln("        return pojo()." + this.fieldGetterMethodName(field) + "();");
            codeBuilder.last().appendln("    }");

            // get as object
            codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public Long " + this.fieldGetterAsTimestampMethodName(field) + "Object() {");
			codeBuilder.last().appendln("        return " + this.fieldGetterAsTimestampMethodName(field) + "();");
            codeBuilder.last().appendln("    }");

			// ------------------------------------
			// Set and get field value as instant
			// ------------------------------------
			// Set
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterAsInstantMethodName(field) + "(final %{java.time.Instant} val) {");
	        if(!entity.isEmbedded() && entity.isTransactional()) {
                this.writeReadOnlyValidator(entity, codeBuilder);
                codeBuilder.last().appendln("        final %{java.time.Instant} existing = " + this.fieldGetterAsInstantMethodName(field) + "();");
                codeBuilder.last().appendln("        if (val != existing) {");
                codeBuilder.last().appendln(
            		"            recordFieldUpdate(" + 
                    	this.fieldReflectorVarName(field) + ", " + 
                    	this.fieldGetterMethodName(field) + "(), val != null ? new Date(val.toEpochMilli()) : null);");
                codeBuilder.last().appendln("        }");
            }
			// A null Instant is stored as 0, which the Date getter then reads back as null.
			codeBuilder.last().appendln("        " + this.fieldSetterAsTimestampMethodName(field) + "(val != null ? val.toEpochMilli() : 0l);");
            codeBuilder.last().appendln("    }");

            // Get
            codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public %{java.time.Instant} " + this.fieldGetterAsInstantMethodName(field) + "() {");
			// Presence is checked first because the block may be absent. After that, only positive
			// millis become an Instant: for example, 1500 gives 1970-01-01T00:00:01.500Z, while 0
			// or below gives null.
			codeBuilder.last().appendln("        if (!" + this.fieldCheckerMethodName(field) + "()) return null;");
            codeBuilder.last().appendln("        final long val = " + this.fieldGetterAsTimestampMethodName(field) + "();");
            codeBuilder.last().appendln("        return val > 0 ? %{java.time.Instant}.ofEpochMilli(val) : null;");
            codeBuilder.last().appendln("    }");
		}


		// ------------------------------------
		// String specific accessors
		// ------------------------------------
		if(primitiveType == com.prilavia.adm.AdmPrimitive.Type.String) {
			final String rawType = "%{" + primitiveType.getRawValueType() + "}";
			// <set as xstring>
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldLenderMethodName(field) + "(final %{com.prilavia.lang.XString} val) {");
			// A null XString, one without a value, or a null-valued one all set the field to a
			// null String and return early. This happens before the mutability check, so those
			// cases never throw.
			codeBuilder.last().appendln("        if (val == null || !val.hasValue() || val.isNull()) {" + this.fieldSetterMethodName(field) + "((String)null); return;}");
			// Only immutable XStrings are accepted here; a mutable one throws instead of being
			// stored.
			codeBuilder.last().appendln("        if (!val.isImmutable()) {throw new IllegalArgumentException(\"value is mutable\");}");
			if(!entity.isEmbedded() && entity.isTransactional()) {
			    this.writeReadOnlyValidator(entity, codeBuilder);
			    codeBuilder.last().appendln(
			    	"        recordFieldUpdate(" + 
                		this.fieldReflectorVarName(field) + ", " + 
                		this.fieldGetterMethodName(field) + "(), val != null ? val.getValue() : null);");
			}
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterFromMethodName(field) + "(val);");
			codeBuilder.last().appendln("    }");



            // ------------
            // Set from long value
            // -------------
            codeBuilder.newCodeSegment();
            this.writeDeprecationComment("    ", field, codeBuilder);
            if(hasInterface) {
            	codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterFromMethodName(field) + "(final long val) {");
            if(!entity.isEmbedded() && entity.isTransactional()) {
	            this.writeReadOnlyValidator(entity, codeBuilder);
                codeBuilder.last().appendln(
                	"        recordFieldUpdate(" + 
                    	this.fieldReflectorVarName(field) + ", " + 
                        this.fieldGetterMethodName(field) + "(), String.valueOf(val));");
            }
            codeBuilder.last().appendln("        pojo()." + this.fieldSetterFromMethodName(field) + "(val);");
            codeBuilder.last().appendln("    }");


			// get to an externally accessible value via factory provider
            codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public <T extends %{com.prilavia.lang.XString}> T " + this.fieldGetterToMethodName(field) + "(final %{com.prilavia.lang.IXStringFactory}<T> factory) {");
			// A fresh instance from the caller's factory receives a copy of the pojo value, so the
			// caller gets a value of its own concrete XString type.
			codeBuilder.last().appendln("        final T to = factory.create(false);");
			codeBuilder.last().appendln("        pojo()." + this.fieldGetterToMethodName(field) + "(to);");
			codeBuilder.last().appendln("        return to;");
			codeBuilder.last().appendln("    }");
		}

		// ----------------------------------
		// Accessors using the raw value type
		// ----------------------------------
        if(primitiveType.hasRawValue()) {
        	final String rawType = "%{" + primitiveType.getRawValueType() + "}";
        	// set
        	codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			// This overload of the "from" setter takes the raw value type. For String it sits
			// beside the XString lender and the long overload written above.
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterFromMethodName(field) + "(final " + rawType + " val) {");
			if(!entity.isEmbedded() && entity.isTransactional()) {
			    this.writeReadOnlyValidator(entity, codeBuilder);
			    codeBuilder.last().appendln(
			    	"        recordFieldUpdate(" + 
                		this.fieldReflectorVarName(field) + ", " + 
                		this.fieldGetterMethodName(field) + "(), val != null ? val.getValue() : null);");
			}
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterFromMethodName(field) + "(val);");
			codeBuilder.last().appendln("    }");

			// get to an externally accessible value of underlying type
        	codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			// The caller supplies the target object, and the pojo writes its value into it.
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldGetterToMethodName(field) + "(final " + rawType + " val) {");
			codeBuilder.last().appendln("        pojo()." + this.fieldGetterToMethodName(field) + "(val);");
			codeBuilder.last().appendln("    }");

			// get the underlying value
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public " + rawType + " " + this.fieldGetterUnsafeMethodName(field) + "() {");

			// default -- return null
			if(primitiveType == com.prilavia.adm.AdmPrimitive.Type.String) {
				// For String a new XString is created on each call and filled from the pojo, so
				// successive calls return distinct objects. Every other raw type returns null.
				codeBuilder.last().appendln("        final %{com.prilavia.lang.XString} val = %{com.prilavia.lang.XString}.create();");
				codeBuilder.last().appendln("        pojo()." + this.fieldGetterToMethodName(field) + "(val);");
				codeBuilder.last().appendln("        return val;");
			}
			else {
				codeBuilder.last().appendln("        return null;");
			}

			codeBuilder.last().appendln("    }");
        }


		// ------------------------
		// Optional getter methods
		// -------------------------
		this.writeOptionalGetterMethods(entity, field, codeBuilder);

		// ------------------------------------
		// Check if field exists
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public boolean " + this.fieldCheckerMethodName(field) + "() {");
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
		case Date 	:
		case String	:
		case Currency:
		case UUID	:
			// Every field in a block answers presence with the block's checker. Setting any field
			// in the block therefore makes all of its fields report as present.
			codeBuilder.last().appendln("        return pojo()." + this.fieldBlockCheckerMethodName(block) + "();");
			break;

		default:
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
		}
		codeBuilder.last().appendln("    }");

		// ------------------------------------
		// Clear field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldClearerMethodName(field) + "() {");
		// Fields in a block cannot be cleared one by one, so the generated clearer always throws.
		// The AsObject setters reach this clearer when given null.
		codeBuilder.last().appendln("        throw new UnsupportedOperationException();");
		codeBuilder.last().appendln("    }");
	}

	/**
	 * Writes the accessor methods of an enumeration field held in a field block.
	 */
	private final void writeUserEnumerationFieldBlockMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, AdmSourceCodeBuilder codeBuilder) {
		final AdmEnumeration fieldType = (AdmEnumeration)field.getType();
		// Unlike primitive fields, enumeration fields have no name-prefix exception, so only the
		// embedded-interface rule applies.
		final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
		final String finalModifier = this.fieldAccessorFinalModifier(entity);

		// ------------------------------------
		// Set field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		this.writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        // The same rule as for primitives applies here: the read-only check and recording happen
        // before the pojo() write, so the old value is captured first.
        if(!entity.isEmbedded() && entity.isTransactional()) {
            this.writeReadOnlyValidator(entity, codeBuilder);
            codeBuilder.last().appendln(
            	"        recordFieldUpdate(" + 
                	this.fieldReflectorVarName(field) + ", " + 
                	this.fieldGetterMethodName(field) + "(), val);");
        }
		codeBuilder.last().appendln("        pojo()." + this.fieldSetterMethodName(field) + "(val);");
		codeBuilder.last().appendln("    }");

		this.writeFieldFluentMethods(entity, field, codeBuilder);

		// ------------------------------------
		// Get field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		this.writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + this.fieldGetterMethodName(field) + "() {");
		// The enum value comes straight from the pojo without conversion, so an unset block yields
		// whatever the pojo returns.
		codeBuilder.last().appendln("        return pojo()." + this.fieldGetterMethodName(field) + "();");
		codeBuilder.last().appendln("    }");

		// ----------------------
		// optional getter methods
		// -----------------------
		this.writeOptionalGetterMethods(entity, field, codeBuilder);

		// ------------------------------------
		// Check if field exists
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public boolean " + this.fieldCheckerMethodName(field) + "() {");
		// Presence of an enumeration field is also the presence of its whole block.
		codeBuilder.last().appendln("        return pojo()." + this.fieldBlockCheckerMethodName(block) + "();");
		codeBuilder.last().appendln("    }");

		// ------------------------------------
		// Clear field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldClearerMethodName(field) + "() {");
		// Enumeration fields in a block cannot be cleared individually either.
		codeBuilder.last().appendln("        throw new UnsupportedOperationException();");
		codeBuilder.last().appendln("    }");
	}

	/**
	 * Writes the accessor methods of a field held in a field block; only
	 * primitive and enumeration fields are allowed in a block.
	 */
	private final void writeUserFieldBlockMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, boolean generatArrayFieldsEmptyIfNull, AdmSourceCodeBuilder codeBuilder) {
		final AdmType fieldType = field.getType();
		// The leading blank line and the two marker comments bracket each field's generated
		// members in the output.
		codeBuilder.last().appendln();
		codeBuilder.last().appendln("    // -----'" + field.getName() + "' -----");
		// Primitive fields are tested before enumerations. Anything else, such as string-like
		// variable-length or nested types, is refused, because block fields must have a fixed
		// length.
		if(fieldType instanceof AdmPrimitive) {
			this.writeUserPrimitiveFieldBlockMethods(entity, block, field, codeBuilder);
		}
		else if(fieldType instanceof AdmEnumeration) {
			this.writeUserEnumerationFieldBlockMethods(entity, block, field, codeBuilder);
		}
		else {
			// This error aborts generation for the whole entity, not just for this field.
			throw new IllegalArgumentException("a block cannot contain variable length fields");
		}
		codeBuilder.last().appendln("    // -----'" + field.getName() + "' -----");
	}
}
