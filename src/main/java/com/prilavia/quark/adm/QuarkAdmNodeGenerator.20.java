package com.prilavia.quark.adm;
import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;
import java.util.Iterator;
import java.util.List;

final class QuarkAdmNodeGenerator extends AdmGenerator {

    /**
     * The memory tuning fields are appended to the current segment without starting a new one, so
     * they join whatever segment precedes them.
     */
    private final void writeMemoryTuningVariableDeclarations(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- memory tuning related variables -----");
        codeBuilder.last().appendln(
            "    final private static boolean _conserveMemory = %{com.prilavia.config.Config}.conserveMemory();"
        );
        // The per-class key "nv.tuning.memory.<class>.freeBackingStorageOnClear" takes precedence.
        // The global key is used next, and if neither is set the value falls back to
        // conserveMemory.
        codeBuilder.last().appendln(
            "    final private static boolean _freeBackingStorageOnClear = %{com.prilavia.config.Config}.getValue(\"nv.tuning.memory.\" + " 
            + entity.getName() + ".class.getName() + \".freeBackingStorageOnClear\", %{com.prilavia.config.Config}.getValue(\"nv.tuning.memory.freeBackingStorageOnClear\", _conserveMemory));"
        );
        // Messages and non-embedded state entities each get a storage policy. Embedded entities
        // get none, so generated code for an embedded entity must not refer to _storagePolicy.
        if (entity.isMessage()) {
            codeBuilder.last().appendln(
                "    final private static %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy _storagePolicy = %{com.prilavia.adm.runtime.AdmRuntime}.getDataStoragePolicyForMessages(" 
                + entity.getName() + ".class);"
            );
        } else if (!entity.isEmbedded()) {
            codeBuilder.last().appendln(
                "    final private static %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy _storagePolicy = %{com.prilavia.adm.runtime.AdmRuntime}.getDataStoragePolicyForState(" 
                + entity.getName() + ".class);"
            );
        }
        codeBuilder.last().appendln("    // ----- memory tuning related variables -----");
    }

    private final void writeMemoryStatsVariableDeclarations(final AdmSourceCodeBuilder codeBuilder) {
        // Each memory stats declaration block starts its own code segment.
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    // ----- memory stats variable -----");
        codeBuilder.last().appendln("    final private static %{com.prilavia.memory.MemoryStats} _memstats = %{com.prilavia.memory.MemoryStats}.getInstance();");
        codeBuilder.last().appendln("    // ----- memory stats variable -----");
    }
    
