package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmSourceCodeBuilder;

/**
 * Emits accessor wrappers for generated node classes; every emitted accessor delegates storage to
 * pojo() except the non-embedded entity field path, which keeps its own value variable and manages
 * parent/child links.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {

    /*
     * Writes the user accessor methods for an enumeration array field.
     */
	private final void writeUserEnumerationArrayFieldMethods(final AdmEntity entity, final AdmField field, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
    	// The double cast through Object forces the declared field type to the enumeration array
    	// model; a field of another type fails here with a ClassCastException.
    	final AdmEnumerationArray fieldType = (AdmEnumerationArray)(Object)field.getType();
        // Embedded entities only get @Override annotations when they are configured to generate
        // interfaces; for non-embedded entities the interface always exists.
        final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
    	final String finalModifier = fieldAccessorFinalModifier(entity);
        
        // Setter
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        writeJsonSetterAnnotations(field, codeBuilder);
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        // Only non-embedded transactional entities check read-only state and record the prior
        // value before changing it; the old value must be read before the pojo is updated, so this
        // block has to stay ahead of the delegate call.
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        // A null array is passed on as length 0, so setting null clears the field instead of
        // failing on val.length; for an array of 4 the range is (0, 4).
        codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val, 0, val == null ? 0 : val.length);");
        codeBuilder.last().appendln("    }");
        
        // SetterFrom method for array
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        // The iterator-based setter is hidden from JSON so that only the array setter is bound
        // during deserialization.
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val);");
        codeBuilder.last().appendln("    }");
        
        // Adder method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        writeJsonSetterAnnotations(field, codeBuilder);
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldAdderMethodName(field) + "(final " + fieldType.getType().getTemplatedJavaTypeName() + " val) {");
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        codeBuilder.last().appendln("        pojo()." + fieldAdderToMethodName(field) + "(val);");
        codeBuilder.last().appendln("    }");

        // Fluent methods
        writeFieldFluentMethods(entity, field, codeBuilder);

        // Setter method (list)
        codeBuilder.newCodeSegment();
        // The list setter is always deprecated: a field that is deprecated gets its own
        // deprecation comment, otherwise a bare @Deprecated is written.
        if(field.isDeprecated()) {
        	writeDeprecationComment("    ", field, codeBuilder);
        }
        else {
        	codeBuilder.last().appendln("    @Deprecated");
        }
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        
        // The list setter is deprecated and is not json serialized
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field)  + "List(final %{java.util.List}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        // The list setter clears first, so a null or empty list leaves the field empty, and each
        // element is appended in list order.
        codeBuilder.last().appendln("        " + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("        if (val != null && val.size() > 0) {");
        codeBuilder.last().appendln("            for (int i = 0; i < val.size(); i++) {");
        codeBuilder.last().appendln("                pojo()." + fieldAdderToMethodName(field) + "(val.get(i));");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        // Count getter method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        // Count, index, list and iterator accessors are marked JsonIgnore so that the array getter
        // is the only JSON view of the field.
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier + "public int " + fieldGetterMethodName(field) + "Count() {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("    }");

        // At method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getType().getTemplatedJavaTypeName()  + " " + fieldGetterMethodName(field) + "At(final int index) {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "At(index);");
        codeBuilder.last().appendln("    }");

        // Getter method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        writeJsonGetterAnnotations(field, codeBuilder);
        codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        // This flag changes the shape of the getter and of the EmptyIfNull method together; both
        // branches must stay in step or the generated class will not compile or will recurse.
        if(generateArrayGetterEmptyIfNull) {
            codeBuilder.last().appendln("        return "+ fieldGetterMethodName(field) + "EmptyIfNull();");
            codeBuilder.last().appendln("    }");

            // When empty-if-null getters are enabled, the public getter is closed above and this
            // private Core method holds the real null-returning body, so the public getter never
            // returns null while Core still can.
            codeBuilder.last().appendln("    final private " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "Core() {");
        }
        // A count of zero yields null rather than a zero-length array, which is why the
        // EmptyIfNull variant exists; for count 3 an array of length 3 is filled from index 0.
        codeBuilder.last().appendln("        final int count = pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("        if (count > 0) {");
        codeBuilder.last().appendln("            final " + fieldType.getType().getTemplatedJavaTypeName() + "[] val = new " + fieldType.getType().getTemplatedJavaTypeName() + "[count];");
        codeBuilder.last().appendln("            pojo()." + fieldGetterToMethodName(field) + "(val, 0);");
        codeBuilder.last().appendln("            return val;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        else {");
        codeBuilder.last().appendln("            return null;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        // Empty-if-null getter method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "EmptyIfNull() {");
        if(generateArrayGetterEmptyIfNull) {
            // Must call Core rather than the public getter here: with empty-if-null enabled the
            // public getter calls EmptyIfNull, so calling it back would recurse without end.
            codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + fieldGetterMethodName(field) + "Core();");
        }
        else {
            // Without empty-if-null, the public getter returns null for an empty array, so that
            // null is mapped to EMPTY_ARRAY below.
            codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + fieldGetterMethodName(field) + "();");
        }
        	
        // Relies on the element type exposing a static EMPTY_ARRAY constant of the array type.
        codeBuilder.last().appendln("        return val != null ? val : " + fieldType.getType().getTemplatedJavaTypeName() + ".EMPTY_ARRAY;");
        codeBuilder.last().appendln("    }");

        // List getter
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier +"public %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + "> " + fieldGetterMethodName(field) + "List() {");
        codeBuilder.last().appendln("        final %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + "> rc = new %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + ">();");
        // Builds a new list on every call by walking the pojo iterator, so changes to the returned
        // list do not reach the field.
        codeBuilder.last().appendln("        final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> it = pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("        while (it.hasNext()) {");
        codeBuilder.last().appendln("           rc.add(it.next());");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        return rc;");
        codeBuilder.last().appendln("    }");

        // Iterator getter
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier +"public %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> " + fieldGetterMethodName(field) + "Iterator() {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("    }");

        // Optional value acccessors
        writeOptionalGetterMethods(entity, field, codeBuilder);

        // Clearer method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldClearerMethodName(field) + "() {");
        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the user accessor methods for an enumeration field.
     */
    private final void writeUserEnumerationFieldMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
    	final AdmEnumeration fieldType = (AdmEnumeration)(Object)field.getType();
        final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
    	final String finalModifier = fieldAccessorFinalModifier(entity);

    	// Setter method
    	codeBuilder.newCodeSegment();
    	writeDeprecationComment("    ", field, codeBuilder);
    	if(hasInterface)
    		codeBuilder.last().appendln("    @Override");
        writeJsonSetterAnnotations(field, codeBuilder);
    	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldReflectorVarName(field) + ", " + fieldGetterMethodName(field) + "(), val);");
        }
    	codeBuilder.last().appendln("        pojo()." + fieldSetterMethodName(field) + "(val);");
    	codeBuilder.last().appendln("    }");
        
        // Fluent methods
        writeFieldFluentMethods(entity, field, codeBuilder);

    	// Getter method
    	codeBuilder.newCodeSegment();
    	writeDeprecationComment("    ", field, codeBuilder);
    	if(hasInterface)
    		codeBuilder.last().appendln("    @Override");
        writeJsonGetterAnnotations(field, codeBuilder);
    	codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
    	codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "();");
    	codeBuilder.last().appendln("    }");

        // Optional value acccessors
        writeOptionalGetterMethods(entity, field, codeBuilder);

    	// Checker method
    	codeBuilder.newCodeSegment();
    	writeDeprecationComment("    ", field, codeBuilder);
    	if(hasInterface)
    		codeBuilder.last().appendln("    @Override");
    	codeBuilder.last().appendln("    " + finalModifier +"public boolean " + fieldCheckerMethodName(field) + "() {");
    	codeBuilder.last().appendln("        return pojo()." + fieldCheckerMethodName(field) + "();");
    	codeBuilder.last().appendln("    }");

    	// Clearer method
    	codeBuilder.newCodeSegment();
    	writeDeprecationComment("    ", field, codeBuilder);
    	if(hasInterface)
    		codeBuilder.last().appendln("    @Override");
    	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldClearerMethodName(field) + "() {");
    	codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
    	codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the user accessor methods for an entity field.
     */
    private final void writeUserEntityFieldMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
    	final AdmEntity fieldType = (AdmEntity)field.getType();
        final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
    	final String finalModifier = fieldAccessorFinalModifier(entity);
        
        // An entity field takes the delegating path when either the owner or the field's entity
        // type is embedded; only a non-embedded field on a non-embedded owner is stored directly
        // with parent/child tracking.
        if(entity.isEmbedded() || fieldType.isEmbedded()) {
        	// Write special code for embedded entity fields
            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            writeJsonSetterAnnotations(field, codeBuilder);
            codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
            if(!entity.isEmbedded() && entity.isTransactional()) {
            	writeReadOnlyValidator(entity, codeBuilder);
            	
            	// Record updated
                codeBuilder.last().appendln("        recordFieldUpdate(" + fieldReflectorVarName(field) + ", " + fieldGetterMethodName(field) + "(), val);");
            }
            codeBuilder.last().appendln("        pojo()." + fieldSetterMethodName(field) + "(val);");
            codeBuilder.last().appendln("    }");
            
            // Lender method
            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            // The lender variant is generated alongside the setter only on the embedded path and
            // delegates to the pojo's lender of the same name.
            codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldLenderMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName()+" val) {");
            if(!entity.isEmbedded() && entity.isTransactional()) {
            	writeReadOnlyValidator(entity, codeBuilder);
            	
            	// Record updated
                codeBuilder.last().appendln("        recordFieldUpdate(" + fieldReflectorVarName(field) + ", " + fieldGetterMethodName(field) + "(), val);");
            }
            codeBuilder.last().appendln("        pojo()." + fieldLenderMethodName(field) + "(val);");
            codeBuilder.last().appendln("    }");
        	
            // Fluent methods
            writeFieldFluentMethods(entity, field, codeBuilder);

        	// Getter method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            writeJsonGetterAnnotations(field, codeBuilder);
        	codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        	codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "();");
        	codeBuilder.last().appendln("    }");

        	// Getter to method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldGetterToMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " to) {");
        	codeBuilder.last().appendln("        pojo()." + fieldGetterToMethodName(field) + "(to);");
        	codeBuilder.last().appendln("    }");

        	// Taker method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldTakerMethodName(field) + "() {");
        	codeBuilder.last().appendln("        return pojo()." + fieldTakerMethodName(field) + "();");
        	codeBuilder.last().appendln("    }");

            // Optional value acccessors
            writeOptionalGetterMethods(entity, field, codeBuilder);

        	// Checker method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    " + finalModifier +"public boolean " + fieldCheckerMethodName(field) + "() {");
        	codeBuilder.last().appendln("        return pojo()." + fieldCheckerMethodName(field) + "();");
        	codeBuilder.last().appendln("    }");

    		// Clearer method
    		codeBuilder.newCodeSegment();
    		writeDeprecationComment("    ", field, codeBuilder);
    		if(hasInterface)
    			codeBuilder.last().appendln("    @Override");
    		codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldClearerMethodName(field) + "() {");
    		codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
    		codeBuilder.last().appendln("    }");
        }
        else {
        	// Setter method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            writeJsonSetterAnnotations(field, codeBuilder);
        	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        	// Unlike the other setters, the read-only check here is written without testing
        	// whether the entity is transactional.
        	writeReadOnlyValidator(entity, codeBuilder);

        	// Validate new value and update parent / self as needed
            codeBuilder.last().appendln("        if (val != " + fieldGetterMethodName(field) + "()) {");
            // Checked before the old value is touched, so a value that already has another parent
            // is rejected while the field is still intact.
            codeBuilder.last().appendln("            assertSingleParent(val);");

            // Remove old value
            codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + " != null) {");
            codeBuilder.last().appendln("                removeChild(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + ");");
            codeBuilder.last().appendln("                " + fieldValueVarName(field) + ".dispose();");
            codeBuilder.last().appendln("            }");
            
            // Add new value
            codeBuilder.last().appendln("            if (val != null) {");
            // Null is allowed and simply leaves the field without a child, which is how the
            // clearer below works.
            codeBuilder.last().appendln("                addChild(" + fieldFidVarName(field) + ", val);");
            codeBuilder.last().appendln("            }");
            
            // Update the field
            codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = val;");
            codeBuilder.last().appendln("        }");
        	codeBuilder.last().appendln("    }");
            
            // Fluent methods
            writeFieldFluentMethods(entity, field, codeBuilder);

        	// Getter method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            writeJsonGetterAnnotations(field, codeBuilder);
        	codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        	codeBuilder.last().appendln("        return " + fieldValueVarName(field) + ";");
        	codeBuilder.last().appendln("    }");
        	
            // Optional accessors
            writeOptionalGetterMethods(entity, field, codeBuilder);

        	// Checker method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    " + finalModifier +"public boolean " + fieldCheckerMethodName(field) + "() {");
        	// Presence is just a non-null stored value, matching the setter, which stores null to
        	// clear.
        	codeBuilder.last().appendln("        return " + fieldValueVarName(field) + " != null;");
        	codeBuilder.last().appendln("    }");

        	// Clearer method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldClearerMethodName(field) + "() {");
        	// Clearing goes through the setter so that the old child is also detached and
        	// disposed, rather than only nulling the variable.
        	codeBuilder.last().appendln("        " + fieldSetterMethodName(field) + "(null);");
        	codeBuilder.last().appendln("    }");
        }
    }
}
