/*
 * Checked exception carrying a message and, optionally, the underlying cause, such as a wrapped
 * java.security failure.
 */
package com.rsa.certj.cert;

/**
 * Thrown when a certificate or CRL cannot be decoded, encoded or checked.
 */
public class CertificateException extends Exception {

    public CertificateException(String message) {
        super(message);
    }

    public CertificateException(String message, Exception cause) {
        super(message, cause);
    }
}
