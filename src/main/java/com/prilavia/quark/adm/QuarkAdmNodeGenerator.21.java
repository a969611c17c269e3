package com.prilavia.quark.adm;
import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmFactoryType;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmScopedType;
import com.prilavia.adm.AdmSourceCodeBuilder;

@SuppressWarnings("resource")
final class QuarkAdmNodeGenerator extends AdmGenerator
{
	private final void writeSerializerAccessorMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public Serializer serializer(final int length, final boolean autoResizeTargetBuffer) {");
        codeBuilder.last().appendln("        if (_serializer == null) {");
        codeBuilder.last().appendln("            _serializer = Serializer.create();");
        codeBuilder.last().appendln("        }");
        // The buffer is prepared with the requested length before the serializer is initialized
        // over it.
        codeBuilder.last().appendln("        serializedBuffer(length);");
        // Registering this entity as sizer lets the serializer call ensureCapacity when writes
        // exceed the buffer; without it the buffer is not grown.
        codeBuilder.last().appendln("        if (autoResizeTargetBuffer) _serializer.setSizer(this);");
        codeBuilder.last().appendln("        return _serializer.init(this);");
        codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Serializer serializer(final int minimumLength) {");
		codeBuilder.last().appendln("        return serializer(minimumLength, true);");
        codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Serializer serializer() {");
		// The default starting length is 1024 bytes with auto-resize enabled.
		codeBuilder.last().appendln("        return serializer(1024, true);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public long ensureCapacity(final long addr, final int capacity) {");
        if(useIOBufferAsBackingStorage(entity)) {
	        codeBuilder.last().appendln("        if (capacity <= _serializedBuffer.getLength()) return addr;");
	        // Grows geometrically so repeated small growth requests do not reallocate each time;
	        // for example with capacity 1024 and a request for 1500, the new length is max(1500,
	        // 2048) = 2048. If the request already fits the current capacity, only the length is
	        // raised to it.
	        codeBuilder.last().appendln("        final int newLength = capacity <= _serializedBuffer.getCapacity() ? capacity : Math.max(capacity, _serializedBuffer.getCapacity() * 2);");
	        codeBuilder.last().appendln("        return (_serializedBuffer = %{com.prilavia.io.IOBuffer}.ensureCapacity(_serializedBuffer, newLength, true)).getNativeAddress();");
        } else {
	        codeBuilder.last().appendln("        if (capacity <= _serializedBufferCapacity) return addr;");
	        // The first branch of this conditional can never hold here, since the line above
	        // already returned when capacity fits, so the new length is always max(capacity, 2 *
	        // current capacity). For example with 1024 bytes held and 3000 requested, it becomes
	        // 3000; with 2000 requested it becomes 2048.
	        codeBuilder.last().appendln("        final int newLength = capacity <= _serializedBufferCapacity ? capacity : Math.max(capacity, _serializedBufferCapacity * 2);");
	        // The existing block and its old capacity are passed in so the contents can be carried
	        // over to the new block; the capacity field must only be updated after this call,
	        // because the call still needs the old value.
	        codeBuilder.last().appendln("        _serializedBuffer = %{com.prilavia.io.IOBuffer}.ensureMemoryBlockCapacity(_serializedBuffer, _serializedBufferCapacity, newLength, false);");
	        codeBuilder.last().appendln("        _serializedBufferCapacity = newLength;");
	        // The returned address replaces the caller's address, so the serializer keeps writing
	        // into the grown block rather than the old one.
	        codeBuilder.last().appendln("        return _serializedBuffer;");
        }
        codeBuilder.last().appendln("    }");           
	}
		
	private final void writeDeserializerAccessorMethods(final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public Deserializer deserializer(final boolean createBuffer) {");
		// A buffer is created only on request; with none present and none requested, an
		// IllegalStateException is thrown.
		codeBuilder.last().appendln("        if (!hasSerializedBuffer() && createBuffer) {");
		codeBuilder.last().appendln("            serializedBuffer(0);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        if (!hasSerializedBuffer()) {");
		codeBuilder.last().appendln("            throw new IllegalStateException(\"no backing serialized buffer\");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        if (_deserializer == null) {");
		codeBuilder.last().appendln("            _deserializer = Deserializer.create();");
		codeBuilder.last().appendln("        }");
		// The deserializer is reused between calls and re-initialized over the current buffer
		// contents, from offset 0 to the serialized length.
		codeBuilder.last().appendln("        return _deserializer.init(_serializedBuffer, 0, _serializedBufferLength);");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Deserializer deserializer() {");
		codeBuilder.last().appendln("        return deserializer(false);");
		codeBuilder.last().appendln("    }");
	}

	private final void writePojoAccessorMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public boolean hasPojo() {");
		codeBuilder.last().appendln("        return _pojo != null && _pojo.isInitialized();");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public boolean hasDirtyPojo() {");
		codeBuilder.last().appendln("        return hasPojo() && _pojo.isDirty();");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Pojo pojo(final boolean onlyPojos) {");
		codeBuilder.last().appendln("        if (_pojo == null) {");
		
		// non-embedded entities are recorded as dirty unless stored as SerializedAndPojo
		if(!entity.isEmbedded()) {
	        // The first Pojo created for a non-embedded entity is recorded as dirty unless the
	        // policy keeps both serialized and Pojo forms.
	        codeBuilder.last().appendln("            if (_storagePolicy != %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.SerializedAndPojo) {");		
	   		codeBuilder.last().appendln("                recordAsDirty();");
	        codeBuilder.last().appendln("            }");
		}
		
		codeBuilder.last().appendln("            _pojo = Pojo.create();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        if (onlyPojos) {");
		codeBuilder.last().appendln("            _pojo.setOnlyPojos();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        else {");
		codeBuilder.last().appendln("            _pojo.clearOnlyPojos();");
		codeBuilder.last().appendln("        }");
		// An uninitialized Pojo is filled from the buffer when one exists, and is then clean
		// because it matches the buffer; without a buffer it starts empty and initialized.
		codeBuilder.last().appendln("        if (!_pojo.isInitialized()) {");
		codeBuilder.last().appendln("            if (hasSerializedBuffer()) {");
		codeBuilder.last().appendln("                _pojo.deserialize(deserializer());");
		codeBuilder.last().appendln("                _pojo.clearDirty();");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                _pojo.setInitialized();");
		codeBuilder.last().appendln("            }");
		// Embedded entities read their own readOnly field, while others read the one inherited
		// from the superclass.
		if (entity.isEmbedded()) {
			codeBuilder.last().appendln("            if (readOnly) {");
		} else {
			codeBuilder.last().appendln("            if (super.readOnly) {");
		}
		codeBuilder.last().appendln("                _pojo.setAsReadOnly();");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		// Requesting Pojo-only access switches storage to Pojo only, which disposes the
		// serializer, deserializer and buffer.
		codeBuilder.last().appendln("        if (onlyPojos) {");
		codeBuilder.last().appendln("            conserveMemory(%{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        return _pojo;");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Pojo pojo() {");
		if (entity.isEmbedded()) {
			codeBuilder.last().appendln("        return pojo(false);");
		} else {
			// Non-embedded entities default to Pojo-only access when the storage policy is
			// OnlyPojo or SerializedOrPojo.
			codeBuilder.last().appendln("        return pojo(_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo || _storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.SerializedOrPojo);");
		}
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeBufferSerializerDeserializerPojoAccessorMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    // ----- buffer, serializer, deserializer, Pojo accessor methods -----");
		writeBufferAccessorMethods(entity, codeBuilder);
		writeSerializerAccessorMethod(entity, codeBuilder);
		writeDeserializerAccessorMethods(codeBuilder);
		writePojoAccessorMethods(entity, codeBuilder);
		codeBuilder.last().appendln("    // ----- buffer, serializer, deserializer, Pojo accessor methods -----");
	}
	
	private final void writeBufferDisposerMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		
		if (useIOBufferAsBackingStorage(entity)) {
			codeBuilder.last().appendln("    final public void disposeSerializedBuffer() {");
			codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
			// The capacity is read before dispose, because the memory statistics need it after the
			// buffer is gone.
			codeBuilder.last().appendln("            final int capacity = _serializedBuffer.getCapacity();");
			codeBuilder.last().appendln("            _serializedBuffer.dispose();");
			
	        codeBuilder.last().appendln("            _memstats.onEntityDataDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", capacity, true);");
			
			codeBuilder.last().appendln("            _serializedBuffer = null;");
			codeBuilder.last().appendln("            _serializedBufferLength = 0;");
	        codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
		} else {
			// gcDisposed is passed on negated to the memory statistics, so a release made during
			// collection is reported differently from an explicit one.
			codeBuilder.last().appendln("    final public void disposeSerializedBuffer(final boolean gcDisposed) {");
			codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
			// The native block is freed with the capacity it was allocated with, not the used
			// length.
			codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.freeMemoryBlock(_serializedBuffer, _serializedBufferCapacity);");
			codeBuilder.last().appendln("            _memstats.onEntityDataDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", _serializedBufferCapacity, !gcDisposed);");
	        // The address is reset to 0 so the buffer reads as absent afterwards.
	        codeBuilder.last().appendln("            _serializedBuffer = 0l;");
	        codeBuilder.last().appendln("            _serializedBufferLength = 0;");
	        codeBuilder.last().appendln("            _serializedBufferCapacity = 0;");
	        codeBuilder.last().appendln("        }");
	        codeBuilder.last().appendln("    }");
			codeBuilder.last().appendln("    final public void disposeSerializedBuffer() {");
			codeBuilder.last().appendln("        disposeSerializedBuffer(false);");
	        codeBuilder.last().appendln("    }");
		}
	}
	
	private final void writeSerializerDisposerMethod(final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void disposeSerializer() {");
		codeBuilder.last().appendln("        if (_serializer != null) {");
		codeBuilder.last().appendln("            _serializer.dispose();");
		codeBuilder.last().appendln("            _serializer = null;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
		
	}
	
	private final void writeDeserializerDisposerMethod(final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void disposeDeserializer() {");
		codeBuilder.last().appendln("        if (_deserializer != null) {");
		codeBuilder.last().appendln("            _deserializer.dispose();");
		codeBuilder.last().appendln("            _deserializer = null;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writePojoDisposerMethods(final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void disposePojo(final boolean sync) {");
		// Syncing before disposal keeps Pojo changes in the buffer; without sync they are
		// discarded.
		codeBuilder.last().appendln("        if (sync) sync();");
		codeBuilder.last().appendln("        if (_pojo != null) {");
		codeBuilder.last().appendln("            _pojo.dispose();");
		codeBuilder.last().appendln("            _pojo = null;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void disposePojo() {");
		codeBuilder.last().appendln("        disposePojo(false);");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeConserveMemoryMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final private void conserveMemory(final %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy policy) {");
		codeBuilder.last().appendln("        switch (policy) {");
		codeBuilder.last().appendln("            case OnlySerialized:");
		// Sync first so pending Pojo changes reach the buffer before the Pojo is disposed without
		// syncing.
		codeBuilder.last().appendln("                sync();");
		codeBuilder.last().appendln("                disposeSerializer();");
		codeBuilder.last().appendln("                disposeDeserializer();");
		codeBuilder.last().appendln("                disposePojo(false);");
		codeBuilder.last().appendln("                break;");
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("            case OnlyPojo:");
		codeBuilder.last().appendln("                disposeSerializer();");
		codeBuilder.last().appendln("                disposeDeserializer();");
		// The Pojo must be populated from the buffer before the buffer is disposed below;
		// otherwise the content would be lost.
		codeBuilder.last().appendln("                if (_pojo == null || !_pojo.isInitialized()) pojo(false);");
		codeBuilder.last().appendln("                disposeSerializedBuffer();");
		// Forcing dirty makes the next sync reserialize the Pojo, since there is no longer a
		// buffer holding its state.
		codeBuilder.last().appendln("                _pojo.forceDirty(); // since now out of sync with underlying buffer (no buffer)");
		codeBuilder.last().appendln("                break;");
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("            case SerializedOrPojo:");
		codeBuilder.last().appendln("                disposeSerializer();");
		codeBuilder.last().appendln("                disposeDeserializer();");
		// The buffer is dropped only when an initialized Pojo holds the content; otherwise the
		// buffer stays as the only copy.
		codeBuilder.last().appendln("                if (_pojo != null && _pojo.isInitialized()) {");
		codeBuilder.last().appendln("                    disposeSerializedBuffer();");
		codeBuilder.last().appendln("                    _pojo.forceDirty(); // since now out of sync with underlying buffer (no buffer)");
		codeBuilder.last().appendln("                }");
		codeBuilder.last().appendln("                break;");
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("            default:");
		codeBuilder.last().appendln("                break;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeClearerMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		// disposeMembers releases the Pojo and buffer entirely; otherwise they are reset in place
		// and the buffer length is set to 0 for reuse.
		codeBuilder.last().appendln("    final public void clear(final boolean disposeMembers, final boolean freeBackingStorage) {");
		codeBuilder.last().appendln("        if (_pojo != null) {");
		codeBuilder.last().appendln("            if (disposeMembers) {");
		codeBuilder.last().appendln("                _pojo.clear(freeBackingStorage);");
		codeBuilder.last().appendln("                disposePojo(false);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                _pojo.reset(freeBackingStorage);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		if (useIOBufferAsBackingStorage(entity)) {
			codeBuilder.last().appendln("        if (disposeMembers) {");
			codeBuilder.last().appendln("            disposeSerializedBuffer();");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            _serializedBufferLength = 0;");
			codeBuilder.last().appendln("        }");
		} else {
			// For native blocks, freeBackingStorage alone is enough to free the buffer, unlike the
			// IOBuffer form where only disposeMembers frees it.
			codeBuilder.last().appendln("        if (freeBackingStorage || disposeMembers) {");
			codeBuilder.last().appendln("            disposeSerializedBuffer();");	
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            _serializedBufferLength = 0;");
			codeBuilder.last().appendln("        }");
		}
		
		// Entities contained in a string map also clear their map key, so that a cleared entity
		// carries no stale key.
		for (final AdmCollection.Type collectionType : entity.containedInSet()) {
			switch(collectionType) {
			case StringMap:
				codeBuilder.last().appendln("        clearXStringMapKey(freeBackingStorage);");
				break;
			default:
				break;
			}
		}
		
		codeBuilder.last().appendln("        readOnly = false;");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void clear(final boolean disposeMembers) {");
		codeBuilder.last().appendln("        clear(disposeMembers, _freeBackingStorageOnClear);");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void clear() {");
		codeBuilder.last().appendln("        clear(_conserveMemory, _freeBackingStorageOnClear);");
		codeBuilder.last().appendln("    }");

	}

	private final void writeResetMethods(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void reset(final boolean disposeMembers, final boolean freeBackingStorage) {");
		codeBuilder.last().appendln("        clear(disposeMembers, freeBackingStorage);");
		codeBuilder.last().appendln("        if (disposeMembers) {");
		codeBuilder.last().appendln("            disposeSerializer();");
		codeBuilder.last().appendln("            disposeDeserializer();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void reset(final boolean disposeMembers) {");
		// The conserve-memory setting decides whether backing storage is freed when only disposal
		// is given.
		codeBuilder.last().appendln("        reset(disposeMembers, _conserveMemory);");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void reset() {");
		codeBuilder.last().appendln("        reset(_conserveMemory, _conserveMemory);");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeContentClearerAndMemoryConservationMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    // ----- content clearer and memory conservation methods -----");
		writeBufferDisposerMethod(entity, codeBuilder);
		writeSerializerDisposerMethod(codeBuilder);
		writeDeserializerDisposerMethod(codeBuilder);
		writePojoDisposerMethods(codeBuilder);
		writeConserveMemoryMethod(entity, codeBuilder);
		writeClearerMethods(entity, codeBuilder);
		writeResetMethods(entity, codeBuilder);
		codeBuilder.last().appendln("    // ----- content clearer and memory convervation methods -----");
	}
	
	private final void writeSerializeToRawJsonMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public String serializeToRawJson() {");
		codeBuilder.last().appendln("        final java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();");
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("            " + type.getFactory().getName() + ".mapper.writeValue(baos, this);");
		// The output is decoded as UTF-8. Checked exceptions are wrapped in RuntimeException,
		// while runtime exceptions are rethrown unchanged.
		codeBuilder.last().appendln("            return new String(baos.toByteArray(), \"utf-8\");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        catch (Exception e) {");
		codeBuilder.last().appendln("            if (e instanceof RuntimeException) {");
		codeBuilder.last().appendln("                throw (RuntimeException)e;");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                throw new RuntimeException(e);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeSerializeToByteArrayMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		if(!((AdmEntity) type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public byte[] serializeToByteArray() {");
		// Sync first so the array length and contents reflect pending Pojo changes.
		codeBuilder.last().appendln("        sync();");
		codeBuilder.last().appendln("        final byte[] array = new byte[_serializedBufferLength];");
		codeBuilder.last().appendln("        serializeTo(array, 0);");
		codeBuilder.last().appendln("        return array;");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeSerializeToSerializerMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public int serializeTo(final Serializer serializer) {");
        // Sync first so the serializer receives current content; the return value is the number of
        // bytes copied, which is 0 when there is no buffer.
        codeBuilder.last().appendln("        sync();");
		codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
		if(useIOBufferAsBackingStorage((AdmEntity)type)) {
			codeBuilder.last().appendln("            serializer.putFrom(_serializedBuffer, 0, _serializedBufferLength);");
		} else {
			codeBuilder.last().appendln("            serializer.putFrom(_serializedBuffer, 0, _serializedBufferLength);");
		}
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        return _serializedBufferLength;");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeSyncMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		if(!((AdmEntity) type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public void sync() {");
		codeBuilder.last().appendln("        if (hasDirtyPojo()) {");
		// The serializer is requested without auto-resize, sized to exactly the length the Pojo
		// reports; the serialized length written becomes the buffer length. Clearing dirty
		// afterwards marks the buffer as matching the Pojo.
		codeBuilder.last().appendln("            _serializedBufferLength = _pojo.serialize(serializer(_pojo.getSerializedLength(), false));");
		codeBuilder.last().appendln("            _pojo.clearDirty();");
		codeBuilder.last().appendln("        }");
		// With a clean Pojo and no buffer, an empty buffer is created so callers of sync can
		// always rely on a backing buffer existing afterwards.
		codeBuilder.last().appendln("        else if (!hasSerializedBuffer()) {");
		codeBuilder.last().appendln("            serializedBuffer(0);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }"); 
	}


}
