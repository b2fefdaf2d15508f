/*
 * Fans each DatabaseInterface call out to the implementations that CertJ.bindServices gathered, in
 * bind order. Inserts and deletes reach every implementation, selects append into the caller's
 * vector and sum the counts, and private-key lookups return the first match. Each of the three
 * iterators keeps the index of the implementation it is walking. An iterator must be set up,
 * directly or through its first method, before its next is used.
 */
package com.rsa.certj;

import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.util.Date;
import java.util.Vector;

/**
 * The database service of a CertJ: hands every call on to the bound database implementations.
 * Inserts and deletes go to each, selects gather from each, and the iterators walk them one
 * after another.
 */
public class DatabaseService implements DatabaseInterface {

    /**
     * Implementations in bind order; never empty, since bindServices throws rather than build a
     * service over none.
     */
    private Vector databases;
    /**
     * Index of the implementation the certificate iterator is reading; it is 0 after setup and
     * after a walk ends. crlIndex and keyIndex do the same for CRLs and private keys.
     */
    private int certIndex;
    private int crlIndex;
    private int keyIndex;

    DatabaseService(Vector databases) {
        this.databases = databases;
    }

    private DatabaseInterface db(int i) {
        return (DatabaseInterface) databases.elementAt(i);
    }

    public void insertCertificate(Certificate cert) throws DatabaseException {
        // Stops at the first implementation that throws, so those before it already hold the
        // certificate and those after do not. The other inserts and the deletes behave the same
        // way.
        for (int i = 0; i < databases.size(); i++)
            db(i).insertCertificate(cert);
    }

    public void insertCRL(CRL crl) throws DatabaseException {
        for (int i = 0; i < databases.size(); i++)
            db(i).insertCRL(crl);
    }

