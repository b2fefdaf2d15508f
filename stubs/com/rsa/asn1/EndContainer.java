// Small working replacement of the outside ASN.1 codec package com.rsa.asn1,
// a plain BER decoder and DER encoder on the JDK.
package com.rsa.asn1;

/**
 * Closes the SEQUENCE opened by the last open SequenceContainer.
 */
public class EndContainer extends ASN1Container {

    public EndContainer() {
        super(END);
    }
}
