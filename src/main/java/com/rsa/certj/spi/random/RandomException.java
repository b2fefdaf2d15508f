/*
 * Signals a failed random number operation, keeping an optional cause.
 */
package com.rsa.certj.spi.random;

import com.rsa.certj.CertJException;

/**
 * Thrown when random number generation fails.
 */
public class RandomException extends CertJException {

    public RandomException(String message) {
        super(message);
    }

    public RandomException(String message, Exception cause) {
        super(message, cause);
    }
}
