/*
 * Subclasses fix a service type and a name at construction. CertJ reads the type to group
 * providers, and calls instantiate once per CertJ, passing itself, to get the implementation it
 * keeps.
 */
package com.rsa.certj;

/**
 * The base of every provider registered with a <code>CertJ</code>. A provider names a service
 * type and makes the implementation that serves it for one CertJ.
 */
public abstract class Provider {

    private int type;
    private String name;

    protected Provider(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Makes the implementation of this provider that works for the given CertJ.
     */
    public abstract ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException;
}
