/*
 * Wraps a java.security.cert.X509Certificate parsed from DER and keeps its encoding, on which
 * equals and hashCode rest, so CertJ's trust matching and visited set compare certificates byte
 * for byte. Names, serial number, extensions and the subject key are translated into CertJ and
 * JSAFE types. Signature checks turn JSAFE keys into java.security keys through toJavaKey, which
 * X509CRL shares.
 */
package com.rsa.certj.cert;

import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * An X.509 certificate, parsed and checked by java.security.cert.
 */
public class X509Certificate extends Certificate implements Cloneable {

    private java.security.cert.X509Certificate cert;
    private byte[] der;

    /**
     * Decodes the DER certificate that starts at off; the array may run on after it.
     */
    public X509Certificate(byte[] der, int off, int special) throws CertificateException {
        try {
            // Parses the first certificate from off onward; der is taken from getEncoded, so bytes
            // after the certificate are not kept.
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der, off, der.length - off));
            this.der = cert.getEncoded();
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException("Cannot decode the certificate", e);
        }
    }

    public int getDERLen(int special) {
        return der.length;
    }

    public int getDEREncoding(byte[] out, int off, int special) throws CertificateException {
        if (out == null || out.length - off < der.length)
            throw new CertificateException("The buffer is too small for the certificate");
        System.arraycopy(der, 0, out, off, der.length);
        return der.length;
    }

    public X500Name getIssuerName() {
        return new X500Name(cert.getIssuerX500Principal());
    }

    public X500Name getSubjectName() {
        return new X500Name(cert.getSubjectX500Principal());
    }

    public boolean compareSubjectName(X500Name name) {
        return getSubjectName().equals(name);
    }

    /**
     * The serial number, unsigned big-endian with no leading zero bytes.
     */
    public byte[] getSerialNumber() {
        // toByteArray is two's complement and puts 0x00 before a high first bit: serial 128 gives
        // {0x00, 0x80}, trimmed to {0x80}. A serial of 0 gives an empty array.
        byte[] b = cert.getSerialNumber().toByteArray();
        int i = 0;
        while (i < b.length && b[i] == 0)
            i++;
        return Arrays.copyOfRange(b, i, b.length);
    }

    /**
     * The certificate's 2.5.29.x extensions, the Subject Key Identifier as a SubjectKeyID; null
     * when there are none.
     */
    public X509V3Extensions getExtensions() {
        X509V3Extensions exts = new X509V3Extensions(4);
        addExtensions(exts, cert.getCriticalExtensionOIDs(), true);
        addExtensions(exts, cert.getNonCriticalExtensionOIDs(), false);
        // Critical extensions are added before non-critical ones; an empty set becomes null.
        return exts.getExtensionCount() == 0 ? null : exts;
    }

    private void addExtensions(X509V3Extensions exts, Set oids, boolean critical) {
        if (oids == null)
            return;
        for (Iterator it = oids.iterator(); it.hasNext();) {
            String oid = (String) it.next();
            if (!oid.startsWith("2.5.29."))
                continue;
            int type = Integer.parseInt(oid.substring(oid.lastIndexOf('.') + 1));
            // getExtensionValue gives the extnValue OCTET STRING; its contents are the value.
            byte[] ext = cert.getExtensionValue(oid);
            int[] h = X509V3Extension.derHeader(ext, 0);
            byte[] value = Arrays.copyOfRange(ext, h[0], h[0] + h[1]);
            // The value here is itself DER. Its header gives the offset and length of the
            // identifier inside value, and these go to SubjectKeyID along with the whole value.
            if (type == 14) {
                int[] id = X509V3Extension.derHeader(value, 0);
                exts.addV3Extension(new SubjectKeyID(value, id[0], id[1], critical));
            } else {
                exts.addV3Extension(new X509V3Extension(type, critical, value));
            }
        }
    }

    public JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException {
        try {
            // The JSAFE key is built on the requested device from the encoded form of the
            // certificate's java.security public key.
            return JSAFE_PublicKey.getInstance(cert.getPublicKey().getEncoded(), 0, device);
        } catch (JSAFE_Exception e) {
            throw new CertificateException("Cannot make the subject public key", e);
        }
    }

    public boolean verifyCertificateSignature(String device, JSAFE_PublicKey key, JSAFE_SecureRandom random)
        throws CertificateException {
        // Conversion sits outside the try, so a key that cannot be converted throws
        // CertificateException, while a wrong key or a bad signature gives false.
        PublicKey pk = toJavaKey(key);
        try {
            cert.verify(pk);
            return true;
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new CertificateException("Cannot check the certificate signature", e);
        }
    }

    static PublicKey toJavaKey(JSAFE_PublicKey key) throws CertificateException {
        try {
            // Asks JSAFE for the key data in the format named by the algorithm plus PublicKeyBER
            // (RSA gives RSAPublicKeyBER). It reads the first element as an X.509 encoded key for
            // a KeyFactory of the same algorithm.
            byte[] spki = key.getKeyData(key.getAlgorithm() + "PublicKeyBER")[0];
            return KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(spki));
        } catch (JSAFE_Exception | GeneralSecurityException e) {
            throw new CertificateException("Cannot use the public key", e);
        }
    }

    /**
     * True when time lies within the certificate's validity period.
     */
    public boolean checkValidity(Date time) {
        try {
            // A time before the start or after the end of the validity period gives false rather
            // than an exception.
            cert.checkValidity(time);
            return true;
        } catch (java.security.cert.CertificateException e) {
            return false;
        }
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object o) {
        return (o instanceof X509Certificate) && Arrays.equals(der, ((X509Certificate) o).der);
    }

    public int hashCode() {
        return Arrays.hashCode(der);
    }
}
