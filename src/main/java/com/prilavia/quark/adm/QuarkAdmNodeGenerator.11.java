package com.prilavia.quark.adm;

import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmFieldBlock;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;
import java.util.Iterator;

final class QuarkAdmNodeGenerator extends AdmGenerator {

        private final void writeUserPrimitiveFieldBlockPojoMethods(final AdmEntity entity, final AdmFieldBlock block, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
            AdmType fieldType = field.getType();
            AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();

            switch(primitiveType) {
                case Byte :
                case Char :
                case Short :
                case Integer :
                case Long :
                case Float :
                case Double : 
                case Boolean :
                case Date : {
                    // Dates are stored as long timestamps
                    String javaTypeName = primitiveType == AdmPrimitive.Type.Date ? AdmPrimitive.Type.Long.getPrimitiveTypeName() : primitiveType.getPrimitiveTypeName();
                    getPrimitiveTypeSerializedLength(primitiveType);    

                    // Backing value
                    codeBuilder.last().appendln("        private " + javaTypeName + " " + fieldValueVarName(field) + ";");

                    // User getter
                    codeBuilder.last().appendln("        final public " + javaTypeName + " " + fieldGetterMethodName(field) + "() {");
                    codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ";");
                    codeBuilder.last().appendln("        }");

                    // User setter
                    codeBuilder.last().appendln("        final public void " + fieldSetterMethodName(field) + "(final " + javaTypeName + " val) {");
                    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
                    codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {_fieldBitmask[" + (block.index() >> 6) + "] |= (1L << " + (block.index() & 0x3f) + "); _serializedLength += " + (block.serializedLength() + 6) + ";}");
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = val;");                   
                    codeBuilder.last().appendln("            _dirty = true;");
                    codeBuilder.last().appendln("        }");

                    break;    
                }
                case String : {
                    // Backing value
                    codeBuilder.last().appendln("        final private %{com.prilavia.lang.XString} " + fieldValueVarName(field) + " = %{com.prilavia.lang.XString}.create();");

                    // User getter
                    codeBuilder.last().appendln("        final public %{com.prilavia.lang.XString} " + fieldGetterMethodName(field) + "() {");
                    codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ".isNull() ? null : " + fieldValueVarName(field) + ";");
                    codeBuilder.last().appendln("        }");

                    // User getTo
                    codeBuilder.last().appendln("        final public void " + fieldGetterToMethodName(field) + "(final %{com.prilavia.lang.XString} val) {");
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".getTo(val);");
                    codeBuilder.last().appendln("        }");

