// Small working replacement of the outside ASN.1 codec package com.rsa.asn1,
// a plain BER decoder and DER encoder on the JDK.
package com.rsa.asn1;

/**
 * Opens a SEQUENCE; the matching EndContainer closes it. The int arguments are ignored.
 */
public class SequenceContainer extends ASN1Container {

    public SequenceContainer(int special) {
        super(0x30);
    }

    public SequenceContainer(int special, boolean dataPresent, int value) {
        super(0x30);
    }
}