    public void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey prvKey) throws DatabaseException {
        for (int i = 0; i < databases.size(); i++)
            db(i).insertPrivateKeyByCertificate(cert, prvKey);
    }

    public void insertPrivateKeyByPublicKey(JSAFE_PublicKey pubKey, JSAFE_PrivateKey prvKey) throws DatabaseException {
        for (int i = 0; i < databases.size(); i++)
            db(i).insertPrivateKeyByPublicKey(pubKey, prvKey);
    }

    public int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber, Vector v) throws DatabaseException {
        int count = 0;
        // Each implementation appends its matches to v, so a certificate held by two
        // implementations appears twice and is counted twice.
        for (int i = 0; i < databases.size(); i++)
            count += db(i).selectCertificateByIssuerAndSerialNumber(issuerName, serialNumber, v);
        return count;
    }

    public int selectCertificateBySubject(X500Name subjectName, Vector v) throws DatabaseException {
        int count = 0;
        for (int i = 0; i < databases.size(); i++)
            count += db(i).selectCertificateBySubject(subjectName, v);
        return count;
    }

    public int selectCertificateByExtensions(X500Name baseName, X509V3Extensions extensions, Vector v) throws DatabaseException {
        int count = 0;
        for (int i = 0; i < databases.size(); i++)
            count += db(i).selectCertificateByExtensions(baseName, extensions, v);
        return count;
    }

    // Each iterator stands at one implementation; when that one is exhausted (its next gives
    // null and resets it) the walk moves on, and after the last it starts again at the first.

    public boolean isCertificateIteratorSetup() {
        // Reports only the implementation at the current index.
        return db(certIndex).isCertificateIteratorSetup();
    }

    public void setupCertificateIterator() {
        certIndex = 0;
        for (int i = 0; i < databases.size(); i++)
            db(i).setupCertificateIterator();
    }

    public Certificate firstCertificate() throws DatabaseException {
        setupCertificateIterator();
        return nextCertificate();
    }

    public Certificate nextCertificate() throws DatabaseException {
        // Example, with A holding a1 and B holding b1: firstCertificate gives a1. The next call
        // finds A empty, moves to B and gives b1. The call after that passes B, resets certIndex
        // to 0 and returns null.
        for (; certIndex < databases.size(); certIndex++) {
            Certificate cert = db(certIndex).nextCertificate();
            if (cert != null)
                return cert;
        }
        certIndex = 0;
        return null;
    }

    public boolean hasMoreCertificates() {
        // Scans only from the current index, since the implementations before it are already
        // exhausted.
        for (int i = certIndex; i < databases.size(); i++) {
            if (db(i).hasMoreCertificates())
                return true;
        }
        return false;
    }

    public int selectCRLByIssuerAndTime(X500Name issuer, Date t, Vector v) throws DatabaseException {
        int count = 0;
        for (int i = 0; i < databases.size(); i++)
            count += db(i).selectCRLByIssuerAndTime(issuer, t, v);
        return count;
    }

    public boolean isCRLIteratorSetup() {
        return db(crlIndex).isCRLIteratorSetup();
    }

    public void setupCRLIterator() {
        crlIndex = 0;
        for (int i = 0; i < databases.size(); i++)
            db(i).setupCRLIterator();
    }

    public CRL firstCRL() throws DatabaseException {
        setupCRLIterator();
        return nextCRL();
    }

    public CRL nextCRL() throws DatabaseException {
        // Walks the implementations as nextCertificate does, using crlIndex, and resets it to 0
        // once all are exhausted.
        for (; crlIndex < databases.size(); crlIndex++) {
            CRL crl = db(crlIndex).nextCRL();
            if (crl != null)
                return crl;
        }
        crlIndex = 0;
        return null;
    }

    public boolean hasMoreCRLs() {
        for (int i = crlIndex; i < databases.size(); i++) {
            if (db(i).hasMoreCRLs())
                return true;
        }
        return false;
    }

    public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert) throws DatabaseException {
        // The first non-null key in bind order wins; later implementations are not asked.
        for (int i = 0; i < databases.size(); i++) {
            JSAFE_PrivateKey key = db(i).selectPrivateKeyByCertificate(cert);
            if (key != null)
                return key;
        }
        return null;
    }

    public JSAFE_PrivateKey selectPrivateKeyByPublicKey(JSAFE_PublicKey pubKey) throws DatabaseException {
        for (int i = 0; i < databases.size(); i++) {
            JSAFE_PrivateKey key = db(i).selectPrivateKeyByPublicKey(pubKey);
            if (key != null)
                return key;
        }
        return null;
    }

    public boolean isPrivateKeyIteratorSetup() {
        return db(keyIndex).isPrivateKeyIteratorSetup();
    }

    public void setupPrivateKeyIterator() {
        keyIndex = 0;
        for (int i = 0; i < databases.size(); i++)
            db(i).setupPrivateKeyIterator();
    }

    public JSAFE_PrivateKey firstPrivateKey() throws DatabaseException {
        setupPrivateKeyIterator();
        return nextPrivateKey();
    }

    public JSAFE_PrivateKey nextPrivateKey() throws DatabaseException {
        // Same walk as nextCertificate, over keyIndex; null means every implementation is
        // exhausted and the index is back at 0.
        for (; keyIndex < databases.size(); keyIndex++) {
            JSAFE_PrivateKey key = db(keyIndex).nextPrivateKey();
            if (key != null)
                return key;
        }
        keyIndex = 0;
        return null;
    }

    public boolean hasMorePrivateKeys() {
        for (int i = keyIndex; i < databases.size(); i++) {
            if (db(i).hasMorePrivateKeys())
                return true;
        }
        return false;
    }

    public void deleteCertificate(X500Name issuerName, byte[] serialNumber) throws DatabaseException {
        // Deletes reach every implementation, so the certificate is removed from each one that
        // holds it.
        for (int i = 0; i < databases.size(); i++)
            db(i).deleteCertificate(issuerName, serialNumber);
    }

    public void deleteCRL(X500Name issuerName, Date time) throws DatabaseException {
        for (int i = 0; i < databases.size(); i++)
            db(i).deleteCRL(issuerName, time);
    }

    public void deletePrivateKeyByCertificate(Certificate cert) throws DatabaseException {
        for (int i = 0; i < databases.size(); i++)
            db(i).deletePrivateKeyByCertificate(cert);
    }

    public void deletePrivateKeyByPublicKey(JSAFE_PublicKey pubKey) throws DatabaseException {
        for (int i = 0; i < databases.size(); i++)
            db(i).deletePrivateKeyByPublicKey(pubKey);
    }
}
