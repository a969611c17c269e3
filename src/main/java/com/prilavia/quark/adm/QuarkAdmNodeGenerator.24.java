package com.prilavia.quark.adm;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmScopedType;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;
import java.util.Iterator;
import java.util.List;

final class QuarkAdmNodeGenerator extends AdmGenerator {

	//-------------------------------------------------------------
	// Overriden rog node methods
	//-------------------------------------------------------------

    private final void writeSetAsReadOnlyMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        // Only non-embedded entities inherit setAsReadOnly, so only they get @Override and a super
        // call; embedded ones set their own readOnly flag instead.
        if (!((AdmEntity)type).isEmbedded()) {
	        codeBuilder.last().appendln("    @Override");
        } else {      
	        codeBuilder.last().appendln("    // ----- read only method -----");
        }
        codeBuilder.last().appendln("    final public void setAsReadOnly() {");
        if (!((AdmEntity)type).isEmbedded()) {
            codeBuilder.last().appendln("        super.setAsReadOnly();");
        } else {
            codeBuilder.last().appendln("        readOnly = true;");
        }
        // The pojo copy is made read only too, so both representations reject changes.
        codeBuilder.last().appendln("        if (_pojo != null) {");
        codeBuilder.last().appendln("            _pojo.setAsReadOnly();");
        codeBuilder.last().appendln("        }");
        // For embedded entities a closing marker comment is emitted just before the method's
        // closing brace, so the method sits between the two markers.
        if (((AdmEntity)type).isEmbedded()) {
	        codeBuilder.last().appendln("    // ----- read only method -----");
        }
        codeBuilder.last().appendln("    }");
    }
    
    private final void writeSaveMemoryMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public void saveMemory() {");
        // The generated saveMemory downgrades SerializedAndPojo to OnlySerialized and passes any
        // other storage policy through unchanged.
        codeBuilder.last().appendln("        conserveMemory(_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.SerializedAndPojo ? %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlySerialized : _storagePolicy);");
		codeBuilder.last().appendln("    }");
	}
    
    private final void writeDisposeMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    public int dispose(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("        final int count = super.dispose();");
        // In the generated dispose, a negative count is an error only for pooled entities;
        // unpooled ones return the negative count without throwing.
        codeBuilder.last().appendln("        if (count < 0 && _pool != null) {");
        codeBuilder.last().appendln("            throw new IllegalStateException(\"attempt to dispose an already disposed entity\");");
        codeBuilder.last().appendln("        }");
        // Child fields are cleared and the entity is returned to its pool only when the count
        // reaches exactly zero, so a positive count leaves the entity intact.
        codeBuilder.last().appendln("        if (count == 0) {");
        for (AdmField field : fields) {
            final AdmType fieldType = field.getType();
            // Only non-embedded entity fields and collection fields are child nodes; embedded
            // entities and plain values are skipped here and in every container method below.
            if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
                codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
            }
        }
        // The generated code checks freeBackingStorage before the pool put, so storage is cleared
        // before the entity is returned to the pool.
        codeBuilder.last().appendln("            if (freeBackingStorage) clear(_conserveMemory, true);");
        codeBuilder.last().appendln("            if (_pool != null) {");
        codeBuilder.last().appendln("                _pool.put(this);");
        codeBuilder.last().appendln("                _memstats.onEntityDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", true);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        return count;");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    public int dispose() {");
        // The no-argument dispose keeps backing storage, leaving freeing it to callers that pass
        // true.
        codeBuilder.last().appendln("        return dispose(false);");
        codeBuilder.last().appendln("    }");
    }

    private final void writeUndisposeMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    public void undispose(final %{com.eaio.uuid.UUID} id) {");
        codeBuilder.last().appendln("        super.undispose(id);");
        // Undispose reports a new allocation to the memory stats, mirroring the disposal report
        // that dispose makes when it returns an entity to its pool.
        codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", true);");
        codeBuilder.last().appendln("    }");
    }
	
	private final void writeOverridenRogNodeMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder, final String last_fid) {
		// writing methods
		codeBuilder.last().appendln("    // ----- RogNode methods -----");
		writeGetLastFidMethod(codeBuilder, last_fid);
		// Embedded entities get no visitFields override; every other RogNode method is written for
		// both kinds.
		if (!entity.isEmbedded()) {
			writeVisitFieldsMethod(fields, codeBuilder);
		}
		writeSetAsReadOnlyMethod(entity, codeBuilder);
		writeSaveMemoryMethod(entity, codeBuilder);
		writeDisposeMethod(entity, fields, codeBuilder);
		writeUndisposeMethod(entity, codeBuilder);
		codeBuilder.last().appendln("    // ----- RogNode methods -----");
	}

	
	//-------------------------------------------------------------
	// Overriden rog container node methods
	//-------------------------------------------------------------
	
	private final void writeAddChildrenToStoreMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        // Deprecated child fields are referenced by the generated body, so warnings are suppressed
        // to keep generated sources compiling cleanly.
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		// The annotations are written before newCodeSegment, so they land in the preceding
		// segment; they must stay directly in front of the method header in the final output.
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final protected void addChildrenToStore() {");
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				codeBuilder.last().appendln("        if (" + fieldValueVarName(field) + " != null) addNodeToStore(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + ");");
			}
		}
		codeBuilder.last().appendln("    }");
	}

	private final void writeRemoveChildrenFromStoreMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final protected void removeChildrenFromStore() {");
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				codeBuilder.last().appendln("        if (" + fieldValueVarName(field) + " != null) removeNodeFromStore(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + ");");
			}
		}
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeAddChildMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void addChild(final %{com.prilavia.rog.IRogNode} node) {");
		boolean first = true;
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				// Each later branch is chained with else, so when a node matches several field
				// types only the first field in list order receives it.
				codeBuilder.last().appendln("        " + (first ? "" : "else ") + "if (node instanceof " + fieldType.getTemplatedJavaTypeName() + ") {");
				codeBuilder.last().appendln("            " + fieldSetterMethodName(field) + "((" + fieldType.getTemplatedJavaTypeName() + ")node);");
				codeBuilder.last().appendln("        }");
				first = false;
			}
		}
		// first still true means no field qualified as a child, so the generated method is a bare
		// throw with no dangling else.
		if (first) {
			codeBuilder.last().appendln("        throw new IllegalArgumentException(\"node '\" + node + \"' is not a child of this object\");");
		} else {
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            throw new IllegalArgumentException(\"node '\" + node + \"' is not a child of this object\");");
			codeBuilder.last().appendln("        }");
		}
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeRemoveChildMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void removeChild(final %{com.prilavia.rog.IRogNode} node) {");
		boolean first = true;
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				codeBuilder.last().appendln("        " + (first ? "" : "else ") + "if (node instanceof " + fieldType.getTemplatedJavaTypeName() + ") {");
				// Removal clears the first field whose type matches the node; it does not compare
				// the node with the value currently held.
				codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
				codeBuilder.last().appendln("        }");
				first = false;
			}
		}
		if (first) {
			codeBuilder.last().appendln("        throw new IllegalArgumentException(\"node '\" + node + \"' is not a child of this object\");");
		} else {
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            throw new IllegalArgumentException(\"node '\" + node + \"' is not a child of this object\");");
			codeBuilder.last().appendln("        }");
		}
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeGetNumChildrenMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public int getNumChildren() {");
		int count = 0;
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				count++;
			}
		}
		// The count is fixed at generation time from the field list and does not depend on which
		// child fields are null at run time.
		codeBuilder.last().appendln("        return " + count + ";");
		codeBuilder.last().appendln("    }");
	}
		
	protected final void writeOverridenRogContainerNodeMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
		// writing methods
		codeBuilder.last().appendln("    // ----- RogContainerNode methods -----");
		writeAddChildrenToStoreMethod(entity, fields, codeBuilder);
		writeRemoveChildrenFromStoreMethod(entity, fields, codeBuilder);
		writeAddChildMethod(entity, fields, codeBuilder);
		writeRemoveChildMethod(entity, fields, codeBuilder);
		writeGetNumChildrenMethod(entity, fields, codeBuilder);
		codeBuilder.last().appendln("    // ----- RogContainerNode methods -----");
	}
	
	
}
