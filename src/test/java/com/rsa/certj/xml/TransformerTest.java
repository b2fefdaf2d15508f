/*
 * Covers the Transformer registry and the base64 transform. getInstance maps every URI list to its
 * class and returns a new object on each call. The shared table from getAllTransformsInfo can be
 * extended at run time. Base64 encoding and decoding are checked against java.util.Base64 and on
 * DOM text nodes. parse is package-visible and also serves the other XML tests.
 */
package com.rsa.certj.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.certj.xml.dsig.EnvelopedTransformer;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TransformerTest {

    static Document parse(String xml) throws XMLException {
        // getBytes uses the platform charset; callers pass ASCII-only XML.
        return ParserHandler.parseXML(new InputSource(new ByteArrayInputStream(xml.getBytes())));
    }

    @Test
    public void getInstanceHandsOutAFreshTransformCarryingItsUri() throws Exception {
        // Parallel arrays: every URI in lists[i] must produce kinds[i]; both C14N lists share
        // C14NTransformer.
        String[][] lists = {Transformer.BASE64_LIST, Transformer.C14N_LIST, Transformer.C14N_WITH_COMMENTS_LIST,
            Transformer.XPATH_LIST, Transformer.ENVELOPED_SIGNATURE_LIST};
        Class[] kinds = {Base64Transformer.class, C14NTransformer.class, C14NTransformer.class,
            XPATHTransformer.class, EnvelopedTransformer.class};
        for (int i = 0; i < lists.length; i++) {
            for (String uri : lists[i]) {
                Transformer t = Transformer.getInstance(uri);
                assertEquals(kinds[i], t.getClass());
                assertEquals(uri, t.getTransformAlgorithm());
                // Each call gives a new object, never the one kept in the table, so state set on
                // one transform cannot leak to another.
                assertNotSame(t, Transformer.getInstance(uri));
                assertNotSame(t, Transformer.getAllTransformsInfo().get(uri));
            }
        }
    }

    @Test
    public void unknownAndNullUrisAreRefused() {
        // Lookup is case-sensitive, and a null URI is refused with XMLException rather than a
        // NullPointerException.
        for (String uri : new String[] {"urn:unknown", null, Transformer.C14N_LIST[0].toUpperCase()}) {
            try {
                Transformer.getInstance(uri);
                fail(uri);
            } catch (XMLException expected) {
            }
        }
    }

    @Test
    public void entryPutIntoTheTableIsFoundFromThenOn() throws Exception {
        String uri = "urn:test:base64";
        // The returned table is live, so a put makes the URI known to getInstance. The finally
        // block removes it again so other tests see an unchanged table.
        Transformer.getAllTransformsInfo().put(uri, new Base64Transformer());
        try {
            Transformer t = Transformer.getInstance(uri);
            assertEquals(uri, t.getTransformAlgorithm());
            assertArrayEquals("hi".getBytes(), t.performTransformation("aGk=".getBytes(), 0, 4));
        } finally {
            Transformer.getAllTransformsInfo().remove(uri);
        }
    }

    @Test
    public void base64EncodesInLfLinesAndDecodesBack() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        String encoded = new String(Base64Transformer.encodeBase64(data, 0, data.length));
        // 100 bytes encode to 136 characters in lines of 76, so the first newline is at index 76.
        // The MIME encoder ends lines with CRLF, and removing "\r" leaves the LF-only form
        // expected here.
        assertEquals(Base64.getMimeEncoder().encodeToString(data).replace("\r", ""), encoded);
        assertTrue(encoded.indexOf('\n') == 76);
        assertArrayEquals(data, Base64Transformer.decodeBase64Data(encoded.getBytes(), 0, encoded.length()));
    }

    @Test
    public void base64TransformDecodesBytesAndTextNodes() throws Exception {
        Transformer t = Transformer.getInstance(Transformer.BASE64_LIST[0]);
        byte[] in = "xxaGVs\r\nbG8=".getBytes();
        // Offset 2 skips "xx", and the CRLF inside the text is skipped while decoding, leaving
        // "aGVsbG8=", which decodes to "hello".
        assertArrayEquals("hello".getBytes(), t.performTransformation(in, 2, in.length - 2));

        Document doc = parse("<a>aGVs<b>ignored</b>bG8=<![CDATA[IQ==]]></a>");
        // Text and CDATA children yield one text node reading "hello!", while the text inside the
        // <b> element is ignored.
        NodeList out = t.performTransformation(doc.getDocumentElement().getChildNodes());
        assertEquals(1, out.getLength());
        assertEquals("hel" + "lo" + "!", out.item(0).getNodeValue());
        NodeListImpl withDoc = new NodeListImpl();
        withDoc.add(doc);
        withDoc.add(doc.getDocumentElement().getFirstChild());
        // With the Document node placed before the first text node, the result is only that text's
        // "hel".
        assertEquals("hel", t.performTransformation(withDoc).item(0).getNodeValue());
        assertNull(t.performTransformation(new NodeListImpl()));
    }

    @Test
    public void base64GivesNullForNoInputAndRefusesInvalidText() throws Exception {
        // Null input, zero length and a negative offset all give null instead of throwing, as does
        // a null node list.
        assertNull(Base64Transformer.encodeBase64(null, 0, 0));
        assertNull(Base64Transformer.encodeBase64(new byte[1], 0, 0));
        assertNull(Base64Transformer.decodeBase64Data(new byte[4], -1, 4));
        assertNull(Transformer.getInstance(Transformer.BASE64_LIST[1]).performTransformation((NodeList) null));

        Document doc = parse("<a/>");
        doc.getDocumentElement().appendChild(doc.createTextNode(""));
        // An empty text node still yields a result node, with an empty value rather than null.
        NodeList out = Transformer.getInstance(Transformer.BASE64_LIST[0]).performTransformation(doc.getDocumentElement().getChildNodes());
        assertEquals("", out.item(0).getNodeValue());
        try {
            // '*' is not a base64 character, so decoding throws XMLException.
            Base64Transformer.decodeBase64Data("a*b=".getBytes(), 0, 4);
            fail();
        } catch (XMLException expected) {
        }
    }
}
