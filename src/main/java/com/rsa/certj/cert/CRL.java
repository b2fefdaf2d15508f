package com.rsa.certj.cert;

/**
 * The base of the certificate revocation lists CertJ handles.
 */
public abstract class CRL {
}
