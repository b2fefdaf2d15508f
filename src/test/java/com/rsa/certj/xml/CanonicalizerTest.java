/*
 * Checks Canonicalizer's inclusive canonical XML output against hand-written expected strings, and
 * against the JDK's own canonicalizer as an independent reference. It covers whole documents,
 * subtrees, XPath-filtered node sets, the C14N transforms and refused input. Documents come from
 * TransformerTest.parse. The compatibility test changes a global CertJ setting and resets it in a
 * finally block, so other tests still see the default mode.
 */
package com.rsa.certj.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rsa.certj.CertJ;
import com.rsa.certj.CompatibilityType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CanonicalizerTest {

    /**
     * The input is built to exercise the rules: a declaration and comments outside the root, a PI
     * with doubled spacing, unsorted namespace declarations and attributes, xml:lang, an
     * undeclared default namespace on e, a repeated xmlns:b, character references, and an empty
     * element.
     */
    static final String XML = "<?xml version=\"1.0\"?>\n<!--c--><?pi  data?>"
        + "<doc xmlns:b=\"http://b.example/\" a=\"2\" b:z=\"1\" xml:lang=\"en\" xmlns=\"http://a.example/\">"
        + "<e xmlns=\"\" xmlns:b=\"http://b.example/\"><!--in--><f b:y=\"3\" x='&quot;&#9;'>t&amp;&gt;&#13;</f><g/></e></doc><!--end-->";

    static final String DOC_START = "<doc xmlns=\"http://a.example/\" xmlns:b=\"http://b.example/\" a=\"2\" b:z=\"1\" xml:lang=\"en\">";

    /**
     * The start tag of e is left out because it differs per case. Inside, x precedes b:y, the
     * single quotes become double quotes, &#9; becomes &#x9;, &#13; becomes &#xD;, and <g/> is
     * expanded to <g></g>.
     */
    static final String E_BODY = "<f x=\"&quot;&#x9;\" b:y=\"3\">t&amp;&gt;&#xD;</f><g></g></e>";

    static String c14n(byte[] bytes) throws Exception {
        // Canonical output is always UTF-8, so decoding with any other charset could corrupt
        // non-ASCII text.
        return new String(bytes, "UTF-8");
    }

    /** The JDK's own canonicalizer, as an independent check. */
    static String jdkC14n(String xml, boolean comments) throws Exception {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        CanonicalizationMethod cm = fac.newCanonicalizationMethod(comments ? CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS
            : CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
        // The transform runs on the raw bytes with a null context; for octet input the result is
        // again an octet stream, which the cast relies on.
        InputStream out = ((OctetStreamData) cm.transform(new OctetStreamData(new ByteArrayInputStream(xml.getBytes("UTF-8"))), null)).getOctetStream();
        return new String(out.readAllBytes(), "UTF-8");
    }

    @Test
    public void documentIsCanonicalizedWithAndWithoutComments() throws Exception {
        Document doc = TransformerTest.parse(XML);
        // The declaration is dropped, the PI's spacing collapses to one space, and a newline
        // follows it because it comes before the root. e keeps xmlns="" because its parent has a
        // default namespace, but drops xmlns:b because the same binding is already in scope.
        String plain = "<?pi data?>\n" + DOC_START + "<e xmlns=\"\">" + E_BODY + "</doc>";
        assertEquals(plain, c14n(Canonicalizer.canonicalizeNodeset(doc, false)));
        assertEquals(jdkC14n(XML, false), plain);
        String commented = c14n(Canonicalizer.canonicalizeNodeset(doc, true));
        // With comments, a newline follows the comment before the root and precedes the comment
        // after it.
        assertEquals("<!--c-->\n<?pi data?>\n" + DOC_START + "<e xmlns=\"\"><!--in-->" + E_BODY + "</doc>\n<!--end-->", commented);
        assertEquals(jdkC14n(XML, true), commented);
    }

    @Test
    public void subtreeAndItsNodeSetCarryInheritedNamespacesAndXmlAttributes() throws Exception {
        Document doc = TransformerTest.parse(XML);
        Element e = (Element) doc.getDocumentElement().getFirstChild();
        String subtree = c14n(Canonicalizer.canonicalizeNodeset(e, false));
        // As the top of its own output, e takes xmlns:b and xml:lang from its ancestors but not
        // xmlns="", since no output ancestor declares a default namespace.
        assertEquals("<e xmlns:b=\"http://b.example/\" xml:lang=\"en\">" + E_BODY, subtree);
        assertEquals(subtree, c14n(Canonicalizer.canonicalizeNodeset(XPATHTransformer.toNodeset(e, null, false), false)));

        Element f = (Element) e.getElementsByTagName("f").item(0);
        assertEquals(c14n(Canonicalizer.canonicalizeNodeset(f, true)),
            c14n(Canonicalizer.canonicalizeNodeset(XPATHTransformer.toNodeset(f, null, true), true)));
        assertEquals(c14n(Canonicalizer.canonicalizeNodeset(doc, true)),
            c14n(Canonicalizer.canonicalizeNodeset(XPATHTransformer.toNodeset(doc, null, true), true)));
    }

    @Test
    public void nodeSetWithAnElementLeftOutUndeclaresTheDefaultNamespaceOnlyWhereNeeded() throws Exception {
        Document doc = TransformerTest.parse("<r xmlns=\"http://a/\"><s xmlns=\"\"><t/></s><u/></r>");
        XPATHTransformer xpath = (XPATHTransformer) Transformer.getInstance(Transformer.XPATH_LIST[0]);
        xpath.setXPathExpression("not(self::*[local-name()='s'])");
        assertEquals("<r xmlns=\"http://a/\"><t xmlns=\"\"></t><u></u></r>",
            c14n(Canonicalizer.canonicalizeNodeset(xpath.performTransformation(XPATHTransformer.toNodeset(doc, null, false)), false)));
    }

    @Test
    public void compatibilityModeRendersAncestorsXmlAttributesOnEveryElement() throws Exception {
        Document doc = TransformerTest.parse(XML);
        Element e = (Element) doc.getDocumentElement().getFirstChild();
        String plain = c14n(Canonicalizer.canonicalizeNodeset(XPATHTransformer.toNodeset(e, null, false), false));
        // This setting is global, so it must be reset in the finally block, or later tests would
        // run in compatibility mode.
        CertJ.setCompatibilityTypes(CompatibilityType.CERTJ211_COMPATIBILITY_XMLNS);
        try {
            assertEquals(plain.replace("b:y=\"3\">", "b:y=\"3\" xml:lang=\"en\">").replace("<g>", "<g xml:lang=\"en\">"),
                c14n(Canonicalizer.canonicalizeNodeset(XPATHTransformer.toNodeset(e, null, false), false)));
        } finally {
            CertJ.setCompatibilityTypes(0);
        }
    }

    @Test
    public void c14nTransformCanonicalizesBytesWithCommentsOnlyForWithCommentsUris() throws Exception {
        byte[] in = XML.getBytes("UTF-8");
        // Without comments, the document comment and the inner comment are dropped; only the
        // with-comments URI keeps them. Input that is not well-formed, such as an unclosed <a>, is
        // refused with XMLException.
        assertEquals(jdkC14n(XML, false), c14n(Transformer.getInstance(Transformer.C14N_LIST[2]).performTransformation(in, 0, in.length)));
        assertEquals(jdkC14n(XML, true), c14n(Transformer.getInstance(Transformer.C14N_WITH_COMMENTS_LIST[0]).performTransformation(in, 0, in.length)));
        try {
            Transformer.getInstance(Transformer.C14N_LIST[0]).performTransformation("<a>".getBytes(), 0, 3);
            fail();
        } catch (XMLException expected) {
        }
    }

    @Test
    public void relativeNamespaceUrisAreRefused() throws Exception {
        try {
            // A relative namespace URI is refused with XMLException rather than canonicalized.
            Canonicalizer.canonicalizeNodeset(TransformerTest.parse("<a xmlns=\"rel/ns\"/>"), false);
            fail();
        } catch (XMLException expected) {
        }
    }
}