    private final void writePoolingDeclarations(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        // Pool declarations open a new segment. The factories are declared before the pools that
        // reference them, which keeps the static initialization order valid.
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    // ----- pool and pool factories -----");
        codeBuilder.last().appendln(
            "    final private static " + entity.getName() + "PoolFactory _"
                + toFirstLetterLowercase(entity.getName()) + "Factory = new "
                + entity.getName() + "PoolFactory();"
        );
        codeBuilder.last().appendln(
            "    final private static " + entity.getName()
                + "PojoPoolFactory _" + toFirstLetterLowercase(entity.getName())
                + "PojoFactory = new " + entity.getName() + "PojoPoolFactory();"
        );
        codeBuilder.last().appendln(
            "    final private static " + entity.getName()
                + "SerializerPoolFactory _"
                + toFirstLetterLowercase(entity.getName())
                + "SerializerFactory = new " + entity.getName()
                + "SerializerPoolFactory();"
        );
        codeBuilder.last().appendln(
            "    final private static " + entity.getName()
                + "DeserializerPoolFactory _"
                + toFirstLetterLowercase(entity.getName())
                + "DeserializerFactory = new " + entity.getName()
                + "DeserializerPoolFactory();"
        );
        // Each pool is named from the entity name, the factory id and the entity id. For example,
        // entity Foo with factory id 5 and entity id 12 gives "FooQuarkEntity.5.12", so the name
        // is unique per entity across factories. Pools are created threaded, and evicted items go
        // to the entity's receiver class.
        codeBuilder.last().appendln(
            "    final static %{com.prilavia.util.UtlPool}<" + entity.getName()
                + "> _entityPool = %{com.prilavia.util.UtlPool}.<" + entity.getName() + ">create(\"quark.entity\", \""
                + entity.getName() + "QuarkEntity." + entity.getFactory().getId()
                + "." + entity.getId() + "\", _" + toFirstLetterLowercase(entity.getName()) + "Factory, %{com.prilavia.adm.runtime.AdmRuntime}.configurePoolParams(" + entity.getName() + ".class, %{com.prilavia.util.UtlPool}.Params.create().setThreaded(true))).setEvictedItemReceiver(new "
                + entity.getName() + "PoolEvictedItemReceiver());"
        );
        codeBuilder.last().appendln(
            "    final static %{com.prilavia.util.UtlPool}<" + entity.getName()
                + ".Pojo> _entityPojoPool = %{com.prilavia.util.UtlPool}.<"
                + entity.getName() + ".Pojo>create(\"quark.entity.pojo\", \""
                + entity.getName() + "QuarkEntityPojo."
                + entity.getFactory().getId() + "." + entity.getId() + "\", _"
                + toFirstLetterLowercase(entity.getName()) + "PojoFactory, %{com.prilavia.adm.runtime.AdmRuntime}.configurePoolParams(" + entity.getName() + ".Pojo.class, %{com.prilavia.util.UtlPool}.Params.create().setThreaded(true))).setEvictedItemReceiver(new " + entity.getName()
                + "PojoPoolEvictedItemReceiver());"
        );
        codeBuilder.last().appendln(
            "    final static %{com.prilavia.util.UtlPool}<" + entity.getName()
                + ".Serializer> _entitySerializerPool = %{com.prilavia.util.UtlPool}.<"
                + entity.getName() + ".Serializer>create(\"quark.entity.serializer\", \""
                + entity.getName() + "QuarkEntitySerializer."
                + entity.getFactory().getId() + "." + entity.getId() + "\", _"
                + toFirstLetterLowercase(entity.getName()) + "SerializerFactory, %{com.prilavia.adm.runtime.AdmRuntime}.configurePoolParams(" + entity.getName() + ".Serializer.class, %{com.prilavia.util.UtlPool}.Params.create().setThreaded(true))).setEvictedItemReceiver(new " + entity.getName()
                + "SerializerPoolEvictedItemReceiver());"
        );
        codeBuilder.last().appendln(
            "    final static %{com.prilavia.util.UtlPool}<" + entity.getName()
                + ".Deserializer> _entityDeserializerPool = %{com.prilavia.util.UtlPool}.<"
                + entity.getName() + ".Deserializer>create(\"quark.entity.deserializer\", \""
                + entity.getName() + "QuarkEntityDeserializer."
                + entity.getFactory().getId() + "." + entity.getId() + "\", _"
                + toFirstLetterLowercase(entity.getName()) + "DeserializerFactory, %{com.prilavia.adm.runtime.AdmRuntime}.configurePoolParams(" + entity.getName() + ".Deserializer.class, %{com.prilavia.util.UtlPool}.Params.create().setThreaded(true))).setEvictedItemReceiver(new " + entity.getName()
                + "DeserializerPoolEvictedItemReceiver());"
        );
        // Only embedded entities carry an ownership count, and it starts at 1 for the creator.
        if (entity.isEmbedded()) {
            codeBuilder.last().appendln(
                "    final private %{java.util.concurrent.atomic.AtomicInteger} _ownershipCount = new %{java.util.concurrent.atomic.AtomicInteger}(1);"
            );
        }
        codeBuilder.last().appendln(
            "    private %{com.prilavia.util.UtlPool}<" + entity.getName() + "> _pool;"
        );
        codeBuilder.last().appendln("    // ----- pool and pool factories -----");
    }
     
    private final void writeBackingBufferDeclaration(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- backing buffer -----");  
        // The chosen storage decides the buffer fields. The IOBuffer form tracks capacity inside
        // the buffer, while the raw memory form keeps a long handle and its own capacity field.
        if (useIOBufferAsBackingStorage(entity)) {
            codeBuilder.last().appendln(
                "    private %{com.prilavia.io.IOBuffer} _serializedBuffer;"
            );
            codeBuilder.last().appendln(
                "    private int _serializedBufferLength;"
            );
        } else {
            codeBuilder.last().appendln("    private long _serializedBuffer;");
            codeBuilder.last().appendln("    private int _serializedBufferLength;");
            codeBuilder.last().appendln("    private int _serializedBufferCapacity;");        
        }
        codeBuilder.last().appendln("    // ----- backing buffer -----");  
    }
    
