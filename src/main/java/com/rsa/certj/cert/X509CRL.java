/*
 * Wraps a java.security.cert.X509CRL made from DER bytes and keeps the CRL's own encoding, which
 * getDEREncoding copies out and equals and hashCode compare. CertJ uses the issuer name to look
 * CRLs up, verifyCRLSignature to accept one, and isRevoked to test a certificate's serial number.
 */
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Date;

/**
 * An X.509 certificate revocation list, parsed and checked by java.security.cert.
 */
public class X509CRL extends CRL implements Cloneable {

    private java.security.cert.X509CRL crl;
    private byte[] der;

    /**
     * Decodes the DER CRL that starts at off; the array may run on after it.
     */
    public X509CRL(byte[] der, int off, int special) throws CertificateException {
        try {
            // Reads the first CRL from off onward. Taking der from getEncoded drops any bytes
            // after it, so two objects made from the same CRL compare equal.
            crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(der, off, der.length - off));
            this.der = crl.getEncoded();
        } catch (java.security.cert.CertificateException | CRLException e) {
            throw new CertificateException("Cannot decode the CRL", e);
        }
    }

    public int getDERLen(int special) {
        return der.length;
    }

    public int getDEREncoding(byte[] out, int off, int special) throws CertificateException {
        // Copies the full encoding only when it fits from off, and returns its length.
        if (out == null || out.length - off < der.length)
            throw new CertificateException("The buffer is too small for the CRL");
        System.arraycopy(der, 0, out, off, der.length);
        return der.length;
    }

    public X500Name getIssuerName() {
        return new X500Name(crl.getIssuerX500Principal());
    }

    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    /**
     * True when the CRL lists the serial number (unsigned big-endian bytes).
     */
    public boolean isRevoked(byte[] serialNumber) {
        // Reads the bytes as unsigned, so {0x80} is serial 128, not -128. This matches
        // X509Certificate.getSerialNumber, which drops the sign byte.
        return crl.getRevokedCertificate(new BigInteger(1, serialNumber)) != null;
    }

    /**
     * Returns false when the signature of this CRL does not verify with key.
     */
    public boolean verifyCRLSignature(String device, JSAFE_PublicKey key, JSAFE_SecureRandom random)
        throws CertificateException {
        try {
            // A key that does not fit, or a signature that fails, gives false. Other failures,
            // such as a missing algorithm, throw. A key that cannot be converted throws from
            // toJavaKey.
            crl.verify(X509Certificate.toJavaKey(key));
            return true;
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new CertificateException("Cannot check the CRL signature", e);
        }
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object o) {
        return (o instanceof X509CRL) && Arrays.equals(der, ((X509CRL) o).der);
    }

    public int hashCode() {
        return Arrays.hashCode(der);
    }
}
