/*
 * Drives the quark generator end to end: two models are generated once into temporary folders,
 * then each test parses a generated source with the system Java compiler and looks for fragments
 * it must hold. The example model from QuarkAdmExample covers the factory, enumeration,
 * collections, message, root and embedded entities; tradeModel adds a transactional entity whose
 * fields reach the array, date, currency and UUID paths. Tests that expect refusal build their own
 * small model and check the exception. Matching is textual, so a changed fragment in the generated
 * code breaks the assertion that looks for it.
 */
package com.prilavia.quark.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmFactory;
import com.prilavia.adm.AdmModel;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmString;
import com.prilavia.quark.adm.example.QuarkAdmExample;
import com.sun.source.util.JavacTask;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the quark generator through generateClasses, as the ADM framework calls it: each generated
 * class must parse as Java and hold what its job writes.
 */
public class QuarkAdmGeneratorTest {

    /**
     * As a class rule the folder exists before generateExample runs and is deleted after the last
     * test, so every generated folder lives under it.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static File generated;

    private static File traded;

    /**
     * Generating once here lets the read-only tests share the output; tests that need another flag
     * or model call generate again into a fresh folder.
     */
    @BeforeClass
    public static void generateExample() throws Exception {
        generated = generate(QuarkAdmExample.buildModel(), false);
        traded = generate(tradeModel(), false);
    }

    /**
     * Builds a transactional entity with a field of each kind whose generated members differ.
     */
    private static AdmModel tradeModel() {
        AdmFactory factory = newFactory();
        AdmEnumeration side = new AdmEnumeration(factory, "Side", 1).addValue("Buy", 1);
        AdmEntity price = new AdmEntity(factory, "Price", 2, true, false);
        price.addField("amount", 1, new AdmPrimitive(AdmPrimitive.Type.Double));
        AdmEntity item = new AdmEntity(factory, "Item", 3, false, false);
        item.addField("sku", 1, new AdmString());
        AdmEntity trade = new AdmEntity(factory, "Trade", 4, false, false);
        // Transactional makes the generated mutators record field updates, as
        // transactionalMutatorsRecordEachChangeOnce checks.
        trade.setTransactional(true);
        trade.addField("booked", 1, new AdmPrimitive(AdmPrimitive.Type.Date));
        trade.addField("fills", 2, new AdmPrimitiveArray(new AdmPrimitive(AdmPrimitive.Type.Long)));
        trade.addField("flags", 3, new AdmPrimitiveArray(new AdmPrimitive(AdmPrimitive.Type.Boolean)));
        trade.addField("times", 4, new AdmPrimitiveArray(new AdmPrimitive(AdmPrimitive.Type.Date)));
        trade.addField("tags", 5, new AdmPrimitiveArray(new AdmString()));
        trade.addField("sides", 6, new AdmEnumerationArray(side));
        trade.addField("prices", 7, new AdmEntityArray(price));
        trade.addField("price", 8, price);
        // Currency and UUID fields get no deserializer case of their own, yet still get checkers
        // and reflector values.
        trade.addField("fee", 9, new AdmPrimitive(AdmPrimitive.Type.Currency));
        trade.addField("ref", 10, new AdmPrimitive(AdmPrimitive.Type.UUID));
        // venue and settled are both pinned with id 11, so they share one block and both must be
        // fixed length.
        trade.addField("venue", 11, new AdmString()).setLength(4).setPinned(true);
        trade.addField("settled", 11, new AdmPrimitive(AdmPrimitive.Type.Date)).setPinned(true);
        return factory.getModel();
    }

    private static File generate(final AdmModel model, final boolean generateArrayGetterEmptyIfNull) throws Exception {
        // Each call takes a new subfolder, so one generation never mixes with the output of
        // another.
        File outdir = folder.newFolder();
        QuarkAdmGenerator.create(QuarkAdmGenerator.NAME).generateClasses(model, outdir, false, generateArrayGetterEmptyIfNull);
        return outdir;
    }