    /**
     * Per-instance serializer, deserializer and POJO slots are emitted for every entity.
     */
    private final void writeSerializerDeserializerPojoDeclaration(
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- serializer/deserializer, POJO -----");
        codeBuilder.last().appendln("    private Serializer _serializer;");
        codeBuilder.last().appendln("    private Deserializer _deserializer;");
        codeBuilder.last().appendln("    private Pojo _pojo;");
        codeBuilder.last().appendln("    // ----- serializer/deserializer, POJO -----");
	}

    protected final void writeCreatedFieldDeclaration(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
		codeBuilder.last().appendln("    // ----- created field -----");
		codeBuilder.last().appendln("    private boolean created;");
		codeBuilder.last().appendln("    // ----- created field -----");
	}

    private final void writeEmptyEntityArrayDeclaration(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
	    codeBuilder.last().appendln("    // ----- empty entity array -----");
	    // A shared zero-length array, so generated code can return an empty result without
	    // allocating.
	    codeBuilder.last().appendln("    final public static " + entity.getName() + "[] EMPTY_ARRAY = new " + entity.getName() + "[0];");
	    codeBuilder.last().appendln("    // ----- empty entity array -----");
	}

    private final void writeChildrenNodeVariableDeclaration(
        final AdmEntity entity,
        final List<AdmField> fields,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- children variables -----");
        
        Iterator<AdmField> fieldIterator = fields.iterator();
        while (fieldIterator.hasNext()) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            
            // A child field is generated for entity-typed fields only when neither the parent nor
            // the child is embedded. Collection-typed fields always get one, and all other field
            // types are skipped.
            if (
                (fieldType instanceof AdmEntity
                    && !entity.isEmbedded()
                    && !((AdmEntity)fieldType).isEmbedded())
                 || fieldType instanceof AdmCollection) {
                codeBuilder.last().appendln(
                    "    private " + fieldType.getTemplatedJavaTypeName()
                        + " "
                        + fieldValueVarName(field) + ";");
            }
        }
        
