package com.prilavia.quark.adm;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmFieldBlock;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmScopedType;
import com.prilavia.adm.AdmSourceCodeBuilder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link AdmGenerator} that writes the source code of ADM node and collection classes.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {

    /**
     * Moves the pinned fields out of the given list into field blocks keyed by field id.
     */
    private final Map<Short,AdmFieldBlock> prepareFieldBlocks(List<AdmField> fields) {
        // An empty list, or one with no pinned fields, yields an empty map and leaves the list
        // unchanged.
        Map<Short,AdmFieldBlock> blocks = new LinkedHashMap<>();
        Iterator<AdmField> iterator = fields.iterator();
        while(iterator.hasNext()) {
            AdmField field = iterator.next();
            // Pinned fields are taken out of the caller's list through the iterator, so on return
            // the list holds only unpinned fields; removing through the iterator is what keeps the
            // traversal valid while the list shrinks.
            if(field.isPinned()) {
                short id = field.getId();
                AdmFieldBlock block = blocks.get(id);
                if(block == null) {
                    // Fields sharing an id go into one block; the LinkedHashMap keeps blocks in
                    // the order their first field was met, so generated code follows the source
                    // field order.
                    blocks.put(id, block = new AdmFieldBlock(id));
                }
                block.add(field);
                iterator.remove();
            }
        }
        return blocks;
    }
    /**
     * All generated block member names are derived from the block id alone, so two blocks with the
     * same id would collide; for id 3 this gives Block3Serializer, _block3Serializer, block3,
     * Block3Deserializer, _block3Deserializer, handleBlock3, hasBlock3 and clearBlock3.
     */
    private final String fieldBlockSerializerClassName(AdmFieldBlock block) {
        return "Block" + block.id() + "Serializer";
    }
    private final String fieldBlockSerializerVarName(AdmFieldBlock block) {
        return "_block" + block.id() + "Serializer";
    }
    private final String fieldBlockSerializerMethodName(AdmFieldBlock block) {
        return "block" + block.id();
    }
    private final String fieldBlockDeserializerClassName(AdmFieldBlock block) {
        return "Block" + block.id() + "Deserializer";
    }
    private final String fieldBlockDeserializerVarName(AdmFieldBlock block) {
        return "_block" + block.id() + "Deserializer";
    }
    private final String fieldBlockDeserializerCallbackMethodName(AdmFieldBlock block) {
        return "handleBlock" + block.id();
    }
    private final String fieldBlockCheckerMethodName(AdmFieldBlock block) {
        return "hasBlock" + block.id();
    }
    private final String fieldBlockClearerMethodName(AdmFieldBlock block) {
        return "clearBlock" + block.id();
    }

    /**
     * Gets the synced field count of the given fields.
     *
     * @param entity The entity to search.
     * @param fields The fields to count.
     *
     * @return The number of fields that are neither non embedded entities nor collections.
     */
    private final int getSyncedFieldCount(AdmScopedType entity, List<AdmField> fields) {
        // An empty field list gives a count of zero.
        int syncedFieldCount = 0;
        Iterator<AdmField> fieldIterator = fields.iterator();
        while(fieldIterator.hasNext()) {
            AdmField field = fieldIterator.next();
            //Do not include entity references and collections in synced fields count
            if(((field.getType() instanceof AdmEntity && !((AdmEntity)field.getType()).isEmbedded()) ||  field.getType() instanceof AdmCollection)) continue;
            syncedFieldCount++;
        }
        return syncedFieldCount;
    }

    /**
     * Gets the serialized length of the given primitive type
     *
     * @param primitiveType The primitive type.
     *
     * @return The serialized length of the given primitive type.
     */
    private final int getPrimitiveTypeSerializedLength(AdmPrimitive.Type primitiveType) {
        int len = primitiveType.getSerializedLength();
        // A serialized length of zero marks a variable length type, which has no fixed length to
        // return, so the caller gets an exception instead of a zero that would break offset
        // arithmetic.
        if(len == 0) throw new RuntimeException("variable length primitive type");
        return len;
    }

    /**
     * Writes the class declaration for the given collection.
     *
     * @param collection The collection being declared.
     * @param encodingType The encoding type.
     * @param codeBuilder The source code builder to receive the class declaration code.
     */
    private final void writeClassDeclaration(AdmCollection collection, String encodingType, AdmSourceCodeBuilder codeBuilder) {
        // The annotation goes on its own line ahead of the generated annotations so it sits
        // directly above the class declaration.
        if(collection.isDeprecated()) codeBuilder.last().appendln("@Deprecated");
        writeAdmGeneratedAnnotations(getClass(), encodingType, collection.getModel(), codeBuilder);
        writeFactoryTypeInfoAnnotation(collection, codeBuilder);
        codeBuilder.last().append("final public class " + collection.getName() + " extends ");
        // Each supported collection type picks its runtime base class; the text stops at the open
        // angle bracket so the element type can be appended once after the switch.
        switch(collection.getType()) {
            case List: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogList}<");
                break;
            }
            case Queue: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogQueue}<");
                break;
            }
            case CharMap: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogXCharMap}<");
                break;
            }
            case ByteMap: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogXByteMap}<");
                break;
            }
            case ShortMap: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogXShortMap}<");
                break;
            }
            case IntMap: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogXIntMap}<");
                break;
            }
            case LongMap: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogXLongMap}<");
                break;
            }
            case FloatMap: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogXFloatMap}<");
                break;
            }
            case DoubleMap: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogXDoubleMap}<");
                break;
            }
            case StringMap: {
                codeBuilder.last().append("%{com.prilavia.rog.impl.RogXStringMap}<");
                break;
            }
            // Any collection type without a base class here fails generation rather than emitting
            // a class with no superclass.
            default : {
                throw new IllegalStateException("unknown collection type '" + collection.getType() + "'");
            }
        }
        // This closes the generic argument opened in the switch, for example RogList<Foo> when the
        // collection contains Foo.
        codeBuilder.last().append(collection.getContains().getTemplatedJavaTypeName() + "> implements " + interfaceTemplatedTypeName(collection));
        codeBuilder.last().append(", %{com.prilavia.rog.IRogJsonizable}");
        codeBuilder.last().appendln(" {");
    }

    /**
     * Writes the key deserializer callback class declaration.
     *
     * @param collection The collection whose key deserializer is being declared.
     * @param codeBuilder The source code builder to receive the class declaration code.
     */
    private final void writeKeyDeserializerClassDeclaration(AdmCollection collection, AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    final private static class " + collection. getName() + "KeyDeserializer extends " + collection.getContains().getTemplatedJavaTypeName() + ".Deserializer.AbstractCallbackImpl {");
        codeBuilder.last().appendln("        private " + collection.getContains().getTemplatedJavaTypeName() + " _value;");
        codeBuilder.last().appendln("        private " + collection.getContains().getTemplatedJavaTypeName() + ".Deserializer _deserializer;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final void init(final " + collection.getContains().getTemplatedJavaTypeName() + " value, final " + collection.getContains().getTemplatedJavaTypeName() + ".Deserializer deserializer) {");
        codeBuilder.last().appendln("            _value = value;");
        codeBuilder.last().appendln("            _deserializer = deserializer;");
        codeBuilder.last().appendln("        }");

        // The key field must be looked up before the map callback is written, since its callback
        // method name depends on it.
        AdmField keyField = keyFieldFor(collection);
        // A map whose element entity lacks a key field of the map's key type cannot be
        // deserialized by key, so generation stops with a message naming the key type, the entity
        // and the collection.
        if (keyField == null) throw new IllegalStateException("No key field of type '" + collection.getKeyType().getName() +  "' in entity '" + collection.getContains().getQualifiedName(collection.getModel()) + "' which is declared as value of " + collection.getType() + " collection '" + collection.getName() + "'");

        codeBuilder.last().appendln("");
        // Only map types get a key callback; for List and Queue no case matches and the class is
        // closed with just the init method.
        switch(collection.getType()) {
            case CharMap: {
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(keyField) + "(final char val) {");
                // Generated callbacks stop the deserializer as soon as the key field is read, so
                // the rest of the element is not decoded just to find its key.
                codeBuilder.last().appendln("            _deserializer.stop();");
                codeBuilder.last().appendln("        }");
                break;
            }
            case ByteMap: {
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(keyField) + "(final byte val) {");
                codeBuilder.last().appendln("            _deserializer.stop();");
                codeBuilder.last().appendln("        }");
                break;
            }
            case ShortMap: {
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(keyField) + "(final short val) {");
                codeBuilder.last().appendln("            _deserializer.stop();");
                codeBuilder.last().appendln("        }");
                break;
            }
            case IntMap: {
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(keyField) + "(final int val) {");
                codeBuilder.last().appendln("            _deserializer.stop();");
                codeBuilder.last().appendln("        }");
                break;
            }
            case LongMap: {
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(keyField) + "(final long val) {");
                codeBuilder.last().appendln("            _deserializer.stop();");
                codeBuilder.last().appendln("        }");
                break;
            }
            case FloatMap: {
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(keyField) + "(final float val) {");
                codeBuilder.last().appendln("            _deserializer.stop();");
                codeBuilder.last().appendln("        }");
                break;
            }
            case DoubleMap: {
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(keyField) + "(final double val) {");
                codeBuilder.last().appendln("            _deserializer.stop();");
                codeBuilder.last().appendln("        }");
                break;
            }
            case StringMap: {
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(keyField) + "(%{com.prilavia.lang.XStringDeserializer} val) {");
                codeBuilder.last().appendln("            _deserializer.stop();");
                // For string maps the key is passed as a deserializer rather than a value, so it
                // is cached on the element from that deserializer after stopping.
                codeBuilder.last().appendln("            _value.cacheXStringMapKeyFrom(val);");
                codeBuilder.last().appendln("        }");
                break;
            }
        }
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the key deserializer variable declaration.
     *
     * @param collection The collection whose key deserializer variable is being declared.
     * @param codeBuilder The source code builder to receive the variable declaration code.
     */
    private final void writeKeyDeserializerVariableDeclaration(AdmCollection collection, AdmSourceCodeBuilder codeBuilder) {
        // The variable goes into its own code segment, set off by matching marker comments.
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    // ----- key deserializer variable -----");
        codeBuilder.last().appendln("    final private " + collection.getName() + "KeyDeserializer _keyDeserializer = new " + collection.getName() + "KeyDeserializer();");
        codeBuilder.last().appendln("    // ----- key deserializer variable -----");
    }

    /**
     * Writes the class declaration for the given entity.
     *
     * @param entity The entity being declared.
     * @param encodingType The encoding type.
     * @param fields The fields of the entity.
     * @param codeBuilder The source code builder to receive the class declaration code.
     */
    private final void writeClassDeclaration(AdmEntity entity, String encodingType, List<AdmField> fields, AdmSourceCodeBuilder codeBuilder) {
        writeJavadocTypeComment("", entity, codeBuilder);
        writeAdmGeneratedAnnotations(getClass(), encodingType, entity.getModel(), codeBuilder);
        writeFactoryTypeInfoAnnotation(entity, codeBuilder);
        writeJsonPropertyOrderAnnotation(entity, fields, false, codeBuilder);
        codeBuilder.newCodeSegment();
        codeBuilder.last().append((entity.isFinal() ? "final " : "")).append("public class " + entity.getName());
        // Only non embedded entities get a node base class and the runtime node interfaces;
        // embedded ones implement just their interface or IRogValidatable.
        if(!entity.isEmbedded()) {
        	// A root entity extends RogRootNode even if it contains children; the container base
        	// is chosen only for non root entities.
        	if(entity.isRoot()) {
                codeBuilder.last().append(" extends %{com.prilavia.rog.impl.RogRootNode}");
        	} else if(entity.containsChildren()) {
                codeBuilder.last().append(" extends %{com.prilavia.rog.impl.RogContainerNode}");
            } else {
                codeBuilder.last().append(" extends %{com.prilavia.rog.impl.RogNode}");
            }
            codeBuilder.last().append(" implements " + interfaceTemplatedTypeName(entity));
            // Entities held in several collection types add an interface only for StringMap; other
            // types add nothing. The unused flag has no effect on the output.
            if(entity.containedInSet().size() > 0) {
                Iterator<AdmCollection.Type> typeIterator = entity.containedInSet().iterator();
                boolean implementedCollectionNodeElement = false;
                while(typeIterator.hasNext()) {
                    AdmCollection.Type collectionType = typeIterator.next();
                    switch(collectionType) {
                    case StringMap : {
                        codeBuilder.last().append(", %{com.prilavia.rog.IRogXStringMapElement}");
                        break;
                    }
                    }
                }
            }
            // The backing storage choice picks exactly one of the buffer backed or native backed
            // interfaces.
            if(useIOBufferAsBackingStorage(entity)) {
                codeBuilder.last().append(", %{com.prilavia.io.IIOBufferBackedEntity}");
            } else {
                codeBuilder.last().append(", %{com.prilavia.io.IIONativeBackedEntity}");
            }
            codeBuilder.last().append(", %{com.prilavia.rog.IRogJsonizable}");
        } else if(entity.getGenerateEmbeddedEntityInterfaces()) {
            codeBuilder.last().append(" implements " + interfaceTemplatedTypeName(entity));
        } else {
            codeBuilder.last().append(" implements %{com.prilavia.rog.IRogValidatable}");
        }

        // These interfaces are added for every entity, embedded or not; the comma before each
        // relies on an implements clause having been written above.
        if(isMessageReflectorImpl(entity)) codeBuilder.last().append(", %{com.prilavia.sma.MessageReflector}");
        codeBuilder.last().append(", %{com.prilavia.query.impl.index.IdxMappable}");
        codeBuilder.last().append(", %{com.prilavia.util.UtlPool}.Item<" + entity.getName() + ">");
        codeBuilder.last().append(", %{com.prilavia.adm.runtime.AdmRuntime}.BufferSizer");
        // A new code segment starts before the opening brace so the brace begins a segment of its
        // own.
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln(" {");
    }

    /**
     * Writes the pool factories class declarations.
     *
     * @param entity The entity to prepare the factories for.
     * @param codeBuilder The code builder for the containing class.
     */
    private final void writePoolFactoriesClassDeclarations(AdmEntity entity, AdmSourceCodeBuilder codeBuilder) {
        // For each entity this writes four pools, entity, pojo, serializer and deserializer, each
        // as a factory plus an evicted item receiver that reports leaks to _memstats.
        codeBuilder.newCodeSegment();
        //Entity
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The " + entity.getName() + " pool factory create item argument.");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final static class " + entity.getName() + "PoolFactoryItemCreateArgument {");
        codeBuilder.last().appendln("        %{com.eaio.uuid.UUID} id;");
        codeBuilder.last().appendln("        boolean wasCreated;");
        codeBuilder.last().appendln("        " + entity.getName() + "PoolFactoryItemCreateArgument init(final %{com.eaio.uuid.UUID} id) {");
        codeBuilder.last().appendln("            this.id = id;");
        codeBuilder.last().appendln("            this.wasCreated = false;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The " + entity.getName() + " pool factory.");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final private static class " + entity.getName() + "PoolFactory implements %{com.prilavia.util.UtlPool}.Factory<" + entity.getName() + "> {");
        codeBuilder.last().appendln("        final public " + entity.getName() + " createItem(final Object object) {");
        // Embedded entities are built with no argument; other entities expect the create argument
        // to carry the id, and the factory sets wasCreated so the caller can tell a fresh object
        // from a pooled one.
        if(entity.isEmbedded()) {
            codeBuilder.last().appendln("            return new " + entity.getName() + "();");
        } else {
            // The cast assumes callers of a non embedded entity pool always pass a
            // PoolFactoryItemCreateArgument; any other object fails with a ClassCastException in
            // generated code.
            codeBuilder.last().appendln("            final " + entity.getName() +"PoolFactoryItemCreateArgument arg = (" +  entity.getName() + "PoolFactoryItemCreateArgument)object;");
            codeBuilder.last().appendln("            arg.wasCreated = true;");
            codeBuilder.last().appendln("            return new " + entity.getName() + "(arg.id);");
        }
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public " + entity.getName() + "[] createItemArray(final int size) {");
        codeBuilder.last().appendln("            return new " + entity.getName() + "[size];");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The " + entity.getName() + " pool evicted item receiver");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final private static class " + entity.getName() + "PoolEvictedItemReceiver implements UtlPool.EvictedItemReceiver<" + entity.getName() + "> {");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public void process(final " + entity.getName() + " evictedItem) {");
        // An evicted entity is cleared before being reported as leaked to memory stats.
        codeBuilder.last().appendln("            evictedItem.clear(false, true);");
        codeBuilder.last().appendln("            _memstats.onEntityLeaked(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ");");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        //Pojo
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The " + entity.getName() + " pojo pool factory.");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final private static class " + entity.getName() + "PojoPoolFactory implements %{com.prilavia.util.UtlPool}.Factory<" + entity.getName() + ".Pojo> {");
        codeBuilder.last().appendln("        final public " + entity.getName() + ".Pojo createItem(final Object object) {");
        codeBuilder.last().appendln("            return new " + entity.getName() + ".Pojo();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public " + entity.getName() + ".Pojo[] createItemArray(final int size) {");
        codeBuilder.last().appendln("            return new " + entity.getName() + ".Pojo[size];");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The " + entity.getName() + " pojo pool evicted item receiver");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final private static class " + entity.getName() + "PojoPoolEvictedItemReceiver implements UtlPool.EvictedItemReceiver<" + entity.getName() + ".Pojo> {");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public void process(final " + entity.getName() + ".Pojo evictedItem) {");
        // Pojos are cleared on eviction too, while evicted serializers and deserializers are only
        // reported.
        codeBuilder.last().appendln("            evictedItem.clear(true);");
        codeBuilder.last().appendln("            _memstats.onEntityPojoLeaked(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ");");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        //Serializer
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The " + entity.getName() + " serializer pool factory.");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final private static class " + entity.getName() + "SerializerPoolFactory implements %{com.prilavia.util.UtlPool}.Factory<" + entity.getName() + ".Serializer> {");
        codeBuilder.last().appendln("        final public " + entity.getName() + ".Serializer createItem(final Object object) {");
        codeBuilder.last().appendln("            return new " + entity.getName() + ".Serializer();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public " + entity.getName() + ".Serializer[] createItemArray(final int size) {");
        codeBuilder.last().appendln("            return new " + entity.getName() + ".Serializer[size];");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The " + entity.getName() + " serializer pool evicted item receiver");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final private static class " + entity.getName() + "SerializerPoolEvictedItemReceiver implements UtlPool.EvictedItemReceiver<" + entity.getName() + ".Serializer> {");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public void process(final " + entity.getName() + ".Serializer evictedItem) {");
        codeBuilder.last().appendln("            _memstats.onEntitySerializerLeaked(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ");");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        //Deserializer
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The " + entity.getName() + " deserializer pool factory.");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final private static class " + entity.getName() + "DeserializerPoolFactory implements %{com.prilavia.util.UtlPool}.Factory<" + entity.getName() + ".Deserializer> {");
        codeBuilder.last().appendln("        final public " + entity.getName() + ".Deserializer createItem(final Object object) {");
        codeBuilder.last().appendln("            return new " + entity.getName() + ".Deserializer();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public " + entity.getName() + ".Deserializer[] createItemArray(final int size) {");
        codeBuilder.last().appendln("            return new " + entity.getName() + ".Deserializer[size];");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The " + entity.getName() + " deserializer pool evicted item receiver");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final private static class " + entity.getName() + "DeserializerPoolEvictedItemReceiver implements UtlPool.EvictedItemReceiver<" + entity.getName() + ".Deserializer> {");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public void process(final " + entity.getName() + ".Deserializer evictedItem) {");
        codeBuilder.last().appendln("            _memstats.onEntityDeserializerLeaked(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ");");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
    }
}
