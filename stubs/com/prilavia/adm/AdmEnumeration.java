/*
 * Stand-in for the AdmEnumeration class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor and adder a model built in code needs.
 */
package com.prilavia.adm;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An enumeration: named constants, each with an int value.
 */
public final class AdmEnumeration extends AdmScopedType {

    private final Map<String, Integer> values = new LinkedHashMap<>();

    /**
     * Creates an enumeration of the given factory.
     */
    public AdmEnumeration(final AdmFactory factory, final String name, final int id) {
        super(factory, name, id);
    }

    /**
     * Adds a constant with its value.
     */
    public final AdmEnumeration addValue(final String name, final int value) {
        values.put(name, value);
        return this;
    }

    /**
     * Writes the enumeration as a Java enum whose constants carry their value in the field val.
     */
    public final void generateClass(final File outdir, final boolean absolute) throws IOException {
        AdmSourceCodeBuilder builder = startClassGeneration();
        String name = getName();
        builder.last().appendln("");
        builder.last().appendln("public enum " + name + " {");
        for (Map.Entry<String, Integer> value : values.entrySet()) {
            builder.last().appendln("    " + value.getKey() + "(" + value.getValue() + "),");
        }
        builder.last().appendln("    ;");
        builder.last().appendln("");
        builder.last().appendln("    final public int val;");
        builder.last().appendln("");
        builder.last().appendln("    private " + name + "(final int val) {");
        builder.last().appendln("        this.val = val;");
        builder.last().appendln("    }");
        builder.last().appendln("");
        builder.last().appendln("    final public static boolean hasValue(final int val) {");
        builder.last().appendln("        return fromValue(val) != null;");
        builder.last().appendln("    }");
        builder.last().appendln("");
        builder.last().appendln("    final public static " + name + " fromValue(final int val) {");
        builder.last().appendln("        for (" + name + " value : values()) {");
        builder.last().appendln("            if (value.val == val) return value;");
        builder.last().appendln("        }");
        builder.last().appendln("        return null;");
        builder.last().appendln("    }");
        builder.last().appendln("}");
        completeClassGeneration(builder, outdir, absolute);
    }
}
