/*
 * Hands out JSAFE public keys, symmetric ciphers and message digests by forwarding each request to
 * the toolkit's getInstance on the named device. It only has static methods.
 */
package com.rsa.certj.internal;

import com.rsa.certj.CertJ;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

/**
 * Makes the toolkit objects that CertJ's services use, on the device the caller names.
 */
public final class JSAFEFactory {

    /**
     * Private so that no instance is made; every method is static.
     */
    private JSAFEFactory() {
    }

    public static JSAFE_PublicKey getPublicKey(byte[] ber, int offset, String device, CertJ certJ) throws JSAFE_Exception {
        return JSAFE_PublicKey.getInstance(ber, offset, device);
    }

    public static JSAFE_SymmetricCipher getSymmetricCipher(String algorithm, String device, CertJ certJ) throws JSAFE_Exception {
        return JSAFE_SymmetricCipher.getInstance(algorithm, device);
    }

    /**
     * Makes the cipher named by the algorithm identifier and parameters of a PKCS #8
     * EncryptedPrivateKeyInfo encoding.
     */
    public static JSAFE_SymmetricCipher getSymmetricCipher(byte[] ber, int offset, String device, CertJ certJ) throws JSAFE_Exception {
        // The ber at offset is read by the toolkit, not by this class.
        return JSAFE_SymmetricCipher.getInstance(ber, offset, device);
    }

    public static JSAFE_MessageDigest getDigest(String algorithm, String device, CertJ certJ) throws JSAFE_Exception {
        return JSAFE_MessageDigest.getInstance(algorithm, device);
    }
}
