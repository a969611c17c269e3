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
import com.prilavia.adm.AdmString;
import com.prilavia.adm.AdmType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class QuarkAdmNodeGenerator extends AdmGenerator {
	

	private final void writeUserCollectionFieldMethods(
			AdmEntity entity, 
			AdmField field, 
			AdmSourceCodeBuilder codeBuilder) {
		AdmCollection fieldType = (AdmCollection)field.getType();
		String finalModifier = fieldAccessorFinalModifier(entity);
	
		// build setter 
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		codeBuilder.last().appendln("    "+finalModifier+"private void "+fieldSetterMethodName(field)+"("+fieldType.getTemplatedJavaTypeName()+" val) {");
		// The generated setter accepts a collection only once. A second set without a clear
		// throws, so the child registered under this fid is never silently replaced.
		codeBuilder.last().appendln("        if ("+fieldValueVarName(field)+" != null) {");
		codeBuilder.last().appendln("            throw new IllegalStateException(\"attempt to set an already set collection field\");");
		codeBuilder.last().appendln("        }");
		// The value is assigned and registered as a child in a single expression, so the field and
		// the child list change together.
		codeBuilder.last().appendln("        addChild(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + " = val);");
		codeBuilder.last().appendln("    }");

		// build getter 
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		codeBuilder.last().appendln("    "+finalModifier+"public "+fieldType.getTemplatedJavaTypeName()+" "+fieldGetterMethodName(field)+"() {");
		// The generated getter creates the collection lazily on first access through the setter.
		// This means a read can add a child node.
		codeBuilder.last().appendln("        if ("+fieldValueVarName(field)+" == null) {");
		codeBuilder.last().appendln("            "+fieldSetterMethodName(field)+"("+fieldType.getTemplatedJavaTypeName()+".create());");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        return "+fieldValueVarName(field)+";");
		codeBuilder.last().appendln("    }");

		// build clearer 
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		codeBuilder.last().appendln("    "+finalModifier+"private void "+fieldClearerMethodName(field)+"() {");
		codeBuilder.last().appendln("        if ("+fieldValueVarName(field)+" != null) {");
		// The generated clearer detaches the child before nulling the field, so the setter can be
		// used again afterwards.
		codeBuilder.last().appendln("            removeChild(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + ");");
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+" = null;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeUserFieldMethods(
			AdmEntity entity, 
			AdmField field, 
			boolean generatArrayFieldsEmptyIfNull,
			AdmSourceCodeBuilder codeBuilder) {
		AdmType fieldType = field.getType();
		
		// separator
		codeBuilder.last().appendln();
		codeBuilder.last().appendln("    // -----'"+field.getName()+"' -----");

		// generate field id methods
		writeFieldIdMethods(entity, field, codeBuilder);
		
		if (fieldType instanceof AdmPrimitive) {
		
			writeUserPrimitiveFieldMethods(entity, field, codeBuilder);
			
		} else if (fieldType instanceof AdmArray) {
		
			if (fieldType instanceof AdmPrimitiveArray) {
				writeUserPrimitiveArrayFieldMethods(entity, field, generatArrayFieldsEmptyIfNull, codeBuilder);
			} else if (fieldType instanceof AdmEntityArray) {
				writeUserEntityArrayFieldMethods(entity, field, generatArrayFieldsEmptyIfNull, codeBuilder);
			} else if (fieldType instanceof AdmEnumerationArray) {
				writeUserEnumerationArrayFieldMethods(entity, field, generatArrayFieldsEmptyIfNull, codeBuilder);
			}
			
		} else if (fieldType instanceof AdmEnumeration) {
			
			writeUserEnumerationFieldMethods(entity, field, codeBuilder);
			
		} else if (fieldType instanceof AdmEntity) {
	
			writeUserEntityFieldMethods(entity, field, codeBuilder);	
			
		} else if (fieldType instanceof AdmCollection) {
			
			writeUserCollectionFieldMethods(entity, field, codeBuilder);
					
		} else {
			
			// Every field type must match one of the branches above. An array type that is none of
			// the three array kinds falls through silently and emits no accessors.
			throw new IllegalArgumentException("unknown field type '"+fieldType.getTemplatedJavaTypeName()+"' (class="+fieldType.getClass().getName()+")");
		}
		
		// separator
        codeBuilder.last().appendln("    // -----'"+field.getName()+"' -----");
	}
	
	private final void writeFieldMethods(
			AdmEntity entity, 
			List<AdmField> fields, 
			Map<Short, AdmFieldBlock> blocks,
			boolean generatArrayFieldsEmptyIfNull,
			AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- field getter/setter methods -----");
		
		writeContainedEntityCollectionElementMethods(entity, codeBuilder);
		
		// Methods for field blocks are written before plain field methods. The emitted member
		// order follows this loop order.
		for (AdmFieldBlock block : blocks.values()) {
			for (AdmField field : block.fields()) {
				writeUserFieldBlockMethods(entity, block, field, generatArrayFieldsEmptyIfNull, codeBuilder);
			}
		}
		
		for (AdmField field : fields) {
			writeUserFieldMethods(entity, field, generatArrayFieldsEmptyIfNull, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- field getter/setter methods -----");
	}

	private final void writePoolingMethods(
			AdmEntity entity,
			AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
	
		codeBuilder.last().appendln("    // ----- pooling related methods -----");
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public "+entity.getName()+" init() {");
		codeBuilder.last().appendln("        reset();");		
		if (entity.isEmbedded()) {
			// Embedded entities start at an ownership count of 1 after init(), so the first
			// dispose() returns them to the pool.
			codeBuilder.last().appendln("        _ownershipCount.set(1);");		
		} else if (entity.containedInSet().size() > 0) {
			// Entities that can sit in a set get their fid reset on init, so a pooled instance
			// does not carry the previous owner's id.
			codeBuilder.last().appendln("        fid = 0l;");
		}
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
		
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public "+entity.getName()+" setPool(final %{com.prilavia.util.UtlPool}<"+entity.getName()+"> pool) {");
		codeBuilder.last().appendln("        _pool = pool;");
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public %{com.prilavia.util.UtlPool}<"+entity.getName()+"> getPool() {");
		codeBuilder.last().appendln("        return _pool;");
		codeBuilder.last().appendln("    }");
		
		if (entity.isEmbedded()) {
			codeBuilder.last().appendln("    final public "+entity.getName()+" acquire() {");
			codeBuilder.last().appendln("        final int val = _ownershipCount.incrementAndGet();");
			// The generated acquire() treats a count that is still at or below 1 after
			// incrementing as reuse of a disposed entity. init() sets the count to 1, so a live
			// entity moves to 2 or more. Without a pool the check is skipped.
			codeBuilder.last().appendln("        if (val <= 1 && _pool != null) {");
			codeBuilder.last().appendln("            throw new IllegalStateException(\"attempt to acquire an already disposed entity\");");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        return this;");
			codeBuilder.last().appendln("    }");
			
			codeBuilder.last().appendln("    final public int getOwnershipCount() {");
			codeBuilder.last().appendln("        return _ownershipCount.get();");
			codeBuilder.last().appendln("    }");

			codeBuilder.last().appendln("    final public void dispose(final boolean freeBackingStorage) {");
			codeBuilder.last().appendln("        final int val = _ownershipCount.decrementAndGet();");		
			// The generated dispose() throws on a count below zero only when the entity is pooled.
			// An unpooled entity can go negative silently.
			codeBuilder.last().appendln("        if (val < 0 && _pool != null) {");
			codeBuilder.last().appendln("            throw new IllegalStateException(\"attempt to dispose an already disposed entity\");");
			codeBuilder.last().appendln("        }");
			// Only the release that brings the count to exactly zero returns the entity to the
			// pool. "created" is reset before put() so that a reused instance does not look
			// created. Backing storage is freed only on request.
			codeBuilder.last().appendln("        if (val == 0 && _pool != null) {");
			codeBuilder.last().appendln("            created = false;");
			codeBuilder.last().appendln("            if (freeBackingStorage) clear(true);");
			codeBuilder.last().appendln("            _pool.put(this);");
			codeBuilder.last().appendln("            _memstats.onEntityDisposed("+entity.getFullName()+".class, MemoryStats.EntityType."+getMemoryStatsEntityType(entity)+", true);");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
			codeBuilder.last().appendln("    final public void dispose() {");
			codeBuilder.last().appendln("        dispose(false);");
			codeBuilder.last().appendln("    }");
		} 
	    codeBuilder.last().appendln("    // ----- pooling related methods -----");
	}
	
	private final void writeFinalizeMethod(
			AdmEntity entity,
			AdmSourceCodeBuilder codeBuilder) {
		if (generateFinalizerMethods(entity)) {
			codeBuilder.newCodeSegment();
			codeBuilder.last().appendln("    @Override");
		    codeBuilder.last().appendln("    final public void finalize() {");
		    // With IOBuffer backing storage, the finalizer only records the buffer's capacity in
		    // memstats and does not dispose it. Otherwise it disposes the serialized buffer.
		    if (useIOBufferAsBackingStorage(entity)) {
		    	codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
		    	codeBuilder.last().appendln("            _memstats.onEntityDataDisposed("+entity.getFullName()+".class, MemoryStats.EntityType."+getMemoryStatsEntityType(entity)+", _serializedBuffer.getCapacity(), false);");
		    	codeBuilder.last().appendln("        }");
		    } else {
		        codeBuilder.last().appendln("        disposeSerializedBuffer(true);");
		    }
		    // In the generated finalizer, a zero ownership count means the entity was disposed
		    // properly. Any other count is reported as a leak.
		    codeBuilder.last().appendln("        if (getOwnershipCount() == 0) {");
		    codeBuilder.last().appendln("            _memstats.onEntityLeaked("+entity.getFullName()+".class, MemoryStats.EntityType."+getMemoryStatsEntityType(entity)+");");
		    codeBuilder.last().appendln("        }");
		    codeBuilder.last().appendln("        else {");
		    codeBuilder.last().appendln("            _memstats.onEntityDisposed("+entity.getFullName()+".class, MemoryStats.EntityType."+getMemoryStatsEntityType(entity)+", false);");
		    codeBuilder.last().appendln("        }");
		    codeBuilder.last().appendln("    }");
		}
	}
	
	final void generateClass(AdmEntity entity, String encodingType, boolean generateArrayGetterEmptyIfNull, AdmSourceCodeBuilder codeBuilder) throws Exception {
		
		// get necessary collections
        List<AdmField> allfields = prepareFieldList(entity);
        // A separate copy is used so the lists passed to block preparation and writers can differ
        // from "allfields", which the POJO, fid and reflector writers receive.
        List<AdmField> fields = new ArrayList<>();
        fields.addAll(allfields);

        Map<Short, AdmFieldBlock> blocks = prepareFieldBlocks(fields);
                
        // init code segment
        codeBuilder.last().appendln("");

        // class declaration
		writeClassDeclaration(entity, encodingType, fields, codeBuilder);
        codeBuilder.last().appendln("");

        // pool factories
        writePoolFactoriesClassDeclarations(entity, codeBuilder);
        codeBuilder.last().appendln("");
				
        // block serializers
		writeBlockSerializerClassDeclarations(entity, blocks, codeBuilder);
		codeBuilder.last().appendln("");
		
		// serializer
		writeSerializerClassDeclaration(entity, fields, blocks, codeBuilder);
		
        // block deserializers
		writeBlockDeserializerClassDeclarations(entity, blocks, codeBuilder);
        codeBuilder.last().appendln("");
        writeEnumerationArrayDeserializerClassDeclarations(entity, fields, codeBuilder);
        codeBuilder.last().appendln("");
		writeDeserializerClassDeclaration(entity, fields, blocks, codeBuilder);
        codeBuilder.last().appendln("");
        
        // pojo class
		writePojoClassDeclaration(entity, allfields, fields, blocks, codeBuilder);
		
		// fid variables
		String last_fid = null;
		// Fid declarations are emitted only for non-embedded entities that hold children, can be
		// held in a set, or are transactional. "last_fid" stays null otherwise and is passed on to
		// the node-method writer.
		if (!entity.isEmbedded() && (entity.containsChildren() || !entity.containedInSet().isEmpty() || entity.isTransactional())) {
			codeBuilder.last().appendln("");
			last_fid = writeFieldFidDeclarations(entity, allfields, codeBuilder);
		}

		// field reflector variables
        codeBuilder.last().appendln("");
        writeFieldReflectorDeclarations(entity, blocks, fields, codeBuilder);

		// memory tuning variables
        codeBuilder.last().appendln("");
        writeMemoryTuningVariableDeclarations(entity, codeBuilder);
        
        // memstats
        codeBuilder.last().appendln("");
		writeMemoryStatsVariableDeclarations(codeBuilder);
		
		// pooling related variable declarations
        codeBuilder.last().appendln("");
        writePoolingDeclarations(entity, codeBuilder);
        
        // backing buffer variable declaration
        codeBuilder.last().appendln("");
        writeBackingBufferDeclaration(entity, codeBuilder);

        // serializer declarations
        codeBuilder.last().appendln("");
        writeSerializerDeserializerPojoDeclaration(codeBuilder);
        
        // read only flag for embedded entities
        if (entity.isEmbedded()) {
	        codeBuilder.last().appendln("");
        	writeReadOnlyFieldDeclaration(entity, codeBuilder);

	        codeBuilder.last().appendln("");
        	writeCreatedFieldDeclaration(entity, codeBuilder);
        }

        // empty  entity array
        codeBuilder.last().appendln("");
        writeEmptyEntityArrayDeclaration(entity, codeBuilder);
        
        // children array
        codeBuilder.last().appendln("");
        writeChildrenNodeVariableDeclaration(entity, fields, codeBuilder);
        
		// constructors
        codeBuilder.last().appendln("");
        writeConstructors(entity, codeBuilder);

		// accessors for message types
        if (entity.isMessage()) {
	        codeBuilder.last().appendln("");
        	writeGlobalTypeAccessorMethods(entity, codeBuilder);
        }

		// serializer/deserializer/pojo accessor methods
        codeBuilder.last().appendln("");
        writeBufferSerializerDeserializerPojoAccessorMethods(entity, codeBuilder);
        
		// content clearer and memory conservation methods
        codeBuilder.last().appendln("");
        writeContentClearerAndMemoryConservationMethods(entity, codeBuilder);

        // serialization related methods
        codeBuilder.last().appendln("");
        writeCoreSerializationDeserializationMethods(entity, codeBuilder);

        // message serialization
        codeBuilder.last().appendln("");
        if (!entity.isEmbedded()) {
	        writeMessageViewSerializerMethods(entity, codeBuilder);
        }
        
        // message reflector methods
        if (isMessageReflectorImpl(entity)) {
	        codeBuilder.last().appendln("");
        	writeRogMessageReflectorMethods(entity, allfields, codeBuilder);
        }

        // istoreobject methods
        if (!entity.isEmbedded()) {
	        codeBuilder.last().appendln("");
        	writeImplementedIStoreObjectMethods(entity, fields, entity.isTransactional(), codeBuilder);
        }
		
		// overriden node methods
        if (!entity.isEmbedded()) {
	        codeBuilder.last().appendln("");
        	writeOverridenRogNodeMethods(entity, fields, codeBuilder, last_fid);
        	
            // overriden container methods
            if (entity.isRoot() || entity.containsChildren()) {
    	        codeBuilder.last().appendln("");
            	writeOverridenRogContainerNodeMethods(entity, fields, codeBuilder);
            }
        } else {
        	// Embedded entities get a read-only setter instead of node and container overrides.
        	writeSetAsReadOnlyMethod(entity, codeBuilder);
        }
        
        // pojoshadow methods
        if (entity.isPojoShadow()) {
	        codeBuilder.last().appendln("");
        	writeImplementedIRogPojoShadowNodeMethods(entity, codeBuilder);
        }

        // field methods
        codeBuilder.last().appendln("");
        writeFieldMethods(entity, fields, blocks, generateArrayGetterEmptyIfNull, codeBuilder);
        
		// reflector methods
        codeBuilder.last().appendln("");
        writeFieldReflectorGetters(entity, codeBuilder);
        
        // idxmappable methods
        codeBuilder.last().appendln("");
        writeImplementedIdxMappableMethods(entity, codeBuilder);
        
		// pooling support methods
        codeBuilder.last().appendln("");
        writePoolingMethods(entity, codeBuilder);

        // clone
        if (entity.isEmbedded()) {
	        codeBuilder.last().appendln("");
        	writeCloneMethod(entity, fields, codeBuilder);
        }
        
        // to json 
        if (!entity.isEmbedded()) {
    	   	codeBuilder.last().appendln("");
        	writeToJsonStringMethod(codeBuilder);
        }

        // custom validation
        writeValidatorMethods(entity, fields, codeBuilder);
        
        // to string
        codeBuilder.last().appendln("");
        writeToStringMethod(fields, !entity.isEmbedded(), codeBuilder);
        
        // finalize
        codeBuilder.last().appendln("");
        writeFinalizeMethod(entity, codeBuilder);

        // finish
        codeBuilder.last().appendln("}");
	}
	
	final void generateClass(AdmCollection collection, String encodingType, AdmSourceCodeBuilder codeBuilder) throws Exception {
		
        // prep collections
        List<AdmField> fields = new ArrayList<>();

        // init code segment
        codeBuilder.last().appendln("");

        // class declaration
        writeClassDeclaration(collection, encodingType, codeBuilder);        

        // deserializer and key reader
        switch(collection.getType()) {
        // List and Queue collections have no keys, so they get no key deserializer and no
        // parent-map overrides.
        case List: 
        case Queue: {
        	// Do nothing
        	break;
        }
        default: {
	        writeKeyDeserializerClassDeclaration(collection, codeBuilder);
	        codeBuilder.last().appendln("");
	        writeKeyDeserializerVariableDeclaration(collection, codeBuilder);
	        codeBuilder.last().appendln("");
	        break;
        }
		}
		
		// memstats
		writeMemoryStatsVariableDeclarations(codeBuilder);
		
        // constructors
        codeBuilder.last().appendln("");
        writeConstructors(collection, codeBuilder);
        
        switch(collection.getType()) {
        case List: 
        case Queue: {
        	// Do nothing
        	break;
        }
        default: { 
		    // overriden methods
		    codeBuilder.last().appendln("");
		    writeOverridenParentMapClassMethods(collection, codeBuilder);
        }
		}

        // accessor methods
        codeBuilder.last().appendln("");
        writeDelegatedKeyAccessorMethods(collection, codeBuilder);
        
        // istoreobject methods
        codeBuilder.last().appendln("");
        writeImplementedIStoreObjectMethods(collection, fields, true, codeBuilder);
        
        // to json 
        codeBuilder.last().appendln("");
        writeToJsonStringMethod(codeBuilder);

        // to string
        codeBuilder.last().appendln("");
        writeToStringMethod(fields, true, codeBuilder);
	}
	
	
	protected final short maxFieldId() {
		// Field ids are capped at a quarter of the short range: Short.MAX_VALUE is 32767, so the
		// cap is 8191 after integer division.
		return Short.MAX_VALUE/4;
	}

	@Override
	protected final void writeIRogStringMapElementMethods(AdmEntity entity, AdmSourceCodeBuilder codeBuilder) {
        super.writeIRogStringMapElementMethods(entity, codeBuilder);

        // Get the key field variable name
        AdmField keyField = entity.findKey(AdmString.class);
        // If the entity declares no string key field, the key accessors use the name "xRogStrKey".
        String keyFieldName = keyField != null? keyField.getName() : "xRogStrKey";
        String keyFieldVariableName = fieldCollectionKeyVarName(keyFieldName);

		// declare key as a field
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final private %{com.prilavia.lang.XString} "+keyFieldVariableName+" = %{com.prilavia.lang.XString}.create();");

    	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void cacheXStringMapKeyFrom(final %{com.prilavia.lang.XStringDeserializer} keyContents) {");
        codeBuilder.last().appendln("        keyContents.getTo("+keyFieldVariableName+");");
        codeBuilder.last().appendln("    }");
    	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void setXStringMapKey(final %{com.prilavia.lang.XString} key) {");
        // Each key setter clears the cached XString before writing through to the POJO, so the
        // next getXStringMapKey() reloads the new value.
        codeBuilder.last().appendln("        "+keyFieldVariableName+".clear(false);");
        codeBuilder.last().appendln("        pojo()."+fieldSetterFromMethodName(keyFieldName)+"(key);");
        codeBuilder.last().appendln("    }");
    	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void setXStringMapKey(final %{java.lang.CharSequence} key) {");
        codeBuilder.last().appendln("        "+keyFieldVariableName+".clear(false);");
        codeBuilder.last().appendln("        pojo()."+fieldSetterFromMethodName(keyFieldName)+"(key);");
        codeBuilder.last().appendln("    }");
    	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void setXStringMapKey(final String key) {");
        codeBuilder.last().appendln("        "+keyFieldVariableName+".clear(false);");
        codeBuilder.last().appendln("        pojo()."+fieldSetterFromMethodName(keyFieldName)+"(key);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public %{com.prilavia.lang.XString} getXStringMapKey() {");
        // The getter copies the key from the POJO only when the cache is empty. It returns the
        // cached instance, not a copy.
        codeBuilder.last().appendln("        if (!"+keyFieldVariableName+".hasValue()) {");
        codeBuilder.last().appendln("           "+keyFieldVariableName+".setFrom(pojo()."+fieldGetterMethodName(keyFieldName)+"());");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        return "+keyFieldVariableName+";");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    final private void clearXStringMapKey(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("        "+keyFieldVariableName+".clear(freeBackingStorage);");
    	codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void clearXStringMapKey() {");
        codeBuilder.last().appendln("        clearXStringMapKey(false);");
    	codeBuilder.last().appendln("    }");
	}
}
