/*
 * Stand-in for the AdmPooledString class of the ADM framework (outside code, served by no registry): only the
 * members this project calls, and the constructor a model built in code needs.
 */
package com.prilavia.adm;

/**
 * A string whose values are taken from a pool.
 */
public final class AdmPooledString extends AdmString {
}
