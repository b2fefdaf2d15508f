package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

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
        try {
            der = new X500Principal(name).getEncoded();
        } catch (IllegalArgumentException e) {
            throw new NameException("Cannot parse the name " + name, e);
        }
        // X500Principal writes printable values as PrintableString. Here directory strings are
        // UTF8String, as RFC 5280 and common tools encode them, so that a name read back from
        // text has the encoding of the certificate it came from; country, serialNumber and
        // dnQualifier stay PrintableString.
        int[] seq = X509V3Extension.derHeader(der, 0);
        for (int r = seq[0]; r < seq[0] + seq[1]; r = end(r)) {
            int[] set = X509V3Extension.derHeader(der, r);
            for (int a = set[0]; a < set[0] + set[1]; a = end(a)) {
                int oid = X509V3Extension.derHeader(der, a)[0];
                int value = end(oid);
                boolean printableOnly = der[oid + 1] == 3 && der[oid + 2] == 0x55 && der[oid + 3] == 4
                    && (der[oid + 4] == 6 || der[oid + 4] == 5 || der[oid + 4] == 46);
                if (der[value] == 0x13 && !printableOnly)
                    der[value] = 0x0c;
            }
        }
        principal = new X500Principal(der);
    }

    /**
     * Decodes the DER name that starts at off.
     */
    public X500Name(byte[] der, int off, int special) throws NameException {
        try {
            principal = new X500Principal(new ByteArrayInputStream(der, off, der.length - off));
        } catch (IllegalArgumentException e) {
            throw new NameException("Cannot decode the name", e);
        }
        this.der = principal.getEncoded();
    }

    X500Name(X500Principal principal) {
        this.principal = principal;
        der = principal.getEncoded();
    }

    private int end(int off) {
        int[] h = X509V3Extension.derHeader(der, off);
        return h[0] + h[1];
    }

    public int getDERLen(int special) {
        return der.length;
    }

    public int getDEREncoding(byte[] out, int off, int special) throws NameException {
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
        for (int i = 0; i < count; i++) {
            if (r >= seq[0] + seq[1])
                return false;
            r = end(r);
        }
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
