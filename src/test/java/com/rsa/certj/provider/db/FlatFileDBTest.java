/*
 * Drives FlatFileDB through the DatabaseService that CertJ binds. It covers directory creation and
 * deletion, storing and selecting certificates and CRLs, per-issuer CRL naming limits, and private
 * keys encrypted under a passphrase. Each test gets a fresh TemporaryFolder. Two databases opened
 * on the same folder within one test share its files, which the wrong-passphrase check relies on.
 */
package com.rsa.certj.provider.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.TestSupport;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_Signature;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlatFileDBTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Always uses the folder "db" under the temporary root, so a second call in the same test
     * reopens the same stored files.
     */
    DatabaseService database(String passphrase) throws Exception {
        return (DatabaseService) TestSupport.certJ(new File(tmp.getRoot(), "db"), passphrase).bindServices(1);
    }

    /**
     * The name doubles as the folder name, so databases made with different names never share
     * files; tests pass 0 for whichever length they are not testing.
     */
    DatabaseService database(String dir, int baseNameLen, int prefixLen) throws Exception {
        return (DatabaseService) new CertJ(new com.rsa.certj.Provider[] {
            new FlatFileDB(dir, new File(tmp.getRoot(), dir), new char[1], baseNameLen, prefixLen)}).bindServices(1);
    }

    @Test
    public void createAndDeleteADatabaseDirectory() throws Exception {
        File dir = new File(tmp.getRoot(), "new");
        // create accepts a path string or a File; the first call creates the folder together with
        // its privs subfolder.
        assertTrue(FlatFileDB.create(dir.getPath()));
        assertTrue(new File(dir, "privs").isDirectory());
        // A second create on an existing folder returns false, and a second delete after the
        // folder is gone also returns false; neither throws.
        assertFalse(FlatFileDB.create(dir));
        assertTrue(FlatFileDB.delete(dir));
        assertFalse(dir.exists());
        assertFalse(FlatFileDB.delete(dir.getPath()));
        try {
            FlatFileDB.create((File) null);
            fail();
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void certificatesAreInsertedSelectedIteratedAndDeleted() throws Exception {
        DatabaseService db = database("pass");
        X509Certificate signer = TestSupport.cert("signer");
        X509Certificate inter = TestSupport.cert("inter");
        db.insertCertificate(signer);
        db.insertCertificate(inter);
        // A separately parsed copy of signer is inserted again; the count of 2 from the iteration
        // below shows that the duplicate adds no entry.
        db.insertCertificate(TestSupport.cert("signer"));

        Vector v = new Vector();
        assertEquals(1, db.selectCertificateByIssuerAndSerialNumber(signer.getIssuerName(), signer.getSerialNumber(), v));
        assertEquals(signer, v.elementAt(0));
        // Passing signer's subject in place of its issuer finds nothing, because the lookup needs
        // the real issuer and serial pair.
        assertEquals(0, db.selectCertificateByIssuerAndSerialNumber(signer.getSubjectName(), signer.getSerialNumber(), new Vector()));
        v.clear();
        assertEquals(1, db.selectCertificateBySubject(inter.getSubjectName(), v));
        assertEquals(inter, v.elementAt(0));

        X509V3Extensions wanted = new X509V3Extensions(1);
        // Takes the same type-14 extension that X509DataTest's ski helper reads as a SubjectKeyID;
        // with a null name, only a certificate carrying that extension value matches.
        wanted.addV3Extension(signer.getExtensions().getExtensionByType(14));
        v.clear();
        assertEquals(1, db.selectCertificateByExtensions(null, wanted, v));
        assertEquals(signer, v.elementAt(0));
        // A name with null extensions matches both stored certificates, while an unrelated name
        // matches none.
        assertEquals(2, db.selectCertificateByExtensions(new X500Name("O=Security Test, C=US"), null, new Vector()));
        assertEquals(0, db.selectCertificateByExtensions(new X500Name("O=Other, C=US"), null, new Vector()));

        int count = 0;
        // The iteration position is kept inside db between firstCertificate and nextCertificate;
        // null marks the end.
        for (Object c = db.firstCertificate(); c != null; c = db.nextCertificate())
            count++;
        assertEquals(2, count);

        db.deleteCertificate(signer.getIssuerName(), signer.getSerialNumber());
        assertEquals(0, db.selectCertificateBySubject(signer.getSubjectName(), new Vector()));
        assertEquals(1, db.selectCertificateBySubject(inter.getSubjectName(), new Vector()));
    }

    @Test
    public void crlIsSelectedByIssuerAndTime() throws Exception {
        DatabaseService db = database("pass");
        X509CRL crl = TestSupport.crl();
        X500Name issuer = TestSupport.cert("root").getSubjectName();
        db.insertCRL(crl);
        Vector v = new Vector();
        assertEquals(1, db.selectCRLByIssuerAndTime(issuer, new Date(), v));
        assertEquals(crl, v.elementAt(0));
        // One second before thisUpdate the CRL is not yet in force, so the time-based selection
        // finds nothing.
        assertEquals(0, db.selectCRLByIssuerAndTime(issuer, new Date(crl.getThisUpdate().getTime() - 1000), new Vector()));
        assertNotNull(db.firstCRL());
        assertNull(db.nextCRL());
        // A CRL is deleted by its issuer and thisUpdate, the same pair that identifies it on
        // insert.
        db.deleteCRL(issuer, crl.getThisUpdate());
        assertEquals(0, db.selectCRLByIssuerAndTime(issuer, new Date(), new Vector()));
    }

    @Test
    public void everyPrefixServesCRLsOfOneIssuer() throws Exception {
        DatabaseService db = database("pass");
        DatabaseService one = database("one", 0, 1);
        byte[] der = TestSupport.resource("root.crl");
        // Each pass overwrites the two digit characters found at that position with i, so i=7
        // writes '0','7' and i=23 writes '2','3'. This gives 31 CRLs from one issuer, each with a
        // different thisUpdate.
        int at = new String(der, "ISO-8859-1").indexOf("37Z"); // the seconds of thisUpdate
        for (int i = 0; i < 31; i++) {
            der[at] = (byte) ('0' + i / 10);
            der[at + 1] = (byte) ('0' + i % 10);
            db.insertCRL(new X509CRL(der, 0, 0));
            // The database with prefix length 1 receives only the first ten CRLs, i = 0 to 9, and
            // accepts all of them.
            if (i < 10)
                one.insertCRL(new X509CRL(der, 0, 0));
        }
        int count = 0;
        for (Object c = db.firstCRL(); c != null; c = db.nextCRL())
            count++;
        assertEquals(31, count);
        // After the loop der holds the digits for i=30, a CRL new to "one"; the test expects this
        // eleventh CRL of the issuer to be refused with DatabaseException.
        try {
            one.insertCRL(new X509CRL(der, 0, 0));
            fail();
        } catch (DatabaseException expected) {
        }
    }

    @Test
    public void anOddBaseNameLengthFindsWhatItStored() throws Exception {
        // A base name length of 5 with no prefix must still let a stored certificate be found
        // again by issuer and serial.
        DatabaseService db = database("odd", 5, 0);
        X509Certificate signer = TestSupport.cert("signer");
        db.insertCertificate(signer);
        assertEquals(1, db.selectCertificateByIssuerAndSerialNumber(signer.getIssuerName(), signer.getSerialNumber(), new Vector()));
    }

    @Test
    public void privateKeysAreKeptEncryptedUnderThePassphrase() throws Exception {
        DatabaseService db = database("secret");
        X509Certificate signer = TestSupport.cert("signer");
        db.insertPrivateKeyByCertificate(signer, TestSupport.privateKey("signer"));

        // Exactly one file lands in privs for the single key inserted.
        File[] stored = new File(tmp.getRoot(), "db/privs").listFiles();
        assertEquals(1, stored.length);
        String plain = new String(TestSupport.resource("signer.pk8"), "ISO-8859-1");
        // ISO-8859-1 maps each byte to one char, so searching for bytes 40 to 79 of the plain
        // PKCS#8 encoding is a byte-level search; not finding them shows the file is not stored in
        // the clear.
        assertFalse(new String(Files.readAllBytes(stored[0].toPath()), "ISO-8859-1").contains(plain.substring(40, 80)));

        // Signing three zero bytes with the key read back and verifying with the certificate's
        // public key proves that the stored key is the matching one and decrypts intact.
        JSAFE_PrivateKey key = db.selectPrivateKeyByCertificate(signer);
        JSAFE_Signature s = JSAFE_Signature.getInstance("SHA1/RSA/PKCS1Block01Pad", "Java");
        s.signInit(key, null);
        s.signUpdate(new byte[3], 0, 3);
        byte[] value = s.signFinal();
        s.verifyInit(signer.getSubjectPublicKey("Java"), null);
        s.verifyUpdate(new byte[3], 0, 3);
        assertTrue(s.verifyFinal(value, 0, value.length));
        assertNotNull(db.selectPrivateKeyByPublicKey(signer.getSubjectPublicKey("Java")));
        // A certificate with no stored key gives null rather than an exception.
        assertNull(db.selectPrivateKeyByCertificate(TestSupport.cert("inter")));
        assertNotNull(db.firstPrivateKey());

        try {
            // This opens the same "db" folder under another passphrase; reading the key must fail
            // with DatabaseException, not return garbage.
            database("wrong").selectPrivateKeyByCertificate(signer);
            fail();
        } catch (DatabaseException expected) {
        }

        db.deletePrivateKeyByCertificate(signer);
        assertNull(db.selectPrivateKeyByCertificate(signer));
        // After the key is deleted, the pubs folder is also left empty.
        assertEquals(0, new File(tmp.getRoot(), "db/pubs").listFiles().length);
    }

    @Test
    public void noDatabaseBoundIsRefused() throws Exception {
        try {
            // With an empty provider array, bindServices has nothing to bind and throws
            // NoServiceException.
            new CertJ(new com.rsa.certj.Provider[0]).bindServices(1);
            fail();
        } catch (com.rsa.certj.NoServiceException expected) {
        }
    }
}
