// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A message authentication code: "HMAC/SHA1" (HmacSHA1).
 */
public class JSAFE_MAC {

    private Mac mac;

    private JSAFE_MAC() {
    }

    /**
     * Ignores device, unlike JSAFE, where that string chooses the implementation.
     */
    public static JSAFE_MAC getInstance(String alg, String device) throws JSAFE_Exception {
        if (!"HMAC/SHA1".equals(alg)) {
            throw new JSAFE_Exception("Unknown MAC algorithm: " + alg);
        }
        return new JSAFE_MAC();
    }

    public void macInit(JSAFE_SecretKey key, JSAFE_SecureRandom random) throws JSAFE_Exception {
        if (key == null || key.keyData() == null) {
            throw new JSAFE_Exception("No HMAC key data");
        }
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.keyData(), "HmacSHA1"));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new JSAFE_Exception(e);
        }
    }

    public void macUpdate(byte[] b, int off, int len) {
        mac.update(b, off, len);
    }

    public int getMACSize() {
        return 20;
    }

    public void macFinal(byte[] out, int off) {
        byte[] m = mac.doFinal();
        System.arraycopy(m, 0, out, off, m.length);
    }

    public void verifyInit(JSAFE_SecretKey key, JSAFE_SecureRandom random) throws JSAFE_Exception {
        macInit(key, random);
    }

    public void verifyUpdate(byte[] b, int off, int len) {
        macUpdate(b, off, len);
    }

    public boolean verifyFinal(byte[] b, int off, int len) {
        byte[] given = new byte[len];
        System.arraycopy(b, off, given, 0, len);
        return MessageDigest.isEqual(mac.doFinal(), given);
    }

    public void clearSensitiveData() {
        mac = null;
    }
}
