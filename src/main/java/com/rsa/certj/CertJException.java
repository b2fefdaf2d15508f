/*
 * Carries a message and, optionally, its cause; the other CertJ exceptions extend it.
 */
package com.rsa.certj;

/**
 * The base of the exceptions CertJ and its services throw.
 */
public class CertJException extends Exception {

    public CertJException(String message) {
        super(message);
    }

    public CertJException(String message, Exception cause) {
        super(message, cause);
    }
}
