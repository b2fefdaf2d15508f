/*
 * Checks Reference features of XML signatures: XPath-filter, XPointer and base64 transforms, plain
 * file names, manifests, and the refusals ParserHandler.read gives for broken signature XML. Most
 * tests sign SignatureTest's sample document with the shared RSA key and cross-check the output
 * with the JDK validator. They then read it back, edit the parsed DOM and verify again, expecting
 * status 0 when everything matches and 2 when a reference digest fails.
 */
package com.rsa.certj.xml.dsig;

import static com.rsa.certj.TestSupport.DSIG;
import static com.rsa.certj.TestSupport.write;
import static com.rsa.certj.xml.dsig.SignatureTest.RSA;
import static com.rsa.certj.xml.dsig.SignatureTest.newSignature;
import static com.rsa.certj.xml.dsig.SignatureTest.read;
import static com.rsa.certj.xml.dsig.SignatureTest.transforms;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.certj.TestSupport;
import com.rsa.certj.xml.ParserHandler;
import com.rsa.certj.xml.Transformer;
import com.rsa.certj.xml.XMLException;
import com.rsa.certj.xml.XPATHTransformer;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReferenceTest {

    static final String SHA1 = XMLSignature.DEFAULT_DIGEST_ALGORITHM;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Edits the parsed DOM so verify can be rerun on changed data; throws NullPointerException if
     * no element has that tag or the element has no child.
     */
    static void setText(XMLSignature sig, String tag, String text) {
        sig.getDocument().getElementsByTagName(tag).item(0).getFirstChild().setNodeValue(text);
    }

    static void sign(XMLSignature sig) throws Exception {
        sig.sign(TestSupport.privateKey(RSA), TestSupport.random(), "Java");
    }

    @Test
    public void xpathFilterLeavesOutWhatItsExpressionRejects() throws Exception {
        XMLSignature sig = newSignature(XMLSignature.ENVELOPED_SIGNATURE, XMLSignature.RSA_SIGNATURE_ALGORITHM);
        Document doc = sig.getDocument();
        // The dsig prefix used inside the expression is declared on the XPath element itself, so
        // it resolves when the filter is evaluated.
        Element expr = doc.createElementNS(DSIG, "XPath");
        expr.setAttribute("xmlns:dsig", DSIG);
        // Keeps all nodes outside the Signature and outside element a, so b's text is digested and
        // a's is not; leaving out the Signature does the work an enveloped-signature transform
        // would otherwise do.
        expr.appendChild(doc.createTextNode("not(ancestor-or-self::dsig:Signature) and not(ancestor-or-self::a)"));
        XPATHTransformer xpath = (XPATHTransformer) Transformer.getInstance(Transformer.XPATH_LIST[0]);
        xpath.setXPathExpression(expr);
        sig.addReference(new Reference("", SHA1, new Transformer[] {xpath}));
        sign(sig);
        byte[] xml = write(sig);
        assertTrue(TestSupport.jdkValidates(xml, RSA.getPublic()));

        XMLSignature back = read(xml);
        JSAFE_PublicKey key = TestSupport.publicKey(RSA);
        // Editing a keeps status 0; editing b afterwards gives 2.
        setText(back, "a", "not covered");
        assertEquals(0, back.verify(key, "Java").getStatus());
        setText(back, "b", "covered");
        assertEquals(2, back.verify(key, "Java").getStatus());
    }

    @Test
    public void xpointerUrisKeepCommentsWhenAsked() throws Exception {
        XMLSignature sig = newSignature(XMLSignature.ENVELOPED_SIGNATURE, XMLSignature.RSA_SIGNATURE_ALGORITHM);
        sig.addReference(new Reference("#xpointer(/)", SHA1, transforms(Transformer.ENVELOPED_SIGNATURE_LIST[0])));
        sig.addReference(new Reference("#xpointer(id('b'))", SHA1, null));
        sign(sig);
        byte[] xml = write(sig);
        assertTrue(TestSupport.jdkValidates(xml, RSA.getPublic()));

        JSAFE_PublicKey key = TestSupport.publicKey(RSA);
        XMLSignature back = read(xml);
        // This is DOC's comment node; status stays 0, so by default XPointer references leave
        // comments out both when signing and when verifying.
        back.getDocument().getDocumentElement().getFirstChild().setNodeValue("other comment");
        assertEquals(0, back.verify(key, "Java").getStatus());
        // Turning comments on only at verify time changes reference 0's input, so only that
        // reference fails; b holds no comment, so reference 1 still matches.
        back.includeCommentsForXPointer(true);
        assertArrayEquals(new int[] {0}, back.verify(key, "Java").getFailedReferenceIndexes());
        back.includeCommentsForXPointer(false);
        // With comments off again, editing b breaks both references, since the whole document
        // contains b.
        setText(back, "b", "changed");
        assertArrayEquals(new int[] {0, 1}, back.verify(key, "Java").getFailedReferenceIndexes());

        try {
            // An XPointer id that names no element must end in XMLException rather than a digest.
            Reference bad = new Reference("#xpointer(id('none'))", SHA1, null);
            bad.makeDigestValue(back.getDocument(), true, "", DSIG);
            fail();
        } catch (XMLException expected) {
        }
    }

    @Test
    public void base64TransformDigestsTheDecodedContent() throws Exception {
        // The base64 text holds a line break; the digest assertion below shows that decoding
        // passes over it.
        XMLSignature sig = new XMLSignature(new ByteArrayInputStream("<doc><data Id=\"b64\">aGVsbG8g\nd29ybGQ=</data></doc>".getBytes()));
        sig.setSignatureType(XMLSignature.ENVELOPED_SIGNATURE);
        sig.setSignatureMethod(XMLSignature.RSA_SIGNATURE_ALGORITHM);
        sig.setCanonicalizationMethod(Transformer.C14N_LIST[0]);
        sig.addReference(new Reference("#b64", SHA1, transforms(Transformer.BASE64_LIST[0])));
        sign(sig);
        XMLSignature back = read(write(sig));
        // The stored digest is SHA-1 of the decoded text, not of the base64 characters.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("hello world".getBytes()), back.getReferences()[0].getDigestValue());
        assertEquals(0, back.verify(TestSupport.publicKey(RSA), "Java").getStatus());
        ((Element) back.getDocument().getElementsByTagName("data").item(0)).setAttribute("Id", "other");
        VerificationInfo info = back.verify(TestSupport.publicKey(RSA), "Java");
        assertEquals(2, info.getStatus());
        assertEquals("Error in retrieving data by URI: #b64.", info.getDescriptions()[0]);
        Element data = (Element) back.getDocument().getElementsByTagName("data").item(0);
        data.setAttribute("Id", "b64");
        data.removeChild(data.getFirstChild());
        assertEquals(2, back.verify(TestSupport.publicKey(RSA), "Java").getStatus());
    }

    @Test
    public void plainNamesAreReadInsideTheWorkingDirectory() throws Exception {
        // A bare name is read as a file under the working directory, so this assumes the tests run
        // beside pom.xml; no document is needed for such a reference.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File("pom.xml").toPath())),
            new Reference("pom.xml", SHA1, null).makeDigestValue(null, true, "", DSIG));
        File outside = tmp.newFile("outside.txt");
        Files.write(outside.toPath(), "outside".getBytes());
        try {
            // The relative path from the working directory to the temporary file leads outside
            // that directory, so reading it must be refused with XMLException.
            new Reference(new File("").getAbsoluteFile().toPath().relativize(outside.toPath()).toString(), SHA1, null).makeDigestValue(null, true, "", DSIG);
            fail();
        } catch (XMLException expected) {
        }
    }

    @Test
    public void manifestReferencesAreCheckedApartFromTheSignature() throws Exception {
        File data = tmp.newFile("data.txt");
        Files.write(data.toPath(), "manifest data".getBytes());
        Manifest manifest = new Manifest();
        manifest.setId("manifest");
        manifest.addReference(new Reference(data.toURI().toString(), SHA1, null));
        // The outer reference digests the Manifest element found by its Id, so it signs the stored
        // file digest, not the file itself.
        Reference outer = new Reference("#manifest", SHA1, null);
        outer.setManifest(manifest);
        XMLSignature sig = newSignature(XMLSignature.ENVELOPED_SIGNATURE, XMLSignature.RSA_SIGNATURE_ALGORITHM);
        sig.addReference(outer);
        sign(sig);
        byte[] xml = write(sig);
        assertTrue(TestSupport.jdkValidates(xml, RSA.getPublic()));

        XMLSignature back = read(xml);
        Reference ref = back.getReferences()[0];
        assertEquals(1, ref.getManifest().getReferences().length);
        StringBuffer[] reasons = {new StringBuffer()};
        assertTrue(ref.verifyManifest(back, reasons));
        // Changing the file fails only the manifest check; verify still gives 0 because the
        // Manifest element, with its old digest, is unchanged.
        Files.write(data.toPath(), "changed".getBytes());
        reasons[0] = new StringBuffer();
        assertFalse(ref.verifyManifest(back, reasons));
        assertEquals("Digest value not matched", reasons[0].toString());
        assertEquals(0, back.verify(TestSupport.publicKey(RSA), "Java").getStatus());
    }

    static final String C14N = Transformer.C14N_LIST[0];

    /**
     * Never signed, yet it reads back, as the first assertion of
     * malformedSignaturesAreRefusedOnRead shows; each later assertion breaks one part.
     * SignatureValue is 20 zero bytes, which is 160 bits and matches HMACOutputLength.
     */
    static final String SIG = "<Signature xmlns=\"" + DSIG + "\"><SignedInfo>"
        + "<CanonicalizationMethod Algorithm=\"" + C14N + "\"/>"
        + "<SignatureMethod Algorithm=\"" + XMLSignature.DEFAULT_MAC_ALGORITHM + "\"><HMACOutputLength>160</HMACOutputLength></SignatureMethod>"
        + "<Reference URI=\"#o\"><Transforms><Transform Algorithm=\"" + C14N + "\"/></Transforms>"
        + "<DigestMethod Algorithm=\"" + SHA1 + "\"/><DigestValue>AAAA</DigestValue></Reference>"
        + "</SignedInfo><SignatureValue>" + Base64.getEncoder().encodeToString(new byte[20]) + "</SignatureValue></Signature>";

    /**
     * Passes only if read throws XMLException whose message, or a cause's message, contains the
     * text. An XMLException without the text fails with the original attached, and other
     * exceptions, including the AssertionError from fail, pass straight out.
     */
    static void assertRefused(String xml, String message) {
        try {
            ParserHandler.read(new ByteArrayInputStream(xml.getBytes()));
            fail(message);
        } catch (XMLException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t.getMessage() != null && t.getMessage().contains(message))
                    return;
            }
            throw new AssertionError(message, e);
        }
    }

    @Test
    public void malformedSignaturesAreRefusedOnRead() throws Exception {
        assertEquals(1, ParserHandler.read(new ByteArrayInputStream(SIG.getBytes())).length);
        assertRefused("<doc/>", "does not contain XML signature");
        assertRefused(SIG.replace(DSIG + "\">", "urn:other\">"), "Unsupported namespace");
        assertRefused(SIG.replace("SignedInfo>", "Info>"), "SignedInfo not available");
        // The greedy regex drops everything from the first Reference start tag to the last end
        // tag; SIG has no line break for the dot to miss.
        assertRefused(SIG.replaceAll("<Reference.*</Reference>", ""), "Reference not present");
        // 16 bytes are 128 bits, not the declared 160.
        assertRefused(SIG.replace(Base64.getEncoder().encodeToString(new byte[20]), Base64.getEncoder().encodeToString(new byte[16])),
            "does not match HMACOutputLength");
        assertRefused(SIG.replace("<Transform Algorithm=\"" + C14N, "<Transform Algorithm=\"urn:unknown"), "Not supported transform");
        assertRefused(SIG.replace("<DigestValue>AAAA</DigestValue>", ""), "DigestValue not available");
        assertRefused(SIG.replace("<CanonicalizationMethod Algorithm=\"" + C14N + "\"/>", ""), "Canonicalization method missed");
    }
}
