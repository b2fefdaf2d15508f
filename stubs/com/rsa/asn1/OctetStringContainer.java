// Small working replacement of the outside ASN.1 codec package com.rsa.asn1,
// a plain BER decoder and DER encoder on the JDK.
package com.rsa.asn1;

/**
 * An OCTET STRING. The int argument is ignored.
 */
public class OctetStringContainer extends ASN1Container {

    public OctetStringContainer(int special) {
        super(0x04);
    }
}
