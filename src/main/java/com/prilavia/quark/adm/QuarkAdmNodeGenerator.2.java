package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmFieldBlock;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;
import java.util.Iterator;
import java.util.Map;

/**
 * Generates Java source for fixed-length field-block serializers and for the entity and
 * entity-array field serializers that write into a native buffer addressed by _addr. Every
 * generated setter refuses to run until init has given it a non-zero address.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {

    /**
     * Emits the typed setters for one primitive field of a block and returns the number of bytes
     * the field occupies, which the caller adds to the running offset. The offset is baked into
     * the generated code as a literal, so a field's position is fixed when the code is generated,
     * not when it runs.
     */
    private final int writeUserPrimitiveFieldBlockSerializerMethods(AdmEntity entity, AdmFieldBlock block,
            AdmField field, int offset, AdmSourceCodeBuilder codeBuilder) {
        AdmType fieldType = field.getType();

        //
        // user field
        //
        AdmPrimitive fieldPrimitiveType = ((AdmPrimitive) fieldType);
        AdmPrimitive.Type primitiveType = fieldPrimitiveType.getType();
        // Stays 0 for UUID and Currency, which emit no setter, so those fields take no bytes in
        // the block layout and the next field's offset does not move.
        int len = 0;
        switch (primitiveType) {
        //
        // generate serialization methods for supported primitive types
        //
        case Byte:
            // The setter returns the block serializer itself so calls can be chained, and it
            // writes at _offset plus the field's fixed offset within the block.
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final byte val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putByte(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Boolean:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final boolean val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            // A boolean is stored as one byte, 1 for true and 0 for false.
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putByte(_addr, _offset + " + offset
                    + ", (byte)(val ? 1 : 0));");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Short:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final short val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putShort(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Char:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final char val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putChar(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Integer:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final int val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Long:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final long val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putLong(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Float:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final float val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putFloat(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Double:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final double val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putDouble(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Date:
            // The long overload writes the epoch milliseconds as given. The Date overload stores
            // -1 for null, so a null date and a Date whose getTime() is -1 are stored as the same
            // value.
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final long val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putLong(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final Date val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}"
                    + ".putLong(_addr, _offset + " + offset + ", val != null ? val.getTime() : -1l);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case UUID:
            break;
        case Currency:
            break;
        case String:
            // String fields in a block have a fixed length taken from the field definition. Every
            // overload below rejects input of any other length, so the block size never changes;
            // for example, a length of 8 makes every setter require exactly 8 bytes.
            len = field.getLength();
            // current java xstring
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final " + "%{com.prilavia.lang.XString}" + " val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            // A null XString writes nothing and returns, so the bytes at this field keep whatever
            // the buffer already held.
            codeBuilder.last().appendln("            if (val.isNull()) return this;");
            codeBuilder.last().appendln("            if (val.length() != " + len
                    + ") throw new IllegalStateException(\"length must be " + len + "\");");
            codeBuilder.last().appendln("            val.getTo(_addr, _offset + " + offset + ");");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            // byte buffer
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final byte[] val, final int offset, final int len) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            if (len != " + len
                    + ") throw new IllegalStateException(\"length must be " + len + "\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}"
                    + ".putFrom(_addr, _offset + " + offset + ", val, offset, len);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final byte[] val) {");
            // A convenience overload that copies the whole array. It still fails unless val.length
            // equals the fixed field length.
            codeBuilder.last().appendln(
                    "            return " + fieldSerializerMethodName(field) + "(val, 0, val.length);");
            codeBuilder.last().appendln("        }");
            // xstring deserializer
            codeBuilder.last().appendln(
                    "        final public " + fieldBlockSerializerClassName(block) + " " + fieldSerializerMethodName(field)
                            + "(final " + "%{com.prilavia.lang.XStringDeserializer}" + " val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            // The deserializer form checks the serialized length, not the character length, before
            // it copies raw bytes into place.
            codeBuilder.last().appendln("            if (val.serializedLength() != " + len
                    + ") throw new IllegalStateException(\"length must be " + len + "\");");
            codeBuilder.last().appendln("            val.getTo(_addr, _offset + " + offset + ");");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            // io buffer
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final " + "%{com.prilavia.io.IOBuffer}"
                    + " val, final int offset, final int len) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            if (len != " + len
                    + ") throw new IllegalStateException(\"length must be " + len + "\");");
            // The offset and len here are the generated method's parameters, which describe the
            // source buffer. They shadow the field offset, and that is why the field offset is
            // emitted as a literal.
            codeBuilder.last().appendln("            val.getTo(offset, _addr, _offset + " + offset + ", len);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            break;
        default:
            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
        }
        return len;
    }

    /**
     * Emits the setter for an enumeration field. The value is stored as its int code, with -1 for
     * null, and the method returns the int's serialized length as the field's width in the block.
     */
    private final int writeUserEnumerationFieldBlockSerializerMethods(AdmEntity entity, AdmFieldBlock block,
            AdmField field, int offset, AdmSourceCodeBuilder codeBuilder) {
        AdmEnumeration fieldType = (AdmEnumeration) field.getType();

        codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                + fieldSerializerMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln(
                "            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _offset + " + offset + ", val != null ? val.val : -1);");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        return AdmPrimitive.Type.Integer.getSerializedLength();
    }

    /**
     * Emits the nested serializer class for one field block. The class holds only a base address
     * and offset, so one instance can be re-pointed at different blocks through init without
     * allocating.
     */
    private final void writeBlockSerializerClassDeclaration(AdmEntity entity, AdmFieldBlock block,
            AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The block " + block.id() + " serializer");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln(
                "    final public static class " + fieldBlockSerializerClassName(block) + " {");
        // A zero _addr means not initialized. isInitialized checks exactly this, so init must be
        // given a non-zero native address.
        codeBuilder.last().appendln("        private long _addr;");
        codeBuilder.last().appendln("        private int _offset;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        private " + fieldBlockSerializerClassName(block) + "() {");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln(
                "        final public static " + fieldBlockSerializerClassName(block) + " " + "create() {");
        codeBuilder.last()
                .appendln("            return new " + fieldBlockSerializerClassName(block) + "();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        // This overload has package-level access, so only code in the same package can point it at
        // a raw address. Public callers go through the IOBuffer overloads, which use the buffer's
        // native address.
        codeBuilder.last().appendln("        final " + fieldBlockSerializerClassName(block)
                + " " + "init(final long addr, final int offset) {");
        codeBuilder.last().appendln("            _addr = addr;");
        codeBuilder.last().appendln("            _offset = offset;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block)
                + " " + "init(final " + "%{com.prilavia.io.IOBuffer}" + " buffer, final int offset) {");
        codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), offset);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block)
                + " " + "init(final " + "%{com.prilavia.io.IOBuffer}" + " buffer) {");
        codeBuilder.last().appendln("            return init(buffer, 0);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean isInitialized() {");
        codeBuilder.last().appendln("            return _addr != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void putFrom(final " + "%{com.prilavia.io.IOBuffer}"
                + " buffer, final int offset) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // Copies a whole pre-built block of exactly serializedLength bytes from the given buffer
        // offset into this block's location.
        codeBuilder.last().appendln("            buffer.getTo(offset, _addr, _offset, " + block.serializedLength()
                + ");");
        codeBuilder.last().appendln("        }");

        // generate methods and track size
        Iterator<AdmField> fieldIterator = block.fields().iterator();
        // The running byte offset of each field inside the block. Fields are laid out back to back
        // in iteration order, so reordering the block's fields changes the wire layout.
        int offset = 0;
        while (fieldIterator.hasNext()) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            // Only primitives and enumerations have a known fixed width, so any other field type
            // would make the block's size unknown.
            if (fieldType instanceof AdmPrimitive) {
                offset += writeUserPrimitiveFieldBlockSerializerMethods(entity, block, field, offset, codeBuilder);
            } else if (fieldType instanceof AdmEnumeration) {
                offset += writeUserEnumerationFieldBlockSerializerMethods(entity, block, field, offset, codeBuilder);
            } else {
                // It is considered a fatal error to try and add a
                // variable length field to a field block
                throw new IllegalStateException("block fields cannot be variable length");
            }
        }
        codeBuilder.last().appendln("        final public void dispose() {");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Emits one nested serializer class per block, each preceded by a blank line.
     */
    private final void writeBlockSerializerClassDeclarations(AdmEntity entity, Map<Short, AdmFieldBlock> blocks,
            AdmSourceCodeBuilder codeBuilder) {
        for (AdmFieldBlock block : blocks.values()) {
            codeBuilder.last().appendln("");
            writeBlockSerializerClassDeclaration(entity, block, codeBuilder);
        }
    }

    /**
     * Emits the method on the enclosing serializer that reserves space for a whole block and
     * returns that block's serializer, already pointed at the reserved bytes. The layout is a
     * 2-byte tag, a 4-byte length, then the block body.
     */
    private final void writeUserFieldBlockSerializerMethods(AdmEntity entity, AdmFieldBlock block,
            AdmSourceCodeBuilder codeBuilder) {

        codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                + fieldBlockSerializerMethodName(block) + "() {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // _mark is 0 or more while a child entity's length slot is still open. Writing now would
        // place bytes in the middle of the child's data.
        codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
        // 6 covers the 2-byte tag plus the 4-byte length prefix. For a 16-byte block this reserves
        // _len + 22 bytes.
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + " + block.serializedLength() + ");");
        codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}"
                + ".putShort(_addr, _len, (short)((" + block.id() + " << 3) | 0x00));");
        codeBuilder.last().appendln("            _len += 2;");
        codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}"
                + ".putInt(_addr, _len, " + block.serializedLength() + ");");
        // Advances past the length prefix and the whole block in one step, so the block's bytes
        // count as written before any field setter is called. Setters the caller never invokes
        // leave those bytes as they were.
        codeBuilder.last().appendln("            _len += " + (4 + block.serializedLength()) + ";");
        codeBuilder.last().appendln(
                "            return " + fieldBlockSerializerVarName(block) + ".init(_addr, _len - "
                        + block.serializedLength() + ");");
        codeBuilder.last().appendln("        }");
    }

    /**
     * Emits four ways to write an entity or entity-array field: an open-ended child serializer,
     * and copies from a deserializer, an IOBuffer, or a raw address. Each writes a 2-byte tag and
     * a 4-byte length before the body.
     */
    private final void writeUserEntityOrEntityArrayFieldSerializerMethods(AdmField field,
            AdmSourceCodeBuilder codeBuilder) {
        
        // For arrays, the element type's name is used, so the child serializer and deserializer
        // types are those of the element entity.
        String entityName =
            field.getType() instanceof AdmEntityArray ? 
                ((AdmEntityArray)field.getType()).getType().getTemplatedJavaTypeName() :
                ((AdmEntity)field.getType()).getTemplatedJavaTypeName();

         codeBuilder.last().appendln("        final public " + entityName + ".Serializer " +
                (fieldSerializerMethodName(field)) + "() {");
         codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
         codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
         // Only the tag and length prefix are reserved here. The child serializer is handed this
         // sizer so it can grow the buffer as its own body is written.
         codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
         codeBuilder.last().appendln("            " + 
                "%{com.prilavia.io.IOBuffer}" +
                ".putShort(_addr, _len, (short)(("+field.getId()+" << 3) | 0x00));");
         codeBuilder.last().appendln("            _len += 2;");
         // Records where the 4-byte length slot sits and leaves it unwritten. The child is
         // expected to fill it in and reset _mark; until then every other writer on this
         // serializer throws.
         codeBuilder.last().appendln("            _mark = _len;");
         codeBuilder.last().appendln("            _len += 4;");
         codeBuilder.last().appendln("            if (hasSizer()) " + fieldSerializerVarName(field) + ".setSizer(this);");
         // The child writes directly into the same buffer, starting right after the reserved
         // length slot.
         codeBuilder.last().appendln("            return " + fieldSerializerVarName(field) + ".init(_addr, _len, this);");
         codeBuilder.last().appendln("        }");
         
         //
         // put from deserializer...
         //
         codeBuilder.last().appendln("        final public Serializer " +
                (fieldSerializerMethodName(field)) + "(final "+entityName+".Deserializer val) {");
         codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
         codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
         // A null deserializer writes no tag at all, so the field is simply absent, unlike the
         // buffer and address overloads.
         codeBuilder.last().appendln("            if (val == null) return this;");
         codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.getSerializedLength());");
         codeBuilder.last().appendln("            " + 
                "%{com.prilavia.io.IOBuffer}" +
                ".putShort(_addr, _len, (short)(("+field.getId()+" << 3) | 0x00));");
         codeBuilder.last().appendln("            _len += 2;");
         codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _len, val.getSerializedLength());");
         codeBuilder.last().appendln("            _len += 4;");
         // The length prefix uses getSerializedLength, but _len advances by the byte count getTo
         // returns; the two must agree for the stream to stay consistent.
         codeBuilder.last().appendln("            _len += val.getTo(_addr, _len);");
         codeBuilder.last().appendln("            return this;");
         codeBuilder.last().appendln("        }");
        
        //
        // put from buffer
        //
        codeBuilder.last().appendln("        final public Serializer " +
                (fieldSerializerMethodName(field)) + "(final " + "%{com.prilavia.io.IOBuffer}" + " val, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
        // A null buffer is accepted only as an empty entity: the tag and a zero length are still
        // written, with no body.
        codeBuilder.last().appendln("            if (val == null && (offset > 0 || len > 0)) throw new IllegalArgumentException(\"null buffer can only be specified with offset=0 and len=0 (to serialize an empty entity))\");");
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
        codeBuilder.last().appendln("            " + 
               "%{com.prilavia.io.IOBuffer}" +
               ".putShort(_addr, _len, (short)(("+field.getId()+" << 3) | 0x00));");
        codeBuilder.last().appendln("            _len += 2;");
        codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _len, len);");
        codeBuilder.last().appendln("            _len += 4;");
        // The copy is skipped for a null buffer. _len still advances by len, which the check above
        // has forced to 0 in that case.
        codeBuilder.last().appendln("            if (val != null) val.getTo(offset, _addr, _len, len);");
        codeBuilder.last().appendln("            _len += len;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        
        //
        // put from addr, offset, len
        //
        codeBuilder.last().appendln("        final public Serializer " + (fieldSerializerMethodName(field)) + "" +
        		"(final long addr, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
        // Address 0 plays the same role as a null buffer: it is allowed only with offset 0 and len
        // 0, producing an empty entity.
        codeBuilder.last().appendln("            if (addr == 0l && (offset > 0 || len > 0)) throw new IllegalArgumentException(\"null buffer can only be specified with offset=0 and len=0 (to serialize an empty entity))\");");
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
        codeBuilder.last().appendln("            " + 
               "%{com.prilavia.io.IOBuffer}" +
               ".putShort(_addr, _len, (short)(("+field.getId()+" << 3) | 0x00));");
        codeBuilder.last().appendln("            _len += 2;");
        codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _len, len);");
        codeBuilder.last().appendln("            _len += 4;");
        // Copies len bytes from addr plus offset straight after the length prefix.
        codeBuilder.last().appendln("            if (addr != 0l) %{com.prilavia.io.IOBuffer}.copy(addr, offset, _addr, _len, len);");
        codeBuilder.last().appendln("            _len += len;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
    }

}