                    // User setFrom(String)
                    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final String val) {");
                    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
                    codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) + "(); return;}");
                    codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
                    codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {_fieldBitmask[" + (block.index() >> 6) + "] |= (1L << " + (block.index() & 0x3f) + "); _serializedLength += " + (block.serializedLength() + 6) + ";}");
                    codeBuilder.last().appendln("            _dirty = true;");
                    codeBuilder.last().appendln("        }");

                    // User setFrom(XString)
                    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XString} val) {");
                    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
                    codeBuilder.last().appendln("            if (val == null || val.isNull()) {" + fieldClearerMethodName(field) + "(); return;}");
                    codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
                    codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {_fieldBitmask[" + (block.index() >> 6) + "] |= (1L << " + (block.index() & 0x3f) + "); _serializedLength += " + (block.serializedLength() + 6) + ";}");
                    codeBuilder.last().appendln("            _dirty = true;");
                    codeBuilder.last().appendln("        }");

                    // User setFrom(long)
                    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final long val) {");
                    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
                    codeBuilder.last().appendln("            if (%{com.prilavia.lang.XString}.stringSize(val) != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
                    codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {_fieldBitmask[" + (block.index() >> 6) + "] |= (1L << " + (block.index() & 0x3f) + "); _serializedLength += " + (block.serializedLength() + 6) + ";}");
                    codeBuilder.last().appendln("            _dirty = true;");
                    codeBuilder.last().appendln("        }");

                    // User setFrom(byte[],int,int)
                    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final byte[] val, final int offset, final int len) {");
                    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
                    codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) + "(); return;}");
                    codeBuilder.last().appendln("            if (len != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
                    codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {_fieldBitmask[" + (block.index() >> 6) + "] |= (1L << " + (block.index() & 0x3f) + "); _serializedLength += " + (block.serializedLength() + 6) + ";}");
                    codeBuilder.last().appendln("            _dirty = true;");
                    codeBuilder.last().appendln("        }");

                    // User setFrom(XStringDeserializer)
                    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XStringDeserializer} val) {");
                    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
                    codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) + "(); return;}");
                    codeBuilder.last().appendln("            if (val.serializedLength() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
                    codeBuilder.last().appendln("            val.getTo(" + fieldValueVarName(field) + ");");
                    codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {_fieldBitmask[" + (block.index() >> 6) + "] |= (1L << " + (block.index() & 0x3f) + "); _serializedLength += " + (block.serializedLength() + 6) + ";}");
                    codeBuilder.last().appendln("            _dirty = true;");
                    codeBuilder.last().appendln("        }");

                    // User clearer
                    codeBuilder.last().appendln("        final private void " + fieldClearerMethodName(field) + "() {");
                    codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {return;}");
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".clear(false);");
                    codeBuilder.last().appendln("        }");
                    break;
                }
                case Currency :
                case UUID :
                    break;
                default:
                    throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
            }
        }

        private final void writeUserEnumerationFieldBlockPojoMethods(final AdmEntity entity, final AdmFieldBlock block, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
            AdmType fieldType = field.getType();

            // Backing variable
            codeBuilder.last().appendln("        private " + fieldType.getTemplatedJavaTypeName() + " " + fieldValueVarName(field) + ";");

            // User getter
            codeBuilder.last().appendln("        final public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
            codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ";");
            codeBuilder.last().appendln("        }");

            // User setter
            codeBuilder.last().appendln("        final public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
            codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
            codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) + "(); return;}");
            codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {_fieldBitmask[" + (block.index() >> 6) + "] |= (1L << " + (block.index() & 0x3f) + "); _serializedLength += " + (block.serializedLength() + 6) + ";}");
            codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = val;");
            codeBuilder.last().appendln("            _dirty = true;");
            codeBuilder.last().appendln("        }");

            // User clearer
            codeBuilder.last().appendln("        final private void " + fieldClearerMethodName(field) + "() {");
            codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {return;}");
            codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = null;");
            codeBuilder.last().appendln("        }");
        }

        private final void writeUserFieldBlockPojoMethods(final AdmEntity entity, final AdmFieldBlock block, final AdmSourceCodeBuilder codeBuilder) {
            codeBuilder.last().appendln("");

            // User block checker
            codeBuilder.last().appendln("        final public boolean " + fieldBlockCheckerMethodName(block) + "() {");
            codeBuilder.last().appendln("            return ((_fieldBitmask[" + (block.index() >> 6) + "] & (1L << " + (block.index() & 0x3f) + ")) != 0);");
            codeBuilder.last().appendln("        }");

            // User block clearer
            codeBuilder.last().appendln("        final public void " + fieldBlockClearerMethodName(block) + "() {");
            codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
            codeBuilder.last().appendln("            if (!" + fieldBlockCheckerMethodName(block) + "()) {return;}");
            for (final Iterator<AdmField> i = block.fields().iterator(); i.hasNext(); ) {
                final AdmField field = i.next();
                AdmType fieldType = field.getType();
                if (fieldType instanceof AdmPrimitive) {
                    final AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
                    switch(primitiveType) {
                        case Byte :
                        case Char :
                        case Short :
                        case Long :
                        case Float :
                        case Double : 
                        case Date :
                        case Integer : 
                        {
                            String javaTypeName = primitiveType == AdmPrimitive.Type.Date ? AdmPrimitive.Type.Long.getPrimitiveTypeName() : primitiveType.getPrimitiveTypeName();
                            codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = (" + javaTypeName + ")0;");
                            break;    
                        }
                        case Boolean : {
                            codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = false;");
                            break;
                        }
                        case String : {
                            codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".clear(false);");
                            break;
                        }
                        case Currency :    
                        case UUID :
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                } else if (fieldType instanceof AdmEnumeration) {
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = null;");
                } else {
                    throw new IllegalStateException("block fields cannot be variable length");
                }
            }
            codeBuilder.last().appendln("            _fieldBitmask[" + (block.index() >> 6) + "] &= ~(1L << " + (block.index() & 0x3f) + ");");
            codeBuilder.last().appendln("            _dirty = true;");
            codeBuilder.last().appendln("            _serializedLength -= " + (block.serializedLength() + 6) + ";");
            codeBuilder.last().appendln("        }");

            for (final Iterator<AdmField> i = block.fields().iterator(); i.hasNext(); ) {
                final AdmField field = i.next();
                AdmType fieldType = field.getType();
                if (fieldType instanceof AdmPrimitive) {
                    writeUserPrimitiveFieldBlockPojoMethods(entity, block, field, codeBuilder);
                } else if (fieldType instanceof AdmEnumeration) {
                    writeUserEnumerationFieldBlockPojoMethods(entity, block, field, codeBuilder);
                } else {
                    throw new IllegalStateException("block fields cannot be variable length");
                }
            }
        }
}
