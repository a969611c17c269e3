package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;

/**
 * Emits the accessor block for one user-entity field into the current output unit;
 * codeBuilder.last() receives every line, so the block lands wherever the builder last ended.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {

    /*
     * Writes the POJO accessor methods (checker, getter, taker, setters, lender and clearers)
     * for a user entity field.
     */
    final private void writeUserEntityFieldPojoMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder) {
        AdmType fieldType = field.getType();

        String indent = "        ";

        codeBuilder.last().appendln("");
        codeBuilder.last().appendln(indent + "private " + fieldType.getTemplatedJavaTypeName() + " " + fieldValueVarName(field) + ";");
        codeBuilder.last().appendln(indent + "final public boolean " + fieldCheckerMethodName(field) + "() {");
        // Presence lives in a long[] bitmask: word index is fieldIndex >> 6 and bit is fieldIndex
        // & 0x3f, e.g. field 70 maps to word 1, bit 6. The array must hold at least (maxIndex >>
        // 6) + 1 words.
        codeBuilder.last().appendln(indent + "    return ((_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 0x3f) + ")) != 0);");
        codeBuilder.last().appendln(indent + "}");
        codeBuilder.last().appendln(indent + "final public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        // A value left in the backing variable is hidden unless its presence bit is set, so the
        // bit, not the reference, decides what callers see.
        codeBuilder.last().appendln(indent + "    return " + fieldCheckerMethodName(field) + "() ? " + fieldValueVarName(field) + " : null;");
        codeBuilder.last().appendln(indent + "}");

        codeBuilder.last().appendln(indent + "final public void " + fieldGetterToMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " to) {");
        // The target is cleared first so an absent field leaves it empty rather than holding stale
        // content.
        codeBuilder.last().appendln(indent + "    to.clear();");
        codeBuilder.last().appendln(indent + "    if (!" + fieldCheckerMethodName(field) + "()) {return;}");
        // sync() runs before reading the serialized buffer so the copy reflects any unsynced
        // changes in the held value.
        codeBuilder.last().appendln(indent + "    " + fieldValueVarName(field) + ".sync();");
        codeBuilder.last().appendln(indent + "    to.deserializeFrom(" + fieldValueVarName(field) + ".getSerializedBuffer(), 0, " + fieldValueVarName(field) + ".getSerializedBufferLength());");
        // Serializing may drop pojo mode, so it is restored when the node is pojo-only.
        codeBuilder.last().appendln(indent + "    if (isOnlyPojos()) " + fieldValueVarName(field) + ".pojo(true);");
        codeBuilder.last().appendln(indent + "}");

        codeBuilder.last().appendln(indent + "final public " + fieldType.getTemplatedJavaTypeName() + " " + fieldTakerMethodName(field) + "() {");
        // The taker hands out the stored reference with acquire(), not a copy; it reads the
        // variable directly, so it skips the presence check the getter makes.
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " != null) {" + fieldValueVarName(field) + ".acquire();}");
        codeBuilder.last().appendln(indent + "    return " + fieldValueVarName(field) + ";");
        codeBuilder.last().appendln(indent + "}");

        codeBuilder.last().appendln(indent + "final public void " + fieldSetterMethodName(field) + "(final " + (fieldType.getTemplatedJavaTypeName()) + " val) {");
        codeBuilder.last().appendln(indent + "    if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // Setting the same instance again is a no-op, which also keeps the next step from clearing
        // the value being stored.
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " == val) {return;}");
        // Null routes to the clearer, so a null value never stands with its presence bit set.
        codeBuilder.last().appendln(indent + "    if (val == null) {" + fieldClearerMethodName(field) + "();return;}");
        // The old value is cleared before being replaced.
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " != null) {" + fieldValueVarName(field) + ".clear();}");
        codeBuilder.last().appendln(indent + "    " + fieldValueVarName(field) + " = val;");
        codeBuilder.last().appendln(indent + "    if (isOnlyPojos()) " + fieldValueVarName(field) + ".pojo(true);");
        codeBuilder.last().appendln(indent + "    _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
        codeBuilder.last().appendln(indent + "    _dirty = true;");
        codeBuilder.last().appendln(indent + "    return;");
        codeBuilder.last().appendln(indent + "}");

        codeBuilder.last().appendln(indent + "final public void " + fieldSetterFromMethodName(field) + "(final " + (fieldType.getTemplatedJavaTypeName() + ".Deserializer") + " deserializer) {");
        codeBuilder.last().appendln(indent + "    if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln(indent + "    if (deserializer == null) {" + fieldClearerMethodName(field) + "();return;}");
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " != null) {" + fieldValueVarName(field) + ".clear();}");
        // A fresh instance is always created, so a zero-length deserializer still yields a
        // present, empty field.
        codeBuilder.last().appendln(indent + "    " + fieldValueVarName(field) + " = " + (fieldType.getTemplatedJavaTypeName() + ".create()") + ";");
        codeBuilder.last().appendln(indent + "    if (deserializer.getSerializedLength() > 0) {");
        codeBuilder.last().appendln(indent + "        " + fieldValueVarName(field) + ".deserializeFrom(deserializer);");
        codeBuilder.last().appendln(indent + "    }");
        codeBuilder.last().appendln(indent + "    if (isOnlyPojos()) " + fieldValueVarName(field) + ".pojo(true);");
        codeBuilder.last().appendln(indent + "    _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
        codeBuilder.last().appendln(indent + "    _dirty = true;");
        codeBuilder.last().appendln(indent + "    return;");
        codeBuilder.last().appendln(indent + "}");

        codeBuilder.last().appendln(indent + "final public void " + fieldLenderMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        codeBuilder.last().appendln(indent + "    if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " == val) {return;}");
        codeBuilder.last().appendln(indent + "    if (val == null) {" + fieldClearerMethodName(field) + "();return;}");
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " != null) {" + fieldValueVarName(field) + ".clear();}");
        // Unlike the setter, the lender acquires the value and leaves its pojo mode alone.
        codeBuilder.last().appendln(indent + "    val.acquire();");
        codeBuilder.last().appendln(indent + "    // we don't force to pojos here since ownership of this entity is with the caller;");
        codeBuilder.last().appendln(indent + "    " + fieldValueVarName(field) + " = val;");
        codeBuilder.last().appendln(indent + "    _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
        codeBuilder.last().appendln(indent + "    _dirty = true;");
        codeBuilder.last().appendln(indent + "    return;");
        codeBuilder.last().appendln(indent + "}");

        codeBuilder.last().appendln(indent + "final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln(indent + "    if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // Clearing an absent field returns early without marking the node dirty.
        codeBuilder.last().appendln(indent + "    if (!" + fieldCheckerMethodName(field) + "()) {return;}");
        // dispose() runs before the reference is dropped; freeBackingStorage is passed through to
        // it.
        codeBuilder.last().appendln(indent + "    " + fieldValueVarName(field) + ".dispose(freeBackingStorage);");
        codeBuilder.last().appendln(indent + "    " + fieldValueVarName(field) + " = null;");
        codeBuilder.last().appendln(indent + "    _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 0x3f) + ");");
        codeBuilder.last().appendln(indent + "    _dirty = true;");
        codeBuilder.last().appendln(indent + "}");
        codeBuilder.last().appendln(indent + "final public void " + fieldClearerMethodName(field) + "() {");
        // The no-argument clearer keeps backing storage by passing false.
        codeBuilder.last().appendln(indent + "    " + fieldClearerMethodName(field) + "(false);");
        codeBuilder.last().appendln(indent + "}");
    }

}
