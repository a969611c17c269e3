/*
 * Stand-in for the AdmSourceCodeBuilder class of the ADM framework (outside code, served by no
 * registry): only the members this project calls, and the writing of the finished class.
 */
package com.prilavia.adm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the source of one class in code segments. Types in the code are written as
 * %{fully.qualified.Name}; writing the class turns each into an import and its simple name.
 */
public final class AdmSourceCodeBuilder {

    private static final Pattern TYPE = Pattern.compile("%\\{([\\w$.]+)\\}");

    /**
     * One segment of code, appended to in order.
     */
    public static final class CodeSegment {

        private final StringBuilder code = new StringBuilder();

        /**
         * Appends text.
         */
        public final CodeSegment append(final String text) {
            code.append(text);
            return this;
        }

        /**
         * Appends text and a line break.
         */
        public final CodeSegment appendln(final String text) {
            code.append(text).append('\n');
            return this;
        }

        /**
         * Appends a line break.
         */
        public final CodeSegment appendln() {
            return appendln("");
        }
    }

    private final List<CodeSegment> segments = new ArrayList<>();

    /**
     * Creates a builder holding one empty segment.
     */
    public AdmSourceCodeBuilder() {
        newCodeSegment();
    }

    /**
     * Gets the current segment.
     */
    public final CodeSegment last() {
        return segments.get(segments.size() - 1);
    }

    /**
     * Starts a new segment, which becomes the current one.
     */
    public final CodeSegment newCodeSegment() {
        CodeSegment segment = new CodeSegment();
        segments.add(segment);
        return segment;
    }

    /**
     * Writes the class to &lt;className&gt;.java, under the package's folders of outdir, or straight
     * into outdir when absolute is set.
     */
    final void write(final String packageName, final String className, final File outdir, final boolean absolute) throws IOException {
        StringBuilder body = new StringBuilder();
        for (CodeSegment segment : segments) {
            body.append(segment.code);
        }
        // simple name -> the fully qualified name that owns it
        Map<String, String> owners = new LinkedHashMap<>();
        owners.put(className, packageName + "." + className);
        List<String> imports = new ArrayList<>();
        Matcher matcher = TYPE.matcher(body);
        StringBuilder code = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            int dot = name.lastIndexOf('.');
            String simpleName = name.substring(dot + 1);
            String owner = owners.putIfAbsent(simpleName, name);
            if (owner == null && dot > 0) {
                String pkg = name.substring(0, dot);
                if (!pkg.equals("java.lang") && !pkg.equals(packageName)) {
                    imports.add(name);
                }
            }
            matcher.appendReplacement(code, Matcher.quoteReplacement(owner == null || owner.equals(name) ? simpleName : name));
        }
        matcher.appendTail(code);

        StringBuilder source = new StringBuilder("package " + packageName + ";\n\n");
        for (String name : imports) {
            source.append("import ").append(name).append(";\n");
        }
        source.append(code);
        File dir = absolute ? outdir : new File(outdir, packageName.replace('.', File.separatorChar));
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, className + ".java").toPath(), source.toString().getBytes(StandardCharsets.UTF_8));
    }
}
