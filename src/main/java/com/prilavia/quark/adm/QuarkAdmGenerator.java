/*
 * Turns an ADM model into generated classes under an output directory, in a fixed order:
 * factories, enumerations, collections, messages, then entities. Every kind except enumerations
 * follows the same three steps: the model element starts a source builder, a helper generator
 * fills it, and the element completes it against the output directory. The two helpers are built
 * once per instance and reused across calls. The model's encodingType directive is read once per
 * call and passed on.
 */
package com.prilavia.quark.adm;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmFactory;
import com.prilavia.adm.AdmMessage;
import com.prilavia.adm.AdmModel;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.EAdmException;
import com.prilavia.adm.IAdmGenerator;
import com.prilavia.trace.Tracer;

import java.io.File;
import java.util.Iterator;

public final class QuarkAdmGenerator implements IAdmGenerator {

	// The name
	private final String name;
	
	// The tracer
	private final Tracer tracer; 

	// The factory generator
	private final QuarkAdmFactoryGenerator factoryGenerator;
	
	// The node generator
	private final QuarkAdmNodeGenerator nodeGenerator;
	
	// NAME for generator
	public static final String NAME = "quark";
	
	/**
	 * Private constructor
	 */
	private QuarkAdmGenerator(String name) {
		this.name = name;
		this.tracer = Tracer.get("nv.adm");
		this.factoryGenerator = new QuarkAdmFactoryGenerator();
		this.nodeGenerator = new QuarkAdmNodeGenerator();
	}
	
	/**
	 * Factory
	 * 
	 * @param name
	 * @return an instance of type's adm generator
	 * 
	 * @throws EAdmException
	 */
	public static final IAdmGenerator create(String name) throws EAdmException {
		return new QuarkAdmGenerator(name);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.prilavia.adm.IAdmGenerator#getName()
	 */
	public final String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.adm.IAdmGenerator#getMaxFieldId()
	 */
	public final short getMaxFieldId() {
		// Largest field id this generator reports to the ADM framework; 8192 lies well inside the
		// short range of up to 32767.
		return 8192;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.prilavia.adm.IAdmGenerator#generateClasses()
	 */
	public final void generateClasses(AdmModel model, File outdir, boolean absolute, boolean generateArrayGetterEmptyIfNull) throws Exception {
		// Factories receive this when their builder is started, while collections, messages and
		// entities pass it to the node generator; enumerations never see it.
		String encodingType = model.getStringDirective("encodingType"); 
		
		tracer.log("Generating class files (" + getName() + ") to '" + outdir.getAbsolutePath() + "' (absolute=" + absolute + ")...", Tracer.Level.INFO);

		// Generate factories
		Iterator<AdmFactory> factoryIterator = model.getFactories().iterator();
		while (factoryIterator.hasNext()) {
			AdmFactory factory = factoryIterator.next();
			AdmSourceCodeBuilder builder = factory.startClassGeneration(encodingType, false);
			factoryGenerator.generateClass(factory, builder);
			factory.completeClassGeneration(builder, outdir, absolute);
		}

		// Generate enumerations
		Iterator<AdmEnumeration> enumerationIterator = model.getEnumerations().iterator();
		while (enumerationIterator.hasNext()) {
			AdmEnumeration enumeration = enumerationIterator.next();
			// Enumerations generate and complete their own class, with no builder or helper
			// involved.
			enumeration.generateClass(outdir, absolute);
		}
		
		// Collections
		Iterator<AdmCollection> collectionIterator = model.getCollections().iterator();
		while (collectionIterator.hasNext()) {
			AdmCollection collection = collectionIterator.next();	
			AdmSourceCodeBuilder builder = collection.startClassGeneration();
			// Collections use the overload without generateArrayGetterEmptyIfNull; only messages
			// and entities receive that flag.
			nodeGenerator.generateClass(collection, encodingType, builder);
			collection.completeClassGeneration(builder, outdir, absolute);
		}
		
		// Messages 
		Iterator<AdmMessage> messageIterator = model.getMessages().iterator();
		while (messageIterator.hasNext()) {
			AdmMessage message = messageIterator.next();
			AdmSourceCodeBuilder builder = message.startClassGeneration();
			nodeGenerator.generateClass(message, encodingType, generateArrayGetterEmptyIfNull, builder);
			message.completeClassGeneration(builder, outdir, absolute);
		} 
		
		// Entities
		Iterator<AdmEntity> entityIterator = model.getEntities().iterator();
		while (entityIterator.hasNext()) {
			AdmEntity entity = entityIterator.next();
			AdmSourceCodeBuilder builder = entity.startClassGeneration();
			nodeGenerator.generateClass(entity, encodingType, generateArrayGetterEmptyIfNull, builder);
			entity.completeClassGeneration(builder, outdir, absolute);
		} 
	}
}
