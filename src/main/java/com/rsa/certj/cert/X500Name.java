/*
 * Wraps an X500Principal together with its DER encoding. Equality and hashing come from the
 * principal, and the text form from its RFC 2253 name. contains works on the DER, walking RDNs
 * with X509V3Extension's DER header helper.
 */
package com.rsa.certj.cert;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, kept as its DER encoding and compared by the rules of
 * X500Principal. Its text form is that of RFC 2253.
 */
public class X500Name implements Cloneable {

    private byte[] der;
    private X500Principal principal;

    /**
     * Parses a name in the form toString writes (RFC 2253 or RFC 1779).
     */
    public X500Name(String name) throws NameException {
        this(parse(name));
    }

    /**
     * Every name keeps the DER that X500Principal gives its RFC 2253 text, so a name read back
     * from text has the encoding of the name it was written from.
     */
    X500Name(X500Principal read) {
        principal = new X500Principal(read.getName());
        der = principal.getEncoded();
    }

    private static X500Principal parse(String name) throws NameException {
        try {
            return new X500Principal(name);
        } catch (IllegalArgumentException e) {
            throw new NameException("Cannot parse the name " + name, e);
        }
    }

    /**
     * Offset just past the DER element that starts at off, computed from its header's content
     * offset plus its length.
     */
    private int end(int off) {
        int[] h = X509V3Extension.derHeader(der, off);
        return h[0] + h[1];
    }

    public int getDERLen(int special) {
        return der.length;
    }

    public int getDEREncoding(byte[] out, int off, int special) throws NameException {
        // The whole encoding must fit starting at off; the number of bytes written is returned.
        if (out == null || out.length - off < der.length)
            throw new NameException("The buffer is too small for the name");
        System.arraycopy(der, 0, out, off, der.length);
        return der.length;
    }

    /**
     * True when base's RDNs lead this name's (root first), that is, this name lies under base.
     */
    public boolean contains(X500Name base) {
        int[] seq = X509V3Extension.derHeader(der, 0);
        int[] baseSeq = X509V3Extension.derHeader(base.der, 0);
        int count = 0;
        for (int r = baseSeq[0]; r < baseSeq[0] + baseSeq[1]; r = base.end(r))
            count++;
        // The same number of this name's leading RDNs, as a name of its own, must equal base.
        int r = seq[0];
        // If this name has fewer RDNs than base, it cannot lie under it. Example: this is
        // CN=a,O=b,C=x, whose DER runs C, O, CN, and base is O=b,C=x. Two RDNs are taken, C=x and
        // O=b, and they equal base, so the result is true. A name also lies under itself.
        for (int i = 0; i < count; i++) {
            if (r >= seq[0] + seq[1])
                return false;
            r = end(r);
        }
        // The leading RDNs are wrapped again in a SEQUENCE (tag 0x30) so that X500Principal
        // compares them by its own rules rather than byte for byte.
        byte[] lead = X509V3Extension.derEncode(0x30, der, seq[0], r - seq[0]);
        return new X500Principal(lead).equals(base.principal);
    }

    public String toString() {
        return principal.getName();
    }

    public boolean equals(Object o) {
        return (o instanceof X500Name) && principal.equals(((X500Name) o).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
