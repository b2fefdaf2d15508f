// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

/**
 * A failure of a toolkit operation.
 */
public class JSAFE_Exception extends Exception {

    public JSAFE_Exception(String message) {
        super(message);
    }

    public JSAFE_Exception(Exception cause) {
        super(cause.toString(), cause);
    }
}
