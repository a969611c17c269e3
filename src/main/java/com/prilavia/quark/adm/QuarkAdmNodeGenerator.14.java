package com.prilavia.quark.adm;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmSourceCodeBuilder;

final class QuarkAdmNodeGenerator extends AdmGenerator {

	private final void writeBooleanArrayFieldPojoMethods(final AdmEntity entity, final AdmField field, AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("        final private %{com.prilavia.lang.XBooleanSequence} " + fieldDeserializerVarName(field) + " = %{com.prilavia.lang.XBooleanSequence}.create();");
		codeBuilder.last().appendln("        private %{com.prilavia.io.IOBuffer} " + fieldValueVarName(field) + "Serialized;");
		codeBuilder.last().appendln("        private int " + fieldValueVarName(field) + "SerializedLen;");
		// count
		codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "Count() {"); 
		// Each element takes one serialized byte, so the count equals the byte length.
		codeBuilder.last().appendln("            return " + fieldValueVarName(field) + "SerializedLen / 1;"); 
		codeBuilder.last().appendln("        }");
		// getAt
		codeBuilder.last().appendln("        final public boolean " + fieldGetterMethodName(field) + "At(final int index) {"); 
		codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();"); 
		// Rejects negative indexes and indexes at or past the count. With an empty field nelem - 1
		// is -1, so every index is rejected.
		codeBuilder.last().appendln("            if (index < 0 || index > (nelem - 1)) {"); 
		codeBuilder.last().appendln("                throw new IllegalArgumentException(\"index out of bounds\");"); 
		codeBuilder.last().appendln("            }"); 
		codeBuilder.last().appendln("            return %{com.prilavia.lang.XBooleanSequence}.getAt(" + fieldValueVarName(field) + "Serialized, index);"); 
		codeBuilder.last().appendln("        }");
		// getter deserializer
		codeBuilder.last().appendln("        final public %{com.prilavia.lang.XBooleanSequence} " + fieldGetterMethodName(field) + "Deserializer() {");
		// The deserializer is a single reused instance and is re-wrapped on every call, so a value
		// returned earlier reflects this field's current bytes, not a snapshot.
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		// With no buffer the shared deserializer is wrapped over zero bytes, so callers get an
		// empty sequence instead of a null.
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ";");
		codeBuilder.last().appendln("        }");
		// getter iterator
		codeBuilder.last().appendln("        final public %{com.prilavia.lang.XBooleanIterator} " + fieldGetterMethodName(field) + "Iterator() {");
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ".iterator();");
		codeBuilder.last().appendln("        }");		
		// Getter To(boolean[])
		codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "To(final boolean[] val, final int offset) {");
		codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
		// Checks room for all elements from offset before any write, so a too-small array is never
		// partly filled.
		codeBuilder.last().appendln("            if (nelem > val.length - offset) {");
		codeBuilder.last().appendln("                throw new IllegalArgumentException(\"array too small\");");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            final %{com.prilavia.lang.XBooleanIterator} iterator = " + fieldGetterMethodName(field) + "Iterator();");
		codeBuilder.last().appendln("            for (int i = 0 ; i < nelem ; i++) {");
		codeBuilder.last().appendln("                val[offset + i] = iterator.next();");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return nelem;");
		codeBuilder.last().appendln("        }");
		// Adders
		// adder
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "(final boolean val) {"); 
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + 1, true);"); 
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putByte(" + fieldValueVarName(field) + "Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, (byte)(val ? 1 : 0));"); 
		codeBuilder.last().appendln("            _dirty = true;"); 
		// The field's first element costs 7 bytes of _serializedLength (6 of per-field overhead
		// plus the 1-byte element) and each later element costs 1; this must match the 6 that the
		// clearer subtracts along with the element bytes.
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? 1 : 7;"); 
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += 1;");  
		codeBuilder.last().appendln("            return;"); 
		codeBuilder.last().appendln("        }");
		// adder sequence
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final %{com.prilavia.lang.XBooleanSequence} deserializer) {"); 
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (deserializer == null) {return;}");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + deserializer.serializedLength(), true);"); 
		// Appends after the bytes already stored, so the capacity ensured just above must cover
		// the old length plus the sequence's serialized length.
		codeBuilder.last().appendln("            final int len = deserializer.getTo(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen);");
		// Charges the 6 bytes of per-field overhead only when the field was empty before this
		// append; len is the byte count that getTo actually wrote, not the element count.
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? len : (len + 6);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");  
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		// setter sequence
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XBooleanSequence} deserializer) {");  
		// The field is cleared first, so its overhead is taken back and the following add charges
		// it again, keeping _serializedLength consistent.
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();"); 
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(deserializer);");
		codeBuilder.last().appendln("        }");				
		// iterator
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final %{com.prilavia.lang.XBooleanIterator} iterator) {"); 
		codeBuilder.last().appendln("            if (iterator == null) {return;}");
		// A sequence iterator is appended byte-wise through the sequence adder instead of element
		// by element. The other path rewinds with toFirst, so it always copies from the first
		// element.
		codeBuilder.last().appendln("            if (iterator instanceof %{com.prilavia.lang.XBooleanSequence}) {");
		codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) + "From((%{com.prilavia.lang.XBooleanSequence})iterator);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                iterator.toFirst();");
		codeBuilder.last().appendln("                while (iterator.hasNext()) {");
		codeBuilder.last().appendln("                    " + fieldAdderToMethodName(field) + "(iterator.next());");
		codeBuilder.last().appendln("                }");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");	
		// setter iterator
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XBooleanIterator} iterator) {");  
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();"); 
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(iterator);");
		codeBuilder.last().appendln("        }");					
		// adder From array
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final boolean[] val, final int offset, final int len) {"); 
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// An empty or null array adds nothing and charges no overhead. A zero len with a non-empty
		// array still runs the later steps, but with nbytes of 0 it changes no length or buffer.
		codeBuilder.last().appendln("            if (val == null || val.length == 0) {return;}"); 
		// Each boolean takes one byte, 1 for true and 0 for false; for example len 5 gives nbytes
		// 5.
		codeBuilder.last().appendln("            final int nbytes = (len * 1);"); 
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + nbytes, true);"); 
		codeBuilder.last().appendln("            for (int i = offset ; i < (offset + len) ; i++) {"); 
		// Bytes are written at the current end of the data, shifted by the position within the
		// source slice, so offset 3 with len 2 writes val[3] and val[4] to SerializedLen and
		// SerializedLen + 1.
		codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putByte(" + fieldValueVarName(field) + "Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen + (i - offset), (byte)(val[i] ? 1 : 0));"); 
		codeBuilder.last().appendln("            }"); 
		// Same overhead rule as the single-element adder: the 6 bytes are charged only on the
		// first write, so a field filled by several calls pays them once.
		codeBuilder.last().appendln("            _serializedLength += " + fieldValueVarName(field) + "SerializedLen > 0 ? nbytes : (6 + nbytes);"); 
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += nbytes;");  
		codeBuilder.last().appendln("            _dirty = true;");  
		codeBuilder.last().appendln("        }");
		// setter From array
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final boolean[] val, final int offset, final int len) {"); 
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();"); 
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(val, offset, len);");
		codeBuilder.last().appendln("        }");				
		
		// clear
		codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {"); 
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// An empty field added no overhead, so returning here keeps the 6-byte subtraction from
		// running on a field that was never charged for it.
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}"); 
		// Takes back the element bytes plus the 6 bytes of per-field overhead charged when the
		// first element was added, so the node's _serializedLength returns to what it was before
		// the field held data.
		codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);"); 
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen = 0;"); 
		// Without freeBackingStorage the buffer is kept for reuse by later adds, and only the
		// logical length is reset.
		codeBuilder.last().appendln("            if (freeBackingStorage && " + fieldValueVarName(field) + "Serialized != null) {"); 
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.dispose();"); 
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized = null;"); 
		codeBuilder.last().appendln("            }"); 
		codeBuilder.last().appendln("            _dirty = true;"); 		
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");  
		// The no-argument clear keeps the backing buffer.
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(false);"); 
		codeBuilder.last().appendln("        }");
	}
}
