package com.prilavia.quark.adm;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmFactory;
import com.prilavia.adm.AdmScopedType;
import com.prilavia.adm.AdmSourceCodeBuilder;

/**
 * Writes the source code of an ADM factory class: the factory and type ids that the generated
 * node classes pass to their base class, the create methods they delegate to, and the JSON mapper
 * they share.
 */
final class QuarkAdmFactoryGenerator {

    /**
     * Writes the factory class of the given factory.
     *
     * @param factory The factory.
     * @param codeBuilder The source code builder to receive the class.
     */
    final void generateClass(final AdmFactory factory, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("/**");
        codeBuilder.last().appendln(" * The " + factory.getName() + " factory.");
        codeBuilder.last().appendln(" */");
        codeBuilder.last().appendln("final public class " + factory.getName() + " {");

        // ids: the type string of a message negates VFID, so VFID is the negated factory id
        codeBuilder.last().appendln("    final public static int OFID = " + factory.getId() + ";");
        codeBuilder.last().appendln("    final public static int VFID = " + (-factory.getId()) + ";");
        // Only types the factory creates get an ID_ constant. Embedded entities and enumerations
        // get none.
        for (AdmScopedType type : factory.getTypes()) {
            if (isCreatable(type)) {
                codeBuilder.last().appendln("    final public static int ID_" + type.getName() + " = " + type.getId() + ";");
            }
        }
        codeBuilder.last().appendln("");
        // A %{qualified name} is written as the simple name plus an import. For example,
        // %{com.eaio.uuid.UUID} comes out as UUID with "import com.eaio.uuid.UUID;", which the
        // tests expect.
        codeBuilder.last().appendln("    final public static %{com.fasterxml.jackson.databind.ObjectMapper} mapper = new %{com.fasterxml.jackson.databind.ObjectMapper}();");

        // create methods
        for (AdmScopedType type : factory.getTypes()) {
            if (!isCreatable(type)) continue;
            String name = type.getName();
            codeBuilder.last().appendln("");
            // A root entity gets only create methods that take a grid. Generated root classes call
            // createX(grid).
            if (type instanceof AdmEntity && ((AdmEntity)type).isRoot()) {
                codeBuilder.last().appendln("    final public static " + name + " create" + name + "(final int grid) {");
                codeBuilder.last().appendln("        return create" + name + "(grid, new %{com.eaio.uuid.UUID}());");
                codeBuilder.last().appendln("    }");
                codeBuilder.last().appendln("    final public static " + name + " create" + name + "(final int grid, final %{com.eaio.uuid.UUID} id) {");
                codeBuilder.last().appendln("        return new " + name + "(id);");
                codeBuilder.last().appendln("    }");
            } else {
                // A collection gets only this no-argument create, which makes a fresh UUID.
                codeBuilder.last().appendln("    final public static " + name + " create" + name + "() {");
                codeBuilder.last().appendln("        return new " + name + "(new %{com.eaio.uuid.UUID}());");
                codeBuilder.last().appendln("    }");
                // Entities and messages also get a create taking an id. A message counts here
                // because it is an AdmEntity.
                if (type instanceof AdmEntity) {
                    codeBuilder.last().appendln("    final public static " + name + " create" + name + "(final %{com.eaio.uuid.UUID} id) {");
                    codeBuilder.last().appendln("        return new " + name + "(id);");
                    codeBuilder.last().appendln("    }");
                }
            }
        }
        codeBuilder.last().appendln("}");
    }

    /**
     * Tells whether the factory creates instances of the given type: a collection, or an entity or
     * message that is not embedded.
     */
    private final boolean isCreatable(final AdmScopedType type) {
        // Enumerations are never creatable. An entity is creatable whether or not it is a message,
        // as long as it is not embedded.
        return type instanceof AdmCollection || (type instanceof AdmEntity && !((AdmEntity)type).isEmbedded());
    }
}
