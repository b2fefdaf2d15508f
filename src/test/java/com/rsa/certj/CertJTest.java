/*
 * Tests CertJ signing, verification and path validation against a fresh instance per test, kept on
 * a temporary folder. setUp stores the inter certificate and the private keys for signer and
 * revoked in the database, while root is never stored and is only passed as a trusted certificate
 * in a CertPathCtx. Each signature is an enveloped one, signed through CertJ so that it finds the
 * key for the certificate in the X509Data, then read back before verification. A refused
 * verification must throw an XMLException and leave no verifying certificate. pathValidationRules
 * calls verifyCertPath and validateCertificate directly, before and after a CRL is inserted.
 */
package com.rsa.certj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.xml.X509Data;
import com.rsa.certj.xml.XMLException;
import com.rsa.certj.xml.dsig.XMLSignature;

import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertJTest {

    /**
     * A validation time after the certificates' validity, since paths checked at it are expected
     * to fail.
     */
    static final Date YEAR_2200 = new Date(7258118400000L);

    /**
     * Gives each test a new folder, so no test sees another's stored entries.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    CertJ certj;
    DatabaseService db;
    X509Certificate root;
    X509Certificate signer;

    @Before
    public void setUp() throws Exception {
        certj = TestSupport.certJ(tmp.newFolder(), "pass");
        // The returned service is the database that the contexts and inserts below use.
        db = (DatabaseService) certj.bindServices(1);
        root = TestSupport.cert("root");
        signer = TestSupport.cert("signer");
        // inter is found only through the database. signer's certificate is not stored; only its
        // key is, and it is keyed by that certificate.
        db.insertCertificate(TestSupport.cert("inter"));
        db.insertPrivateKeyByCertificate(signer, TestSupport.privateKey("signer"));
        db.insertPrivateKeyByCertificate(TestSupport.cert("revoked"), TestSupport.privateKey("revoked"));
    }

    XMLSignature signThroughCertJ(X509Certificate cert) throws Exception {
        X509Data data = new X509Data();
        data.setCertificates(new Certificate[] {cert});
        return signThroughCertJ(data);
    }

    /** Signs a small document through CertJ with data as its key info, and reads it back. */
    XMLSignature signThroughCertJ(X509Data data) throws Exception {
        XMLSignature sig = TestSupport.envelopedSignature(data);
        sig.sign(certj);
        // Verifying the parsed copy checks what the signed XML holds rather than the objects in
        // memory.
        return TestSupport.readBack(sig);
    }

    @Test
    public void signThroughCertJFindsThePrivateKeyOfTheCertificate() throws Exception {
        XMLSignature sig = signThroughCertJ(signer);
        // Status 0 means the signature value and every reference hold.
        assertEquals(0, sig.verify(signer.getSubjectPublicKey("Java"), "Java").getStatus());
    }

    @Test
    public void signThroughCertJWithoutAStoredKeyIsRefused() throws Exception {
        try {
            // root has no stored private key, so signing fails.
            signThroughCertJ(root);
            fail();
        } catch (XMLException expected) {
        }
    }

    @Test
    public void verifyThroughCertJValidatesThePathToATrustedRoot() throws Exception {
        XMLSignature sig = signThroughCertJ(signer);
        // A null time validates at the current time.
        CertPathCtx ctx = new CertPathCtx(new Certificate[] {root}, null, db);
        assertEquals(0, sig.verify(certj, ctx).getStatus());
        Certificate verifying = sig.getVerifyingCert();
        assertEquals(signer, verifying);
        // The verifying certificate equals signer but is a separate object, rebuilt from the
        // signature that was read back.
        assertNotSame(signer, verifying);

        // Verification with a null context still gives status 0.
        assertEquals(0, signThroughCertJ(signer).verify(certj, null).getStatus());
    }

    @Test
    public void verifyThroughCertJRefusesUntrustedExpiredAndRevokedCertificates() throws Exception {
        // Trusting only revoked gives no path from signer; the second context fails on the time
        // alone.
        assertVerifyRefused(signThroughCertJ(signer), new CertPathCtx(new Certificate[] {TestSupport.cert("revoked")}, null, db));
        assertVerifyRefused(signThroughCertJ(signer), new CertPathCtx(new Certificate[] {root}, YEAR_2200, db));
        // the CRL of a looked-up certificate goes into the database, where path validation finds it
        X509Certificate revoked = TestSupport.cert("revoked");
        db.insertCertificate(revoked);
        X509Data data = new X509Data();
        // The X509Data carries only a subject name and a CRL, so the certificate must be looked up
        // in the database.
        data.setX509SubjectName(revoked.getSubjectName());
        data.setX509CRL(TestSupport.crl());
        assertVerifyRefused(signThroughCertJ(data), new CertPathCtx(new Certificate[] {root}, null, db));
    }

    void assertVerifyRefused(XMLSignature sig, CertPathCtx ctx) throws Exception {
        try {
            sig.verify(certj, ctx);
            fail();
        } catch (XMLException expected) {
            // A refused verification leaves no verifying certificate.
            assertEquals(null, sig.getVerifyingCert());
        }
    }

    @Test
    public void pathValidationRules() throws Exception {
        X509Certificate inter = TestSupport.cert("inter");
        X509Certificate revoked = TestSupport.cert("revoked");
        CertPathCtx ctx = new CertPathCtx(new Certificate[] {root}, null, db);
        assertTrue(certj.verifyCertPath(ctx, root));
        assertTrue(certj.verifyCertPath(ctx, signer));
        // revoked still passes here because no CRL is in the database yet.
        assertTrue(certj.verifyCertPath(ctx, revoked));
        // With no database, no path from signer to root is found.
        assertFalse(certj.verifyCertPath(new CertPathCtx(new Certificate[] {root}, null, null), signer));
        assertFalse(certj.verifyCertPath(new CertPathCtx(new Certificate[] {inter}, null, db), revoked));
        assertFalse(certj.verifyCertPath(new CertPathCtx(new Certificate[] {root}, YEAR_2200, db), signer));
        // A time at the epoch falls before root's validity, so even the trusted root itself is
        // refused.
        assertFalse(certj.verifyCertPath(new CertPathCtx(new Certificate[] {root}, new Date(0), db), root));

        db.insertCRL(TestSupport.crl());
        // Once the CRL is stored, revoked is refused while signer still passes.
        assertFalse(certj.verifyCertPath(ctx, revoked));
        assertTrue(certj.verifyCertPath(ctx, signer));

        // validateCertificate succeeds only with the right key: inter passes with root's public
        // key but not with its own, and revoked fails even with root's key.
        assertTrue(certj.validateCertificate(ctx, inter, root.getSubjectPublicKey("Java")));
        assertFalse(certj.validateCertificate(ctx, inter, inter.getSubjectPublicKey("Java")));
        assertFalse(certj.validateCertificate(ctx, revoked, root.getSubjectPublicKey("Java")));
    }
}
