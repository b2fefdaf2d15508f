// Small working replacement of the outside crypto toolkit package com.rsa.jsafe,
// handing its work on to the JDK's JCA.
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * "Base64-76": MIME base64, 76-character lines separated by CR LF. Update only gathers
 * the input; final writes the whole result.
 */
public class JSAFE_Recode {

    private ByteArrayOutputStream input = new ByteArrayOutputStream();
    private boolean encoding;

    private JSAFE_Recode() {
    }

    /**
     * Ignores device, unlike JSAFE, where that string chooses the implementation.
     */
    public static JSAFE_Recode getInstance(String alg, String device) throws JSAFE_Exception {
        if (!"Base64-76".equals(alg)) {
            throw new JSAFE_Exception("Unknown recode algorithm: " + alg);
        }
        return new JSAFE_Recode();
    }

    public void encodeInit() {
        input.reset();
        encoding = true;
    }

    public void decodeInit() {
        input.reset();
        encoding = false;
    }

    /** Room for all that update and final write for len input bytes. */
    public int getOutputBufferSize(int len) {
        if (!encoding) {
            return (len / 4 + 1) * 3;
        }
        int chars = (len + 2) / 3 * 4;
        return chars + (chars > 0 ? (chars - 1) / 76 * 2 : 0);
    }

    public int encodeUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
        input.write(in, off, len);
        return 0;
    }

    public int encodeFinal(byte[] out, int off) {
        byte[] enc = Base64.getMimeEncoder().encode(input.toByteArray());
        System.arraycopy(enc, 0, out, off, enc.length);
        input.reset();
        return enc.length;
    }

    /** Line breaks, spaces and tabs are skipped. */
    public int decodeUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
        for (int i = off; i < off + len; i++) {
            if (in[i] != '\r' && in[i] != '\n' && in[i] != ' ' && in[i] != '\t') {
                input.write(in[i]);
            }
        }
        return 0;
    }

    public int decodeFinal(byte[] out, int off) throws JSAFE_Exception {
        byte[] dec;
        try {
            dec = Base64.getDecoder().decode(input.toByteArray());
        } catch (IllegalArgumentException e) {
            throw new JSAFE_Exception(e);
        }
        System.arraycopy(dec, 0, out, off, dec.length);
        input.reset();
        return dec.length;
    }

    public void clearSensitiveData() {
        input.reset();
    }
}
