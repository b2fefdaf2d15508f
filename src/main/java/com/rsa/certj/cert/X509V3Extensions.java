/*
 * Holds a certificate's extensions in insertion order and finds them by position or by the
 * extension type number.
 */
package com.rsa.certj.cert;

import java.util.Vector;

/**
 * A set of X.509 v3 extensions.
 */
public class X509V3Extensions {

    private Vector extensions;

    public X509V3Extensions(int count) {
        extensions = new Vector(count);
    }

    public void addV3Extension(X509V3Extension extension) {
        extensions.addElement(extension);
    }

    public int getExtensionCount() {
        return extensions.size();
    }

    public X509V3Extension getExtensionByIndex(int index) {
        return (X509V3Extension) extensions.elementAt(index);
    }

    /**
     * Returns the extension of the given type, or null when there is none.
     */
    public X509V3Extension getExtensionByType(int type) throws CertificateException {
        // Scans in insertion order, so when two extensions share a type the first one added is
        // returned.
        for (int i = 0; i < extensions.size(); i++) {
            if (getExtensionByIndex(i).getExtensionType() == type)
                return getExtensionByIndex(i);
        }
        return null;
    }
}
