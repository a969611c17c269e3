package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmFieldBlock;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmString;
import com.prilavia.adm.AdmType;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class QuarkAdmNodeGenerator extends AdmGenerator {

    /**
     * Emits one getter that reads a fixed-width primitive at this field's offset inside the block.
     * It returns the bytes the field occupies so the caller can advance the offset. The value
     * returned must match how the block is laid out by whoever writes it.
     */
    private final int writeUserPrimitiveFieldBlockDeserializerMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, int offset, AdmSourceCodeBuilder codeBuilder) {
        AdmType fieldType = field.getType();
        int len = 0;
        AdmPrimitive.Type type = ((AdmPrimitive)fieldType).getType();
        switch (type) {
            case Byte:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public byte " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getByte(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Char:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public char " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getChar(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Short:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public short " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getShort(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Integer:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getInt(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Long:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public long " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getLong(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Float:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public float " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getFloat(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Double:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public double " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getDouble(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Boolean:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public boolean " + fieldGetterMethodName(field) + "() {");
                // A boolean is stored as one byte, and only the value 1 reads as true. Any other
                // byte, including 0, reads as false.
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getByte(_addr, _offset + " + offset + ") == (byte)1;");
                codeBuilder.last().appendln("        }");
                break;

            // A Date is read as a raw long, and the getter returns that long rather than a date
            // object.
            case Date:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public long " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getLong(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case String:
                // A String occupies the declared field length in the block, not a type-wide size,
                // so the generated getter reads exactly len bytes starting at its offset.
                len = field.getLength();
                codeBuilder.last().appendln("        final public %{com.prilavia.lang.XStringDeserializer} " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return _stringDeserializer.init(_addr, _offset + " + offset + ", " + len + ");");
                codeBuilder.last().appendln("        }");
                break;

            // Currency and UUID emit no getter and return 0, so they take no space in the running
            // offset and the next field starts at the same position.
            case Currency:
            case UUID:
                break;

            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        return len;

    }

    /**
     * Emits a getter for an enumeration stored as a 4-byte int code. Codes that are negative or
     * unknown to the enum come back as null instead of throwing. The return value tells the caller
     * the field always consumes an Integer's serialized length.
     */
    private final int writeUserEnumerationFieldBlockDeserializerMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, int offset, AdmSourceCodeBuilder codeBuilder) {
        AdmType fieldType = field.getType();
        codeBuilder.last().appendln("        final public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        codeBuilder.last().appendln("            final int val = %{com.prilavia.io.IOBuffer}.getInt(_addr, _offset + " + offset + ");");
        codeBuilder.last().appendln("            return val >= 0 && " + fieldType.getTemplatedJavaTypeName() + ".hasValue(val) ? " + fieldType.getTemplatedJavaTypeName() + ".fromValue(val) : null;");
        codeBuilder.last().appendln("        }");
        return AdmPrimitive.Type.Integer.getSerializedLength();
    }

    /**
     * Emits a nested reader class that views a fixed-length block in place at an address plus
     * offset. It holds only the location and reads each field on demand, so init can repoint one
     * instance at another block without allocating.
     */
    private final void writeBlockDeserializerClassDeclaration(AdmEntity entity, AdmFieldBlock block, AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The block " + block.id() + " deserializer");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final public static class " + fieldBlockDeserializerClassName(block) + " {");

        // Several String fields share one deserializer instance, and the set ensures its
        // declaration is written only once. Each string getter re-inits it, so a value from an
        // earlier getter call is overwritten by the next call.
        Set<String> declaredDeserializers = new HashSet<String>();
        for (Iterator<AdmField> fieldIterator = block.fields().iterator(); fieldIterator.hasNext(); ) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmString) {
                if (!declaredDeserializers.contains("_stringDeserializer")) {
                    codeBuilder.last().appendln("        final private %{com.prilavia.lang.XStringDeserializer} _stringDeserializer = %{com.prilavia.lang.XStringDeserializer}.create();");
                    declaredDeserializers.add("_stringDeserializer");
                }
            }
        }

        codeBuilder.last().appendln("        private long _addr;");
        codeBuilder.last().appendln("        private int _offset;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        private " + fieldBlockDeserializerClassName(block) + "() {}");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public static " + fieldBlockDeserializerClassName(block) + " create() {");
        codeBuilder.last().appendln("            return new " + fieldBlockDeserializerClassName(block) + "();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public " + fieldBlockDeserializerClassName(block) + " init(final long addr, final int offset) {");
        codeBuilder.last().appendln("            _addr = addr;");
        codeBuilder.last().appendln("            _offset = offset;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public " + fieldBlockDeserializerClassName(block) + " init(final %{com.prilavia.io.IOBuffer} buffer, final int offset) {");
        codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), offset);");
        codeBuilder.last().appendln("        }");

        // The length is the block's own serialized length, fixed when the code is generated. It
        // does not come from the field offsets summed below.
        codeBuilder.last().appendln("        final public int serializedLength() {");
        codeBuilder.last().appendln("            return " + block.serializedLength() + ";");
        codeBuilder.last().appendln("        }");

        // Both getTo overloads copy the whole block as raw bytes and return the number of bytes
        // copied.
        codeBuilder.last().appendln("        final public int getTo(final long addr, final int offset) {");
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_addr, _offset, addr, offset, " + block.serializedLength() + ");");
        codeBuilder.last().appendln("            return " + block.serializedLength() + ";");
        codeBuilder.last().appendln("        }");

        codeBuilder.last().appendln("        final public int getTo(final %{com.prilavia.io.IOBuffer} val, final int offset) {");
        codeBuilder.last().appendln("            val.putFrom(offset, _addr, _offset, " + block.serializedLength() + ");");
        codeBuilder.last().appendln("            return " + block.serializedLength() + ";");
        codeBuilder.last().appendln("        }");

        // Offsets are assigned in iteration order of block.fields(), so each field's byte position
        // is the sum of the serialized lengths before it. For example, Integer then Long then
        // Boolean gives offsets 0, 4 and 12. Reordering fields or changing a returned length
        // shifts every later getter in the generated class.
        int offset = 0;

        for (Iterator<AdmField> fieldIterator = block.fields().iterator(); fieldIterator.hasNext(); ) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();

            // Only primitives and enumerations have a known width. Any other field type cannot be
            // placed at a fixed offset, so generation stops.
            if (fieldType instanceof AdmPrimitive) {
                offset += writeUserPrimitiveFieldBlockDeserializerMethods(entity, block, field, offset, codeBuilder);
            } else if (fieldType instanceof AdmEnumeration){
                offset += writeUserEnumerationFieldBlockDeserializerMethods(entity, block, field, offset, codeBuilder);
            } else
                throw new IllegalStateException("block fields cannot be variable length");
        }

        codeBuilder.last().appendln("        final public void dispose() {");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes one reader class per block, in the iteration order of the map's values.
     */
    private final void writeBlockDeserializerClassDeclarations(AdmEntity entity, Map<Short, AdmFieldBlock> blocks, AdmSourceCodeBuilder codeBuilder) {
        for (AdmFieldBlock block: blocks.values()) {
            codeBuilder.last().appendln("");
            writeBlockDeserializerClassDeclaration(entity, block, codeBuilder);
        }
    }

    /**
     * For each enumeration-array field, emits a reusable iterator over a packed run of 4-byte enum
     * codes. Fields of other types in the list are skipped.
     */
    private final void writeEnumerationArrayDeserializerClassDeclarations(AdmEntity entity, List<AdmField> fields, AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext(); ) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmEnumerationArray) {
                AdmType fieldComponentType = ((AdmEnumerationArray)fieldType).getComponentType();
                codeBuilder.last().appendln("    /**");
                codeBuilder.last().appendln("     * The " + toFirstLetterUppercase(field.getName()) + " deserializer");
                codeBuilder.last().appendln("     */");
                codeBuilder.last().appendln("    final public static class " + fieldDeserializerClassName(field) + " implements %{com.prilavia.lang.XIterator}<" + fieldComponentType.getTemplatedJavaTypeName() + "> {");
                codeBuilder.last().appendln("        private long _addr;");
                codeBuilder.last().appendln("        private int _offset;");
                codeBuilder.last().appendln("        private int _nelem;");
                codeBuilder.last().appendln("        private int _index;");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        private " + fieldDeserializerClassName(field) + "() {}");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public static " + fieldDeserializerClassName(field) + " create() {");
                codeBuilder.last().appendln("            return new " + fieldDeserializerClassName(field) + "();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public boolean hasNext() {");
                codeBuilder.last().appendln("            return _index < _nelem;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public " + fieldComponentType.getTemplatedJavaTypeName() + " next() {");
                // next() past the end throws, as the Iterator contract requires. hasNext() is the
                // non-throwing check.
                codeBuilder.last().appendln("            if (_index == _nelem) {");
                codeBuilder.last().appendln("                throw new %{java.util.NoSuchElementException}(\"no more elements\");");
                codeBuilder.last().appendln("            }");
                // Elements are packed at 4-byte stride, so element i is read at _offset + i*4.
                codeBuilder.last().appendln("            final int val = %{com.prilavia.io.IOBuffer}.getInt(_addr, _offset + (_index++ * 4));");
                // Unknown codes map to null here. Unlike the single-field getter, there is no
                // separate negative check, so only hasValue decides.
                codeBuilder.last().appendln("            return " + fieldComponentType.getTemplatedJavaTypeName() + ".hasValue(val) ? " + fieldComponentType.getTemplatedJavaTypeName() + ".fromValue(val) : null;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void remove() {");
                codeBuilder.last().appendln("            throw new UnsupportedOperationException();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        @Override");
                // Rewinds in place and returns the same instance. iterator() and getTo share this
                // cursor, so calling either restarts any iteration already in progress.
                codeBuilder.last().appendln("        public %{com.prilavia.lang.XIterator}<" + fieldComponentType.getTemplatedJavaTypeName() + "> toFirst() {");
                codeBuilder.last().appendln("            _index = 0;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public " + fieldDeserializerClassName(field) + " wrap(final long addr, final int offset, final int len) {");
                codeBuilder.last().appendln("            _addr = addr;");
                codeBuilder.last().appendln("            _offset = offset;");
                // len is a byte count, so the element count is len / 4. For example, a len of 12
                // gives 3 elements; a len of 10 also gives 2 elements, and the 2 trailing bytes
                // are ignored.
                codeBuilder.last().appendln("            _nelem = len / 4;");
                codeBuilder.last().appendln("            _index = 0;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public " + fieldDeserializerClassName(field) + " wrap(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
                codeBuilder.last().appendln("            return wrap(buffer.getNativeAddress(), offset, len);");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public int numElements() {");
                codeBuilder.last().appendln("            return _nelem;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                // The returned value is recomputed from the element count, so it can be smaller
                // than the len passed to wrap when len is not a multiple of 4.
                codeBuilder.last().appendln("        final public int serializedLength() {");
                codeBuilder.last().appendln("            return _nelem * 4;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                // Fills val starting at offset, and val must have room for numElements() entries
                // past offset. The return value is a byte length, not the number of elements
                // written.
                codeBuilder.last().appendln("        final public int getTo(final " + fieldComponentType.getTemplatedJavaTypeName() + "[] val, final int offset) {");
                codeBuilder.last().appendln("            final XIterator<" + fieldComponentType.getTemplatedJavaTypeName() + "> iterator = iterator();");
                codeBuilder.last().appendln("            int i = 0;");
                codeBuilder.last().appendln("            while (iterator.hasNext()) {");
                codeBuilder.last().appendln("                val[offset + i++] = iterator.next();");
                codeBuilder.last().appendln("            }");
                codeBuilder.last().appendln("            return serializedLength();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public int getTo(final long addr, final int offset) {");
                codeBuilder.last().appendln("            final int serializedLength = serializedLength();");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_addr, _offset, addr, offset, serializedLength);");
                codeBuilder.last().appendln("            return serializedLength;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public int getTo(final %{com.prilavia.io.IOBuffer} val, final int offset) {");
                codeBuilder.last().appendln("            val.putFrom(offset, _addr, _offset, serializedLength());");
                codeBuilder.last().appendln("            return serializedLength();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public %{com.prilavia.lang.XIterator}<" + fieldComponentType.getTemplatedJavaTypeName() + "> iterator() {");
                codeBuilder.last().appendln("            return toFirst();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("    }");
            }
        }
    }
}
