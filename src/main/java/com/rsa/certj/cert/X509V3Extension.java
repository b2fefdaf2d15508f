/*
 * Models one X.509 v3 extension as a type number, a criticality flag and a DER value, and gives
 * subclasses static helpers that read and write DER length headers. A subclass encodes its value
 * with derEncode before calling the constructor, and derHeader reads such an encoding back.
 */
package com.rsa.certj.cert;

/**
 * One X.509 v3 extension: its type (the last arc of its 2.5.29.x object identifier), its
 * criticality and its value (the DER that the extension's OCTET STRING holds).
 */
public class X509V3Extension implements Cloneable {

    private int type;
    private boolean critical;
    private byte[] value;

    public X509V3Extension(int type, boolean critical, byte[] value) {
        this.type = type;
        this.critical = critical;
        this.value = value;
    }

    public int getExtensionType() {
        return type;
    }

    public boolean getCriticality() {
        return critical;
    }

    public byte[] getValue() {
        return value;
    }

    public Object clone() throws CloneNotSupportedException {
        X509V3Extension ext = (X509V3Extension) super.clone();
        // Copies the value array so a clone never shares its bytes with the original.
        ext.value = value.clone();
        return ext;
    }

    /**
     * Reads the DER header at off: returns the offset and the length of the contents.
     */
    protected static int[] derHeader(byte[] b, int off) {
        // In short form the second byte is the length itself. In long form its low 7 bits count
        // the length bytes that follow: 04 81 C8 gives n = 1, len = 0xC8 = 200, and the result is
        // {off + 3, 200}.
        int len = b[off + 1] & 0xff;
        int pos = off + 2;
        if (len > 0x7f) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | (b[pos++] & 0xff);
        }
        return new int[] {pos, len};
    }

    /**
     * Returns the DER element of the given tag whose contents are len bytes of b at off.
     */
    protected static byte[] derEncode(int tag, byte[] b, int off, int len) {
        // Counts the extra length bytes that long form needs: 100 gives 0 (header 04 64), 200
        // gives 1 (04 81 C8), and 300 gives 2 (04 82 01 2C).
        int n = len < 0x80 ? 0 : len < 0x100 ? 1 : len < 0x10000 ? 2 : 3;
        byte[] out = new byte[2 + n + len];
        out[0] = (byte) tag;
        out[1] = (byte) (n == 0 ? len : 0x80 | n);
        for (int i = 0; i < n; i++)
            out[2 + i] = (byte) (len >> (8 * (n - 1 - i)));
        System.arraycopy(b, off, out, 2 + n, len);
        return out;
    }
}
