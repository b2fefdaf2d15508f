// Small working replacement of the outside ASN.1 codec package com.rsa.asn1,
// a plain BER decoder and DER encoder on the JDK.
package com.rsa.asn1;

/**
 * An INTEGER; encoded as a positive number from its unsigned big-endian value.
 * The int arguments are ignored.
 */
public class IntegerContainer extends ASN1Container {

    public IntegerContainer(int special) {
        super(0x02);
    }

    public IntegerContainer(int special, boolean dataPresent, int value, byte[] data, int off, int len,
                            boolean unsigned) {
        super(0x02);
        this.data = data;
        this.dataOffset = off;
        this.dataLen = len;
    }
}
