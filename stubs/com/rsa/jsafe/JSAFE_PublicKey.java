// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * An RSA or DSA public key, made from its X.509 SubjectPublicKeyInfo.
 */
public class JSAFE_PublicKey extends JSAFE_Key {

    private final PublicKey key;

    private JSAFE_PublicKey(PublicKey key) {
        this.key = key;
    }

    /**
     * Ignores device, unlike JSAFE, where that string chooses the implementation.
     */
    public static JSAFE_PublicKey getInstance(byte[] spki, int off, String device) throws JSAFE_Exception {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(derElement(spki, off));
        String[] algs = {"RSA", "DSA"};
        for (int i = 0; i < algs.length; i++) {
            try {
                return new JSAFE_PublicKey(KeyFactory.getInstance(algs[i]).generatePublic(spec));
            } catch (GeneralSecurityException e) {
                // not this algorithm; try the next
            }
        }
        throw new JSAFE_Exception("Not an RSA or DSA SubjectPublicKeyInfo");
    }

    PublicKey key() {
        return key;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    /** The key's numbers, unsigned big-endian: RSA {modulus, exponent}, DSA {y, p, q, g}. */
    public byte[][] getKeyData() {
        if (key instanceof RSAPublicKey) {
            RSAPublicKey k = (RSAPublicKey) key;
            return new byte[][] {unsigned(k.getModulus()), unsigned(k.getPublicExponent())};
        }
        DSAPublicKey k = (DSAPublicKey) key;
        DSAParams p = k.getParams();
        return new byte[][] {unsigned(k.getY()), unsigned(p.getP()), unsigned(p.getQ()), unsigned(p.getG())};
    }

    public byte[][] getKeyData(String format) throws JSAFE_Exception {
        if (!(getAlgorithm() + "PublicKeyBER").equals(format)) {
            throw new JSAFE_Exception("Unknown key data format: " + format);
        }
        return new byte[][] {key.getEncoded()};
    }

    public boolean equals(Object o) {
        return (o instanceof JSAFE_PublicKey)
            && Arrays.equals(key.getEncoded(), ((JSAFE_PublicKey) o).key.getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(key.getEncoded());
    }
}
