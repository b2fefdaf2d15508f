/*
 * Raised when an argument cannot be used; as a CertJException, it is caught along with the
 * library's other failures.
 */
package com.rsa.certj;

/**
 * Thrown when a method is given a parameter it cannot use.
 */
public class InvalidParameterException extends CertJException {

    public InvalidParameterException(String message) {
        super(message);
    }

    public InvalidParameterException(String message, Exception cause) {
        super(message, cause);
    }
}
