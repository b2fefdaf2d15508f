/*
 * Builds the Subject Key Identifier extension, type 14, from a slice of a byte array, and keeps
 * its own copy of the key ID next to the encoded value.
 */
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.X509V3Extension;

/**
 * The Subject Key Identifier extension (2.5.29.14): its value is an OCTET STRING of the key ID.
 */
public class SubjectKeyID extends X509V3Extension {

    private byte[] keyID;

    public SubjectKeyID(byte[] keyID, int off, int len, boolean critical) {
        // A 20-byte key ID becomes the value 04 14 followed by the 20 bytes.
        super(14, critical, derEncode(0x04, keyID, off, len));
        this.keyID = new byte[len];
        System.arraycopy(keyID, off, this.keyID, 0, len);
    }

    public byte[] getKeyID() {
        return keyID;
    }

    public Object clone() throws CloneNotSupportedException {
        SubjectKeyID ski = (SubjectKeyID) super.clone();
        // Gives the clone its own key ID array, as the parent's clone does for the value.
        ski.keyID = keyID.clone();
        return ski;
    }
}
