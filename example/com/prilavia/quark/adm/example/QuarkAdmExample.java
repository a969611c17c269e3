/*
 * Builds an in-memory ADM model of a small order domain and hands it to the quark generator, which
 * writes Java sources under the folder named by the first argument. The model from buildModel
 * serves two callers: main generates from it, and the generator tests build it again to check each
 * generated class. After generating, main walks the output folder and prints the path of every
 * regular file in sorted order.
 */
package com.prilavia.quark.adm.example;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmFactory;
import com.prilavia.adm.AdmMessage;
import com.prilavia.adm.AdmModel;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmString;
import com.prilavia.adm.IAdmGenerator;
import com.prilavia.quark.adm.QuarkAdmGenerator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Does the ADM framework's part for the quark generator: builds a model, creates the generator and
 * has it write the model's classes into the folder given as the first argument.
 */
public final class QuarkAdmExample {

    /**
     * Builds the example model: one factory of an order domain.
     */
    public static final AdmModel buildModel() {
        AdmModel model = new AdmModel();
        model.setStringDirective("encodingType", "Quark");
        // Factory id 1, so the generated factory class declares OFID = 1 and VFID = -1, the
        // negated id.
        AdmFactory factory = new AdmFactory(model, "com.prilavia.example.orders", "OrderFactory", 1);

        AdmEnumeration side = new AdmEnumeration(factory, "Side", 1).addValue("Buy", 1).addValue("Sell", 2);

        // The fourth argument marks Price embedded, so the factory gives it no ID_ constant and no
        // create method.
        AdmEntity price = new AdmEntity(factory, "Price", 2, true, false);
        price.addField("amount", 1, new AdmPrimitive(AdmPrimitive.Type.Double));
        price.addField("currency", 2, new AdmString());
        price.setGenerateEmbeddedEntityInterfaces(true);

        AdmEntity item = new AdmEntity(factory, "Item", 3, false, false);
        item.addField("sku", 1, new AdmString());
        item.addField("quantity", 2, new AdmPrimitive(AdmPrimitive.Type.Integer));
        item.setFinal(true);

        AdmCollection itemList = new AdmCollection(factory, "ItemList", 4, AdmCollection.Type.List, item, null);
        // A StringMap keys each Item by its first String field, here sku; an element with no field
        // of the key type makes generation fail.
        AdmCollection itemMap = new AdmCollection(factory, "ItemMap", 5, AdmCollection.Type.StringMap, item, new AdmString());

        // The fifth argument makes Order a root, so its factory create methods take a grid instead
        // of the no-argument form.
        AdmEntity order = new AdmEntity(factory, "Order", 6, false, true);
        order.setTransactional(true);
        order.setPojoShadow(true);
        order.addField("orderId", 1, new AdmString());
        order.addField("items", 2, itemList);
        order.addField("itemsBySku", 3, itemMap);
        order.addField("mainItem", 4, item);

        AdmMessage message = new AdmMessage(factory, "NewOrderMessage", 7);
        message.addField("orderId", 1, new AdmString());
        message.addField("quantity", 2, new AdmPrimitive(AdmPrimitive.Type.Integer));
        message.addField("open", 3, new AdmPrimitive(AdmPrimitive.Type.Boolean)).setDeprecated(true);
        message.addField("placed", 4, new AdmPrimitive(AdmPrimitive.Type.Date));
        message.addField("fills", 5, new AdmPrimitiveArray(new AdmPrimitive(AdmPrimitive.Type.Long)));
        message.addField("side", 6, side);
        message.addField("price", 7, price);
        // Pinned fields sharing id 8 form one block, written by Block8Serializer; every block
        // field must be fixed length, which is why venue gets length 4.
        message.addField("limit", 8, new AdmPrimitive(AdmPrimitive.Type.Double)).setPinned(true);
        message.addField("venue", 8, new AdmString()).setLength(4).setPinned(true);
        return model;
    }

    /**
     * Writes the example model's classes into the folder args[0] and prints each file written.
     */
    public static void main(final String[] args) throws Exception {
        File outdir = new File(args[0]);
        IAdmGenerator generator = QuarkAdmGenerator.create(QuarkAdmGenerator.NAME);
        generator.generateClasses(buildModel(), outdir, false, false);
        try (Stream<Path> files = Files.walk(outdir.toPath())) {
            files.filter(Files::isRegularFile).sorted().forEach(System.out::println);
        }
    }
}
