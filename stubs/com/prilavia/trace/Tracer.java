/*
 * Stand-in for the Tracer class of the ADM framework's tracing package (outside code, served by no
 * registry): only the members this project calls.
 */
package com.prilavia.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named tracer that prints its messages to standard output.
 */
public final class Tracer {

    /**
     * The levels a message is logged at: those this project logs at.
     */
    public enum Level {
        INFO
    }

    private static final Map<String, Tracer> tracers = new ConcurrentHashMap<>();

    private final String name;

    private Tracer(final String name) {
        this.name = name;
    }

    /**
     * Gets the tracer of the given name, creating it on first use.
     */
    public static final Tracer get(final String name) {
        return tracers.computeIfAbsent(name, Tracer::new);
    }

    /**
     * Prints the level, the tracer's name and the message on one line.
     */
    public final void log(final String message, final Level level) {
        System.out.println("[" + level + "] " + name + ": " + message);
    }
}
