/*
 * Keeps the CertJ it was made for, which subclasses reach through certJ, along with a name.
 */
package com.rsa.certj;

/**
 * The base of the implementations that providers make for one <code>CertJ</code>.
 */
public abstract class ProviderImplementation {

    protected CertJ certJ;
    private String name;

    protected ProviderImplementation(CertJ certJ, String name) {
        this.certJ = certJ;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
