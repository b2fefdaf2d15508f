/*
 * Thrown by X500Name when text does not parse or an output buffer is too small.
 */
package com.rsa.certj.cert;

/**
 * Thrown when an X.500 name cannot be decoded or encoded.
 */
public class NameException extends Exception {

    public NameException(String message) {
        super(message);
    }

    public NameException(String message, Exception cause) {
        super(message, cause);
    }
}
