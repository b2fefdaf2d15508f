/*
 * Declared by Provider.instantiate and passed on by the CertJ constructor, so a failed provider
 * stops construction.
 */
package com.rsa.certj;

/**
 * Thrown when a provider cannot be instantiated or managed.
 */
public class ProviderManagementException extends CertJException {

    public ProviderManagementException(String message) {
        super(message);
    }

    public ProviderManagementException(String message, Exception cause) {
        super(message, cause);
    }
}
