package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmFactoryType;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmScopedType;
import com.prilavia.adm.AdmSourceCodeBuilder;

final class QuarkAdmNodeGenerator extends AdmGenerator {
	private final void writeSerializeToByteArrayMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		// Embedded types get no @Override because they do not implement the interface these
		// generated methods override. The same rule holds for every generated method below.
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final byte[] array, final int offset) {");
		// sync() runs first so that _serializedBufferLength and the buffer reflect any pending
		// field changes. Otherwise the size check and the copy would use stale bytes.
		builder.last().appendln("        sync();");

		// Check the remaining room after offset before copying. For example, a 64-byte array at
		// offset 40 leaves 24 bytes, so a 30-byte message is rejected.
		builder.last().appendln("        if (_serializedBufferLength > (array.length - offset)) throw new IllegalArgumentException(\"array too small\");");
		// With no serialized buffer nothing is copied, yet the length is still returned as
		// written. Callers must rely on the return value, not on the array contents.
		builder.last().appendln("        if (hasSerializedBuffer()) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            _serializedBuffer.getTo(0, array, offset, _serializedBufferLength);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.getTo(_serializedBuffer, 0, array, offset, _serializedBufferLength);");
		}
		builder.last().appendln("        }");

		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToByteBufferMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public %{java.nio.ByteBuffer} serializeToByteBuffer() {");
		builder.last().appendln("        sync();");
		// Allocate exactly the serialized length after sync(), so the buffer is full-sized before
		// serializeTo fills it.
		builder.last().appendln("        final %{java.nio.ByteBuffer} buffer = %{java.nio.ByteBuffer}.allocate(_serializedBufferLength);");
		builder.last().appendln("        serializeTo(buffer);");
		builder.last().appendln("        return buffer;");
		builder.last().appendln("    }");

	}

	private final void writeSerializeToByteBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final %{java.nio.ByteBuffer} buffer) {");
		builder.last().appendln("        sync();");
		// Compare against capacity, not limit, because the next step moves the limit to fit the
		// serialized length.
		builder.last().appendln("        if (_serializedBufferLength > (buffer.capacity() - buffer.position())) throw new IllegalArgumentException(\"buffer too small\");");
		// Set the limit to the end of the written region so a reader sees exactly the serialized
		// bytes. For example, position 10 and length 40 give a limit of 50. The position is left
		// unchanged.
		builder.last().appendln("        buffer.limit(buffer.position() + _serializedBufferLength);");
		builder.last().appendln("        if (hasSerializedBuffer()) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            _serializedBuffer.getTo(0, buffer, _serializedBufferLength);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.getTo(_serializedBuffer, 0, buffer, _serializedBufferLength);");
		}
		builder.last().appendln("        }");
		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToIOBufferMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public %{com.prilavia.io.IOBuffer} serializeToIOBuffer(final boolean useNative) {");
		builder.last().appendln("        sync();");
		// The buffer is sized to the length captured after sync(). The useNative flag is not read
		// in the emitted body.
		builder.last().appendln("        final %{com.prilavia.io.IOBuffer} buffer = %{com.prilavia.io.IOBuffer}.create(_serializedBufferLength);");
		builder.last().appendln("        serializeTo(buffer, 0);");
		builder.last().appendln("        return buffer;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToIOBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final %{com.prilavia.io.IOBuffer} buffer, final int offset) {");
		builder.last().appendln("        sync();");
		// Room is measured as the buffer's length minus offset, so the caller must set the length
		// before serializing into a fresh buffer.
		builder.last().appendln("        if (_serializedBufferLength > (buffer.getLength() - offset)) throw new IllegalArgumentException(\"buffer too small\");");
		builder.last().appendln("        if (hasSerializedBuffer()) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            _serializedBuffer.getTo(0, buffer, offset, _serializedBufferLength);");
		} else {
			// Without IOBuffer backing storage, _serializedBuffer is a raw native address, so the
			// bytes go straight into the target buffer's native memory at the given offset.
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_serializedBuffer, 0, buffer.getNativeAddress(), offset, _serializedBufferLength);");
		}
		builder.last().appendln("        }");
		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToIOElasticBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final %{com.prilavia.io.IOElasticBuffer} buffer, final int offset) {");
		builder.last().appendln("        sync();");

		// Grow the elastic buffer to cover offset plus the serialized length before copying. The
		// IOBuffer overload checks capacity against the backing buffer and would throw if it were
		// still too short.
		builder.last().appendln("        buffer.setLength(offset + _serializedBufferLength);");
		// Offsets on the elastic buffer are relative to its own start, so add its position in the
		// backing buffer. For example, a view at 100 written at offset 8 lands at 108.
		builder.last().appendln("        return serializeTo(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offset);");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToPacketMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public %{com.prilavia.pkt.PktPacket} serializeToPacket() {");
		// The packet is created with the DATA body type. serializeTo then fills its body with the
		// serialized bytes.
		builder.last().appendln("        final PktPacket packet = %{com.prilavia.pkt.PktFactory}.getInstance().createPacket(%{com.prilavia.pkt.types.PktBodyTypesBase}.DATA);");
		builder.last().appendln("        serializeTo(packet);");
		builder.last().appendln("        return packet;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToPacketMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final %{com.prilavia.pkt.PktPacket} packet) {");
		builder.last().appendln("        sync();");
		builder.last().appendln("        if (hasSerializedBuffer()) {");

		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			// The packet body reads bytes from the object's serialized buffer starting at 0 for
			// the current length.
			builder.last().appendln("            packet.getBody().deserialize(_serializedBuffer, 0, _serializedBufferLength);");
		} else {
			builder.last().appendln("            packet.getBody().deserialize(_serializedBuffer, 0, _serializedBufferLength);");
		}

		builder.last().appendln("        }");

		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToNativeMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		// addr is a native base address and offset is added to it. No bounds check is emitted, so
		// the caller must guarantee the memory at addr + offset holds the serialized length.
		builder.last().appendln("    final public int serializeTo(final long addr, final int offset) {");
		builder.last().appendln("        sync();");
		builder.last().appendln("        if (hasSerializedBuffer()) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            _serializedBuffer.getTo(0, addr, offset, _serializedBufferLength);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_serializedBuffer, 0, addr, offset, _serializedBufferLength);");
		}
		builder.last().appendln("        }");
		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToJsonMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public String serializeToJson() {");
		builder.last().appendln("        return serializeToRawJson();");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromRawJsonMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		// The templated type name is spliced into the generated signature so that the method
		// returns the concrete type for chaining.
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFromRawJson(final String json) {");
		builder.last().appendln("        try {");
		// Jackson's withValueToUpdate fills this instance in place rather than creating a new one.
		// Any checked failure is rethrown unchecked.
		builder.last().appendln("            " + structType.getFactory().getName() + ".mapper.reader().withValueToUpdate(this).readValue(json);");
		if (!((AdmEntity)structType).isEmbedded()) {
			// Non-embedded types with the OnlyPojo storage policy switch to the POJO form right
			// after loading. Every deserialize and wrap method emits this same step last, after
			// the bytes are in place.
			builder.last().appendln("            if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("            return this;");
		builder.last().appendln("        }");
		builder.last().appendln("        catch (Exception e) {");
		builder.last().appendln("            throw new RuntimeException(e);");
		builder.last().appendln("        }");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromDeserializerMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final Deserializer deserializer) {");
		// An uninitialized deserializer is rejected before any state is reset, so the object stays
		// untouched on this error.
		builder.last().appendln("        if (!deserializer.isInitialized()) {");
		builder.last().appendln("            throw new IllegalArgumentException(\"can only deserialize from an initialized deserializer\");");
		builder.last().appendln("        }");
		// Reset any cached POJO first so that its fields cannot outlive the bytes being replaced.
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// The length is zeroed before the copy, so the object reads as empty until the
		// deserializer's length is assigned within the copy expression.
		builder.last().appendln("        _serializedBufferLength = 0;");
		// The length is assigned inside the serializedBuffer(...) argument, so storage of that
		// size is obtained before the deserializer writes into it at position 0.
		builder.last().appendln("        if (deserializer != null) deserializer.getTo(serializedBuffer(_serializedBufferLength = deserializer.getSerializedLength()), 0);");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromEntityMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final " + structType.getTemplatedJavaTypeName() + " val) {");
		// The bytes are copied from the other entity's serialized buffer, so the two objects do
		// not share storage afterward.
		builder.last().appendln("        return deserializeFrom(val.getSerializedBuffer(), 0, val.getSerializedBufferLength());");
		builder.last().appendln("    }");
	}

	private final void writeWrapMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " wrap(final %{com.prilavia.io.IOBuffer} buffer, final int len) {");
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// Release the current serialized storage before pointing at the caller's buffer, so the
		// old storage is not left behind once the reference is replaced.
		builder.last().appendln("        disposeSerializedBuffer();");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			// The object takes the caller's buffer by reference and copies nothing, so later
			// writes to that buffer change what this object holds.
			builder.last().appendln("        _serializedBuffer = buffer;");
		} else {
			// Without IOBuffer backing storage, the object stores only the buffer's native address
			// and length, so the caller must keep that memory valid for as long as the object
			// refers to it.
			builder.last().appendln("        _serializedBuffer = buffer.getNativeAddress();");
		}
		builder.last().appendln("        _serializedBufferLength = len;");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromByteArrayMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFromByteArray(final byte[] array) {");
		// The whole array is read, from 0 to its length.
		builder.last().appendln("        return deserializeFrom(array, 0, array.length);");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromByteArrayMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final byte[] array, final int offset, final int len) {");
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// A null array leaves the object empty with length 0 rather than throwing, and the offset
		// and length are then ignored.
		builder.last().appendln("        _serializedBufferLength = array != null ? len : 0;");
		builder.last().appendln("        if (array != null) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            serializedBuffer(len).putFrom(0, array, offset, len);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(serializedBuffer(len), 0, array, offset, len);");
		}
		builder.last().appendln("        }");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromByteBufferMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFromByteBuffer(final %{java.nio.ByteBuffer} buffer) {");
		builder.last().appendln("        return deserializeFrom(buffer);");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromByteBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final %{java.nio.ByteBuffer} buffer) {");
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// Only the bytes between position and limit are taken. The ByteBuffer's position is passed
		// explicitly, so the copy reads from there.
		builder.last().appendln("        _serializedBufferLength = buffer != null ? buffer.remaining() : 0;");
		builder.last().appendln("        if (buffer != null) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            serializedBuffer(_serializedBufferLength).putFrom(0, buffer, buffer.position(), _serializedBufferLength);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(serializedBuffer(_serializedBufferLength), 0, buffer, buffer.position(), _serializedBufferLength);");
		}
		builder.last().appendln("        }");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromIOBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// A null buffer yields an empty object. Otherwise len bytes from offset are copied into
		// storage obtained through serializedBuffer(len).
		builder.last().appendln("        _serializedBufferLength = buffer != null ? len : 0;");
		builder.last().appendln("        if (buffer != null) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            serializedBuffer(len).putFrom(0, buffer, offset, len);");
		} else {
			// Without IOBuffer backing storage, the bytes are copied from the source buffer's
			// native memory at offset into the object's own native storage.
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(buffer.getNativeAddress(), offset, serializedBuffer(len), 0, len);");
		}
		builder.last().appendln("        }");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromIOElasticBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final %{com.prilavia.io.IOElasticBuffer} buffer, final int offset, final int len) {");
		// The elastic buffer's own offset is added so the read starts at the right place in its
		// backing buffer.
		builder.last().appendln("        return deserializeFrom(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offset, len);");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromPacketMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFromPacket(final %{com.prilavia.pkt.PktPacket} packet) {");
		builder.last().appendln("        return deserializeFrom(packet);");
		builder.last().appendln("    }");
	}
}
