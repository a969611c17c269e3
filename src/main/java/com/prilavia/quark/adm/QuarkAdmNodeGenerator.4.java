package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmSourceCodeBuilder;

final class QuarkAdmNodeGenerator extends AdmGenerator
{
	/**
	 * Emits, into the class being built by codeBuilder, the serializer overloads for one primitive
	 * array field. Each overload writes the same wire layout: a 2-byte tag, a 4-byte payload
	 * length in bytes, then the payload. For a byte field the typed overloads are byte[] and
	 * XByteIterator, followed by the XByteSequence and IOBuffer overloads that every element type
	 * shares.
	 */
	private final void writeUserPrimitiveArrayFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder) {

		// Every case assigns this name and the default case throws. That is why it is definitely
		// assigned when the common overloads below use it.
		String templatedDeserializerClassName;
		// The caller must only pass fields whose type is an AdmPrimitiveArray. Any other type
		// fails this cast with a ClassCastException before any code is emitted.
		AdmPrimitiveArray fieldType = (AdmPrimitiveArray)field.getType();
		switch (fieldType.getType()) {
			case Byte:
				// Serialize byte[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final byte[] val) {");
				// Writing is refused before initialization, because _addr and _len have no meaning
				// until then.
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				// A non-negative _mark means a child object is being written at the current
				// position. Appending a field now would interleave its bytes with the child's, so
				// the call throws instead.
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				// A null value writes nothing at all, not even the tag. The field is then absent
				// from the output rather than encoded as empty. An empty array, by contrast,
				// writes a tag and a zero length.
				codeBuilder.last().appendln("            if (val == null) return this;");
				// The 6 reserves the 2-byte tag plus the 4-byte length. For example, a 10-element
				// byte[] needs 6 + 10 = 16 bytes, and an int[] of 3 needs 6 + 12 = 18. Capacity is
				// only grown when a sizer is present. Without one, the buffer at _addr must
				// already be large enough.
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (1 * val.length));");
				// The tag packs the field id above three low bits that are left zero. For example,
				// field id 5 gives (5 << 3) | 0 = 40. The same tag expression appears in every
				// overload, so a reader sees one format whichever overload wrote the field.
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				// The length is counted in bytes, not elements. A reader can therefore skip the
				// payload without knowing the element width.
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 1 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, 0, val.length);");
				codeBuilder.last().appendln("            _len += (1 * val.length);");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize XByteIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XByteIterator} val) {");
				// A sequence can report its serialized length up front, so it is routed to the
				// single-pass common overload. Only a plain iterator takes the slower path below,
				// which fills in the length afterwards.
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XByteSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XByteSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				// Only the header is reserved here, because an iterator's element count is
				// unknown. Capacity for each element is then grown inside the loop.
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				// The length slot is skipped now and back-filled after the loop. The byte count is
				// known only once the iterator is exhausted.
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 1);");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putByte(_addr, _len, val.next());");
				codeBuilder.last().appendln("                _len += 1;");
				codeBuilder.last().appendln("            }");
				// This back-fills the payload size as the bytes written after the slot. For
				// example, with the slot at offset 2 and three bytes written, _len is 9 and the
				// stored length is 9 - 6 = 3.
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XByteSequence}";
			break;
			case Char:
				// Serialize char[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final char[] val) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (2 * val.length));");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				// Chars are 2 bytes each, so a 4-char array stores length 8 and advances _len by 8
				// past the header.
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 2 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, 0, val.length);");
				codeBuilder.last().appendln("            _len += (2 * val.length);");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize XCharIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XCharIterator} val) {");
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XCharSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XCharSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				// Each element grows capacity by its own width: 2 bytes for char and short, 4 for
				// int and float, 8 for long and double.
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 2);");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putChar(_addr, _len, val.next());");
				codeBuilder.last().appendln("                _len += 2;");
				codeBuilder.last().appendln("            }");
				// Same back-fill as the byte iterator. Two chars written after a slot at offset p
				// give (p + 4 + 4) - (p + 4) = 4.
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XCharSequence}";
			break;
			case Short:
				// Serialize short[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final short[] val) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (2 * val.length));");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 2 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, 0, val.length);");
				codeBuilder.last().appendln("            _len += (2 * val.length);");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize XShortIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XShortIterator} val) {");
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XShortSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XShortSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 2);");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, val.next());");
				codeBuilder.last().appendln("                _len += 2;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XShortSequence}";
			break;
			case Integer:
				// Serialize int[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final int[] val) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				// An int[] of 3 elements stores length 12 and needs 6 + 12 = 18 bytes in total.
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (4 * val.length));");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 4 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, 0, val.length);");
				codeBuilder.last().appendln("            _len += (4 * val.length);");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize XIntIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XIntIterator} val) {");
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XIntSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XIntSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 4);");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.next());");
				codeBuilder.last().appendln("                _len += 4;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XIntSequence}";
			break;
			case Long:
				// Serialize long[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final long[] val) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				// Long elements take 8 bytes each. A 2-element array stores length 16 and needs 22
				// bytes.
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (8 * val.length));");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 8 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, 0, val.length);");
				codeBuilder.last().appendln("            _len += (8 * val.length);");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize XLongIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XLongIterator} val) {");
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XLongSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XLongSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 8);");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putLong(_addr, _len, val.next());");
				codeBuilder.last().appendln("                _len += 8;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XLongSequence}";
			break;
			case Float:
				// Serialize float[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final float[] val) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				// Floats are 4 bytes each, the same sizing as int[].
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (4 * val.length));");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 4 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, 0, val.length);");
				codeBuilder.last().appendln("            _len += (4 * val.length);");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize XFloatIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XFloatIterator} val) {");
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XFloatSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XFloatSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 4);");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putFloat(_addr, _len, val.next());");
				codeBuilder.last().appendln("                _len += 4;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XFloatSequence}";
			break;
			case Double:
				// Serialize double[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final double[] val) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				// Doubles are 8 bytes each, the same sizing as long[].
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (8 * val.length));");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 8 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, 0, val.length);");
				codeBuilder.last().appendln("            _len += (8 * val.length);");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize XDoubleIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XDoubleIterator} val) {");
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XDoubleSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XDoubleSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 8);");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putDouble(_addr, _len, val.next());");
				codeBuilder.last().appendln("                _len += 8;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XDoubleSequence}";
			break;
			case Boolean:
				// Serialize boolean[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final boolean[] val) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				// Booleans take one byte each, so the length equals the element count.
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (1 * val.length));");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 1 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				// Booleans are written one at a time as 1 or 0 rather than bulk-copied. Capacity
				// for all of them was already ensured above, so the loop does not grow the buffer.
				codeBuilder.last().appendln("            for (int i = 0 ; i < val.length ; i++) {");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putByte(_addr, _len, (byte)(val[i] ? 1 : 0));");
				codeBuilder.last().appendln("                _len++;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize XBooleanIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XBooleanIterator} val) {");
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XBooleanSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XBooleanSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 1);");
				// Each iterated boolean becomes a single byte, 1 for true and 0 for false,
				// matching the array overload.
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putByte(_addr, _len, (byte)(val.next() ? 1 : 0));");
				codeBuilder.last().appendln("                _len += 1;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XBooleanSequence}";
			break;
			case Date:
				// Serialize Date[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final Date[] val) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				// Each Date is written as the 8-byte long from getTime(). A 3-element array
				// therefore stores length 24.
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (8 * val.length));");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 8 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				// Every element is dereferenced via getTime(), so each array slot must hold a
				// Date.
				codeBuilder.last().appendln("            for (int i = 0 ; i < val.length ; i++) {");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putLong(_addr, _len, val[i].getTime());");
				codeBuilder.last().appendln("                _len += 8;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize long[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final long[] val) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (8 * val.length));");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 8 * val.length);");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, 0, val.length);");
				codeBuilder.last().appendln("            _len += (8 * val.length);");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize XDateIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XDateIterator} val) {");
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XDateSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XDateSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 8);");
				// Iterated dates are written as 8-byte timestamps, the same encoding the Date[]
				// overload produces with getTime().
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putLong(_addr, _len, val.nextAsTimestamp());");
				codeBuilder.last().appendln("                _len += 8;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XDateSequence}";
			break;
			case String:
				// Serialize XString[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XString}[] val, final int offset, final int len) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				// String payload sizes are unknown until each element is measured. So only the
				// header is reserved here, and the length slot is back-filled once the loop ends.
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				// The loop index starts at offset and continues while i is less than len.
				codeBuilder.last().appendln("            for (int i = offset ; i < len; i++) {");
				// Each string is written as a 2-byte length followed by its bytes. The length is
				// cast to short to fit that prefix. For example, a 5-byte string takes 2 + 5 = 7
				// bytes.
				codeBuilder.last().appendln("                final short valSerializedLength = (short)val[i].serializedLength();");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 2 + valSerializedLength);");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, valSerializedLength);");
				codeBuilder.last().appendln("                _len += 2;");
				// The string's bytes are copied directly after their prefix, and _len then
				// advances by the same measured length.
				codeBuilder.last().appendln("                val[i].getTo(_addr, _len);");
				codeBuilder.last().appendln("                _len += valSerializedLength;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize String[] range
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final String[] val, final int offset, final int len) {");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            for (int i = offset ; i < len; i++) {");
				// The prefix uses the char count. putASCIICharSequence then writes one byte per
				// char, so the prefix matches the number of bytes written.
				codeBuilder.last().appendln("                final short valSerializedLength = (short)val[i].length();");
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 2 + valSerializedLength);");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, valSerializedLength);");
				codeBuilder.last().appendln("                _len += 2;");
				codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putASCIICharSequence(_addr, _len, val[i], 0, valSerializedLength);");
				codeBuilder.last().appendln("                _len += valSerializedLength;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				// Serialize String[]
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final String[] val) {");
				// The null check comes first because val.length is read on the next line. The
				// range overload then writes the whole array.
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            return " + fieldSerializerMethodName(field) + "(val, 0, val.length);");
				codeBuilder.last().appendln("        }");
				// Serialize XStringIterator
				codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.lang.XStringIterator} val) {");
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XStringSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.neeve.lang.XStringSequence})val);}");
				codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
				codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
				codeBuilder.last().appendln("            if (val == null) return this;");
				codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
				codeBuilder.last().appendln("            _len += 2;");
				codeBuilder.last().appendln("            final int serializedLengthPos = _len;");
				codeBuilder.last().appendln("            _len += 4;");
				codeBuilder.last().appendln("            while (val.hasNext()) {");
				// nextLength(false) is used only to size capacity. The prefix written below comes
				// from what nextInto actually reports.
				codeBuilder.last().appendln("                if (hasSizer()) ensureCapacity(_len + 2 + val.nextLength(false));");
				// The 2-byte prefix slot is skipped and patched after the string is written. Its
				// length is returned by nextInto rather than known beforehand.
				codeBuilder.last().appendln("                final int stringLengthPos = _len;");
				codeBuilder.last().appendln("                 _len += 2;");
				codeBuilder.last().appendln("                final short stringLength = val.nextInto(_addr, _len);");
				codeBuilder.last().appendln("                 _len += stringLength;");
				// This patches the prefix for the string just written. The outer length slot is
				// patched separately once the iterator is exhausted.
				codeBuilder.last().appendln("                 %{com.prilavia.io.IOBuffer}.putShort(_addr, stringLengthPos, stringLength);");
				codeBuilder.last().appendln("            }");
				// The outer length covers every prefix and every string body. For example, strings
				// of 3 and 4 bytes give 2 + 3 + 2 + 4 = 15.
				codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, serializedLengthPos, _len - (serializedLengthPos + 4));");
				codeBuilder.last().appendln("            return this;");
				codeBuilder.last().appendln("        }");
				templatedDeserializerClassName = "%{com.prilavia.lang.XStringSequence}";
			break;
			// An element type with no case here throws while the code is being generated. In that
			// case no common overloads are emitted for the field.
			default:
				throw new IllegalStateException("Unsupported primitive array type '" + fieldType.getType() + "'");
		}

		// Common serialization
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final " + templatedDeserializerClassName + " val) {");
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		codeBuilder.last().appendln("            if (val == null) return this;");
		// The sequence reports its size before writing, so the tag, length and payload are all
		// written in one pass with no back-fill.
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.serializedLength());");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
		codeBuilder.last().appendln("            _len += 2;");
		// The stored length comes from serializedLength(). Below, _len advances by the count getTo
		// returns, so the two values must agree for the layout to stay consistent.
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.serializedLength());");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            _len += val.getTo(_addr, _len);");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");

		// Common buffer serialization
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.io.IOBuffer} val, final int offset, final int len) {");
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		codeBuilder.last().appendln("            if (val == null) return this;");
		// The capacity needed is the header plus exactly len bytes. For example, len 20 needs 26
		// bytes.
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
		codeBuilder.last().appendln("            _len += 2;");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, len);");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            val.getTo(offset, _addr, _len, len);");
		codeBuilder.last().appendln("            _len += len;");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");
	}

}
