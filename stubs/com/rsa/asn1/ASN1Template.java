// Small working replacement of the outside ASN.1 codec package com.rsa.asn1,
// a plain BER decoder and DER encoder on the JDK.
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * DER encoding of a list of containers.
 */
public class ASN1Template {

    private final ASN1Container[] containers;
    private byte[] encoding;

    public ASN1Template(ASN1Container[] containers) {
        this.containers = containers;
    }

    public void derEncodeInit() throws ASN_Exception {
        ByteArrayOutputStream[] open = new ByteArrayOutputStream[containers.length];
        int depth = 0;
        ByteArrayOutputStream cur = new ByteArrayOutputStream();
        for (int i = 0; i < containers.length; i++) {
            ASN1Container c = containers[i];
            if (c.tag == 0x30) {
                open[depth++] = cur;
                cur = new ByteArrayOutputStream();
                continue;
            }
            if (c.tag == ASN1Container.END) {
                if (depth == 0) {
                    throw new ASN_Exception("EndContainer without a SEQUENCE");
                }
                byte[] content = cur.toByteArray();
                cur = open[--depth];
                writeElement(cur, 0x30, content, 0, content.length);
                continue;
            }
            if (c.data == null) {
                throw new ASN_Exception("No value to encode");
            }
            if (c.tag == ASN1Container.ANY) {
                cur.write(c.data, c.dataOffset, c.dataLen);
            } else if (c.tag == 0x02) {
                // A positive INTEGER: leading zeros dropped, one zero added before a set top bit.
                int start = c.dataOffset;
                int end = c.dataOffset + c.dataLen;
                while (start < end && c.data[start] == 0) {
                    start++;
                }
                byte[] v = new byte[end - start + (start == end || (c.data[start] & 0x80) != 0 ? 1 : 0)];
                System.arraycopy(c.data, start, v, v.length - (end - start), end - start);
                writeElement(cur, 0x02, v, 0, v.length);
            } else {
                writeElement(cur, c.tag, c.data, c.dataOffset, c.dataLen);
            }
        }
        if (depth != 0) {
            throw new ASN_Exception("SEQUENCE not closed");
        }
        encoding = cur.toByteArray();
    }

    /** Writes the encoding at off and returns its length. */
    public int derEncode(byte[] out, int off) throws ASN_Exception {
        if (encoding == null) {
            derEncodeInit();
        }
        if (off + encoding.length > out.length) {
            throw new ASN_Exception("Output buffer too small");
        }
        System.arraycopy(encoding, 0, out, off, encoding.length);
        return encoding.length;
    }

    private static void writeElement(ByteArrayOutputStream out, int tag, byte[] b, int off, int len) {
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 + n);
            for (int k = n - 1; k >= 0; k--) {
                out.write(len >>> (8 * k));
            }
        }
        out.write(b, off, len);
    }
}
