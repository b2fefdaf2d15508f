/*
 * Thrown by CertJ.bindServices when no bound provider has the requested type; it may carry a
 * cause.
 */
package com.rsa.certj;

/**
 * Thrown when no provider of a requested service is bound to a CertJ.
 */
public class NoServiceException extends CertJException {

    public NoServiceException(String message) {
        super(message);
    }

    public NoServiceException(String message, Exception cause) {
        super(message, cause);
    }
}
