// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A random generator backed by java.security.SecureRandom.
 */
public class JSAFE_SecureRandom {

    private final SecureRandom random;

    private JSAFE_SecureRandom(SecureRandom random) {
        this.random = random;
    }

    /** "SHA1Random" is the JDK's SHA1PRNG; other names are handed to SecureRandom as they are. */
    public static JSAFE_SecureRandom getInstance(String alg, String device) throws JSAFE_Exception {
        try {
            return new JSAFE_SecureRandom(SecureRandom.getInstance("SHA1Random".equals(alg) ? "SHA1PRNG" : alg));
        } catch (NoSuchAlgorithmException e) {
            throw new JSAFE_Exception(e);
        }
    }

    SecureRandom random() {
        return random;
    }
}
