// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * "PBE/SHA1/RC4/PKCS12V1PBE-5-128" (PBEWithSHA1AndRC4_128, OID 1.2.840.113549.1.12.1.1),
 * for PKCS #8 EncryptedPrivateKeyInfo wrapping of private keys.
 */
public class JSAFE_SymmetricCipher {

    private static final String JCA = "PBEWithSHA1AndRC4_128";
    private static final int ITERATIONS = 2048;

    private byte[] salt;
    private int iterations = ITERATIONS;
    private Cipher cipher;

    private JSAFE_SymmetricCipher() {
    }

    /**
     * Ignores device, unlike JSAFE, where that string chooses the implementation.
     */
    public static JSAFE_SymmetricCipher getInstance(String alg, String device) throws JSAFE_Exception {
        if (!"PBE/SHA1/RC4/PKCS12V1PBE-5-128".equals(alg)) {
            throw new JSAFE_Exception("Unknown cipher algorithm: " + alg);
        }
        return new JSAFE_SymmetricCipher();
    }

    /** The cipher, salt and iteration count of the EncryptedPrivateKeyInfo that starts at off. */
    public static JSAFE_SymmetricCipher getInstance(byte[] ber, int off, String device) throws JSAFE_Exception {
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(JSAFE_Key.derElement(ber, off));
            if (!JCA.equals(info.getAlgName())) {
                throw new JSAFE_Exception("Unknown cipher algorithm: " + info.getAlgName());
            }
            PBEParameterSpec spec = info.getAlgParameters().getParameterSpec(PBEParameterSpec.class);
            JSAFE_SymmetricCipher sc = new JSAFE_SymmetricCipher();
            sc.salt = spec.getSalt();
            sc.iterations = spec.getIterationCount();
            return sc;
        } catch (IOException | GeneralSecurityException e) {
            throw new JSAFE_Exception(e);
        }
    }

    public void generateSalt(JSAFE_SecureRandom random) {
        salt = new byte[8];
        random.random().nextBytes(salt);
    }

    public JSAFE_SecretKey getBlankKey() {
        return new JSAFE_SecretKey();
    }

    private void init(int mode, JSAFE_SecretKey key, JSAFE_SecureRandom random) throws JSAFE_Exception {
        if (salt == null || key.password() == null) {
            throw new JSAFE_Exception("Salt or password not set");
        }
        try {
            SecretKey pbeKey = SecretKeyFactory.getInstance(JCA).generateSecret(new PBEKeySpec(key.password()));
            cipher = Cipher.getInstance(JCA);
            PBEParameterSpec spec = new PBEParameterSpec(salt, iterations);
            if (random == null) {
                cipher.init(mode, pbeKey, spec);
            } else {
                cipher.init(mode, pbeKey, spec, random.random());
            }
        } catch (GeneralSecurityException e) {
            throw new JSAFE_Exception(e);
        }
    }

    public void encryptInit(JSAFE_SecretKey key, JSAFE_SecureRandom random) throws JSAFE_Exception {
        init(Cipher.ENCRYPT_MODE, key, random);
    }

    /** The DER of the PKCS #8 EncryptedPrivateKeyInfo holding the encrypted PrivateKeyInfo. */
    public byte[] wrapPrivateKey(JSAFE_PrivateKey privateKey, boolean ber) throws JSAFE_Exception {
        try {
            byte[] enc = cipher.doFinal(privateKey.key().getEncoded());
            return new EncryptedPrivateKeyInfo(cipher.getParameters(), enc).getEncoded();
        } catch (IOException | GeneralSecurityException e) {
            throw new JSAFE_Exception(e);
        }
    }

    public void decryptInit(JSAFE_SecretKey key) throws JSAFE_Exception {
        init(Cipher.DECRYPT_MODE, key, null);
    }

    public byte[] decryptUpdate(byte[] b, int off, int len) {
        byte[] out = cipher.update(b, off, len);
        return out == null ? new byte[0] : out;
    }

    public byte[] decryptFinal() throws JSAFE_Exception {
        try {
            return cipher.doFinal();
        } catch (GeneralSecurityException e) {
            throw new JSAFE_Exception(e);
        }
    }

    public void clearSensitiveData() {
        cipher = null;
    }
}
