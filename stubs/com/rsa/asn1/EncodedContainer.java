// Small working replacement of the outside ASN.1 codec package com.rsa.asn1,
// a plain BER decoder and DER encoder on the JDK.
package com.rsa.asn1;

/**
 * One whole element of any tag: data, dataOffset and dataLen cover its tag, length and
 * content. The int argument is ignored.
 */
public class EncodedContainer extends ASN1Container {

    public EncodedContainer(int special) {
        super(ANY);
    }
}
