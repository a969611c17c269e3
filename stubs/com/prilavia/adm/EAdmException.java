/*
 * Stand-in for the EAdmException class of the ADM framework (outside code, served by no registry).
 */
package com.prilavia.adm;

/**
 * Thrown when an ADM model or generator cannot be handled.
 */
public class EAdmException extends Exception {

    private static final long serialVersionUID = 1L;
}
