package com.prilavia.quark.adm;
import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmFactoryType;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmMessage;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmScopedType;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;
import java.util.Iterator;
import java.util.List;

/**
 * Emits Quark-encoding method bodies for generated data classes. Every write* method appends Java
 * source text to the builder's last segment, so the order of calls is the order of members in the
 * generated class.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {

	private final void writeDeserializeFromPacketMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		// add packet deserialization method
		codeBuilder.newCodeSegment();
		// @Override is emitted only for non-embedded types. Embedded types get no @Override here,
		// so the annotation would not be valid on them.
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFrom(final %{com.prilavia.pkt.PktPacket} packet) {");
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("            final %{com.prilavia.io.IOElasticBuffer} buffer = packet.getBody().getBuffer();");
		// This decodes the entire body from offset 0 up to the buffer's current length.
		codeBuilder.last().appendln("            return deserializeFrom(buffer, 0, buffer.getLength());");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        catch (Exception e) {");
		codeBuilder.last().appendln("            throw new RuntimeException(e);");
		codeBuilder.last().appendln("        }");
		// The generated method always disposes the packet, on success or failure. Callers give up
		// the packet when they call it. Checked exceptions are rethrown as RuntimeException.
		codeBuilder.last().appendln("        finally {");
		codeBuilder.last().appendln("            packet.dispose();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeDeserializeFromNativeMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");	
		}
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFrom(final long addr, final int offset, final int len) {");
		// The generated code resets any cached pojo first, so fields from an earlier decode cannot
		// survive next to the new bytes.
		codeBuilder.last().appendln("        if (_pojo != null) {");
		codeBuilder.last().appendln("            _pojo.reset();");
		codeBuilder.last().appendln("        }");
		
		// Two ways to fill the serialized buffer from native memory. Both record len as
		// _serializedBufferLength before the bytes are copied.
		if (useIOBufferAsBackingStorage((AdmEntity)type)) {
			codeBuilder.last().appendln("        serializedBuffer(_serializedBufferLength = len).putFrom(0, addr, offset, len);");
		}
		else {
			codeBuilder.last().appendln("        _serializedBufferLength = len;");
			codeBuilder.last().appendln("        %{com.prilavia.io.IOBuffer}.copy(addr, offset, serializedBuffer(len), 0, len);");
		}

		// Only non-embedded types carry a storage policy. Under OnlyPojo the fresh bytes are
		// turned into a pojo straight away.
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeDeserializeFromJsonMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFromJson(final String json) {");
		codeBuilder.last().appendln("        deserializeFromRawJson(json);");
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeCopyIntoMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void copyInto(final " + type.getTemplatedJavaTypeName() + " copy) {");
		// Order matters in the generated copyInto. The target is cleared first, then sync() brings
		// this object's serialized buffer up to date, so that the bytes deserialized into the copy
		// reflect every pending field change.
		codeBuilder.last().appendln("        copy.clear();");
		codeBuilder.last().appendln("        sync();");
		codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
		codeBuilder.last().appendln("            copy.deserializeFrom(_serializedBuffer, 0, _serializedBufferLength);");
		codeBuilder.last().appendln("        }");

		// Messages have copyable fields beyond the serialized bytes. These are copied after
		// deserializeFrom, which would otherwise reset them.
		if (type instanceof AdmMessage) {
			codeBuilder.last().appendln("        copyCopyableFieldsToCopy(copy);");
		}
		
		// This repeats the OnlyPojo conversion on the copy's side, because copy.deserializeFrom is
		// called directly and the copy must end in the same storage form.
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}

		codeBuilder.last().appendln("    }");
	}

	
	private final void writeCopyMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		if (type instanceof AdmMessage) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " copy() {");
		codeBuilder.last().appendln("        final " + type.getTemplatedJavaTypeName() + " copy = " + type.getTemplatedJavaTypeName() + ".create();");
		codeBuilder.last().appendln("        copyInto(copy);");
		codeBuilder.last().appendln("        return copy;");
		codeBuilder.last().appendln("    }");
	}

	
	/**
	 * Writes the serialize/deserialize/copy block. Embedded types get the full set of buffer,
	 * packet, native and JSON variants here. Non-embedded types get only the raw-JSON,
	 * serializer/deserializer, entity, wrap and copyInto methods in this block.
	 */
	private final void writeCoreSerializationDeserializationMethods(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- core serialization/deserialization methods -----");
		writeSerializeToRawJsonMethod(type, codeBuilder);
		writeSerializeToSerializerMethod(type, codeBuilder);
		if (((AdmEntity)type).isEmbedded()) {
			writeSyncMethod(type, codeBuilder);
			// Each format is written twice, once through the AdmScopedType overload and once
			// through the AdmFactoryType overload, producing two distinct generated variants.
			writeSerializeToByteArrayMethod((AdmScopedType)type, codeBuilder);
			writeSerializeToByteArrayMethod(type, codeBuilder);
			writeSerializeToByteBufferMethod((AdmScopedType)type, codeBuilder);
			writeSerializeToByteBufferMethod(type, codeBuilder);
			writeSerializeToIOBufferMethod((AdmScopedType)type, codeBuilder);
			writeSerializeToIOBufferMethod(type, codeBuilder);
			writeSerializeToIOElasticBufferMethod(type, codeBuilder);
			writeSerializeToPacketMethod((AdmScopedType)type, codeBuilder);
			writeSerializeToPacketMethod(type, codeBuilder);
			writeSerializeToNativeMethod(type, codeBuilder);
			writeSerializeToJsonMethod(type, codeBuilder);
		}
		writeDeserializeFromRawJsonMethod(type, codeBuilder);
		writeDeserializeFromDeserializerMethod(type, codeBuilder);
		writeDeserializeFromEntityMethod(type, codeBuilder);
		writeWrapMethod(type, codeBuilder);
		if (((AdmEntity)type).isEmbedded()) {
			writeDeserializeFromByteArrayMethod((AdmScopedType)type, codeBuilder);
			writeDeserializeFromByteArrayMethod(type, codeBuilder);
			writeDeserializeFromByteBufferMethod((AdmScopedType)type, codeBuilder);
			writeDeserializeFromByteBufferMethod(type, codeBuilder);
			writeDeserializeFromIOBufferMethod(type, codeBuilder);
			writeDeserializeFromIOElasticBufferMethod(type, codeBuilder);
			writeDeserializeFromPacketMethod((AdmScopedType)type, codeBuilder);
			writeDeserializeFromPacketMethod(type, codeBuilder);
			writeDeserializeFromNativeMethod(type, codeBuilder);
			writeDeserializeFromJsonMethod(type, codeBuilder);
		}
		writeCopyIntoMethod(type, codeBuilder);
		// copy() is written here only for embedded types. Messages receive theirs through
		// writeMessageViewSerializerMethods.
		if (((AdmEntity)type).isEmbedded()) {
			writeCopyMethod(type, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- core serialization/deserialization methods -----");
	}

	
	/**
	 * Writes an isPooled() override that prohibits pooling of the generated type.
	 */
	private final void writeIsPooledMethod(final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final protected boolean isPooled() {");
		codeBuilder.last().appendln("        return false;");
		codeBuilder.last().appendln("    }");
	}

	
	/**
	 * Writes the full serialize/deserialize set, an isPooled() returning false, and copy() for
	 * messages. It includes sync() together with the packet and native variants.
	 */
	private final void writeMessageViewSerializerMethods(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- MessageView methods -----");
		writeSyncMethod(type, codeBuilder);
		writeSerializeToByteArrayMethod((AdmScopedType)type, codeBuilder);
		writeSerializeToByteArrayMethod(type, codeBuilder);
		writeSerializeToByteBufferMethod((AdmScopedType)type, codeBuilder);
		writeSerializeToByteBufferMethod(type, codeBuilder);
		writeSerializeToIOBufferMethod((AdmScopedType)type, codeBuilder);
		writeSerializeToIOBufferMethod(type, codeBuilder);
		writeSerializeToIOElasticBufferMethod(type, codeBuilder);
		writeSerializeToPacketMethod((AdmScopedType)type, codeBuilder);
		writeSerializeToPacketMethod(type, codeBuilder);
		writeSerializeToNativeMethod(type, codeBuilder);
		writeSerializeToJsonMethod(type, codeBuilder);
		writeDeserializeFromByteArrayMethod((AdmScopedType)type, codeBuilder);
		writeDeserializeFromByteArrayMethod(type, codeBuilder);
		writeDeserializeFromByteBufferMethod((AdmScopedType)type, codeBuilder);
		writeDeserializeFromByteBufferMethod(type, codeBuilder);
		writeDeserializeFromIOBufferMethod(type, codeBuilder);
		writeDeserializeFromIOElasticBufferMethod(type, codeBuilder);
		writeDeserializeFromPacketMethod((AdmScopedType)type, codeBuilder);
		writeDeserializeFromPacketMethod(type, codeBuilder);
		writeDeserializeFromNativeMethod(type, codeBuilder);
		writeDeserializeFromJsonMethod(type, codeBuilder);
		writeIsPooledMethod(codeBuilder);
		if (type instanceof AdmMessage) {
			writeCopyMethod((AdmMessage)type, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- MessageView methods -----");
	}

	
	/**
	 * The generated addChild pulls the key out of the incoming element using _keyDeserializer
	 * before delegating to super.addChild. The key must be known before the parent map stores the
	 * element.
	 */
	private final void writeOverridenParentMapClassMethods(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- overriden parent map methods -----");
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public void addChild(final %{com.prilavia.rog.IRogNode} element) {");
		codeBuilder.last().appendln("        final " + collection.getContains().getTemplatedJavaTypeName() + " mapElement = (" + collection.getContains().getTemplatedJavaTypeName() + ")element;");
		codeBuilder.last().appendln("        final " + collection.getContains().getTemplatedJavaTypeName() + ".Deserializer deserializer = mapElement.deserializer();");
		codeBuilder.last().appendln("        _keyDeserializer.init(mapElement, deserializer);");
		codeBuilder.last().appendln("        deserializer.run(_keyDeserializer);");
		codeBuilder.last().appendln("        super.addChild(element);");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    // ----- overriden parent map methods -----");
	}

	
	/**
	 * Only the keyed map kinds listed in the switch get key accessors. Any other collection type
	 * writes nothing.
	 */
	private final void writeDelegatedKeyAccessorMethods(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
		switch (collection.getType()) {
			case CharMap:
			case ByteMap:
			case ShortMap:
			case IntMap:
			case LongMap:
			case FloatMap:
			case DoubleMap:
			case StringMap: {
				final AdmType keyType = collection.getKeyType();
				final AdmEntity valueType = collection.getContains();
				final AdmField keyField = keyFieldFor(collection);
				// A keyed map whose value entity has no field matching the key type cannot be
				// generated. This fails at generation time and names the type, the entity and the
				// collection.
				if (keyField == null) {
					throw new IllegalStateException("No key field of type '" + keyType.getName() + "' in entity '" + valueType.getQualifiedName(collection.getModel()) + "' which is declared as value of " + collection.getType() + " collection '" + collection.getName() + "'");
				}

				// Non-primitive keys are written as a placeholder type name for the builder to
				// resolve. Primitive keys map to Java primitives, for example Integer becomes int.
				String keyJavaType = "%{" + keyType.getJavaTypeName() + "}";
				AdmPrimitive primitiveKeyType = null;
				if (keyType instanceof AdmPrimitive) {
					primitiveKeyType = (AdmPrimitive)keyType;
					switch(primitiveKeyType.getType()) {
						case Byte: keyJavaType = "byte"; break;
						case Char: keyJavaType = "char"; break;
						case Short: keyJavaType = "short"; break;
						case Integer: keyJavaType = "int"; break;
						case Long: keyJavaType = "long"; break;
						case Float: keyJavaType = "float"; break;
						case Double: keyJavaType = "double"; break;
						case Boolean: keyJavaType = "boolean"; break;
						// Primitive kinds not listed above, such as String, fall back to the
						// placeholder form.
						default: keyJavaType = "%{" + keyType.getJavaTypeName() + "}"; break;
					}
				}

				codeBuilder.last().appendln("    // ----- delegated key accessor methods -----");

				// not written for string keys
				if (primitiveKeyType == null || primitiveKeyType.getType() != AdmPrimitive.Type.String) {
					codeBuilder.last().appendln("    @Override");
					codeBuilder.last().appendln("    final protected " + keyJavaType + " getMapElementKey(final %{" + valueType.getFullName() +"} value) {");
					codeBuilder.last().appendln("        return value." + fieldGetterMethodName(keyField) + "();");
					codeBuilder.last().appendln("    }");
					codeBuilder.last().appendln("");
					codeBuilder.last().appendln("    @Override");
					codeBuilder.last().appendln("    final protected void setMapElementKey(final %{" + valueType.getFullName() +"} value, final " + keyJavaType + " key) {");
					codeBuilder.last().appendln("        value." + fieldSetterMethodName(keyField) + "(key);");
					codeBuilder.last().appendln("    }");
				}
				
				codeBuilder.last().appendln("    // ----- delegated key accessor methods -----");
				break;
			}
		}
	}

	
	private final void writeGetContentEncodingMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public EncodingType getContentEncodingType() {");
		codeBuilder.last().appendln("        return EncodingType.Quark;");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeSerializeMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public %{com.prilavia.pkt.PktPacket} serialize() {");
		// Collections serialize through the store-commit path. Every other type serializes as a
		// plain packet.
		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        return serializeForStoreCommit();");
		}
		else {
			codeBuilder.last().appendln("        return serializeToPacket();");
		}
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeSerializeToMethod(final AdmCollection type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public int serializeTo(final %{com.prilavia.pkt.PktPacket} val) {");
		// The commit packet is synced before its body is copied into val, and it is disposed even
		// if the copy fails. The returned value is the number of bytes in the commit packet's
		// buffer.
		codeBuilder.last().appendln("        final %{com.prilavia.pkt.PktPacket} packet = serializeForStoreCommit();");
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("           packet.getBody().sync();");
		codeBuilder.last().appendln("           val.getBody().putFrom(packet.getBody());");
		codeBuilder.last().appendln("           return packet.getBody().getBuffer().getLength();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        finally {");
		codeBuilder.last().appendln("           packet.dispose();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeDeserializeMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserialize(final %{com.prilavia.pkt.PktPacket} packet) {");
		// Collections decode through the store replication/init path and return themselves. Other
		// types return whatever deserializeFromPacket returns.
		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        deserializeFromStoreReplicationOrInit(packet);");
			codeBuilder.last().appendln("        return this;");
		}
		else {
			codeBuilder.last().appendln("        return deserializeFromPacket(packet);");
		}
		codeBuilder.last().appendln("    }");
	}

	
	/**
	 * Writes setFieldValue. For transactional types, the generated code marks any known field id
	 * as handled without assigning val. Ids it does not know go to super.setFieldValue.
	 */
	private final void writeSetFieldValueMethod(final AdmType type, final List<AdmField> fields, final boolean transactional, final AdmSourceCodeBuilder codeBuilder) {
		// The deprecation warning is suppressed only when this type is not itself deprecated but
		// some of its fields are, since the generated code refers to those field ids.
		if (!type.isDeprecated() && transactional && getDeprecatedFieldCount(type, fields, false, false) > 0) {
			codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
		}
		codeBuilder.last().appendln("    final public %{com.prilavia.ods.IStoreObject} setFieldValue(final int id, final Object val) {");

		if (transactional) {
			codeBuilder.last().appendln("        boolean processed = false;");
			final Iterator<AdmField> fieldIterator = fields.iterator();
			while (fieldIterator.hasNext()) {
				final AdmField field = fieldIterator.next();
				final AdmType fieldType = field.getType();
				
				if (fieldType instanceof AdmPrimitive) {
					// The processed flag stops a later field with the same id from matching again.
					// Each id is handled at most once.
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmPrimitiveArray) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					switch (((AdmPrimitiveArray)fieldType).getType()) {
						case Byte:
						case Char:
						case Short:
						case Integer:
						case Long:
						case Float:
						case Double:
						case Boolean:
						case Date:
						case String:
						case Currency:
						case UUID:
						{
							codeBuilder.last().appendln("            processed = true;");
							codeBuilder.last().appendln("        }");
							break;
						}
						// A primitive array kind missing from the case list aborts generation
						// instead of emitting code that does not compile.
						default: throw new IllegalStateException("Unsupported primitive array type '" + ((AdmPrimitiveArray)fieldType).getType() + "'");
					}
				}
				else if (fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmEntityArray) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmEnumeration) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmEnumerationArray) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
			}
			codeBuilder.last().appendln("        if (!processed) {");
			codeBuilder.last().appendln("            super.setFieldValue(id, val);");
			codeBuilder.last().appendln("        }");
		}
		else {
			codeBuilder.last().appendln("        // this method will never be called since this class was generated as a non-transactional entity");
		}
		
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeImplementedIStoreObjectMethods(final AdmFactoryType type, final List<AdmField> fields, final boolean transactional, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- IStoreObject methods -----");
		writeGetContentEncodingMethod(type, codeBuilder);
		writeSerializeMethod(type, codeBuilder);
		if (type instanceof AdmCollection) {
			writeSerializeToMethod((AdmCollection)type, codeBuilder);
		}
		writeDeserializeMethod(type, codeBuilder);
		// Collections get no setFieldValue.
		if (!(type instanceof AdmCollection)) {
			writeSetFieldValueMethod(type, fields, transactional, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- IStoreObject methods -----");
	}

	
	private final void writeGetLastFidMethod(
			final AdmSourceCodeBuilder codeBuilder, 
			final String last_fid
	) {
		// A null last_fid means no getLastFid() override is emitted, and the inherited behaviour
		// stays in force.
		if (last_fid != null) {
			codeBuilder.last().appendln("    @Override");
			codeBuilder.last().appendln("    final protected int getLastFid() {");
			codeBuilder.last().appendln("        return " + last_fid + ";");
			codeBuilder.last().appendln("    }");
		}
	}
}
