package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmSourceCodeBuilder;

/**
 * Writes serializer method source for user-defined entity, entity array and
 * enumeration fields.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {
		
	/**
	 * Entity arrays are written by the same generator as single entities.
	 */
	private final void writeUserEntityArrayFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder)
	{
		writeUserEntityOrEntityArrayFieldSerializerMethods(field, codeBuilder);
	}

	
	private final void writeUserEnumerationArrayFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder)
	{
		final AdmEnumerationArray fieldType = (AdmEnumerationArray)field.getType();

		// Each generated method writes a 2-byte tag of (field id << 3) | wire type, then a
		// payload; the low 3 bits of the tag carry the type (0x00 here, 0x03 for a single
		// enumeration).
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
		// Writing is refused until initialized, and while a child object's serialization is open
		// (_mark >= 0), because appending here would interleave bytes into the child's region.
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		// A null value writes nothing at all, not even a tag, so the field is simply absent from
		// the output.
		codeBuilder.last().appendln("            if (val == null) return this;");
		// Reserves 2 tag bytes + 4 length bytes + 4 bytes per element. For example, 5 elements
		// need 6 + 20 = 26 bytes beyond _len. Without a sizer, no capacity check is made before
		// writing.
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (4 * val.length));");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
		codeBuilder.last().appendln("            _len += 2;");
		// The length prefix counts payload bytes only, not elements, so 3 enumerations write 12
		// here.
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 4 * val.length);");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            for (int i = 0 ; i < val.length ; i++) {");
		codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val[i].val);");
		codeBuilder.last().appendln("                _len += 4;");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");
		
		// This overload copies an already-serialized array from a deserializer. The length prefix
		// and the capacity check both use its serializedLength(), and _len advances by what getTo
		// reports.
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final " + fieldDeserializerClassName(field) + " val) {");
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		codeBuilder.last().appendln("            if (val == null) return this;");
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.serializedLength());");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
		codeBuilder.last().appendln("            _len += 2;");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.serializedLength());");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            _len += val.getTo(_addr, _len);");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");
		
		// This overload copies len raw bytes from the buffer, starting at offset, under the same
		// tag and length header. The caller supplies a len that matches the bytes meant for this
		// field.
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.io.IOBuffer} val, final int offset, final int len) {");
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		codeBuilder.last().appendln("            if (val == null) return this;");
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
		codeBuilder.last().appendln("            _len += 2;");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, len);");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            val.getTo(offset, _addr, _len, len);");
		// The copy call does not move _len, so it is advanced by len here.
		codeBuilder.last().appendln("            _len += len;");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");
	}

	private final void writeUserEnumerationFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder)
	{
		final AdmEnumeration fieldType = (AdmEnumeration)field.getType();

		// A single enumeration is a fixed 6 bytes, the 2-byte tag plus a 4-byte int value, so no
		// length prefix is written.
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		codeBuilder.last().appendln("            if (val == null) return this;");
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x03));");
		codeBuilder.last().appendln("            _len += 2;");
			
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.val);");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");
	}	
	
	private final void writeUserEntityFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder)
	{
		writeUserEntityOrEntityArrayFieldSerializerMethods(field, codeBuilder);
	}

}
