// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;

/**
 * A signature: "SHA1/RSA/PKCS1Block01Pad" (SHA1withRSA) or "SHA1/DSA" (SHA1withDSA, DER r and s).
 */
public class JSAFE_Signature {

    private final String jca;
    private Signature sig;
    private PrivateKey signKey;

    private JSAFE_Signature(String jca) {
        this.jca = jca;
    }

    /**
     * Ignores device, unlike JSAFE, where that string chooses the implementation.
     */
    public static JSAFE_Signature getInstance(String alg, String device) throws JSAFE_Exception {
        if ("SHA1/RSA/PKCS1Block01Pad".equals(alg)) {
            return new JSAFE_Signature("SHA1withRSA");
        }
        if ("SHA1/DSA".equals(alg)) {
            return new JSAFE_Signature("SHA1withDSA");
        }
        throw new JSAFE_Exception("Unknown signature algorithm: " + alg);
    }

    public void signInit(JSAFE_PrivateKey key, JSAFE_SecureRandom random) throws JSAFE_Exception {
        try {
            sig = Signature.getInstance(jca);
            signKey = key.key();
            if (random == null) {
                sig.initSign(signKey);
            } else {
                sig.initSign(signKey, random.random());
            }
        } catch (GeneralSecurityException e) {
            throw new JSAFE_Exception(e);
        }
    }

    /** The parameters and the hardware sessions are not used (software only). */
    public void signInit(JSAFE_PrivateKey key, Object params, JSAFE_SecureRandom random, Object sessions)
        throws JSAFE_Exception {
        signInit(key, random);
    }

    public void signUpdate(byte[] b, int off, int len) throws JSAFE_Exception {
        try {
            sig.update(b, off, len);
        } catch (SignatureException e) {
            throw new JSAFE_Exception(e);
        }
    }

    public byte[] signFinal() throws JSAFE_Exception {
        try {
            return sig.sign();
        } catch (SignatureException e) {
            throw new JSAFE_Exception(e);
        }
    }

    public void signFinal(byte[] out, int off) throws JSAFE_Exception {
        byte[] s = signFinal();
        System.arraycopy(s, 0, out, off, s.length);
    }

    /** RSA: the modulus length; DSA: the longest DER encoding of r and s. */
    public int getSignatureSize() {
        if (signKey instanceof RSAKey) {
            return (((RSAKey) signKey).getModulus().bitLength() + 7) / 8;
        }
        return 2 * ((((DSAKey) signKey).getParams().getQ().bitLength() + 7) / 8 + 3) + 2;
    }

    public void verifyInit(JSAFE_PublicKey key, JSAFE_SecureRandom random) throws JSAFE_Exception {
        try {
            sig = Signature.getInstance(jca);
            sig.initVerify(key.key());
        } catch (GeneralSecurityException e) {
            throw new JSAFE_Exception(e);
        }
    }

    public void verifyInit(JSAFE_PublicKey key, Object params, JSAFE_SecureRandom random, Object sessions)
        throws JSAFE_Exception {
        verifyInit(key, random);
    }

    public void verifyUpdate(byte[] b, int off, int len) throws JSAFE_Exception {
        signUpdate(b, off, len);
    }

    /** False also when the signature is malformed. */
    public boolean verifyFinal(byte[] b, int off, int len) {
        try {
            return sig.verify(b, off, len);
        } catch (SignatureException e) {
            return false;
        }
    }

    public void clearSensitiveData() {
        sig = null;
        signKey = null;
    }
}
