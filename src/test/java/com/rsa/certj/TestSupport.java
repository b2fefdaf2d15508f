/*
 * Shared test fixtures: DER certificates, a CRL and PKCS#8 keys read from the classpath, freshly
 * generated JCA key pairs converted into JSAFE keys, and a CertJ whose only provider is a
 * FlatFileDB. It also builds an enveloped XML signature ready for signing and round-trips it
 * through ParserHandler's writer and reader. jdkValidates checks such output with the JDK's own
 * XML signature code, independent of the code under test. The static initializer runs once, when
 * any test first touches this class.
 */
package com.rsa.certj;

import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.db.FlatFileDB;
import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.ParserHandler;
import com.rsa.certj.xml.Transformer;
import com.rsa.certj.xml.dsig.Reference;
import com.rsa.certj.xml.dsig.XMLSignature;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Keys, certificates and checks the tests share. */
public final class TestSupport {

    public static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    static {
        ParserHandler.dtdLocation = null;
    }

    private TestSupport() {
    }

    /**
     * A missing resource makes getResourceAsStream return null, so the read fails with a
     * NullPointerException rather than a checked error; the stream is closed either way.
     */
    public static byte[] resource(String name) throws Exception {
        try (InputStream in = TestSupport.class.getResourceAsStream("/certs/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * The name is given without its extension, so cert("signer") reads /certs/signer.der.
     */
    public static X509Certificate cert(String name) throws Exception {
        return new X509Certificate(resource(name + ".der"), 0, 0);
    }

    public static X509CRL crl() throws Exception {
        return new X509CRL(resource("root.crl"), 0, 0);
    }

    /**
     * Reads name.pk8, the encoded private key, from the same /certs folder as the certificates.
     */
    public static JSAFE_PrivateKey privateKey(String name) throws Exception {
        return JSAFE_PrivateKey.getInstance(resource(name + ".pk8"), 0, "Java");
    }

    public static KeyPair keyPair(String alg) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg);
        // Only "DSA" gets 1024 bits; any other algorithm name, such as "RSA", gets 2048.
        generator.initialize(alg.equals("DSA") ? 1024 : 2048);
        return generator.generateKeyPair();
    }

    /**
     * Bridges a JCA key to JSAFE by its standard encoding (PKCS#8 for private keys), so both
     * libraries hold the same key material.
     */
    public static JSAFE_PrivateKey privateKey(KeyPair pair) throws Exception {
        return JSAFE_PrivateKey.getInstance(pair.getPrivate().getEncoded(), 0, "Java");
    }

    public static JSAFE_PublicKey publicKey(KeyPair pair) throws Exception {
        return JSAFE_PublicKey.getInstance(pair.getPublic().getEncoded(), 0, "Java");
    }

    public static JSAFE_SecureRandom random() throws Exception {
        return JSAFE_SecureRandom.getInstance("SHA1Random", "Java");
    }

    /** A CertJ with a fresh FlatFileDB in dir bound as its database. */
    public static CertJ certJ(File dir, String passphrase) throws Exception {
        // The provider is named "db" and stores its files in dir; tests call bindServices(1) on
        // the result and cast it to DatabaseService.
        return new CertJ(new Provider[] {new FlatFileDB("db", dir, passphrase.toCharArray())});
    }

    /** An enveloped RSA-SHA1 signature of a small document with keyInfo, ready to sign. */
    public static XMLSignature envelopedSignature(KeyInfo keyInfo) throws Exception {
        // An empty reference URI refers to the whole containing document, and the
        // enveloped-signature transform removes the Signature element before digesting. That is
        // why the signature can sit inside the very document it signs. The caller must still call
        // sign before writing.
        XMLSignature sig = new XMLSignature(new ByteArrayInputStream("<doc>x</doc>".getBytes()));
        sig.setSignatureType(XMLSignature.ENVELOPED_SIGNATURE);
        sig.setSignatureMethod(XMLSignature.RSA_SIGNATURE_ALGORITHM);
        sig.setCanonicalizationMethod(Transformer.C14N_LIST[0]);
        sig.addReference(new Reference("", XMLSignature.DEFAULT_DIGEST_ALGORITHM,
            new Transformer[] {Transformer.getInstance(Transformer.ENVELOPED_SIGNATURE_LIST[0])}));
        sig.addKeyInfo(keyInfo);
        return sig;
    }

    public static byte[] write(XMLSignature sig) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ParserHandler.write(out, sig);
        return out.toByteArray();
    }

    /** Writes sig out and reads it back. */
    public static XMLSignature readBack(XMLSignature sig) throws Exception {
        // Only the first parsed signature is returned; the output of write holds exactly one.
        return ParserHandler.read(new ByteArrayInputStream(write(sig)))[0];
    }

    /** Validates the first Signature of xml with the JDK's own XML signature code. */
    public static boolean jdkValidates(byte[] xml, Key key) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required, or getElementsByTagNameNS below would not find the
        // Signature element by the DSIG namespace.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        NodeList ids = doc.getElementsByTagName("*");
        // If the document has no Signature element, item(0) is null and the DOMValidateContext
        // constructor throws NullPointerException.
        DOMValidateContext ctx = new DOMValidateContext(key, doc.getElementsByTagNameNS(DSIG, "Signature").item(0));
        // A document parsed without a schema has no ID-typed attributes, so every element's Id
        // attribute is registered by hand; otherwise "#id" references could not be resolved.
        for (int i = 0; i < ids.getLength(); i++) {
            if (((Element) ids.item(i)).hasAttribute("Id"))
                ctx.setIdAttributeNS((Element) ids.item(i), null, "Id");
        }
        // Secure validation is turned off so the JDK's extra restrictions on algorithms do not
        // reject the signature before its value is checked.
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }
}
