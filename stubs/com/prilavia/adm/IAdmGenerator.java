/*
 * Stand-in for the IAdmGenerator interface of the ADM framework (outside code, served by no
 * registry): the contract that a generator plug-in implements.
 */
package com.prilavia.adm;

import java.io.File;

/**
 * A generator that writes the source classes of an ADM model.
 */
public interface IAdmGenerator {

    /**
     * Gets the generator's name.
     */
    String getName();

    /**
     * Gets the highest field id the generator takes.
     */
    short getMaxFieldId();

    /**
     * Writes the classes of the given model under the given folder.
     */
    void generateClasses(AdmModel model, File outdir, boolean absolute, boolean generateArrayGetterEmptyIfNull) throws Exception;
}
