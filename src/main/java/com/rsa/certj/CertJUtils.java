/*
 * Stateless byte-array and extension comparisons, used where stored certificates are matched
 * against wanted values.
 */
package com.rsa.certj;

import com.rsa.certj.cert.X509V3Extension;
import com.rsa.certj.cert.X509V3Extensions;

import java.util.Arrays;

/**
 * Small comparisons CertJ and its providers share.
 */
public final class CertJUtils {

    private CertJUtils() {
    }

    /**
     * True when both arrays hold the same bytes, or both are null.
     */
    public static boolean byteArraysEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * True when every extension in wanted is in have with the same type and value.
     */
    public static boolean compareExtensions(X509V3Extensions wanted, X509V3Extensions have) {
        // A null wanted sets no condition, but a non-null wanted against a null have fails, even
        // when wanted holds no extensions.
        if (wanted == null)
            return true;
        if (have == null)
            return false;
        for (int i = 0; i < wanted.getExtensionCount(); i++) {
            X509V3Extension w = wanted.getExtensionByIndex(i);
            boolean found = false;
            // Order does not matter and extra extensions in have are ignored: wanted {19} matches
            // have {14, 19} when both 19 values hold the same bytes.
            for (int j = 0; j < have.getExtensionCount() && !found; j++) {
                X509V3Extension h = have.getExtensionByIndex(j);
                found = h.getExtensionType() == w.getExtensionType() && byteArraysEqual(h.getValue(), w.getValue());
            }
            if (!found)
                return false;
        }
        return true;
    }
}
