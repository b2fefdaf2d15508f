/*
 * Signals an XML document, signature or transform that could not be processed.
 */
package com.rsa.certj.xml;

import com.rsa.certj.CertJException;

/**
 * Thrown when an XML document, signature or transform cannot be processed.
 */
public class XMLException extends CertJException {

    public XMLException(String message) {
        super(message);
    }

    public XMLException(String message, Exception cause) {
        super(message, cause);
    }
}
