/*
 * Stand-in for the AdmModel class of the ADM framework (outside code, served by no registry): only
 * the members this project calls, and the adders a model built in code needs.
 */
package com.prilavia.adm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ADM model: its factories, the types they declare, and its string directives.
 */
public final class AdmModel {

    private final List<AdmFactory> factories = new ArrayList<>();
    private final List<AdmEnumeration> enumerations = new ArrayList<>();
    private final List<AdmCollection> collections = new ArrayList<>();
    private final List<AdmMessage> messages = new ArrayList<>();
    private final List<AdmEntity> entities = new ArrayList<>();
    private final Map<String, String> directives = new HashMap<>();

    /**
     * Adds a factory; its types add themselves when they are created.
     */
    final void add(final AdmFactory factory) {
        factories.add(factory);
    }

    /**
     * Adds a type to the list of its kind.
     */
    final void add(final AdmScopedType type) {
        if (type instanceof AdmEnumeration) {
            enumerations.add((AdmEnumeration)type);
        } else if (type instanceof AdmCollection) {
            collections.add((AdmCollection)type);
        } else if (type instanceof AdmMessage) {
            messages.add((AdmMessage)type);
        } else {
            entities.add((AdmEntity)type);
        }
    }

    /**
     * Sets a string directive.
     */
    public final void setStringDirective(final String name, final String value) {
        directives.put(name, value);
    }

    /**
     * Gets a string directive, or null when it is not set.
     */
    public final String getStringDirective(final String name) {
        return directives.get(name);
    }

    /**
     * Gets the factories in the order they were created.
     */
    public final List<AdmFactory> getFactories() {
        return factories;
    }

    /**
     * Gets the enumerations.
     */
    public final List<AdmEnumeration> getEnumerations() {
        return enumerations;
    }

    /**
     * Gets the collections.
     */
    public final List<AdmCollection> getCollections() {
        return collections;
    }

    /**
     * Gets the messages.
     */
    public final List<AdmMessage> getMessages() {
        return messages;
    }

    /**
     * Gets the entities that are not messages.
     */
    public final List<AdmEntity> getEntities() {
        return entities;
    }
}
