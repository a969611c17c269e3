package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmSourceCodeBuilder;

@SuppressWarnings("serial")
final class QuarkAdmNodeGenerator extends AdmGenerator {	
	/*
	 * Emits the POJO members for a date array field; the elements are kept
	 * serialized as 8 byte timestamps in an IOBuffer.
	 */
	private final void writeDateArrayFieldPojoMethods(
		AdmEntity entity,
		AdmField field,
		AdmSourceCodeBuilder codeBuilder
	) {
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("        final private %{com.prilavia.lang.XDateSequence} "  + fieldDeserializerVarName(field) + " = %{com.prilavia.lang.XDateSequence}.create();");
		codeBuilder.last().appendln("        private %{com.prilavia.io.IOBuffer} " + fieldValueVarName(field) + "Serialized;");
		codeBuilder.last().appendln("        private int " + fieldValueVarName(field) + "SerializedLen;");
		codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "Count() {");
		// Each element is an 8 byte timestamp, so e.g. 24 serialized bytes give a count of 3.
		codeBuilder.last().appendln("            return " + fieldValueVarName(field) + "SerializedLen / 8;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public long " + fieldGetterMethodName(field) + "AtAsTimestamp(final int index) {");
		codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
		// Rejects negative indexes and any index at or past the count, including every index on an
		// empty field.
		codeBuilder.last().appendln("            if (index < 0 || index > (nelem - 1)) {");
		codeBuilder.last().appendln("                throw new IllegalArgumentException(\"index out of bounds\");");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return %{com.prilavia.lang.XDateSequence}.getAtAsTimestamp(" + fieldValueVarName(field) + "Serialized, index);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public %{java.util.Date} " + fieldGetterMethodName(field) + "At(final int index) {");
		codeBuilder.last().appendln("            return new %{java.util.Date}("+fieldGetterMethodName(field) + "AtAsTimestamp(index));");
		codeBuilder.last().appendln("        }");
		// Returns the same reused instance on every call; it is rewrapped each time and is only
		// valid until the field changes.
		codeBuilder.last().appendln("        final public %{com.prilavia.lang.XDateSequence} " + fieldGetterMethodName(field) + "Deserializer() {");
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		// With no buffer yet, the shared deserializer is wrapped over an empty range so callers
		// see zero elements rather than stale data from an earlier wrap.
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ";");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public %{com.prilavia.lang.XDateIterator} " + fieldGetterMethodName(field) + "Iterator() {");
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ".iterator();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "To(final long[] val, final int offset) {");
		codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
		// Offset plus element count must fit in the destination; an empty field always passes and
		// copies nothing.
		codeBuilder.last().appendln("            if (nelem > val.length - offset) {");
		codeBuilder.last().appendln("                throw new IllegalArgumentException(\"array too small\");");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.getTo(0, val, offset, nelem);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return nelem;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "To(final %{java.util.Date}[] val, final int offset) {");
		codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
		codeBuilder.last().appendln("            if (nelem > val.length - offset) {");
		codeBuilder.last().appendln("                throw new IllegalArgumentException(\"array too small\");");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            " + fieldGetterMethodName(field) + "Deserializer().getTo(val, offset);");
		codeBuilder.last().appendln("            return nelem;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void "+ fieldAdderToMethodName(field) + "(final long val) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// Grows the buffer to hold one more 8 byte element before writing at the current end; the
		// write uses a raw native address, so capacity must be ensured first or the write runs
		// past the buffer.
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+"Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity("+fieldValueVarName(field)+"Serialized, "+fieldValueVarName(field)+"SerializedLen + 8, true);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putLong("+fieldValueVarName(field)+"Serialized.getNativeAddress(), "+fieldValueVarName(field)+"SerializedLen, val);");
		codeBuilder.last().appendln("            _dirty = true;");
		// The first element adds 14 to the node length: 8 for the value plus 6 of per-field
		// overhead paid once when the field goes from empty to non-empty; later elements add just
		// 8. The clearer subtracts the same 6, so these three places must agree.
		codeBuilder.last().appendln("            _serializedLength += ("+fieldValueVarName(field)+"SerializedLen > 0) ? 8 : 14;");
		// The length is advanced only after the overhead check above reads it, since that check
		// tests whether the field was empty before this add.
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+"SerializedLen += 8;");
		codeBuilder.last().appendln("            return;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void "+ fieldAdderToMethodName(field) + "(final Date val) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// A null date is ignored rather than stored, so it does not change the count.
		codeBuilder.last().appendln("            if (val == null) {return;}");
		codeBuilder.last().appendln("            "+fieldAdderToMethodName(field) + "(val.getTime());");
		codeBuilder.last().appendln("            return;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void "+ fieldAdderToMethodName(field) + "From(final %{com.prilavia.lang.XDateSequence} deserializer) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (deserializer == null) {return;}");
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+"Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity("+fieldValueVarName(field)+"Serialized, "+fieldValueVarName(field)+"SerializedLen + deserializer.serializedLength(), true);");
		codeBuilder.last().appendln("            final int len = deserializer.getTo("+fieldValueVarName(field)+"Serialized, "+fieldValueVarName(field)+"SerializedLen);");
		// Same 6-byte one-time overhead as the single-element adder, charged only when the field
		// was empty before this append.
		codeBuilder.last().appendln("            _serializedLength += ("+fieldValueVarName(field)+"SerializedLen > 0) ? len : (len + 6);");
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+"SerializedLen += len;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		// Clearing first makes this replace the contents; clearing keeps the buffer for reuse.
		codeBuilder.last().appendln("        final public void "+ fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XDateSequence} deserializer) {");
		codeBuilder.last().appendln("            "+fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            "+fieldAdderToMethodName(field) + "From(deserializer);");
		codeBuilder.last().appendln("        }");
		// No read-only check here: it is enforced by the adders this delegates to, although a null
		// iterator returns before reaching them.
		codeBuilder.last().appendln("        final public void "+ fieldAdderToMethodName(field) + "From(final %{com.prilavia.lang.XDateIterator} iterator) {");
		codeBuilder.last().appendln("            if (iterator == null) {return;}");
		// A sequence is appended in bulk by copying its serialized bytes; any other iterator is
		// rewound and appended one timestamp at a time.
		codeBuilder.last().appendln("            if (iterator instanceof %{com.prilavia.lang.XDateSequence}) {");
		codeBuilder.last().appendln("                "+fieldAdderToMethodName(field) + "From((%{com.prilavia.lang.XDateSequence})iterator);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                iterator.toFirst();");
		codeBuilder.last().appendln("                while (iterator.hasNext()) {");
		codeBuilder.last().appendln("                    "+fieldAdderToMethodName(field) + "(iterator.nextAsTimestamp());");
		codeBuilder.last().appendln("                }");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void "+ fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XDateIterator} iterator) {");
		codeBuilder.last().appendln("            "+fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            "+fieldAdderToMethodName(field) + "From(iterator);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void "+ fieldAdderToMethodName(field) + "From(final long[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// A null or zero-length array adds nothing. Otherwise len elements starting at offset are
		// read, so offset plus len must lie within the array.
		codeBuilder.last().appendln("            if (val == null || val.length == 0) {return;}");
		// Bytes needed for len elements, e.g. len 4 gives 32.
		codeBuilder.last().appendln("            final int nbytes = (len * 8);");
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+"Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity("+fieldValueVarName(field)+"Serialized, "+fieldValueVarName(field)+"SerializedLen + nbytes, true);");
		codeBuilder.last().appendln("            for (int i = offset ; i < (offset + len) ; i++) {");
		// Element i lands at its position relative to offset past the existing data, so the first
		// copied value goes right at the old end.
		codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putLong("+fieldValueVarName(field)+"Serialized.getNativeAddress(), "+fieldValueVarName(field)+"SerializedLen + (i - offset) * 8, val[i]);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            _serializedLength += "+fieldValueVarName(field)+"SerializedLen > 0 ? nbytes : (6 + nbytes);");
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+"SerializedLen += nbytes;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void "+ fieldSetterFromMethodName(field) + "(final long[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            "+fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            "+fieldAdderToMethodName(field) + "From(val, offset, len);");
		codeBuilder.last().appendln("        }");
		// Resetting the length logically empties the field. The buffer is disposed only on
		// request; otherwise it is kept so later adds can reuse its capacity.
		codeBuilder.last().appendln("        final public void "+ fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}");
		// Undoes the 6-byte field overhead added when the field first became non-empty, along with
		// the element bytes. The early return on an empty field keeps this from subtracting
		// overhead that was never charged.
		codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);");
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+"SerializedLen = 0;");
		codeBuilder.last().appendln("            if (freeBackingStorage && " + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.dispose();");
		codeBuilder.last().appendln("                "+fieldValueVarName(field)+"Serialized = null;");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		// Clears without freeing the backing buffer.
		codeBuilder.last().appendln("        final public void "+fieldClearerMethodName(field)+"() {");
		codeBuilder.last().appendln("            "+ fieldClearerMethodName(field) + "(false);");
		codeBuilder.last().appendln("        }");	
	}
}