        codeBuilder.last().appendln("    // ----- children variables -----");
    }

    /**
     * A collection's constructor always passes its transactional flag and records the allocation
     * as EntityType.Collection, never as a reuse.
     */
    private final void writeConstructors(
        final AdmCollection collection,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    // ----- constructors -----");
        codeBuilder.last().appendln("    "  + collection.getName() + "(final %{com.eaio.uuid.UUID} id) {");
        codeBuilder.last().appendln("        super(" + collection.getFactory().getName() + ".OFID,");
        codeBuilder.last().appendln("              " + collection.getFactory().getName() + ".VFID,");
        codeBuilder.last().appendln("              " + collection.getFactory().getName() + ".ID_" + collection.getName() + ",");
        codeBuilder.last().appendln("              id,");
        codeBuilder.last().appendln("              " + collection.isTransactional() + ");");
        codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + collection.getFullName() + ".class, MemoryStats.EntityType.Collection, false);");        
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    public static " + collection.getName() + " create() {return " + collection.getFactory().getName() + ".create" + collection.getName() + "();}");
        codeBuilder.last().appendln("    // ----- constructors -----");
    }
    
    private final void writeConstructors(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- constructors -----");
        // Embedded entities come from the pool instead of the factory. The no-arg constructor sets
        // created, so a pooled instance still has created true. The allocation stat therefore
        // reports reuse as !entity.created.
        if (entity.isEmbedded()) {
            codeBuilder.newCodeSegment();
            codeBuilder.last().appendln("    "  + entity.getName() + "() {");
            codeBuilder.last().appendln("        created = true;");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    public static " + entity.getName() + " create() {");
            codeBuilder.last().appendln("        final " + entity.getName() + " entity = _entityPool.get(null);");
            codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType.EmbeddedEntity, !entity.created);");        
            codeBuilder.last().appendln("        return entity;");
            codeBuilder.last().appendln("    }");
        } else if (entity.isRoot()) {
            codeBuilder.newCodeSegment();
            codeBuilder.last().appendln("    "  + entity.getName() + "(final %{com.eaio.uuid.UUID} id) {");
            codeBuilder.last().appendln("        super(" + entity.getFactory().getName() + ".OFID,");
            codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".VFID,");
            codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".ID_" + entity.getName() + ",");
            codeBuilder.last().appendln("              id,");
            codeBuilder.last().appendln("              " + entity.isTransactional() + ",");
            // Root entities pass an extra trailing -1 to the superclass constructor, which the
            // other entity kinds do not.
            codeBuilder.last().appendln("              -1);");
            // A root entity records an allocation only when it is a message, and then as
            // EntityType.Entity. A non-message root records no allocation here.
            if (entity.isMessage()) {
                codeBuilder.last().appendln("        setMessageReflector(this);");
                codeBuilder.last().appendln("        setMessage(ENCODING_TYPE_QUARK, this);");
                codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType.Entity, false);");        
            }
            codeBuilder.last().appendln("    }");
            // The grid argument is passed on to the factory. Root entities have no no-arg create.
            codeBuilder.last().appendln("    public static " + entity.getName() + " create(final int grid) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "(grid);}");
            codeBuilder.last().appendln("    public static " + entity.getName() + " create(final int grid, final %{com.eaio.uuid.UUID} id) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "(grid, id);}");
        } else {
            codeBuilder.newCodeSegment();
            codeBuilder.last().appendln("    "  + entity.getName() + "(final %{com.eaio.uuid.UUID} id) {");
            codeBuilder.last().appendln("        super(" + entity.getFactory().getName() + ".OFID,");
            codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".VFID,");
            codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".ID_" + entity.getName() + ",");
            codeBuilder.last().appendln("              id,");
            codeBuilder.last().appendln("              " + entity.isTransactional() + ");");
            if (entity.isMessage()) {
                codeBuilder.last().appendln("        setMessageReflector(this);");
                codeBuilder.last().appendln("        setMessage(ENCODING_TYPE_QUARK, this);");
                codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType.Message, false);");
            } else {
                codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType.Entity, false);");
            }
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    public static " + entity.getName() + " create() {return " + entity.getFactory().getName() + ".create" + entity.getName() + "();}");
            codeBuilder.last().appendln("    public static " + entity.getName() + " create(final %{com.eaio.uuid.UUID} id) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "(id);}");
        }
        codeBuilder.last().appendln("    // ----- constructors -----");
    } 
    
    private final void writeGlobalTypeAccessorMethods(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- global type acccesor methods -----");
        codeBuilder.last().appendln("    final public static %{com.prilavia.lang.XString} getGlobalTypeString() {");
        // The type string is two hex numbers joined by a dash. The first is the negated VFID and
        // the second is the entity type id. For example, VFID -3 and ID 10 give "3-a".
        codeBuilder.last().appendln("        return %{com.prilavia.lang.XString}.create(Integer.toHexString(" + entity.getFactory().getName() + ".VFID * -1) + \"-\" + Integer.toHexString(" + entity.getFactory().getName() + ".ID_" + entity.getName() +"));");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    // ----- global type accesor methods -----");
    }
    
    private final void writeBufferAccessorMethods(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.newCodeSegment();
        if (useIOBufferAsBackingStorage(entity)) {
            codeBuilder.last().appendln("    final private %{com.prilavia.io.IOBuffer} serializedBuffer(final int len) {");
            codeBuilder.last().appendln("        final %{com.prilavia.io.IOBuffer} oldBuffer = _serializedBuffer;");
            // A missing buffer counts as capacity 0, so the first call always passes the growth
            // check and records an allocation without a disposal.
            codeBuilder.last().appendln("        final int oldCapacity = oldBuffer != null ? oldBuffer.getCapacity() : 0;");
            codeBuilder.last().appendln("        _serializedBuffer = %{com.prilavia.io.IOBuffer}.ensureCapacity(_serializedBuffer, len, false);");
            codeBuilder.last().appendln("        final int newCapacity = _serializedBuffer.getCapacity();");
            // Stats follow the buffer's capacity, not the requested length. If ensureCapacity
            // keeps the existing buffer, nothing is recorded; if it replaces the buffer, the old
            // capacity is reported as disposed and the new one as allocated.
            codeBuilder.last().appendln("        if (newCapacity > oldCapacity) {");
            codeBuilder.last().appendln("            if (oldBuffer != null) _memstats.onEntityDataDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", oldCapacity, true);");
            codeBuilder.last().appendln("            _memstats.onEntityDataAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", newCapacity);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        return _serializedBuffer;");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    final public boolean hasSerializedBuffer() {");
            codeBuilder.last().appendln("        return _serializedBuffer != null;");
            codeBuilder.last().appendln("    }");               
            // @Override is emitted only for non-embedded entities, which means only their base
            // type declares these accessors.
            if (!entity.isEmbedded()) codeBuilder.last().appendln("    @Override");        
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    final public %{com.prilavia.io.IOBuffer} getSerializedBuffer() {");
            codeBuilder.last().appendln("        return _serializedBuffer;");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");        
            codeBuilder.last().appendln("    final public int getSerializedBufferCapacity() {");
            // This returns the buffer's length, not its capacity, and 0 when no buffer has been
            // allocated yet.
            codeBuilder.last().appendln("        return hasSerializedBuffer() ? _serializedBuffer.getLength() : 0;");
            codeBuilder.last().appendln("    }");           
        } else {
            codeBuilder.last().appendln("    final private long serializedBuffer(final int len) {");
            codeBuilder.last().appendln("        final long oldBuffer = _serializedBuffer;");
            codeBuilder.last().appendln("        final int oldCapacity = _serializedBufferCapacity;");
            // The memory-block path never allocates fewer than 3 bytes: a request for len 0 or 1
            // still yields a 3-byte block, so newCapacity is 3, not len.
            codeBuilder.last().appendln("        final int newCapacity = Math.max(len, 3);");
            codeBuilder.last().appendln("        _serializedBuffer = %{com.prilavia.io.IOBuffer}.ensureMemoryBlockCapacity(_serializedBuffer, _serializedBufferCapacity, newCapacity, false);");
            // Stats are updated only when the block grows. A request at or below the current
            // capacity leaves the block size and the recorded capacity unchanged, so repeated
            // small requests do not add to the allocation counts.
            codeBuilder.last().appendln("        if (newCapacity > oldCapacity) {");
            // The old block is reported as disposed only if one existed. The 0l handle means no
            // block, so the first allocation records a single allocation and no disposal.
            codeBuilder.last().appendln("            if (oldBuffer != 0l) _memstats.onEntityDataDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", oldCapacity, true);");
            codeBuilder.last().appendln("            _memstats.onEntityDataAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", newCapacity);");
            // The capacity field is written only after growth, so it always matches the size
            // passed to ensureMemoryBlockCapacity on the next call.
            codeBuilder.last().appendln("            _serializedBufferCapacity = newCapacity;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        return _serializedBuffer;");
            codeBuilder.last().appendln("    }");               
            codeBuilder.last().appendln("    final public boolean hasSerializedBuffer() {");
            codeBuilder.last().appendln("        return _serializedBuffer != 0l;");
            codeBuilder.last().appendln("    }");                           
            if (!entity.isEmbedded()) codeBuilder.last().appendln("    @Override");  
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    final public long getSerializedBuffer() {");
            codeBuilder.last().appendln("        return _serializedBuffer;");
            codeBuilder.last().appendln("    }");
            // The memory-block path overrides getSerializedBufferCapacity for non-embedded
            // entities, while the IOBuffer path never marks it @Override.
            if (!entity.isEmbedded()) codeBuilder.last().appendln("    @Override");
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");        
            codeBuilder.last().appendln("    final public int getSerializedBufferCapacity() {");
            codeBuilder.last().appendln("        return _serializedBufferCapacity;");
            codeBuilder.last().appendln("    }");           
        }
        // The length is set by the caller after writing and is kept apart from capacity, so it may
        // be smaller than the allocated size.
        codeBuilder.last().appendln("    final void setSerializedBufferLength(final int val) {");
        codeBuilder.last().appendln("        _serializedBufferLength = val;");
        codeBuilder.last().appendln("    }");
        if (!entity.isEmbedded()) codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    final public int getSerializedBufferLength() {");
        codeBuilder.last().appendln("        return _serializedBufferLength;");
        codeBuilder.last().appendln("    }");       
    }    
}
