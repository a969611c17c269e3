package com.prilavia.quark.adm;

import com.prilavia.adm.AdmArray;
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
import com.prilavia.adm.AdmType;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generates source text for an entity node class, including the nested Serializer class built by
 * writeSerializerClassDeclaration.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {

    /*
     * Writes the nested Serializer class of a generated entity: its buffer fields, its state flags,
     * its pooling and lifecycle methods, and the per-field serializer hooks.
     */
    private final void writeSerializerClassDeclaration(
            AdmEntity entity, List<AdmField> primaryFields, Map<Short, AdmFieldBlock> fieldBlocksById,
            AdmSourceCodeBuilder codeBuilder) {

        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The serializer");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final public static class Serializer implements %{com.prilavia.quark.IQuarkChildSerializationCompletionCallback}, %{com.prilavia.util.UtlPool}.Item<Serializer>, %{com.prilavia.adm.runtime.AdmRuntime}.BufferSizer {");
        // One block serializer per field block, declared in the iteration order of the map's
        // values.
        for (Iterator<AdmFieldBlock> fieldBlockIterator = fieldBlocksById.values().iterator(); fieldBlockIterator.hasNext();) {
            AdmFieldBlock fieldBlock = fieldBlockIterator.next();
            codeBuilder.last().appendln("        final private " + fieldBlockSerializerClassName(fieldBlock) + " " + fieldBlockSerializerVarName(fieldBlock) + " = " + fieldBlockSerializerClassName(fieldBlock) + ".create();");
        }
        for (Iterator<AdmField> fieldIterator = primaryFields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            // Only embedded entity fields and entity-array fields get a nested Serializer field.
            // Other entity fields are skipped here and also get no serializer hooks below.
            if ((fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) || AdmEntityArray.class.isInstance(fieldType)) {
                // For an entity array, the element type's name is used, since the nested
                // Serializer belongs to the element type.
                String fieldTypeName = AdmEntityArray.class.isInstance(fieldType) ? 
                        ((AdmEntityArray)(Object)field.getType()).getType().getTemplatedJavaTypeName() :
                        ((AdmEntity)fieldType).getTemplatedJavaTypeName();
                codeBuilder.last().appendln("        final private " + fieldTypeName + ".Serializer " + fieldSerializerVarName(field) + " = " + fieldTypeName + ".Serializer.create();");
            }
        }
        // Flag bits packed into _flags. They are independent and may be combined.
        codeBuilder.last().appendln("        final private static byte FLG_CREATED = (byte)0x01;");
        codeBuilder.last().appendln("        final private static byte FLG_POOLED = (byte)0x02;");
        codeBuilder.last().appendln("        final private static byte FLG_PRIVATE = (byte)0x04;");
        codeBuilder.last().appendln("        final private static %{com.prilavia.memory.MemoryStats} _memstats = %{com.prilavia.memory.MemoryStats}.getInstance();");
        codeBuilder.last().appendln("        private " + entity.getName() + " _entity;");
        // Only embedded entities can be children of another serializer, so only they hold a
        // completion callback to a parent.
        if (entity.isEmbedded()) {
            codeBuilder.last().appendln("        private %{com.prilavia.quark.IQuarkChildSerializationCompletionCallback} _parent;");
        }
        codeBuilder.last().appendln("        private int _mark;");
        codeBuilder.last().appendln("        private int _len;");
        codeBuilder.last().appendln("        private long _addr;");
        codeBuilder.last().appendln("        private %{com.prilavia.adm.runtime.AdmRuntime}.BufferSizer _sizer;");
        codeBuilder.last().appendln("        private %{com.prilavia.util.UtlPool}<Serializer> _pool;");
        codeBuilder.last().appendln("        private byte _flags;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        Serializer() {");
        codeBuilder.last().appendln("            setCreated();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public static Serializer create(final boolean pvt) {");
        // Serializers come from a shared pool rather than from the constructor directly.
        codeBuilder.last().appendln("            final Serializer serializer = _entitySerializerPool.get(null);");
        // Private serializers are kept out of the memory statistics. The same flag suppresses the
        // matching disposed and leaked callbacks, which keeps allocations and disposals balanced.
        codeBuilder.last().appendln("            if (pvt) {");
        codeBuilder.last().appendln("                serializer.setPrivate();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                serializer.clearPrivate();");
        // The constructor sets FLG_CREATED and dispose() clears it. So !isCreated() is true only
        // when the pool handed back a previously disposed instance, letting the stats tell reuse
        // from fresh allocation.
        codeBuilder.last().appendln("                _memstats.onEntitySerializerAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType (entity) + ", !serializer.isCreated());");
        codeBuilder.last().appendln("            }");
        // dispose() sets FLG_POOLED before returning the instance to the pool, so a serializer
        // handed out again must drop that flag. Otherwise finalize() would report it as leaked.
        codeBuilder.last().appendln("            return serializer.clearPooled();");
        codeBuilder.last().appendln("        }");
        // The default form is non-private, so its allocation is counted in the memory statistics.
        codeBuilder.last().appendln("        final public static Serializer create() {");
        codeBuilder.last().appendln("            return create(false);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final private Serializer setCreated() {");
        codeBuilder.last().appendln("            _flags |= FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isCreated() {");
        codeBuilder.last().appendln("            return (_flags & FLG_CREATED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer clearCreated() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer setPooled() {");
        codeBuilder.last().appendln("            _flags |= FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPooled() {");
        codeBuilder.last().appendln("            return (_flags & FLG_POOLED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer clearPooled() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer setPrivate() {");
        codeBuilder.last().appendln("            _flags |= FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPrivate() {");
        codeBuilder.last().appendln("            return (_flags & FLG_PRIVATE) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer clearPrivate() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private void ensureCapacity(final int val) {");
        // Growing the buffer may return a different address, so _addr must be reassigned. Any raw
        // address cached before this call may be stale afterwards.
        codeBuilder.last().appendln("            if (_sizer != null) _addr = _sizer.ensureCapacity(_addr, val);");
        codeBuilder.last().appendln("        }");
        if (entity.isEmbedded()) {
            codeBuilder.last().appendln("        final public Serializer init(final long addr, final int len, final IQuarkChildSerializationCompletionCallback parent) {");
            // A serializer bound by raw address has no owning entity, so done() will not write a
            // length back to any entity.
            codeBuilder.last().appendln("            _entity = null;");
            codeBuilder.last().appendln("            _parent = parent;");
            // -1 marks that no child serialization is pending, which childSerializeComplete relies
            // on.
            codeBuilder.last().appendln("            _mark = -1;");
            codeBuilder.last().appendln("            _len = len;");
            codeBuilder.last().appendln("            _addr = addr;");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public Serializer init(final %{com.prilavia.io.IOBuffer} buffer, final int len, final IQuarkChildSerializationCompletionCallback parent) {");
            // The length argument is the number of bytes already present, so writes append after
            // it.
            codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), len, parent);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public Serializer init(final %{com.prilavia.io.IOBuffer} buffer, final IQuarkChildSerializationCompletionCallback parent) {");
            // Starts with an empty length at the buffer's start.
            codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), 0, parent);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final Serializer init(final " + entity.getName() + " entity) {");
            // Binds to the entity's own serialized buffer starting at length 0. _entity is set
            // after the delegating init, which clears it.
            codeBuilder.last().appendln("            init(entity.getSerializedBuffer(), 0, null);");
            codeBuilder.last().appendln("            _entity = entity;");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
        } else {
            codeBuilder.last().appendln("        final public Serializer init(final long addr, final int len) {");
            codeBuilder.last().appendln("            _entity = null;");
            codeBuilder.last().appendln("            _addr = addr;");
            codeBuilder.last().appendln("            _mark = -1;");
            codeBuilder.last().appendln("            _len = len;");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public Serializer init(final %{com.prilavia.io.IOBuffer} buffer, final int len) {");
            codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), len);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public Serializer init(final %{com.prilavia.io.IOBuffer} buffer) {");
            codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), 0);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final Serializer init(final " + entity.getName() + " entity) {");
            // Same ordering as the embedded variant: the delegating init nulls _entity, so the
            // assignment must follow it.
            codeBuilder.last().appendln("            init(entity.getSerializedBuffer(), 0);");
            codeBuilder.last().appendln("            _entity = entity;");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
        }
        codeBuilder.last().appendln("        final public Serializer setSizer(final %{com.prilavia.adm.runtime.AdmRuntime}.BufferSizer sizer) {");
        codeBuilder.last().appendln("            _sizer = sizer;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean hasSizer() {");
        codeBuilder.last().appendln("            return (_sizer != null);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean isInitialized() {");
        // An address of zero is the only marker of an uninitialized serializer. Every accessor
        // below throws until init has supplied a non-zero address.
        codeBuilder.last().appendln("            return _addr != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public int getSerializedLength() {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln("            return _len;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void getTo(final %{com.prilavia.io.IOBuffer} buffer, final int offset) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // The destination must hold _len bytes after offset, otherwise the copy is refused before
        // any bytes move.
        codeBuilder.last().appendln("            if ((buffer.getLength() - offset) < _len) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"not enough space in supplied buffer\");");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            buffer.putFrom(offset, _addr, 0, _len);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public int getTo(final long addr, final int offset) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // Unlike the IOBuffer overload, this raw-address copy performs no bounds check on the
        // destination.
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_addr, 0, addr, offset, _len);");
        codeBuilder.last().appendln("            return _len;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void putFrom(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // Capacity is grown before the copy, sized for the current length plus the incoming bytes.
        // With no sizer, nothing checks that the destination has room.
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + len);");
        codeBuilder.last().appendln("            buffer.getTo(offset, _addr, _len, len);");
        codeBuilder.last().appendln("            _len += len;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void putFrom(final long addr, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // Same growth rule as the IOBuffer overload: grow first, then copy len bytes at offset
        // _len, then advance _len.
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + len);");
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(addr, offset, _addr, _len, len);");
        codeBuilder.last().appendln("            _len += len;");
        codeBuilder.last().appendln("        }");

        // Field-block hooks are emitted before the per-field hooks.
        for (Iterator<AdmFieldBlock> fieldBlockIterator = fieldBlocksById.values().iterator(); fieldBlockIterator.hasNext();) {
            AdmFieldBlock fieldBlock = fieldBlockIterator.next();
            writeUserFieldBlockSerializerMethods(entity, fieldBlock, codeBuilder);
        }

        for (Iterator<AdmField> fieldIterator = primaryFields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            // Each primary field gets hooks by type. Arrays of other element kinds and
            // non-embedded entity fields get none.
            if (((Object)fieldType instanceof AdmPrimitive)) {
                writeUserPrimitiveFieldSerializerMethods(entity, field, codeBuilder);
            } else if (AdmArray.class.isInstance(fieldType)) {
                if (AdmPrimitiveArray.class.isInstance(fieldType)) {
                    writeUserPrimitiveArrayFieldSerializerMethods(entity, field, codeBuilder);
                } else if (AdmEntityArray.class.isInstance(fieldType)) {
                    writeUserEntityArrayFieldSerializerMethods(entity, field, codeBuilder);
                } else if (AdmEnumerationArray.class.isInstance(fieldType)) {
                    writeUserEnumerationArrayFieldSerializerMethods(entity, field, codeBuilder);
                }
            } else if (AdmEnumeration.class.isInstance(fieldType)) {
                writeUserEnumerationFieldSerializerMethods(entity, field, codeBuilder);
            } else if (fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
                writeUserEntityFieldSerializerMethods(entity, field, codeBuilder);
            }
        }

        codeBuilder.last().appendln("        final public int done() {");
        codeBuilder.last().appendln("            if (_entity != null) {");
        // Publishes the final serialized length back to the bound entity.
        codeBuilder.last().appendln("               _entity.setSerializedBufferLength(_len);");
        codeBuilder.last().appendln("            }");
        if (entity.isEmbedded()) {
            // An embedded child reports its final length to its parent, which back-patches its
            // size slot. _parent is then cleared so a second done() does not notify the parent
            // again.
            codeBuilder.last().appendln("            if (_parent != null) {");
            codeBuilder.last().appendln("               _parent.childSerializeComplete(_len);");
            codeBuilder.last().appendln("               _parent = null;");
            codeBuilder.last().appendln("            }");
        }
        // Resetting _mark means a stray childSerializeComplete after done() is rejected.
        codeBuilder.last().appendln("            _mark = -1;");
        codeBuilder.last().appendln("            return _len;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        // The pool's init hook does nothing. Real binding happens in the init overloads that take
        // an address, buffer or entity.
        codeBuilder.last().appendln("        final public Serializer init() {");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public Serializer setPool(final %{com.prilavia.util.UtlPool}<Serializer> pool) {");
        codeBuilder.last().appendln("            _pool = pool;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public %{com.prilavia.util.UtlPool}<Serializer> getPool() {");
        codeBuilder.last().appendln("            return _pool;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final void dispose() {");
        codeBuilder.last().appendln("            clearCreated();");
        // Without a pool, dispose() only clears FLG_CREATED. The instance is not marked pooled and
        // no disposal is counted, so finalize() later reports it as disposed rather than leaked.
        codeBuilder.last().appendln("            if (_pool != null) {");
        codeBuilder.last().appendln("                setPooled();");
        codeBuilder.last().appendln("                _pool.put(this);");
        // Counted only after the instance is back in the pool, and only for non-private
        // serializers, mirroring the allocation count in create().
        codeBuilder.last().appendln("                if (!isPrivate()) _memstats.onEntitySerializerDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType (entity) + ", true);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public void childSerializeComplete(final int len) {");
        // A field hook must set _mark to a non-negative slot offset before starting a child
        // serializer. -1 means no child is in progress, so a completion arriving then is rejected.
        codeBuilder.last().appendln("            if (_mark < 0) throw new IllegalStateException(\"child object serialization in not in progress\");");
        // Back-patches the 4-byte slot at _mark with the child's size, which is the child's
        // reported end length minus this serializer's length when the child started. For example,
        // _len 40 and a child reporting 64 store 24.
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _mark, len - _len);");
        // Adopts the child's end length as this serializer's length, so later writes append after
        // the child's bytes.
        codeBuilder.last().appendln("            _len = len;");
        codeBuilder.last().appendln("            _mark = -1;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public long ensureCapacity(final long addr, final int capacity) {");
        // The BufferSizer callback assumes a sizer is set, because _sizer is used without a null
        // check. The returned address also replaces _addr.
        codeBuilder.last().appendln("            return (_addr = _sizer.ensureCapacity(addr, capacity));");
        codeBuilder.last().appendln("        }");
        // The finalizer is emitted only when generateFinalizerMethods allows it for this entity.
        if (generateFinalizerMethods(entity)) {
            codeBuilder.last().appendln("        @Override");
            codeBuilder.last().appendln("        final public void finalize() {");
            // An instance still flagged as pooled when collected was never handed out again and is
            // reported as leaked. Any other non-private instance counts as a late disposal, with
            // the flag false.
            codeBuilder.last().appendln("            if (!isPrivate()) {");
            codeBuilder.last().appendln("                if (isPooled()) {");
            codeBuilder.last().appendln("                    _memstats.onEntitySerializerLeaked(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType (entity) + ");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("                else {");
            codeBuilder.last().appendln("                    _memstats.onEntitySerializerDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType (entity) + ", false);");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        codeBuilder.last().appendln("    }");
    }

}
