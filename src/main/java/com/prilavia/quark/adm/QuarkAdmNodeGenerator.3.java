package com.prilavia.quark.adm;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmString;

final class QuarkAdmNodeGenerator extends AdmGenerator {

    /**
     * Emits, for one primitive field, the typed serializer methods of the generated Serializer.
     * Each method writes a 2-byte tag, then the value at _addr + _len. The low 3 bits of the tag
     * give the payload layout and the upper bits hold the field id. Because the tag is cast to
     * short, only ids that fit in 13 bits come through intact.
     */
    private final void writeUserPrimitiveFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder) {
        // Write actual serializer methods
        final AdmPrimitive fieldType = (AdmPrimitive)field.getType();
        // The wire code follows payload size, not the Java type. Code 0 is length-prefixed, 1 is
        // one byte, 2 is two bytes, 3 is four bytes and 4 is eight bytes. A reader therefore needs
        // the schema, not the tag alone, to tell int from float or long from double.
        switch(fieldType.getType()) {
            case Byte:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final byte val) {");
                // Every generated method checks state in this order before it touches _len. A
                // rejected call therefore leaves the buffer unchanged.
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                // While _mark is set, a child object is being written into this buffer. A field
                // written now would land inside the child's bytes.
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // The capacity is the 2-byte tag plus the 1-byte payload, which is 3. It is
                // reserved up front because the puts below write at explicit offsets and do not
                // grow the buffer.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 3);");
                // Example: field id 5 gives (5 << 3) | 1 = 41.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x01));");
                // _len moves forward only after each put, since every put writes at the current
                // _len.
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putByte(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 1;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Short:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final short val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // The capacity is the tag plus a 2-byte short, which is 4.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 4);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x02));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Char:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final char val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 4);");
                // A char shares wire code 2 with short. Both are 2-byte payloads.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x02));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putChar(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Integer:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final int val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // The capacity is the tag plus a 4-byte int, which is 6.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
                // Example: field id 5 gives (5 << 3) | 3 = 43.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x03));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Long:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final long val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // The capacity is the tag plus an 8-byte long, which is 10.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 10);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x04));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putLong(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 8;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Float:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final float val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
                // A float reuses code 3, the same as int, because only the 4-byte width is
                // encoded.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x03));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFloat(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Double:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final double val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 10);");
                // A double reuses code 4, the same as long.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x04));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putDouble(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 8;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Date:
                // A Date field takes its value as a long and is written exactly like a Long field,
                // with code 4 and 8 bytes.
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final long val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 10);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x04));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putLong(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 8;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Boolean:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final boolean val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // A boolean is stored as a single byte, 1 for true and 0 for false, under code 1.
                // It therefore takes 3 bytes in all.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 3);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x01));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putByte(_addr, _len, (byte)(val ? 1 : 0));");
                codeBuilder.last().appendln("            _len += 1;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            // Every String overload writes the same layout: a tag with code 0, a 4-byte length,
            // then the raw bytes. A null value writes nothing, so the field is simply absent, and
            // _len is left unchanged.
            case String:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final String val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (val == null) return this;");
                // This check is generated only for strings with a declared fixed length. It runs
                // before any write, so a wrong length leaves the buffer untouched.
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                // The capacity is the tag (2) plus the length prefix (4) plus one byte per char.
                // For "abc" that is 9.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.length());");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.length());");
                codeBuilder.last().appendln("            _len += 4;");
                // One byte is written per char, which is why the length prefix is val.length() and
                // not an encoded byte count.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putASCIICharSequence(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += val.length();");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");

                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final %{com.prilavia.lang.XString} val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // An XString that reports isNull() is treated like a null reference and writes
                // nothing.
                codeBuilder.last().appendln("            if (val == null || val.isNull()) return this;");
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                // The size comes from serializedLength(), not length(). That value is both the
                // capacity reserved and the length prefix, so the two always agree.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.serializedLength());");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.serializedLength());");
                codeBuilder.last().appendln("            _len += 4;");
                // _len advances by the count that getTo returns.
                codeBuilder.last().appendln("            _len += val.getTo(_addr, _len);");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");

                // Only the len bytes starting at offset are written. That len, not val.length, is
                // what the fixed-length check, the capacity and the prefix use.
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final byte[] val, final int offset, final int len) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (val == null) return this;");
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    codeBuilder.last().appendln("            if (len != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, len);");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, offset, len);");
                codeBuilder.last().appendln("            _len += len;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");

                // This overload writes the whole array by delegating with offset 0.
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final byte[] val) {");
                codeBuilder.last().appendln("            return " + fieldSerializerMethodName(field)+ "(val, 0, val.length);");
                codeBuilder.last().appendln("        }");

                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final %{com.prilavia.lang.XStringDeserializer} val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (val == null) return this;");
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    // For a deserializer source, the fixed length is compared against
                    // serializedLength().
                    codeBuilder.last().appendln("            if (val.serializedLength() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.serializedLength());");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.serializedLength());");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            _len += val.getTo(_addr, _len);");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");

                // The bytes are copied from another IOBuffer, starting at offset, for len bytes.
                // They land directly after the 6-byte header.
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final %{com.prilavia.io.IOBuffer} val, final int offset, final int len) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (val == null) return this;");
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    codeBuilder.last().appendln("            if (len != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, len);");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            val.getTo(offset, _addr, _len, len);");
                codeBuilder.last().appendln("            _len += len;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            // Currency and UUID fields get no serializer methods here, so they produce no bytes.
            case Currency:
            case UUID:
                break;
            // Any other primitive type stops generation instead of emitting a method that a reader
            // could not decode.
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + fieldType.getType() + "]");
        }
    }

}
