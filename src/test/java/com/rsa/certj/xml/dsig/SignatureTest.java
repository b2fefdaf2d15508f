/*
 * Runs end-to-end tests of XMLSignature: enveloped RSA, enveloping DSA and detached HMAC
 * signatures, signing a prepared template in place, what the verification status reports, and what
 * reading back exposes. Each test signs and serializes with TestSupport.write or
 * ParserHandler.write. It then parses the output back with ParserHandler and verifies with the
 * toolkit, most also with the JDK validator. The class also holds fixtures that ReferenceTest
 * imports: DOC, the RSA pair made once in the static initializer, newSignature, transforms and
 * read.
 */
package com.rsa.certj.xml.dsig;

import static com.rsa.certj.TestSupport.DSIG;
import static com.rsa.certj.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rsa.certj.TestSupport;
import com.rsa.certj.xml.ParserHandler;
import com.rsa.certj.xml.Transformer;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureTest {

    /**
     * The comment serves the XPointer comment test; a and b carry Id values for #a and #b
     * references, and b declares its own default namespace.
     */
    static final String DOC = "<doc><!-- note --><a Id=\"a\">first</a><b Id=\"b\" xmlns=\"urn:b\">second</b></doc>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final KeyPair RSA;

    static {
        try {
            // Made once per class load and shared by both test classes; a failure becomes
            // ExceptionInInitializerError because a static initializer cannot throw checked
            // exceptions.
            RSA = TestSupport.keyPair("RSA");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns an unsigned signature over a fresh parse of DOC with no references; callers add
     * references before signing.
     */
    static XMLSignature newSignature(int type, String method) throws Exception {
        XMLSignature sig = new XMLSignature(new ByteArrayInputStream(DOC.getBytes()));
        sig.setSignatureType(type);
        sig.setSignatureMethod(method);
        sig.setCanonicalizationMethod(Transformer.C14N_LIST[0]);
        return sig;
    }

    /**
     * Keeps the order given, which becomes the order of the transforms in the reference.
     */
    static Transformer[] transforms(String... uris) throws Exception {
        Transformer[] t = new Transformer[uris.length];
        for (int i = 0; i < uris.length; i++)
            t[i] = Transformer.getInstance(uris[i]);
        return t;
    }

    /**
     * Fails the test unless the bytes hold exactly one signature.
     */
    static XMLSignature read(byte[] xml) throws Exception {
        XMLSignature[] sigs = ParserHandler.read(new ByteArrayInputStream(xml));
        assertEquals(1, sigs.length);
        return sigs[0];
    }

    /** An enveloped RSA-SHA1 signature of DOC, signed from a file. */
    byte[] signEnveloped() throws Exception {
        File in = tmp.newFile("in.xml");
        Files.write(in.toPath(), DOC.getBytes());
        XMLSignature sig = new XMLSignature(in);
        sig.setSignatureType(XMLSignature.ENVELOPED_SIGNATURE);
        sig.setSignatureMethod(XMLSignature.RSA_SIGNATURE_ALGORITHM);
        sig.setCanonicalizationMethod(Transformer.C14N_LIST[0]);
        // URI "" takes the whole document. The enveloped-signature transform then removes the
        // Signature element, without which the digest would cover the signature being made, and
        // C14N canonicalizes the rest.
        sig.addReference(new Reference("", XMLSignature.DEFAULT_DIGEST_ALGORITHM,
            transforms(Transformer.ENVELOPED_SIGNATURE_LIST[0], Transformer.C14N_LIST[0])));
        sig.sign(TestSupport.privateKey(RSA), TestSupport.random(), "Java");
        return write(sig);
    }

    @Test
    public void envelopedRsaSignatureIsWrittenReadBackAndVerified() throws Exception {
        byte[] xml = signEnveloped();
        XMLSignature sig = read(xml);
        assertEquals(XMLSignature.ENVELOPED_SIGNATURE, sig.getSignatureType());
        assertEquals(0, sig.verify(TestSupport.publicKey(RSA), "Java").getStatus());
        assertTrue(TestSupport.jdkValidates(xml, RSA.getPublic()));
    }

    @Test
    public void envelopingDsaSignatureHoldsTheDataInAnObject() throws Exception {
        KeyPair dsa = TestSupport.keyPair("DSA");
        XMLSignature sig = newSignature(XMLSignature.ENVELOPING_SIGNATURE, XMLSignature.DSA_SIGNATURE_ALGORITHM);
        sig.addReference(new Reference("#data", XMLSignature.DEFAULT_DIGEST_ALGORITHM, null));
        sig.sign(TestSupport.privateKey(dsa), TestSupport.random(), "Java");
        File out = tmp.newFile("enveloping.xml");
        ParserHandler.write(out.getPath(), sig);

        String text = new String(Files.readAllBytes(out.toPath()));
        // The Object gets Id data, which "#data" names, and xmlns="" so doc stays out of the
        // Signature's default namespace.
        assertTrue(text, text.contains("<Object Id=\"data\" xmlns=\"\"><doc>"));
        XMLSignature back = ParserHandler.read(out)[0];
        // 40 bytes are r and s at 20 bytes each, the XML-DSig layout for DSA with SHA-1.
        assertEquals(40, back.getSignatureValue().length);
        assertEquals(0, back.verify(TestSupport.publicKey(dsa), "Java").getStatus());
    }

    @Test
    public void detachedHmacSignatureCoversAnExternalFileAndAnObject() throws Exception {
        File data = tmp.newFile("data.txt");
        Files.write(data.toPath(), "external data".getBytes());
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        XMLSignature sig = new XMLSignature();
        sig.setDocument(doc);
        sig.setSignatureType(XMLSignature.DETACHED_SIGNATURE);
        sig.setSignatureMethod(XMLSignature.DEFAULT_MAC_ALGORITHM);
        sig.setHMACOutputLen(XMLSignature.XML_HMAC_SHA1_LENGTH);
        sig.setCanonicalizationMethod(Transformer.C14N_WITH_COMMENTS_LIST[0]);
        // Reference 0 reads the external file by file URI; reference 1, added below, names the
        // Object by its Id.
        sig.addReference(new Reference(data.toURI().toString(), XMLSignature.DEFAULT_DIGEST_ALGORITHM, null));
        Element object = doc.createElementNS(DSIG, "Object");
        object.setAttribute("Id", "note");
        object.appendChild(doc.createTextNode("inline"));
        sig.addXMLObject(object);
        sig.addReference(new Reference("#note", XMLSignature.DEFAULT_DIGEST_ALGORITHM, null));
        byte[] secret = "twenty bytes secret!".getBytes();
        JSAFE_SecretKey key = JSAFE_SecretKey.getInstance("HMAC", "Java");
        key.setSecretKeyData(secret, 0, secret.length);
        // No random source is passed, as HMAC needs none.
        sig.sign(key, null, "Java");
        File out = tmp.newFile("detached.xml");
        // Between them, the tests use the File and path forms of write and the path, File and
        // URI-string forms of read.
        ParserHandler.write(out, sig);

        XMLSignature back = ParserHandler.read(out.getPath())[0];
        assertEquals(XMLSignature.DETACHED_SIGNATURE, back.getSignatureType());
        assertEquals(160, back.getHMACOutputLen());
        assertEquals("note", back.getXMLObjects()[0].getAttribute("Id"));
        assertEquals(0, back.verify(key, "Java").getStatus());
        assertTrue(TestSupport.jdkValidates(Files.readAllBytes(out.toPath()), new SecretKeySpec(secret, "HmacSHA1")));

        // Changing the file after signing fails only reference 0; the Object and the signature
        // over SignedInfo still match, so status is 2.
        Files.write(data.toPath(), "changed data".getBytes());
        VerificationInfo info = ParserHandler.read(out.toURI().toString())[0].verify(key, "Java");
        assertEquals(2, info.getStatus());
        assertArrayEquals(new int[] {0}, info.getFailedReferenceIndexes());
    }

    @Test
    public void templateIsSignedInPlace() throws Exception {
        // One template binds DSIG on Signature, the other inherits it as doc's default namespace;
        // both must be filled in place.
        templateIsSignedInPlace("<doc><data>x</data><Signature xmlns=\"" + DSIG + "\">");
        templateIsSignedInPlace("<doc xmlns=\"" + DSIG + "\"><data>x</data><Signature>");
    }

    private void templateIsSignedInPlace(String start) throws Exception {
        String template = start + "<SignedInfo>"
            + "<CanonicalizationMethod Algorithm=\"" + Transformer.C14N_LIST[0] + "\"/>"
            + "<SignatureMethod Algorithm=\"" + XMLSignature.RSA_SIGNATURE_ALGORITHM + "\"/>"
            + "<Reference URI=\"\"><Transforms><Transform Algorithm=\"" + Transformer.ENVELOPED_SIGNATURE_LIST[0] + "\"/></Transforms>"
            + "<DigestMethod Algorithm=\"" + XMLSignature.DEFAULT_DIGEST_ALGORITHM + "\"/><DigestValue></DigestValue></Reference>"
            + "</SignedInfo><SignatureValue></SignatureValue></Signature></doc>";
        XMLSignature sig = new XMLSignature();
        // The document arrives with empty DigestValue and SignatureValue, and signing is expected
        // to fill that Signature rather than add another.
        sig.setDocument(ParserHandler.parseXML(new org.xml.sax.InputSource(new ByteArrayInputStream(template.getBytes()))), true);
        sig.sign(TestSupport.privateKey(RSA), TestSupport.random(), "Java");
        byte[] xml = write(sig);

        String text = new String(xml);
        // Counts closing Signature tags. split drops trailing empty strings, so the count is right
        // only because </doc> follows; a count of one means no second Signature was added.
        assertEquals(1, text.split("</Signature>").length - 1);
        assertEquals(0, read(xml).verify(TestSupport.publicKey(RSA), "Java").getStatus());
        assertTrue(TestSupport.jdkValidates(xml, RSA.getPublic()));
    }

    @Test
    public void verificationStatusTellsWhichPartFailed() throws Exception {
        XMLSignature sig = newSignature(XMLSignature.ENVELOPED_SIGNATURE, XMLSignature.RSA_SIGNATURE_ALGORITHM);
        sig.addReference(new Reference("#a", XMLSignature.DEFAULT_DIGEST_ALGORITHM, null));
        sig.addReference(new Reference("#b", XMLSignature.DEFAULT_DIGEST_ALGORITHM, null));
        sig.sign(TestSupport.privateKey(RSA), TestSupport.random(), "Java");
        XMLSignature back = read(write(sig));
        JSAFE_PublicKey right = TestSupport.publicKey(RSA);
        // An unrelated RSA key, used to make the signature value fail.
        JSAFE_PublicKey wrong = TestSupport.publicKey(TestSupport.keyPair("RSA"));

        assertEquals(0, back.verify(right, "Java").getStatus());
        assertEquals(0, back.verify(right, "Java").getFailedReferenceIndexes().length);
        // Status 1 means a bad signature value, 2 a failed reference, and 3 both, the sum of the
        // two.
        assertEquals(1, back.verify(wrong, "Java").getStatus());
        back.getDocument().getElementsByTagName("b").item(0).getFirstChild().setNodeValue("changed");
        VerificationInfo info = back.verify(right, "Java");
        assertEquals(2, info.getStatus());
        // Only b's reference, index 1, fails; the first description holds its reason.
        assertArrayEquals(new int[] {1}, info.getFailedReferenceIndexes());
        assertEquals("Digest value not matched", info.getDescriptions()[0]);
        assertEquals(3, back.verify(wrong, "Java").getStatus());
    }

    @Test
    public void readGivesEveryPartOfTheSignature() throws Exception {
        XMLSignature sig = read(signEnveloped());
        assertNotNull(sig.getSignedInfo());
        assertEquals(Transformer.C14N_LIST[0], sig.getCanonicalizationMethod());
        assertEquals(XMLSignature.RSA_SIGNATURE_ALGORITHM, sig.getSignatureMethod());
        assertEquals(DSIG, sig.getXMLNamespace());
        Reference ref = sig.getReferences()[0];
        assertEquals("", ref.getURI());
        assertEquals(2, ref.getTransformCount());
        assertEquals(Transformer.ENVELOPED_SIGNATURE_LIST[0], ref.getTransform(0).getTransformAlgorithm());
        // 20 bytes is a SHA-1 digest; 256 bytes is an RSA signature with a 2048-bit modulus.
        assertEquals(20, ref.getDigestValue().length);
        assertEquals(256, sig.getSignatureValue().length);
    }

    @Test
    public void readTakesTheNamespaceFromAnAncestorAndEachObjectOnce() throws Exception {
        XMLSignature sig = newSignature(XMLSignature.ENVELOPING_SIGNATURE, XMLSignature.RSA_SIGNATURE_ALGORITHM);
        // With a prefix, the output uses dsig: names and declares xmlns:dsig.
        sig.setNamespacePrefix("dsig");
        sig.addReference(new Reference("#data", XMLSignature.DEFAULT_DIGEST_ALGORITHM, null));
        sig.sign(TestSupport.privateKey(RSA), TestSupport.random(), "Java");
        String xmlns = " xmlns:dsig=\"" + DSIG + "\"";
        // Every xmlns:dsig declaration is removed and the XML declaration cut off. The signature
        // is then wrapped in an element that declares the prefix, so the namespace is found only
        // on an ancestor.
        String text = new String(write(sig)).replace(xmlns, "");
        XMLSignature back = read(("<wrap" + xmlns + ">" + text.substring(text.indexOf("?>") + 2) + "</wrap>").getBytes());
        // Reading must give the one Object exactly once.
        assertEquals(1, back.getXMLObjects().length);
        assertEquals(0, back.verify(TestSupport.publicKey(RSA), "Java").getStatus());
    }
}
