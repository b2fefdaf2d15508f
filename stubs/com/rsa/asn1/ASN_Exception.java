// Small working replacement of the outside ASN.1 codec package com.rsa.asn1,
// a plain BER decoder and DER encoder on the JDK.
package com.rsa.asn1;

/**
 * A malformed encoding, or one that does not match the containers.
 */
public class ASN_Exception extends Exception {

    public ASN_Exception(String message) {
        super(message);
    }
}
