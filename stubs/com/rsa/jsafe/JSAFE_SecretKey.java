// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

/**
 * A secret key: key bytes for HMAC, or a password for PBE.
 */
public class JSAFE_SecretKey extends JSAFE_Key {

    private byte[] keyData;
    private char[] password;

    JSAFE_SecretKey() {
    }

    /**
     * Ignores device, unlike JSAFE, where that string chooses the implementation.
     */
    public static JSAFE_SecretKey getInstance(String alg, String device) throws JSAFE_Exception {
        if (!"HMAC".equals(alg) && !"HMAC/SHA1".equals(alg)) {
            throw new JSAFE_Exception("Unknown secret key algorithm: " + alg);
        }
        return new JSAFE_SecretKey();
    }

    public void setSecretKeyData(byte[] key, int off, int len) {
        keyData = new byte[len];
        System.arraycopy(key, off, keyData, 0, len);
    }

    public void setPassword(char[] pw, int off, int len) {
        password = new char[len];
        System.arraycopy(pw, off, password, 0, len);
    }

    byte[] keyData() {
        return keyData;
    }

    char[] password() {
        return password;
    }
}
