/*
 * Signals a failed database operation, keeping an optional cause.
 */
package com.rsa.certj.spi.db;

import com.rsa.certj.CertJException;

/**
 * Thrown when a database operation fails.
 */
public class DatabaseException extends CertJException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Exception cause) {
        super(message, cause);
    }

    public DatabaseException(Exception cause) {
        // Takes its message from the cause, so cause must be non-null.
        super(cause.getMessage(), cause);
    }
}