    /**
     * Reads a generated class of the example's package, asserting that it parses with no error.
     */
    private static String parse(final File outdir, final String name) throws Exception {
        // The path mirrors the package used by newFactory and the example,
        // com.prilavia.example.orders.
        File file = new File(outdir, "com/prilavia/example/orders/" + name + ".java");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
            // With -proc:none and only parse() run, syntax errors are reported while imports of
            // types not on the classpath, such as the UUID and ObjectMapper the generated code
            // names, are not resolved.
            JavacTask task = (JavacTask)compiler.getTask(null, files, diagnostics, List.of("-proc:none"), null, files.getJavaFileObjects(file));
            task.parse();
        }
        List<String> errors = new ArrayList<>();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            // Only errors count; warnings are ignored.
            if (diagnostic.getKind() == Diagnostic.Kind.ERROR) errors.add(diagnostic.toString());
        }
        // Comparing against an empty list makes a failure print every error found.
        assertEquals(name + " parses", List.of(), errors);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Gets the generated member that starts with the given declaration, up to its closing brace.
     */
    private static String member(final String source, final String declaration) {
        // The first occurrence wins, so callers prefix a newline and indent where a declaration
        // must match only at a line start.
        int start = source.indexOf(declaration);
        assertTrue("declares: " + declaration, start >= 0);
        // Counts brace depth from the first opening brace after the declaration and stops where it
        // returns to zero; for "f() {a{}}" depth runs 1, 2, 1, 0 and the substring ends at the
        // last brace. Braces inside strings or comments of the generated code are counted too.
        for (int i = source.indexOf('{', start), depth = 0; ; i++) {
            if (source.charAt(i) == '{') depth++;
            if (source.charAt(i) == '}' && --depth == 0) return source.substring(start, i + 1);
        }
    }

    private static void assertHolds(final String source, final String... parts) {
        for (String part : parts) {
            // Each part is checked on its own, so the order of parts in the source is not
            // asserted.
            assertTrue("holds: " + part, source.contains(part));
        }
    }

    @Test
    public void writesFactoryClassWithIdsAndCreateMethods() throws Exception {
        String source = parse(generated, "OrderFactory");
        // The UUID import and short names show that the %{...} type references the factory
        // generator writes become imports.
        assertHolds(source, "package com.prilavia.example.orders;", "import com.eaio.uuid.UUID;",
                "final public class OrderFactory {", "int OFID = 1;", "int VFID = -1;",
                "int ID_Item = 3;", "int ID_ItemList = 4;", "int ID_ItemMap = 5;", "int ID_Order = 6;", "int ID_NewOrderMessage = 7;",
                "ObjectMapper mapper = new ObjectMapper();",
                "Item createItem() {", "Item createItem(final UUID id) {", "return new Item(id);",
                "NewOrderMessage createNewOrderMessage(final UUID id) {",
                "Order createOrder(final int grid) {", "Order createOrder(final int grid, final UUID id) {",
                "ItemList createItemList() {", "ItemMap createItemMap() {");
        // an embedded entity is pooled, not created by the factory; a root entity has no plain create
        assertFalse(source.contains("ID_Price"));
        assertFalse(source.contains("createPrice"));
        assertFalse(source.contains("Order createOrder()"));
    }

    @Test
    public void writesEnumerationWithValues() throws Exception {
        String source = parse(generated, "Side");
        assertHolds(source, "public enum Side {", "Buy(1),", "Sell(2),", "final public int val;",
                "static boolean hasValue(final int val)", "static Side fromValue(final int val)");
    }

    @Test
    public void writesKeylessCollection() throws Exception {
        String source = parse(generated, "ItemList");
        // ItemList passes the factory's ID_ItemList to its base class and delegates creation back
        // to the factory.
        assertHolds(source, "final public class ItemList extends RogList<Item>", "ItemList(final UUID id) {",
                "OrderFactory.ID_ItemList,", "return OrderFactory.createItemList();");
        // A list has no key, so no key deserializer is written.
        assertFalse(source.contains("KeyDeserializer"));
    }

    @Test
    public void writesKeyedCollectionReadingTheKeyField() throws Exception {
        String source = parse(generated, "ItemMap");
        // The key deserializer handles sku because it is Item's first String field, matching the
        // StringMap key type.
        assertHolds(source, "final public class ItemMap extends RogXStringMap<Item>",
                "class ItemMapKeyDeserializer extends Item.Deserializer.AbstractCallbackImpl",
                "public void handleSku(XStringDeserializer val)", "return OrderFactory.createItemMap();");
    }

    @Test
    public void writesMessageWithFieldsAndBlock() throws Exception {
        String source = parse(generated, "NewOrderMessage");
        // limit and venue, pinned with id 8, appear as Block8Serializer and Block8Deserializer.
        assertHolds(source, "public class NewOrderMessage extends RogNode implements INewOrderMessage", "MessageReflector",
                "final public static class Block8Serializer {", "final public static class Block8Deserializer {",
                "NewOrderMessage(final UUID id) {", "setMessage(ENCODING_TYPE_QUARK, this);",
                "return OrderFactory.createNewOrderMessage(id);", "getGlobalTypeString()",
                "public long[] getFills() {", "return fills((XLongSequence)val);", "getSide()", "getPrice()", "getPlacedAsInstant()");
        // the pinned fields are written through their block, not one by one
        assertFalse(source.contains("public Serializer limit("));
    }

    @Test
    public void writesRootEntityHoldingChildren() throws Exception {
        String source = parse(generated, "Order");
        // The static create forwards the grid to the factory, and each child field gets a private
        // member; _itemsFid holds field id 2.
        assertHolds(source, "public class Order extends RogRootNode implements IOrder",
                "public static Order create(final int grid) {return OrderFactory.createOrder(grid);}",
                "final private static int _itemsFid = 2;", "private ItemList _items;", "private ItemMap _itemsBySku;",
                "private Item _mainItem;");
    }

    @Test
    public void writesEmbeddedEntity() throws Exception {
        String source = parse(generated, "Price");
        // The embedded entity has a no-argument constructor instead of factory creation, plus its
        // own read-only flag and clone.
        assertHolds(source, "public class Price implements IPrice,", "    Price() {", "created = true;",
                "public static Price create() {", "private boolean readOnly;", "public Price clone() {");
        assertFalse(source.contains("OrderFactory.ID_Price"));
    }

    @Test
    public void arrayGetterReturnsEmptyIfNullOnlyWhenAsked() throws Exception {
        String getter = "return getFillsEmptyIfNull();";
        assertFalse(parse(generated, "NewOrderMessage").contains(getter));
        // A third generation with the flag true writes into a fresh folder, and only that output
        // delegates the fills getter to getFillsEmptyIfNull.
        assertTrue(parse(generate(QuarkAdmExample.buildModel(), true), "NewOrderMessage").contains(getter));
    }

    private static AdmFactory newFactory() {
        // A fresh model per call keeps the types of one refusal test out of another.
        return new AdmFactory(new AdmModel(), "com.prilavia.example.orders", "OrderFactory", 1);
    }

    @Test
    public void refusesMapWhoseElementHasNoKeyFieldOfTheKeyType() {
        AdmFactory factory = newFactory();
        AdmEntity item = new AdmEntity(factory, "Item", 1, false, false);
        item.addField("sku", 1, new AdmString());
        // The IntMap needs an Integer key field, but Item has only a String one, so generation
        // must fail naming the key type and the collection.
        new AdmCollection(factory, "ItemsByNumber", 2, AdmCollection.Type.IntMap, item, new AdmPrimitive(AdmPrimitive.Type.Integer));
        Exception e = assertThrows(IllegalStateException.class, () -> generate(factory.getModel(), false));
        assertTrue(e.getMessage(), e.getMessage().contains("No key field of type 'Integer'"));
        assertTrue(e.getMessage(), e.getMessage().contains("IntMap collection 'ItemsByNumber'"));
    }

    @Test
    public void refusesVariableLengthFieldInBlock() {
        AdmFactory factory = newFactory();
        AdmEntity entity = new AdmEntity(factory, "Order", 1, false, false);
        // Both fields are pinned with id 3, so they form one block; the long array is variable
        // length and makes generation fail.
        entity.addField("limit", 3, new AdmPrimitive(AdmPrimitive.Type.Double)).setPinned(true);
        entity.addField("fills", 3, new AdmPrimitiveArray(new AdmPrimitive(AdmPrimitive.Type.Long))).setPinned(true);
        Exception e = assertThrows(IllegalStateException.class, () -> generate(factory.getModel(), false));
        assertEquals("block fields cannot be variable length", e.getMessage());
    }

    @Test
    public void refusesFieldIdAboveTheMaximum() throws Exception {
        AdmFactory factory = newFactory();
        AdmEntity entity = new AdmEntity(factory, "Order", 1, false, false);
        // This id generates; then the same model, grown by a field with id 8192, is refused, so
        // the bound falls between 8191 and 8192.
        entity.addField("quantity", 8191, new AdmPrimitive(AdmPrimitive.Type.Integer));
        generate(factory.getModel(), false);
        entity.addField("price", 8192, new AdmPrimitive(AdmPrimitive.Type.Double));
        Exception e = assertThrows(IllegalArgumentException.class, () -> generate(factory.getModel(), false));
        // The message names both the field and the entity's full class name.
        assertTrue(e.getMessage(), e.getMessage().contains("'price'"));
        assertTrue(e.getMessage(), e.getMessage().contains("com.prilavia.example.orders.Order"));
    }

    @Test
    public void deserializerSkipsUnknownAndUnsupportedFieldsByTheirLengthCode() throws Exception {
        String run = member(parse(traded, "Trade"), "final public void run(final Callback cb) {");
        // The low three bits of each header short, kept by the 0x0007 mask, form the length code
        // used to skip a field; case 8 comes from price, whose field id is 8.
        assertHolds(run, "switch (IOBuffer.getShort(addr, pos) & 0x0007) {", "case 8 :");
        // Currency and UUID fields get no case of their own
        assertFalse(run.contains("case 9 :"));
        assertFalse(run.contains("case 10 :"));
    }

    @Test
    public void serializersWriteTheGivenRange() throws Exception {
        String trade = parse(traded, "Trade");
        // Both the String and XString overloads of tags must loop from offset for len elements;
        // for offset 2 and len 3 that is i = 2, 3, 4.
        for (String type : List.of("String", "XString")) {
            assertHolds(member(trade, "public Serializer tags(final " + type + "[] val, final int offset, final int len) {"),
                    "for (int i = offset ; i < (offset + len); i++) {");
        }
        // The byte[] overload of sku delegates with the full range, and a null array gives length
        // 0.
        assertHolds(member(parse(traded, "Item"), "public Serializer sku(final byte[] val) {"), "sku(val, 0, val == null ? 0 : val.length);");
        // serializeTo compares the serialized length with the capacity left after offset; with
        // capacity 100 and offset 90, a length of 11 takes that branch.
        assertHolds(member(trade, "public int serializeTo(final IOBuffer buffer, final int offset) {"),
                "if (_serializedBufferLength > (buffer.getCapacity() - offset))");
    }

    @Test
    public void serializedFormKeepsItsContentsWhenGrownOrCopied() throws Exception {
        String item = parse(traded, "Item");
        // Growing passes true to ensureMemoryBlockCapacity, and the test name ties that to keeping
        // the existing contents.
        assertHolds(member(item, "\n    final public long ensureCapacity(final long addr, final int capacity) {"),
                "ensureMemoryBlockCapacity(_serializedBuffer, _serializedBufferCapacity, newLength, true);");
        // Copying from another Item syncs it first, so the serialized buffer read next holds its
        // current state.
        assertHolds(member(item, "public Item deserializeFrom(final Item val) {"), "val.sync();\n        return deserializeFrom(val.getSerializedBuffer()");
    }

    @Test
    public void addersChargeFieldOverheadOnlyForAddedData() throws Exception {
        String trade = parse(traded, "Trade");
        // Six bytes of field overhead are charged only for the first nonempty data: with
        // _fillsSerializedLen 0, 16 bytes cost 22 and 0 bytes cost 0; once the field holds data,
        // 16 bytes cost 16.
        assertHolds(member(trade, "public void addToFillsFrom(final XLongSequence sequence) {"), "(_fillsSerializedLen > 0 || len == 0) ? len : (len + 6);");
        assertHolds(member(trade, "public void addToFillsFrom(final long[] val, final int offset, final int len) {"),
                "_fillsSerializedLen > 0 || nbytes == 0 ? nbytes : (6 + nbytes);");
        assertHolds(member(trade, "public void addToFlagsFrom(final XBooleanSequence deserializer) {"), "(_flagsSerializedLen > 0 || len == 0)");
        assertHolds(member(trade, "public void addToFlagsFrom(final boolean[] val, final int offset, final int len) {"), "_flagsSerializedLen > 0 || nbytes == 0");
        assertHolds(member(trade, "public void addToTimesFrom(final long[] val, final int offset, final int len) {"), "_timesSerializedLen > 0 || nbytes == 0");
        assertHolds(member(trade, "public void addToSidesFrom(final SidesDeserializer deserializer) {"), "(_sidesSerializedLen > 0 || len == 0)");
        // a string element is counted with its 2-byte prefix, as the field length counts it
        assertHolds(member(trade, "public void addToTagsFrom(final XStringDeserializer deserializer) {"),
                "_serializedLength += (_tagsSerializedLen > 0) ? serializedLength : (serializedLength + 6);");
    }

    @Test
    public void pojoMutatorsKeepTheirValueAndState() throws Exception {
        String trade = parse(traded, "Trade");
        // Setting venue from a byte range goes through the existing _venue holder's setFrom.
        assertHolds(member(trade, "public void setVenueFrom(final byte[] val, final int offset, final int len) {"), "_venue.setFrom(val, offset, len);");
        assertHolds(member(trade, "final private void clearVenue() {"), "_dirty = true;");
        // a lent or set value is released, not emptied, when another replaces it
        for (String mutator : List.of("public void lendPrice(final Price val) {", "public void setPrice(final Price val) {")) {
            assertHolds(member(trade, mutator), "if (_price != null) {_price.dispose();}");
        }
        // Adding sides from an array walks only offset to offset + len.
        assertHolds(member(trade, "public void addToSidesFrom(final Side[] val, final int offset, final int len) {"),
                "for (int i = offset; i < offset + len; i++) {");
        // finalize reports a leak to _memstats when the Price is still owned.
        assertHolds(member(parse(traded, "Price"), "\n    final public void finalize() {"),
                "if (getOwnershipCount() != 0) {\n            _memstats.onEntityLeaked(");
    }

    @Test
    public void transactionalMutatorsRecordEachChangeOnce() throws Exception {
        String trade = parse(traded, "Trade");
        // Lowercasing gives the member names, so Fills checks _fillsFid and getFills().
        for (String field : List.of("Fills", "Prices")) {
            assertHolds(member(trade, "\n    public void clear" + field + "() {"), "if (readOnly) {throw new IllegalStateException(\"Trade is read only\");}",
                    "recordFieldUpdate(_" + field.toLowerCase() + "Fid, get" + field + "());");
        }
        // Replacing the sides list clears the pojo's sides first.
        assertHolds(member(trade, "public void setSidesList(final List<Side> val) {"), "pojo().clearSides();");
        // a non-null instant is recorded by the timestamp setter, which compares the values
        assertHolds(member(trade, "public void setBookedAsInstant(final Instant val) {"), "if (val == null && existing != null) {");
        // settled is pinned; its instant setter compares old and new values and writes the pojo
        // directly instead of going through the timestamp setter.
        String settled = member(trade, "public void setSettledAsInstant(final Instant val) {");
        assertHolds(settled, "if (!Objects.equals(val, existing)) {", "pojo().setSettled(");
        assertFalse(settled.contains("setSettledAsTimestamp("));
    }

    @Test
    public void unsupportedCurrencyAndUuidFieldsStillGetCheckersAndReflectorValues() throws Exception {
        String trade = parse(traded, "Trade");
        // The Currency field's checker reports false.
        assertHolds(member(trade, "public boolean hasFee() {"), "return false;");
        // The UUID reflector value keeps its value in a private UUID field.
        assertHolds(member(trade, "class RefDeserializer "), "private UUID _value;");
    }
}
