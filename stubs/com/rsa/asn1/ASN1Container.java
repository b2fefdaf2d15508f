// Small working replacement of the outside ASN.1 codec package com.rsa.asn1,
// a plain BER decoder and DER encoder on the JDK.
package com.rsa.asn1;

/**
 * One element of a template. Decoding points data, dataOffset and dataLen at the content
 * octets in the caller's array; encoding reads the value from them.
 */
public abstract class ASN1Container {

    static final int ANY = -1;
    static final int END = -2;

    public byte[] data;
    public int dataOffset;
    public int dataLen;

    // The tag this container matches, or ANY, or END.
    final int tag;

    ASN1Container(int tag) {
        this.tag = tag;
    }
}
