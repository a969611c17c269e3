package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmSourceCodeBuilder;

/**
 * Generates the source of node classes whose fields are backed by a pojo() object. Each generated
 * accessor forwards to that object after applying the entity's null-element policy and transaction
 * bookkeeping.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {
    /**
     * Writes every accessor for one entity-array field. Each method starts its own code segment
     * via newCodeSegment(), and the lines after it are appended to that segment through last().
     * The generatArrayFieldsEmptyIfNull flag changes how the public getter and its EmptyIfNull
     * variant are wired together.
     */
    private final void writeUserEntityArrayFieldMethods(final AdmEntity entity, final AdmField field, final boolean generatArrayFieldsEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
        final AdmEntityArray fieldType = (AdmEntityArray) field.getType();

        // non-embedded entities, and embedded ones with generated interfaces, implement an
        // interface, so their field methods are flagged with @Override
        final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();

        // This modifier is prefixed to every generated accessor, so all methods for the field
        // share the same finality.
        final String finalModifier = fieldAccessorFinalModifier(entity);

        // Setter
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        writeJsonSetterAnnotations(field, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");            

        // With the Throw policy, the whole array is scanned before anything is cleared or
        // recorded. A null element therefore throws while the field still holds its old contents.
        // Under any other policy, null elements are skipped silently by the copy loop below.
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val != null) {");
            codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
            codeBuilder.last().appendln("                if (val[i] == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value at index '\" + i + \"'\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        
        // Only non-embedded transactional entities check read-only state and record updates. The
        // read-only check is emitted first, so a rejected write records nothing.
        if(!entity.isEmbedded() && entity.isTransactional()) {                
            writeReadOnlyValidator(entity, codeBuilder);

            // The getter is called before the clear on the following lines, so the recorded value
            // is the old contents. Moving this after the clear would record the new or empty state
            // instead.
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        // The setter replaces the contents rather than appending. A null argument leaves the field
        // empty.
        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("        if (val != null) {");
        codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
        codeBuilder.last().appendln("                if (val[i] != null) {");
        codeBuilder.last().appendln("                    pojo()." + fieldAdderToMethodName(field) + "(val[i]);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        // Lender
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldLenderMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");            
            
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val != null) {");
            codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
            codeBuilder.last().appendln("                if (val[i] == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value at index '\" + i + \"'\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
                
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("        if (val != null) {");
        codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
        codeBuilder.last().appendln("                if (val[i] != null) {");
        // Same as the setter, but elements go through the lender path instead of the adder, so
        // ownership handling is left to the pojo's lender method.
        codeBuilder.last().appendln("                    pojo()." + fieldLenderToMethodName(field) + "(val[i]);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        
        // Setter from Iterator
        codeBuilder.newCodeSegment();

        writeDeprecationComment("    ", field, codeBuilder);
        
        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        // The iterator overload is hidden from Jackson, so JSON binding uses only the array
        // setter, which carries the JSON setter annotations.
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");            
            
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            // The null check walks the iterator to its end. The copy step below calls toFirst()
            // again to rewind, so both passes see every element. Removing either rewind would make
            // the copy see nothing.
            codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
            codeBuilder.last().appendln("            int i = 0;");
            codeBuilder.last().appendln("            while (val.hasNext()) {");
            codeBuilder.last().appendln("                if (val.next() == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {                
            writeReadOnlyValidator(entity, codeBuilder);
                
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        // A null or empty iterator leaves the field cleared, matching the array setter's handling
        // of a null array.
        codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
        codeBuilder.last().appendln("            while (val.hasNext()) {");
        codeBuilder.last().appendln("                final " + fieldType.getType().getTemplatedJavaTypeName() + " v = val.next();");
        codeBuilder.last().appendln("                if (v != null) {");
        codeBuilder.last().appendln("                    pojo()." + fieldAdderToMethodName(field) + "(v);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        // Lender From Iterator
        codeBuilder.newCodeSegment();

        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        // This is the iterator form of the lender. It shares the rewind-then-scan behaviour of the
        // iterator setter above.
        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldLenderMethodName(field) + "From(final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");            
            
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
            codeBuilder.last().appendln("            int i = 0;");
            codeBuilder.last().appendln("            while (val.hasNext()) {");
            codeBuilder.last().appendln("                if (val.next() == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
    
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
            
        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
        codeBuilder.last().appendln("            while(val.hasNext()) {");
        codeBuilder.last().appendln("                final " + fieldType.getType().getTemplatedJavaTypeName() + " v = val.next();");
        codeBuilder.last().appendln("                if (v != null) {");
        codeBuilder.last().appendln("                    pojo()." + fieldLenderToMethodName(field) + "(v);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        
        // Add To.
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        writeJsonSetterAnnotations(field, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldAdderMethodName(field) + "(final " + fieldType.getType().getTemplatedJavaTypeName() + " val) {");            
            
        // The single-element adders reject only a null argument under Throw. Under other policies
        // the value is passed to the pojo unchanged, nulls included.
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val == null) {");
            codeBuilder.last().appendln("            throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
            
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        codeBuilder.last().appendln("        pojo()." + fieldAdderToMethodName(field) + "(val);");
        codeBuilder.last().appendln("    }");

        // Lend.
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        writeJsonSetterAnnotations(field, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldLenderMethodName(field) + "(final " + fieldType.getType().getTemplatedJavaTypeName() + " val) {");            
            
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val == null) {");
            codeBuilder.last().appendln("            throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
            
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        codeBuilder.last().appendln("        pojo()." + fieldLenderToMethodName(field) + "(val);");
        codeBuilder.last().appendln("    }");
        
        // Fluent variants are written between the mutators and the getters, so they share the same
        // output ordering.
        writeFieldFluentMethods(entity, field, codeBuilder);

        // Getter
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");
        
        writeJsonGetterAnnotations(field, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        
        // When the flag is set, the public getter never returns null: it delegates to EmptyIfNull.
        // The array-building body that follows then becomes a private Core method, because the
        // header on the next lines closes the getter and opens Core.
        if(generatArrayFieldsEmptyIfNull) {
            codeBuilder.last().appendln("        return " + fieldGetterMethodName(field) + "EmptyIfNull();");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    final private " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "Core() {");
        }

        // A new array is built on each call from the pojo's count and iterator, so changing the
        // returned array does not change the field. A count of 0 yields null rather than an empty
        // array. For example, a count of 3 allocates a 3-element array and copies three iterator
        // steps.
        codeBuilder.last().appendln("        final int count = pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("        if (count > 0) {");
        codeBuilder.last().appendln("            final " + fieldType.getTemplatedJavaTypeName() + " val = new " + fieldType.getType().getTemplatedJavaTypeName() + "[count];");
        codeBuilder.last().appendln("            final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> iterator = pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("            for (int i = 0 ; i < count ; i++) {");
        codeBuilder.last().appendln("                val[i] = iterator.next();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return val;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        else {");
        codeBuilder.last().appendln("            return null;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        
        // Empty If Null getter
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "EmptyIfNull() {");
        
        // EmptyIfNull must read Core, not the public getter. The getter delegates back to
        // EmptyIfNull when the flag is set, so calling it here would recurse without end.
        if(generatArrayFieldsEmptyIfNull) {
            codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + fieldGetterMethodName(field) + "Core();");
        }
        else {
            codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + fieldGetterMethodName(field) + "();");
        }

        // Null, which means a count of 0, maps to the element type's shared EMPTY_ARRAY constant
        // instead of a new allocation.
        codeBuilder.last().appendln("        return val != null ? val : " + fieldType.getType().getTemplatedJavaTypeName() + ".EMPTY_ARRAY;");
        codeBuilder.last().appendln("    }");
        
        // Count getter
        codeBuilder.newCodeSegment();

        writeDeprecationComment("    ", field, codeBuilder);
            
        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public int " + fieldGetterMethodName(field) + "Count() {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("    }");
        
        // AtIndex getter
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getType().getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "At(final int index) {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "At(index);");
        codeBuilder.last().appendln("    }");
        
        // Iterator getter
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> " + fieldGetterMethodName(field) + "Iterator() {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("    }");
        
        // Take
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        // Take copies the elements just like the getter, but it also acquires each one. The caller
        // then owns a reference to every element in the returned array. It returns null when the
        // field is empty, and it does not clear the field.
        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + fieldTakerMethodName(field) + "() {");
        codeBuilder.last().appendln("        final int count = pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("        if (count > 0) {");
        codeBuilder.last().appendln("            final " + fieldType.getTemplatedJavaTypeName() + " val = new " + fieldType.getType().getTemplatedJavaTypeName() + "[count];");
        codeBuilder.last().appendln("            final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> iterator = pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("            for (int i = 0 ; i < count ; i++) {");
        // acquire() is called on each element as it is stored, so every returned element has been
        // acquired exactly once per call.
        codeBuilder.last().appendln("                (val[i] = iterator.next()).acquire();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return val;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        else {");
        codeBuilder.last().appendln("            return null;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        
        // Optional getter wrappers
        codeBuilder.newCodeSegment();
        // The optional getter wrappers are given their own segment and are generated by a shared
        // helper rather than inline here.
        writeOptionalGetterMethods(entity, field, codeBuilder);

        // Clearer
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);
        
        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        // The clearer forwards straight to the pojo, without the read-only check or the
        // recordFieldUpdate call that the mutators above emit.
        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldClearerMethodName(field) + "() {");            
        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("    }");
    }

}
