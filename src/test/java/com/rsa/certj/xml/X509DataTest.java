/*
 * Checks that every kind of X509Data content survives signing, writing and reading back. It also
 * checks that getCertificates turns subject names, SKIs and issuer-serial pairs into certificates
 * from a CertJ database, and refuses unresolved or incomplete data with XMLException. roundTrip
 * also verifies each signature, so every case proves the key info does not break signing.
 */
package com.rsa.certj.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.TestSupport;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.certj.xml.dsig.XMLSignature;

import java.util.Base64;
import java.util.Date;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X509DataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the type-14 extension as a SubjectKeyID; the cast fails if that extension is of
     * another class.
     */
    static SubjectKeyID ski(X509Certificate cert) throws Exception {
        return (SubjectKeyID) cert.getExtensions().getExtensionByType(14);
    }

    /** Signs a small document enveloped with the signer's key, with data as its key info, and reads it back. */
    static X509Data roundTrip(X509Data data) throws Exception {
        XMLSignature sig = TestSupport.envelopedSignature(data);
        sig.sign(TestSupport.privateKey("signer"), TestSupport.random(), "Java");
        XMLSignature back = TestSupport.readBack(sig);
        // Status 0 is required, meaning the signature still verifies after being written and
        // parsed.
        assertEquals(0, back.verify(TestSupport.cert("signer").getSubjectPublicKey("Java"), "Java").getStatus());
        return (X509Data) back.getKeyInfos()[0];
    }

    @Test
    public void everyKindOfX509DataIsWrittenAndReadBack() throws Exception {
        X509Certificate signer = TestSupport.cert("signer");
        X509Data data = new X509Data();
        data.setCertificates(new Certificate[] {signer, TestSupport.cert("inter")});
        data.setX509CRL(TestSupport.crl());
        data.setX509IssuerSerial(signer.getIssuerName(), signer.getSerialNumber());
        data.setX509SubjectName(signer.getSubjectName());
        data.setX509SKI(ski(signer));

        X509Data back = roundTrip(data);
        // With a null CertJ, only the embedded certificates are returned, and in the order they
        // were set.
        assertEquals(signer, back.getCertificates(null)[0]);
        assertEquals(2, back.getCertificates(null).length);
        assertEquals(TestSupport.crl(), back.getX509CRL());
        assertEquals(signer.getIssuerName(), back.getX509IssuerName());
        // The serial number comes back as the raw bytes written into the XML.
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}, back.getSerialNum());
        assertEquals(signer.getSubjectName(), back.getX509SubjectName());
        assertArrayEquals(ski(signer).getKeyID(), back.getX509SKI().getKeyID());
    }

    @Test
    public void namesAndSkiAreLookedUpInTheDatabase() throws Exception {
        CertJ certj = TestSupport.certJ(tmp.newFolder(), "pass");
        DatabaseService db = (DatabaseService) certj.bindServices(1);
        X509Certificate signer = TestSupport.cert("signer");
        db.insertCertificate(signer);
        db.insertCertificate(TestSupport.cert("inter"));

        X509Data bySubject = new X509Data();
        bySubject.setX509SubjectName(signer.getSubjectName());
        bySubject.setX509CRL(TestSupport.crl());
        // The database holds signer and inter, but only the certificate whose subject matches is
        // returned.
        assertArrayEquals(new Certificate[] {signer}, roundTrip(bySubject).getCertificates(certj));
        // No CRL was inserted directly; the test expects resolving the data to have stored the
        // embedded CRL in the database.
        assertEquals(1, db.selectCRLByIssuerAndTime(TestSupport.cert("root").getSubjectName(), new Date(), new Vector()));

        X509Data bySki = new X509Data();
        bySki.setX509SKI(ski(signer));
        assertArrayEquals(new Certificate[] {signer}, roundTrip(bySki).getCertificates(certj));

        X509Data byIssuer = new X509Data();
        byIssuer.setX509IssuerSerial(signer.getIssuerName(), signer.getSerialNumber());
        assertArrayEquals(new Certificate[] {signer}, roundTrip(byIssuer).getCertificates(certj));

        X509Data unknown = new X509Data();
        unknown.setX509SubjectName(TestSupport.cert("revoked").getSubjectName());
        try {
            // A subject absent from the database raises XMLException rather than giving an empty
            // array.
            roundTrip(unknown).getCertificates(certj);
            fail();
        } catch (XMLException expected) {
        }
    }

    @Test
    public void certificateAfterAnEmptyOneIsRead() throws Exception {
        String xml = "<X509Data xmlns=\"" + TestSupport.DSIG + "\"><X509Certificate/><X509Certificate>"
            + Base64.getEncoder().encodeToString(TestSupport.resource("signer.der"))
            + "</X509Certificate></X509Data>";
        X509Data data = new X509Data();
        // The empty X509Certificate element is skipped, and the following non-empty one is still
        // parsed.
        data.parseKeyInfo(TransformerTest.parse(xml).getDocumentElement(), TestSupport.DSIG);
        assertArrayEquals(new Certificate[] {TestSupport.cert("signer")}, data.getCertificates(null));
    }

    @Test
    public void keyInfoKindIsChosenByElementName() throws Exception {
        assertTrue(KeyInfo.getInstance("X509Data") instanceof X509Data);
        // The element name is matched with or without the ds: prefix; a name with no KeyInfo kind,
        // such as KeyValue, is refused.
        assertTrue(KeyInfo.getInstance("ds:X509Data") instanceof X509Data);
        try {
            KeyInfo.getInstance("KeyValue");
            fail();
        } catch (XMLException expected) {
        }
    }

    @Test
    public void issuerNameNeedsItsSerialNumber() throws Exception {
        X509Certificate signer = TestSupport.cert("signer");
        X509Data data = new X509Data();
        // An issuer name without a serial number is refused at every stage: generating XML,
        // resolving certificates and parsing XML that lacks the serial number element.
        data.setX509IssuerSerial(signer.getIssuerName(), null);
        try {
            data.generateKeyInfo(TransformerTest.parse("<a/>"), TestSupport.DSIG, "");
            fail();
        } catch (XMLException expected) {
        }
        try {
            data.getCertificates(TestSupport.certJ(tmp.newFolder(), "pass"));
            fail();
        } catch (XMLException expected) {
        }
        String xml = "<X509Data xmlns=\"" + TestSupport.DSIG + "\"><X509IssuerSerial><X509IssuerName>"
            + signer.getIssuerName() + "</X509IssuerName></X509IssuerSerial></X509Data>";
        try {
            new X509Data().parseKeyInfo(TransformerTest.parse(xml).getDocumentElement(), TestSupport.DSIG);
            fail();
        } catch (XMLException expected) {
        }
    }
}
