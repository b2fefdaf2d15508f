// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Base of the public, private and secret key classes.
 */
public abstract class JSAFE_Key {

    // The one DER element (header and content) that starts at off.
    static byte[] derElement(byte[] b, int off) throws JSAFE_Exception {
        if (b == null || off < 0 || off + 2 > b.length) {
            throw new JSAFE_Exception("Truncated encoding");
        }
        long len = b[off + 1] & 0xff;
        int hdr = 2;
        if (len >= 0x80) {
            int n = (int) len - 0x80;
            if (n == 0 || n > 4 || off + 2 + n > b.length) {
                throw new JSAFE_Exception("Bad length in encoding");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (b[off + 2 + i] & 0xff);
            }
            hdr += n;
        }
        if (off + hdr + len > b.length) {
            throw new JSAFE_Exception("Truncated encoding");
        }
        return Arrays.copyOfRange(b, off, off + hdr + (int) len);
    }

    static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return (b.length > 1 && b[0] == 0) ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
