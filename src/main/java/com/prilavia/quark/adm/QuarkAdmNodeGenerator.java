package com.prilavia.quark.adm;

import com.prilavia.adm.AdmArray;
import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmFactoryType;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmFieldBlock;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmMessage;
import com.prilavia.adm.AdmPooledString;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmScopedType;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmString;
import com.prilavia.adm.AdmType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The {@link AdmGenerator} that writes the source code of ADM node and collection classes.
 */
@SuppressWarnings({"serial", "resource"})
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
            // types add nothing.
            if(entity.containedInSet().size() > 0) {
                Iterator<AdmCollection.Type> typeIterator = entity.containedInSet().iterator();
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



    /**
     * Emits the typed setters for one primitive field of a block and returns the number of bytes
     * the field occupies, which the caller adds to the running offset. The offset is baked into
     * the generated code as a literal, so a field's position is fixed when the code is generated,
     * not when it runs.
     */
    private final int writeUserPrimitiveFieldBlockSerializerMethods(AdmEntity entity, AdmFieldBlock block,
            AdmField field, int offset, AdmSourceCodeBuilder codeBuilder) {
        //
        // user field
        //
        AdmPrimitive.Type primitiveType = ((AdmPrimitive) field.getType()).getType();
        // Stays 0 for UUID and Currency, which emit no setter, so those fields take no bytes in
        // the block layout and the next field's offset does not move.
        int len = 0;
        switch (primitiveType) {
        //
        // generate serialization methods for supported primitive types
        //
        case Byte:
            // The setter returns the block serializer itself so calls can be chained, and it
            // writes at _offset plus the field's fixed offset within the block.
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final byte val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putByte(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Boolean:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final boolean val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            // A boolean is stored as one byte, 1 for true and 0 for false.
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putByte(_addr, _offset + " + offset
                    + ", (byte)(val ? 1 : 0));");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Short:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final short val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putShort(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Char:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final char val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putChar(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Integer:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final int val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Long:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final long val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putLong(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Float:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final float val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putFloat(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Double:
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final double val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putDouble(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case Date:
            // The long overload writes the epoch milliseconds as given. The Date overload stores
            // -1 for null, so a null date and a Date whose getTime() is -1 are stored as the same
            // value.
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final long val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putLong(_addr, _offset + " + offset
                    + ", val);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final Date val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}"
                    + ".putLong(_addr, _offset + " + offset + ", val != null ? val.getTime() : -1l);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            len = primitiveType.getSerializedLength();
            break;
        case UUID:
            break;
        case Currency:
            break;
        case String:
            // String fields in a block have a fixed length taken from the field definition. Every
            // overload below rejects input of any other length, so the block size never changes;
            // for example, a length of 8 makes every setter require exactly 8 bytes.
            len = field.getLength();
            // current java xstring
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final " + "%{com.prilavia.lang.XString}" + " val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            // A null XString writes nothing and returns, so the bytes at this field keep whatever
            // the buffer already held.
            codeBuilder.last().appendln("            if (val.isNull()) return this;");
            codeBuilder.last().appendln("            if (val.length() != " + len
                    + ") throw new IllegalStateException(\"length must be " + len + "\");");
            codeBuilder.last().appendln("            val.getTo(_addr, _offset + " + offset + ");");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            // byte buffer
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final byte[] val, final int offset, final int len) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            if (len != " + len
                    + ") throw new IllegalStateException(\"length must be " + len + "\");");
            codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}"
                    + ".putFrom(_addr, _offset + " + offset + ", val, offset, len);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final byte[] val) {");
            // A convenience overload that copies the whole array. It still fails unless val.length
            // equals the fixed field length.
            codeBuilder.last().appendln(
                    "            return " + fieldSerializerMethodName(field) + "(val, 0, val.length);");
            codeBuilder.last().appendln("        }");
            // xstring deserializer
            codeBuilder.last().appendln(
                    "        final public " + fieldBlockSerializerClassName(block) + " " + fieldSerializerMethodName(field)
                            + "(final " + "%{com.prilavia.lang.XStringDeserializer}" + " val) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            // The deserializer form checks the serialized length, not the character length, before
            // it copies raw bytes into place.
            codeBuilder.last().appendln("            if (val.serializedLength() != " + len
                    + ") throw new IllegalStateException(\"length must be " + len + "\");");
            codeBuilder.last().appendln("            val.getTo(_addr, _offset + " + offset + ");");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            // io buffer
            codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                    + fieldSerializerMethodName(field) + "(final " + "%{com.prilavia.io.IOBuffer}"
                    + " val, final int offset, final int len) {");
            codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
            codeBuilder.last().appendln("            if (len != " + len
                    + ") throw new IllegalStateException(\"length must be " + len + "\");");
            // The offset and len here are the generated method's parameters, which describe the
            // source buffer. They shadow the field offset, and that is why the field offset is
            // emitted as a literal.
            codeBuilder.last().appendln("            val.getTo(offset, _addr, _offset + " + offset + ", len);");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            break;
        default:
            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
        }
        return len;
    }

    /**
     * Emits the setter for an enumeration field. The value is stored as its int code, with -1 for
     * null, and the method returns the int's serialized length as the field's width in the block.
     */
    private final int writeUserEnumerationFieldBlockSerializerMethods(AdmEntity entity, AdmFieldBlock block,
            AdmField field, int offset, AdmSourceCodeBuilder codeBuilder) {
        AdmEnumeration fieldType = (AdmEnumeration) field.getType();

        codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                + fieldSerializerMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln(
                "            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _offset + " + offset + ", val != null ? val.val : -1);");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        return AdmPrimitive.Type.Integer.getSerializedLength();
    }

    /**
     * Emits the nested serializer class for one field block. The class holds only a base address
     * and offset, so one instance can be re-pointed at different blocks through init without
     * allocating.
     */
    private final void writeBlockSerializerClassDeclaration(AdmEntity entity, AdmFieldBlock block,
            AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The block " + block.id() + " serializer");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln(
                "    final public static class " + fieldBlockSerializerClassName(block) + " {");
        // A zero _addr means not initialized. isInitialized checks exactly this, so init must be
        // given a non-zero native address.
        codeBuilder.last().appendln("        private long _addr;");
        codeBuilder.last().appendln("        private int _offset;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        private " + fieldBlockSerializerClassName(block) + "() {");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln(
                "        final public static " + fieldBlockSerializerClassName(block) + " " + "create() {");
        codeBuilder.last()
                .appendln("            return new " + fieldBlockSerializerClassName(block) + "();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        // This overload has package-level access, so only code in the same package can point it at
        // a raw address. Public callers go through the IOBuffer overloads, which use the buffer's
        // native address.
        codeBuilder.last().appendln("        final " + fieldBlockSerializerClassName(block)
                + " " + "init(final long addr, final int offset) {");
        codeBuilder.last().appendln("            _addr = addr;");
        codeBuilder.last().appendln("            _offset = offset;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block)
                + " " + "init(final " + "%{com.prilavia.io.IOBuffer}" + " buffer, final int offset) {");
        codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), offset);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block)
                + " " + "init(final " + "%{com.prilavia.io.IOBuffer}" + " buffer) {");
        codeBuilder.last().appendln("            return init(buffer, 0);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean isInitialized() {");
        codeBuilder.last().appendln("            return _addr != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void putFrom(final " + "%{com.prilavia.io.IOBuffer}"
                + " buffer, final int offset) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // Copies a whole pre-built block of exactly serializedLength bytes from the given buffer
        // offset into this block's location.
        codeBuilder.last().appendln("            buffer.getTo(offset, _addr, _offset, " + block.serializedLength()
                + ");");
        codeBuilder.last().appendln("        }");

        // generate methods and track size
        Iterator<AdmField> fieldIterator = block.fields().iterator();
        // The running byte offset of each field inside the block. Fields are laid out back to back
        // in iteration order, so reordering the block's fields changes the wire layout.
        int offset = 0;
        while (fieldIterator.hasNext()) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            // Only primitives and enumerations have a known fixed width, so any other field type
            // would make the block's size unknown.
            if (fieldType instanceof AdmPrimitive) {
                offset += writeUserPrimitiveFieldBlockSerializerMethods(entity, block, field, offset, codeBuilder);
            } else if (fieldType instanceof AdmEnumeration) {
                offset += writeUserEnumerationFieldBlockSerializerMethods(entity, block, field, offset, codeBuilder);
            } else {
                // It is considered a fatal error to try and add a
                // variable length field to a field block
                throw new IllegalStateException("block fields cannot be variable length");
            }
        }
        codeBuilder.last().appendln("        final public void dispose() {");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Emits one nested serializer class per block, each preceded by a blank line.
     */
    private final void writeBlockSerializerClassDeclarations(AdmEntity entity, Map<Short, AdmFieldBlock> blocks,
            AdmSourceCodeBuilder codeBuilder) {
        for (AdmFieldBlock block : blocks.values()) {
            codeBuilder.last().appendln("");
            writeBlockSerializerClassDeclaration(entity, block, codeBuilder);
        }
    }

    /**
     * Emits the method on the enclosing serializer that reserves space for a whole block and
     * returns that block's serializer, already pointed at the reserved bytes. The layout is a
     * 2-byte tag, a 4-byte length, then the block body.
     */
    private final void writeUserFieldBlockSerializerMethods(AdmEntity entity, AdmFieldBlock block,
            AdmSourceCodeBuilder codeBuilder) {

        codeBuilder.last().appendln("        final public " + fieldBlockSerializerClassName(block) + " "
                + fieldBlockSerializerMethodName(block) + "() {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // _mark is 0 or more while a child entity's length slot is still open. Writing now would
        // place bytes in the middle of the child's data.
        codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
        // 6 covers the 2-byte tag plus the 4-byte length prefix. For a 16-byte block this reserves
        // _len + 22 bytes.
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + " + block.serializedLength() + ");");
        codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}"
                + ".putShort(_addr, _len, (short)((" + block.id() + " << 3) | 0x00));");
        codeBuilder.last().appendln("            _len += 2;");
        codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}"
                + ".putInt(_addr, _len, " + block.serializedLength() + ");");
        // Advances past the length prefix and the whole block in one step, so the block's bytes
        // count as written before any field setter is called. Setters the caller never invokes
        // leave those bytes as they were.
        codeBuilder.last().appendln("            _len += " + (4 + block.serializedLength()) + ";");
        codeBuilder.last().appendln(
                "            return " + fieldBlockSerializerVarName(block) + ".init(_addr, _len - "
                        + block.serializedLength() + ");");
        codeBuilder.last().appendln("        }");
    }

    /**
     * Emits four ways to write an entity or entity-array field: an open-ended child serializer,
     * and copies from a deserializer, an IOBuffer, or a raw address. Each writes a 2-byte tag and
     * a 4-byte length before the body.
     */
    private final void writeUserEntityOrEntityArrayFieldSerializerMethods(AdmField field,
            AdmSourceCodeBuilder codeBuilder) {
        
        // For arrays, the element type's name is used, so the child serializer and deserializer
        // types are those of the element entity.
        String entityName =
            field.getType() instanceof AdmEntityArray ? 
                ((AdmEntityArray)field.getType()).getType().getTemplatedJavaTypeName() :
                field.getType().getTemplatedJavaTypeName();

         codeBuilder.last().appendln("        final public " + entityName + ".Serializer " +
                (fieldSerializerMethodName(field)) + "() {");
         codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
         codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
         // Only the tag and length prefix are reserved here. The child serializer is handed this
         // sizer so it can grow the buffer as its own body is written.
         codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
         codeBuilder.last().appendln("            " + 
                "%{com.prilavia.io.IOBuffer}" +
                ".putShort(_addr, _len, (short)(("+field.getId()+" << 3) | 0x00));");
         codeBuilder.last().appendln("            _len += 2;");
         // Records where the 4-byte length slot sits and leaves it unwritten. The child is
         // expected to fill it in and reset _mark; until then every other writer on this
         // serializer throws.
         codeBuilder.last().appendln("            _mark = _len;");
         codeBuilder.last().appendln("            _len += 4;");
         codeBuilder.last().appendln("            if (hasSizer()) " + fieldSerializerVarName(field) + ".setSizer(this);");
         // The child writes directly into the same buffer, starting right after the reserved
         // length slot.
         codeBuilder.last().appendln("            return " + fieldSerializerVarName(field) + ".init(_addr, _len, this);");
         codeBuilder.last().appendln("        }");
         
         //
         // put from deserializer...
         //
         codeBuilder.last().appendln("        final public Serializer " +
                (fieldSerializerMethodName(field)) + "(final "+entityName+".Deserializer val) {");
         codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
         codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
         // A null deserializer writes no tag at all, so the field is simply absent, unlike the
         // buffer and address overloads.
         codeBuilder.last().appendln("            if (val == null) return this;");
         codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.getSerializedLength());");
         codeBuilder.last().appendln("            " + 
                "%{com.prilavia.io.IOBuffer}" +
                ".putShort(_addr, _len, (short)(("+field.getId()+" << 3) | 0x00));");
         codeBuilder.last().appendln("            _len += 2;");
         codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _len, val.getSerializedLength());");
         codeBuilder.last().appendln("            _len += 4;");
         // The length prefix uses getSerializedLength, but _len advances by the byte count getTo
         // returns; the two must agree for the stream to stay consistent.
         codeBuilder.last().appendln("            _len += val.getTo(_addr, _len);");
         codeBuilder.last().appendln("            return this;");
         codeBuilder.last().appendln("        }");
        
        //
        // put from buffer
        //
        codeBuilder.last().appendln("        final public Serializer " +
                (fieldSerializerMethodName(field)) + "(final " + "%{com.prilavia.io.IOBuffer}" + " val, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
        // A null buffer is accepted only as an empty entity: the tag and a zero length are still
        // written, with no body.
        codeBuilder.last().appendln("            if (val == null && (offset > 0 || len > 0)) throw new IllegalArgumentException(\"null buffer can only be specified with offset=0 and len=0 (to serialize an empty entity))\");");
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
        codeBuilder.last().appendln("            " + 
               "%{com.prilavia.io.IOBuffer}" +
               ".putShort(_addr, _len, (short)(("+field.getId()+" << 3) | 0x00));");
        codeBuilder.last().appendln("            _len += 2;");
        codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _len, len);");
        codeBuilder.last().appendln("            _len += 4;");
        // The copy is skipped for a null buffer. _len still advances by len, which the check above
        // has forced to 0 in that case.
        codeBuilder.last().appendln("            if (val != null) val.getTo(offset, _addr, _len, len);");
        codeBuilder.last().appendln("            _len += len;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        
        //
        // put from addr, offset, len
        //
        codeBuilder.last().appendln("        final public Serializer " + (fieldSerializerMethodName(field)) + "" +
        		"(final long addr, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
        // Address 0 plays the same role as a null buffer: it is allowed only with offset 0 and len
        // 0, producing an empty entity.
        codeBuilder.last().appendln("            if (addr == 0l && (offset > 0 || len > 0)) throw new IllegalArgumentException(\"null buffer can only be specified with offset=0 and len=0 (to serialize an empty entity))\");");
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
        codeBuilder.last().appendln("            " + 
               "%{com.prilavia.io.IOBuffer}" +
               ".putShort(_addr, _len, (short)(("+field.getId()+" << 3) | 0x00));");
        codeBuilder.last().appendln("            _len += 2;");
        codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}" + ".putInt(_addr, _len, len);");
        codeBuilder.last().appendln("            _len += 4;");
        // Copies len bytes from addr plus offset straight after the length prefix.
        codeBuilder.last().appendln("            if (addr != 0l) %{com.prilavia.io.IOBuffer}.copy(addr, offset, _addr, _len, len);");
        codeBuilder.last().appendln("            _len += len;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
    }



    /**
     * Emits, for one primitive field, the typed serializer methods of the generated Serializer.
     * Each method writes a 2-byte tag, then the value at _addr + _len. The low 3 bits of the tag
     * give the payload layout and the upper bits hold the field id. Because the tag is cast to
     * short, only ids that fit in 13 bits come through intact.
     */
    private final void writeUserPrimitiveFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder) {
        // Write actual serializer methods
        final AdmPrimitive fieldType = (AdmPrimitive)field.getType();
        // The wire code follows payload size, not the Java type. Code 0 is length-prefixed, 1 is
        // one byte, 2 is two bytes, 3 is four bytes and 4 is eight bytes. A reader therefore needs
        // the schema, not the tag alone, to tell int from float or long from double.
        switch(fieldType.getType()) {
            case Byte:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final byte val) {");
                // Every generated method checks state in this order before it touches _len. A
                // rejected call therefore leaves the buffer unchanged.
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                // While _mark is set, a child object is being written into this buffer. A field
                // written now would land inside the child's bytes.
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // The capacity is the 2-byte tag plus the 1-byte payload, which is 3. It is
                // reserved up front because the puts below write at explicit offsets and do not
                // grow the buffer.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 3);");
                // Example: field id 5 gives (5 << 3) | 1 = 41.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x01));");
                // _len moves forward only after each put, since every put writes at the current
                // _len.
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putByte(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 1;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Short:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final short val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // The capacity is the tag plus a 2-byte short, which is 4.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 4);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x02));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Char:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final char val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 4);");
                // A char shares wire code 2 with short. Both are 2-byte payloads.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x02));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putChar(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Integer:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final int val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // The capacity is the tag plus a 4-byte int, which is 6.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
                // Example: field id 5 gives (5 << 3) | 3 = 43.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x03));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Long:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final long val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // The capacity is the tag plus an 8-byte long, which is 10.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 10);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x04));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putLong(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 8;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Float:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final float val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
                // A float reuses code 3, the same as int, because only the 4-byte width is
                // encoded.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x03));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFloat(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Double:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final double val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 10);");
                // A double reuses code 4, the same as long.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x04));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putDouble(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 8;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Date:
                // A Date field takes its value as a long and is written exactly like a Long field,
                // with code 4 and 8 bytes.
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final long val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 10);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x04));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putLong(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += 8;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            case Boolean:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final boolean val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // A boolean is stored as a single byte, 1 for true and 0 for false, under code 1.
                // It therefore takes 3 bytes in all.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 3);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x01));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putByte(_addr, _len, (byte)(val ? 1 : 0));");
                codeBuilder.last().appendln("            _len += 1;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            // Every String overload writes the same layout: a tag with code 0, a 4-byte length,
            // then the raw bytes. A null value writes nothing, so the field is simply absent, and
            // _len is left unchanged.
            case String:
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final String val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (val == null) return this;");
                // This check is generated only for strings with a declared fixed length. It runs
                // before any write, so a wrong length leaves the buffer untouched.
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                // The capacity is the tag (2) plus the length prefix (4) plus one byte per char.
                // For "abc" that is 9.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.length());");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.length());");
                codeBuilder.last().appendln("            _len += 4;");
                // One byte is written per char, which is why the length prefix is val.length() and
                // not an encoded byte count.
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putASCIICharSequence(_addr, _len, val);");
                codeBuilder.last().appendln("            _len += val.length();");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");

                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final %{com.prilavia.lang.XString} val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                // An XString that reports isNull() is treated like a null reference and writes
                // nothing.
                codeBuilder.last().appendln("            if (val == null || val.isNull()) return this;");
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                // The size comes from serializedLength(), not length(). That value is both the
                // capacity reserved and the length prefix, so the two always agree.
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.serializedLength());");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.serializedLength());");
                codeBuilder.last().appendln("            _len += 4;");
                // _len advances by the count that getTo returns.
                codeBuilder.last().appendln("            _len += val.getTo(_addr, _len);");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");

                // Only the len bytes starting at offset are written. That len, not val.length, is
                // what the fixed-length check, the capacity and the prefix use.
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final byte[] val, final int offset, final int len) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (val == null) return this;");
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    codeBuilder.last().appendln("            if (len != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, len);");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(_addr, _len, val, offset, len);");
                codeBuilder.last().appendln("            _len += len;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");

                // This overload writes the whole array by delegating with offset 0; a null array
                // is passed on with length 0, and skipped there.
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final byte[] val) {");
                codeBuilder.last().appendln("            return " + fieldSerializerMethodName(field)+ "(val, 0, val == null ? 0 : val.length);");
                codeBuilder.last().appendln("        }");

                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final %{com.prilavia.lang.XStringDeserializer} val) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (val == null) return this;");
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    // For a deserializer source, the fixed length is compared against
                    // serializedLength().
                    codeBuilder.last().appendln("            if (val.serializedLength() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.serializedLength());");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.serializedLength());");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            _len += val.getTo(_addr, _len);");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");

                // The bytes are copied from another IOBuffer, starting at offset, for len bytes.
                // They land directly after the 6-byte header.
                codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field)+ "(final %{com.prilavia.io.IOBuffer} val, final int offset, final int len) {");
                codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
                codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
                codeBuilder.last().appendln("            if (val == null) return this;");
                if (fieldType instanceof AdmString && field.getLength() > 0) {
                    codeBuilder.last().appendln("            if (len != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() +"\");");
                }
                codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
                codeBuilder.last().appendln("            _len += 2;");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, len);");
                codeBuilder.last().appendln("            _len += 4;");
                codeBuilder.last().appendln("            val.getTo(offset, _addr, _len, len);");
                codeBuilder.last().appendln("            _len += len;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                break;
            // Currency and UUID fields get no serializer methods here, so they produce no bytes.
            case Currency:
            case UUID:
                break;
            // Any other primitive type stops generation instead of emitting a method that a reader
            // could not decode.
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + fieldType.getType() + "]");
        }
    }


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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XByteSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XByteSequence})val);}");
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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XCharSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XCharSequence})val);}");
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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XShortSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XShortSequence})val);}");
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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XIntSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XIntSequence})val);}");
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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XLongSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XLongSequence})val);}");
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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XFloatSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XFloatSequence})val);}");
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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XDoubleSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XDoubleSequence})val);}");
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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XBooleanSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XBooleanSequence})val);}");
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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XDateSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XDateSequence})val);}");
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
				// The loop index starts at offset and writes len elements.
				codeBuilder.last().appendln("            for (int i = offset ; i < (offset + len); i++) {");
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
				codeBuilder.last().appendln("            for (int i = offset ; i < (offset + len); i++) {");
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
				codeBuilder.last().appendln("            if (val instanceof %{com.prilavia.lang.XStringSequence}) {return " + fieldSerializerMethodName(field) + "((%{com.prilavia.lang.XStringSequence})val);}");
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


		
	/**
	 * Entity arrays are written by the same generator as single entities.
	 */
	private final void writeUserEntityArrayFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder)
	{
		writeUserEntityOrEntityArrayFieldSerializerMethods(field, codeBuilder);
	}

	
	private final void writeUserEnumerationArrayFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder)
	{
		final AdmEnumerationArray fieldType = (AdmEnumerationArray)field.getType();

		// Each generated method writes a 2-byte tag of (field id << 3) | wire type, then a
		// payload; the low 3 bits of the tag carry the type (0x00 here, 0x03 for a single
		// enumeration).
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
		// Writing is refused until initialized, and while a child object's serialization is open
		// (_mark >= 0), because appending here would interleave bytes into the child's region.
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		// A null value writes nothing at all, not even a tag, so the field is simply absent from
		// the output.
		codeBuilder.last().appendln("            if (val == null) return this;");
		// Reserves 2 tag bytes + 4 length bytes + 4 bytes per element. For example, 5 elements
		// need 6 + 20 = 26 bytes beyond _len. Without a sizer, no capacity check is made before
		// writing.
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + (4 * val.length));");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
		codeBuilder.last().appendln("            _len += 2;");
		// The length prefix counts payload bytes only, not elements, so 3 enumerations write 12
		// here.
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, 4 * val.length);");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            for (int i = 0 ; i < val.length ; i++) {");
		codeBuilder.last().appendln("                %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val[i].val);");
		codeBuilder.last().appendln("                _len += 4;");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");
		
		// This overload copies an already-serialized array from a deserializer. The length prefix
		// and the capacity check both use its serializedLength(), and _len advances by what getTo
		// reports.
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final " + fieldDeserializerClassName(field) + " val) {");
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		codeBuilder.last().appendln("            if (val == null) return this;");
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + val.serializedLength());");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
		codeBuilder.last().appendln("            _len += 2;");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.serializedLength());");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            _len += val.getTo(_addr, _len);");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");
		
		// This overload copies len raw bytes from the buffer, starting at offset, under the same
		// tag and length header. The caller supplies a len that matches the bytes meant for this
		// field.
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final %{com.prilavia.io.IOBuffer} val, final int offset, final int len) {");
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		codeBuilder.last().appendln("            if (val == null) return this;");
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6 + len);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x00));");
		codeBuilder.last().appendln("            _len += 2;");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, len);");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            val.getTo(offset, _addr, _len, len);");
		// The copy call does not move _len, so it is advanced by len here.
		codeBuilder.last().appendln("            _len += len;");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");
	}

	private final void writeUserEnumerationFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder)
	{
		final AdmEnumeration fieldType = (AdmEnumeration)field.getType();

		// A single enumeration is a fixed 6 bytes, the 2-byte tag plus a 4-byte int value, so no
		// length prefix is written.
		codeBuilder.last().appendln("        final public Serializer " + fieldSerializerMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
		codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
		codeBuilder.last().appendln("            if (_mark >= 0) throw new IllegalStateException(\"child object serialization in progress\");");
		codeBuilder.last().appendln("            if (val == null) return this;");
		codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + 6);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(_addr, _len, (short)((" + field.getId() + " << 3) | 0x03));");
		codeBuilder.last().appendln("            _len += 2;");
			
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _len, val.val);");
		codeBuilder.last().appendln("            _len += 4;");
		codeBuilder.last().appendln("            return this;");
		codeBuilder.last().appendln("        }");
	}	
	
	private final void writeUserEntityFieldSerializerMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder)
	{
		writeUserEntityOrEntityArrayFieldSerializerMethods(field, codeBuilder);
	}



    /*
     * Writes the nested Serializer class of a generated entity: its buffer fields, its state flags,
     * its pooling and lifecycle methods, and the per-field serializer hooks.
     */
    private final void writeSerializerClassDeclaration(
            AdmEntity entity, List<AdmField> primaryFields, Map<Short, AdmFieldBlock> fieldBlocksById,
            AdmSourceCodeBuilder codeBuilder) {

        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The serializer");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final public static class Serializer implements %{com.prilavia.quark.IQuarkChildSerializationCompletionCallback}, %{com.prilavia.util.UtlPool}.Item<Serializer>, %{com.prilavia.adm.runtime.AdmRuntime}.BufferSizer {");
        // One block serializer per field block, declared in the iteration order of the map's
        // values.
        for (Iterator<AdmFieldBlock> fieldBlockIterator = fieldBlocksById.values().iterator(); fieldBlockIterator.hasNext();) {
            AdmFieldBlock fieldBlock = fieldBlockIterator.next();
            codeBuilder.last().appendln("        final private " + fieldBlockSerializerClassName(fieldBlock) + " " + fieldBlockSerializerVarName(fieldBlock) + " = " + fieldBlockSerializerClassName(fieldBlock) + ".create();");
        }
        for (Iterator<AdmField> fieldIterator = primaryFields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            // Only embedded entity fields and entity-array fields get a nested Serializer field.
            // Other entity fields are skipped here and also get no serializer hooks below.
            if ((fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmEntityArray) {
                // For an entity array, the element type's name is used, since the nested
                // Serializer belongs to the element type.
                String fieldTypeName = fieldType instanceof AdmEntityArray ? 
                        ((AdmEntityArray)fieldType).getType().getTemplatedJavaTypeName() :
                        fieldType.getTemplatedJavaTypeName();
                codeBuilder.last().appendln("        final private " + fieldTypeName + ".Serializer " + fieldSerializerVarName(field) + " = " + fieldTypeName + ".Serializer.create();");
            }
        }
        // Flag bits packed into _flags. They are independent and may be combined.
        codeBuilder.last().appendln("        final private static byte FLG_CREATED = (byte)0x01;");
        codeBuilder.last().appendln("        final private static byte FLG_POOLED = (byte)0x02;");
        codeBuilder.last().appendln("        final private static byte FLG_PRIVATE = (byte)0x04;");
        codeBuilder.last().appendln("        final private static %{com.prilavia.memory.MemoryStats} _memstats = %{com.prilavia.memory.MemoryStats}.getInstance();");
        codeBuilder.last().appendln("        private " + entity.getName() + " _entity;");
        // Only embedded entities can be children of another serializer, so only they hold a
        // completion callback to a parent.
        if (entity.isEmbedded()) {
            codeBuilder.last().appendln("        private %{com.prilavia.quark.IQuarkChildSerializationCompletionCallback} _parent;");
        }
        codeBuilder.last().appendln("        private int _mark;");
        codeBuilder.last().appendln("        private int _len;");
        codeBuilder.last().appendln("        private long _addr;");
        codeBuilder.last().appendln("        private %{com.prilavia.adm.runtime.AdmRuntime}.BufferSizer _sizer;");
        codeBuilder.last().appendln("        private %{com.prilavia.util.UtlPool}<Serializer> _pool;");
        codeBuilder.last().appendln("        private byte _flags;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        Serializer() {");
        codeBuilder.last().appendln("            setCreated();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public static Serializer create(final boolean pvt) {");
        // Serializers come from a shared pool rather than from the constructor directly.
        codeBuilder.last().appendln("            final Serializer serializer = _entitySerializerPool.get(null);");
        // Private serializers are kept out of the memory statistics. The same flag suppresses the
        // matching disposed and leaked callbacks, which keeps allocations and disposals balanced.
        codeBuilder.last().appendln("            if (pvt) {");
        codeBuilder.last().appendln("                serializer.setPrivate();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                serializer.clearPrivate();");
        // The constructor sets FLG_CREATED and dispose() clears it. So !isCreated() is true only
        // when the pool handed back a previously disposed instance, letting the stats tell reuse
        // from fresh allocation.
        codeBuilder.last().appendln("                _memstats.onEntitySerializerAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType (entity) + ", !serializer.isCreated());");
        codeBuilder.last().appendln("            }");
        // dispose() sets FLG_POOLED before returning the instance to the pool, so a serializer
        // handed out again must drop that flag. Otherwise finalize() would report it as leaked.
        codeBuilder.last().appendln("            return serializer.clearPooled();");
        codeBuilder.last().appendln("        }");
        // The default form is non-private, so its allocation is counted in the memory statistics.
        codeBuilder.last().appendln("        final public static Serializer create() {");
        codeBuilder.last().appendln("            return create(false);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final private Serializer setCreated() {");
        codeBuilder.last().appendln("            _flags |= FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isCreated() {");
        codeBuilder.last().appendln("            return (_flags & FLG_CREATED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer clearCreated() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer setPooled() {");
        codeBuilder.last().appendln("            _flags |= FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPooled() {");
        codeBuilder.last().appendln("            return (_flags & FLG_POOLED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer clearPooled() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer setPrivate() {");
        codeBuilder.last().appendln("            _flags |= FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPrivate() {");
        codeBuilder.last().appendln("            return (_flags & FLG_PRIVATE) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Serializer clearPrivate() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private void ensureCapacity(final int val) {");
        // Growing the buffer may return a different address, so _addr must be reassigned. Any raw
        // address cached before this call may be stale afterwards.
        codeBuilder.last().appendln("            if (_sizer != null) _addr = _sizer.ensureCapacity(_addr, val);");
        codeBuilder.last().appendln("        }");
        if (entity.isEmbedded()) {
            codeBuilder.last().appendln("        final public Serializer init(final long addr, final int len, final IQuarkChildSerializationCompletionCallback parent) {");
            // A serializer bound by raw address has no owning entity, so done() will not write a
            // length back to any entity.
            codeBuilder.last().appendln("            _entity = null;");
            codeBuilder.last().appendln("            _parent = parent;");
            // -1 marks that no child serialization is pending, which childSerializeComplete relies
            // on.
            codeBuilder.last().appendln("            _mark = -1;");
            codeBuilder.last().appendln("            _len = len;");
            codeBuilder.last().appendln("            _addr = addr;");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public Serializer init(final %{com.prilavia.io.IOBuffer} buffer, final int len, final IQuarkChildSerializationCompletionCallback parent) {");
            // The length argument is the number of bytes already present, so writes append after
            // it.
            codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), len, parent);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public Serializer init(final %{com.prilavia.io.IOBuffer} buffer, final IQuarkChildSerializationCompletionCallback parent) {");
            // Starts with an empty length at the buffer's start.
            codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), 0, parent);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final Serializer init(final " + entity.getName() + " entity) {");
            // Binds to the entity's own serialized buffer starting at length 0. _entity is set
            // after the delegating init, which clears it.
            codeBuilder.last().appendln("            init(entity.getSerializedBuffer(), 0, null);");
            codeBuilder.last().appendln("            _entity = entity;");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
        } else {
            codeBuilder.last().appendln("        final public Serializer init(final long addr, final int len) {");
            codeBuilder.last().appendln("            _entity = null;");
            codeBuilder.last().appendln("            _addr = addr;");
            codeBuilder.last().appendln("            _mark = -1;");
            codeBuilder.last().appendln("            _len = len;");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public Serializer init(final %{com.prilavia.io.IOBuffer} buffer, final int len) {");
            codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), len);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final public Serializer init(final %{com.prilavia.io.IOBuffer} buffer) {");
            codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), 0);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        final Serializer init(final " + entity.getName() + " entity) {");
            // Same ordering as the embedded variant: the delegating init nulls _entity, so the
            // assignment must follow it.
            codeBuilder.last().appendln("            init(entity.getSerializedBuffer(), 0);");
            codeBuilder.last().appendln("            _entity = entity;");
            codeBuilder.last().appendln("            return this;");
            codeBuilder.last().appendln("        }");
        }
        codeBuilder.last().appendln("        final public Serializer setSizer(final %{com.prilavia.adm.runtime.AdmRuntime}.BufferSizer sizer) {");
        codeBuilder.last().appendln("            _sizer = sizer;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean hasSizer() {");
        codeBuilder.last().appendln("            return (_sizer != null);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean isInitialized() {");
        // An address of zero is the only marker of an uninitialized serializer. Every accessor
        // below throws until init has supplied a non-zero address.
        codeBuilder.last().appendln("            return _addr != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public int getSerializedLength() {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        codeBuilder.last().appendln("            return _len;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void getTo(final %{com.prilavia.io.IOBuffer} buffer, final int offset) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // The destination must hold _len bytes after offset, otherwise the copy is refused before
        // any bytes move.
        codeBuilder.last().appendln("            if ((buffer.getLength() - offset) < _len) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"not enough space in supplied buffer\");");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            buffer.putFrom(offset, _addr, 0, _len);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public int getTo(final long addr, final int offset) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // Unlike the IOBuffer overload, this raw-address copy performs no bounds check on the
        // destination.
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_addr, 0, addr, offset, _len);");
        codeBuilder.last().appendln("            return _len;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void putFrom(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // Capacity is grown before the copy, sized for the current length plus the incoming bytes.
        // With no sizer, nothing checks that the destination has room.
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + len);");
        codeBuilder.last().appendln("            buffer.getTo(offset, _addr, _len, len);");
        codeBuilder.last().appendln("            _len += len;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void putFrom(final long addr, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (!isInitialized()) throw new IllegalStateException(\"not initialized\");");
        // Same growth rule as the IOBuffer overload: grow first, then copy len bytes at offset
        // _len, then advance _len.
        codeBuilder.last().appendln("            if (hasSizer()) ensureCapacity(_len + len);");
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(addr, offset, _addr, _len, len);");
        codeBuilder.last().appendln("            _len += len;");
        codeBuilder.last().appendln("        }");

        // Field-block hooks are emitted before the per-field hooks.
        for (Iterator<AdmFieldBlock> fieldBlockIterator = fieldBlocksById.values().iterator(); fieldBlockIterator.hasNext();) {
            AdmFieldBlock fieldBlock = fieldBlockIterator.next();
            writeUserFieldBlockSerializerMethods(entity, fieldBlock, codeBuilder);
        }

        for (Iterator<AdmField> fieldIterator = primaryFields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            // Each primary field gets hooks by type. Arrays of other element kinds and
            // non-embedded entity fields get none.
            if (fieldType instanceof AdmPrimitive) {
                writeUserPrimitiveFieldSerializerMethods(entity, field, codeBuilder);
            } else if (fieldType instanceof AdmArray) {
                if (fieldType instanceof AdmPrimitiveArray) {
                    writeUserPrimitiveArrayFieldSerializerMethods(entity, field, codeBuilder);
                } else if (fieldType instanceof AdmEntityArray) {
                    writeUserEntityArrayFieldSerializerMethods(entity, field, codeBuilder);
                } else if (fieldType instanceof AdmEnumerationArray) {
                    writeUserEnumerationArrayFieldSerializerMethods(entity, field, codeBuilder);
                }
            } else if (fieldType instanceof AdmEnumeration) {
                writeUserEnumerationFieldSerializerMethods(entity, field, codeBuilder);
            } else if (fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
                writeUserEntityFieldSerializerMethods(entity, field, codeBuilder);
            }
        }

        codeBuilder.last().appendln("        final public int done() {");
        codeBuilder.last().appendln("            if (_entity != null) {");
        // Publishes the final serialized length back to the bound entity.
        codeBuilder.last().appendln("               _entity.setSerializedBufferLength(_len);");
        codeBuilder.last().appendln("            }");
        if (entity.isEmbedded()) {
            // An embedded child reports its final length to its parent, which back-patches its
            // size slot. _parent is then cleared so a second done() does not notify the parent
            // again.
            codeBuilder.last().appendln("            if (_parent != null) {");
            codeBuilder.last().appendln("               _parent.childSerializeComplete(_len);");
            codeBuilder.last().appendln("               _parent = null;");
            codeBuilder.last().appendln("            }");
        }
        // Resetting _mark means a stray childSerializeComplete after done() is rejected.
        codeBuilder.last().appendln("            _mark = -1;");
        codeBuilder.last().appendln("            return _len;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        // The pool's init hook does nothing. Real binding happens in the init overloads that take
        // an address, buffer or entity.
        codeBuilder.last().appendln("        final public Serializer init() {");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public Serializer setPool(final %{com.prilavia.util.UtlPool}<Serializer> pool) {");
        codeBuilder.last().appendln("            _pool = pool;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public %{com.prilavia.util.UtlPool}<Serializer> getPool() {");
        codeBuilder.last().appendln("            return _pool;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final void dispose() {");
        codeBuilder.last().appendln("            clearCreated();");
        // Without a pool, dispose() only clears FLG_CREATED. The instance is not marked pooled and
        // no disposal is counted, so finalize() later reports it as disposed rather than leaked.
        codeBuilder.last().appendln("            if (_pool != null) {");
        codeBuilder.last().appendln("                setPooled();");
        codeBuilder.last().appendln("                _pool.put(this);");
        // Counted only after the instance is back in the pool, and only for non-private
        // serializers, mirroring the allocation count in create().
        codeBuilder.last().appendln("                if (!isPrivate()) _memstats.onEntitySerializerDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType (entity) + ", true);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public void childSerializeComplete(final int len) {");
        // A field hook must set _mark to a non-negative slot offset before starting a child
        // serializer. -1 means no child is in progress, so a completion arriving then is rejected.
        codeBuilder.last().appendln("            if (_mark < 0) throw new IllegalStateException(\"child object serialization in not in progress\");");
        // Back-patches the 4-byte slot at _mark with the child's size, which is the child's
        // reported end length minus this serializer's length when the child started. For example,
        // _len 40 and a child reporting 64 store 24.
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(_addr, _mark, len - _len);");
        // Adopts the child's end length as this serializer's length, so later writes append after
        // the child's bytes.
        codeBuilder.last().appendln("            _len = len;");
        codeBuilder.last().appendln("            _mark = -1;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public long ensureCapacity(final long addr, final int capacity) {");
        // The BufferSizer callback assumes a sizer is set, because _sizer is used without a null
        // check. The returned address also replaces _addr.
        codeBuilder.last().appendln("            return (_addr = _sizer.ensureCapacity(addr, capacity));");
        codeBuilder.last().appendln("        }");
        // The finalizer is emitted only when generateFinalizerMethods allows it for this entity.
        if (generateFinalizerMethods(entity)) {
            codeBuilder.last().appendln("        @Override");
            codeBuilder.last().appendln("        final public void finalize() {");
            // An instance still flagged as pooled when collected was never handed out again and is
            // reported as leaked. Any other non-private instance counts as a late disposal, with
            // the flag false.
            codeBuilder.last().appendln("            if (!isPrivate()) {");
            codeBuilder.last().appendln("                if (isPooled()) {");
            codeBuilder.last().appendln("                    _memstats.onEntitySerializerLeaked(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType (entity) + ");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("                else {");
            codeBuilder.last().appendln("                    _memstats.onEntitySerializerDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType (entity) + ", false);");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        codeBuilder.last().appendln("    }");
    }



    /**
     * Emits one getter that reads a fixed-width primitive at this field's offset inside the block.
     * It returns the bytes the field occupies so the caller can advance the offset. The value
     * returned must match how the block is laid out by whoever writes it.
     */
    private final int writeUserPrimitiveFieldBlockDeserializerMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, int offset, AdmSourceCodeBuilder codeBuilder) {
        AdmType fieldType = field.getType();
        int len = 0;
        AdmPrimitive.Type type = ((AdmPrimitive)fieldType).getType();
        switch (type) {
            case Byte:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public byte " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getByte(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Char:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public char " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getChar(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Short:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public short " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getShort(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Integer:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getInt(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Long:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public long " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getLong(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Float:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public float " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getFloat(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Double:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public double " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getDouble(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case Boolean:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public boolean " + fieldGetterMethodName(field) + "() {");
                // A boolean is stored as one byte, and only the value 1 reads as true. Any other
                // byte, including 0, reads as false.
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getByte(_addr, _offset + " + offset + ") == (byte)1;");
                codeBuilder.last().appendln("        }");
                break;

            // A Date is read as a raw long, and the getter returns that long rather than a date
            // object.
            case Date:
                len = type.getSerializedLength();
                codeBuilder.last().appendln("        final public long " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return %{com.prilavia.io.IOBuffer}.getLong(_addr, _offset + " + offset + ");");
                codeBuilder.last().appendln("        }");
                break;

            case String:
                // A String occupies the declared field length in the block, not a type-wide size,
                // so the generated getter reads exactly len bytes starting at its offset.
                len = field.getLength();
                codeBuilder.last().appendln("        final public %{com.prilavia.lang.XStringDeserializer} " + fieldGetterMethodName(field) + "() {");
                codeBuilder.last().appendln("            return _stringDeserializer.init(_addr, _offset + " + offset + ", " + len + ");");
                codeBuilder.last().appendln("        }");
                break;

            // Currency and UUID emit no getter and return 0, so they take no space in the running
            // offset and the next field starts at the same position.
            case Currency:
            case UUID:
                break;

            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        return len;

    }

    /**
     * Emits a getter for an enumeration stored as a 4-byte int code. Codes that are negative or
     * unknown to the enum come back as null instead of throwing. The return value tells the caller
     * the field always consumes an Integer's serialized length.
     */
    private final int writeUserEnumerationFieldBlockDeserializerMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, int offset, AdmSourceCodeBuilder codeBuilder) {
        AdmType fieldType = field.getType();
        codeBuilder.last().appendln("        final public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        codeBuilder.last().appendln("            final int val = %{com.prilavia.io.IOBuffer}.getInt(_addr, _offset + " + offset + ");");
        codeBuilder.last().appendln("            return val >= 0 && " + fieldType.getTemplatedJavaTypeName() + ".hasValue(val) ? " + fieldType.getTemplatedJavaTypeName() + ".fromValue(val) : null;");
        codeBuilder.last().appendln("        }");
        return AdmPrimitive.Type.Integer.getSerializedLength();
    }

    /**
     * Emits a nested reader class that views a fixed-length block in place at an address plus
     * offset. It holds only the location and reads each field on demand, so init can repoint one
     * instance at another block without allocating.
     */
    private final void writeBlockDeserializerClassDeclaration(AdmEntity entity, AdmFieldBlock block, AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The block " + block.id() + " deserializer");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final public static class " + fieldBlockDeserializerClassName(block) + " {");

        // Several String fields share one deserializer instance, and the set ensures its
        // declaration is written only once. Each string getter re-inits it, so a value from an
        // earlier getter call is overwritten by the next call.
        Set<String> declaredDeserializers = new HashSet<String>();
        for (Iterator<AdmField> fieldIterator = block.fields().iterator(); fieldIterator.hasNext(); ) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmString) {
                if (!declaredDeserializers.contains("_stringDeserializer")) {
                    codeBuilder.last().appendln("        final private %{com.prilavia.lang.XStringDeserializer} _stringDeserializer = %{com.prilavia.lang.XStringDeserializer}.create();");
                    declaredDeserializers.add("_stringDeserializer");
                }
            }
        }

        codeBuilder.last().appendln("        private long _addr;");
        codeBuilder.last().appendln("        private int _offset;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        private " + fieldBlockDeserializerClassName(block) + "() {}");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public static " + fieldBlockDeserializerClassName(block) + " create() {");
        codeBuilder.last().appendln("            return new " + fieldBlockDeserializerClassName(block) + "();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public " + fieldBlockDeserializerClassName(block) + " init(final long addr, final int offset) {");
        codeBuilder.last().appendln("            _addr = addr;");
        codeBuilder.last().appendln("            _offset = offset;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public " + fieldBlockDeserializerClassName(block) + " init(final %{com.prilavia.io.IOBuffer} buffer, final int offset) {");
        codeBuilder.last().appendln("            return init(buffer.getNativeAddress(), offset);");
        codeBuilder.last().appendln("        }");

        // The length is the block's own serialized length, fixed when the code is generated. It
        // does not come from the field offsets summed below.
        codeBuilder.last().appendln("        final public int serializedLength() {");
        codeBuilder.last().appendln("            return " + block.serializedLength() + ";");
        codeBuilder.last().appendln("        }");

        // Both getTo overloads copy the whole block as raw bytes and return the number of bytes
        // copied.
        codeBuilder.last().appendln("        final public int getTo(final long addr, final int offset) {");
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_addr, _offset, addr, offset, " + block.serializedLength() + ");");
        codeBuilder.last().appendln("            return " + block.serializedLength() + ";");
        codeBuilder.last().appendln("        }");

        codeBuilder.last().appendln("        final public int getTo(final %{com.prilavia.io.IOBuffer} val, final int offset) {");
        codeBuilder.last().appendln("            val.putFrom(offset, _addr, _offset, " + block.serializedLength() + ");");
        codeBuilder.last().appendln("            return " + block.serializedLength() + ";");
        codeBuilder.last().appendln("        }");

        // Offsets are assigned in iteration order of block.fields(), so each field's byte position
        // is the sum of the serialized lengths before it. For example, Integer then Long then
        // Boolean gives offsets 0, 4 and 12. Reordering fields or changing a returned length
        // shifts every later getter in the generated class.
        int offset = 0;

        for (Iterator<AdmField> fieldIterator = block.fields().iterator(); fieldIterator.hasNext(); ) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();

            // Only primitives and enumerations have a known width. Any other field type cannot be
            // placed at a fixed offset, so generation stops.
            if (fieldType instanceof AdmPrimitive) {
                offset += writeUserPrimitiveFieldBlockDeserializerMethods(entity, block, field, offset, codeBuilder);
            } else if (fieldType instanceof AdmEnumeration){
                offset += writeUserEnumerationFieldBlockDeserializerMethods(entity, block, field, offset, codeBuilder);
            } else
                throw new IllegalStateException("block fields cannot be variable length");
        }

        codeBuilder.last().appendln("        final public void dispose() {");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes one reader class per block, in the iteration order of the map's values.
     */
    private final void writeBlockDeserializerClassDeclarations(AdmEntity entity, Map<Short, AdmFieldBlock> blocks, AdmSourceCodeBuilder codeBuilder) {
        for (AdmFieldBlock block: blocks.values()) {
            codeBuilder.last().appendln("");
            writeBlockDeserializerClassDeclaration(entity, block, codeBuilder);
        }
    }

    /**
     * For each enumeration-array field, emits a reusable iterator over a packed run of 4-byte enum
     * codes. Fields of other types in the list are skipped.
     */
    private final void writeEnumerationArrayDeserializerClassDeclarations(AdmEntity entity, List<AdmField> fields, AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext(); ) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmEnumerationArray) {
                AdmType fieldComponentType = ((AdmEnumerationArray)fieldType).getComponentType();
                codeBuilder.last().appendln("    /**");
                codeBuilder.last().appendln("     * The " + toFirstLetterUppercase(field.getName()) + " deserializer");
                codeBuilder.last().appendln("     */");
                codeBuilder.last().appendln("    final public static class " + fieldDeserializerClassName(field) + " implements %{com.prilavia.lang.XIterator}<" + fieldComponentType.getTemplatedJavaTypeName() + "> {");
                codeBuilder.last().appendln("        private long _addr;");
                codeBuilder.last().appendln("        private int _offset;");
                codeBuilder.last().appendln("        private int _nelem;");
                codeBuilder.last().appendln("        private int _index;");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        private " + fieldDeserializerClassName(field) + "() {}");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public static " + fieldDeserializerClassName(field) + " create() {");
                codeBuilder.last().appendln("            return new " + fieldDeserializerClassName(field) + "();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public boolean hasNext() {");
                codeBuilder.last().appendln("            return _index < _nelem;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public " + fieldComponentType.getTemplatedJavaTypeName() + " next() {");
                // next() past the end throws, as the Iterator contract requires. hasNext() is the
                // non-throwing check.
                codeBuilder.last().appendln("            if (_index == _nelem) {");
                codeBuilder.last().appendln("                throw new %{java.util.NoSuchElementException}(\"no more elements\");");
                codeBuilder.last().appendln("            }");
                // Elements are packed at 4-byte stride, so element i is read at _offset + i*4.
                codeBuilder.last().appendln("            final int val = %{com.prilavia.io.IOBuffer}.getInt(_addr, _offset + (_index++ * 4));");
                // Unknown codes map to null here. Unlike the single-field getter, there is no
                // separate negative check, so only hasValue decides.
                codeBuilder.last().appendln("            return " + fieldComponentType.getTemplatedJavaTypeName() + ".hasValue(val) ? " + fieldComponentType.getTemplatedJavaTypeName() + ".fromValue(val) : null;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        @Override");
                codeBuilder.last().appendln("        final public void remove() {");
                codeBuilder.last().appendln("            throw new UnsupportedOperationException();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        @Override");
                // Rewinds in place and returns the same instance. iterator() and getTo share this
                // cursor, so calling either restarts any iteration already in progress.
                codeBuilder.last().appendln("        public %{com.prilavia.lang.XIterator}<" + fieldComponentType.getTemplatedJavaTypeName() + "> toFirst() {");
                codeBuilder.last().appendln("            _index = 0;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public " + fieldDeserializerClassName(field) + " wrap(final long addr, final int offset, final int len) {");
                codeBuilder.last().appendln("            _addr = addr;");
                codeBuilder.last().appendln("            _offset = offset;");
                // len is a byte count, so the element count is len / 4. For example, a len of 12
                // gives 3 elements; a len of 10 also gives 2 elements, and the 2 trailing bytes
                // are ignored.
                codeBuilder.last().appendln("            _nelem = len / 4;");
                codeBuilder.last().appendln("            _index = 0;");
                codeBuilder.last().appendln("            return this;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public " + fieldDeserializerClassName(field) + " wrap(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
                codeBuilder.last().appendln("            return wrap(buffer.getNativeAddress(), offset, len);");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public int numElements() {");
                codeBuilder.last().appendln("            return _nelem;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                // The returned value is recomputed from the element count, so it can be smaller
                // than the len passed to wrap when len is not a multiple of 4.
                codeBuilder.last().appendln("        final public int serializedLength() {");
                codeBuilder.last().appendln("            return _nelem * 4;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                // Fills val starting at offset, and val must have room for numElements() entries
                // past offset. The return value is a byte length, not the number of elements
                // written.
                codeBuilder.last().appendln("        final public int getTo(final " + fieldComponentType.getTemplatedJavaTypeName() + "[] val, final int offset) {");
                codeBuilder.last().appendln("            final XIterator<" + fieldComponentType.getTemplatedJavaTypeName() + "> iterator = iterator();");
                codeBuilder.last().appendln("            int i = 0;");
                codeBuilder.last().appendln("            while (iterator.hasNext()) {");
                codeBuilder.last().appendln("                val[offset + i++] = iterator.next();");
                codeBuilder.last().appendln("            }");
                codeBuilder.last().appendln("            return serializedLength();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public int getTo(final long addr, final int offset) {");
                codeBuilder.last().appendln("            final int serializedLength = serializedLength();");
                codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_addr, _offset, addr, offset, serializedLength);");
                codeBuilder.last().appendln("            return serializedLength;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public int getTo(final %{com.prilavia.io.IOBuffer} val, final int offset) {");
                codeBuilder.last().appendln("            val.putFrom(offset, _addr, _offset, serializedLength());");
                codeBuilder.last().appendln("            return serializedLength();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("        final public %{com.prilavia.lang.XIterator}<" + fieldComponentType.getTemplatedJavaTypeName() + "> iterator() {");
                codeBuilder.last().appendln("            return toFirst();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("    }");
            }
        }
    }


    /**
     * Emits one callback declaration per field block, then one per serializable field, as bodiless
     * signatures ending in ';', so the output is meant for an interface body. Field blocks are
     * always written before fields, in the iteration order of the map values and of the list.
     * Empty inputs emit nothing, and a field whose type matches no branch below is silently
     * skipped rather than rejected.
     */
    private final void writeDeserializerClassCallbackMethods(final List<AdmField> serializableFields,
                                                             final Map<Short, AdmFieldBlock> fieldBlocks,
                                                             final AdmSourceCodeBuilder builder) {
        // Write out the field block callback methods
        for (final Iterator<AdmFieldBlock> iter = fieldBlocks.values().iterator(); iter.hasNext();) {
            final AdmFieldBlock block = iter.next();
            // The twelve leading spaces set the indentation of the generated source; they have no
            // effect on what the code means.
            builder.last().appendln(
                    "            public void " + fieldBlockDeserializerCallbackMethodName(block) + "("
                            + fieldBlockDeserializerClassName(block) + " val);");
        }

        // Write out the field callback methods
        for (final Iterator<AdmField> iter = serializableFields.iterator(); iter.hasNext();) {
            final AdmField field = iter.next();
            final AdmType type = field.getType();
            // A scalar field's callback parameter type follows from its primitive kind alone; the
            // field's own name only picks the method name.
            if (type instanceof AdmPrimitive) {
                final AdmPrimitive.Type prim = ((AdmPrimitive) type).getType();
                switch (prim) {
                    case Byte:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(byte val);");
                        break;
                    case Short:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(short val);");
                        break;
                    case Char:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(char val);");
                        break;
                    case Integer:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(int val);");
                        break;
                    case Long:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(long val);");
                        break;
                    case Float:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(float val);");
                        break;
                    case Double:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(double val);");
                        break;
                    case Boolean:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(boolean val);");
                        break;
                    // Date is delivered as a long, so its callback has the same parameter type as
                    // a Long field. Two fields of these kinds differ only by method name.
                    case Date:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(long val);");
                        break;
                    // Strings are handed over as an XStringDeserializer rather than a materialized
                    // String. The %{...} marker is left in the text for the source builder to
                    // resolve as a type reference.
                    case String:
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(%{com.prilavia.lang.XStringDeserializer} val);");
                        break;
                    // Currency and UUID fields get no callback at all. A deserializer built from
                    // this output has no way to report such fields, so adding support needs a case
                    // here and in the matching switch of the abstract implementation.
                    case Currency:
                    case UUID:
                        break;
                    // Reached only if AdmPrimitive.Type gains a constant not listed above.
                    // Generation then fails fast instead of emitting an interface that lacks a
                    // callback for that field.
                    default:
                        throw new IllegalArgumentException("Unknown primitive field type ['" + prim + "]");
                }
            } else if (type instanceof AdmArray) {
                if (type instanceof AdmPrimitiveArray) {
                    // For a primitive array, getType yields the element kind. Each kind maps to a
                    // matching X*Sequence type, including Date, which gets its own XDateSequence
                    // rather than a long sequence.
                    final AdmPrimitive.Type prim = ((AdmPrimitiveArray) type).getType();
                    switch (prim) {
                        case Byte:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XByteSequence} val);");
                            break;
                        case Short:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XShortSequence} val);");
                            break;
                        case Char:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XCharSequence} val);");
                            break;
                        case Integer:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XIntSequence} val);");
                            break;
                        case Long:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XLongSequence} val);");
                            break;
                        case Float:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XFloatSequence} val);");
                            break;
                        case Double:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XDoubleSequence} val);");
                            break;
                        case Boolean:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XBooleanSequence} val);");
                            break;
                        case Date:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XDateSequence} val);");
                            break;
                        case String:
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XStringSequence} val);");
                            break;
                        // As with scalars, Currency and UUID arrays are skipped, not rejected.
                        case Currency:
                        case UUID:
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + prim + "]");
                    }
                } else if (type instanceof AdmEntityArray) {
                    // Entity arrays reuse the nested Deserializer type of the element entity's
                    // generated class, so that class must define a nested type named Deserializer.
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + ((AdmEntityArray) type).getType().getTemplatedJavaTypeName()
                                    + ".Deserializer val);");
                } else if (type instanceof AdmEnumerationArray) {
                    // Enumeration arrays use a per-field deserializer class, named from the field
                    // rather than from the enumeration type. Two fields of the same enumeration
                    // array type therefore get distinct parameter types.
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + fieldDeserializerClassName(field) + " val);");
                }
            } else if (type instanceof AdmEnumeration) {
                // A scalar enumeration is delivered as the enumeration value itself, not through a
                // deserializer.
                builder.last().appendln(
                        "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                + type.getTemplatedJavaTypeName() + " val);");
            } else if (type instanceof AdmEntity) {
                // Only embedded entities get a callback. A non-embedded entity field produces none
                // here, in this method and in its mirror.
                if (((AdmEntity) type).isEmbedded()) {
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + type.getTemplatedJavaTypeName() + ".Deserializer val);");
                }
            }
        }
    }

    private final void writeDeserializerClassAbstractCallbackImplMethods(final List<AdmField> serializableFields,
                                                                         final Map<Short, AdmFieldBlock> fieldBlocks,
                                                                         final AdmSourceCodeBuilder builder) {
        // Write out the field block callback methods
        for (final Iterator<AdmFieldBlock> iter = fieldBlocks.values().iterator(); iter.hasNext();) {
            final AdmFieldBlock block = iter.next();
            // @Override is written before every implementation so that a mismatch with the emitted
            // interface signature shows up as a compile error in the generated code.
            builder.last().appendln("            @Override");
            // The empty body lets a subclass override only the callbacks it cares about; values
            // for the rest are dropped.
            builder.last().appendln(
                    "            public void " + fieldBlockDeserializerCallbackMethodName(block) + "("
                            + fieldBlockDeserializerClassName(block) + " val) {}");
        }

        // Write out the field callback methods
        for (final Iterator<AdmField> iter = serializableFields.iterator(); iter.hasNext();) {
            final AdmField field = iter.next();
            final AdmType type = field.getType();
            if (type instanceof AdmPrimitive) {
                final AdmPrimitive.Type prim = ((AdmPrimitive) type).getType();
                switch (prim) {
                    case Byte:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(byte val) {}");
                        break;
                    case Short:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(short val) {}");
                        break;
                    case Char:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(char val) {}");
                        break;
                    case Integer:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field) + "(int val) {}");
                        break;
                    case Long:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(long val) {}");
                        break;
                    case Float:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(float val) {}");
                        break;
                    case Double:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(double val) {}");
                        break;
                    case Boolean:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(boolean val) {}");
                        break;
                    case Date:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(long val) {}");
                        break;
                    case String:
                        builder.last().appendln("            @Override");
                        builder.last().appendln(
                                "            public void " + fieldDeserializerCallbackMethodName(field)
                                        + "(%{com.prilavia.lang.XStringDeserializer} val) {}");
                        break;
                    // Kept in step with the interface switch: no declaration there means nothing
                    // to override here. Emitting an @Override method for these kinds would not
                    // compile.
                    case Currency:
                    case UUID:
                        break;
                    // Same fail-fast rule as in the interface writer. An unknown kind stops
                    // generation rather than producing an implementation out of step with the
                    // interface.
                    default:
                        throw new IllegalArgumentException("Unknown primitive field type ['" + prim + "]");
                }
            } else if (type instanceof AdmArray) {
                if (type instanceof AdmPrimitiveArray) {
                    final AdmPrimitive.Type prim = ((AdmPrimitiveArray) type).getType();
                    switch (prim) {
                        case Byte:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XByteSequence} val) {}");
                            break;
                        case Short:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XShortSequence} val) {}");
                            break;
                        case Char:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XCharSequence} val) {}");
                            break;
                        case Integer:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XIntSequence} val) {}");
                            break;
                        case Long:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XLongSequence} val) {}");
                            break;
                        case Float:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XFloatSequence} val) {}");
                            break;
                        case Double:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XDoubleSequence} val) {}");
                            break;
                        case Boolean:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XBooleanSequence} val) {}");
                            break;
                        case Date:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XDateSequence} val) {}");
                            break;
                        case String:
                            builder.last().appendln("            @Override");
                            builder.last().appendln(
                                    "            public void " + fieldDeserializerCallbackMethodName(field)
                                            + "(%{com.prilavia.lang.XStringSequence} val) {}");
                            break;
                        case Currency:
                        case UUID:
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + prim + "]");
                    }
                } else if (type instanceof AdmEntityArray) {
                    builder.last().appendln("            @Override");
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + ((AdmEntityArray) type).getType().getTemplatedJavaTypeName()
                                    + ".Deserializer val) {}");
                } else if (type instanceof AdmEnumerationArray) {
                    // The parameter type must come from fieldDeserializerClassName(field), exactly
                    // as in the interface writer, for the override to match.
                    builder.last().appendln("            @Override");
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + fieldDeserializerClassName(field) + " val) {}");
                }
            } else if (type instanceof AdmEnumeration) {
                builder.last().appendln("            @Override");
                builder.last().appendln(
                        "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                + type.getTemplatedJavaTypeName() + " val) {}");
            } else if (type instanceof AdmEntity) {
                // The isEmbedded guard must match the interface writer; dropping it would emit an
                // @Override with no method in the interface to override.
                if (((AdmEntity) type).isEmbedded()) {
                    builder.last().appendln("            @Override");
                    builder.last().appendln(
                            "            public void " + fieldDeserializerCallbackMethodName(field) + "("
                                    + type.getTemplatedJavaTypeName() + ".Deserializer val) {}");
                }
            }
        }
    }


    /**
     * Writes the deserializer member declarations of a generated deserializer class: one per field
     * block, and one per helper deserializer needed by the fields, each declared only once.
     */
    private final void writeDeserializerClassFieldDeserializerDeclarations(List<AdmField> fields, Map<Short, AdmFieldBlock> fieldBlocks,
            AdmSourceCodeBuilder codeBuilder) {
        // Block deserializers come first and are not checked against the set, so every block gets
        // a member even when several blocks share a class name.
        for (Iterator<AdmFieldBlock> iterator = fieldBlocks.values()
                .iterator(); iterator.hasNext();) {
            AdmFieldBlock block = iterator.next();

            // The %{...} markers in the appended text are left for the source code builder; member
            // lines are added to its last section, so the order of calls is the order of
            // declarations.
            codeBuilder.last()
                .appendln("        final private " + fieldBlockDeserializerClassName(block) + " " + fieldBlockDeserializerVarName(block)
                    + " = " + fieldBlockDeserializerClassName(block) + ".create();");
        }

        // The set holds the member names already written, so each helper deserializer is declared
        // once per generated class however many fields need it; the name doubles as the key, so a
        // check string and its declared name must match exactly.
        final Set<String> declared = new HashSet<String>();

        for (Iterator<AdmField> iterator = fields.iterator(); iterator.hasNext();) {
            AdmField field = iterator.next();
            AdmType t = field.getType();

            if (t instanceof AdmPrimitive) {

                // Only string-like primitives need a helper; numeric and other scalar primitives
                // add nothing.
                if (t instanceof AdmString || t instanceof AdmPooledString) {
                    if (!declared.contains("_stringDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XStringDeserializer} _stringDeserializer = %{com.prilavia.lang.XStringDeserializer}.create();");
                        declared.add("_stringDeserializer");
                    }
                }

            } else if (t instanceof AdmPrimitiveArray) {
                AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray) t).getType();
                switch (primitiveType) {
                case Byte:
                    if (!declared.contains("_byteArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XByteSequence} _byteArrayDeserializer = %{com.prilavia.lang.XByteSequence}.create();");
                        declared.add("_byteArrayDeserializer");
                    }
                    break;
                case Char:
                    if (!declared.contains("_charArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XCharSequence} _charArrayDeserializer = %{com.prilavia.lang.XCharSequence}.create();");
                        declared.add("_charArrayDeserializer");
                    }
                    break;
                case Short:
                    if (!declared.contains("_shortArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XShortSequence} _shortArrayDeserializer = %{com.prilavia.lang.XShortSequence}.create();");
                        declared.add("_shortArrayDeserializer");
                    }
                    break;
                case Integer:
                    if (!declared.contains("_intArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XIntSequence} _intArrayDeserializer = %{com.prilavia.lang.XIntSequence}.create();");
                        declared.add("_intArrayDeserializer");
                    }
                    break;
                case Long:
                    if (!declared.contains("_longArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XLongSequence} _longArrayDeserializer = %{com.prilavia.lang.XLongSequence}.create();");
                        declared.add("_longArrayDeserializer");
                    }
                    break;
                case Float:
                    if (!declared.contains("_floatArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XFloatSequence} _floatArrayDeserializer = %{com.prilavia.lang.XFloatSequence}.create();");
                        declared.add("_floatArrayDeserializer");
                    }
                    break;
                case Double:
                    if (!declared.contains("_doubleArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XDoubleSequence} _doubleArrayDeserializer = %{com.prilavia.lang.XDoubleSequence}.create();");
                        declared.add("_doubleArrayDeserializer");
                    }
                    break;
                case Boolean:
                    if (!declared.contains("_booleanArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XBooleanSequence} _booleanArrayDeserializer = %{com.prilavia.lang.XBooleanSequence}.create();");
                        declared.add("_booleanArrayDeserializer");
                    }
                    break;

                case Date:
                    if (!declared.contains("_dateArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XDateSequence} _dateArrayDeserializer = %{com.prilavia.lang.XDateSequence}.create();");
                        declared.add("_dateArrayDeserializer");
                    }
                    break;
                case String:
                    if (!declared.contains("_stringArrayDeserializer")) {
                        codeBuilder.last()
                            .appendln(
                                "        final private %{com.prilavia.lang.XStringSequence} _stringArrayDeserializer = %{com.prilavia.lang.XStringSequence}.create();");
                        declared.add("_stringArrayDeserializer");
                    }
                    break;
                // Currency and UUID arrays get no helper member here, yet are accepted instead of
                // falling through to the exception.
                case Currency:
                    break;
                case UUID:
                    break;
                default:
                    // Any primitive array element type not listed above stops generation rather
                    // than emitting a class with a missing member.
                    throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                }
            } else if ((t instanceof AdmEntity) && ((AdmEntity) t).isEmbedded() || t instanceof AdmEntityArray) {
                final String fieldType;
                if (t instanceof AdmEntityArray) {
                    // For an array, the deserializer comes from the element entity's type name, so
                    // an array of X declares X.Deserializer.
                    fieldType = ((AdmEntityArray) field.getType()).getType().getTemplatedJavaTypeName();
                } else {
                    fieldType = t.getTemplatedJavaTypeName();
                }
                final String deserializerClass = fieldType + ".Deserializer";
                // Entity and entity array deserializers are keyed by the field's own variable
                // name, so two fields of the same entity type still get separate members, unlike
                // the shared primitive helpers.
                if (!declared.contains(fieldDeserializerVarName(field))) {
                    codeBuilder.last()
                        .appendln(
                            "        final private " + deserializerClass + " " + fieldDeserializerVarName(field) + " = " + deserializerClass
                                + ".create(true);");
                    declared.add(fieldDeserializerVarName(field));
                }
            } else if (t instanceof AdmEnumerationArray) {
                final String deserializerClass = fieldDeserializerClassName(field);
                if (!declared.contains(fieldDeserializerVarName(field))) {
                    codeBuilder.last()
                        .appendln(
                            "        final private " + deserializerClass + " " + fieldDeserializerVarName(field) + " = " + deserializerClass
                                + ".create();");
                    declared.add(fieldDeserializerVarName(field));
                }
            }
        }
    }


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
            // Currency and UUID fields are not supported and get no case: the default case skips
            // them by the length code in their header.
            if (fieldType instanceof AdmPrimitive && (((AdmPrimitive) fieldType).getType() == AdmPrimitive.Type.Currency
                    || ((AdmPrimitive) fieldType).getType() == AdmPrimitive.Type.UUID)) {
                continue;
            }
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
        codeBuilder.last().appendln("                        switch (%{com.prilavia.io.IOBuffer}.getShort(addr, pos) & 0x0007) {");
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
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val, offset, len);");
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
                    codeBuilder.last().appendln("            _dirty = true;");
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
            codeBuilder.last().appendln("            _dirty = true;");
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

	/*
	 * Writes the POJO accessor source for a primitive or string field of a user node: the backing value,
	 * the presence checker, getter, setter and clearer for each supported field type.
	 */
	private final void writeUserPrimitiveFieldPojoMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder){
		AdmPrimitive fieldType = (AdmPrimitive) field.getType();
		AdmPrimitive.Type primitiveType = fieldType.getType();
		switch(primitiveType){
		case String: {
			codeBuilder.last().appendln("");
			codeBuilder.last().appendln("        private %{com.prilavia.lang.XString} " + fieldValueVarName(field) + " = %{com.prilavia.lang.XString}.create();");
			codeBuilder.last().appendln("        final public boolean " + fieldCheckerMethodName(field) + "() {");
			// The field index picks a 64-bit word and a bit inside it: index >> 6 is the word and
			// index & 0x3f the bit. For example, index 70 maps to _fieldBitmask[1], bit 6, so the
			// emitted array must have at least (maxIndex >> 6) + 1 words.
			codeBuilder.last().appendln("            return ((_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 0x3f) + ")) != 0);");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public %{com.prilavia.lang.XString} " + fieldGetterMethodName(field) + "() {");
			// A string counts as absent either when its presence bit is clear or when the backing
			// XString is null, so callers get null in both cases rather than a stale value.
			codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "() || " + fieldValueVarName(field) + ".isNull()) return null;");
			codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ";");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldGetterToMethodName(field) + "(final %{com.prilavia.lang.XString} val) {");
			// The copy-out variant clears the caller's buffer instead of returning null, so a
			// reused buffer never keeps text from an earlier call.
			codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "() || " + fieldValueVarName(field) + ".isNull()) {");
			codeBuilder.last().appendln("                 val.clear();");
			codeBuilder.last().appendln("                 return;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".getTo(val);");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final String val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			// Passing null is treated as a clear, not as an empty string, so the presence bit and
			// the length bookkeeping are undone through the clearer.
			codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) +"(); return;}");
			// A positive declared length makes the emitted setter reject any value whose length
			// differs. Zero or a negative length emits no check.
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			// The serialized length is measured before and after the write so that
			// _serializedLength changes only by the difference. For example, going from 5 to 8
			// bytes adds 3.
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			// Once the field is present, only the delta is applied. On the first set, the full
			// value plus 6 bytes of per-field overhead is added and the bit is set. The bit must
			// be set after this test, or the overhead would never be counted.
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final CharSequence val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) +"(); return;}");
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (val.length() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final long val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			if(field.getLength() > 0){
				// For a numeric value, the fixed-length check uses the digit count from
				// stringSize, which is the length the value has as text.
				codeBuilder.last().appendln("            if (%{com.prilavia.lang.XString}.stringSize(val) != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			// Unlike the CharSequence form, this overload checks len against the declared length,
			// not the array length, so only the slice that is copied matters.
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final byte[] val, final int offset, final int len) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) +"(); return;}");
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (len != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val, offset, len);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XString} val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			// An XString that reports isNull is cleared the same way as a Java null. Its
			// fixed-length check uses serializedLength rather than a character count.
			codeBuilder.last().appendln("            if (val == null || val.isNull()) {" + fieldClearerMethodName(field) +"(); return;}");
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (val.serializedLength() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".setFrom(val);");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XStringDeserializer} val) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) +"(); return;}");
			if(field.getLength() > 0){
				codeBuilder.last().appendln("            if (val.serializedLength() != " + field.getLength() + ") throw new IllegalStateException(\"length must be " + field.getLength() + "\");");
			}
			codeBuilder.last().appendln("            final int nbytes1 = " + fieldValueVarName(field) + ".serializedLength();");
			// Here the deserializer writes into the backing value, rather than the value copying
			// from it, but the before-and-after length bookkeeping is the same.
			codeBuilder.last().appendln("            val.getTo(" + fieldValueVarName(field) + ");");
			codeBuilder.last().appendln("            final int nbytes2 = " + fieldValueVarName(field) + ".serializedLength();");
			codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 - nbytes1;");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            else {");
			codeBuilder.last().appendln("                _serializedLength += nbytes2 + 6;");
			codeBuilder.last().appendln("                _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			// Clearing an absent field returns early, so it does not subtract from
			// _serializedLength a second time.
			codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {return;}");
			// The length is subtracted before clear() runs, because afterwards serializedLength()
			// no longer reports what was counted. The 6 here matches the 6 added on the first set.
			codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + ".serializedLength() + 6);");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".clear(freeBackingStorage);");
			codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 0x3f) + ");");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			// The no-argument clearer keeps the backing storage for reuse.
			codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
			codeBuilder.last().appendln("            " + fieldClearerMethodName(field) +"(false);");
			codeBuilder.last().appendln("        }");
			break;  
		}
		case Byte:
		case Char:
		case Short:
		case Integer:
		case Long:
		case Float:
		case Double:
		case Boolean: 
		case Date: 
			// A Date is held and exposed as a long.
			String primitiveTypeName = primitiveType == AdmPrimitive.Type.Date 
					? AdmPrimitive.Type.Long.getPrimitiveTypeName()
							: primitiveType.getPrimitiveTypeName();
					// Fixed-size types contribute 2 bytes of overhead plus their own size. For
					// example, a type whose serialized size is 4 adds 6 when it is first set.
					int primitiveTypeSerializedSize = getPrimitiveTypeSerializedLength(primitiveType);
					codeBuilder.last().appendln("");
					codeBuilder.last().appendln("        private " + primitiveTypeName + " " + fieldValueVarName(field) +";");
					codeBuilder.last().appendln("        final public boolean " + fieldCheckerMethodName(field) + "() {");
					codeBuilder.last().appendln("            return ((_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 0x3f) + ")) != 0);");
					codeBuilder.last().appendln("        }");
					codeBuilder.last().appendln("        final public " + primitiveTypeName + " " + fieldGetterMethodName(field) + "() {");
					// The getter does not check presence, so an unset field returns whatever the
					// backing variable holds, which is the default value after a clear.
					codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ";");
					codeBuilder.last().appendln("        }");
					codeBuilder.last().appendln("        final public void " + fieldSetterMethodName(field) + "(final " + primitiveTypeName + " val) {");
					codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
					// Size is added only when the field goes from absent to present. Setting a
					// present field again leaves _serializedLength unchanged, because its size is
					// fixed.
					codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {_serializedLength += " + (2 + primitiveTypeSerializedSize) + ";}");
					codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
					codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = val;");
					codeBuilder.last().appendln("            _dirty = true;");
					codeBuilder.last().appendln("        }");
					codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
					codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
					codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {return;}");
					// A Date's backing variable is a long, so it is reset to 0. Other types reset
					// to their own default literal.
					if(primitiveType == AdmPrimitive.Type.Date){
						codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = 0;");
					}
					else{
						codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = " + fieldType.getDefaultValueLiteral() + ";");
					}
					codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 0x3f) + ");");
					codeBuilder.last().appendln("            _dirty = true;");
					// This subtraction matches the amount added in the setter. It is reached only
					// when the field was present, because of the early return above.
					codeBuilder.last().appendln("            _serializedLength -= " + (2 + primitiveTypeSerializedSize) + ";");
					codeBuilder.last().appendln("        }");
					break;
		// Currency and UUID fields fall through with no output, so a node with such fields gets no
		// accessor or backing variable for them from this method.
		case Currency:
		case UUID: 
			// no accessors are generated for these types
			break;	
		default: {
			// Any primitive type that has no case here stops generation rather than emitting an
			// incomplete class.
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
		}
		}
	}



  /*
   * Emits the source text for the accessors and mutators of a primitive array field that
   * is stored in serialized form.
   */
  private final void writeBulkCopyUserPrimitiveArrayFieldPojoMethods(AdmEntity entity, AdmField field, String templatedDeserializerClassName, int serializedSize, AdmSourceCodeBuilder codeBuilder) {
    // The field's type must be an AdmPrimitiveArray, or this cast fails.
    AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)field.getType()).getType();
    String javaPrimitive = primitiveType.getPrimitiveTypeName();
    String templatedIteratorClassName = primitiveType.getTemplatedXIteratorType();

    // Backing storage members
    codeBuilder.last().appendln("");
    // Each node holds one deserializer instance, and every accessor that returns one wraps and
    // returns this same instance.
    codeBuilder.last().appendln("        final private " + templatedDeserializerClassName + " " + fieldDeserializerVarName(field) + " = " + templatedDeserializerClassName + ".create();");
    codeBuilder.last().appendln("        private %{com.prilavia.io.IOBuffer} " + fieldValueVarName(field) + "Serialized;");
    codeBuilder.last().appendln("        private int " + fieldValueVarName(field) + "SerializedLen;");

    // Accessor methods
    
    codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "Count() {");
    // The element count comes from the byte length, so SerializedLen must stay a whole multiple of
    // serializedSize; for example, 24 bytes with a size of 8 gives 3 elements.
    codeBuilder.last().appendln("            return " + fieldValueVarName(field) + "SerializedLen / " + serializedSize + ";");
    codeBuilder.last().appendln("        }");
    
    codeBuilder.last().appendln("        final public " + javaPrimitive + " " + fieldGetterMethodName(field) + "At(final int index) {");
    codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
    // Only indices from 0 to nelem - 1 are accepted. An empty field has nelem of 0, so every index
    // is rejected.
    codeBuilder.last().appendln("            if (index < 0 || index > (nelem - 1)) {");
    codeBuilder.last().appendln("                throw new IllegalArgumentException(\"index out of bounds\");");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            return " + templatedDeserializerClassName + ".getAt(" + fieldValueVarName(field) + "Serialized, index);");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public " + templatedDeserializerClassName  + " " + fieldGetterMethodName(field) + "Deserializer() {");
    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
    // Every call rewraps the one deserializer held by the node, so the object a caller got earlier
    // now sees the current contents.
    codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            else {");
    // With no buffer, the shared deserializer is wrapped over an empty range, so callers get an
    // empty sequence instead of a null.
    codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ";");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public " + templatedIteratorClassName  + " " + fieldGetterMethodName(field) + "Iterator() {");
    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
    // This iterator shares its deserializer with the Deserializer() accessor, so calling either
    // one resets the position of the other.
    codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            else {");
    codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ".iterator();");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "To(final " + javaPrimitive+ "[] val, final int offset) {");
    codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
    // The check makes sure nelem elements fit in val starting at offset. When Serialized is null,
    // nothing is copied and 0 is returned.
    codeBuilder.last().appendln("            if (nelem > val.length - offset) {");
    codeBuilder.last().appendln("                throw new IllegalArgumentException(\"array too small\");");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
    // The data is read from buffer position 0, since the element bytes are stored starting at
    // offset 0.
    codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.getTo(0, val, offset, nelem);");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            return nelem;");
    codeBuilder.last().appendln("        }");
    
    // Mutator methods
    
    codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "(final " + javaPrimitive + " val) {");
    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
    // The buffer is grown to fit one more element before the write, and the true flag is passed
    // through to ensureCapacity.
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = " + "%{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + " + serializedSize + ", true);");
    // The value is written at byte offset SerializedLen, which is the end of the current data,
    // through the native address of the buffer.
    codeBuilder.last().appendln("            " + "%{com.prilavia.io.IOBuffer}.put" + toFirstLetterUppercase(javaPrimitive) + "(" + fieldValueVarName(field) + "Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, val);");
    // The first element added to an empty field also adds 6 bytes to _serializedLength, which is
    // field overhead rather than element data; for example, with a size of 8 the first add adds 14
    // and each later add adds 8.
    codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? " + serializedSize + " : " + (6 + serializedSize) + ";");
    // SerializedLen is advanced only after the write and after the _serializedLength update,
    // because both of those use the old length to find the write position and to decide whether
    // the field was empty.
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += " + serializedSize + ";");
    codeBuilder.last().appendln("            _dirty = true;");
    codeBuilder.last().appendln("        }");
    
    codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + templatedDeserializerClassName  + " sequence) {");
    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
    // A null sequence does nothing, after the read-only check has already run.
    codeBuilder.last().appendln("            if (sequence == null) {return;}");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = " + "%{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + sequence.serializedLength(), true);");
    codeBuilder.last().appendln("            final int len = sequence.getTo(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen);");
    // The overhead rule is the same as for a single add: 6 extra bytes only when the field was
    // empty, with len being the count that getTo reports as copied.
    codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0 || len == 0) ? len : (len + 6);");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
    codeBuilder.last().appendln("            _dirty = true;");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + templatedDeserializerClassName  + " sequence) {");
    // Clearing first turns this add into a replace. The clear keeps the backing buffer so it can
    // be reused.
    codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
    codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(sequence);");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + templatedIteratorClassName + " iterator) {");
    // A null iterator returns before any read-only check, but the per-element add or the bulk add
    // still checks read-only.
    codeBuilder.last().appendln("            if (iterator == null) {return;}");
    // A deserializer is copied in bulk. Any other iterator is rewound and then added one element
    // at a time.
    codeBuilder.last().appendln("            if (iterator instanceof " + templatedDeserializerClassName + ") {");
    codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) + "From((" + templatedDeserializerClassName + ")iterator);"  );
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("            else {");
    codeBuilder.last().appendln("                iterator.toFirst();");
    codeBuilder.last().appendln("                while (iterator.hasNext()) {");
    codeBuilder.last().appendln("                    " + fieldAdderToMethodName(field) + "(iterator.next());");
    codeBuilder.last().appendln("                }");
    codeBuilder.last().appendln("            }");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + templatedIteratorClassName + " iterator) {");
    codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
    codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(iterator);");
    codeBuilder.last().appendln("        }");
    
    codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + javaPrimitive + "[] val, final int offset, final int len) {");
    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
    // A null or zero-length source array returns at once. Only val.length is checked here, not
    // offset or len.
    codeBuilder.last().appendln("            if (val == null || val.length == 0) {return;}");
    // The length in bytes is the element count times the size of one element; for example, 3
    // elements of size 4 give 12 bytes.
    codeBuilder.last().appendln("            final int nbytes = (len * " + serializedSize + ");");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = " + "%{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + nbytes, true);");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized.putFrom(" + fieldValueVarName(field) + "SerializedLen, val, offset, len);");
    // The overhead rule matches the other adders: 6 bytes plus nbytes on the first write, and only
    // nbytes afterwards.
    codeBuilder.last().appendln("            _serializedLength += " + fieldValueVarName(field) + "SerializedLen > 0 || nbytes == 0 ? nbytes : (6 + nbytes);");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += nbytes;");
    codeBuilder.last().appendln("            _dirty = true;");
    codeBuilder.last().appendln("        }");

    codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + javaPrimitive + "[] val, final int offset, final int len) {");
    codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
    codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(val, offset, len);");
    codeBuilder.last().appendln("        }");
    
    codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
    codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
    // The buffer is disposed and dropped only when asked. Otherwise its memory is kept so later
    // adds can reuse it.
    codeBuilder.last().appendln("            if (freeBackingStorage && " + fieldValueVarName(field) + "Serialized != null) {");
    codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.dispose();");
    codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized = null;");
    codeBuilder.last().appendln("            }");
    // An empty field returns here before touching _serializedLength, because that 6-byte overhead
    // was never charged and subtracting it would drive the total too low.
    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}");
    // This subtracts the element bytes plus the same 6 bytes of overhead that the first add
    // charged, so _serializedLength returns to what it was before the field held any data.
    codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);");
    codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen = 0;");
    codeBuilder.last().appendln("            _dirty = true;");
    codeBuilder.last().appendln("        }");
    
    codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
    codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(false);");
    codeBuilder.last().appendln("        }");

  }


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
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0 || len == 0) ? len : (len + 6);");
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
		codeBuilder.last().appendln("            _serializedLength += " + fieldValueVarName(field) + "SerializedLen > 0 || nbytes == 0 ? nbytes : (6 + nbytes);"); 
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
		// Without freeBackingStorage the buffer is kept for reuse by later adds, and only the
		// logical length is reset.
		codeBuilder.last().appendln("            if (freeBackingStorage && " + fieldValueVarName(field) + "Serialized != null) {"); 
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.dispose();"); 
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized = null;"); 
		codeBuilder.last().appendln("            }"); 
		// An empty field added no overhead, so returning here keeps the 6-byte subtraction from
		// running on a field that was never charged for it.
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}"); 
		// Takes back the element bytes plus the 6 bytes of per-field overhead charged when the
		// first element was added, so the node's _serializedLength returns to what it was before
		// the field held data.
		codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);"); 
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen = 0;"); 
		codeBuilder.last().appendln("            _dirty = true;"); 		
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");  
		// The no-argument clear keeps the backing buffer.
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(false);"); 
		codeBuilder.last().appendln("        }");
	}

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
		codeBuilder.last().appendln("            _serializedLength += ("+fieldValueVarName(field)+"SerializedLen > 0 || len == 0) ? len : (len + 6);");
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
		codeBuilder.last().appendln("            _serializedLength += "+fieldValueVarName(field)+"SerializedLen > 0 || nbytes == 0 ? nbytes : (6 + nbytes);");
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
		codeBuilder.last().appendln("            if (freeBackingStorage && " + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.dispose();");
		codeBuilder.last().appendln("                "+fieldValueVarName(field)+"Serialized = null;");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}");
		// Undoes the 6-byte field overhead added when the field first became non-empty, along with
		// the element bytes. The early return on an empty field keeps this from subtracting
		// overhead that was never charged.
		codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);");
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+"SerializedLen = 0;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		// Clears without freeing the backing buffer.
		codeBuilder.last().appendln("        final public void "+fieldClearerMethodName(field)+"() {");
		codeBuilder.last().appendln("            "+ fieldClearerMethodName(field) + "(false);");
		codeBuilder.last().appendln("        }");	
	}


	/**
	 * Writes methods to return/set string field values in a POJO enclosing type
	 */
	private final void writeStringArrayFieldPojoMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder) {

		// The generated members share the enclosing node's _readonly, _dirty and _serializedLength
		// fields; every mutator keeps _serializedLength in step with the bytes held in the backing
		// buffer.
		codeBuilder.last().appendln("");
		
		// Declare the deserializer
		codeBuilder.last().appendln("        final private %{com.prilavia.lang.XStringSequence} " + fieldDeserializerVarName(field) +" = %{com.prilavia.lang.XStringSequence}.create();");
		
		// Declare the backing storage
		codeBuilder.last().appendln("        private %{com.prilavia.io.IOBuffer} " + fieldValueVarName(field) + "Serialized;");
		codeBuilder.last().appendln("        private int " + fieldValueVarName(field) + "SerializedLen;");

		// Write the deserializer getter
		codeBuilder.last().appendln("        final public %{com.prilavia.lang.XStringSequence} " + fieldGetterMethodName(field) + "Deserializer() {");
		// With no backing buffer the deserializer is wrapped over an empty range, so callers get
		// an empty sequence rather than null.
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
		// Rewraps on every call so the view reflects elements added since the last call; the
		// returned object is shared and reused.
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) +".wrap(" + fieldValueVarName(field) +"Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) +".wrap(0l, 0, 0);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ";");
		codeBuilder.last().appendln("        }");
		
		// Write the iterator getter
		codeBuilder.last().appendln("        final public %{com.prilavia.lang.XStringIterator} " + fieldGetterMethodName(field) + "Iterator() {");
		// Same wrapping as the deserializer getter; the iterator reads from the shared
		// deserializer, so a later getter call resets it.
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) +".wrap(" + fieldValueVarName(field) +"Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) +".wrap(0l, 0, 0);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ".iterator();");
		codeBuilder.last().appendln("        }");
		
		// Write the "adders"
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"(final %{com.prilavia.lang.XString} val) {");
		// Mutators fail fast on a read-only node before touching any state.
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// Null values are skipped silently rather than stored as an empty element.
		codeBuilder.last().appendln("            if (val == null || val.isNull()) {return;}");
		// Two bytes for the length prefix plus one byte per character, e.g. "abc" takes 5 bytes.
		codeBuilder.last().appendln("            final int serializedLength = (2 + val.length());");
		// Grows the buffer to hold the existing bytes plus this element before any write; the
		// previous contents are kept.
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + serializedLength, true);");
		// Each element is stored as a 2-byte length followed by its bytes at the current end of
		// the backing buffer; a length above Short.MAX_VALUE is truncated by the cast.
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(" + fieldValueVarName(field)+"Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, (short)val.length());");
		codeBuilder.last().appendln("            val.getTo(" + fieldValueVarName(field) + "Serialized.getNativeAddress(),  " + fieldValueVarName(field) + "SerializedLen + 2);");
		// The first element added to an empty field also pays a fixed 6 bytes of per-field
		// overhead in _serializedLength; later elements add only their own 2-byte length prefix
		// plus characters.
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? (serializedLength) : (6 + serializedLength);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += serializedLength;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"(final String val) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// Characters are written as single-byte ASCII, so length() equals the byte count used in
		// the size math.
		codeBuilder.last().appendln("            if (val == null) {return;}");
		codeBuilder.last().appendln("            final int serializedLength = (2 + val.length());");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + serializedLength, true);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(" + fieldValueVarName(field)+"Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, (short)val.length());");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putASCIICharSequence(" + fieldValueVarName(field)+"Serialized.getNativeAddress(),  " + fieldValueVarName(field) + "SerializedLen + 2, val, 0, val.length());");
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? (serializedLength) : (6 + serializedLength);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += serializedLength;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.lang.XStringDeserializer} deserializer) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (deserializer == null) {return;}");
		codeBuilder.last().appendln("            final int serializedLength = (2 + deserializer.serializedLength());");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + serializedLength, true);");
		codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putShort(" + fieldValueVarName(field) + "Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, (short)deserializer.serializedLength());");
		codeBuilder.last().appendln("            deserializer.getTo(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + 2);");
		// The size total and the stored length both count the element with its 2-byte prefix.
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? serializedLength : (serializedLength + 6);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += serializedLength;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.lang.XStringSequence} deserializer) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (deserializer == null) {return;}");
		// An XStringSequence is already in the prefixed wire form, so its bytes are appended as
		// one block with no extra length prefix.
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + deserializer.serializedLength(), true);");
		codeBuilder.last().appendln("            final int len = deserializer.getTo(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen);");
		// Same 6-byte overhead rule as the other adders: charged only when the field was empty
		// before this call.
		codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0 || len == 0) ? len : (len + 6);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		
		// Write the "setters"
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final %{com.prilavia.lang.XStringSequence} deserializer) {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(deserializer);");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.lang.XStringIterator} iterator) {");
		codeBuilder.last().appendln("            if (iterator == null) {return;}");
		// A sequence is copied in bulk; any other iterator is rewound and copied element by
		// element.
		codeBuilder.last().appendln("            if (iterator instanceof %{com.prilavia.lang.XStringSequence}) {");
		codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) +"From((%{com.prilavia.lang.XStringSequence})iterator);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                iterator.toFirst();");
		codeBuilder.last().appendln("                while (iterator.hasNext()) {");
		codeBuilder.last().appendln("                    " + fieldAdderToMethodName(field) + "(iterator.next());");
		codeBuilder.last().appendln("                }");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final %{com.prilavia.lang.XStringIterator} iterator) {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(iterator);");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.lang.XString}[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		// An empty or null array is a no-op; otherwise offset and len are not range-checked, so an
		// out-of-range pair throws from the array access.
		codeBuilder.last().appendln("            if (val == null || val.length == 0) {return;}");
		codeBuilder.last().appendln("            for (int i = offset ; i < (offset + len) ; i++) {");
		codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) + "(val[i]);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final %{com.prilavia.lang.XString}[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(val, offset, len);");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final String[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (val == null || val.length == 0) {return;}");
		codeBuilder.last().appendln("            for (int i = offset ; i < (offset + len) ; i++) {");
		codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) + "(val[i]);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		
		codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final String[] val, final int offset, final int len) {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(val, offset, len);");
		codeBuilder.last().appendln("        }");
		
		// Write the clearers
		codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
		codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
		codeBuilder.last().appendln("            if (freeBackingStorage && " + fieldValueVarName(field) + "Serialized != null) {");
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.dispose();");
		codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized = null;");
		codeBuilder.last().appendln("            }");
		// Clearing an already empty field changes nothing, including _dirty and _serializedLength.
		codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}");
		// Undoes both the accumulated element bytes and the 6-byte field overhead charged when the
		// first element was added, so _serializedLength returns to what it was before the field
		// had data.
		codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);");
		codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen = 0;");
		codeBuilder.last().appendln("            _dirty = true;");
		codeBuilder.last().appendln("        }");
		// The no-argument clearer, used by all setters, keeps the backing buffer allocated.
		codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
		codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(false);");
		codeBuilder.last().appendln("        }");
		
	}

	/**
	 * Writes methods to return/set user primitive array field values in a POJO enclosing type
	 */
	private final void writeUserPrimitiveArrayFieldPojoMethods(AdmEntity entity, AdmField field, AdmSourceCodeBuilder codeBuilder) {

		
		final AdmType fieldType = field.getType();
		final AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)fieldType).getType();

		
		switch(primitiveType) {
		case Byte:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XByteSequence}", getPrimitiveTypeSerializedLength(primitiveType), codeBuilder);
			
			codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) +"To(final %{com.prilavia.io.IOBuffer} val, final int offset) {");
			codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
			// Throws before copying when the destination cannot hold the element count past
			// offset.
			codeBuilder.last().appendln("            if (nelem > val.getLength() - offset) {");
			codeBuilder.last().appendln("                throw new IllegalArgumentException(\"buffer too small\");");
			codeBuilder.last().appendln("            }");
			// An empty field has no buffer; nothing is copied and 0 elements are returned.
			codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
			codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.getTo(0, val, offset, nelem);");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("            return nelem;");
			codeBuilder.last().appendln("        }");
			
			
			codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			codeBuilder.last().appendln("            if (buffer == null) {return;}");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + len, true);");
			codeBuilder.last().appendln("            buffer.getTo(offset, " + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen, len);");
			// Raw bytes carry no per-element prefix, so len alone is added, plus the 6-byte field
			// overhead on the first write.
			codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0 || len == 0) ? len : (len + 6);");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
			codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
			codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(buffer, offset, len);");
			codeBuilder.last().appendln("        }");
			
			codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) +"From(final long addr, final int offset, final int len) {");
			codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
			// A zero address is treated as no input and leaves the field unchanged.
			codeBuilder.last().appendln("            if (addr == 0l) {return;}");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field)+"Serialized, " + fieldValueVarName(field) + "SerializedLen + len, true);");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized.putFrom(" + fieldValueVarName(field) + "SerializedLen, addr, offset, len);");
			codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0 || len == 0) ? len : (len + 6);");
			codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
			codeBuilder.last().appendln("            _dirty = true;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) +"(final long addr, final int offset, final int len) {");
			codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
			codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(addr, offset, len);");
			codeBuilder.last().appendln("        }");
			break;
		case Char:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XCharSequence}", getPrimitiveTypeSerializedLength(primitiveType), codeBuilder);
			break;
		case Short:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XShortSequence}", getPrimitiveTypeSerializedLength(primitiveType), codeBuilder);
			break;
		case Integer:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XIntSequence}", getPrimitiveTypeSerializedLength(primitiveType), codeBuilder);
			break;
		case Long:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XLongSequence}", getPrimitiveTypeSerializedLength(primitiveType), codeBuilder);
			break;
		case Float:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XFloatSequence}", getPrimitiveTypeSerializedLength(primitiveType), codeBuilder);
			break;
		case Double:
			writeBulkCopyUserPrimitiveArrayFieldPojoMethods(entity, field, "%{com.prilavia.lang.XDoubleSequence}", getPrimitiveTypeSerializedLength(primitiveType), codeBuilder);
			break;
		case Boolean:
			writeBooleanArrayFieldPojoMethods(entity, field, codeBuilder);
			break;
		case Date:
			writeDateArrayFieldPojoMethods(entity, field, codeBuilder);
			break;
		case String:
			writeStringArrayFieldPojoMethods(entity, field, codeBuilder);
			break;
		// Currency and UUID arrays produce no accessor methods.
		case Currency:
			break;
		case UUID:
			break;
		default:
			// Any other element type is rejected so an unsupported field cannot generate silently.
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");		
		}
	}

    /**
     * Entity arrays are kept as a live list of entity objects; count, get, iterate, add, lend and
     * clear all work on that list.
     */
    private final void writeUserEntityArrayFieldPojoMethods(
            final AdmEntity entity,
            final AdmField field,
            final AdmSourceCodeBuilder codeBuilder)
    {
        final AdmEntityArray fieldType = (AdmEntityArray) field.getType();
        final String entityName = fieldType.getType().getTemplatedJavaTypeName();

        // Storage
        codeBuilder.last().appendln("");
        // The list is created with an initial capacity of 256.
        codeBuilder.last().appendln("        final private %{com.prilavia.lang.XIndexedList}<" + entityName + "> " + fieldValueVarName(field) + " = new %{com.prilavia.lang.XIndexedList}<" + entityName + ">(256);");

        // Count getter
        //
        codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "Count() {");
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ".size();");
        codeBuilder.last().appendln("        }");

        // At getter
        //
        codeBuilder.last().appendln("        final public " + entityName + " " + fieldGetterMethodName(field) + "At(final int index) {");
        // Rejects negative indexes and any index at or past the element count.
        codeBuilder.last().appendln("            if (index < 0 || index >= " + fieldGetterMethodName(field) + "Count()) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"index out of range\");");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ".get(index);");
        codeBuilder.last().appendln("        }");

        // iterator getter
        //
        codeBuilder.last().appendln("        final public %{com.prilavia.lang.XIterator}<" + entityName + "> " + fieldGetterMethodName(field) + "Iterator() {");
        // Returns the list's reusable iterator, so each call rewinds any iterator returned before.
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ".reusableIterator();");
        codeBuilder.last().appendln("        }");


        // Adder
        //
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "(final " + entityName + " val) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            if (val == null) {return;}");
        // When the node holds only POJOs, each added entity is switched to POJO form as well.
        codeBuilder.last().appendln("            if (isOnlyPojos()) val.pojo(true);");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".add(val);");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");

        // Adder from deserializer
        //
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + entityName + ".Deserializer deserializer) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            if (deserializer == null) {return;}");
        // A fresh entity is created, and it is filled only when the deserializer has bytes, so an
        // empty deserializer adds a default entity.
        codeBuilder.last().appendln("            final " + entityName + " val = " + entityName + ".create();");
        codeBuilder.last().appendln("            if (deserializer.getSerializedLength() > 0) val.deserializeFrom(deserializer);");
        codeBuilder.last().appendln("            if (isOnlyPojos()) val.pojo(true);");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".add(val);");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");


        // lenderTo
        //
        codeBuilder.last().appendln("        final public void " + fieldLenderToMethodName(field) + "(final " + entityName + " val) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            if (val == null) {return;}");
        // The node takes a reference with acquire; the entity is later disposed by the clearer,
        // which balances that reference.
        codeBuilder.last().appendln("            val.acquire();");
        codeBuilder.last().appendln("            // we don't force to pojos here since ownership of this entity is with the caller;");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".add(val);");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");

        // clearers
        //
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            final int size = " + fieldValueVarName(field) + ".size();");
        // An empty list is left untouched, so clearing it does not mark the node dirty.
        codeBuilder.last().appendln("            if (size == 0) {return;}");
        codeBuilder.last().appendln("            for (int i = 0 ; i < size ; i++) {");
        // Each element is disposed before the list is cleared, so entities added here are not left
        // holding their storage.
        codeBuilder.last().appendln("                " + fieldValueVarName(field) + ".get(i).dispose(freeBackingStorage);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + ".clear();");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
        // The no-argument clearer keeps the backing storage for reuse.
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(false);");
        codeBuilder.last().appendln("        }");
    }

    /**
     * Enum arrays are kept only in serialized form as a growing buffer of 4-byte ints, with
     * _serializedLength kept in step on every add and clear.
     */
    private final void writeUserEnumerationArrayFieldPojoMethods(
            final AdmEntity entity,
            final AdmField field,
            final AdmSourceCodeBuilder codeBuilder)
    {
        final AdmEnumerationArray fieldType = (AdmEnumerationArray) field.getType();

        // Deserializer var, and declare the serialization storage var
        //
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final private " + fieldDeserializerClassName(field) + " " + fieldDeserializerVarName(field) + " = " + fieldDeserializerClassName(field) + ".create();");
        codeBuilder.last().appendln("        private %{com.prilavia.io.IOBuffer} " + fieldValueVarName(field) + "Serialized;");
        codeBuilder.last().appendln("        private int " + fieldValueVarName(field) + "SerializedLen;");

        // Don't generate instance var for data. This is dynamically managed
        // when people add/set/clear
        //

        // Count
        //
        codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "Count() {");
        // Each enum element is stored as one 4-byte int, so 12 serialized bytes mean 3 elements.
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + "SerializedLen / 4;");
        codeBuilder.last().appendln("        }");

        // At Getter
        //
        codeBuilder.last().appendln("        final public " + fieldType.getComponentType().getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "At(final int index) {");
        codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("            if (index < 0 || index > (nelem - 1)) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"index out of bounds\");");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return " + fieldType.getComponentType().getTemplatedJavaTypeName() + ".fromValue(%{com.prilavia.lang.XIntSequence}.getAt(" + fieldValueVarName(field) + "Serialized, index));");
        codeBuilder.last().appendln("        }");


        // Deserializer getter
        //
        codeBuilder.last().appendln("        final public " + fieldDeserializerClassName(field) + " " + fieldGetterMethodName(field) + "Deserializer() {");
        // With no buffer allocated yet, the deserializer is wrapped over an empty range, so
        // readers see zero elements instead of failing.
        codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
        codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        // Empty range: address 0, offset 0, length 0.
        codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ";");
        codeBuilder.last().appendln("        }");

        // iterator getter
        //
        codeBuilder.last().appendln("        final public XIterator<" + fieldType.getComponentType().getTemplatedJavaTypeName() + "> " + fieldGetterMethodName(field) + "Iterator() {");
        codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "Serialized != null) {");
        codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                " + fieldDeserializerVarName(field) + ".wrap(0l, 0, 0);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return " + fieldDeserializerVarName(field) + ".iterator();");
        codeBuilder.last().appendln("        }");



        // Copy to array
        //
        codeBuilder.last().appendln("        final public int " + fieldGetterMethodName(field) + "To(final " + fieldType.getComponentType().getTemplatedJavaTypeName() + "[] val, final int offset) {");
        codeBuilder.last().appendln("            final int nelem = " + fieldGetterMethodName(field) + "Count();");
        // The whole element count must fit after offset; with a 10-slot array, offset 8 and 3
        // elements, this throws.
        codeBuilder.last().appendln("            if (nelem > val.length - offset) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"array too small\");");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            final XIterator<" + fieldType.getComponentType().getTemplatedJavaTypeName() + "> iterator = " + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("            for (int i = 0 ; i < nelem ; i++) {");
        codeBuilder.last().appendln("                val[offset + i] = iterator.next();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return nelem;");
        codeBuilder.last().appendln("        }");


        // Single adder
        //
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "(final " + fieldType.getComponentType().getTemplatedJavaTypeName() + " val) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // The null policy is fixed when the code is generated, so each generated adder either
        // throws or quietly ignores null.
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("            if (val == null) {");
            codeBuilder.last().appendln("                throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("            }");
        }
        else {
            codeBuilder.last().appendln("            if (val == null) {return;}");
        }
        // Grows the buffer to hold one more 4-byte int, keeping the bytes already written; it must
        // come before the putInt, which writes at the current end.
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + 4, true);");
        // Writes the enum's int value at the current end offset; the length is advanced only after
        // the size accounting below, which reads the old length.
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.putInt(" + fieldValueVarName(field) + "Serialized.getNativeAddress(), " + fieldValueVarName(field) + "SerializedLen, val.val);");
        codeBuilder.last().appendln("            _dirty = true;");
        // The first element also pays a 6-byte field header, so the first add charges 4 + 6 = 10
        // bytes and later adds charge 4; the clearer subtracts the same header as length + 6.
        codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0) ? 4 : 10;");
        // Advanced last because the _serializedLength step above tests whether this was the first
        // element.
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += 4;");
        codeBuilder.last().appendln("            return;");
        codeBuilder.last().appendln("        }");

        // Adder from deserializer
        //
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + fieldDeserializerClassName(field) + " deserializer) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln("            if (deserializer == null) {return;}");
        // Room is reserved for the deserializer's full serialized length before getTo copies into
        // the buffer at the current end.
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "Serialized = %{com.prilavia.io.IOBuffer}.ensureCapacity(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen + deserializer.serializedLength(), true);");
        // The number of bytes actually copied is what gets charged, not the size reserved above.
        codeBuilder.last().appendln("            final int len = deserializer.getTo(" + fieldValueVarName(field) + "Serialized, " + fieldValueVarName(field) + "SerializedLen);");
        // Same header rule as the single adder: a deserializer that copies 12 bytes into an empty
        // field adds 18 to _serializedLength, into a non-empty one adds 12.
        codeBuilder.last().appendln("            _serializedLength += (" + fieldValueVarName(field) + "SerializedLen > 0 || len == 0) ? len : (len + 6);");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen += len;");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");

        // Setter from deserializer
        //
        codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + fieldDeserializerClassName(field) + " deserializer) {");
        // Clearing first makes set-from replace the contents instead of appending to them.
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(deserializer);");
        codeBuilder.last().appendln("        }");

        // Adders from iterator
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final XIterator<" + fieldType.getComponentType().getTemplatedJavaTypeName() + "> iterator) {");
        codeBuilder.last().appendln("            if (iterator == null) {return;}");
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            // A costly check to make sure the iterator doesn't have any null values and throw if it does
            codeBuilder.last().appendln("            if (iterator.toFirst().hasNext()) {");
            codeBuilder.last().appendln("                while (iterator.hasNext()) {");
            codeBuilder.last().appendln("                    if (iterator.next() == null) {");
            codeBuilder.last().appendln("                        throw new NullPointerException(\"can't set array field with a null iteratorue.\");");
            codeBuilder.last().appendln("                    }");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
        }
        // A deserializer of the same type is copied as raw bytes in one step instead of element by
        // element.
        codeBuilder.last().appendln("            if (iterator instanceof " + fieldDeserializerClassName(field) + ") {");
        codeBuilder.last().appendln("                " + fieldAdderToMethodName(field) + "From((" + fieldDeserializerClassName(field) + ")iterator);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                iterator.toFirst();");
        codeBuilder.last().appendln("                while (iterator.hasNext()) {");
        codeBuilder.last().appendln("                    final " + fieldType.getComponentType().getTemplatedJavaTypeName() + " val = iterator.next();");
        codeBuilder.last().appendln("                    if (val != null) {");
        codeBuilder.last().appendln("                        " + fieldAdderToMethodName(field) + "(val);");
        codeBuilder.last().appendln("                    }");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");


        // Setter from iterator
        //
        codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final XIterator<" + fieldType.getComponentType().getTemplatedJavaTypeName() + "> iterator) {");
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(iterator);");
        codeBuilder.last().appendln("        }");

        // Adders from native array
        codeBuilder.last().appendln("        final public void " + fieldAdderToMethodName(field) + "From(final " + fieldType.getComponentType().getTemplatedJavaTypeName() + "[] val, final int offset, final int len) {");
        codeBuilder.last().appendln("            if (val == null) {return;}");
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            // A costly check to make sure the range doesn't have any null values and throw if it does
            codeBuilder.last().appendln("            for (int i = offset; i < offset + len; i++) {");
            codeBuilder.last().appendln("                if (val[i] == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value at index '\" + i + \"'\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
        }
        // Null elements are skipped here; under the Throw policy the scan above has already
        // rejected them.
        codeBuilder.last().appendln("            for (int i = 0 ; i < len ; i++) {");
        codeBuilder.last().appendln("                final " + fieldType.getComponentType().getTemplatedJavaTypeName() + " v = val[offset + i];");
        codeBuilder.last().appendln("                if (v != null) {");
        codeBuilder.last().appendln("                   " + fieldAdderToMethodName(field) + "(v);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");

        // Setter from native array
        //
        codeBuilder.last().appendln("        final public void " + fieldSetterFromMethodName(field) + "(final " + fieldType.getComponentType().getTemplatedJavaTypeName() + "[] val, final int offset, final int len) {");
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("            " + fieldAdderToMethodName(field) + "From(val, offset, len);");
        codeBuilder.last().appendln("        }");

        // Clearers
        //
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // The buffer is disposed and dropped only on request; otherwise it stays allocated to be
        // reused by later adds.
        codeBuilder.last().appendln("            if (freeBackingStorage && " + fieldValueVarName(field) + "Serialized != null) {");
        codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized.dispose();");
        codeBuilder.last().appendln("                " + fieldValueVarName(field) + "Serialized = null;");
        codeBuilder.last().appendln("            }");
        // An empty field was never charged a header, so returning here keeps _serializedLength
        // from going below what the adders added.
        codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + "SerializedLen == 0) {return;}");
        // Undoes the accounting done by the adders: the element bytes plus the 6-byte field
        // header. Three elements hold 12 bytes, so 18 is removed.
        codeBuilder.last().appendln("            _serializedLength -= (" + fieldValueVarName(field) + "SerializedLen + 6);");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + "SerializedLen = 0;");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
        codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(false);");
        codeBuilder.last().appendln("        }");
    }

    /**
     * A single enum field is held as a reference plus a presence bit in _fieldBitmask, and the bit
     * and the 6-byte length charge change together.
     */
    private final void writeUserEnumerationFieldPojoMethods(
            final AdmEntity entity,
            final AdmField field,
            final AdmSourceCodeBuilder codeBuilder)
    {
        final AdmType fieldType = field.getType();

        // Declare storage for fields with getter/setter methods
        //
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        private " + fieldType.getTemplatedJavaTypeName() + " " + fieldValueVarName(field) + ";");

        // Check set method
        //
        codeBuilder.last().appendln("        final public boolean " + fieldCheckerMethodName(field) + "() {");

        // The field's presence bit lives in a long word: index >> 6 picks the word and index &
        // 0x3f the bit. Field index 70 maps to word 1, bit 6.
        codeBuilder.last().appendln("            return ((_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 0x3f) + ")) != 0);");
        codeBuilder.last().appendln("        }");

        // Getter
        //
        codeBuilder.last().appendln("        final public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        codeBuilder.last().appendln("            return " + fieldValueVarName(field) + ";");
        codeBuilder.last().appendln("        }");

        // Setter
        //
        codeBuilder.last().appendln("        final public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // A null value clears the field rather than storing null, so the presence bit and the
        // length accounting stay in step.
        codeBuilder.last().appendln("            if (val == null) {" + fieldClearerMethodName(field) + "(); return;}");

        // The 6 bytes for this field are charged only when it goes from unset to set, so setting
        // it again does not count it twice.
        codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {_serializedLength += 6;}");
        codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
        codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = val;");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");

        // Clear
        //
        codeBuilder.last().appendln("        final public void " + fieldClearerMethodName(field) + "() {");
        codeBuilder.last().appendln("            if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        // Clearing an unset field is a no-op and leaves the dirty flag as it was.
        codeBuilder.last().appendln("            if (!" + fieldCheckerMethodName(field) + "()) {return;}");

        codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = null;");
        codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 0x3f) + ");");
        codeBuilder.last().appendln("            _dirty = true;");
        // Gives back the 6 bytes charged by the setter; the early return above makes sure this
        // happens only for a field that was set.
        codeBuilder.last().appendln("            _serializedLength -= 6;");
        codeBuilder.last().appendln("        }");
    }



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
        // Setting the same instance again is a no-op, which also keeps the next step from releasing
        // the value being stored.
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " == val) {return;}");
        // Null routes to the clearer, so a null value never stands with its presence bit set.
        codeBuilder.last().appendln(indent + "    if (val == null) {" + fieldClearerMethodName(field) + "();return;}");
        // The old value is released before being replaced.
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " != null) {" + fieldValueVarName(field) + ".dispose();}");
        codeBuilder.last().appendln(indent + "    " + fieldValueVarName(field) + " = val;");
        codeBuilder.last().appendln(indent + "    if (isOnlyPojos()) " + fieldValueVarName(field) + ".pojo(true);");
        codeBuilder.last().appendln(indent + "    _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 0x3f) + ");");
        codeBuilder.last().appendln(indent + "    _dirty = true;");
        codeBuilder.last().appendln(indent + "    return;");
        codeBuilder.last().appendln(indent + "}");

        codeBuilder.last().appendln(indent + "final public void " + fieldSetterFromMethodName(field) + "(final " + (fieldType.getTemplatedJavaTypeName() + ".Deserializer") + " deserializer) {");
        codeBuilder.last().appendln(indent + "    if (_readonly) {throw new IllegalStateException(\"node is read only\");}");
        codeBuilder.last().appendln(indent + "    if (deserializer == null) {" + fieldClearerMethodName(field) + "();return;}");
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " != null) {" + fieldValueVarName(field) + ".dispose();}");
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
        codeBuilder.last().appendln(indent + "    if (" + fieldValueVarName(field) + " != null) {" + fieldValueVarName(field) + ".dispose();}");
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


    /**
     * Writes the source of the entity's nested Pojo class.
     */
    private final void writePojoClassDeclaration(
        final AdmEntity entity,
        final List<AdmField> allfields, 
        final List<AdmField> fields, 
        final Map<Short, AdmFieldBlock> blocks,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * The POJO");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final public static class Pojo implements %{com.prilavia.util.UtlPool}.Item<Pojo> {");
        codeBuilder.last().appendln("        final private class DeserializationCallback implements Deserializer.Callback {");
        // Each field block gets one callback, and it receives the whole block deserializer at
        // once. Block fields must be fixed-length primitives or enumerations. Anything else fails
        // generation with an IllegalStateException.
        for (Iterator<AdmFieldBlock> blockIterator = blocks.values().iterator(); blockIterator.hasNext();) {
            AdmFieldBlock block = blockIterator.next();
            codeBuilder.last().appendln("            @Override");
            codeBuilder.last().appendln("            final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
            for (Iterator<AdmField> fieldIterator = block.fields().iterator(); fieldIterator.hasNext();) {
                AdmField field = fieldIterator.next();
                AdmType fieldType = field.getType();
                if (fieldType instanceof AdmPrimitive) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
                    switch (primitiveType) {
                        case Boolean:
                        case Char:
                        case Byte:
                        case Short:
                        case Integer:
                        case Long:
                        case Float:
                        case Double:
                            codeBuilder.last().appendln("                " + fieldSetterMethodName(field) + "(val." + fieldGetterMethodName(field) + "());");
                            break;
                        case Date:
                            codeBuilder.last().appendln("                " + fieldSetterMethodName(field) + "(val." + fieldGetterMethodName(field) + "());");
                            break;
                        case String:
                            codeBuilder.last().appendln("                {");
                            codeBuilder.last().appendln("                    final %{com.prilavia.lang.XStringDeserializer} s = val." + fieldGetterMethodName(field) + "();");
                            // A string block field is only copied when the first character of its
                            // deserializer is not NUL. An all-NUL fixed slot is treated as "not
                            // set", so the Pojo's string is left in its cleared state instead of
                            // being given an empty value.
                            codeBuilder.last().appendln("                    if (s.iterator().next() != (char)0) {");
                            codeBuilder.last().appendln("                        " + fieldSetterFromMethodName(field) + "(s);");
                            codeBuilder.last().appendln("                    }");
                            codeBuilder.last().appendln("                }");
                            break;
                        case Currency:
                        case UUID:
                            // ignore uuid/currency primitives
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                }
                else if (fieldType instanceof AdmEnumeration) {
                    codeBuilder.last().appendln("                " + fieldSetterMethodName(field) + "(val." + fieldGetterMethodName(field) + "());");
                }
                else throw new IllegalStateException("block fields cannot be variable length");
            }
            codeBuilder.last().appendln("            }");
        }
        
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            // Collections and non-embedded entities get no deserialization callback here. The same
            // skip appears in clear and serialize, so those three loops always cover the same set
            // of fields.
            if (fieldType instanceof AdmCollection || (fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded())) continue;
            if (fieldType instanceof AdmPrimitive) {
                AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
                switch (primitiveType) {
                    case Boolean:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final boolean val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Byte:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final byte val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Char:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final char val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Short:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final short val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Integer:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final int val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Long:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final long val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Float:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final float val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Double:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final double val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    // A Date is carried as a long value, both in this callback and in clear, where
                    // it is reset to 0.
                    case Date:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final long val) {");
                        codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case String:
                        codeBuilder.last().appendln("            @Override");
                        codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XStringDeserializer} val) {");
                        codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Currency:
                    case UUID:
                        // ignore uuid/currency primitives
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                }
            }
            else if (fieldType instanceof AdmArray) {
                if (fieldType instanceof AdmPrimitiveArray) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)fieldType).getType();
                    switch (primitiveType) {
                        case Boolean:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XBooleanSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Byte:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XByteSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Char:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XCharSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Short:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XShortSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Integer:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XIntSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Long:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XLongSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Float:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XFloatSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Double:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XDoubleSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Date:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XDateSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case String:
                            codeBuilder.last().appendln("            @Override");
                            codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final %{com.prilavia.lang.XStringSequence} val) {");
                            codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Currency:
                        case UUID:
                            // ignore uuid/currency primitives
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                }
                else if (fieldType instanceof AdmEntityArray) {
                    codeBuilder.last().appendln("            @Override");
                    codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + ((AdmEntityArray)fieldType).getType().getTemplatedJavaTypeName() + ".Deserializer val) {");
                    // Entity array elements are appended one at a time through the field's adder.
                    // Other fields are replaced through a setter.
                    codeBuilder.last().appendln("               " + fieldAdderToMethodName(field) + "From(val);");
                    codeBuilder.last().appendln("            }");
                }
                else if (fieldType instanceof AdmEnumerationArray) {
                    codeBuilder.last().appendln("            @Override");
                    codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + fieldDeserializerClassName(field) + " val) {");
                    codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                    codeBuilder.last().appendln("            }");
                }
            }
            else if (fieldType instanceof AdmEnumeration) {
                codeBuilder.last().appendln("            @Override");
                codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
                codeBuilder.last().appendln("               " + fieldSetterMethodName(field) + "(val);");
                codeBuilder.last().appendln("            }");
            }
            else if (fieldType instanceof AdmEntity) {
                codeBuilder.last().appendln("            @Override");
                codeBuilder.last().appendln("            final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + ".Deserializer val) {");
                codeBuilder.last().appendln("               " + fieldSetterFromMethodName(field) + "(val);");
                codeBuilder.last().appendln("            }");
            }
        }
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        // These are separate bits in _flags, so each value must stay a distinct power of two.
        codeBuilder.last().appendln("        final private static byte FLG_CREATED = (byte)0x01;");
        codeBuilder.last().appendln("        final private static byte FLG_POOLED = (byte)0x02;");
        codeBuilder.last().appendln("        final private static byte FLG_PRIVATE = (byte)0x04;");
        codeBuilder.last().appendln("        final private static byte FLG_ONLY_POJOS = (byte)0x08;");
        codeBuilder.last().appendln("        final private static %{com.prilavia.memory.MemoryStats} _memstats = %{com.prilavia.memory.MemoryStats}.getInstance();");
        // The bitmask array holds one bit per field across all fields, so its length is the field
        // count divided by 64, rounded up. For example, 64 fields need 1 long, 65 need 2, and 130
        // need 3. This formula must stay identical to the bitMaskCount computation in the clear
        // method, or clear will zero too few or too many slots.
        codeBuilder.last().appendln("        final private long[] _fieldBitmask = new long[" + (allfields.size() % 64 == 0 ? allfields.size() / 64 : allfields.size() / 64 + 1) + "];");
        codeBuilder.last().appendln("        final private DeserializationCallback _deserializationCallback = new DeserializationCallback();");
        codeBuilder.last().appendln("        private %{com.prilavia.util.UtlPool}<Pojo> _pool;");
        codeBuilder.last().appendln("        private int _serializedLength;");
        codeBuilder.last().appendln("        private boolean _initialized;");
        codeBuilder.last().appendln("        private boolean _readonly;");
        codeBuilder.last().appendln("        private boolean _dirty;");
        codeBuilder.last().appendln("        private byte _flags;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        Pojo() {");
        codeBuilder.last().appendln("            setCreated();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public static Pojo create(final boolean pvt) {");
        // The pool supplies the Pojo instance. A private Pojo is not reported to memory stats. For
        // a shared one, the last argument tells stats whether the instance was reused, because it
        // lost FLG_CREATED when it was disposed.
        codeBuilder.last().appendln("            final Pojo pojo = _entityPojoPool.get(null);");
        codeBuilder.last().appendln("            if (pvt) {");
        codeBuilder.last().appendln("                pojo.setPrivate();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                pojo.clearPrivate();");
        codeBuilder.last().appendln("                _memstats.onEntityPojoAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", !pojo.isCreated());");
        codeBuilder.last().appendln("            }");
        // Clearing FLG_POOLED marks the Pojo as in use. The finalizer relies on this flag to tell
        // a leaked pooled instance apart from a disposed one.
        codeBuilder.last().appendln("            return pojo.clearPooled();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public static Pojo create() {");
        codeBuilder.last().appendln("            return create(false);");
        codeBuilder.last().appendln("        }");

        // field block methods
        for (Iterator<AdmFieldBlock> blockIterator = blocks.values().iterator(); blockIterator.hasNext();) {
            AdmFieldBlock block = blockIterator.next();
            writeUserFieldBlockPojoMethods(entity, block, codeBuilder);
        }
        
        // field methods
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmPrimitive) {
                writeUserPrimitiveFieldPojoMethods(entity, field, codeBuilder);
            }
            else if (fieldType instanceof AdmArray) {
                if (fieldType instanceof AdmPrimitiveArray) {
                    writeUserPrimitiveArrayFieldPojoMethods(entity, field, codeBuilder);
                }
                else if (fieldType instanceof AdmEntityArray) {
                    writeUserEntityArrayFieldPojoMethods(entity, field, codeBuilder);
                }
                else if (fieldType instanceof AdmEnumerationArray) {
                    writeUserEnumerationArrayFieldPojoMethods(entity, field, codeBuilder);
                }
            }
            else if (fieldType instanceof AdmEnumeration) {
                writeUserEnumerationFieldPojoMethods(entity, field, codeBuilder);
            }
            else if (fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
                writeUserEntityFieldPojoMethods(entity, field, codeBuilder);
            }
        }

        // clear method
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public void clear(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("            _readonly = false;");
        for (Iterator<AdmFieldBlock> blockIterator = blocks.values().iterator(); blockIterator.hasNext();) {
            AdmFieldBlock block = blockIterator.next();
            codeBuilder.last().appendln("            " + fieldBlockClearerMethodName(block) + "();");
        }    
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmCollection || (fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded())) {
                continue;
            }
            if( fieldType instanceof AdmEntity ) {
                codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(freeBackingStorage);");
            }
            else if (fieldType instanceof AdmArray) {
                if (fieldType instanceof AdmPrimitiveArray) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)fieldType).getType();
                    // Currency and UUID arrays have no clear code, which matches how the
                    // deserialize and serialize paths ignore them.
                    if (primitiveType == AdmPrimitive.Type.Currency || primitiveType == AdmPrimitive.Type.UUID) {
                        continue;
                    }
                    codeBuilder.last().appendln("            if (freeBackingStorage) {");
                    codeBuilder.last().appendln("                " + fieldClearerMethodName(field) + "(true);");
                    codeBuilder.last().appendln("            }");
                    codeBuilder.last().appendln("            else {");
                    // If the backing storage is kept, only the serialized length is reset to 0.
                    // The array's storage is reused on the next fill, and the serialize step skips
                    // it while the length is 0.
                    codeBuilder.last().appendln("                " + fieldValueVarName(field) + "SerializedLen = 0;");
                    codeBuilder.last().appendln("            }");
                }
                else if (fieldType instanceof AdmEntityArray) {
                    codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "(freeBackingStorage);");
                }
                else if (fieldType instanceof AdmEnumerationArray) {
                    codeBuilder.last().appendln("            if (freeBackingStorage) {");
                    codeBuilder.last().appendln("                " + fieldClearerMethodName(field) + "(true);");
                    codeBuilder.last().appendln("            }");
                    codeBuilder.last().appendln("            else {");
                    codeBuilder.last().appendln("                " + fieldValueVarName(field) + "SerializedLen = 0;");
                    codeBuilder.last().appendln("            }");
                }
            }
            else if (fieldType instanceof AdmPrimitive) {
                if (((AdmPrimitive)fieldType).getType() == AdmPrimitive.Type.Date) {
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = 0;");
                }
                else if (((AdmPrimitive)fieldType).getType() == AdmPrimitive.Type.String) {
                    // A string field is only cleared when backing storage is being freed.
                    // Otherwise its value stays in place and is hidden by the zeroed field
                    // bitmask.
                    codeBuilder.last().appendln("            if (freeBackingStorage) {");        
                    codeBuilder.last().appendln("                " + fieldClearerMethodName(field) + "(true);");
                    codeBuilder.last().appendln("            }");
                }
                else if (((AdmPrimitive)fieldType).getType() != AdmPrimitive.Type.Currency && ((AdmPrimitive)fieldType).getType() != AdmPrimitive.Type.UUID) {
                    codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = " + ((AdmPrimitive)fieldType).getDefaultValueLiteral() + ";");
                }
            }
            else if (fieldType instanceof AdmEnumeration) {
                codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = null;");
            }    
            else {
                codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
            }    
        }
        // This count must match the _fieldBitmask length emitted for the Pojo. The generator
        // writes one "_fieldBitmask[i] = 0" line per slot rather than a loop, so the emitted clear
        // has no loop overhead. With 0 fields the count is 0, and no lines are written.
        int bitMaskCount = allfields.size() % 64 == 0 ? allfields.size() / 64 : allfields.size() / 64 + 1;
        for (int i = 0; i < bitMaskCount; i++) {
            codeBuilder.last().appendln("            _fieldBitmask[" + i +"] = 0;");
        }
        codeBuilder.last().appendln("            _serializedLength = 0;");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void clear() {");
        codeBuilder.last().appendln("            clear(_freeBackingStorageOnClear);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final private Pojo setCreated() {");
        codeBuilder.last().appendln("            _flags |= FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isCreated() {");
        codeBuilder.last().appendln("            return (_flags & FLG_CREATED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo clearCreated() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_CREATED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo setPooled() {");
        codeBuilder.last().appendln("            _flags |= FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPooled() {");
        codeBuilder.last().appendln("            return (_flags & FLG_POOLED) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo clearPooled() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_POOLED;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo setPrivate() {");
        codeBuilder.last().appendln("            _flags |= FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isPrivate() {");
        codeBuilder.last().appendln("            return (_flags & FLG_PRIVATE) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo clearPrivate() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_PRIVATE;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo setOnlyPojos() {");
        codeBuilder.last().appendln("            _flags |= FLG_ONLY_POJOS;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private boolean isOnlyPojos() {");
        codeBuilder.last().appendln("            return (_flags & FLG_ONLY_POJOS) != 0;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final private Pojo clearOnlyPojos() {");
        codeBuilder.last().appendln("            _flags &= ~FLG_ONLY_POJOS;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void setAsReadOnly() {");
        codeBuilder.last().appendln("            _readonly = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean isInitialized() {");
        codeBuilder.last().appendln("            return _initialized;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void setInitialized() {");
        codeBuilder.last().appendln("            _initialized = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void clearDirty() {");
        codeBuilder.last().appendln("            _dirty = false;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public void forceDirty() {");
        codeBuilder.last().appendln("            _dirty = true;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public boolean isDirty() {");
        codeBuilder.last().appendln("            return _dirty;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public int getSerializedLength() {");
        // The length starts from _serializedLength. Then each embedded entity and entity array
        // element adds its own length, because those are not folded into that counter.
        codeBuilder.last().appendln("            int len = _serializedLength;");
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if( fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
                codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                // An embedded entity adds 6 bytes plus either its live Pojo length (if that Pojo
                // is dirty) or its cached serialized buffer length. This mirrors the choice made
                // in serialize, so the reported length matches what is written. For example, a
                // clean child with a 40-byte buffer adds 46.
                codeBuilder.last().appendln("                len += (" + fieldValueVarName(field) +".hasDirtyPojo() ? (6 + " + fieldValueVarName(field) + ".pojo().getSerializedLength()) : (6 + " + fieldValueVarName(field) + ".getSerializedBufferLength()));");
                codeBuilder.last().appendln("            }");
            }
            else if( fieldType instanceof AdmEntityArray) {
                String entityName = ((AdmEntityArray)fieldType).getType().getTemplatedJavaTypeName();
                String entityIteratorVarName = toFirstLetterLowercase(field.getName()) + "Iterator";
                codeBuilder.last().appendln("            final %{com.prilavia.lang.XIterator}<" + entityName + "> " + entityIteratorVarName + " = " + fieldGetterMethodName(field) + "Iterator();");
                codeBuilder.last().appendln("            while (" + entityIteratorVarName + ".hasNext()) {");
                codeBuilder.last().appendln("                final " + entityName + " val = " + entityIteratorVarName + ".next();");
                // Each array element costs 6 bytes plus its body, using the same
                // dirty-Pojo-or-buffer rule as a single embedded entity.
                codeBuilder.last().appendln("                len += val.hasDirtyPojo() ? (6 + val.pojo().getSerializedLength()) : (6 + val.getSerializedBufferLength());" );
                codeBuilder.last().appendln("            }");
            }
        }
        codeBuilder.last().appendln("            return len;");
        codeBuilder.last().appendln("        }");
        
        codeBuilder.last().appendln("        final public int serialize(final Serializer serializer) {");
        codeBuilder.last().appendln("            if (!serializer.isInitialized()) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"serializer not initialized\");");
        codeBuilder.last().appendln("            }");
        
        // block serialization
        for (Iterator<AdmFieldBlock> blockIterator = blocks.values().iterator(); blockIterator.hasNext();) {
            AdmFieldBlock block = blockIterator.next();
            codeBuilder.last().appendln("            if (" + fieldBlockCheckerMethodName(block) + "()) {");
            codeBuilder.last().appendln("                final " + fieldBlockSerializerClassName(block) + " block" + block.id() + "Serializer = serializer." + fieldBlockSerializerMethodName(block) + "();");
            for (Iterator<AdmField> fieldIterator = block.fields().iterator(); fieldIterator.hasNext();) {
                AdmField field = fieldIterator.next();
                AdmType fieldType = field.getType();
                if (fieldType instanceof AdmPrimitive) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
                    switch (primitiveType) {
                        case Boolean:
                        case Byte:
                        case Char:
                        case Short:
                        case Integer:
                        case Long:
                        case Float:
                        case Double:
                        case Date:
                        case String:
                            codeBuilder.last().appendln("                block" + block.id() + "Serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                            break;
                        case Currency:
                        case UUID:
                            // ignore uuid/currency primitives
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                }
                else if (fieldType instanceof AdmEnumeration) {
                    codeBuilder.last().appendln("                block" + block.id() + "Serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                }
                else throw new IllegalStateException("block fields cannot be variable length");
            }
            codeBuilder.last().appendln("            }");
        }
        
        // non-block serialization
        for (Iterator<AdmField> fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            if (fieldType instanceof AdmCollection || (fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded())) {
                continue;
            }
            if (fieldType instanceof AdmPrimitive) {
                AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
                switch (primitiveType) {
                    case Boolean:
                    case Byte:
                    case Char:
                    case Short:
                    case Integer:
                    case Long:
                    case Float:
                    case Double:
                    case Date:
                    codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                    codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                    codeBuilder.last().appendln("            }");
                    break;
                    case String:
                        codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                        codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                        codeBuilder.last().appendln("            }");
                        break;
                    case Currency:
                    case UUID:
                        // ignore uuid/currency primitives
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                }
            }
            else if (fieldType instanceof AdmArray) {
                if (fieldType instanceof AdmPrimitiveArray) {
                    AdmPrimitive.Type primitiveType = ((AdmPrimitiveArray)fieldType).getType();
                    switch (primitiveType) {
                        case Boolean:
                        case Byte:
                        case Char:
                        case Short:
                        case Integer:
                        case Long:
                        case Float:
                        case Double:
                        case Date:
                        case String:
                            // Primitive arrays are kept in a serialized form. They are only
                            // written when that form is non-empty, so an empty array emits
                            // nothing.
                            codeBuilder.last().appendln("            if (" + fieldValueVarName(field) +"SerializedLen > 0) {");
                            codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
                            codeBuilder.last().appendln("            }");
                            break;
                        case Currency:
                        case UUID:
                            // ignore uuid/currency primitives
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
                    }
                }
                else if (fieldType instanceof AdmEntityArray) {
                    AdmEntity type = ((AdmEntityArray)fieldType).getType();
                    String entityName = type.getTemplatedJavaTypeName();
                    String entityIteratorVarName = toFirstLetterLowercase(field.getName()) + "Iterator";
                    codeBuilder.last().appendln("            final %{com.prilavia.lang.XIterator}<" + entityName + "> " + entityIteratorVarName + " = " + fieldGetterMethodName(field) + "Iterator();");
                    codeBuilder.last().appendln("            while (" + entityIteratorVarName + ".hasNext()) {");
                    codeBuilder.last().appendln("                final " + entityName + " val = "+entityIteratorVarName+".next();");
                    // A dirty element is serialized from its Pojo so that unsaved changes are
                    // written. A clean element has its existing serialized bytes copied as-is.
                    codeBuilder.last().appendln("                if (val.hasDirtyPojo()) {");
                    codeBuilder.last().appendln("                    val.pojo().serialize(serializer." + fieldSerializerMethodName(field) + "());");
                    codeBuilder.last().appendln("                }");
                    codeBuilder.last().appendln("                else {");
                    // When an entity is backed by an IO buffer, its native address is passed
                    // instead of a byte array. A null buffer is passed as address 0 together with
                    // the buffer length.
                    if(useIOBufferAsBackingStorage(type)) {
                        codeBuilder.last().appendln("                    serializer." + fieldSerializerMethodName(field) + "(val.getSerializedBuffer() != null ? val.getSerializedBuffer().getNativeAddress() : 0l, 0, val.getSerializedBufferLength());");
                    }
                    else {
                        codeBuilder.last().appendln("                    serializer." + fieldSerializerMethodName(field) + "(val.getSerializedBuffer(), 0, val.getSerializedBufferLength());");
                    }
                    codeBuilder.last().appendln("                }");
                    codeBuilder.last().appendln("            }");
                }
                else if (fieldType instanceof AdmEnumerationArray) {
                    codeBuilder.last().appendln("            if (" + fieldValueVarName(field) +"SerializedLen > 0) {");
                    codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + "Serialized, 0, " + fieldValueVarName(field) + "SerializedLen);");
                    codeBuilder.last().appendln("            }");
                }
            }
            else if (fieldType instanceof AdmEnumeration) {
                codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                codeBuilder.last().appendln("                serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ");");
                codeBuilder.last().appendln("            }");
            }    
            else if( fieldType instanceof AdmEntity ) {
                codeBuilder.last().appendln("            if (" + fieldCheckerMethodName(field) +"()) {");
                codeBuilder.last().appendln("                if (" + fieldValueVarName(field) + ".hasDirtyPojo()) {");
                codeBuilder.last().appendln("                    " + fieldValueVarName(field) + ".pojo().serialize(serializer." + fieldSerializerMethodName(field) + "());");
                codeBuilder.last().appendln("                }");
                codeBuilder.last().appendln("                else {");
                if(useIOBufferAsBackingStorage((AdmEntity)fieldType)) {
                    codeBuilder.last().appendln("                    serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ".getSerializedBuffer() != null ? " + fieldValueVarName(field) + ".getSerializedBuffer().getNativeAddress() : 0l, 0, " + fieldValueVarName(field) + ".getSerializedBufferLength());");
                }
                else {
                    codeBuilder.last().appendln("                    serializer." + fieldSerializerMethodName(field) + "(" + fieldValueVarName(field) + ".getSerializedBuffer(), 0, " + fieldValueVarName(field) + ".getSerializedBufferLength());");
                }
                codeBuilder.last().appendln("                }");
                codeBuilder.last().appendln("            }");
            }
        }
        codeBuilder.last().appendln("            return serializer.done();");
        codeBuilder.last().appendln("        }");

        codeBuilder.last().appendln("        final public void deserialize(final Deserializer deserializer) {");
        codeBuilder.last().appendln("            if (!deserializer.isInitialized()) {");
        codeBuilder.last().appendln("                throw new IllegalArgumentException(\"deserializer not initialized\");");
        codeBuilder.last().appendln("            }");
        // The Pojo is cleared before the callbacks run, so fields absent from the input do not
        // keep values from a previous use.
        codeBuilder.last().appendln("            clear();");
        codeBuilder.last().appendln("            deserializer.run(_deserializationCallback);");
        // _initialized is set only after deserializer.run returns. If a callback throws, the Pojo
        // is left not initialized.
        codeBuilder.last().appendln("            _initialized = true;");
        codeBuilder.last().appendln("        }");
        
        codeBuilder.last().appendln("        final public Pojo reset(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("            clear(freeBackingStorage);");
        // Reset differs from clear in that it also drops the initialized and dirty flags. Clear
        // leaves the Pojo dirty.
        codeBuilder.last().appendln("            _initialized = _dirty = false;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final public Pojo reset() {");
        codeBuilder.last().appendln("            return reset(_conserveMemory);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public Pojo init() {");
        // The pool calls init when it hands out an item, so every Pojo taken from the pool starts
        // reset.
        codeBuilder.last().appendln("            return reset();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public Pojo setPool(final %{com.prilavia.util.UtlPool}<Pojo> pool) {");
        codeBuilder.last().appendln("            _pool = pool;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        @Override");
        codeBuilder.last().appendln("        final public %{com.prilavia.util.UtlPool}<Pojo> getPool() {");
        codeBuilder.last().appendln("            return _pool;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        final void dispose() {");
        // Dropping FLG_CREATED lets the next create report this instance as reused. A Pojo with no
        // pool is only flagged, not recycled.
        codeBuilder.last().appendln("            clearCreated();");
        codeBuilder.last().appendln("            if (_pool != null) {");
        codeBuilder.last().appendln("                setPooled();");
        codeBuilder.last().appendln("                _pool.put(this);");
        // Only shared Pojos are counted as disposed, which matches create, where only shared Pojos
        // are counted as allocated.
        codeBuilder.last().appendln("                if (!isPrivate()) _memstats.onEntityPojoDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", true);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        // A finalizer is emitted only for entities chosen by generateFinalizerMethods.
        if (generateFinalizerMethods(entity)) {
            codeBuilder.last().appendln("        @Override");
            codeBuilder.last().appendln("        final public void finalize() {");
            codeBuilder.last().appendln("            if (!isPrivate()) {");
            // If a shared Pojo is collected while it is still flagged pooled, it is reported as
            // leaked. Otherwise it is counted as disposed without having gone back to a pool.
            codeBuilder.last().appendln("                if (isPooled()) {");
            codeBuilder.last().appendln("                    _memstats.onEntityPojoLeaked(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("                else {");
            codeBuilder.last().appendln("                    _memstats.onEntityPojoDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", false);");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        codeBuilder.last().appendln("    }");


    }



    /**
     * The memory tuning fields are appended to the current segment without starting a new one, so
     * they join whatever segment precedes them.
     */
    private final void writeMemoryTuningVariableDeclarations(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- memory tuning related variables -----");
        codeBuilder.last().appendln(
            "    final private static boolean _conserveMemory = %{com.prilavia.config.Config}.conserveMemory();"
        );
        // The per-class key "nv.tuning.memory.<class>.freeBackingStorageOnClear" takes precedence.
        // The global key is used next, and if neither is set the value falls back to
        // conserveMemory.
        codeBuilder.last().appendln(
            "    final private static boolean _freeBackingStorageOnClear = %{com.prilavia.config.Config}.getValue(\"nv.tuning.memory.\" + " 
            + entity.getName() + ".class.getName() + \".freeBackingStorageOnClear\", %{com.prilavia.config.Config}.getValue(\"nv.tuning.memory.freeBackingStorageOnClear\", _conserveMemory));"
        );
        // Messages and non-embedded state entities each get a storage policy. Embedded entities
        // get none, so generated code for an embedded entity must not refer to _storagePolicy.
        if (entity.isMessage()) {
            codeBuilder.last().appendln(
                "    final private static %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy _storagePolicy = %{com.prilavia.adm.runtime.AdmRuntime}.getDataStoragePolicyForMessages(" 
                + entity.getName() + ".class);"
            );
        } else if (!entity.isEmbedded()) {
            codeBuilder.last().appendln(
                "    final private static %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy _storagePolicy = %{com.prilavia.adm.runtime.AdmRuntime}.getDataStoragePolicyForState(" 
                + entity.getName() + ".class);"
            );
        }
        codeBuilder.last().appendln("    // ----- memory tuning related variables -----");
    }

    private final void writeMemoryStatsVariableDeclarations(final AdmSourceCodeBuilder codeBuilder) {
        // Each memory stats declaration block starts its own code segment.
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    // ----- memory stats variable -----");
        codeBuilder.last().appendln("    final private static %{com.prilavia.memory.MemoryStats} _memstats = %{com.prilavia.memory.MemoryStats}.getInstance();");
        codeBuilder.last().appendln("    // ----- memory stats variable -----");
    }
    
    private final void writePoolingDeclarations(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        // Pool declarations open a new segment. The factories are declared before the pools that
        // reference them, which keeps the static initialization order valid.
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    // ----- pool and pool factories -----");
        codeBuilder.last().appendln(
            "    final private static " + entity.getName() + "PoolFactory _"
                + toFirstLetterLowercase(entity.getName()) + "Factory = new "
                + entity.getName() + "PoolFactory();"
        );
        codeBuilder.last().appendln(
            "    final private static " + entity.getName()
                + "PojoPoolFactory _" + toFirstLetterLowercase(entity.getName())
                + "PojoFactory = new " + entity.getName() + "PojoPoolFactory();"
        );
        codeBuilder.last().appendln(
            "    final private static " + entity.getName()
                + "SerializerPoolFactory _"
                + toFirstLetterLowercase(entity.getName())
                + "SerializerFactory = new " + entity.getName()
                + "SerializerPoolFactory();"
        );
        codeBuilder.last().appendln(
            "    final private static " + entity.getName()
                + "DeserializerPoolFactory _"
                + toFirstLetterLowercase(entity.getName())
                + "DeserializerFactory = new " + entity.getName()
                + "DeserializerPoolFactory();"
        );
        // Each pool is named from the entity name, the factory id and the entity id. For example,
        // entity Foo with factory id 5 and entity id 12 gives "FooQuarkEntity.5.12", so the name
        // is unique per entity across factories. Pools are created threaded, and evicted items go
        // to the entity's receiver class.
        codeBuilder.last().appendln(
            "    final static %{com.prilavia.util.UtlPool}<" + entity.getName()
                + "> _entityPool = %{com.prilavia.util.UtlPool}.<" + entity.getName() + ">create(\"quark.entity\", \""
                + entity.getName() + "QuarkEntity." + entity.getFactory().getId()
                + "." + entity.getId() + "\", _" + toFirstLetterLowercase(entity.getName()) + "Factory, %{com.prilavia.adm.runtime.AdmRuntime}.configurePoolParams(" + entity.getName() + ".class, %{com.prilavia.util.UtlPool}.Params.create().setThreaded(true))).setEvictedItemReceiver(new "
                + entity.getName() + "PoolEvictedItemReceiver());"
        );
        codeBuilder.last().appendln(
            "    final static %{com.prilavia.util.UtlPool}<" + entity.getName()
                + ".Pojo> _entityPojoPool = %{com.prilavia.util.UtlPool}.<"
                + entity.getName() + ".Pojo>create(\"quark.entity.pojo\", \""
                + entity.getName() + "QuarkEntityPojo."
                + entity.getFactory().getId() + "." + entity.getId() + "\", _"
                + toFirstLetterLowercase(entity.getName()) + "PojoFactory, %{com.prilavia.adm.runtime.AdmRuntime}.configurePoolParams(" + entity.getName() + ".Pojo.class, %{com.prilavia.util.UtlPool}.Params.create().setThreaded(true))).setEvictedItemReceiver(new " + entity.getName()
                + "PojoPoolEvictedItemReceiver());"
        );
        codeBuilder.last().appendln(
            "    final static %{com.prilavia.util.UtlPool}<" + entity.getName()
                + ".Serializer> _entitySerializerPool = %{com.prilavia.util.UtlPool}.<"
                + entity.getName() + ".Serializer>create(\"quark.entity.serializer\", \""
                + entity.getName() + "QuarkEntitySerializer."
                + entity.getFactory().getId() + "." + entity.getId() + "\", _"
                + toFirstLetterLowercase(entity.getName()) + "SerializerFactory, %{com.prilavia.adm.runtime.AdmRuntime}.configurePoolParams(" + entity.getName() + ".Serializer.class, %{com.prilavia.util.UtlPool}.Params.create().setThreaded(true))).setEvictedItemReceiver(new " + entity.getName()
                + "SerializerPoolEvictedItemReceiver());"
        );
        codeBuilder.last().appendln(
            "    final static %{com.prilavia.util.UtlPool}<" + entity.getName()
                + ".Deserializer> _entityDeserializerPool = %{com.prilavia.util.UtlPool}.<"
                + entity.getName() + ".Deserializer>create(\"quark.entity.deserializer\", \""
                + entity.getName() + "QuarkEntityDeserializer."
                + entity.getFactory().getId() + "." + entity.getId() + "\", _"
                + toFirstLetterLowercase(entity.getName()) + "DeserializerFactory, %{com.prilavia.adm.runtime.AdmRuntime}.configurePoolParams(" + entity.getName() + ".Deserializer.class, %{com.prilavia.util.UtlPool}.Params.create().setThreaded(true))).setEvictedItemReceiver(new " + entity.getName()
                + "DeserializerPoolEvictedItemReceiver());"
        );
        // Only embedded entities carry an ownership count, and it starts at 1 for the creator.
        if (entity.isEmbedded()) {
            codeBuilder.last().appendln(
                "    final private %{java.util.concurrent.atomic.AtomicInteger} _ownershipCount = new %{java.util.concurrent.atomic.AtomicInteger}(1);"
            );
        }
        codeBuilder.last().appendln(
            "    private %{com.prilavia.util.UtlPool}<" + entity.getName() + "> _pool;"
        );
        codeBuilder.last().appendln("    // ----- pool and pool factories -----");
    }
     
    private final void writeBackingBufferDeclaration(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- backing buffer -----");  
        // The chosen storage decides the buffer fields. The IOBuffer form tracks capacity inside
        // the buffer, while the raw memory form keeps a long handle and its own capacity field.
        if (useIOBufferAsBackingStorage(entity)) {
            codeBuilder.last().appendln(
                "    private %{com.prilavia.io.IOBuffer} _serializedBuffer;"
            );
            codeBuilder.last().appendln(
                "    private int _serializedBufferLength;"
            );
        } else {
            codeBuilder.last().appendln("    private long _serializedBuffer;");
            codeBuilder.last().appendln("    private int _serializedBufferLength;");
            codeBuilder.last().appendln("    private int _serializedBufferCapacity;");        
        }
        codeBuilder.last().appendln("    // ----- backing buffer -----");  
    }
    
    /**
     * Per-instance serializer, deserializer and POJO slots are emitted for every entity.
     */
    private final void writeSerializerDeserializerPojoDeclaration(
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- serializer/deserializer, POJO -----");
        codeBuilder.last().appendln("    private Serializer _serializer;");
        codeBuilder.last().appendln("    private Deserializer _deserializer;");
        codeBuilder.last().appendln("    private Pojo _pojo;");
        codeBuilder.last().appendln("    // ----- serializer/deserializer, POJO -----");
	}

    protected final void writeCreatedFieldDeclaration(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
		codeBuilder.last().appendln("    // ----- created field -----");
		codeBuilder.last().appendln("    private boolean created;");
		codeBuilder.last().appendln("    // ----- created field -----");
	}

    private final void writeEmptyEntityArrayDeclaration(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
	    codeBuilder.last().appendln("    // ----- empty entity array -----");
	    // A shared zero-length array, so generated code can return an empty result without
	    // allocating.
	    codeBuilder.last().appendln("    final public static " + entity.getName() + "[] EMPTY_ARRAY = new " + entity.getName() + "[0];");
	    codeBuilder.last().appendln("    // ----- empty entity array -----");
	}

    private final void writeChildrenNodeVariableDeclaration(
        final AdmEntity entity,
        final List<AdmField> fields,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- children variables -----");
        
        Iterator<AdmField> fieldIterator = fields.iterator();
        while (fieldIterator.hasNext()) {
            AdmField field = fieldIterator.next();
            AdmType fieldType = field.getType();
            
            // A child field is generated for entity-typed fields only when neither the parent nor
            // the child is embedded. Collection-typed fields always get one, and all other field
            // types are skipped.
            if (
                (fieldType instanceof AdmEntity
                    && !entity.isEmbedded()
                    && !((AdmEntity)fieldType).isEmbedded())
                 || fieldType instanceof AdmCollection) {
                codeBuilder.last().appendln(
                    "    private " + fieldType.getTemplatedJavaTypeName()
                        + " "
                        + fieldValueVarName(field) + ";");
            }
        }
        
        codeBuilder.last().appendln("    // ----- children variables -----");
    }

    /**
     * A collection's constructor always passes its transactional flag and records the allocation
     * as EntityType.Collection, never as a reuse.
     */
    private final void writeConstructors(
        final AdmCollection collection,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    // ----- constructors -----");
        codeBuilder.last().appendln("    "  + collection.getName() + "(final %{com.eaio.uuid.UUID} id) {");
        codeBuilder.last().appendln("        super(" + collection.getFactory().getName() + ".OFID,");
        codeBuilder.last().appendln("              " + collection.getFactory().getName() + ".VFID,");
        codeBuilder.last().appendln("              " + collection.getFactory().getName() + ".ID_" + collection.getName() + ",");
        codeBuilder.last().appendln("              id,");
        codeBuilder.last().appendln("              " + collection.isTransactional() + ");");
        codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + collection.getFullName() + ".class, MemoryStats.EntityType.Collection, false);");        
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    public static " + collection.getName() + " create() {return " + collection.getFactory().getName() + ".create" + collection.getName() + "();}");
        codeBuilder.last().appendln("    // ----- constructors -----");
    }
    
    private final void writeConstructors(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- constructors -----");
        // Embedded entities come from the pool instead of the factory. The no-arg constructor sets
        // created, so a pooled instance still has created true. The allocation stat therefore
        // reports reuse as !entity.created.
        if (entity.isEmbedded()) {
            codeBuilder.newCodeSegment();
            codeBuilder.last().appendln("    "  + entity.getName() + "() {");
            codeBuilder.last().appendln("        created = true;");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    public static " + entity.getName() + " create() {");
            codeBuilder.last().appendln("        final " + entity.getName() + " entity = _entityPool.get(null);");
            codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType.EmbeddedEntity, !entity.created);");        
            codeBuilder.last().appendln("        return entity;");
            codeBuilder.last().appendln("    }");
        } else if (entity.isRoot()) {
            codeBuilder.newCodeSegment();
            codeBuilder.last().appendln("    "  + entity.getName() + "(final %{com.eaio.uuid.UUID} id) {");
            codeBuilder.last().appendln("        super(" + entity.getFactory().getName() + ".OFID,");
            codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".VFID,");
            codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".ID_" + entity.getName() + ",");
            codeBuilder.last().appendln("              id,");
            codeBuilder.last().appendln("              " + entity.isTransactional() + ",");
            // Root entities pass an extra trailing -1 to the superclass constructor, which the
            // other entity kinds do not.
            codeBuilder.last().appendln("              -1);");
            // A root entity records an allocation only when it is a message, and then as
            // EntityType.Entity. A non-message root records no allocation here.
            if (entity.isMessage()) {
                codeBuilder.last().appendln("        setMessageReflector(this);");
                codeBuilder.last().appendln("        setMessage(ENCODING_TYPE_QUARK, this);");
                codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType.Entity, false);");        
            }
            codeBuilder.last().appendln("    }");
            // The grid argument is passed on to the factory. Root entities have no no-arg create.
            codeBuilder.last().appendln("    public static " + entity.getName() + " create(final int grid) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "(grid);}");
            codeBuilder.last().appendln("    public static " + entity.getName() + " create(final int grid, final %{com.eaio.uuid.UUID} id) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "(grid, id);}");
        } else {
            codeBuilder.newCodeSegment();
            codeBuilder.last().appendln("    "  + entity.getName() + "(final %{com.eaio.uuid.UUID} id) {");
            codeBuilder.last().appendln("        super(" + entity.getFactory().getName() + ".OFID,");
            codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".VFID,");
            codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".ID_" + entity.getName() + ",");
            codeBuilder.last().appendln("              id,");
            codeBuilder.last().appendln("              " + entity.isTransactional() + ");");
            if (entity.isMessage()) {
                codeBuilder.last().appendln("        setMessageReflector(this);");
                codeBuilder.last().appendln("        setMessage(ENCODING_TYPE_QUARK, this);");
                codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType.Message, false);");
            } else {
                codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType.Entity, false);");
            }
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    public static " + entity.getName() + " create() {return " + entity.getFactory().getName() + ".create" + entity.getName() + "();}");
            codeBuilder.last().appendln("    public static " + entity.getName() + " create(final %{com.eaio.uuid.UUID} id) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "(id);}");
        }
        codeBuilder.last().appendln("    // ----- constructors -----");
    } 
    
    private final void writeGlobalTypeAccessorMethods(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    // ----- global type acccesor methods -----");
        codeBuilder.last().appendln("    final public static %{com.prilavia.lang.XString} getGlobalTypeString() {");
        // The type string is two hex numbers joined by a dash. The first is the negated VFID and
        // the second is the entity type id. For example, VFID -3 and ID 10 give "3-a".
        codeBuilder.last().appendln("        return %{com.prilavia.lang.XString}.create(Integer.toHexString(" + entity.getFactory().getName() + ".VFID * -1) + \"-\" + Integer.toHexString(" + entity.getFactory().getName() + ".ID_" + entity.getName() +"));");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    // ----- global type accesor methods -----");
    }
    
    private final void writeBufferAccessorMethods(
        final AdmEntity entity,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.newCodeSegment();
        if (useIOBufferAsBackingStorage(entity)) {
            codeBuilder.last().appendln("    final private %{com.prilavia.io.IOBuffer} serializedBuffer(final int len) {");
            codeBuilder.last().appendln("        final %{com.prilavia.io.IOBuffer} oldBuffer = _serializedBuffer;");
            // A missing buffer counts as capacity 0, so the first call always passes the growth
            // check and records an allocation without a disposal.
            codeBuilder.last().appendln("        final int oldCapacity = oldBuffer != null ? oldBuffer.getCapacity() : 0;");
            codeBuilder.last().appendln("        _serializedBuffer = %{com.prilavia.io.IOBuffer}.ensureCapacity(_serializedBuffer, len, false);");
            codeBuilder.last().appendln("        final int newCapacity = _serializedBuffer.getCapacity();");
            // Stats follow the buffer's capacity, not the requested length. If ensureCapacity
            // keeps the existing buffer, nothing is recorded; if it replaces the buffer, the old
            // capacity is reported as disposed and the new one as allocated.
            codeBuilder.last().appendln("        if (newCapacity > oldCapacity) {");
            codeBuilder.last().appendln("            if (oldBuffer != null) _memstats.onEntityDataDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", oldCapacity, true);");
            codeBuilder.last().appendln("            _memstats.onEntityDataAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", newCapacity);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        return _serializedBuffer;");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    final public boolean hasSerializedBuffer() {");
            codeBuilder.last().appendln("        return _serializedBuffer != null;");
            codeBuilder.last().appendln("    }");               
            // @Override is emitted only for non-embedded entities, which means only their base
            // type declares these accessors.
            if (!entity.isEmbedded()) codeBuilder.last().appendln("    @Override");        
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    final public %{com.prilavia.io.IOBuffer} getSerializedBuffer() {");
            codeBuilder.last().appendln("        return _serializedBuffer;");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");        
            codeBuilder.last().appendln("    final public int getSerializedBufferCapacity() {");
            // This returns the buffer's capacity, and 0 when no buffer has been allocated yet.
            codeBuilder.last().appendln("        return hasSerializedBuffer() ? _serializedBuffer.getCapacity() : 0;");
            codeBuilder.last().appendln("    }");           
        } else {
            codeBuilder.last().appendln("    final private long serializedBuffer(final int len) {");
            codeBuilder.last().appendln("        final long oldBuffer = _serializedBuffer;");
            codeBuilder.last().appendln("        final int oldCapacity = _serializedBufferCapacity;");
            // The memory-block path never allocates fewer than 3 bytes: a request for len 0 or 1
            // still yields a 3-byte block, so newCapacity is 3, not len.
            codeBuilder.last().appendln("        final int newCapacity = Math.max(len, 3);");
            codeBuilder.last().appendln("        _serializedBuffer = %{com.prilavia.io.IOBuffer}.ensureMemoryBlockCapacity(_serializedBuffer, _serializedBufferCapacity, newCapacity, false);");
            // Stats are updated only when the block grows. A request at or below the current
            // capacity leaves the block size and the recorded capacity unchanged, so repeated
            // small requests do not add to the allocation counts.
            codeBuilder.last().appendln("        if (newCapacity > oldCapacity) {");
            // The old block is reported as disposed only if one existed. The 0l handle means no
            // block, so the first allocation records a single allocation and no disposal.
            codeBuilder.last().appendln("            if (oldBuffer != 0l) _memstats.onEntityDataDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", oldCapacity, true);");
            codeBuilder.last().appendln("            _memstats.onEntityDataAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", newCapacity);");
            // The capacity field is written only after growth, so it always matches the size
            // passed to ensureMemoryBlockCapacity on the next call.
            codeBuilder.last().appendln("            _serializedBufferCapacity = newCapacity;");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        return _serializedBuffer;");
            codeBuilder.last().appendln("    }");               
            codeBuilder.last().appendln("    final public boolean hasSerializedBuffer() {");
            codeBuilder.last().appendln("        return _serializedBuffer != 0l;");
            codeBuilder.last().appendln("    }");                           
            if (!entity.isEmbedded()) codeBuilder.last().appendln("    @Override");  
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    final public long getSerializedBuffer() {");
            codeBuilder.last().appendln("        return _serializedBuffer;");
            codeBuilder.last().appendln("    }");
            // The memory-block path overrides getSerializedBufferCapacity for non-embedded
            // entities, while the IOBuffer path never marks it @Override.
            if (!entity.isEmbedded()) codeBuilder.last().appendln("    @Override");
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");        
            codeBuilder.last().appendln("    final public int getSerializedBufferCapacity() {");
            codeBuilder.last().appendln("        return _serializedBufferCapacity;");
            codeBuilder.last().appendln("    }");           
        }
        // The length is set by the caller after writing and is kept apart from capacity, so it may
        // be smaller than the allocated size.
        codeBuilder.last().appendln("    final void setSerializedBufferLength(final int val) {");
        codeBuilder.last().appendln("        _serializedBufferLength = val;");
        codeBuilder.last().appendln("    }");
        if (!entity.isEmbedded()) codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    final public int getSerializedBufferLength() {");
        codeBuilder.last().appendln("        return _serializedBufferLength;");
        codeBuilder.last().appendln("    }");       
    }    

	private final void writeSerializerAccessorMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public Serializer serializer(final int length, final boolean autoResizeTargetBuffer) {");
        codeBuilder.last().appendln("        if (_serializer == null) {");
        codeBuilder.last().appendln("            _serializer = Serializer.create();");
        codeBuilder.last().appendln("        }");
        // The buffer is prepared with the requested length before the serializer is initialized
        // over it.
        codeBuilder.last().appendln("        serializedBuffer(length);");
        // Registering this entity as sizer lets the serializer call ensureCapacity when writes
        // exceed the buffer; without it the buffer is not grown.
        codeBuilder.last().appendln("        if (autoResizeTargetBuffer) _serializer.setSizer(this);");
        codeBuilder.last().appendln("        return _serializer.init(this);");
        codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Serializer serializer(final int minimumLength) {");
		codeBuilder.last().appendln("        return serializer(minimumLength, true);");
        codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Serializer serializer() {");
		// The default starting length is 1024 bytes with auto-resize enabled.
		codeBuilder.last().appendln("        return serializer(1024, true);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public long ensureCapacity(final long addr, final int capacity) {");
        if(useIOBufferAsBackingStorage(entity)) {
	        codeBuilder.last().appendln("        if (capacity <= _serializedBuffer.getLength()) return addr;");
	        // Grows geometrically so repeated small growth requests do not reallocate each time;
	        // for example with capacity 1024 and a request for 1500, the new length is max(1500,
	        // 2048) = 2048. If the request already fits the current capacity, only the length is
	        // raised to it.
	        codeBuilder.last().appendln("        final int newLength = capacity <= _serializedBuffer.getCapacity() ? capacity : Math.max(capacity, _serializedBuffer.getCapacity() * 2);");
	        codeBuilder.last().appendln("        return (_serializedBuffer = %{com.prilavia.io.IOBuffer}.ensureCapacity(_serializedBuffer, newLength, true)).getNativeAddress();");
        } else {
	        codeBuilder.last().appendln("        if (capacity <= _serializedBufferCapacity) return addr;");
	        // The first branch of this conditional can never hold here, since the line above
	        // already returned when capacity fits, so the new length is always max(capacity, 2 *
	        // current capacity). For example with 1024 bytes held and 3000 requested, it becomes
	        // 3000; with 2000 requested it becomes 2048.
	        codeBuilder.last().appendln("        final int newLength = capacity <= _serializedBufferCapacity ? capacity : Math.max(capacity, _serializedBufferCapacity * 2);");
	        // The existing block and its old capacity are passed in so the contents can be carried
	        // over to the new block; the capacity field must only be updated after this call,
	        // because the call still needs the old value.
	        codeBuilder.last().appendln("        _serializedBuffer = %{com.prilavia.io.IOBuffer}.ensureMemoryBlockCapacity(_serializedBuffer, _serializedBufferCapacity, newLength, true);");
	        codeBuilder.last().appendln("        _serializedBufferCapacity = newLength;");
	        // The returned address replaces the caller's address, so the serializer keeps writing
	        // into the grown block rather than the old one.
	        codeBuilder.last().appendln("        return _serializedBuffer;");
        }
        codeBuilder.last().appendln("    }");           
	}
		
	private final void writeDeserializerAccessorMethods(final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public Deserializer deserializer(final boolean createBuffer) {");
		// A buffer is created only on request; with none present and none requested, an
		// IllegalStateException is thrown.
		codeBuilder.last().appendln("        if (!hasSerializedBuffer() && createBuffer) {");
		codeBuilder.last().appendln("            serializedBuffer(0);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        if (!hasSerializedBuffer()) {");
		codeBuilder.last().appendln("            throw new IllegalStateException(\"no backing serialized buffer\");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        if (_deserializer == null) {");
		codeBuilder.last().appendln("            _deserializer = Deserializer.create();");
		codeBuilder.last().appendln("        }");
		// The deserializer is reused between calls and re-initialized over the current buffer
		// contents, from offset 0 to the serialized length.
		codeBuilder.last().appendln("        return _deserializer.init(_serializedBuffer, 0, _serializedBufferLength);");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Deserializer deserializer() {");
		codeBuilder.last().appendln("        return deserializer(false);");
		codeBuilder.last().appendln("    }");
	}

	private final void writePojoAccessorMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public boolean hasPojo() {");
		codeBuilder.last().appendln("        return _pojo != null && _pojo.isInitialized();");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public boolean hasDirtyPojo() {");
		codeBuilder.last().appendln("        return hasPojo() && _pojo.isDirty();");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Pojo pojo(final boolean onlyPojos) {");
		codeBuilder.last().appendln("        if (_pojo == null) {");
		
		// non-embedded entities are recorded as dirty unless stored as SerializedAndPojo
		if(!entity.isEmbedded()) {
	        // The first Pojo created for a non-embedded entity is recorded as dirty unless the
	        // policy keeps both serialized and Pojo forms.
	        codeBuilder.last().appendln("            if (_storagePolicy != %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.SerializedAndPojo) {");		
	   		codeBuilder.last().appendln("                recordAsDirty();");
	        codeBuilder.last().appendln("            }");
		}
		
		codeBuilder.last().appendln("            _pojo = Pojo.create();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        if (onlyPojos) {");
		codeBuilder.last().appendln("            _pojo.setOnlyPojos();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        else {");
		codeBuilder.last().appendln("            _pojo.clearOnlyPojos();");
		codeBuilder.last().appendln("        }");
		// An uninitialized Pojo is filled from the buffer when one exists, and is then clean
		// because it matches the buffer; without a buffer it starts empty and initialized.
		codeBuilder.last().appendln("        if (!_pojo.isInitialized()) {");
		codeBuilder.last().appendln("            if (hasSerializedBuffer()) {");
		codeBuilder.last().appendln("                _pojo.deserialize(deserializer());");
		codeBuilder.last().appendln("                _pojo.clearDirty();");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                _pojo.setInitialized();");
		codeBuilder.last().appendln("            }");
		// Embedded entities read their own readOnly field, while others read the one inherited
		// from the superclass.
		if (entity.isEmbedded()) {
			codeBuilder.last().appendln("            if (readOnly) {");
		} else {
			codeBuilder.last().appendln("            if (super.readOnly) {");
		}
		codeBuilder.last().appendln("                _pojo.setAsReadOnly();");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		// Requesting Pojo-only access switches storage to Pojo only, which disposes the
		// serializer, deserializer and buffer.
		codeBuilder.last().appendln("        if (onlyPojos) {");
		codeBuilder.last().appendln("            conserveMemory(%{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        return _pojo;");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public Pojo pojo() {");
		if (entity.isEmbedded()) {
			codeBuilder.last().appendln("        return pojo(false);");
		} else {
			// Non-embedded entities default to Pojo-only access when the storage policy is
			// OnlyPojo or SerializedOrPojo.
			codeBuilder.last().appendln("        return pojo(_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo || _storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.SerializedOrPojo);");
		}
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeBufferSerializerDeserializerPojoAccessorMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    // ----- buffer, serializer, deserializer, Pojo accessor methods -----");
		writeBufferAccessorMethods(entity, codeBuilder);
		writeSerializerAccessorMethod(entity, codeBuilder);
		writeDeserializerAccessorMethods(codeBuilder);
		writePojoAccessorMethods(entity, codeBuilder);
		codeBuilder.last().appendln("    // ----- buffer, serializer, deserializer, Pojo accessor methods -----");
	}
	
	private final void writeBufferDisposerMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		
		if (useIOBufferAsBackingStorage(entity)) {
			codeBuilder.last().appendln("    final public void disposeSerializedBuffer() {");
			codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
			// The capacity is read before dispose, because the memory statistics need it after the
			// buffer is gone.
			codeBuilder.last().appendln("            final int capacity = _serializedBuffer.getCapacity();");
			codeBuilder.last().appendln("            _serializedBuffer.dispose();");
			
	        codeBuilder.last().appendln("            _memstats.onEntityDataDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", capacity, true);");
			
			codeBuilder.last().appendln("            _serializedBuffer = null;");
			codeBuilder.last().appendln("            _serializedBufferLength = 0;");
	        codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
		} else {
			// gcDisposed is passed on negated to the memory statistics, so a release made during
			// collection is reported differently from an explicit one.
			codeBuilder.last().appendln("    final public void disposeSerializedBuffer(final boolean gcDisposed) {");
			codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
			// The native block is freed with the capacity it was allocated with, not the used
			// length.
			codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.freeMemoryBlock(_serializedBuffer, _serializedBufferCapacity);");
			codeBuilder.last().appendln("            _memstats.onEntityDataDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", _serializedBufferCapacity, !gcDisposed);");
	        // The address is reset to 0 so the buffer reads as absent afterwards.
	        codeBuilder.last().appendln("            _serializedBuffer = 0l;");
	        codeBuilder.last().appendln("            _serializedBufferLength = 0;");
	        codeBuilder.last().appendln("            _serializedBufferCapacity = 0;");
	        codeBuilder.last().appendln("        }");
	        codeBuilder.last().appendln("    }");
			codeBuilder.last().appendln("    final public void disposeSerializedBuffer() {");
			codeBuilder.last().appendln("        disposeSerializedBuffer(false);");
	        codeBuilder.last().appendln("    }");
		}
	}
	
	private final void writeSerializerDisposerMethod(final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void disposeSerializer() {");
		codeBuilder.last().appendln("        if (_serializer != null) {");
		codeBuilder.last().appendln("            _serializer.dispose();");
		codeBuilder.last().appendln("            _serializer = null;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
		
	}
	
	private final void writeDeserializerDisposerMethod(final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void disposeDeserializer() {");
		codeBuilder.last().appendln("        if (_deserializer != null) {");
		codeBuilder.last().appendln("            _deserializer.dispose();");
		codeBuilder.last().appendln("            _deserializer = null;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writePojoDisposerMethods(final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void disposePojo(final boolean sync) {");
		// Syncing before disposal keeps Pojo changes in the buffer; without sync they are
		// discarded.
		codeBuilder.last().appendln("        if (sync) sync();");
		codeBuilder.last().appendln("        if (_pojo != null) {");
		codeBuilder.last().appendln("            _pojo.dispose();");
		codeBuilder.last().appendln("            _pojo = null;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void disposePojo() {");
		codeBuilder.last().appendln("        disposePojo(false);");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeConserveMemoryMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final private void conserveMemory(final %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy policy) {");
		codeBuilder.last().appendln("        switch (policy) {");
		codeBuilder.last().appendln("            case OnlySerialized:");
		// Sync first so pending Pojo changes reach the buffer before the Pojo is disposed without
		// syncing.
		codeBuilder.last().appendln("                sync();");
		codeBuilder.last().appendln("                disposeSerializer();");
		codeBuilder.last().appendln("                disposeDeserializer();");
		codeBuilder.last().appendln("                disposePojo(false);");
		codeBuilder.last().appendln("                break;");
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("            case OnlyPojo:");
		codeBuilder.last().appendln("                disposeSerializer();");
		codeBuilder.last().appendln("                disposeDeserializer();");
		// The Pojo must be populated from the buffer before the buffer is disposed below;
		// otherwise the content would be lost.
		codeBuilder.last().appendln("                if (_pojo == null || !_pojo.isInitialized()) pojo(false);");
		codeBuilder.last().appendln("                disposeSerializedBuffer();");
		// Forcing dirty makes the next sync reserialize the Pojo, since there is no longer a
		// buffer holding its state.
		codeBuilder.last().appendln("                _pojo.forceDirty(); // since now out of sync with underlying buffer (no buffer)");
		codeBuilder.last().appendln("                break;");
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("            case SerializedOrPojo:");
		codeBuilder.last().appendln("                disposeSerializer();");
		codeBuilder.last().appendln("                disposeDeserializer();");
		// The buffer is dropped only when an initialized Pojo holds the content; otherwise the
		// buffer stays as the only copy.
		codeBuilder.last().appendln("                if (_pojo != null && _pojo.isInitialized()) {");
		codeBuilder.last().appendln("                    disposeSerializedBuffer();");
		codeBuilder.last().appendln("                    _pojo.forceDirty(); // since now out of sync with underlying buffer (no buffer)");
		codeBuilder.last().appendln("                }");
		codeBuilder.last().appendln("                break;");
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("            default:");
		codeBuilder.last().appendln("                break;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeClearerMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		// disposeMembers releases the Pojo and buffer entirely; otherwise they are reset in place
		// and the buffer length is set to 0 for reuse.
		codeBuilder.last().appendln("    final public void clear(final boolean disposeMembers, final boolean freeBackingStorage) {");
		codeBuilder.last().appendln("        if (_pojo != null) {");
		codeBuilder.last().appendln("            if (disposeMembers) {");
		codeBuilder.last().appendln("                _pojo.clear(freeBackingStorage);");
		codeBuilder.last().appendln("                disposePojo(false);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                _pojo.reset(freeBackingStorage);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		if (useIOBufferAsBackingStorage(entity)) {
			codeBuilder.last().appendln("        if (disposeMembers) {");
			codeBuilder.last().appendln("            disposeSerializedBuffer();");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            _serializedBufferLength = 0;");
			codeBuilder.last().appendln("        }");
		} else {
			// For native blocks, freeBackingStorage alone is enough to free the buffer, unlike the
			// IOBuffer form where only disposeMembers frees it.
			codeBuilder.last().appendln("        if (freeBackingStorage || disposeMembers) {");
			codeBuilder.last().appendln("            disposeSerializedBuffer();");	
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            _serializedBufferLength = 0;");
			codeBuilder.last().appendln("        }");
		}
		
		// Entities contained in a string map also clear their map key, so that a cleared entity
		// carries no stale key.
		for (final AdmCollection.Type collectionType : entity.containedInSet()) {
			switch(collectionType) {
			case StringMap:
				codeBuilder.last().appendln("        clearXStringMapKey(freeBackingStorage);");
				break;
			default:
				break;
			}
		}
		
		codeBuilder.last().appendln("        readOnly = false;");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void clear(final boolean disposeMembers) {");
		codeBuilder.last().appendln("        clear(disposeMembers, _freeBackingStorageOnClear);");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void clear() {");
		codeBuilder.last().appendln("        clear(_conserveMemory, _freeBackingStorageOnClear);");
		codeBuilder.last().appendln("    }");

	}

	private final void writeResetMethods(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void reset(final boolean disposeMembers, final boolean freeBackingStorage) {");
		codeBuilder.last().appendln("        clear(disposeMembers, freeBackingStorage);");
		codeBuilder.last().appendln("        if (disposeMembers) {");
		codeBuilder.last().appendln("            disposeSerializer();");
		codeBuilder.last().appendln("            disposeDeserializer();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void reset(final boolean disposeMembers) {");
		// The conserve-memory setting decides whether backing storage is freed when only disposal
		// is given.
		codeBuilder.last().appendln("        reset(disposeMembers, _conserveMemory);");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void reset() {");
		codeBuilder.last().appendln("        reset(_conserveMemory, _conserveMemory);");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeContentClearerAndMemoryConservationMethods(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    // ----- content clearer and memory conservation methods -----");
		writeBufferDisposerMethod(entity, codeBuilder);
		writeSerializerDisposerMethod(codeBuilder);
		writeDeserializerDisposerMethod(codeBuilder);
		writePojoDisposerMethods(codeBuilder);
		writeConserveMemoryMethod(entity, codeBuilder);
		writeClearerMethods(entity, codeBuilder);
		writeResetMethods(entity, codeBuilder);
		codeBuilder.last().appendln("    // ----- content clearer and memory convervation methods -----");
	}
	
	private final void writeSerializeToRawJsonMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public String serializeToRawJson() {");
		codeBuilder.last().appendln("        final java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();");
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("            " + type.getFactory().getName() + ".mapper.writeValue(baos, this);");
		// The output is decoded as UTF-8. Checked exceptions are wrapped in RuntimeException,
		// while runtime exceptions are rethrown unchanged.
		codeBuilder.last().appendln("            return new String(baos.toByteArray(), \"utf-8\");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        catch (Exception e) {");
		codeBuilder.last().appendln("            if (e instanceof RuntimeException) {");
		codeBuilder.last().appendln("                throw (RuntimeException)e;");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                throw new RuntimeException(e);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeSerializeToByteArrayMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		if(!((AdmEntity) type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public byte[] serializeToByteArray() {");
		// Sync first so the array length and contents reflect pending Pojo changes.
		codeBuilder.last().appendln("        sync();");
		codeBuilder.last().appendln("        final byte[] array = new byte[_serializedBufferLength];");
		codeBuilder.last().appendln("        serializeTo(array, 0);");
		codeBuilder.last().appendln("        return array;");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeSerializeToSerializerMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public int serializeTo(final Serializer serializer) {");
        // Sync first so the serializer receives current content; the return value is the number of
        // bytes copied, which is 0 when there is no buffer.
        codeBuilder.last().appendln("        sync();");
		codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
		if(useIOBufferAsBackingStorage((AdmEntity)type)) {
			codeBuilder.last().appendln("            serializer.putFrom(_serializedBuffer, 0, _serializedBufferLength);");
		} else {
			codeBuilder.last().appendln("            serializer.putFrom(_serializedBuffer, 0, _serializedBufferLength);");
		}
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        return _serializedBufferLength;");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeSyncMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();
		if(!((AdmEntity) type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public void sync() {");
		codeBuilder.last().appendln("        if (hasDirtyPojo()) {");
		// The serializer is requested without auto-resize, sized to exactly the length the Pojo
		// reports; the serialized length written becomes the buffer length. Clearing dirty
		// afterwards marks the buffer as matching the Pojo.
		codeBuilder.last().appendln("            _serializedBufferLength = _pojo.serialize(serializer(_pojo.getSerializedLength(), false));");
		codeBuilder.last().appendln("            _pojo.clearDirty();");
		codeBuilder.last().appendln("        }");
		// With a clean Pojo and no buffer, an empty buffer is created so callers of sync can
		// always rely on a backing buffer existing afterwards.
		codeBuilder.last().appendln("        else if (!hasSerializedBuffer()) {");
		codeBuilder.last().appendln("            serializedBuffer(0);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }"); 
	}



	private final void writeSerializeToByteArrayMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		// Embedded types get no @Override because they do not implement the interface these
		// generated methods override. The same rule holds for every generated method below.
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final byte[] array, final int offset) {");
		// sync() runs first so that _serializedBufferLength and the buffer reflect any pending
		// field changes. Otherwise the size check and the copy would use stale bytes.
		builder.last().appendln("        sync();");

		// Check the remaining room after offset before copying. For example, a 64-byte array at
		// offset 40 leaves 24 bytes, so a 30-byte message is rejected.
		builder.last().appendln("        if (_serializedBufferLength > (array.length - offset)) throw new IllegalArgumentException(\"array too small\");");
		// With no serialized buffer nothing is copied, yet the length is still returned as
		// written. Callers must rely on the return value, not on the array contents.
		builder.last().appendln("        if (hasSerializedBuffer()) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            _serializedBuffer.getTo(0, array, offset, _serializedBufferLength);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.getTo(_serializedBuffer, 0, array, offset, _serializedBufferLength);");
		}
		builder.last().appendln("        }");

		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToByteBufferMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public %{java.nio.ByteBuffer} serializeToByteBuffer() {");
		builder.last().appendln("        sync();");
		// Allocate exactly the serialized length after sync(), so the buffer is full-sized before
		// serializeTo fills it.
		builder.last().appendln("        final %{java.nio.ByteBuffer} buffer = %{java.nio.ByteBuffer}.allocate(_serializedBufferLength);");
		builder.last().appendln("        serializeTo(buffer);");
		builder.last().appendln("        return buffer;");
		builder.last().appendln("    }");

	}

	private final void writeSerializeToByteBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final %{java.nio.ByteBuffer} buffer) {");
		builder.last().appendln("        sync();");
		// Compare against capacity, not limit, because the next step moves the limit to fit the
		// serialized length.
		builder.last().appendln("        if (_serializedBufferLength > (buffer.capacity() - buffer.position())) throw new IllegalArgumentException(\"buffer too small\");");
		// Set the limit to the end of the written region so a reader sees exactly the serialized
		// bytes. For example, position 10 and length 40 give a limit of 50. The position is left
		// unchanged.
		builder.last().appendln("        buffer.limit(buffer.position() + _serializedBufferLength);");
		builder.last().appendln("        if (hasSerializedBuffer()) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            _serializedBuffer.getTo(0, buffer, _serializedBufferLength);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.getTo(_serializedBuffer, 0, buffer, _serializedBufferLength);");
		}
		builder.last().appendln("        }");
		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToIOBufferMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public %{com.prilavia.io.IOBuffer} serializeToIOBuffer(final boolean useNative) {");
		builder.last().appendln("        sync();");
		// The buffer is sized to the length captured after sync(). The useNative flag is not read
		// in the emitted body.
		builder.last().appendln("        final %{com.prilavia.io.IOBuffer} buffer = %{com.prilavia.io.IOBuffer}.create(_serializedBufferLength);");
		builder.last().appendln("        serializeTo(buffer, 0);");
		builder.last().appendln("        return buffer;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToIOBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final %{com.prilavia.io.IOBuffer} buffer, final int offset) {");
		builder.last().appendln("        sync();");
		// Room is measured as the buffer's capacity minus offset, so a fresh buffer needs no length
		// set before serializing.
		builder.last().appendln("        if (_serializedBufferLength > (buffer.getCapacity() - offset)) throw new IllegalArgumentException(\"buffer too small\");");
		builder.last().appendln("        if (hasSerializedBuffer()) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            _serializedBuffer.getTo(0, buffer, offset, _serializedBufferLength);");
		} else {
			// Without IOBuffer backing storage, _serializedBuffer is a raw native address, so the
			// bytes go straight into the target buffer's native memory at the given offset.
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_serializedBuffer, 0, buffer.getNativeAddress(), offset, _serializedBufferLength);");
		}
		builder.last().appendln("        }");
		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToIOElasticBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final %{com.prilavia.io.IOElasticBuffer} buffer, final int offset) {");
		builder.last().appendln("        sync();");

		// Grow the elastic buffer to cover offset plus the serialized length before copying. The
		// IOBuffer overload checks capacity against the backing buffer and would throw if it were
		// still too short.
		builder.last().appendln("        buffer.setLength(offset + _serializedBufferLength);");
		// Offsets on the elastic buffer are relative to its own start, so add its position in the
		// backing buffer. For example, a view at 100 written at offset 8 lands at 108.
		builder.last().appendln("        return serializeTo(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offset);");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToPacketMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public %{com.prilavia.pkt.PktPacket} serializeToPacket() {");
		// The packet is created with the DATA body type. serializeTo then fills its body with the
		// serialized bytes.
		builder.last().appendln("        final PktPacket packet = %{com.prilavia.pkt.PktFactory}.getInstance().createPacket(%{com.prilavia.pkt.types.PktBodyTypesBase}.DATA);");
		builder.last().appendln("        serializeTo(packet);");
		builder.last().appendln("        return packet;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToPacketMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public int serializeTo(final %{com.prilavia.pkt.PktPacket} packet) {");
		builder.last().appendln("        sync();");
		builder.last().appendln("        if (hasSerializedBuffer()) {");

		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			// The packet body reads bytes from the object's serialized buffer starting at 0 for
			// the current length.
			builder.last().appendln("            packet.getBody().deserialize(_serializedBuffer, 0, _serializedBufferLength);");
		} else {
			builder.last().appendln("            packet.getBody().deserialize(_serializedBuffer, 0, _serializedBufferLength);");
		}

		builder.last().appendln("        }");

		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToNativeMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		// addr is a native base address and offset is added to it. No bounds check is emitted, so
		// the caller must guarantee the memory at addr + offset holds the serialized length.
		builder.last().appendln("    final public int serializeTo(final long addr, final int offset) {");
		builder.last().appendln("        sync();");
		builder.last().appendln("        if (hasSerializedBuffer()) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            _serializedBuffer.getTo(0, addr, offset, _serializedBufferLength);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(_serializedBuffer, 0, addr, offset, _serializedBufferLength);");
		}
		builder.last().appendln("        }");
		builder.last().appendln("        return _serializedBufferLength;");
		builder.last().appendln("    }");
	}

	private final void writeSerializeToJsonMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public String serializeToJson() {");
		builder.last().appendln("        return serializeToRawJson();");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromRawJsonMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		// The templated type name is spliced into the generated signature so that the method
		// returns the concrete type for chaining.
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFromRawJson(final String json) {");
		builder.last().appendln("        try {");
		// Jackson's withValueToUpdate fills this instance in place rather than creating a new one.
		// Any checked failure is rethrown unchecked.
		builder.last().appendln("            " + structType.getFactory().getName() + ".mapper.reader().withValueToUpdate(this).readValue(json);");
		if (!((AdmEntity)structType).isEmbedded()) {
			// Non-embedded types with the OnlyPojo storage policy switch to the POJO form right
			// after loading. Every deserialize and wrap method emits this same step last, after
			// the bytes are in place.
			builder.last().appendln("            if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("            return this;");
		builder.last().appendln("        }");
		builder.last().appendln("        catch (Exception e) {");
		builder.last().appendln("            throw new RuntimeException(e);");
		builder.last().appendln("        }");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromDeserializerMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final Deserializer deserializer) {");
		// An uninitialized deserializer is rejected before any state is reset, so the object stays
		// untouched on this error.
		builder.last().appendln("        if (!deserializer.isInitialized()) {");
		builder.last().appendln("            throw new IllegalArgumentException(\"can only deserialize from an initialized deserializer\");");
		builder.last().appendln("        }");
		// Reset any cached POJO first so that its fields cannot outlive the bytes being replaced.
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// The length is zeroed before the copy, so the object reads as empty until the
		// deserializer's length is assigned within the copy expression.
		builder.last().appendln("        _serializedBufferLength = 0;");
		// The length is assigned inside the serializedBuffer(...) argument, so storage of that
		// size is obtained before the deserializer writes into it at position 0.
		builder.last().appendln("        if (deserializer != null) deserializer.getTo(serializedBuffer(_serializedBufferLength = deserializer.getSerializedLength()), 0);");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromEntityMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final " + structType.getTemplatedJavaTypeName() + " val) {");
		// The bytes are copied from the other entity's serialized buffer, so the two objects do
		// not share storage afterward. It is synced first, as copyInto syncs, so changes held
		// only in its pojo are copied too.
		builder.last().appendln("        val.sync();");
		builder.last().appendln("        return deserializeFrom(val.getSerializedBuffer(), 0, val.getSerializedBufferLength());");
		builder.last().appendln("    }");
	}

	private final void writeWrapMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " wrap(final %{com.prilavia.io.IOBuffer} buffer, final int len) {");
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// Release the current serialized storage before pointing at the caller's buffer, so the
		// old storage is not left behind once the reference is replaced.
		builder.last().appendln("        disposeSerializedBuffer();");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			// The object takes the caller's buffer by reference and copies nothing, so later
			// writes to that buffer change what this object holds.
			builder.last().appendln("        _serializedBuffer = buffer;");
		} else {
			// Without IOBuffer backing storage, the object stores only the buffer's native address
			// and length, so the caller must keep that memory valid for as long as the object
			// refers to it.
			builder.last().appendln("        _serializedBuffer = buffer.getNativeAddress();");
		}
		builder.last().appendln("        _serializedBufferLength = len;");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromByteArrayMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFromByteArray(final byte[] array) {");
		// The whole array is read, from 0 to its length.
		builder.last().appendln("        return deserializeFrom(array, 0, array.length);");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromByteArrayMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final byte[] array, final int offset, final int len) {");
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// A null array leaves the object empty with length 0 rather than throwing, and the offset
		// and length are then ignored.
		builder.last().appendln("        _serializedBufferLength = array != null ? len : 0;");
		builder.last().appendln("        if (array != null) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            serializedBuffer(len).putFrom(0, array, offset, len);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(serializedBuffer(len), 0, array, offset, len);");
		}
		builder.last().appendln("        }");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromByteBufferMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFromByteBuffer(final %{java.nio.ByteBuffer} buffer) {");
		builder.last().appendln("        return deserializeFrom(buffer);");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromByteBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final %{java.nio.ByteBuffer} buffer) {");
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// Only the bytes between position and limit are taken. The ByteBuffer's position is passed
		// explicitly, so the copy reads from there.
		builder.last().appendln("        _serializedBufferLength = buffer != null ? buffer.remaining() : 0;");
		builder.last().appendln("        if (buffer != null) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            serializedBuffer(_serializedBufferLength).putFrom(0, buffer, buffer.position(), _serializedBufferLength);");
		} else {
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.putFrom(serializedBuffer(_serializedBufferLength), 0, buffer, buffer.position(), _serializedBufferLength);");
		}
		builder.last().appendln("        }");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromIOBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final %{com.prilavia.io.IOBuffer} buffer, final int offset, final int len) {");
		builder.last().appendln("        if (_pojo != null) {");
		builder.last().appendln("            _pojo.reset();");
		builder.last().appendln("        }");
		// A null buffer yields an empty object. Otherwise len bytes from offset are copied into
		// storage obtained through serializedBuffer(len).
		builder.last().appendln("        _serializedBufferLength = buffer != null ? len : 0;");
		builder.last().appendln("        if (buffer != null) {");
		if (useIOBufferAsBackingStorage((AdmEntity)structType)) {
			builder.last().appendln("            serializedBuffer(len).putFrom(0, buffer, offset, len);");
		} else {
			// Without IOBuffer backing storage, the bytes are copied from the source buffer's
			// native memory at offset into the object's own native storage.
			builder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(buffer.getNativeAddress(), offset, serializedBuffer(len), 0, len);");
		}
		builder.last().appendln("        }");
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		builder.last().appendln("        return this;");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromIOElasticBufferMethod(AdmFactoryType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFrom(final %{com.prilavia.io.IOElasticBuffer} buffer, final int offset, final int len) {");
		// The elastic buffer's own offset is added so the read starts at the right place in its
		// backing buffer.
		builder.last().appendln("        return deserializeFrom(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offset, len);");
		builder.last().appendln("    }");
	}

	private final void writeDeserializeFromPacketMethod(AdmScopedType structType, AdmSourceCodeBuilder builder) {
		builder.newCodeSegment();
		if (!((AdmEntity)structType).isEmbedded()) {
			builder.last().appendln("    @Override");
		}
		builder.last().appendln("    final public " + structType.getTemplatedJavaTypeName() + " deserializeFromPacket(final %{com.prilavia.pkt.PktPacket} packet) {");
		builder.last().appendln("        return deserializeFrom(packet);");
		builder.last().appendln("    }");
	}


	private final void writeDeserializeFromPacketMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		// add packet deserialization method
		codeBuilder.newCodeSegment();
		// @Override is emitted only for non-embedded types. Embedded types get no @Override here,
		// so the annotation would not be valid on them.
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFrom(final %{com.prilavia.pkt.PktPacket} packet) {");
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("            final %{com.prilavia.io.IOElasticBuffer} buffer = packet.getBody().getBuffer();");
		// This decodes the entire body from offset 0 up to the buffer's current length.
		codeBuilder.last().appendln("            return deserializeFrom(buffer, 0, buffer.getLength());");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        catch (Exception e) {");
		codeBuilder.last().appendln("            throw new RuntimeException(e);");
		codeBuilder.last().appendln("        }");
		// The generated method always disposes the packet, on success or failure. Callers give up
		// the packet when they call it. Checked exceptions are rethrown as RuntimeException.
		codeBuilder.last().appendln("        finally {");
		codeBuilder.last().appendln("            packet.dispose();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeDeserializeFromNativeMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");	
		}
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFrom(final long addr, final int offset, final int len) {");
		// The generated code resets any cached pojo first, so fields from an earlier decode cannot
		// survive next to the new bytes.
		codeBuilder.last().appendln("        if (_pojo != null) {");
		codeBuilder.last().appendln("            _pojo.reset();");
		codeBuilder.last().appendln("        }");
		
		// Two ways to fill the serialized buffer from native memory. Both record len as
		// _serializedBufferLength before the bytes are copied.
		if (useIOBufferAsBackingStorage((AdmEntity)type)) {
			codeBuilder.last().appendln("        serializedBuffer(_serializedBufferLength = len).putFrom(0, addr, offset, len);");
		}
		else {
			codeBuilder.last().appendln("        _serializedBufferLength = len;");
			codeBuilder.last().appendln("        %{com.prilavia.io.IOBuffer}.copy(addr, offset, serializedBuffer(len), 0, len);");
		}

		// Only non-embedded types carry a storage policy. Under OnlyPojo the fresh bytes are
		// turned into a pojo straight away.
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}
		
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeDeserializeFromJsonMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFromJson(final String json) {");
		codeBuilder.last().appendln("        deserializeFromRawJson(json);");
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeCopyIntoMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void copyInto(final " + type.getTemplatedJavaTypeName() + " copy) {");
		// Order matters in the generated copyInto. The target is cleared first, then sync() brings
		// this object's serialized buffer up to date, so that the bytes deserialized into the copy
		// reflect every pending field change.
		codeBuilder.last().appendln("        copy.clear();");
		codeBuilder.last().appendln("        sync();");
		codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
		codeBuilder.last().appendln("            copy.deserializeFrom(_serializedBuffer, 0, _serializedBufferLength);");
		codeBuilder.last().appendln("        }");

		// Messages have copyable fields beyond the serialized bytes. These are copied after
		// deserializeFrom, which would otherwise reset them.
		if (type instanceof AdmMessage) {
			codeBuilder.last().appendln("        copyCopyableFieldsToCopy(copy);");
		}
		
		// This repeats the OnlyPojo conversion on the copy's side, because copy.deserializeFrom is
		// called directly and the copy must end in the same storage form.
		if (!((AdmEntity)type).isEmbedded()) {
			codeBuilder.last().appendln("        if (_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlyPojo) pojo(true);");
		}

		codeBuilder.last().appendln("    }");
	}

	
	private final void writeCopyMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		if (type instanceof AdmMessage) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " copy() {");
		codeBuilder.last().appendln("        final " + type.getTemplatedJavaTypeName() + " copy = " + type.getTemplatedJavaTypeName() + ".create();");
		codeBuilder.last().appendln("        copyInto(copy);");
		codeBuilder.last().appendln("        return copy;");
		codeBuilder.last().appendln("    }");
	}

	
	/**
	 * Writes the serialize/deserialize/copy block. Embedded types get the full set of buffer,
	 * packet, native and JSON variants here. Non-embedded types get only the raw-JSON,
	 * serializer/deserializer, entity, wrap and copyInto methods in this block.
	 */
	private final void writeCoreSerializationDeserializationMethods(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- core serialization/deserialization methods -----");
		writeSerializeToRawJsonMethod(type, codeBuilder);
		writeSerializeToSerializerMethod(type, codeBuilder);
		if (((AdmEntity)type).isEmbedded()) {
			writeSyncMethod(type, codeBuilder);
			// Each format is written twice, once through the AdmScopedType overload and once
			// through the AdmFactoryType overload, producing two distinct generated variants.
			writeSerializeToByteArrayMethod((AdmScopedType)type, codeBuilder);
			writeSerializeToByteArrayMethod(type, codeBuilder);
			writeSerializeToByteBufferMethod((AdmScopedType)type, codeBuilder);
			writeSerializeToByteBufferMethod(type, codeBuilder);
			writeSerializeToIOBufferMethod((AdmScopedType)type, codeBuilder);
			writeSerializeToIOBufferMethod(type, codeBuilder);
			writeSerializeToIOElasticBufferMethod(type, codeBuilder);
			writeSerializeToPacketMethod((AdmScopedType)type, codeBuilder);
			writeSerializeToPacketMethod(type, codeBuilder);
			writeSerializeToNativeMethod(type, codeBuilder);
			writeSerializeToJsonMethod(type, codeBuilder);
		}
		writeDeserializeFromRawJsonMethod(type, codeBuilder);
		writeDeserializeFromDeserializerMethod(type, codeBuilder);
		writeDeserializeFromEntityMethod(type, codeBuilder);
		writeWrapMethod(type, codeBuilder);
		if (((AdmEntity)type).isEmbedded()) {
			writeDeserializeFromByteArrayMethod((AdmScopedType)type, codeBuilder);
			writeDeserializeFromByteArrayMethod(type, codeBuilder);
			writeDeserializeFromByteBufferMethod((AdmScopedType)type, codeBuilder);
			writeDeserializeFromByteBufferMethod(type, codeBuilder);
			writeDeserializeFromIOBufferMethod(type, codeBuilder);
			writeDeserializeFromIOElasticBufferMethod(type, codeBuilder);
			writeDeserializeFromPacketMethod((AdmScopedType)type, codeBuilder);
			writeDeserializeFromPacketMethod(type, codeBuilder);
			writeDeserializeFromNativeMethod(type, codeBuilder);
			writeDeserializeFromJsonMethod(type, codeBuilder);
		}
		writeCopyIntoMethod(type, codeBuilder);
		// copy() is written here only for embedded types. Messages receive theirs through
		// writeMessageViewSerializerMethods.
		if (((AdmEntity)type).isEmbedded()) {
			writeCopyMethod(type, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- core serialization/deserialization methods -----");
	}

	
	/**
	 * Writes an isPooled() override that prohibits pooling of the generated type.
	 */
	private final void writeIsPooledMethod(final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final protected boolean isPooled() {");
		codeBuilder.last().appendln("        return false;");
		codeBuilder.last().appendln("    }");
	}

	
	/**
	 * Writes the full serialize/deserialize set, an isPooled() returning false, and copy() for
	 * messages. It includes sync() together with the packet and native variants.
	 */
	private final void writeMessageViewSerializerMethods(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- MessageView methods -----");
		writeSyncMethod(type, codeBuilder);
		writeSerializeToByteArrayMethod((AdmScopedType)type, codeBuilder);
		writeSerializeToByteArrayMethod(type, codeBuilder);
		writeSerializeToByteBufferMethod((AdmScopedType)type, codeBuilder);
		writeSerializeToByteBufferMethod(type, codeBuilder);
		writeSerializeToIOBufferMethod((AdmScopedType)type, codeBuilder);
		writeSerializeToIOBufferMethod(type, codeBuilder);
		writeSerializeToIOElasticBufferMethod(type, codeBuilder);
		writeSerializeToPacketMethod((AdmScopedType)type, codeBuilder);
		writeSerializeToPacketMethod(type, codeBuilder);
		writeSerializeToNativeMethod(type, codeBuilder);
		writeSerializeToJsonMethod(type, codeBuilder);
		writeDeserializeFromByteArrayMethod((AdmScopedType)type, codeBuilder);
		writeDeserializeFromByteArrayMethod(type, codeBuilder);
		writeDeserializeFromByteBufferMethod((AdmScopedType)type, codeBuilder);
		writeDeserializeFromByteBufferMethod(type, codeBuilder);
		writeDeserializeFromIOBufferMethod(type, codeBuilder);
		writeDeserializeFromIOElasticBufferMethod(type, codeBuilder);
		writeDeserializeFromPacketMethod((AdmScopedType)type, codeBuilder);
		writeDeserializeFromPacketMethod(type, codeBuilder);
		writeDeserializeFromNativeMethod(type, codeBuilder);
		writeDeserializeFromJsonMethod(type, codeBuilder);
		writeIsPooledMethod(codeBuilder);
		if (type instanceof AdmMessage) {
			writeCopyMethod(type, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- MessageView methods -----");
	}

	
	/**
	 * The generated addChild pulls the key out of the incoming element using _keyDeserializer
	 * before delegating to super.addChild. The key must be known before the parent map stores the
	 * element.
	 */
	private final void writeOverridenParentMapClassMethods(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- overriden parent map methods -----");
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public void addChild(final %{com.prilavia.rog.IRogNode} element) {");
		codeBuilder.last().appendln("        final " + collection.getContains().getTemplatedJavaTypeName() + " mapElement = (" + collection.getContains().getTemplatedJavaTypeName() + ")element;");
		codeBuilder.last().appendln("        final " + collection.getContains().getTemplatedJavaTypeName() + ".Deserializer deserializer = mapElement.deserializer();");
		codeBuilder.last().appendln("        _keyDeserializer.init(mapElement, deserializer);");
		codeBuilder.last().appendln("        deserializer.run(_keyDeserializer);");
		codeBuilder.last().appendln("        super.addChild(element);");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    // ----- overriden parent map methods -----");
	}

	
	/**
	 * Only the keyed map kinds listed in the switch get key accessors. Any other collection type
	 * writes nothing.
	 */
	private final void writeDelegatedKeyAccessorMethods(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
		switch (collection.getType()) {
			case CharMap:
			case ByteMap:
			case ShortMap:
			case IntMap:
			case LongMap:
			case FloatMap:
			case DoubleMap:
			case StringMap: {
				final AdmType keyType = collection.getKeyType();
				final AdmEntity valueType = collection.getContains();
				final AdmField keyField = keyFieldFor(collection);
				// A keyed map whose value entity has no field matching the key type cannot be
				// generated. This fails at generation time and names the type, the entity and the
				// collection.
				if (keyField == null) {
					throw new IllegalStateException("No key field of type '" + keyType.getName() + "' in entity '" + valueType.getQualifiedName(collection.getModel()) + "' which is declared as value of " + collection.getType() + " collection '" + collection.getName() + "'");
				}

				// Non-primitive keys are written as a placeholder type name for the builder to
				// resolve. Primitive keys map to Java primitives, for example Integer becomes int.
				String keyJavaType = "%{" + keyType.getJavaTypeName() + "}";
				AdmPrimitive primitiveKeyType = null;
				if (keyType instanceof AdmPrimitive) {
					primitiveKeyType = (AdmPrimitive)keyType;
					switch(primitiveKeyType.getType()) {
						case Byte: keyJavaType = "byte"; break;
						case Char: keyJavaType = "char"; break;
						case Short: keyJavaType = "short"; break;
						case Integer: keyJavaType = "int"; break;
						case Long: keyJavaType = "long"; break;
						case Float: keyJavaType = "float"; break;
						case Double: keyJavaType = "double"; break;
						case Boolean: keyJavaType = "boolean"; break;
						// Primitive kinds not listed above, such as String, fall back to the
						// placeholder form.
						default: keyJavaType = "%{" + keyType.getJavaTypeName() + "}"; break;
					}
				}

				codeBuilder.last().appendln("    // ----- delegated key accessor methods -----");

				// not written for string keys
				if (primitiveKeyType == null || primitiveKeyType.getType() != AdmPrimitive.Type.String) {
					codeBuilder.last().appendln("    @Override");
					codeBuilder.last().appendln("    final protected " + keyJavaType + " getMapElementKey(final %{" + valueType.getFullName() +"} value) {");
					codeBuilder.last().appendln("        return value." + fieldGetterMethodName(keyField) + "();");
					codeBuilder.last().appendln("    }");
					codeBuilder.last().appendln("");
					codeBuilder.last().appendln("    @Override");
					codeBuilder.last().appendln("    final protected void setMapElementKey(final %{" + valueType.getFullName() +"} value, final " + keyJavaType + " key) {");
					codeBuilder.last().appendln("        value." + fieldSetterMethodName(keyField) + "(key);");
					codeBuilder.last().appendln("    }");
				}
				
				codeBuilder.last().appendln("    // ----- delegated key accessor methods -----");
				break;
			}
		}
	}

	
	private final void writeGetContentEncodingMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public EncodingType getContentEncodingType() {");
		codeBuilder.last().appendln("        return EncodingType.Quark;");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeSerializeMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public %{com.prilavia.pkt.PktPacket} serialize() {");
		// Collections serialize through the store-commit path. Every other type serializes as a
		// plain packet.
		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        return serializeForStoreCommit();");
		}
		else {
			codeBuilder.last().appendln("        return serializeToPacket();");
		}
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeSerializeToMethod(final AdmCollection type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public int serializeTo(final %{com.prilavia.pkt.PktPacket} val) {");
		// The commit packet is synced before its body is copied into val, and it is disposed even
		// if the copy fails. The returned value is the number of bytes in the commit packet's
		// buffer.
		codeBuilder.last().appendln("        final %{com.prilavia.pkt.PktPacket} packet = serializeForStoreCommit();");
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("           packet.getBody().sync();");
		codeBuilder.last().appendln("           val.getBody().putFrom(packet.getBody());");
		codeBuilder.last().appendln("           return packet.getBody().getBuffer().getLength();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        finally {");
		codeBuilder.last().appendln("           packet.dispose();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeDeserializeMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserialize(final %{com.prilavia.pkt.PktPacket} packet) {");
		// Collections decode through the store replication/init path and return themselves. Other
		// types return whatever deserializeFromPacket returns.
		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        deserializeFromStoreReplicationOrInit(packet);");
			codeBuilder.last().appendln("        return this;");
		}
		else {
			codeBuilder.last().appendln("        return deserializeFromPacket(packet);");
		}
		codeBuilder.last().appendln("    }");
	}

	
	/**
	 * Writes setFieldValue. For transactional types, the generated code marks any known field id
	 * as handled without assigning val. Ids it does not know go to super.setFieldValue.
	 */
	private final void writeSetFieldValueMethod(final AdmType type, final List<AdmField> fields, final boolean transactional, final AdmSourceCodeBuilder codeBuilder) {
		// The deprecation warning is suppressed only when this type is not itself deprecated but
		// some of its fields are, since the generated code refers to those field ids.
		if (!type.isDeprecated() && transactional && getDeprecatedFieldCount(type, fields, false, false) > 0) {
			codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
		}
		codeBuilder.last().appendln("    final public %{com.prilavia.ods.IStoreObject} setFieldValue(final int id, final Object val) {");

		if (transactional) {
			codeBuilder.last().appendln("        boolean processed = false;");
			final Iterator<AdmField> fieldIterator = fields.iterator();
			while (fieldIterator.hasNext()) {
				final AdmField field = fieldIterator.next();
				final AdmType fieldType = field.getType();
				
				if (fieldType instanceof AdmPrimitive) {
					// The processed flag stops a later field with the same id from matching again.
					// Each id is handled at most once.
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmPrimitiveArray) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					switch (((AdmPrimitiveArray)fieldType).getType()) {
						case Byte:
						case Char:
						case Short:
						case Integer:
						case Long:
						case Float:
						case Double:
						case Boolean:
						case Date:
						case String:
						case Currency:
						case UUID:
						{
							codeBuilder.last().appendln("            processed = true;");
							codeBuilder.last().appendln("        }");
							break;
						}
						// A primitive array kind missing from the case list aborts generation
						// instead of emitting code that does not compile.
						default: throw new IllegalStateException("Unsupported primitive array type '" + ((AdmPrimitiveArray)fieldType).getType() + "'");
					}
				}
				else if (fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmEntityArray) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmEnumeration) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmEnumerationArray) {
					codeBuilder.last().appendln("        if (!processed && id == " + fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
			}
			codeBuilder.last().appendln("        if (!processed) {");
			codeBuilder.last().appendln("            super.setFieldValue(id, val);");
			codeBuilder.last().appendln("        }");
		}
		else {
			codeBuilder.last().appendln("        // this method will never be called since this class was generated as a non-transactional entity");
		}
		
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeImplementedIStoreObjectMethods(final AdmFactoryType type, final List<AdmField> fields, final boolean transactional, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- IStoreObject methods -----");
		writeGetContentEncodingMethod(type, codeBuilder);
		writeSerializeMethod(type, codeBuilder);
		if (type instanceof AdmCollection) {
			writeSerializeToMethod((AdmCollection)type, codeBuilder);
		}
		writeDeserializeMethod(type, codeBuilder);
		// Collections get no setFieldValue.
		if (!(type instanceof AdmCollection)) {
			writeSetFieldValueMethod(type, fields, transactional, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- IStoreObject methods -----");
	}

	
	private final void writeGetLastFidMethod(
			final AdmSourceCodeBuilder codeBuilder, 
			final String last_fid
	) {
		// A null last_fid means no getLastFid() override is emitted, and the inherited behaviour
		// stays in force.
		if (last_fid != null) {
			codeBuilder.last().appendln("    @Override");
			codeBuilder.last().appendln("    final protected int getLastFid() {");
			codeBuilder.last().appendln("        return " + last_fid + ";");
			codeBuilder.last().appendln("    }");
		}
	}


	//-------------------------------------------------------------
	// Overriden rog node methods
	//-------------------------------------------------------------

    private final void writeSetAsReadOnlyMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        // Only non-embedded entities inherit setAsReadOnly, so only they get @Override and a super
        // call; embedded ones set their own readOnly flag instead.
        if (!((AdmEntity)type).isEmbedded()) {
	        codeBuilder.last().appendln("    @Override");
        } else {      
	        codeBuilder.last().appendln("    // ----- read only method -----");
        }
        codeBuilder.last().appendln("    final public void setAsReadOnly() {");
        if (!((AdmEntity)type).isEmbedded()) {
            codeBuilder.last().appendln("        super.setAsReadOnly();");
        } else {
            codeBuilder.last().appendln("        readOnly = true;");
        }
        // The pojo copy is made read only too, so both representations reject changes.
        codeBuilder.last().appendln("        if (_pojo != null) {");
        codeBuilder.last().appendln("            _pojo.setAsReadOnly();");
        codeBuilder.last().appendln("        }");
        // For embedded entities a closing marker comment is emitted just before the method's
        // closing brace, so the method sits between the two markers.
        if (((AdmEntity)type).isEmbedded()) {
	        codeBuilder.last().appendln("    // ----- read only method -----");
        }
        codeBuilder.last().appendln("    }");
    }
    
    private final void writeSaveMemoryMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public void saveMemory() {");
        // The generated saveMemory downgrades SerializedAndPojo to OnlySerialized and passes any
        // other storage policy through unchanged.
        codeBuilder.last().appendln("        conserveMemory(_storagePolicy == %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.SerializedAndPojo ? %{com.prilavia.adm.runtime.AdmRuntime}.DataStoragePolicy.OnlySerialized : _storagePolicy);");
		codeBuilder.last().appendln("    }");
	}
    
    private final void writeDisposeMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    public int dispose(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("        final int count = super.dispose();");
        // In the generated dispose, a negative count is an error only for pooled entities;
        // unpooled ones return the negative count without throwing.
        codeBuilder.last().appendln("        if (count < 0 && _pool != null) {");
        codeBuilder.last().appendln("            throw new IllegalStateException(\"attempt to dispose an already disposed entity\");");
        codeBuilder.last().appendln("        }");
        // Child fields are cleared and the entity is returned to its pool only when the count
        // reaches exactly zero, so a positive count leaves the entity intact.
        codeBuilder.last().appendln("        if (count == 0) {");
        for (AdmField field : fields) {
            final AdmType fieldType = field.getType();
            // Only non-embedded entity fields and collection fields are child nodes; embedded
            // entities and plain values are skipped here and in every container method below.
            if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
                codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
            }
        }
        // The generated code checks freeBackingStorage before the pool put, so storage is cleared
        // before the entity is returned to the pool.
        codeBuilder.last().appendln("            if (freeBackingStorage) clear(_conserveMemory, true);");
        codeBuilder.last().appendln("            if (_pool != null) {");
        codeBuilder.last().appendln("                _pool.put(this);");
        codeBuilder.last().appendln("                _memstats.onEntityDisposed(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", true);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        return count;");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    public int dispose() {");
        // The no-argument dispose keeps backing storage, leaving freeing it to callers that pass
        // true.
        codeBuilder.last().appendln("        return dispose(false);");
        codeBuilder.last().appendln("    }");
    }

    private final void writeUndisposeMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    public void undispose(final %{com.eaio.uuid.UUID} id) {");
        codeBuilder.last().appendln("        super.undispose(id);");
        // Undispose reports a new allocation to the memory stats, mirroring the disposal report
        // that dispose makes when it returns an entity to its pool.
        codeBuilder.last().appendln("        _memstats.onEntityAllocated(" + entity.getFullName() + ".class, MemoryStats.EntityType." + getMemoryStatsEntityType(entity) + ", true);");
        codeBuilder.last().appendln("    }");
    }
	
	private final void writeOverridenRogNodeMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder, final String last_fid) {
		// writing methods
		codeBuilder.last().appendln("    // ----- RogNode methods -----");
		writeGetLastFidMethod(codeBuilder, last_fid);
		// Embedded entities get no visitFields override; every other RogNode method is written for
		// both kinds.
		if (!entity.isEmbedded()) {
			writeVisitFieldsMethod(fields, codeBuilder);
		}
		writeSetAsReadOnlyMethod(entity, codeBuilder);
		writeSaveMemoryMethod(entity, codeBuilder);
		writeDisposeMethod(entity, fields, codeBuilder);
		writeUndisposeMethod(entity, codeBuilder);
		codeBuilder.last().appendln("    // ----- RogNode methods -----");
	}

	
	//-------------------------------------------------------------
	// Overriden rog container node methods
	//-------------------------------------------------------------
	
	private final void writeAddChildrenToStoreMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        // Deprecated child fields are referenced by the generated body, so warnings are suppressed
        // to keep generated sources compiling cleanly.
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		// The annotations are written before newCodeSegment, so they land in the preceding
		// segment; they must stay directly in front of the method header in the final output.
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final protected void addChildrenToStore() {");
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				codeBuilder.last().appendln("        if (" + fieldValueVarName(field) + " != null) addNodeToStore(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + ");");
			}
		}
		codeBuilder.last().appendln("    }");
	}

	private final void writeRemoveChildrenFromStoreMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final protected void removeChildrenFromStore() {");
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				codeBuilder.last().appendln("        if (" + fieldValueVarName(field) + " != null) removeNodeFromStore(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + ");");
			}
		}
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeAddChildMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void addChild(final %{com.prilavia.rog.IRogNode} node) {");
		boolean first = true;
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				// Each later branch is chained with else, so when a node matches several field
				// types only the first field in list order receives it.
				codeBuilder.last().appendln("        " + (first ? "" : "else ") + "if (node instanceof " + fieldType.getTemplatedJavaTypeName() + ") {");
				codeBuilder.last().appendln("            " + fieldSetterMethodName(field) + "((" + fieldType.getTemplatedJavaTypeName() + ")node);");
				codeBuilder.last().appendln("        }");
				first = false;
			}
		}
		// first still true means no field qualified as a child, so the generated method is a bare
		// throw with no dangling else.
		if (first) {
			codeBuilder.last().appendln("        throw new IllegalArgumentException(\"node '\" + node + \"' is not a child of this object\");");
		} else {
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            throw new IllegalArgumentException(\"node '\" + node + \"' is not a child of this object\");");
			codeBuilder.last().appendln("        }");
		}
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeRemoveChildMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public void removeChild(final %{com.prilavia.rog.IRogNode} node) {");
		boolean first = true;
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				codeBuilder.last().appendln("        " + (first ? "" : "else ") + "if (node instanceof " + fieldType.getTemplatedJavaTypeName() + ") {");
				// Removal clears the first field whose type matches the node; it does not compare
				// the node with the value currently held.
				codeBuilder.last().appendln("            " + fieldClearerMethodName(field) + "();");
				codeBuilder.last().appendln("        }");
				first = false;
			}
		}
		if (first) {
			codeBuilder.last().appendln("        throw new IllegalArgumentException(\"node '\" + node + \"' is not a child of this object\");");
		} else {
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            throw new IllegalArgumentException(\"node '\" + node + \"' is not a child of this object\");");
			codeBuilder.last().appendln("        }");
		}
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeGetNumChildrenMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        if (getDeprecatedContainedFieldCount(entity, fields) > 0) {
	        codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");
        }
		codeBuilder.last().appendln("    @Override");
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final public int getNumChildren() {");
		int count = 0;
		for (AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if ((fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) || fieldType instanceof AdmCollection) {
				count++;
			}
		}
		// The count is fixed at generation time from the field list and does not depend on which
		// child fields are null at run time.
		codeBuilder.last().appendln("        return " + count + ";");
		codeBuilder.last().appendln("    }");
	}
		
	protected final void writeOverridenRogContainerNodeMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
		// writing methods
		codeBuilder.last().appendln("    // ----- RogContainerNode methods -----");
		writeAddChildrenToStoreMethod(entity, fields, codeBuilder);
		writeRemoveChildrenFromStoreMethod(entity, fields, codeBuilder);
		writeAddChildMethod(entity, fields, codeBuilder);
		writeRemoveChildMethod(entity, fields, codeBuilder);
		writeGetNumChildrenMethod(entity, fields, codeBuilder);
		codeBuilder.last().appendln("    // ----- RogContainerNode methods -----");
	}
	
	


	/**
	 * Writes the accessor methods of a primitive field held in a field block.
	 */
	private final void writeUserPrimitiveFieldBlockMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, AdmSourceCodeBuilder codeBuilder) {
		final AdmPrimitive fieldType = (AdmPrimitive)field.getType();
		final AdmPrimitive.Type primitiveType = fieldType.getType();
		final String javaPrimitive = fieldType.getTemplatedPrimitiveTypeName();

		// Fields whose names start with "xRog" never get @Override, and neither do fields of
		// embedded entities without generated interfaces. The same flag gates every @Override this
		// method writes, so the generated class and its interface stay in step.
		final boolean hasInterface = (!entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces()) && !field.getName().startsWith("xRog");

		final String finalModifier = this.fieldAccessorFinalModifier(entity);

		// ------------------------------------
		// Set field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		this.writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterMethodName(field) + "(final " + javaPrimitive + " val) {");
        // Only non-embedded transactional entities get the read-only check and change recording.
        // The update is recorded before the pojo() write, so the getter call inside
        // recordFieldUpdate still returns the old value. Reversing the two lines would record the
        // new value as the old one.
        if(!entity.isEmbedded() && entity.isTransactional()) {
            this.writeReadOnlyValidator(entity, codeBuilder);
            codeBuilder.last().appendln(
            	"        recordFieldUpdate(" + 
                	this.fieldReflectorVarName(field) + ", " + 
                	this.fieldGetterMethodName(field) + "(), val);");
        }
		// The primitive type must be one of the listed kinds, or generation fails here before the
		// method body is closed.
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterMethodName(field) + "(val);");
			break;

		case Date 	:
			// A Date is stored as epoch milliseconds, and null is written as 0. The getter maps 0
			// back to null, so new Date(0) reads back as null.
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterMethodName(field) + "(val != null ? val.getTime() : 0l);");
			break;

		case String	:
		case Currency:
		case UUID	:
			// String, Currency and UUID are written through the "from" setter of the pojo rather
			// than the plain setter.
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterFromMethodName(field) + "(val);");
			break;

		default:
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
		}
		codeBuilder.last().appendln("    }");

		// ------------------------------------
		// Set field value as object
		// ------------------------------------
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
			codeBuilder.newCodeSegment();
			codeBuilder.last().appendln();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterMethodName(field) + "AsObject(" + primitiveType.getJavaTypeName() + " val) {");
			codeBuilder.last().appendln("        if (val == null) {");
			codeBuilder.last().appendln("            " + this.fieldClearerMethodName(field) + "();");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            " + this.fieldSetterMethodName(field) + "(val);");
			codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("    }");
			break;

		case Date 	:
		case String	:
		case Currency:
		case UUID	:
			break;

		// Types other than the boxable primitives are skipped silently here, since the earlier
		// switch has already rejected unknown types.
		default:
			break;
		}

		this.writeFieldFluentMethods(entity, field, codeBuilder);

		// ------------------------------------
		// Get field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		this.writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + " " + this.fieldGetterMethodName(field) + "() {");
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
			codeBuilder.last().appendln("        return pojo()." + this.fieldGetterMethodName(field) + "();");
			break;

		case Date 	:
			codeBuilder.last().appendln("        final long val = pojo()." + this.fieldGetterMethodName(field) + "();");
			// Mirrors the setter, where a stored 0 means no date. For example, a stored 1000
			// returns new Date(1000), and a stored 0 returns null.
			codeBuilder.last().appendln("        return val == 0l ? null : new Date(val);");
			break;

		case String:
			codeBuilder.last().appendln("        return pojo()." + this.fieldValueVarName(field) + ".getAsString();");
			break;

		case Currency:
		case UUID:
			codeBuilder.last().appendln("        return null;");
			break;

		default:
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
		}
		codeBuilder.last().appendln("    }");

		// ------------------------------------
		// Get field value as object
		// ------------------------------------
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public " + primitiveType.getJavaTypeName() + " " + this.fieldGetterMethodName(field) + "AsObject() {");
			codeBuilder.last().appendln("        return " + this.fieldGetterMethodName(field) + "();");
            codeBuilder.last().appendln("    }");
			break;

		case Date 	:
		case String	:
		case Currency:
		case UUID	:
			break;

		default:
			break;
		}


		// ------------------------------------
		// Set and get field value as timestamp
		// ------------------------------------
		if(primitiveType == AdmPrimitive.Type.Date) {
			// set
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterAsTimestampMethodName(field) + "(final long val) {");
	        if(!entity.isEmbedded() && entity.isTransactional()) {
			    this.writeReadOnlyValidator(entity, codeBuilder);
			    // The existing value is read as a long before the write, so an unchanged timestamp
			    // records no update. The recorded new value is a Date for val >= 0 and null
			    // otherwise.
			    codeBuilder.last().appendln("        final long existing = " + this.fieldGetterAsTimestampMethodName(field) + "();");
	            codeBuilder.last().appendln("        if (val != existing) {");
	            codeBuilder.last().appendln(
	            	"            recordFieldUpdate(" + 
	                	this.fieldReflectorVarName(field) + ", " + 
	                	this.fieldGetterMethodName(field) + "(), val >= 0l ? new Date(val) : null);");
	            codeBuilder.last().appendln("        }");
	        }
			// The raw long is stored as given, so a negative timestamp is kept in the pojo even
			// though it is recorded as null.
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterMethodName(field) + "(val);");
            codeBuilder.last().appendln("    }");

			// get as long
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public long " + this.fieldGetterAsTimestampMethodName(field) + "() {");
			codeBuilder.last().appendln("        return pojo()." + this.fieldGetterMethodName(field) + "();");
            codeBuilder.last().appendln("    }");

            // get as object
            codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public Long " + this.fieldGetterAsTimestampMethodName(field) + "Object() {");
			codeBuilder.last().appendln("        return " + this.fieldGetterAsTimestampMethodName(field) + "();");
            codeBuilder.last().appendln("    }");

			// ------------------------------------
			// Set and get field value as instant
			// ------------------------------------
			// Set
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterAsInstantMethodName(field) + "(final %{java.time.Instant} val) {");
	        if(!entity.isEmbedded() && entity.isTransactional()) {
                this.writeReadOnlyValidator(entity, codeBuilder);
                codeBuilder.last().appendln("        final %{java.time.Instant} existing = " + this.fieldGetterAsInstantMethodName(field) + "();");
                codeBuilder.last().appendln("        if (!%{java.util.Objects}.equals(val, existing)) {");
                codeBuilder.last().appendln(
            		"            recordFieldUpdate(" + 
                    	this.fieldReflectorVarName(field) + ", " + 
                    	this.fieldGetterMethodName(field) + "(), val != null ? new Date(val.toEpochMilli()) : null);");
                codeBuilder.last().appendln("        }");
            }
			// A null Instant is stored as 0, which the Date getter then reads back as null.
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterMethodName(field) + "(val != null ? val.toEpochMilli() : 0l);");
            codeBuilder.last().appendln("    }");

            // Get
            codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public %{java.time.Instant} " + this.fieldGetterAsInstantMethodName(field) + "() {");
			// Presence is checked first because the block may be absent. After that, only positive
			// millis become an Instant: for example, 1500 gives 1970-01-01T00:00:01.500Z, while 0
			// or below gives null.
			codeBuilder.last().appendln("        if (!" + this.fieldCheckerMethodName(field) + "()) return null;");
            codeBuilder.last().appendln("        final long val = " + this.fieldGetterAsTimestampMethodName(field) + "();");
            codeBuilder.last().appendln("        return val > 0 ? %{java.time.Instant}.ofEpochMilli(val) : null;");
            codeBuilder.last().appendln("    }");
		}


		// ------------------------------------
		// String specific accessors
		// ------------------------------------
		if(primitiveType == AdmPrimitive.Type.String) {
			// <set as xstring>
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldLenderMethodName(field) + "(final %{com.prilavia.lang.XString} val) {");
			// A null XString, one without a value, or a null-valued one all set the field to a
			// null String and return early. This happens before the mutability check, so those
			// cases never throw.
			codeBuilder.last().appendln("        if (val == null || !val.hasValue() || val.isNull()) {" + this.fieldSetterMethodName(field) + "((String)null); return;}");
			// Only immutable XStrings are accepted here; a mutable one throws instead of being
			// stored.
			codeBuilder.last().appendln("        if (!val.isImmutable()) {throw new IllegalArgumentException(\"value is mutable\");}");
			if(!entity.isEmbedded() && entity.isTransactional()) {
			    this.writeReadOnlyValidator(entity, codeBuilder);
			    codeBuilder.last().appendln(
			    	"        recordFieldUpdate(" + 
                		this.fieldReflectorVarName(field) + ", " + 
                		this.fieldGetterMethodName(field) + "(), val != null ? val.getValue() : null);");
			}
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterFromMethodName(field) + "(val);");
			codeBuilder.last().appendln("    }");



            // ------------
            // Set from long value
            // -------------
            codeBuilder.newCodeSegment();
            this.writeDeprecationComment("    ", field, codeBuilder);
            if(hasInterface) {
            	codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterFromMethodName(field) + "(final long val) {");
            if(!entity.isEmbedded() && entity.isTransactional()) {
	            this.writeReadOnlyValidator(entity, codeBuilder);
                codeBuilder.last().appendln(
                	"        recordFieldUpdate(" + 
                    	this.fieldReflectorVarName(field) + ", " + 
                        this.fieldGetterMethodName(field) + "(), String.valueOf(val));");
            }
            codeBuilder.last().appendln("        pojo()." + this.fieldSetterFromMethodName(field) + "(val);");
            codeBuilder.last().appendln("    }");


			// get to an externally accessible value via factory provider
            codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public <T extends %{com.prilavia.lang.XString}> T " + this.fieldGetterToMethodName(field) + "(final %{com.prilavia.lang.IXStringFactory}<T> factory) {");
			// A fresh instance from the caller's factory receives a copy of the pojo value, so the
			// caller gets a value of its own concrete XString type.
			codeBuilder.last().appendln("        final T to = factory.create(false);");
			codeBuilder.last().appendln("        pojo()." + this.fieldGetterToMethodName(field) + "(to);");
			codeBuilder.last().appendln("        return to;");
			codeBuilder.last().appendln("    }");
		}

		// ----------------------------------
		// Accessors using the raw value type
		// ----------------------------------
        if(primitiveType.hasRawValue()) {
        	final String rawType = "%{" + primitiveType.getRawValueType() + "}";
        	// set
        	codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			// This overload of the "from" setter takes the raw value type. For String it sits
			// beside the XString lender and the long overload written above.
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterFromMethodName(field) + "(final " + rawType + " val) {");
			if(!entity.isEmbedded() && entity.isTransactional()) {
			    this.writeReadOnlyValidator(entity, codeBuilder);
			    codeBuilder.last().appendln(
			    	"        recordFieldUpdate(" + 
                		this.fieldReflectorVarName(field) + ", " + 
                		this.fieldGetterMethodName(field) + "(), val != null ? val.getValue() : null);");
			}
			codeBuilder.last().appendln("        pojo()." + this.fieldSetterFromMethodName(field) + "(val);");
			codeBuilder.last().appendln("    }");

			// get to an externally accessible value of underlying type
        	codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			// The caller supplies the target object, and the pojo writes its value into it.
			codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldGetterToMethodName(field) + "(final " + rawType + " val) {");
			codeBuilder.last().appendln("        pojo()." + this.fieldGetterToMethodName(field) + "(val);");
			codeBuilder.last().appendln("    }");

			// get the underlying value
			codeBuilder.newCodeSegment();
			this.writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public " + rawType + " " + this.fieldGetterUnsafeMethodName(field) + "() {");

			// default -- return null
			if(primitiveType == AdmPrimitive.Type.String) {
				// For String a new XString is created on each call and filled from the pojo, so
				// successive calls return distinct objects. Every other raw type returns null.
				codeBuilder.last().appendln("        final %{com.prilavia.lang.XString} val = %{com.prilavia.lang.XString}.create();");
				codeBuilder.last().appendln("        pojo()." + this.fieldGetterToMethodName(field) + "(val);");
				codeBuilder.last().appendln("        return val;");
			}
			else {
				codeBuilder.last().appendln("        return null;");
			}

			codeBuilder.last().appendln("    }");
        }


		// ------------------------
		// Optional getter methods
		// -------------------------
		this.writeOptionalGetterMethods(entity, field, codeBuilder);

		// ------------------------------------
		// Check if field exists
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public boolean " + this.fieldCheckerMethodName(field) + "() {");
		switch(primitiveType) {
		case Byte 	:
		case Char 	:
		case Short 	:
		case Integer:
		case Long 	:
		case Float 	:
		case Double :
		case Boolean:
		case Date 	:
		case String	:
		case Currency:
		case UUID	:
			// Every field in a block answers presence with the block's checker. Setting any field
			// in the block therefore makes all of its fields report as present.
			codeBuilder.last().appendln("        return pojo()." + this.fieldBlockCheckerMethodName(block) + "();");
			break;

		default:
			throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
		}
		codeBuilder.last().appendln("    }");

		// ------------------------------------
		// Clear field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldClearerMethodName(field) + "() {");
		// Fields in a block cannot be cleared one by one, so the generated clearer always throws.
		// The AsObject setters reach this clearer when given null.
		codeBuilder.last().appendln("        throw new UnsupportedOperationException();");
		codeBuilder.last().appendln("    }");
	}

	/**
	 * Writes the accessor methods of an enumeration field held in a field block.
	 */
	private final void writeUserEnumerationFieldBlockMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, AdmSourceCodeBuilder codeBuilder) {
		final AdmEnumeration fieldType = (AdmEnumeration)field.getType();
		// Unlike primitive fields, enumeration fields have no name-prefix exception, so only the
		// embedded-interface rule applies.
		final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
		final String finalModifier = this.fieldAccessorFinalModifier(entity);

		// ------------------------------------
		// Set field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		this.writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        // The same rule as for primitives applies here: the read-only check and recording happen
        // before the pojo() write, so the old value is captured first.
        if(!entity.isEmbedded() && entity.isTransactional()) {
            this.writeReadOnlyValidator(entity, codeBuilder);
            codeBuilder.last().appendln(
            	"        recordFieldUpdate(" + 
                	this.fieldReflectorVarName(field) + ", " + 
                	this.fieldGetterMethodName(field) + "(), val);");
        }
		codeBuilder.last().appendln("        pojo()." + this.fieldSetterMethodName(field) + "(val);");
		codeBuilder.last().appendln("    }");

		this.writeFieldFluentMethods(entity, field, codeBuilder);

		// ------------------------------------
		// Get field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		this.writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + this.fieldGetterMethodName(field) + "() {");
		// The enum value comes straight from the pojo without conversion, so an unset block yields
		// whatever the pojo returns.
		codeBuilder.last().appendln("        return pojo()." + this.fieldGetterMethodName(field) + "();");
		codeBuilder.last().appendln("    }");

		// ----------------------
		// optional getter methods
		// -----------------------
		this.writeOptionalGetterMethods(entity, field, codeBuilder);

		// ------------------------------------
		// Check if field exists
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public boolean " + this.fieldCheckerMethodName(field) + "() {");
		// Presence of an enumeration field is also the presence of its whole block.
		codeBuilder.last().appendln("        return pojo()." + this.fieldBlockCheckerMethodName(block) + "();");
		codeBuilder.last().appendln("    }");

		// ------------------------------------
		// Clear field value
		// ------------------------------------
		codeBuilder.newCodeSegment();
		this.writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public void " + this.fieldClearerMethodName(field) + "() {");
		// Enumeration fields in a block cannot be cleared individually either.
		codeBuilder.last().appendln("        throw new UnsupportedOperationException();");
		codeBuilder.last().appendln("    }");
	}

	/**
	 * Writes the accessor methods of a field held in a field block; only
	 * primitive and enumeration fields are allowed in a block.
	 */
	private final void writeUserFieldBlockMethods(AdmEntity entity, AdmFieldBlock block, AdmField field, boolean generateArrayGetterEmptyIfNull, AdmSourceCodeBuilder codeBuilder) {
		final AdmType fieldType = field.getType();
		// The leading blank line and the two marker comments bracket each field's generated
		// members in the output.
		codeBuilder.last().appendln();
		codeBuilder.last().appendln("    // -----'" + field.getName() + "' -----");
		// Primitive fields are tested before enumerations. Anything else, such as string-like
		// variable-length or nested types, is refused, because block fields must have a fixed
		// length.
		if(fieldType instanceof AdmPrimitive) {
			this.writeUserPrimitiveFieldBlockMethods(entity, block, field, codeBuilder);
		}
		else if(fieldType instanceof AdmEnumeration) {
			this.writeUserEnumerationFieldBlockMethods(entity, block, field, codeBuilder);
		}
		else {
			// This error aborts generation for the whole entity, not just for this field.
			throw new IllegalArgumentException("a block cannot contain variable length fields");
		}
		codeBuilder.last().appendln("    // -----'" + field.getName() + "' -----");
	}


    /**
     * Writes the accessor, setter, getter, checker and clearer source for a primitive-typed field of an
     * entity, including the timestamp, instant, raw-value and optional variants where the field's
     * primitive type calls for them.
     */
    final private void writeUserPrimitiveFieldMethods(
        final AdmEntity admEntity,
        final AdmField admField,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        final AdmPrimitive admFieldType = (AdmPrimitive) admField.getType();
        final AdmPrimitive.Type type = admFieldType.getType();
        final String javaTypeOfPrimitive = admFieldType.getTemplatedPrimitiveTypeName();
        // A field gets @Override on its generated methods only when its entity is not embedded or
        // generates embedded entity interfaces, and its name does not start with "xRog". The same
        // flag is reused for every method below, so all of a field's accessors agree.
        final boolean hasInterface = (!admEntity.isEmbedded() || admEntity.getGenerateEmbeddedEntityInterfaces()) && !admField.getName().startsWith("xRog");
        // Computed once so every generated accessor for this field carries the same final modifier
        // text, including the trailing space when non-empty.
        final String finalModifier = fieldAccessorFinalModifier(admEntity);

        //
        // Generate set methods for boolean, simple numeric primitives, date and string typed fields
        // Note that currency and uuid fields are not directly settable by the POJO API
        //

        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", admField, codeBuilder);
        if (hasInterface) {
            codeBuilder.last().appendln("    @Override");
        }

        // Output JSON annotations
        writeJsonSetterAnnotations(admField, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(admField) + "(final " + javaTypeOfPrimitive + " val) {");

        // Produce code to allow change producing logic to take place if needed
        if (!admEntity.isEmbedded() && admEntity.isTransactional()) {
            // Emits the read-only check first, so a rejected write leaves both the change record
            // and the backing object untouched.
            writeReadOnlyValidator(admEntity, codeBuilder);

            // Records the change before the backing object is written, so the getter still reports
            // the old value when it is passed as the previous value.
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField) + "(), val);");
        }


        // Each switch over the primitive type lists every known type. The default branch throws,
        // so a newly added AdmPrimitive type fails generation here until it is handled.
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                codeBuilder.last().appendln("        pojo()." + fieldSetterMethodName(admField) + "(val);");
                break;
            case Date:
                // The backing object stores a Date as epoch milliseconds, so a null Date is
                // translated into a clear rather than a set.
                codeBuilder.last().appendln("        if (val != null) {");
                codeBuilder.last().appendln("           pojo()." + fieldSetterMethodName(admField) + "(val.getTime());");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("        else {");
                codeBuilder.last().appendln("           pojo()." + fieldClearerMethodName(admField) + "();");
                codeBuilder.last().appendln("        }");
                break;
            case String:
                // Strings go through the backing object's setter-from method rather than its plain
                // setter.
                codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(admField) + "(val);");
                break;
            // Currency and UUID get a setter with an empty body, so setting them has no effect on
            // the backing object.
            case Currency:
            case UUID:
                break;
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        codeBuilder.last().appendln("    }");

        // write boxed setters
        switch (type) {
            // Only the scalar types get boxed AsObject setters, where a null argument clears the
            // field and any other value is unboxed into the primitive setter.
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                codeBuilder.newCodeSegment();
                codeBuilder.last().appendln();
                writeDeprecationComment("    ", admField, codeBuilder);
                if (hasInterface) {
                    codeBuilder.last().appendln("    @Override");
                }
                // The boxed variants are hidden from Jackson, so JSON binding sees one property
                // per field through the primitive setter and the boxed getter.
                codeBuilder
                    .last()
                    .appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
                codeBuilder
                    .last()
                    .appendln(
                        "    " + finalModifier + "public void " + fieldSetterMethodName(admField) + "AsObject(" + type.getJavaTypeName()
                            + " val) {");
                codeBuilder.last().appendln("        if (val == null) {");
                codeBuilder.last().appendln("            " + fieldClearerMethodName(admField) + "();");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("        else {");
                codeBuilder.last().appendln("            " + fieldSetterMethodName(admField) + "(val);");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("    }");
                break;
            default:
                break;
        }

        // Fluent methods are written after the setters and before the getters, and this order is
        // kept in the generated source.
        writeFieldFluentMethods(admEntity, admField, codeBuilder);

        //
        // Generate generic getter method for all remaining user types except currency and uuid (which are not supported)
        //

        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", admField, codeBuilder);
        if (hasInterface) {
            codeBuilder.last().appendln("    @Override");
        }

        // Output JSON annotations
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                // Scalar primitive getters are hidden from JSON, and the boxed AsObject getter
                // below carries the JSON annotations instead. That way an unset field serializes
                // as null rather than as a default such as 0 or false.
                codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
                break;
            case Date:
            case String:
            case Currency:
            case UUID:
                writeJsonGetterAnnotations(admField, codeBuilder);
                break;
            default:
                break;
        }

        codeBuilder.last().appendln("    " + finalModifier + "public " + javaTypeOfPrimitive + " " + fieldGetterMethodName(admField) + "() {");
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(admField) + "();");
                break;
            case Date:
                codeBuilder
                    .last()
                    .appendln(
                        "        return pojo()." + fieldCheckerMethodName(admField) + "() ? new Date(pojo()." + fieldGetterMethodName(admField)
                            + "()) : null;");
                break;
            case String:
                // An unset String reads as null, and only a set one is converted from the backing
                // value.
                codeBuilder.last().appendln("        if (!" + fieldCheckerMethodName(admField) + "()) {");
                codeBuilder.last().appendln("            return null;");
                codeBuilder.last().appendln("        }");
                codeBuilder.last().appendln("        return pojo()." + fieldValueVarName(admField) + ".getAsString();");
                break;
            case Currency:
            case UUID:
                // Currency and UUID getters always return null.
                codeBuilder.last().appendln("        return null;");
                break;
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        codeBuilder.last().appendln("    }");

        // write boxed getters
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
                codeBuilder.newCodeSegment();
                writeDeprecationComment("    ", admField, codeBuilder);
                if (hasInterface) {
                    codeBuilder.last().appendln("    @Override");
                }
                // Output JSON annotations
                writeJsonGetterAnnotations(admField, codeBuilder);
                codeBuilder
                    .last()
                    .appendln(
                        "    " + finalModifier + "public " + type.getJavaTypeName() + " " + fieldGetterMethodName(admField) + "AsObject() {");
                // The boxed getter reports an unset field as null before reading the primitive.
                codeBuilder.last().appendln("        if (!" + fieldCheckerMethodName(admField) + "()) return null;");
                codeBuilder.last().appendln("        return " + fieldGetterMethodName(admField) + "();");
                codeBuilder.last().appendln("    }");
                break;
            default:
                break;
        }

        //
        // Generate date specific field accessors
        //
        if (type == AdmPrimitive.Type.Date) {

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public void " + fieldSetterAsTimestampMethodName(admField) + "(final long val) {");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {

                writeReadOnlyValidator(admEntity, codeBuilder);

                // The existing value is captured before the backing object is written, so the
                // comparison and the recorded previous value refer to the old state.
                codeBuilder
                    .last()
                    .appendln(
                        "        final long existing = " + fieldGetterAsTimestampMethodName(admField) + "();");
                // Transactional entities record an update only when the timestamp actually
                // differs, so an unchanged write produces no change record. A negative timestamp
                // is recorded as a null Date, so for example -1 is logged as a cleared value while
                // 0 is logged as the epoch.
                codeBuilder.last().appendln("        if (val != existing) {");
                codeBuilder
                    .last()
                    .appendln(
                        "            recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), val >= 0l ? new Date(val) : null);");
                codeBuilder.last().appendln("        }");
            }

            // The backing object is written whether or not an update was recorded, so this write
            // must stay outside the transactional block.
            codeBuilder.last().appendln("        pojo()." + fieldSetterMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }

            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public long " + fieldGetterAsTimestampMethodName(admField)
                    + "() {");
            // The backing object's getter already holds epoch milliseconds for Date fields, so no
            // conversion is needed here.
            codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(admField) + "();");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }

            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public Long " + fieldGetterMethodName(admField)
                    + "AsTimestampObject() {");
            // Returns null for an unset field instead of the stored timestamp.
            codeBuilder.last().appendln("        if (!" + fieldCheckerMethodName(admField) + "()) return null;");
            codeBuilder.last().appendln("        return " + fieldGetterMethodName(admField) + "AsTimestamp();");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    "
                        + finalModifier
                        + "public void "
                        + fieldSetterAsInstantMethodName(admField)
                        + "(final %{java.time.Instant} val) {");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {

                writeReadOnlyValidator(admEntity, codeBuilder);

                codeBuilder
                    .last()
                    .appendln(
                        "        final %{java.time.Instant} existing = " + fieldGetterAsInstantMethodName(admField)
                            + "();");
                // Only clearing a set field is recorded here: a non-null Instant is recorded by the
                // timestamp setter below, which compares the epoch milliseconds.
                codeBuilder.last().appendln("        if (val == null && existing != null) {");
                codeBuilder
                    .last()
                    .appendln(
                        "            recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), null);");
                codeBuilder.last().appendln("        }");
            }

            // A null Instant clears the field, and a non-null one is routed through the timestamp
            // setter, whose own change recording covers this write.
            codeBuilder.last().appendln("        if (val != null) {");
            codeBuilder
                .last()
                .appendln(
                    "           " + fieldSetterAsTimestampMethodName(admField) + "(val.toEpochMilli());");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        else {");
            codeBuilder.last().appendln("           " + fieldClearerMethodName(admField) + "();");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public %{java.time.Instant} " + fieldGetterAsInstantMethodName(admField)
                        + "() {");
            // An unset field reads as null, and a set one is converted from the stored epoch
            // milliseconds.
            codeBuilder.last().appendln("        if (!" + fieldCheckerMethodName(admField) + "()) return null;");
            codeBuilder
                .last()
                .appendln(
                    "        return %{java.time.Instant}.ofEpochMilli(" + fieldGetterAsTimestampMethodName(admField)
                        + "());");
            codeBuilder.last().appendln("    }");
        }

        //
        // Generate user string specific accessor methods
        //
        if (type == AdmPrimitive.Type.String) {
            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public void " + fieldLenderMethodName(admField) + "(final %{com.prilavia.lang.XString} val) {");
            // Null, value-less and null-valued XStrings all take the plain String setter with
            // null, which returns before the mutability check, so clearing never requires an
            // immutable value.
            codeBuilder
                .last()
                .appendln(
                    "        if (val == null || !val.hasValue() || val.isNull()) {" + fieldSetterMethodName(admField)
                        + "((String)null); return;}");
            // Only immutable XStrings are accepted, and a mutable one throws before any change is
            // recorded or the backing object is touched.
            codeBuilder.last().appendln("        if (!val.isImmutable()) {throw new IllegalArgumentException(\"value is mutable\");}");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {

                writeReadOnlyValidator(admEntity, codeBuilder);

                codeBuilder
                    .last()
                    .appendln(
                        "        recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), val != null ? val.getValue() : null);");
            }

            codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterFromMethodName(admField) + "(final long val) {");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {

                writeReadOnlyValidator(admEntity, codeBuilder);

                // The long overload records its change as the decimal string of the value, for
                // example 42 is recorded as "42".
                codeBuilder
                    .last()
                    .appendln(
                        "        recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), String.valueOf(val));");
            }

            codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder.last().appendln("    " + finalModifier + "public <T extends %{com.prilavia.lang.XString}> T " + fieldGetterToMethodName(admField) + "(final %{com.prilavia.lang.IXStringFactory}<T> factory) {");
            // The factory's create(false) result is filled in by the backing object and returned,
            // so the caller picks the concrete XString type through the factory.
            codeBuilder.last().appendln("        final T to = factory.create(false);");
            codeBuilder.last().appendln("        pojo()." + fieldGetterToMethodName(admField) + "(to);");
            codeBuilder.last().appendln("        return to;");
            codeBuilder.last().appendln("    }");
        }

        //
        // Generate raw type accessor methods if available.
        //
        if (type.hasRawValue()) {
            // Raw-value accessors are generated for any type whose AdmPrimitive reports a raw
            // value, and for a String this is in addition to the XString accessors above.
            final String rawValueTypeName = "%{" + type.getRawValueType() + "}";

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public void " + fieldSetterFromMethodName(admField) + "(final " + rawValueTypeName
                        + " val) {");

            // Produce code to allow change producing logic to take place if needed
            if (!admEntity.isEmbedded() && admEntity.isTransactional()) {
                writeReadOnlyValidator(admEntity, codeBuilder);
                // The recorded new value comes from val.getValue(), and a null argument is
                // recorded as null.
                codeBuilder
                    .last()
                    .appendln(
                        "        recordFieldUpdate(" + fieldReflectorVarName(admField) + ", " + fieldGetterMethodName(admField)
                            + "(), val != null ? val.getValue() : null);");
            }

            codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln("    " + finalModifier + "public void " + fieldGetterToMethodName(admField) + "(final " + rawValueTypeName
                    + " val) {");
            codeBuilder.last().appendln("        pojo()." + fieldGetterToMethodName(admField) + "(val);");
            codeBuilder.last().appendln("    }");

            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", admField, codeBuilder);
            if (hasInterface) {
                codeBuilder.last().appendln("    @Override");
            }
            codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
            codeBuilder
                .last()
                .appendln(
                    "    " + finalModifier + "public " + rawValueTypeName + " " + fieldGetterUnsafeMethodName(admField)
                        + "() {");
            // Only String fields return the backing value from the raw-value getter. Every other
            // raw-value type generates a getter that always returns null.
            if (type == AdmPrimitive.Type.String) {
                codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(admField) + "();");
            }
            else {
                codeBuilder.last().appendln("        return null;");
            }
            codeBuilder.last().appendln("    }");
        }

        // Optional getters follow the raw-value accessors and come before the checker and clearer.
        writeOptionalGetterMethods(admEntity, admField, codeBuilder);

        //
        // Generate Field Checker
        //
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", admField, codeBuilder);
        if (hasInterface) {
            codeBuilder.last().appendln("    @Override");
        }
        codeBuilder.last().appendln("    " + finalModifier + "public boolean " + fieldCheckerMethodName(admField) + "() {");
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
            case Date:
            case String:
                // The checker and clearer delegate directly to the backing object for every type
                // except Currency and UUID.
                codeBuilder.last().appendln("        return pojo()." + fieldCheckerMethodName(admField) + "();");
                break;
            case Currency:
            case UUID:
                // Currency and UUID are never set, so their checker returns false.
                codeBuilder.last().appendln("        return false;");
                break;
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        codeBuilder.last().appendln("    }");

        //
        // Generate Field Clear
        //
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", admField, codeBuilder);
        if (hasInterface) {
            codeBuilder.last().appendln("    @Override");
        }
        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldClearerMethodName(admField) + "() {");
        switch (type) {
            case Byte:
            case Char:
            case Short:
            case Integer:
            case Long:
            case Float:
            case Double:
            case Boolean:
            case Date:
            case String:
                codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(admField) + "();");
                break;
            case Currency:
            case UUID:
                // Currency and UUID get a clearer with an empty body, so clearing has no effect on
                // the backing object.
                break;
            default:
                throw new IllegalArgumentException("Unknown primitive field type ['" + type + "]");
        }
        codeBuilder.last().appendln("    }");
    }

	@SuppressWarnings("deprecation")
	private final void writeUserPrimitiveArrayFieldMethods(final AdmEntity entity, final AdmField field, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
		final AdmPrimitiveArray fieldType = (AdmPrimitiveArray) field.getType();
		final String javaPrimitive = fieldType.getType().getTemplatedPrimitiveTypeName();
		final String iteratorType = fieldType.getType().getTemplatedXIteratorType();
		final String zgIteratorType = fieldType.getType().getTemplatedZGXIteratorType();

		// @Override is emitted only when an interface is generated. That is always the case for
		// non-embedded entities, and for embedded ones only on request.
		final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
		final boolean componentTypeIsNullable = ((AdmPrimitive) fieldType.getComponentType()).isNullable();
		final String finalModifier = fieldAccessorFinalModifier(entity);

		// User Mutator 1
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(field) + "(final " + javaPrimitive + "[] val) {");
		// Embedded entities and non-transactional entities get no read-only check and no update
		// recording.
		if (!entity.isEmbedded() && entity.isTransactional()) {
			writeReadOnlyValidator(entity, codeBuilder);
			// The previous value is read through the getter and recorded before pojo() is changed.
			// Moving this after the mutation would record the new value instead.
			codeBuilder.last().appendln("        recordFieldUpdate("+ fieldFidVarName(field) +", "+fieldGetterMethodName(field) +"());");
		}
		// Nullable component types are copied element by element. Null entries are skipped, so the
		// stored count can be smaller than the input length. For example, a three-element input
		// with one null stores two values.
		if (componentTypeIsNullable) {
			codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
			codeBuilder.last().appendln("        if (val != null) {");
			codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
			codeBuilder.last().appendln("                if (val[i] != null) {");
			codeBuilder.last().appendln("                    pojo()." + fieldAdderToMethodName(field) + "(val[i]);");
			codeBuilder.last().appendln("                }");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("        }");
		}
		else {
			// A null array is passed with length 0, so the generated setter never dereferences
			// val. The store itself receives the null reference.
			codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val, 0, val == null ? 0 : val.length);");
		}
		codeBuilder.last().appendln("    }");

		// User Mutator 2
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(field) + "From(final " + iteratorType + " val) {");
		if (!entity.isEmbedded() && entity.isTransactional()) {
			writeReadOnlyValidator(entity, codeBuilder);
			codeBuilder.last().appendln("        recordFieldUpdate("+ fieldFidVarName(field) +", "+fieldGetterMethodName(field) +"());");
		}
		if (componentTypeIsNullable) {
			codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
			// toFirst() rewinds the caller's iterator before hasNext(), so elements already
			// consumed by the caller are still copied. A null or empty iterator leaves the field
			// cleared.
			codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
			codeBuilder.last().appendln("            while(val.hasNext()) {");
			codeBuilder.last().appendln("                final " + javaPrimitive + " v = val.next();");
			codeBuilder.last().appendln("                if (v != null) {");
			codeBuilder.last().appendln("                    pojo()." + fieldAdderToMethodName(field) + "(v);");
			codeBuilder.last().appendln("                }");
			codeBuilder.last().appendln("            }");
			codeBuilder.last().appendln("        }");
		}
		else {
			codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val);");
		}
		codeBuilder.last().appendln("    }");

		// User Mutator 3
		if (fieldType.getType() == AdmPrimitive.Type.Byte) {
			codeBuilder.newCodeSegment();
			writeDeprecationComment("    ", field, codeBuilder);
			if (hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(field) + "From(final %{com.prilavia.io.IOBuffer} val, final int offset, final int len) {");
			if (!entity.isEmbedded() && entity.isTransactional()) {
				writeReadOnlyValidator(entity, codeBuilder);
				codeBuilder.last().appendln("        recordFieldUpdate("+ fieldFidVarName(field) +", "+fieldGetterMethodName(field) +"());");
			}
			codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val, offset, len);");
			codeBuilder.last().appendln("    }");
		}

		// User Mutator 4
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldAdderMethodName(field) + "(final " + javaPrimitive + " val) {");
		// The null check is emitted before the read-only validator and recordFieldUpdate. A
		// rejected null therefore never records a field update.
		if (componentTypeIsNullable && entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
			codeBuilder.last().appendln("        if (val == null) {");
			codeBuilder.last().appendln("            throw new NullPointerException(\"Can't set array field with a null value.\");");
			codeBuilder.last().appendln("        }");
		}
		if (!entity.isEmbedded() && entity.isTransactional()) {
			writeReadOnlyValidator(entity, codeBuilder);
			codeBuilder.last().appendln("        recordFieldUpdate("+ fieldFidVarName(field) +", "+fieldGetterMethodName(field) +"());");
		}
		codeBuilder.last().appendln("        pojo()." + fieldAdderToMethodName(field) + "(val);");
		codeBuilder.last().appendln("    }");

		writeFieldFluentMethods(entity, field, codeBuilder);

		// User Accessors 1
		if (fieldType.getType() != AdmPrimitive.Type.String) {
			codeBuilder.newCodeSegment();
			writeDeprecationComment("    ", field, codeBuilder);
			if (hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public int " + fieldGetterMethodName(field) + "Count() {");
			codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Count();");
			codeBuilder.last().appendln("    }");

			// User Accessors 2
			codeBuilder.newCodeSegment();
			writeDeprecationComment("    ", field, codeBuilder);
			if (hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + " " + fieldGetterMethodName(field) + "At(final int index) {");
			codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "At(index);");
			codeBuilder.last().appendln("    }");

			// User Accessors 3
			switch (fieldType.getType()) {
				case Date: {
					// User Accessor - Date as Timestamp
					codeBuilder.newCodeSegment();
					writeDeprecationComment("    ", field, codeBuilder);
					if (hasInterface) {
						codeBuilder.last().appendln("    @Override");
					}
					codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
					codeBuilder.last().appendln("    " + finalModifier + "public long " + fieldGetterMethodName(field) + "AtAsTimestamp(final int index) {");
					codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "AtAsTimestamp(index);");
					codeBuilder.last().appendln("    }");
					break;
				}
			}
		}

		// User Accessors 4
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + "[] " + fieldGetterMethodName(field) + "() {");
		// When enabled, the public getter becomes a one-line forward to EmptyIfNull and closes
		// there. The real body continues under a private Core method. Because of this, the switch
		// below writes into whichever method is open at that point.
		if (generateArrayGetterEmptyIfNull) {
			codeBuilder.last().appendln("        return " + fieldGetterMethodName(field) + "EmptyIfNull();");
			codeBuilder.last().appendln("    }");
			codeBuilder.last().appendln("    final private " + javaPrimitive + "[] " + fieldGetterMethodName(field) + "Core() {");
		}
		switch (fieldType.getType()) {
			case Byte:
			case Char:
			case Short:
			case Integer:
			case Long:
			case Float:
			case Double:
			case Boolean:
			case Date: {
				codeBuilder.last().appendln("        final int count = pojo()." + fieldGetterMethodName(field) + "Count();");
				// An empty field yields null rather than a zero-length array. Only EmptyIfNull
				// turns that into an empty array.
				codeBuilder.last().appendln("        if (count > 0) {");
				codeBuilder.last().appendln("            final " + javaPrimitive + "[] val = new " + javaPrimitive + "[count];");
				codeBuilder.last().appendln("            pojo()." + fieldGetterToMethodName(field) + "(val, 0);");
				codeBuilder.last().appendln("            return val;");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("        else {");
				codeBuilder.last().appendln("            return null;");
				codeBuilder.last().appendln("        }");
				break;
			}
			case String: {
				codeBuilder.last().appendln("        final %{com.prilavia.lang.XStringIterator} iterator = pojo()." + fieldGetterMethodName(field) + "Iterator();");
				codeBuilder.last().appendln("        final %{java.util.ArrayList}<String> list = new ArrayList<String>();");
				codeBuilder.last().appendln("        while (iterator.hasNext()) {");
				codeBuilder.last().appendln("            list.add(iterator.next());");
				codeBuilder.last().appendln("        }");
				// Strings are collected through the iterator because no count accessor is
				// generated for String arrays. As with the other types, an empty result is
				// returned as null.
				codeBuilder.last().appendln("        return list.size() > 0 ? list.<String>toArray(new String[list.size()]) : null;");
				break;
			}
			// Currency and UUID array getters always return null in the generated code. Their
			// EmptyIfNull variant therefore always returns the shared empty array.
			case Currency: {
				codeBuilder.last().appendln("        return null;");
				break;
			}
			case UUID: {
				codeBuilder.last().appendln("        return null;");
				break;
			}
			// Reaching this default at generation time means a primitive type with no array
			// support, and generation stops.
			default: {
				throw new IllegalStateException("Unsupported primitive array type '" + fieldType.getType() + "'");
			}
		}
		codeBuilder.last().appendln("    }");

		// User Accessors 5
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + "[] " + fieldGetterMethodName(field) + "EmptyIfNull() {");
		// Calls Core rather than the public getter when that getter forwards here. Calling the
		// public getter in that case would recurse without end.
		if (generateArrayGetterEmptyIfNull) {
			codeBuilder.last().appendln("        final " + javaPrimitive + "[] val = " + fieldGetterMethodName(field) + "Core();");
		}
		else {
			codeBuilder.last().appendln("        final " + javaPrimitive + "[] val = " + fieldGetterMethodName(field) + "();");
		}
		switch (fieldType.getType()) {
			case Byte: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_BYTE_ARRAY;");
				break;
			}
			case Char: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_CHAR_ARRAY;");
				break;
			}
			case Short: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_SHORT_ARRAY;");
				break;
			}
			case Integer: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_INT_ARRAY;");
				break;
			}
			case Long: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_LONG_ARRAY;");
				break;
			}
			case Float: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_FLOAT_ARRAY;");
				break;
			}
			case Double: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_DOUBLE_ARRAY;");
				break;
			}
			case Boolean: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_BOOLEAN_ARRAY;");
				break;
			}
			case Date: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_DATE_ARRAY;");
				break;
			}
			case String: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_STRING_ARRAY;");
				break;
			}
			case Currency: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_CURRENCY_ARRAY;");
				break;
			}
			case UUID: {
				codeBuilder.last().appendln("        return val != null ? val : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_UUID_ARRAY;");
				break;
			}
			default: {
				throw new IllegalStateException("Unsupported primitive array type '" + fieldType.getType() + "'");
			}
		}
		codeBuilder.last().appendln("    }");

		// User Accessors 6
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public " + zgIteratorType + " " + fieldGetterMethodName(field) + "Iterator() {");
		codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Iterator();");
		codeBuilder.last().appendln("    }");

		// User Accessors (Byte Only)
		if (fieldType.getType() == AdmPrimitive.Type.Byte) {
			codeBuilder.newCodeSegment();
			writeDeprecationComment("    ", field, codeBuilder);
			if (hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldGetterMethodName(field) + "To(final %{com.prilavia.io.IOBuffer} val, final int offset) {");
			codeBuilder.last().appendln("        pojo()." + fieldGetterMethodName(field) + "To(val, offset);");
			codeBuilder.last().appendln("    }");
		}

		writeOptionalGetterMethods(entity, field, codeBuilder);

		// Clearer
		codeBuilder.newCodeSegment();
		writeDeprecationComment("    ", field, codeBuilder);
		if (hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldClearerMethodName(field) + "() {");
		if (!entity.isEmbedded() && entity.isTransactional()) {
			writeReadOnlyValidator(entity, codeBuilder);
			codeBuilder.last().appendln("        recordFieldUpdate("+ fieldFidVarName(field) +", "+fieldGetterMethodName(field) +"());");
		}
		codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
		codeBuilder.last().appendln("    }");
	}

    /**
     * Writes every accessor for one entity-array field. Each method starts its own code segment
     * via newCodeSegment(), and the lines after it are appended to that segment through last().
     * The generateArrayGetterEmptyIfNull flag changes how the public getter and its EmptyIfNull
     * variant are wired together.
     */
    private final void writeUserEntityArrayFieldMethods(final AdmEntity entity, final AdmField field, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
        final AdmEntityArray fieldType = (AdmEntityArray) field.getType();

        // non-embedded entities, and embedded ones with generated interfaces, implement an
        // interface, so their field methods are flagged with @Override
        final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();

        // This modifier is prefixed to every generated accessor, so all methods for the field
        // share the same finality.
        final String finalModifier = fieldAccessorFinalModifier(entity);

        // Setter
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        writeJsonSetterAnnotations(field, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");            

        // With the Throw policy, the whole array is scanned before anything is cleared or
        // recorded. A null element therefore throws while the field still holds its old contents.
        // Under any other policy, null elements are skipped silently by the copy loop below.
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val != null) {");
            codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
            codeBuilder.last().appendln("                if (val[i] == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value at index '\" + i + \"'\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        
        // Only non-embedded transactional entities check read-only state and record updates. The
        // read-only check is emitted first, so a rejected write records nothing.
        if(!entity.isEmbedded() && entity.isTransactional()) {                
            writeReadOnlyValidator(entity, codeBuilder);

            // The getter is called before the clear on the following lines, so the recorded value
            // is the old contents. Moving this after the clear would record the new or empty state
            // instead.
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        // The setter replaces the contents rather than appending. A null argument leaves the field
        // empty.
        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("        if (val != null) {");
        codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
        codeBuilder.last().appendln("                if (val[i] != null) {");
        codeBuilder.last().appendln("                    pojo()." + fieldAdderToMethodName(field) + "(val[i]);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        // Lender
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldLenderMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");            
            
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val != null) {");
            codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
            codeBuilder.last().appendln("                if (val[i] == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value at index '\" + i + \"'\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
                
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("        if (val != null) {");
        codeBuilder.last().appendln("            for (int i = 0; i < val.length; i++) {");
        codeBuilder.last().appendln("                if (val[i] != null) {");
        // Same as the setter, but elements go through the lender path instead of the adder, so
        // ownership handling is left to the pojo's lender method.
        codeBuilder.last().appendln("                    pojo()." + fieldLenderToMethodName(field) + "(val[i]);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        
        // Setter from Iterator
        codeBuilder.newCodeSegment();

        writeDeprecationComment("    ", field, codeBuilder);
        
        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        // The iterator overload is hidden from Jackson, so JSON binding uses only the array
        // setter, which carries the JSON setter annotations.
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");            
            
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            // The null check walks the iterator to its end. The copy step below calls toFirst()
            // again to rewind, so both passes see every element. Removing either rewind would make
            // the copy see nothing.
            codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
            codeBuilder.last().appendln("            int i = 0;");
            codeBuilder.last().appendln("            while (val.hasNext()) {");
            codeBuilder.last().appendln("                if (val.next() == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {                
            writeReadOnlyValidator(entity, codeBuilder);
                
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        // A null or empty iterator leaves the field cleared, matching the array setter's handling
        // of a null array.
        codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
        codeBuilder.last().appendln("            while (val.hasNext()) {");
        codeBuilder.last().appendln("                final " + fieldType.getType().getTemplatedJavaTypeName() + " v = val.next();");
        codeBuilder.last().appendln("                if (v != null) {");
        codeBuilder.last().appendln("                    pojo()." + fieldAdderToMethodName(field) + "(v);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        // Lender From Iterator
        codeBuilder.newCodeSegment();

        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        // This is the iterator form of the lender. It shares the rewind-then-scan behaviour of the
        // iterator setter above.
        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldLenderMethodName(field) + "From(final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");            
            
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
            codeBuilder.last().appendln("            int i = 0;");
            codeBuilder.last().appendln("            while (val.hasNext()) {");
            codeBuilder.last().appendln("                if (val.next() == null) {");
            codeBuilder.last().appendln("                    throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("                }");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
    
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
            
        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("        if (val != null && val.toFirst().hasNext()) {");
        codeBuilder.last().appendln("            while(val.hasNext()) {");
        codeBuilder.last().appendln("                final " + fieldType.getType().getTemplatedJavaTypeName() + " v = val.next();");
        codeBuilder.last().appendln("                if (v != null) {");
        codeBuilder.last().appendln("                    pojo()." + fieldLenderToMethodName(field) + "(v);");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        
        // Add To.
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        writeJsonSetterAnnotations(field, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldAdderMethodName(field) + "(final " + fieldType.getType().getTemplatedJavaTypeName() + " val) {");            
            
        // The single-element adders reject only a null argument under Throw. Under other policies
        // the value is passed to the pojo unchanged, nulls included.
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val == null) {");
            codeBuilder.last().appendln("            throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
            
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        codeBuilder.last().appendln("        pojo()." + fieldAdderToMethodName(field) + "(val);");
        codeBuilder.last().appendln("    }");

        // Lend.
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        writeJsonSetterAnnotations(field, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldLenderMethodName(field) + "(final " + fieldType.getType().getTemplatedJavaTypeName() + " val) {");            
            
        if(entity.getNullEntityArrayElementPolicy() == AdmEntity.NullArrayElementPolicy.Throw) {
            codeBuilder.last().appendln("        if (val == null) {");
            codeBuilder.last().appendln("            throw new NullPointerException(\"Can't set array field with a null value.\");");
            codeBuilder.last().appendln("        }");
        }
        
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
            
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }

        codeBuilder.last().appendln("        pojo()." + fieldLenderToMethodName(field) + "(val);");
        codeBuilder.last().appendln("    }");
        
        // Fluent variants are written between the mutators and the getters, so they share the same
        // output ordering.
        writeFieldFluentMethods(entity, field, codeBuilder);

        // Getter
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");
        
        writeJsonGetterAnnotations(field, codeBuilder);

        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        
        // When the flag is set, the public getter never returns null: it delegates to EmptyIfNull.
        // The array-building body that follows then becomes a private Core method, because the
        // header on the next lines closes the getter and opens Core.
        if(generateArrayGetterEmptyIfNull) {
            codeBuilder.last().appendln("        return " + fieldGetterMethodName(field) + "EmptyIfNull();");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    final private " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "Core() {");
        }

        // A new array is built on each call from the pojo's count and iterator, so changing the
        // returned array does not change the field. A count of 0 yields null rather than an empty
        // array. For example, a count of 3 allocates a 3-element array and copies three iterator
        // steps.
        codeBuilder.last().appendln("        final int count = pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("        if (count > 0) {");
        codeBuilder.last().appendln("            final " + fieldType.getTemplatedJavaTypeName() + " val = new " + fieldType.getType().getTemplatedJavaTypeName() + "[count];");
        codeBuilder.last().appendln("            final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> iterator = pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("            for (int i = 0 ; i < count ; i++) {");
        codeBuilder.last().appendln("                val[i] = iterator.next();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return val;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        else {");
        codeBuilder.last().appendln("            return null;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        
        // Empty If Null getter
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "EmptyIfNull() {");
        
        // EmptyIfNull must read Core, not the public getter. The getter delegates back to
        // EmptyIfNull when the flag is set, so calling it here would recurse without end.
        if(generateArrayGetterEmptyIfNull) {
            codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + fieldGetterMethodName(field) + "Core();");
        }
        else {
            codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + fieldGetterMethodName(field) + "();");
        }

        // Null, which means a count of 0, maps to the element type's shared EMPTY_ARRAY constant
        // instead of a new allocation.
        codeBuilder.last().appendln("        return val != null ? val : " + fieldType.getType().getTemplatedJavaTypeName() + ".EMPTY_ARRAY;");
        codeBuilder.last().appendln("    }");
        
        // Count getter
        codeBuilder.newCodeSegment();

        writeDeprecationComment("    ", field, codeBuilder);
            
        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public int " + fieldGetterMethodName(field) + "Count() {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("    }");
        
        // AtIndex getter
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getType().getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "At(final int index) {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "At(index);");
        codeBuilder.last().appendln("    }");
        
        // Iterator getter
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        codeBuilder.last().appendln("    " + finalModifier + "public %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> " + fieldGetterMethodName(field) + "Iterator() {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("    }");
        
        // Take
        codeBuilder.newCodeSegment();
            
        writeDeprecationComment("    ", field, codeBuilder);

        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        // Take copies the elements just like the getter, but it also acquires each one. The caller
        // then owns a reference to every element in the returned array. It returns null when the
        // field is empty, and it does not clear the field.
        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + fieldTakerMethodName(field) + "() {");
        codeBuilder.last().appendln("        final int count = pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("        if (count > 0) {");
        codeBuilder.last().appendln("            final " + fieldType.getTemplatedJavaTypeName() + " val = new " + fieldType.getType().getTemplatedJavaTypeName() + "[count];");
        codeBuilder.last().appendln("            final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> iterator = pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("            for (int i = 0 ; i < count ; i++) {");
        // acquire() is called on each element as it is stored, so every returned element has been
        // acquired exactly once per call.
        codeBuilder.last().appendln("                (val[i] = iterator.next()).acquire();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            return val;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        else {");
        codeBuilder.last().appendln("            return null;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        
        // Optional getter wrappers
        codeBuilder.newCodeSegment();
        // The optional getter wrappers are given their own segment and are generated by a shared
        // helper rather than inline here.
        writeOptionalGetterMethods(entity, field, codeBuilder);

        // Clearer
        codeBuilder.newCodeSegment();
        
        writeDeprecationComment("    ", field, codeBuilder);
        
        if(hasInterface)
            codeBuilder.last().appendln("    @Override");

        // The clearer checks read-only state and records the update as the mutators above do.
        codeBuilder.last().appendln("    " + finalModifier + "public void " + fieldClearerMethodName(field) + "() {");            
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("    }");
    }



    /*
     * Writes the user accessor methods for an enumeration array field.
     */
	private final void writeUserEnumerationArrayFieldMethods(final AdmEntity entity, final AdmField field, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
    	// A field of another type fails here with a ClassCastException.
    	final AdmEnumerationArray fieldType = (AdmEnumerationArray)field.getType();
        // Embedded entities only get @Override annotations when they are configured to generate
        // interfaces; for non-embedded entities the interface always exists.
        final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
    	final String finalModifier = fieldAccessorFinalModifier(entity);
        
        // Setter
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        writeJsonSetterAnnotations(field, codeBuilder);
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        // Only non-embedded transactional entities check read-only state and record the prior
        // value before changing it; the old value must be read before the pojo is updated, so this
        // block has to stay ahead of the delegate call.
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        // A null array is passed on as length 0, so setting null clears the field instead of
        // failing on val.length; for an array of 4 the range is (0, 4).
        codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val, 0, val == null ? 0 : val.length);");
        codeBuilder.last().appendln("    }");
        
        // SetterFrom method for array
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        // The iterator-based setter is hidden from JSON so that only the array setter is bound
        // during deserialization.
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        codeBuilder.last().appendln("        pojo()." + fieldSetterFromMethodName(field) + "(val);");
        codeBuilder.last().appendln("    }");
        
        // Adder method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        writeJsonSetterAnnotations(field, codeBuilder);
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldAdderMethodName(field) + "(final " + fieldType.getType().getTemplatedJavaTypeName() + " val) {");
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        codeBuilder.last().appendln("        pojo()." + fieldAdderToMethodName(field) + "(val);");
        codeBuilder.last().appendln("    }");

        // Fluent methods
        writeFieldFluentMethods(entity, field, codeBuilder);

        // Setter method (list)
        codeBuilder.newCodeSegment();
        // The list setter is always deprecated: a field that is deprecated gets its own
        // deprecation comment, otherwise a bare @Deprecated is written.
        if(field.isDeprecated()) {
        	writeDeprecationComment("    ", field, codeBuilder);
        }
        else {
        	codeBuilder.last().appendln("    @Deprecated");
        }
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        
        // The list setter is deprecated and is not json serialized
        codeBuilder.newCodeSegment();
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field)  + "List(final %{java.util.List}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        // The list setter clears first, so a null or empty list leaves the field empty, and each
        // element is appended in list order. The pojo is cleared directly, as the update is
        // recorded above.
        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("        if (val != null && val.size() > 0) {");
        codeBuilder.last().appendln("            for (int i = 0; i < val.size(); i++) {");
        codeBuilder.last().appendln("                pojo()." + fieldAdderToMethodName(field) + "(val.get(i));");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        // Count getter method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        // Count, index, list and iterator accessors are marked JsonIgnore so that the array getter
        // is the only JSON view of the field.
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier + "public int " + fieldGetterMethodName(field) + "Count() {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("    }");

        // At method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getType().getTemplatedJavaTypeName()  + " " + fieldGetterMethodName(field) + "At(final int index) {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "At(index);");
        codeBuilder.last().appendln("    }");

        // Getter method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        writeJsonGetterAnnotations(field, codeBuilder);
        codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        // This flag changes the shape of the getter and of the EmptyIfNull method together; both
        // branches must stay in step or the generated class will not compile or will recurse.
        if(generateArrayGetterEmptyIfNull) {
            codeBuilder.last().appendln("        return "+ fieldGetterMethodName(field) + "EmptyIfNull();");
            codeBuilder.last().appendln("    }");

            // When empty-if-null getters are enabled, the public getter is closed above and this
            // private Core method holds the real null-returning body, so the public getter never
            // returns null while Core still can.
            codeBuilder.last().appendln("    final private " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "Core() {");
        }
        // A count of zero yields null rather than a zero-length array, which is why the
        // EmptyIfNull variant exists; for count 3 an array of length 3 is filled from index 0.
        codeBuilder.last().appendln("        final int count = pojo()." + fieldGetterMethodName(field) + "Count();");
        codeBuilder.last().appendln("        if (count > 0) {");
        codeBuilder.last().appendln("            final " + fieldType.getType().getTemplatedJavaTypeName() + "[] val = new " + fieldType.getType().getTemplatedJavaTypeName() + "[count];");
        codeBuilder.last().appendln("            pojo()." + fieldGetterToMethodName(field) + "(val, 0);");
        codeBuilder.last().appendln("            return val;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        else {");
        codeBuilder.last().appendln("            return null;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");

        // Empty-if-null getter method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "EmptyIfNull() {");
        if(generateArrayGetterEmptyIfNull) {
            // Must call Core rather than the public getter here: with empty-if-null enabled the
            // public getter calls EmptyIfNull, so calling it back would recurse without end.
            codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + fieldGetterMethodName(field) + "Core();");
        }
        else {
            // Without empty-if-null, the public getter returns null for an empty array, so that
            // null is mapped to EMPTY_ARRAY below.
            codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + fieldGetterMethodName(field) + "();");
        }
        	
        // Relies on the element type exposing a static EMPTY_ARRAY constant of the array type.
        codeBuilder.last().appendln("        return val != null ? val : " + fieldType.getType().getTemplatedJavaTypeName() + ".EMPTY_ARRAY;");
        codeBuilder.last().appendln("    }");

        // List getter
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier +"public %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + "> " + fieldGetterMethodName(field) + "List() {");
        codeBuilder.last().appendln("        final %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + "> rc = new %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + ">();");
        // Builds a new list on every call by walking the pojo iterator, so changes to the returned
        // list do not reach the field.
        codeBuilder.last().appendln("        final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> it = pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("        while (it.hasNext()) {");
        codeBuilder.last().appendln("           rc.add(it.next());");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        return rc;");
        codeBuilder.last().appendln("    }");

        // Iterator getter
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        codeBuilder.last().appendln("    " + finalModifier +"public %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> " + fieldGetterMethodName(field) + "Iterator() {");
        codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "Iterator();");
        codeBuilder.last().appendln("    }");

        // Optional value acccessors
        writeOptionalGetterMethods(entity, field, codeBuilder);

        // Clearer method
        codeBuilder.newCodeSegment();
        writeDeprecationComment("    ", field, codeBuilder);
        if(hasInterface)
        	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldClearerMethodName(field) + "() {");
        if(!entity.isEmbedded() && entity.isTransactional()) {
            writeReadOnlyValidator(entity, codeBuilder);
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldFidVarName(field) + ", " + fieldGetterMethodName(field) + "());");
        }
        codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the user accessor methods for an enumeration field.
     */
    private final void writeUserEnumerationFieldMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
    	final AdmEnumeration fieldType = (AdmEnumeration)field.getType();
        final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
    	final String finalModifier = fieldAccessorFinalModifier(entity);

    	// Setter method
    	codeBuilder.newCodeSegment();
    	writeDeprecationComment("    ", field, codeBuilder);
    	if(hasInterface)
    		codeBuilder.last().appendln("    @Override");
        writeJsonSetterAnnotations(field, codeBuilder);
    	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        if(!entity.isEmbedded() && entity.isTransactional()) {
        	writeReadOnlyValidator(entity, codeBuilder);
        	
        	// Record updated
            codeBuilder.last().appendln("        recordFieldUpdate(" + fieldReflectorVarName(field) + ", " + fieldGetterMethodName(field) + "(), val);");
        }
    	codeBuilder.last().appendln("        pojo()." + fieldSetterMethodName(field) + "(val);");
    	codeBuilder.last().appendln("    }");
        
        // Fluent methods
        writeFieldFluentMethods(entity, field, codeBuilder);

    	// Getter method
    	codeBuilder.newCodeSegment();
    	writeDeprecationComment("    ", field, codeBuilder);
    	if(hasInterface)
    		codeBuilder.last().appendln("    @Override");
        writeJsonGetterAnnotations(field, codeBuilder);
    	codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
    	codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "();");
    	codeBuilder.last().appendln("    }");

        // Optional value acccessors
        writeOptionalGetterMethods(entity, field, codeBuilder);

    	// Checker method
    	codeBuilder.newCodeSegment();
    	writeDeprecationComment("    ", field, codeBuilder);
    	if(hasInterface)
    		codeBuilder.last().appendln("    @Override");
    	codeBuilder.last().appendln("    " + finalModifier +"public boolean " + fieldCheckerMethodName(field) + "() {");
    	codeBuilder.last().appendln("        return pojo()." + fieldCheckerMethodName(field) + "();");
    	codeBuilder.last().appendln("    }");

    	// Clearer method
    	codeBuilder.newCodeSegment();
    	writeDeprecationComment("    ", field, codeBuilder);
    	if(hasInterface)
    		codeBuilder.last().appendln("    @Override");
    	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldClearerMethodName(field) + "() {");
    	codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
    	codeBuilder.last().appendln("    }");
    }

    /**
     * Writes the user accessor methods for an entity field.
     */
    private final void writeUserEntityFieldMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
    	final AdmEntity fieldType = (AdmEntity)field.getType();
        final boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();
    	final String finalModifier = fieldAccessorFinalModifier(entity);
        
        // An entity field takes the delegating path when either the owner or the field's entity
        // type is embedded; only a non-embedded field on a non-embedded owner is stored directly
        // with parent/child tracking.
        if(entity.isEmbedded() || fieldType.isEmbedded()) {
        	// Write special code for embedded entity fields
            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            writeJsonSetterAnnotations(field, codeBuilder);
            codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
            if(!entity.isEmbedded() && entity.isTransactional()) {
            	writeReadOnlyValidator(entity, codeBuilder);
            	
            	// Record updated
                codeBuilder.last().appendln("        recordFieldUpdate(" + fieldReflectorVarName(field) + ", " + fieldGetterMethodName(field) + "(), val);");
            }
            codeBuilder.last().appendln("        pojo()." + fieldSetterMethodName(field) + "(val);");
            codeBuilder.last().appendln("    }");
            
            // Lender method
            codeBuilder.newCodeSegment();
            writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            // The lender variant is generated alongside the setter only on the embedded path and
            // delegates to the pojo's lender of the same name.
            codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldLenderMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName()+" val) {");
            if(!entity.isEmbedded() && entity.isTransactional()) {
            	writeReadOnlyValidator(entity, codeBuilder);
            	
            	// Record updated
                codeBuilder.last().appendln("        recordFieldUpdate(" + fieldReflectorVarName(field) + ", " + fieldGetterMethodName(field) + "(), val);");
            }
            codeBuilder.last().appendln("        pojo()." + fieldLenderMethodName(field) + "(val);");
            codeBuilder.last().appendln("    }");
        	
            // Fluent methods
            writeFieldFluentMethods(entity, field, codeBuilder);

        	// Getter method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            writeJsonGetterAnnotations(field, codeBuilder);
        	codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        	codeBuilder.last().appendln("        return pojo()." + fieldGetterMethodName(field) + "();");
        	codeBuilder.last().appendln("    }");

        	// Getter to method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
        	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldGetterToMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " to) {");
        	codeBuilder.last().appendln("        pojo()." + fieldGetterToMethodName(field) + "(to);");
        	codeBuilder.last().appendln("    }");

        	// Taker method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldTakerMethodName(field) + "() {");
        	codeBuilder.last().appendln("        return pojo()." + fieldTakerMethodName(field) + "();");
        	codeBuilder.last().appendln("    }");

            // Optional value acccessors
            writeOptionalGetterMethods(entity, field, codeBuilder);

        	// Checker method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    " + finalModifier +"public boolean " + fieldCheckerMethodName(field) + "() {");
        	codeBuilder.last().appendln("        return pojo()." + fieldCheckerMethodName(field) + "();");
        	codeBuilder.last().appendln("    }");

    		// Clearer method
    		codeBuilder.newCodeSegment();
    		writeDeprecationComment("    ", field, codeBuilder);
    		if(hasInterface)
    			codeBuilder.last().appendln("    @Override");
    		codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldClearerMethodName(field) + "() {");
    		codeBuilder.last().appendln("        pojo()." + fieldClearerMethodName(field) + "();");
    		codeBuilder.last().appendln("    }");
        }
        else {
        	// Setter method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            writeJsonSetterAnnotations(field, codeBuilder);
        	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
        	// Unlike the other setters, the read-only check here is written without testing
        	// whether the entity is transactional.
        	writeReadOnlyValidator(entity, codeBuilder);

        	// Validate new value and update parent / self as needed
            codeBuilder.last().appendln("        if (val != " + fieldGetterMethodName(field) + "()) {");
            // Checked before the old value is touched, so a value that already has another parent
            // is rejected while the field is still intact.
            codeBuilder.last().appendln("            assertSingleParent(val);");

            // Remove old value
            codeBuilder.last().appendln("            if (" + fieldValueVarName(field) + " != null) {");
            codeBuilder.last().appendln("                removeChild(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + ");");
            codeBuilder.last().appendln("                " + fieldValueVarName(field) + ".dispose();");
            codeBuilder.last().appendln("            }");
            
            // Add new value
            codeBuilder.last().appendln("            if (val != null) {");
            // Null is allowed and simply leaves the field without a child, which is how the
            // clearer below works.
            codeBuilder.last().appendln("                addChild(" + fieldFidVarName(field) + ", val);");
            codeBuilder.last().appendln("            }");
            
            // Update the field
            codeBuilder.last().appendln("            " + fieldValueVarName(field) + " = val;");
            codeBuilder.last().appendln("        }");
        	codeBuilder.last().appendln("    }");
            
            // Fluent methods
            writeFieldFluentMethods(entity, field, codeBuilder);

        	// Getter method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
            writeJsonGetterAnnotations(field, codeBuilder);
        	codeBuilder.last().appendln("    " + finalModifier +"public " + fieldType.getTemplatedJavaTypeName() + " " + fieldGetterMethodName(field) + "() {");
        	codeBuilder.last().appendln("        return " + fieldValueVarName(field) + ";");
        	codeBuilder.last().appendln("    }");
        	
            // Optional accessors
            writeOptionalGetterMethods(entity, field, codeBuilder);

        	// Checker method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    " + finalModifier +"public boolean " + fieldCheckerMethodName(field) + "() {");
        	// Presence is just a non-null stored value, matching the setter, which stores null to
        	// clear.
        	codeBuilder.last().appendln("        return " + fieldValueVarName(field) + " != null;");
        	codeBuilder.last().appendln("    }");

        	// Clearer method
        	codeBuilder.newCodeSegment();
        	writeDeprecationComment("    ", field, codeBuilder);
        	if(hasInterface)
        		codeBuilder.last().appendln("    @Override");
        	codeBuilder.last().appendln("    " + finalModifier +"public void " + fieldClearerMethodName(field) + "() {");
        	// Clearing goes through the setter so that the old child is also detached and
        	// disposed, rather than only nulling the variable.
        	codeBuilder.last().appendln("        " + fieldSetterMethodName(field) + "(null);");
        	codeBuilder.last().appendln("    }");
        }
    }

	

	private final void writeUserCollectionFieldMethods(
			AdmEntity entity, 
			AdmField field, 
			AdmSourceCodeBuilder codeBuilder) {
		AdmCollection fieldType = (AdmCollection)field.getType();
		String finalModifier = fieldAccessorFinalModifier(entity);
	
		// build setter 
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		codeBuilder.last().appendln("    "+finalModifier+"private void "+fieldSetterMethodName(field)+"("+fieldType.getTemplatedJavaTypeName()+" val) {");
		// The generated setter accepts a collection only once. A second set without a clear
		// throws, so the child registered under this fid is never silently replaced.
		codeBuilder.last().appendln("        if ("+fieldValueVarName(field)+" != null) {");
		codeBuilder.last().appendln("            throw new IllegalStateException(\"attempt to set an already set collection field\");");
		codeBuilder.last().appendln("        }");
		// The value is assigned and registered as a child in a single expression, so the field and
		// the child list change together.
		codeBuilder.last().appendln("        addChild(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + " = val);");
		codeBuilder.last().appendln("    }");

		// build getter 
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		codeBuilder.last().appendln("    "+finalModifier+"public "+fieldType.getTemplatedJavaTypeName()+" "+fieldGetterMethodName(field)+"() {");
		// The generated getter creates the collection lazily on first access through the setter.
		// This means a read can add a child node.
		codeBuilder.last().appendln("        if ("+fieldValueVarName(field)+" == null) {");
		codeBuilder.last().appendln("            "+fieldSetterMethodName(field)+"("+fieldType.getTemplatedJavaTypeName()+".create());");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        return "+fieldValueVarName(field)+";");
		codeBuilder.last().appendln("    }");

		// build clearer 
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		codeBuilder.last().appendln("    "+finalModifier+"private void "+fieldClearerMethodName(field)+"() {");
		codeBuilder.last().appendln("        if ("+fieldValueVarName(field)+" != null) {");
		// The generated clearer detaches the child before nulling the field, so the setter can be
		// used again afterwards.
		codeBuilder.last().appendln("            removeChild(" + fieldFidVarName(field) + ", " + fieldValueVarName(field) + ");");
		codeBuilder.last().appendln("            "+fieldValueVarName(field)+" = null;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeUserFieldMethods(
			AdmEntity entity, 
			AdmField field, 
			boolean generateArrayGetterEmptyIfNull,
			AdmSourceCodeBuilder codeBuilder) {
		AdmType fieldType = field.getType();
		
		// separator
		codeBuilder.last().appendln();
		codeBuilder.last().appendln("    // -----'"+field.getName()+"' -----");

		// generate field id methods
		writeFieldIdMethods(entity, field, codeBuilder);
		
		if (fieldType instanceof AdmPrimitive) {
		
			writeUserPrimitiveFieldMethods(entity, field, codeBuilder);
			
		} else if (fieldType instanceof AdmArray) {
		
			if (fieldType instanceof AdmPrimitiveArray) {
				writeUserPrimitiveArrayFieldMethods(entity, field, generateArrayGetterEmptyIfNull, codeBuilder);
			} else if (fieldType instanceof AdmEntityArray) {
				writeUserEntityArrayFieldMethods(entity, field, generateArrayGetterEmptyIfNull, codeBuilder);
			} else if (fieldType instanceof AdmEnumerationArray) {
				writeUserEnumerationArrayFieldMethods(entity, field, generateArrayGetterEmptyIfNull, codeBuilder);
			}
			
		} else if (fieldType instanceof AdmEnumeration) {
			
			writeUserEnumerationFieldMethods(entity, field, codeBuilder);
			
		} else if (fieldType instanceof AdmEntity) {
	
			writeUserEntityFieldMethods(entity, field, codeBuilder);	
			
		} else if (fieldType instanceof AdmCollection) {
			
			writeUserCollectionFieldMethods(entity, field, codeBuilder);
					
		} else {
			
			// Every field type must match one of the branches above. An array type that is none of
			// the three array kinds falls through silently and emits no accessors.
			throw new IllegalArgumentException("unknown field type '"+fieldType.getTemplatedJavaTypeName()+"' (class="+fieldType.getClass().getName()+")");
		}
		
		// separator
        codeBuilder.last().appendln("    // -----'"+field.getName()+"' -----");
	}
	
	private final void writeFieldMethods(
			AdmEntity entity, 
			List<AdmField> fields, 
			Map<Short, AdmFieldBlock> blocks,
			boolean generateArrayGetterEmptyIfNull,
			AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.last().appendln("    // ----- field getter/setter methods -----");
		
		writeContainedEntityCollectionElementMethods(entity, codeBuilder);
		
		// Methods for field blocks are written before plain field methods. The emitted member
		// order follows this loop order.
		for (AdmFieldBlock block : blocks.values()) {
			for (AdmField field : block.fields()) {
				writeUserFieldBlockMethods(entity, block, field, generateArrayGetterEmptyIfNull, codeBuilder);
			}
		}
		
		for (AdmField field : fields) {
			writeUserFieldMethods(entity, field, generateArrayGetterEmptyIfNull, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- field getter/setter methods -----");
	}

	private final void writePoolingMethods(
			AdmEntity entity,
			AdmSourceCodeBuilder codeBuilder) {
		codeBuilder.newCodeSegment();
	
		codeBuilder.last().appendln("    // ----- pooling related methods -----");
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public "+entity.getName()+" init() {");
		codeBuilder.last().appendln("        reset();");		
		if (entity.isEmbedded()) {
			// Embedded entities start at an ownership count of 1 after init(), so the first
			// dispose() returns them to the pool.
			codeBuilder.last().appendln("        _ownershipCount.set(1);");		
		} else if (entity.containedInSet().size() > 0) {
			// Entities that can sit in a set get their fid reset on init, so a pooled instance
			// does not carry the previous owner's id.
			codeBuilder.last().appendln("        fid = 0l;");
		}
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
		
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public "+entity.getName()+" setPool(final %{com.prilavia.util.UtlPool}<"+entity.getName()+"> pool) {");
		codeBuilder.last().appendln("        _pool = pool;");
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public %{com.prilavia.util.UtlPool}<"+entity.getName()+"> getPool() {");
		codeBuilder.last().appendln("        return _pool;");
		codeBuilder.last().appendln("    }");
		
		if (entity.isEmbedded()) {
			codeBuilder.last().appendln("    final public "+entity.getName()+" acquire() {");
			codeBuilder.last().appendln("        final int val = _ownershipCount.incrementAndGet();");
			// The generated acquire() treats a count that is still at or below 1 after
			// incrementing as reuse of a disposed entity. init() sets the count to 1, so a live
			// entity moves to 2 or more. Without a pool the check is skipped.
			codeBuilder.last().appendln("        if (val <= 1 && _pool != null) {");
			codeBuilder.last().appendln("            throw new IllegalStateException(\"attempt to acquire an already disposed entity\");");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        return this;");
			codeBuilder.last().appendln("    }");
			
			codeBuilder.last().appendln("    final public int getOwnershipCount() {");
			codeBuilder.last().appendln("        return _ownershipCount.get();");
			codeBuilder.last().appendln("    }");

			codeBuilder.last().appendln("    final public void dispose(final boolean freeBackingStorage) {");
			codeBuilder.last().appendln("        final int val = _ownershipCount.decrementAndGet();");		
			// The generated dispose() throws on a count below zero only when the entity is pooled.
			// An unpooled entity can go negative silently.
			codeBuilder.last().appendln("        if (val < 0 && _pool != null) {");
			codeBuilder.last().appendln("            throw new IllegalStateException(\"attempt to dispose an already disposed entity\");");
			codeBuilder.last().appendln("        }");
			// Only the release that brings the count to exactly zero returns the entity to the
			// pool. "created" is reset before put() so that a reused instance does not look
			// created. Backing storage is freed only on request.
			codeBuilder.last().appendln("        if (val == 0 && _pool != null) {");
			codeBuilder.last().appendln("            created = false;");
			codeBuilder.last().appendln("            if (freeBackingStorage) clear(true);");
			codeBuilder.last().appendln("            _pool.put(this);");
			codeBuilder.last().appendln("            _memstats.onEntityDisposed("+entity.getFullName()+".class, MemoryStats.EntityType."+getMemoryStatsEntityType(entity)+", true);");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
			codeBuilder.last().appendln("    final public void dispose() {");
			codeBuilder.last().appendln("        dispose(false);");
			codeBuilder.last().appendln("    }");
		} 
	    codeBuilder.last().appendln("    // ----- pooling related methods -----");
	}
	
	private final void writeFinalizeMethod(
			AdmEntity entity,
			AdmSourceCodeBuilder codeBuilder) {
		if (generateFinalizerMethods(entity)) {
			codeBuilder.newCodeSegment();
			codeBuilder.last().appendln("    @Override");
		    codeBuilder.last().appendln("    final public void finalize() {");
		    // With IOBuffer backing storage, the finalizer only records the buffer's capacity in
		    // memstats and does not dispose it. Otherwise it disposes the serialized buffer.
		    if (useIOBufferAsBackingStorage(entity)) {
		    	codeBuilder.last().appendln("        if (hasSerializedBuffer()) {");
		    	codeBuilder.last().appendln("            _memstats.onEntityDataDisposed("+entity.getFullName()+".class, MemoryStats.EntityType."+getMemoryStatsEntityType(entity)+", _serializedBuffer.getCapacity(), false);");
		    	codeBuilder.last().appendln("        }");
		    } else {
		        codeBuilder.last().appendln("        disposeSerializedBuffer(true);");
		    }
		    // In the generated finalizer, a zero ownership count means the entity was disposed
		    // properly. Any other count is reported as a leak.
		    codeBuilder.last().appendln("        if (getOwnershipCount() != 0) {");
		    codeBuilder.last().appendln("            _memstats.onEntityLeaked("+entity.getFullName()+".class, MemoryStats.EntityType."+getMemoryStatsEntityType(entity)+");");
		    codeBuilder.last().appendln("        }");
		    codeBuilder.last().appendln("        else {");
		    codeBuilder.last().appendln("            _memstats.onEntityDisposed("+entity.getFullName()+".class, MemoryStats.EntityType."+getMemoryStatsEntityType(entity)+", false);");
		    codeBuilder.last().appendln("        }");
		    codeBuilder.last().appendln("    }");
		}
	}
	
	final void generateClass(AdmEntity entity, String encodingType, boolean generateArrayGetterEmptyIfNull, AdmSourceCodeBuilder codeBuilder) throws Exception {
		
		// get necessary collections
        List<AdmField> allfields = prepareFieldList(entity);
        // A separate copy is used so the lists passed to block preparation and writers can differ
        // from "allfields", which the POJO, fid and reflector writers receive.
        List<AdmField> fields = new ArrayList<>();
        fields.addAll(allfields);

        Map<Short, AdmFieldBlock> blocks = prepareFieldBlocks(fields);
                
        // init code segment
        codeBuilder.last().appendln("");

        // class declaration
		writeClassDeclaration(entity, encodingType, fields, codeBuilder);
        codeBuilder.last().appendln("");

        // pool factories
        writePoolFactoriesClassDeclarations(entity, codeBuilder);
        codeBuilder.last().appendln("");
				
        // block serializers
		writeBlockSerializerClassDeclarations(entity, blocks, codeBuilder);
		codeBuilder.last().appendln("");
		
		// serializer
		writeSerializerClassDeclaration(entity, fields, blocks, codeBuilder);
		
        // block deserializers
		writeBlockDeserializerClassDeclarations(entity, blocks, codeBuilder);
        codeBuilder.last().appendln("");
        writeEnumerationArrayDeserializerClassDeclarations(entity, fields, codeBuilder);
        codeBuilder.last().appendln("");
		writeDeserializerClassDeclaration(entity, fields, blocks, codeBuilder);
        codeBuilder.last().appendln("");
        
        // pojo class
		writePojoClassDeclaration(entity, allfields, fields, blocks, codeBuilder);
		
		// fid variables
		String last_fid = null;
		// Fid declarations are emitted only for non-embedded entities that hold children, can be
		// held in a set, or are transactional. "last_fid" stays null otherwise and is passed on to
		// the node-method writer.
		if (!entity.isEmbedded() && (entity.containsChildren() || !entity.containedInSet().isEmpty() || entity.isTransactional())) {
			codeBuilder.last().appendln("");
			last_fid = writeFieldFidDeclarations(entity, allfields, codeBuilder);
		}

		// field reflector variables
        codeBuilder.last().appendln("");
        writeFieldReflectorDeclarations(entity, blocks, fields, codeBuilder);

		// memory tuning variables
        codeBuilder.last().appendln("");
        writeMemoryTuningVariableDeclarations(entity, codeBuilder);
        
        // memstats
        codeBuilder.last().appendln("");
		writeMemoryStatsVariableDeclarations(codeBuilder);
		
		// pooling related variable declarations
        codeBuilder.last().appendln("");
        writePoolingDeclarations(entity, codeBuilder);
        
        // backing buffer variable declaration
        codeBuilder.last().appendln("");
        writeBackingBufferDeclaration(entity, codeBuilder);

        // serializer declarations
        codeBuilder.last().appendln("");
        writeSerializerDeserializerPojoDeclaration(codeBuilder);
        
        // read only flag for embedded entities
        if (entity.isEmbedded()) {
	        codeBuilder.last().appendln("");
        	writeReadOnlyFieldDeclaration(entity, codeBuilder);

	        codeBuilder.last().appendln("");
        	writeCreatedFieldDeclaration(entity, codeBuilder);
        }

        // empty  entity array
        codeBuilder.last().appendln("");
        writeEmptyEntityArrayDeclaration(entity, codeBuilder);
        
        // children array
        codeBuilder.last().appendln("");
        writeChildrenNodeVariableDeclaration(entity, fields, codeBuilder);
        
		// constructors
        codeBuilder.last().appendln("");
        writeConstructors(entity, codeBuilder);

		// accessors for message types
        if (entity.isMessage()) {
	        codeBuilder.last().appendln("");
        	writeGlobalTypeAccessorMethods(entity, codeBuilder);
        }

		// serializer/deserializer/pojo accessor methods
        codeBuilder.last().appendln("");
        writeBufferSerializerDeserializerPojoAccessorMethods(entity, codeBuilder);
        
		// content clearer and memory conservation methods
        codeBuilder.last().appendln("");
        writeContentClearerAndMemoryConservationMethods(entity, codeBuilder);

        // serialization related methods
        codeBuilder.last().appendln("");
        writeCoreSerializationDeserializationMethods(entity, codeBuilder);

        // message serialization
        codeBuilder.last().appendln("");
        if (!entity.isEmbedded()) {
	        writeMessageViewSerializerMethods(entity, codeBuilder);
        }
        
        // message reflector methods
        if (isMessageReflectorImpl(entity)) {
	        codeBuilder.last().appendln("");
        	writeRogMessageReflectorMethods(entity, allfields, codeBuilder);
        }

        // istoreobject methods
        if (!entity.isEmbedded()) {
	        codeBuilder.last().appendln("");
        	writeImplementedIStoreObjectMethods(entity, fields, entity.isTransactional(), codeBuilder);
        }
		
		// overriden node methods
        if (!entity.isEmbedded()) {
	        codeBuilder.last().appendln("");
        	writeOverridenRogNodeMethods(entity, fields, codeBuilder, last_fid);
        	
            // overriden container methods
            if (entity.isRoot() || entity.containsChildren()) {
    	        codeBuilder.last().appendln("");
            	writeOverridenRogContainerNodeMethods(entity, fields, codeBuilder);
            }
        } else {
        	// Embedded entities get a read-only setter instead of node and container overrides.
        	writeSetAsReadOnlyMethod(entity, codeBuilder);
        }
        
        // pojoshadow methods
        if (entity.isPojoShadow()) {
	        codeBuilder.last().appendln("");
        	writeImplementedIRogPojoShadowNodeMethods(entity, codeBuilder);
        }

        // field methods
        codeBuilder.last().appendln("");
        writeFieldMethods(entity, fields, blocks, generateArrayGetterEmptyIfNull, codeBuilder);
        
		// reflector methods
        codeBuilder.last().appendln("");
        writeFieldReflectorGetters(entity, codeBuilder);
        
        // idxmappable methods
        codeBuilder.last().appendln("");
        writeImplementedIdxMappableMethods(entity, codeBuilder);
        
		// pooling support methods
        codeBuilder.last().appendln("");
        writePoolingMethods(entity, codeBuilder);

        // clone
        if (entity.isEmbedded()) {
	        codeBuilder.last().appendln("");
        	writeCloneMethod(entity, fields, codeBuilder);
        }
        
        // to json 
        if (!entity.isEmbedded()) {
    	   	codeBuilder.last().appendln("");
        	writeToJsonStringMethod(codeBuilder);
        }

        // custom validation
        writeValidatorMethods(entity, fields, codeBuilder);
        
        // to string
        codeBuilder.last().appendln("");
        writeToStringMethod(fields, !entity.isEmbedded(), codeBuilder);
        
        // finalize
        codeBuilder.last().appendln("");
        writeFinalizeMethod(entity, codeBuilder);

        // finish
        codeBuilder.last().appendln("}");
	}
	
	final void generateClass(AdmCollection collection, String encodingType, AdmSourceCodeBuilder codeBuilder) throws Exception {
		
        // prep collections
        List<AdmField> fields = new ArrayList<>();

        // init code segment
        codeBuilder.last().appendln("");

        // class declaration
        writeClassDeclaration(collection, encodingType, codeBuilder);        

        // deserializer and key reader
        switch(collection.getType()) {
        // List and Queue collections have no keys, so they get no key deserializer and no
        // parent-map overrides.
        case List: 
        case Queue: {
        	// Do nothing
        	break;
        }
        default: {
	        writeKeyDeserializerClassDeclaration(collection, codeBuilder);
	        codeBuilder.last().appendln("");
	        writeKeyDeserializerVariableDeclaration(collection, codeBuilder);
	        codeBuilder.last().appendln("");
	        break;
        }
		}
		
		// memstats
		writeMemoryStatsVariableDeclarations(codeBuilder);
		
        // constructors
        codeBuilder.last().appendln("");
        writeConstructors(collection, codeBuilder);
        
        switch(collection.getType()) {
        case List: 
        case Queue: {
        	// Do nothing
        	break;
        }
        default: { 
		    // overriden methods
		    codeBuilder.last().appendln("");
		    writeOverridenParentMapClassMethods(collection, codeBuilder);
        }
		}

        // accessor methods
        codeBuilder.last().appendln("");
        writeDelegatedKeyAccessorMethods(collection, codeBuilder);
        
        // istoreobject methods
        codeBuilder.last().appendln("");
        writeImplementedIStoreObjectMethods(collection, fields, true, codeBuilder);
        
        // to json 
        codeBuilder.last().appendln("");
        writeToJsonStringMethod(codeBuilder);

        // to string
        codeBuilder.last().appendln("");
        writeToStringMethod(fields, true, codeBuilder);

        // finish
        codeBuilder.last().appendln("}");
	}
	
	
	protected final short maxFieldId() {
		// Field ids are capped at a quarter of the short range: Short.MAX_VALUE is 32767, so the
		// cap is 8191 after integer division.
		return Short.MAX_VALUE/4;
	}

	@Override
	protected final void writeIRogStringMapElementMethods(AdmEntity entity, AdmSourceCodeBuilder codeBuilder) {
        super.writeIRogStringMapElementMethods(entity, codeBuilder);

        // Get the key field variable name
        AdmField keyField = entity.findKey(AdmString.class);
        // If the entity declares no string key field, the key accessors use the name "xRogStrKey".
        String keyFieldName = keyField != null? keyField.getName() : "xRogStrKey";
        String keyFieldVariableName = fieldCollectionKeyVarName(keyFieldName);

		// declare key as a field
		codeBuilder.newCodeSegment();
		codeBuilder.last().appendln("    final private %{com.prilavia.lang.XString} "+keyFieldVariableName+" = %{com.prilavia.lang.XString}.create();");

    	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void cacheXStringMapKeyFrom(final %{com.prilavia.lang.XStringDeserializer} keyContents) {");
        codeBuilder.last().appendln("        keyContents.getTo("+keyFieldVariableName+");");
        codeBuilder.last().appendln("    }");
    	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void setXStringMapKey(final %{com.prilavia.lang.XString} key) {");
        // Each key setter clears the cached XString before writing through to the POJO, so the
        // next getXStringMapKey() reloads the new value.
        codeBuilder.last().appendln("        "+keyFieldVariableName+".clear(false);");
        codeBuilder.last().appendln("        pojo()."+fieldSetterFromMethodName(keyFieldName)+"(key);");
        codeBuilder.last().appendln("    }");
    	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void setXStringMapKey(final %{java.lang.CharSequence} key) {");
        codeBuilder.last().appendln("        "+keyFieldVariableName+".clear(false);");
        codeBuilder.last().appendln("        pojo()."+fieldSetterFromMethodName(keyFieldName)+"(key);");
        codeBuilder.last().appendln("    }");
    	codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void setXStringMapKey(final String key) {");
        codeBuilder.last().appendln("        "+keyFieldVariableName+".clear(false);");
        codeBuilder.last().appendln("        pojo()."+fieldSetterFromMethodName(keyFieldName)+"(key);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public %{com.prilavia.lang.XString} getXStringMapKey() {");
        // The getter copies the key from the POJO only when the cache is empty. It returns the
        // cached instance, not a copy.
        codeBuilder.last().appendln("        if (!"+keyFieldVariableName+".hasValue()) {");
        codeBuilder.last().appendln("           "+keyFieldVariableName+".setFrom(pojo()."+fieldGetterMethodName(keyFieldName)+"());");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        return "+keyFieldVariableName+";");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    final private void clearXStringMapKey(final boolean freeBackingStorage) {");
        codeBuilder.last().appendln("        "+keyFieldVariableName+".clear(freeBackingStorage);");
    	codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public void clearXStringMapKey() {");
        codeBuilder.last().appendln("        clearXStringMapKey(false);");
    	codeBuilder.last().appendln("    }");
	}


	/**
	 * Writes the per-field deserializer class used to resolve a field value
	 * without materializing the entity's pojo.
	 */
	@SuppressWarnings("fallthrough")
	protected final void writeReflectorFieldValueResolutionSupportClasses(
			final AdmEntity entity,
			final AdmFieldBlock block,
			final AdmField field,
			final AdmSourceCodeBuilder sourceBuilder
			) {
		final AdmType fieldType = field.getType();
		// Class name is derived from the field name, e.g. field "price" gives "PriceDeserializer";
		// the same derivation is repeated in the two methods below and all three must agree.
		final String fieldDeserializerClassName = toFirstLetterUppercase(field.getName()) + "Deserializer";

		// Each generated class is a deserializer callback for the owning entity, so the entity
		// deserializer calls it back as it meets each field.
		sourceBuilder.last().appendln("    final private static class " + fieldDeserializerClassName + " extends " + entity.getTemplatedJavaTypeName() + ".Deserializer.AbstractCallbackImpl {");
		// constants
		sourceBuilder.last().appendln("        final private static byte FLG_WASRUN = (byte)0x01;");
		// The two flags are separate bits in one byte so run and set state can be tracked together
		// and cleared with a single assignment.
		sourceBuilder.last().appendln("        final private static byte FLG_WASSET = (byte)0x02;");

		// declare value
		if (fieldType instanceof AdmPrimitive) {
			final AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
			switch (primitiveType) {
			case Boolean:
			case Byte:
			case Char:
			case Short:
			case Integer:
			case Long:
			case Float:
			case Double:
				// Numeric and boolean values are kept unboxed, so reading one allocates nothing.
				sourceBuilder.last().appendln("        private " + fieldType.getPrimitiveTypeName() + " _value;");
				break;
			case Date:
				// Dates are held as a long, matching the long the non-block callback receives.
				sourceBuilder.last().appendln("        private long _value;");
				break;
			case String:
				// The string holder is created once per instance and filled in place by each
				// callback, so repeated lookups reuse it.
				sourceBuilder.last().appendln("        final private %{com.prilavia.lang.XString} _value = %{com.prilavia.lang.XString}.create();");
				break;
			case Currency:
			case UUID:
				// Never set, so the value read stays the type's default.
				sourceBuilder.last().appendln("        private " + fieldType.getTemplatedJavaTypeName() + " _value;");
				break;

			default:
				throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");				
			}
		}
		else if (fieldType instanceof AdmEnumeration) {
			// Enumeration values are held by reference and replaced on each callback.
			sourceBuilder.last().appendln("        private " + fieldType.getTemplatedJavaTypeName() + " _value;");
		} else if(fieldType instanceof AdmEntity) {
			if (((AdmEntity)fieldType).isEmbedded()) {
				// An embedded entity value is created once and refilled from its nested
				// deserializer on each lookup.
				sourceBuilder.last().appendln("        final private " + fieldType.getTemplatedJavaTypeName() + " _value = " + fieldType.getTemplatedJavaTypeName() + ".create();");
			} else {
				// Only embedded entities can be captured; any other entity field is rejected while
				// the source is being written.
				throw new IllegalArgumentException("Field of type '" + fieldType.getName() + " is not supported for reflection");				
			}
		} else {
			throw new IllegalArgumentException("Field of type '" + fieldType.getName() + " is not supported for reflection");
		}

		// declare vars
		sourceBuilder.last().appendln("        private " + entity.getTemplatedJavaTypeName() + ".Deserializer _deserializer;");
		sourceBuilder.last().appendln("        private byte _flags;");

		// run
		sourceBuilder.last().appendln("");
		// setWasRun and setWasSet only ever add bits; only run clears them.
		sourceBuilder.last().appendln("        final private void setWasRun() {");
		sourceBuilder.last().appendln("            _flags |= FLG_WASRUN;");
		sourceBuilder.last().appendln("        }");
		sourceBuilder.last().appendln("        final private void setWasSet() {");
		sourceBuilder.last().appendln("            _flags |= FLG_WASSET;");
		sourceBuilder.last().appendln("        }");
		sourceBuilder.last().appendln("");
		sourceBuilder.last().appendln("        final void run(final " + entity.getTemplatedJavaTypeName() + ".Deserializer deserializer) {");
		// Flags are cleared first because the instance is reused per thread, so wasSet must
		// reflect only the current run.
		sourceBuilder.last().appendln("            _flags = 0;");
		// _deserializer is assigned before run starts because the callbacks call
		// _deserializer.stop() while run is still in progress.
		sourceBuilder.last().appendln("            (_deserializer = deserializer).run(this);");
		// Marked as run only after run returns; if run throws, wasRun stays false.
		sourceBuilder.last().appendln("            setWasRun();");
		sourceBuilder.last().appendln("        }");
		sourceBuilder.last().appendln("        final boolean wasRun() {");
		sourceBuilder.last().appendln("            return (_flags & FLG_WASRUN) != 0;");
		sourceBuilder.last().appendln("        }");
		sourceBuilder.last().appendln("        final boolean wasSet() {");
		sourceBuilder.last().appendln("            return (_flags & FLG_WASSET) != 0;");
		sourceBuilder.last().appendln("        }");


		// Generate the callback that captures the value and stops the deserializer
		sourceBuilder.last().appendln("");

		// This switch must cover the same types as the declaration switch above, so every declared
		// _value but those of the unsupported Currency and UUID has a callback that fills it.
		if (fieldType instanceof AdmPrimitive) {
			final AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();

			switch (primitiveType) {
			case Boolean:
			case Byte:
			case Char:
			case Short:
			case Integer:
			case Long:
			case Float:
			case Double:
				sourceBuilder.last().appendln("        @Override");
				// A field in a block is delivered through the block's callback, which receives the
				// whole block; the field is then read with its own getter.
				if (block != null) {
					sourceBuilder.last().appendln("        final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
					sourceBuilder.last().appendln("            _value = val." + fieldGetterMethodName(field) + "();");
				} else {
					sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(final " + fieldType.getPrimitiveTypeName() + " val) {");
					sourceBuilder.last().appendln("            _value = val;");
				}

				// Set is recorded only when the field is actually present in the data; if the
				// callback never fires, wasSet stays false and _value keeps whatever an earlier
				// run left.
				sourceBuilder.last().appendln("            setWasSet();");
				// Stopping right after the wanted field is captured means the rest of the message
				// is not decoded.
				sourceBuilder.last().appendln("            _deserializer.stop();");
				sourceBuilder.last().appendln("        }");
				break;
			case Date:
				sourceBuilder.last().appendln("        @Override");
				if (block != null) {
					sourceBuilder.last().appendln("        final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
					sourceBuilder.last().appendln("            _value = val." + fieldGetterMethodName(field) + "();");
				} else {
					sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(final long val) {");
					sourceBuilder.last().appendln("            _value = val;");
				}
				sourceBuilder.last().appendln("            setWasSet();");
				sourceBuilder.last().appendln("            _deserializer.stop();");
				sourceBuilder.last().appendln("        }");
				break;
			case String:
				sourceBuilder.last().appendln("        @Override");
				if (block != null) {
					sourceBuilder.last().appendln("        final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
					sourceBuilder.last().appendln("            val." + fieldGetterMethodName(field) + "().getTo(_value);");
				} else {
					sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(%{com.prilavia.lang.XStringDeserializer} val) {");
					sourceBuilder.last().appendln("            val.getTo(_value);");
				}
				sourceBuilder.last().appendln("            setWasSet();");
				sourceBuilder.last().appendln("            _deserializer.stop();");
				sourceBuilder.last().appendln("        }");
				break;
			case Currency:
			case UUID:				
				break;

			default:
				throw new IllegalArgumentException("Unknown primitive field type ['" + primitiveType + "]");
			}
		}
		else if (fieldType instanceof AdmEnumeration) {
			sourceBuilder.last().appendln("        @Override");
			if (block != null) {
				sourceBuilder.last().appendln("        final public void " + fieldBlockDeserializerCallbackMethodName(block) + "(final " + fieldBlockDeserializerClassName(block) + " val) {");
				sourceBuilder.last().appendln("            _value = val." + fieldGetterMethodName(field) + "();");
			} else {
				sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(" + fieldType.getTemplatedJavaTypeName() + " val) {");
				sourceBuilder.last().appendln("            _value = val;");
			}
			sourceBuilder.last().appendln("            setWasSet();");
			sourceBuilder.last().appendln("            _deserializer.stop();");
			sourceBuilder.last().appendln("        }");
		} else if (fieldType instanceof AdmEntity) {
			if (((AdmEntity)fieldType).isEmbedded()) {
				if (block != null) {
					// Embedded entities have no block form, so a block with one is rejected here.
					throw new UnsupportedOperationException("embedded entities are currently not supported to be part of blocks");
				}
				sourceBuilder.last().appendln("        @Override");
				sourceBuilder.last().appendln("        final public void " + fieldDeserializerCallbackMethodName(field) + "(" + fieldType.getTemplatedJavaTypeName() + ".Deserializer val) {");
				sourceBuilder.last().appendln("            _value.deserializeFrom(val);");
				sourceBuilder.last().appendln("            setWasSet();");
				sourceBuilder.last().appendln("            _deserializer.stop();");
				sourceBuilder.last().appendln("        }");
			} else {
				throw new IllegalArgumentException("Field of type '" + fieldType.getName() + " is not supported for reflection");				
			}
		} else {
			throw new IllegalArgumentException("Field of type '" + fieldType.getName() + " is not supported for reflection");
		}

		sourceBuilder.last().appendln("    }");
	}
	
	/**
	 * Writes the thread-local field deserializer and its getter
	 */
	protected final void writeReflectorFieldValueResolutionSupportVariablesAndMethods(
			final AdmEntity entity,
			final AdmField field,
			final AdmSourceCodeBuilder sourceBuilder
			) {
		final String fieldDeserializerClassName = toFirstLetterUppercase(field.getName()) + "Deserializer";

		// One instance per thread keeps concurrent lookups from overwriting each other's _value
		// and flags.
		sourceBuilder.last().appendln("        final private ThreadLocal<" + fieldDeserializerClassName + "> _fieldDeserializer= new ThreadLocal<" + fieldDeserializerClassName + ">();");
		sourceBuilder.last().appendln("");
		sourceBuilder.last().appendln("        final private " + fieldDeserializerClassName + " getFieldDeserializer() {");
		sourceBuilder.last().appendln("            " + fieldDeserializerClassName + " fieldDeserializer = _fieldDeserializer.get();");
		sourceBuilder.last().appendln("            if (fieldDeserializer == null) {");
		// Created lazily on the first lookup by each thread and then reused.
		sourceBuilder.last().appendln("               _fieldDeserializer.set(fieldDeserializer = new " + fieldDeserializerClassName + "());");
		sourceBuilder.last().appendln("            }");
		sourceBuilder.last().appendln("            return fieldDeserializer;");
		sourceBuilder.last().appendln("        }");
	}

	/**
	 * @see com.prilavia.adm.AdmGenerator#writeReflectorFieldResolveFieldValueMethodImpl(com.prilavia.adm.AdmEntity, com.prilavia.adm.AdmField, com.prilavia.adm.AdmSourceCodeBuilder, java.lang.String)
	 */
	@Override
	protected final void writeReflectorFieldResolveFieldValueMethodImpl(
			final AdmEntity entity,
			final AdmField field,
			final AdmSourceCodeBuilder sourceBuilder,
			final String prefix
			) {
		final String fieldDeserializerClassName = toFirstLetterUppercase(field.getName()) + "Deserializer";
		// With a pojo present, the base implementation reads the field directly, indented one
		// extra level with the "    " prefix.
		sourceBuilder.last().appendln("            if (node.hasPojo()) {");							
		super.writeReflectorFieldResolveFieldValueMethodImpl(entity, field, sourceBuilder, "    ");
		sourceBuilder.last().appendln("            }");							
		sourceBuilder.last().appendln("            else {");							
		// Without a pojo, the field is read by running a field callback over the node's
		// deserializer.
		sourceBuilder.last().appendln("                final " + entity.getTemplatedJavaTypeName() + ".Deserializer entityDeserializer = node.deserializer(true);"); 
		sourceBuilder.last().appendln("                try {");																	
		sourceBuilder.last().appendln("                   final " + fieldDeserializerClassName + " fieldDeserializer = getFieldDeserializer();");
		sourceBuilder.last().appendln("                   fieldDeserializer.run(entityDeserializer);");
		// Returns whether the field was found, not its value; the value is picked up later by the
		// resolved-value getter.
		sourceBuilder.last().appendln("                   return fieldDeserializer.wasSet();");
		sourceBuilder.last().appendln("                }");
		sourceBuilder.last().appendln("                finally {");
		// The deserializer is released in finally so it is disposed of even when the run throws.
		sourceBuilder.last().appendln("                   node.disposeDeserializer();");
		sourceBuilder.last().appendln("                }");
		sourceBuilder.last().appendln("            }");							
	}
	
	/**
	 * @see com.prilavia.adm.AdmGenerator#writeReflectorFieldGetResolvedFieldValueMethodImpl(com.prilavia.adm.AdmEntity, com.prilavia.adm.AdmField, com.prilavia.adm.AdmSourceCodeBuilder, java.lang.String)
	 */
	@Override
	@SuppressWarnings("fallthrough")
	protected final void writeReflectorFieldGetResolvedFieldValueMethodImpl(
			final AdmEntity entity,
			final AdmField field,
			final AdmSourceCodeBuilder sourceBuilder,
			final String prefix
			) {
		sourceBuilder.last().appendln("            if (node.hasPojo()) {");							
		super.writeReflectorFieldGetResolvedFieldValueMethodImpl(entity, field, sourceBuilder, "    ");
		sourceBuilder.last().appendln("            }");							
		sourceBuilder.last().appendln("            else {");																	
		// Reads the value captured by this thread's most recent resolve, so that resolve must run
		// first on the same thread for the same node.
		sourceBuilder.last().appendln("                return getFieldDeserializer()._value;");				
		sourceBuilder.last().appendln("            }");
	}	
}
