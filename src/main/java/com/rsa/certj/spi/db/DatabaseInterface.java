/*
 * Declares a store of certificates, CRLs and private keys with insert, select, iterate and delete
 * operations. Private keys are inserted, selected and deleted by either a certificate or a public
 * key. Each of the three kinds has its own iterator group: a setup check, a setup call, first,
 * next and has-more. Select methods that can match many entries append them to the caller's Vector
 * rather than returning a new one, so the Vector's earlier contents stay ahead of the new matches.
 */
package com.rsa.certj.spi.db;

import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.util.Date;
import java.util.Vector;

/**
 * The operations of a database of certificates, CRLs and private keys. The select methods add
 * what they find to the given Vector and return how many entries matched.
 */
public interface DatabaseInterface {

    void insertCertificate(Certificate cert) throws DatabaseException;

    void insertCRL(CRL crl) throws DatabaseException;

    void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey prvKey) throws DatabaseException;

    void insertPrivateKeyByPublicKey(JSAFE_PublicKey pubKey, JSAFE_PrivateKey prvKey) throws DatabaseException;

    /**
     * A certificate is identified by its issuer name together with its serial number bytes;
     * deleteCertificate takes the same pair.
     */
    int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber, Vector v) throws DatabaseException;

    int selectCertificateBySubject(X500Name subjectName, Vector v) throws DatabaseException;

    /**
     * Matches by a base name together with a set of extensions.
     */
    int selectCertificateByExtensions(X500Name baseName, X509V3Extensions extensions, Vector v) throws DatabaseException;

    boolean isCertificateIteratorSetup();

    void setupCertificateIterator();

    Certificate firstCertificate() throws DatabaseException;

    Certificate nextCertificate() throws DatabaseException;

    boolean hasMoreCertificates();

    /**
     * CRLs are selected and deleted by issuer name and a time, not by a serial number.
     */
    int selectCRLByIssuerAndTime(X500Name issuer, Date t, Vector v) throws DatabaseException;

    boolean isCRLIteratorSetup();

    void setupCRLIterator();

    CRL firstCRL() throws DatabaseException;

    CRL nextCRL() throws DatabaseException;

    boolean hasMoreCRLs();

    JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert) throws DatabaseException;

    JSAFE_PrivateKey selectPrivateKeyByPublicKey(JSAFE_PublicKey pubKey) throws DatabaseException;

    boolean isPrivateKeyIteratorSetup();

    void setupPrivateKeyIterator();

    JSAFE_PrivateKey firstPrivateKey() throws DatabaseException;

    JSAFE_PrivateKey nextPrivateKey() throws DatabaseException;

    boolean hasMorePrivateKeys();

    void deleteCertificate(X500Name issuerName, byte[] serialNumber) throws DatabaseException;

    void deleteCRL(X500Name issuerName, Date time) throws DatabaseException;

    void deletePrivateKeyByCertificate(Certificate cert) throws DatabaseException;

    void deletePrivateKeyByPublicKey(JSAFE_PublicKey pubKey) throws DatabaseException;
}
