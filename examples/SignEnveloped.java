/*
 * Generates a 2048-bit RSA pair with java.security and turns both halves into JSAFE keys from
 * their encodings. It then signs an inline XML document with an enveloped signature, writes it to
 * a temporary file, parses it back, and prints the status of verifying the first signature read
 * with the public key. The signature type, methods and reference must all be set before sign is
 * called, and the file is read only after write has finished.
 */
import com.rsa.certj.xml.ParserHandler;
import com.rsa.certj.xml.Transformer;
import com.rsa.certj.xml.dsig.Reference;
import com.rsa.certj.xml.dsig.XMLSignature;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Signs a small XML document enveloped with a fresh RSA key, writes it, reads it back and
 * verifies it.
 */
public class SignEnveloped {

    public static void main(String[] args) throws Exception {
        // The written document names no DTD, so reading it back opens nothing.
        ParserHandler.dtdLocation = null;

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        JSAFE_PrivateKey privateKey = JSAFE_PrivateKey.getInstance(pair.getPrivate().getEncoded(), 0, "Java");
        JSAFE_PublicKey publicKey = JSAFE_PublicKey.getInstance(pair.getPublic().getEncoded(), 0, "Java");

        byte[] xml = "<order id=\"7\"><item>book</item></order>".getBytes("UTF-8");
        XMLSignature signature = new XMLSignature(new ByteArrayInputStream(xml));
        signature.setSignatureType(XMLSignature.ENVELOPED_SIGNATURE);
        signature.setSignatureMethod(XMLSignature.RSA_SIGNATURE_ALGORITHM);
        signature.setCanonicalizationMethod(Transformer.C14N_LIST[0]);
        // The enveloped-signature transform comes first so that the Signature element, which sign
        // inserts into the document, is left out of what the digest covers; canonicalization then
        // runs on what remains.
        signature.addReference(new Reference("", XMLSignature.DEFAULT_DIGEST_ALGORITHM, new Transformer[] {
            Transformer.getInstance(Transformer.ENVELOPED_SIGNATURE_LIST[0]),
            Transformer.getInstance(Transformer.C14N_LIST[0]) }));
        signature.sign(privateKey, JSAFE_SecureRandom.getInstance("SHA1Random", "Java"), "Java");

        File file = File.createTempFile("signed", ".xml");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        ParserHandler.write(file, signature);

        XMLSignature[] read = ParserHandler.read(file);
        System.out.println("verification status: " + read[0].verify(publicKey, "Java").getStatus());
    }
}
