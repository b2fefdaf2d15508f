/*
 * Holds only flag constants, bit values that can be ORed into the single static set CertJ keeps
 * for the whole JVM.
 */
package com.rsa.certj;

/**
 * Flags of behaviour kept compatible with earlier releases; set them with
 * <code>CertJ.setCompatibilityTypes</code> and read them with <code>CertJ.isCompatibilityTypeSet</code>.
 */
public final class CompatibilityType {

    /**
     * Canonicalization of node-sets renders namespace declarations and inherited xml: attributes
     * the way release 2.1.1 did.
     */
    public static final int CERTJ211_COMPATIBILITY_XMLNS = 1;

    private CompatibilityType() {
    }
}
