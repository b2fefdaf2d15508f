// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest: "SHA1" or "MD5".
 */
public class JSAFE_MessageDigest {

    private final MessageDigest md;

    private JSAFE_MessageDigest(MessageDigest md) {
        this.md = md;
    }

    /**
     * Ignores device, unlike JSAFE, where that string chooses the implementation.
     */
    public static JSAFE_MessageDigest getInstance(String alg, String device) throws JSAFE_Exception {
        String jca = "SHA1".equals(alg) ? "SHA-1" : "MD5".equals(alg) ? "MD5" : null;
        if (jca == null) {
            throw new JSAFE_Exception("Unknown digest algorithm: " + alg);
        }
        try {
            return new JSAFE_MessageDigest(MessageDigest.getInstance(jca));
        } catch (NoSuchAlgorithmException e) {
            throw new JSAFE_Exception(e);
        }
    }

    public void digestInit() {
        md.reset();
    }

    public void digestUpdate(byte[] b, int off, int len) {
        md.update(b, off, len);
    }

    public int getDigestSize() {
        return md.getDigestLength();
    }

    public void digestFinal(byte[] out, int off) {
        byte[] d = md.digest();
        System.arraycopy(d, 0, out, off, d.length);
    }

    public byte[] digestFinal() {
        return md.digest();
    }
}
