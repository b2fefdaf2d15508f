/*
 * Abstract certificate offering what path checking uses: the subject's public key, and checking
 * this certificate's signature with a given key.
 */
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

/**
 * The base of the certificates CertJ handles.
 */
public abstract class Certificate {

    public abstract JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException;

    /**
     * Returns false when the signature of this certificate does not verify with key.
     */
    public abstract boolean verifyCertificateSignature(String device, JSAFE_PublicKey key, JSAFE_SecureRandom random)
        throws CertificateException;
}
