// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An RSA or DSA private key, made from its PKCS #8 PrivateKeyInfo.
 */
public class JSAFE_PrivateKey extends JSAFE_Key {

    private final PrivateKey key;

    private JSAFE_PrivateKey(PrivateKey key) {
        this.key = key;
    }

    /**
     * Ignores device, unlike JSAFE, where that string chooses the implementation.
     */
    public static JSAFE_PrivateKey getInstance(byte[] pkcs8, int off, String device) throws JSAFE_Exception {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(derElement(pkcs8, off));
        String[] algs = {"RSA", "DSA"};
        for (int i = 0; i < algs.length; i++) {
            try {
                return new JSAFE_PrivateKey(KeyFactory.getInstance(algs[i]).generatePrivate(spec));
            } catch (GeneralSecurityException e) {
                // not this algorithm; try the next
            }
        }
        throw new JSAFE_Exception("Not an RSA or DSA PrivateKeyInfo");
    }

    PrivateKey key() {
        return key;
    }
}
