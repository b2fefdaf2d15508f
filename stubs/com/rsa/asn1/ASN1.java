// Small working replacement of the outside ASN.1 codec package com.rsa.asn1,
// a plain BER decoder and DER encoder on the JDK.
package com.rsa.asn1;

/**
 * BER decoding (definite lengths) against a list of containers.
 */
public class ASN1 {

    private ASN1() {
    }

    /** Matches the containers in order against the encoding that starts at off. */
    public static void berDecode(byte[] b, int off, ASN1Container[] containers) throws ASN_Exception {
        int[] ends = new int[containers.length];
        int open = 0;
        int pos = off;
        for (int i = 0; i < containers.length; i++) {
            ASN1Container c = containers[i];
            int limit = open > 0 ? ends[open - 1] : b.length;
            if (c.tag == ASN1Container.END) {
                if (open == 0 || pos != ends[open - 1]) {
                    throw new ASN_Exception("SEQUENCE does not end where expected");
                }
                open--;
                continue;
            }
            if (pos + 2 > limit) {
                throw new ASN_Exception("Truncated encoding");
            }
            if (c.tag != ASN1Container.ANY && (b[pos] & 0xff) != c.tag) {
                throw new ASN_Exception("Unexpected tag " + (b[pos] & 0xff));
            }
            long len = b[pos + 1] & 0xff;
            int hdr = 2;
            if (len >= 0x80) {
                int n = (int) len - 0x80;
                if (n == 0 || n > 4 || pos + 2 + n > limit) {
                    throw new ASN_Exception("Bad length");
                }
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (b[pos + 2 + k] & 0xff);
                }
                hdr += n;
            }
            if (pos + hdr + len > limit) {
                throw new ASN_Exception("Truncated encoding");
            }
            c.data = b;
            if (c.tag == ASN1Container.ANY) {
                c.dataOffset = pos;
                c.dataLen = hdr + (int) len;
            } else {
                c.dataOffset = pos + hdr;
                c.dataLen = (int) len;
            }
            if (c.tag == 0x30) {
                ends[open++] = pos + hdr + (int) len;
                pos += hdr;
            } else {
                pos += hdr + (int) len;
            }
        }
    }
}
