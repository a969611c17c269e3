package com.prilavia.quark.adm;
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
 * Code generator for the quark adm
 */
/* Package */final class QuarkAdmNodeGenerator extends AdmGenerator {
    /**
     * Writes the declaration of the generated entity's Deserializer class.
     */
    private final void writeDeserializerClassDeclaration(final AdmEntity entity, final List<AdmField> fields,
            final Map<Short, AdmFieldBlock> blocks, final AdmSourceCodeBuilder codeBuilder)
            {
        // Everything below is emitted into one code segment, in order, so the nested Deserializer
        // class reads as it is appended. %{...} markers are left in the text for the builder to
        // resolve.
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The deserializer");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln(
                "    final public static class Deserializer implements %{com.prilavia.util.UtlPool}.Item<Deserializer> {");
        // add callback interface
        codeBuilder.last().appendln("        public interface Callback {");
        // The Callback interface gets one method per field and block. The run switch calls them by
        // the same derived names.
        writeDeserializerClassCallbackMethods(fields, blocks, codeBuilder);
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        abstract public static class AbstractCallbackImpl implements Deserializer.Callback {");
        writeDeserializerClassAbstractCallbackImplMethods(fields, blocks, codeBuilder);
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        // add field specific deserializer declarations
        writeDeserializerClassFieldDeserializerDeclarations(fields, blocks, codeBuilder);
        // flag static members
        codeBuilder.last().appendln("        final private static byte FLG_CREATED = (byte)0x01;");
        codeBuilder.last().appendln("        final private static byte FLG_POOLED = (byte)0x02;");
        codeBuilder.last().appendln("        final private static byte FLG_PRIVATE = (byte)0x04;");
        codeBuilder.last().appendln("        final private static %{com.prilavia.memory.MemoryStats} _memstats = %{com.prilavia.memory.MemoryStats}.getInstance();");
        // core deserializer instance state
        codeBuilder.last().appendln("        private long _addr;");
        codeBuilder.last().appendln("        private int _offset;");
        codeBuilder.last().appendln("        private int _len;");
        codeBuilder.last().appendln("        private boolean _stopped;");
        codeBuilder.last().appendln("        private %{com.prilavia.util.UtlPool}<Deserializer> _pool;");
        codeBuilder.last().appendln("        private byte _flags;");
        codeBuilder.last().appendln("");
        // declare and implement constructor
        codeBuilder.last().appendln("        Deserializer() {");
        codeBuilder.last().appendln("            setCreated();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        // add pool init methods
        codeBuilder.last().appendln("        final public static Deserializer create(final boolean pvt) {");
        // The pool hands out either a reused instance or a new one. A new instance has FLG_CREATED
        // set by its constructor, and dispose clears it on return. isCreated therefore tells the
        // memory stats whether this allocation was a reuse.
        codeBuilder.last().appendln("            final Deserializer deserializer = _entityDeserializerPool.get(null);");
        // integrate with memory stats if the deserializer isn't set private
        codeBuilder.last().appendln("            if (pvt) {");
        codeBuilder.last().appendln("                deserializer.setPrivate();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                deserializer.clearPrivate();");
        codeBuilder.last().appendln(
                "                _memstats.onEntityDeserializerAllocated(" + entity.getFullName()
                + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", !deserializer.isCreated());");
        codeBuilder.last().appendln("            }");
        // FLG_POOLED is set only while the instance sits in the pool. It is cleared here on the
        // way out.
        codeBuilder.last().appendln("            return deserializer.clearPooled();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public static Deserializer create() {");
        codeBuilder.last().appendln("            return create(false);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        // add state manipulating methods
        codeBuilder.last().appendln("        final private Deserializer setCreated() {");
        codeBuilder.last().appendln("            _flags |= FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isCreated() {");
        codeBuilder.last().appendln("            return (_flags & FLG_CREATED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Deserializer clearCreated() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Deserializer setPooled() {");
        codeBuilder.last().appendln("            _flags |= FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPooled() {");
        codeBuilder.last().appendln("            return (_flags & FLG_POOLED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Deserializer clearPooled() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Deserializer setPrivate() {");
        codeBuilder.last().appendln("            _flags |= FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPrivate() {");
        codeBuilder.last().appendln("            return (_flags & FLG_PRIVATE) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Deserializer clearPrivate() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        // add init(long addr, ...) method
        codeBuilder.last().appendln("        final public Deserializer init(final long addr, final int offset, final int len) {");
        codeBuilder.last().appendln("            _addr = addr;");
        codeBuilder.last().appendln("            _offset = offset;");
        codeBuilder.last().appendln("            _len = len;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        // add init(buffer, ...) method
        codeBuilder.last().appendln("        final public Deserializer init(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
        // Only the buffer's native address is kept, so offset and len stay relative to the start
        // of the buffer.
        codeBuilder.last().appendln("            _addr = buffer.getNativeAddress();");
        codeBuilder.last().appendln("            _offset = offset;");
        codeBuilder.last().appendln("            _len = len;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        // add isInitialized
        codeBuilder.last().appendln("        final public boolean isInitialized() {");
        // An address of 0 marks an unbound deserializer. Every accessor below checks this before
        // it touches memory.
        codeBuilder.last().appendln("            return _addr != 0l;");
        codeBuilder.last().appendln("        }");
        // add getSerializedLength
        codeBuilder.last().appendln("        final public int getSerializedLength() {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln("            return _len;");
        codeBuilder.last().appendln("        }");
        // add getTo(buffer, offset)
        codeBuilder.last().appendln("        final public void getTo(final %{com.prilavia.io.IOBuffer} buffer, final int offset) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // This rejects the copy up front when offset + _len would run past the end of the target
        // buffer.
        codeBuilder.last().appendln("            if ((buffer.getLength() - offset) < _len) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"not enough space in supplied buffer\");");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            buffer.putFrom(offset, _addr, _offset, _len);");
        codeBuilder.last().appendln("        }");
        // add getTo(addr, offset)
        codeBuilder.last().appendln("        final public int getTo(final long addr, final int offset) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // The raw bytes are copied without bounds checking against the target. The caller must
        // supply at least _len bytes at addr + offset.
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_addr, _offset, addr, offset, _len);");
        codeBuilder.last().appendln("            return _len;");
        codeBuilder.last().appendln("        }");
        // run method starts here
        codeBuilder.last().appendln("        final public void run(final Callback cb) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln("            final long addr = _addr;");
        // The loop bound is an absolute position. For offset 10 and len 30, parsing stops when pos
        // reaches 40, so every per-field check below compares against lim rather than _len.
        codeBuilder.last().appendln("            final int lim = _offset + _len;");
        codeBuilder.last().appendln("            int pos = _offset;");
        codeBuilder.last().appendln("            int flen;");
        codeBuilder.last().appendln("            int eval;");
        // reset stop flag
        codeBuilder.last().appendln("            _stopped = false;");
        // start main loop
        codeBuilder.last().appendln("            while (!_stopped && pos < lim) {");
        // Even a zero-length field needs its 2-byte header, so one stray trailing byte is rejected
        // here instead of being read past lim.
        codeBuilder.last().appendln("                if (lim - pos < 2) {");
        codeBuilder.last().appendln("                    throw new IllegalStateException(\"truncated field header at offset \" + pos);");
        codeBuilder.last().appendln("                }");
        // The field header is a 2-byte short: the field id sits in the upper 13 bits, so it is
        // masked to unsigned and shifted right by 3. A header of 0x0029, for example, selects case
        // 5. The low bits are a length code that only the default branch reads.
        codeBuilder.last().appendln("                switch ((%{com.prilavia.io.IOBuffer}.getShort(addr, pos) & 0xffff) >>> 3) {");
        // write the casing for blocks
        for (final Iterator<AdmFieldBlock> blockIterator = blocks.values().iterator(); blockIterator.hasNext();) {
            AdmFieldBlock block = blockIterator.next();
            codeBuilder.last().appendln("                    case " + block.id() + " :");
            // Blocks have a fixed serialized length, but they are still laid out like
            // variable-length fields: the data starts at pos + 6, after the header and a 4-byte
            // length word that is skipped rather than read.
            codeBuilder.last().appendln("                        flen = " + block.serializedLength() + ";");
            appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 6");
            codeBuilder.last().appendln(
                    "                        cb." + fieldBlockDeserializerCallbackMethodName(block) + "("
                            + fieldBlockDeserializerVarName(block) + ".init(addr, pos + 6));");
            // add serialized type length
            codeBuilder.last().appendln("                        flen += 4;");
            codeBuilder.last().appendln("                        break;");
            codeBuilder.last().appendln("");
        }
        // write the casing for fields
        for (final Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            final AdmType fieldType = field.getType();
            codeBuilder.last().appendln("                    case " + field.getId() + " :");
            // Each primitive case reads its value directly at pos + 2, with no length prefix. flen
            // is the value's width, so a long field advances pos by 2 + 8 = 10.
            if (fieldType instanceof AdmPrimitive) {
                final AdmPrimitive.Type primitiveType = ((AdmPrimitive) fieldType).getType();
                switch (primitiveType) {
                    case Byte: {
                        codeBuilder.last().appendln("                        flen = 1;");
                        appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                        codeBuilder
                                .last()
                                .appendln(
                                        "                        cb."
                                                + fieldDeserializerCallbackMethodName(field)
                                                + "(%{com.prilavia.io.IOBuffer}.getByte(addr, pos + 2));");
                        break;
                    }
                    case Char: {
                        codeBuilder.last().appendln("                        flen = 2;");
                        appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                        codeBuilder
                                .last()
                                .appendln(
                                        "                        cb."
                                                + fieldDeserializerCallbackMethodName(field)
                                                + "(%{com.prilavia.io.IOBuffer}.getChar(addr, pos + 2));");
                        break;
                    }
                    case Short: {
                        codeBuilder.last().appendln("                        flen = 2;");
                        appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                        codeBuilder
                                .last()
                                .appendln(
                                        "                        cb."
                                                + fieldDeserializerCallbackMethodName(field)
                                                + "(%{com.prilavia.io.IOBuffer}.getShort(addr, pos + 2));");
                        break;
                    }
                    case Integer: {
                        codeBuilder.last().appendln("                        flen = 4;");
                        appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                        codeBuilder
                                .last()
                                .appendln(
                                        "                        cb."
                                                + fieldDeserializerCallbackMethodName(field)
                                                + "(%{com.prilavia.io.IOBuffer}.getInt(addr, pos + 2));");
                        break;
                    }
                    case Long: {
                        codeBuilder.last().appendln("                        flen = 8;");
                        appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                        codeBuilder
                                .last()
                                .appendln(
                                        "                        cb."
                                                + fieldDeserializerCallbackMethodName(field)
                                                + "(%{com.prilavia.io.IOBuffer}.getLong(addr, pos + 2));");
                        break;
                    }
                    case Float: {
                        codeBuilder.last().appendln("                        flen = 4;");
                        appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                        codeBuilder
                                .last()
                                .appendln(
                                        "                        cb."
                                                + fieldDeserializerCallbackMethodName(field)
                                                + "(%{com.prilavia.io.IOBuffer}.getFloat(addr, pos + 2));");
                        break;
                    }
                    case Double: {
                        codeBuilder.last().appendln("                        flen = 8;");
                        appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                        codeBuilder
                                .last()
                                .appendln(
                                        "                        cb."
                                                + fieldDeserializerCallbackMethodName(field)
                                                + "(%{com.prilavia.io.IOBuffer}.getDouble(addr, pos + 2));");
                        break;
                    }
                    case Boolean: {
                        codeBuilder.last().appendln("                        flen = 1;");
                        // A boolean is stored as one byte, and only the value 1 maps to true. Any
                        // other byte value is delivered as false.
                        appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                        codeBuilder
                                .last()
                                .appendln(
                                        "                        cb."
                                                + fieldDeserializerCallbackMethodName(field)
                                                + "(%{com.prilavia.io.IOBuffer}.getByte(addr, pos + 2) == (byte)1);");
                        break;
                    }
                    case Date: {
                        // A date travels as an 8-byte long and is handed to the callback in that
                        // form.
                        codeBuilder.last().appendln("                        flen = 8;");
                        appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                        codeBuilder
                                .last()
                                .appendln(
                                        "                        cb."
                                                + fieldDeserializerCallbackMethodName(field)
                                                + "(%{com.prilavia.io.IOBuffer}.getLong(addr, pos + 2));");
                        break;
                    }
                    case String: {
                        // if this was a fixed length string, use a simpler apporach because we know this is just a StringDeser
                        if (field.getLength() > 0) {
                            // update flen and deserialized length
                            codeBuilder.last().appendln("                        flen = " + field.getLength() + ";");
                            appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 6");
                            codeBuilder.last().appendln(
                                    "                        cb." + fieldDeserializerCallbackMethodName(field)
                                            + "(_stringDeserializer.init(addr, pos + 6, flen));");
                            // add serialized type length
                            codeBuilder.last().appendln("                        flen += 4;");
                        }
                        else {
                            // update flen
                            appendFieldLengthCheck(codeBuilder, "                        ", "lim - pos < 6");
                            codeBuilder.last().appendln("                        flen = %{com.prilavia.io.IOBuffer}.getInt(addr, pos + 2);");
                            // A negative length read from the buffer is rejected along with an
                            // oversized one. Otherwise flen + 4 could move pos backwards or past
                            // lim.
                            appendFieldLengthCheck(codeBuilder, "                        ", "flen < 0 || flen > lim - pos - 6");
                            codeBuilder.last().appendln(
                                    "                        cb." + fieldDeserializerCallbackMethodName(field)
                                            + "(_stringDeserializer.init(addr, pos + 6, flen));");
                            // add serialized type length
                            codeBuilder.last().appendln("                        flen += 4;");
                        }
                        break;
                    }
                    // currently un supported field types
                    case Currency:
                    case UUID:
                        break;
                    default:
                        // Generation fails if an unknown primitive type appears in the model.
                        // Without this, a case label would be emitted with no code behind it.
                        throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                }
                // Closes the generated case for every primitive branch. The continue then skips
                // the other type checks for this field.
                codeBuilder.last().appendln("                        break;");
                codeBuilder.last().appendln("");
                continue;
            }
            else if (fieldType instanceof AdmPrimitiveArray) {

                final AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray) fieldType).getType();
                // update flen
                appendFieldLengthCheck(codeBuilder, "                        ", "lim - pos < 6");
                codeBuilder.last().appendln("                        flen = %{com.prilavia.io.IOBuffer}.getInt(addr, pos + 2);");
                appendFieldLengthCheck(codeBuilder, "                        ", "flen < 0 || flen > lim - pos - 6");
                switch (primitiveType) {
                    case Byte: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_byteArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    case Char: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_charArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    case Short: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_shortArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    case Integer: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_intArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    case Long: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_longArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    case Float: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_floatArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    case Double: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_doubleArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    case Boolean: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_booleanArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    case Date: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_dateArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    case String: {
                        codeBuilder.last().appendln(
                                "                        cb." + fieldDeserializerCallbackMethodName(field)
                                        + "(_stringArrayDeserializer.wrap(addr, pos + 6, flen));");
                        break;
                    }
                    // currently un supported field types
                    case Currency:
                    case UUID:
                        break;
                    default: {
                        throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                }
                // add serialized type length
                codeBuilder.last().appendln("                        flen += 4;");
                codeBuilder.last().appendln("                        break;");
                codeBuilder.last().appendln("");
            }
            else if (fieldType instanceof AdmEnumeration) {
                // An enumeration is stored as a 4-byte int at pos + 2, with no length prefix.
                codeBuilder.last().appendln("                        flen = 4;");
                appendFieldLengthCheck(codeBuilder, "                        ", "flen > lim - pos - 2");
                codeBuilder.last().appendln("                        eval = %{com.prilavia.io.IOBuffer}.getInt(addr, pos + 2);");
                // An ordinal with no matching constant is skipped without a callback. Its 4 bytes
                // are still consumed, so the fields that follow still parse.
                codeBuilder.last().appendln("                        if (" + fieldType.getTemplatedJavaTypeName() + ".hasValue(eval)) {");
                codeBuilder.last().appendln(
                        "                            cb." + fieldDeserializerCallbackMethodName(field) + "("
                                + fieldType.getTemplatedJavaTypeName() + ".fromValue(eval));");
                codeBuilder.last().appendln("                        }");
                codeBuilder.last().appendln("                        break;");
                codeBuilder.last().appendln("");
            }
            else if (fieldType instanceof AdmEnumerationArray) {
                // update flen
                appendFieldLengthCheck(codeBuilder, "                        ", "lim - pos < 6");
                codeBuilder.last().appendln("                        flen = %{com.prilavia.io.IOBuffer}.getInt(addr, pos + 2);");
                appendFieldLengthCheck(codeBuilder, "                        ", "flen < 0 || flen > lim - pos - 6");
                codeBuilder.last().appendln(
                        "                        cb." + fieldDeserializerCallbackMethodName(field) + "("
                                + fieldDeserializerVarName(field) + ".wrap(addr, pos + 6, flen));");
                // add serialized type length
                codeBuilder.last().appendln("                        flen += 4;");
                codeBuilder.last().appendln("                        break;");
                codeBuilder.last().appendln("");
            }
            else if (fieldType instanceof AdmEntity && ((AdmEntity) fieldType).isEmbedded()
                    || fieldType instanceof AdmEntityArray) {
                // update flen
                appendFieldLengthCheck(codeBuilder, "                        ", "lim - pos < 6");
                codeBuilder.last().appendln("                        flen = %{com.prilavia.io.IOBuffer}.getInt(addr, pos + 2);");
                appendFieldLengthCheck(codeBuilder, "                        ", "flen < 0 || flen > lim - pos - 6");
                codeBuilder.last().appendln(
                        "                        cb." + fieldDeserializerCallbackMethodName(field) + "("
                                + fieldDeserializerVarName(field) + ".init(addr, pos + 6, flen));");
                // add serialized type length
                codeBuilder.last().appendln("                        flen += 4;");
                codeBuilder.last().appendln("                        break;");
                codeBuilder.last().appendln("");
            }
        }
        // add a default that deserializes / bypasses unknown field id's
        codeBuilder.last().appendln("                    default:");
        codeBuilder.last().appendln("                        // we fetch from buffer again for unidentified field because");
        codeBuilder.last().appendln("                        // resolving the id and len code up front is slower and performance");
        codeBuilder.last().appendln("                        // of handling unknown fields can suffer a bit since its not the core");
        codeBuilder.last().appendln("                        // use case");
        // For ids this entity doesn't know, the size is taken from the header's length code. This
        // lets newer message layouts pass through older generated code.
        codeBuilder.last().appendln("                        switch (%{com.prilavia.io.IOBuffer}.getShort(addr, pos) & 0x0003) {");
        // the length code in the field header tells how many bytes to skip
        codeBuilder.last().appendln("                            case 0:");
        appendFieldLengthCheck(codeBuilder, "                                ", "lim - pos < 6");
        codeBuilder.last().appendln("                                flen = 4 + %{com.prilavia.io.IOBuffer}.getInt(addr, pos + 2);");
        codeBuilder.last().appendln("                                break;");
        codeBuilder.last().appendln("                            case 1:");
        codeBuilder.last().appendln("                                flen = 1;");
        codeBuilder.last().appendln("                                break;");
        codeBuilder.last().appendln("                            case 2:");
        codeBuilder.last().appendln("                                flen = 2;");
        codeBuilder.last().appendln("                                break;");
        codeBuilder.last().appendln("                            case 3:");
        codeBuilder.last().appendln("                                flen = 4;");
        codeBuilder.last().appendln("                                break;");
        codeBuilder.last().appendln("                            case 4:");
        codeBuilder.last().appendln("                                flen = 8;");
        codeBuilder.last().appendln("                                break;");
        codeBuilder.last().appendln("                            default:");
        codeBuilder.last().appendln(
                "                                throw new IllegalStateException(\"corrupt field - #\" + ((%{com.prilavia.io.IOBuffer}.getShort(addr, pos) & 0xffff) >>> 3));");
        codeBuilder.last().appendln("                        }");
        // This single check covers every length code. It also rejects a negative length word,
        // which would otherwise make flen less than 4.
        appendFieldLengthCheck(codeBuilder, "                        ", "flen < 0 || flen > lim - pos - 2");
        codeBuilder.last().appendln("                        break;");
        // close off the switch and update the pos
        codeBuilder.last().appendln("                }");
        // Every case leaves flen as the number of bytes after the 2-byte header. A variable-length
        // case adds 4 for its length prefix, so a 5-byte string advances pos by 2 + 4 + 5 = 11.
        codeBuilder.last().appendln("                pos += (2 + flen);");
        // close off the loop and the run method
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        // implement stop
        codeBuilder.last().appendln("        final public void stop() {");
        // The flag is only checked at the top of the loop. Calling stop from a callback ends
        // parsing after the current field.
        codeBuilder.last().appendln("            _stopped = true;");
        codeBuilder.last().appendln("        }");
        // implement the pool item methods
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public Deserializer init() {");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public Deserializer setPool(final %{com.prilavia.util.UtlPool}<Deserializer> pool) {");
        codeBuilder.last().appendln("            _pool = pool;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public %{com.prilavia.util.UtlPool}<Deserializer> getPool() {");
        codeBuilder.last().appendln("            return _pool;");
        codeBuilder.last().appendln("        }");
        // add the dispose method
        codeBuilder.last().appendln("        final void dispose() {");
        // Clearing FLG_CREATED means a later create() from this pool reports the instance as
        // reused.
        codeBuilder.last().appendln("            clearCreated();");
        // With no owning pool, dispose only clears the created flag and reports nothing to the
        // memory statistics.
        codeBuilder.last().appendln("            if (_pool != null) {");
        // The instance is marked as pooled before it is put back. A finalizer that later sees
        // FLG_POOLED reports a leak rather than a disposal.
        codeBuilder.last().appendln("                setPooled();");
        codeBuilder.last().appendln("                _pool.put(this);");
        // integrate with memory stats if the deserializer isn't set private
        codeBuilder.last().appendln(
                "                if (!isPrivate()) _memstats.onEntityDeserializerDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType."
                        + getMemoryStatsEntityType(entity) + ", true);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        // add finalizer for stats tracking and leak detection
        if (generateFinalizerMethods(entity)) {
            codeBuilder.last().appendln("        @Override");
            codeBuilder.last().appendln("        final public void finalize() {");
            // A finalizer on a pooled, non-private instance records a leak. On one still in use,
            // it records a disposal that dispose never reported, passing false so the stats can
            // tell that case apart.
            codeBuilder.last().appendln("            if (!isPrivate()) {");
            codeBuilder.last().appendln("                if (isPooled()) {");
            codeBuilder.last().appendln(
                    "                    _memstats.onEntityDeserializerLeaked(" + entity.getFullName()
                            + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("                else {");
            codeBuilder.last().appendln(
                    "                    _memstats.onEntityDeserializerDisposed(" + entity.getFullName()
                            + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", false);");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes a check that rejects a field whose length does not fit in the remaining serialized data.
     */
    private static void appendFieldLengthCheck(final AdmSourceCodeBuilder codeBuilder, final String indent, final String condition) {
        // The emitted message reads the field id from the header at pos, so each error names the
        // field whose length didn't fit.
        codeBuilder.last().appendln(indent + "if (" + condition + ") {");
        codeBuilder.last().appendln(
                indent + "    throw new IllegalStateException(\"corrupt field - #\" + ((%{com.prilavia.io.IOBuffer}.getShort(addr, pos) & 0xffff) >>> 3));");
        codeBuilder.last().appendln(indent + "}");
    }
}
