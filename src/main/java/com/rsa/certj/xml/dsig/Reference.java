/*
 * Models one XML-signature Reference: a URI, an ordered list of Transformer objects, a digest
 * algorithm and an expected digest, plus an optional type, Id and Manifest. parseReference fills
 * these fields from an existing Reference element, and verify then recomputes the digest through
 * makeDigestValue and compares it byte by byte with the stored one. For signing,
 * generateReferenceElement builds the element and records it in referenceNode. A later
 * makeDigestValue call with verifying false then computes the digest and writes it into that
 * element's DigestValue child, so that call must come after generation or parsing. Data is located
 * by URI (a same-document Id, an XPointer, an external URL with fragment, the whole document, or a
 * readable resource), passed through the transforms as bytes or as a node set, and then hashed.
 */
package com.rsa.certj.xml.dsig;

import com.rsa.certj.xml.Base64Transformer;
import com.rsa.certj.xml.NodeListImpl;
import com.rsa.certj.xml.ParserHandler;
import com.rsa.certj.xml.Transformer;
import com.rsa.certj.xml.XMLException;
import com.rsa.certj.xml.XPATHTransformer;
import com.rsa.certj.xml.XPointerHandler;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_MessageDigest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * The reference class for XML signature validation
 * Implements Serializable and Clonable 
 */
public class Reference implements Serializable, Cloneable {
    /** Indicate that the reference is manifest */
    public static final String MANIFEST_TYPE = "Manifest";
    /** Indicate that the reference is signature property */
    public static final String SIGNATURE_PROPERTY_TYPE = "SignatureProperties";
    /** Indicate that the reference is object */
    public static final String OBJECT_TYPE = "Object";
    /** Indicate that the reference is reference */
    public static final String REFERENCE_TYPE = "Reference";

    /**
     * Target of the reference; parseReference turns a missing URI attribute into "", and
     * makeDigestValue treats an empty URI as the whole document.
     */
    private String uri;
    private String digestMethod;
    /**
     * Raw, already Base64-decoded digest bytes; in verify they are the expected value, and after
     * makeDigestValue with verifying false they hold the freshly computed value.
     */
    private byte digestValue[];
    /**
     * Vector of Transformer in application order; it stays null until a transform is added and may
     * later be an empty Vector after clearing, so callers check both null and isEmpty.
     */
    private Vector transforms;
    /**
     * Either a bare type name such as "Object" or a string whose part after the first '#' must be
     * one of the four type constants; setTypeAttr and checkReferenceType reject anything else.
     */
    private String referenceType;
    /**
     * DOM element for this reference, set by parseReference or generateReferenceElement;
     * setDigestValueContent casts it to Element, so it must be set before a non-verifying
     * makeDigestValue.
     */
    private Node referenceNode;
    /**
     * Copied from the signature in verify and read only for "#xpointer" URIs, as the starting
     * value of whether comments stay in the serialized node set.
     */
    protected boolean commentXPointer;
    private String id;
    /**
     * Parsed or supplied manifest; when present, generateReferenceElement emits it inside an
     * Object element and verifyManifest delegates to it.
     */
    private Manifest manifest;

    /**
     * Default constructor
     */
    public Reference() {

    }

    /**
     * Constructor
     * param uri [in] See setURI function
     */
    public Reference(String uri) {
        this.uri = uri;
    }

    /**
     * Constructor
     * param uri [in]See setURI function
     * param digestMethod [in] See setDigestMethod function
     * param transforms [in] See setTransform function
     */
    public Reference(String uri, String digestMethod, Transformer[] transforms) {
        this.uri = uri;
        this.digestMethod = digestMethod;
        // A null or empty array leaves transforms null, so getTransforms then returns null rather
        // than an empty array.
        if (transforms != null && transforms.length > 0) {
            this.transforms = new Vector(transforms.length);
            for (int i = 0; i < transforms.length; i++) {
                this.transforms.addElement(transforms[i]);
            }
        }
    }

    /**
     * Constructor
     * param uri [in]See setURI function
     * param digestMethod [in] See setDigestMethod function
     * param transforms [in]See setTransform function
     * param referenceType [in] See setReferenceType function
     */
    public Reference(String uri, String digestMethod, Transformer[] transforms, String referenceType) {
        // Delegates to the three-argument constructor; the type is not validated until setTypeAttr
        // or checkReferenceType runs.
        this(uri, digestMethod, transforms);
        this.referenceType = referenceType;
    }

    /**
     * Constructor
     * param uri [in]See setURI function
     * param digestMethod [in] See setDigestMethod function
     * param transforms [in]See setTransform function
     * param referenceType [in] See setReferenceType function
     * param manifest [in]See setManifest function
     */
    public Reference(String uri, String digestMethod, Transformer[] transforms, String referenceType, Manifest manifest) {
        // Stores the manifest directly, so unlike setManifest this constructor keeps whatever
        // reference type was passed.
        this(uri, digestMethod, transforms, referenceType);
        this.manifest = manifest;
    }

    /**
     * Constructor
     * param uri [in]See setURI function
     * param digestMethod [in] See setDigestMethod function
     * param digestValue [in]See setDigestValue function
     * param transforms [in]See setTransform function
     * param referenceType [in] See setReferenceType function
     */
    protected Reference(String uri, String digestMethod, byte[] digestValue, Transformer[] transforms, String referenceType) {
        // The digest array is copied, so later changes to the caller's array do not affect this
        // reference.
        this(uri, digestMethod, transforms, referenceType);
        if (digestValue != null) {
            this.digestValue = new byte[digestValue.length];
            System.arraycopy(digestValue, 0, this.digestValue, 0, digestValue.length);
        }
    }

    /**
     * Sets reference type.
     * param referenceType [in] Reference type, it can be either one of the following values:
     * 1) Manifest
     * 2) SignatureProperties
     * 3) Object
     * 4) Reference
     * 5) A stardandard reference type as defined in Xmldsig core specification.
     * If one of the first four values is used, it always means the XML namespace of Xmldsig core
     * specification. If the last format is used, then the namespace is the one specified by the
     * user. 
     */
    public void setReferenceType(String referenceType) {
        // Not validated here; an unknown value only fails later, when generating the element or
        // computing the digest.
        this.referenceType = referenceType;
    }


    /**
     * Gets reference type
     * return reference type
     */
    public String getReferenceType() {
        return referenceType;
    }

    /**
     * Sets URI. URI can be any resource identifier, which can be resolved in the exactly same way
     * by both signer and verifier.
     * param uri [in] URI.
     */
    public void setURI(String uri) {
        // Not checked here; makeDigestValue rejects null and interprets the string when the digest
        // is computed.
        this.uri = uri;
    }

    /**
     * Gets URI
     * return URI string
     */
    public String getURI() {
        return uri;
    }

    /**
     * Adds one transformer.
     * param transform [in] The transform.
     */
    public void addTransform(Transformer transform) {
        // Null transforms are ignored, and the Vector is created lazily on the first real one.
        if (transform != null) {
            if (transforms == null) {
                transforms = new Vector();
            }
            transforms.addElement(transform);
        }
    }

    /**
     * Sets transformers.
     * param transforms [in] Array of transformers.
     */
    public void setTransform(Transformer[] transforms) {
        // Replaces the whole list; a null or empty argument clears an existing list but leaves a
        // never-created one null.
        if (transforms != null && transforms.length > 0) {
            if (this.transforms == null) {
                this.transforms = new Vector(transforms.length);
            }
            else {
                this.transforms.ensureCapacity(transforms.length);
                this.transforms.removeAllElements();
            }

            for (int i = 0; i < transforms.length; i++) {
                this.transforms.addElement(transforms[i]);
            }
        }
        else if (this.transforms != null) {
            this.transforms.removeAllElements();
        }
    }

    /**
     * Return one transformer.
     * param index [in] The index of the transformer to be returned.
     * return the required transformer
     */
    public Transformer getTransform(int index) {
        if (transforms == null) {
            return null;
        }

        // Out-of-range indexes return null instead of throwing, so
        // getTransform(getTransformCount()) is null.
        if (index < 0 || index >= transforms.size()) {
            return null;
        }

        return (Transformer)transforms.elementAt(index);
    }

    /**
     * Return count of all transformers.
     * return number of transforms
     */
    public int getTransformCount() {
        // Zero both when no list was ever created and when it was cleared.
        if (transforms == null) {
            return 0;
        }

        return transforms.size();
    }

    /**
     * Returns all of the transformers.
     * return all of the transforms
     */
    public Transformer[] getTransforms() {
        // Returns a new array copy of the list, or null when no list was ever created; after
        // clearing it is a zero-length array.
        Transformer array[] = null;
        if (transforms != null) {
            array = new Transformer[transforms.size()];
            transforms.copyInto(array);
        }

        return array;
    }


    /**
     * Sets digest method.
     * param digestMethod [in] Digest algorithm to be used
     */
    public void setDigestMethod(String digestMethod) {
        // The name is checked against the supported algorithms only in digest, when a digest is
        // actually computed.
        this.digestMethod = digestMethod;
    }

    /**
     * Return digest method
     * return digest method
     */
    public String getDigestMethod() {
        return digestMethod;
    }

    /**
     * Sets digest value. 
     * param digestValue [in, optional] Digest value as expected or already calculate before
     * NOTE: This funciton is only for internal, so is protected.
     */
    protected void setDigestValue(byte[] digestValue) {
        // Null is ignored, keeping any earlier value; the given array is stored as is, not copied,
        // and getDigestValue returns that same array.
        if (digestValue != null) {
            this.digestValue = digestValue;
        }

    }

    /**
     * Returns digest value. 
     * return digest value
     */
    public  byte[] getDigestValue() {
        return digestValue;
    }

    /**
     * Gets the node representation of this reference in the document
     * NOTE: For internal use only, so is protected.
     * return the reference node
     */
    protected Node getReferenceNode() {
        return referenceNode;
    }

    /** 
     * Sets the reference node 
     * param referenceNode[in] The reference node in the document
     * NOTE: For internal use only, so is protected.
     */
    protected void setReferenceNode(Node referenceNode) {
        this.referenceNode = referenceNode;
    }

    /**
     * Get the Id value of a reference
     * return reference ID
     */
    public String getReferenceID() {
        return id;
    }

    /**
     * Set the Id value of a reference
     * param id [in] references' ID
     */
    public void setReferenceID(String id) {
        this.id = id;
    }

    /**
     * Set a manifest
     * param manifest[in] The manifest to be set
     */
    public void setManifest(Manifest manifest) {
        // Setting a manifest leaves the reference type as the bare "Manifest" name, so setTypeAttr
        // later writes it as the namespace followed by "Manifest".
        if (referenceType != Reference.MANIFEST_TYPE) {
            referenceType = Reference.MANIFEST_TYPE;
        }

        this.manifest = manifest;
    }

    /**
     * Get the manifest this reference points to
     * return the manifest
     */
    public Manifest getManifest() {
        return manifest;
    }

    /**
     * Parse the reference node
     * param referenceNode [in] The reference node in the preserved document
     * param namespace [in] XML namespace string
     * NOTE: The reference string is parsed in such a way that no dom modification for the resereved
     * document. Both of the document can be verified.
     */
    public void parseReference(Element referenceNode, String namespace) throws XMLException {
        NodeList nodeList, transformElemList;
        NodeList digestMethodNodeList;
        NodeList digestValueNodeList, attrNodeList;

        if (referenceNode == null) {
            throw new XMLException("Error in parsing reference: reference is null");
        }

        // Stored first so that a later non-verifying makeDigestValue writes into this element;
        // attributes absent from the element keep whatever values the fields already had.
        this.referenceNode = referenceNode;
        if (referenceNode.hasAttribute("URI")) {
            uri = referenceNode.getAttribute("URI");
        }

        if (referenceNode.hasAttribute("Type")) {
            referenceType = referenceNode.getAttribute("Type");
        }

        if (referenceNode.hasAttribute("Id")) {
            id = referenceNode.getAttribute("Id");
        }

        // A missing URI becomes "", which makeDigestValue treats as the whole document.
        if (uri == null) {
            uri = "";
        }

        // Both the bare "Manifest" and any form ending in "Manifest" count. The manifest is found
        // by Id with a leading '#' stripped, so "#m1" looks for an element whose id attribute is
        // "m1". If nothing matches, the manifest field stays as it was.
        if (referenceType != null && (referenceType.equals(MANIFEST_TYPE) || referenceType.endsWith(MANIFEST_TYPE))) {
            Element referencedManifest = null;
            if (uri.startsWith("#")) {
                referencedManifest = Reference.resolveId(referenceNode.getOwnerDocument(), uri.substring(1));
            }
            else {
                referencedManifest = Reference.resolveId(referenceNode.getOwnerDocument(), uri);
            }
            
            if (referencedManifest != null) {
                manifest = new Manifest();
                manifest.parseManifest(referencedManifest, namespace);
            }
        }

        // Only the first Transforms element is read; getElementsByTagNameNS searches all its
        // descendants, so Transform elements are collected in document order.
        nodeList = referenceNode.getElementsByTagNameNS(namespace, "Transforms");
        if (nodeList.getLength() > 0) {
            transformElemList = ((Element) nodeList.item(0)).getElementsByTagNameNS(namespace, "Transform");
            int childNumber = transformElemList.getLength();
            if (childNumber > 0) {
                // Parsed transforms replace any earlier list rather than adding to it.
                if (transforms == null) {
                    transforms = new Vector(childNumber);
                }
                else {
                    transforms.ensureCapacity(childNumber);
                    transforms.removeAllElements();
                }

                for (int i = 0; i < childNumber; i++) {
                    // Every Transform needs an Algorithm attribute; a missing one aborts parsing,
                    // while transforms already inserted stay in the list.
                    if (!((Element) transformElemList.item(i)).hasAttribute("Algorithm")) {
                        throw new XMLException("Error in reading reference: No transform algorithm available");
                    }

                    String alo = ((Element) transformElemList.item(i)).getAttribute("Algorithm");

                    // Because the list was emptied above, inserting at i keeps the list in the
                    // same order as the Transform elements.
                    transforms.insertElementAt(Transformer.getInstance(alo), i);

                    // For XPath algorithms, the first XPath child node itself is handed to the
                    // transformer, so the expression keeps its place in the parsed document.
                    boolean foundXpath = false;
                    for (int j = 0; j < Transformer.XPATH_LIST.length; j++) {
                        if (alo.equals(Transformer.XPATH_LIST[j])) {
                            foundXpath = true;
                            break;
                        }
                    }

                    if (foundXpath) {
                        attrNodeList = ((Element) transformElemList.item(i)).getElementsByTagNameNS(namespace, "XPath");
                        if (attrNodeList.getLength() != 0) {
                            ((XPATHTransformer) transforms.elementAt(i)).setXPathExpression(attrNodeList.item(0));
                        }
                    }

                    // For enveloped-signature algorithms, the transformer is given its own
                    // Transform element as a node.
                    boolean foundEnvelopedSignature = false;
                    for (int j = 0; j < Transformer.ENVELOPED_SIGNATURE_LIST.length; j++) {
                        if (alo.equals(Transformer.ENVELOPED_SIGNATURE_LIST[j])) {
                            foundEnvelopedSignature = true;
                            break;
                        }
                    }

                    if (foundEnvelopedSignature) {
                        if (transformElemList.item(i) != null) {
                            ((EnvelopedTransformer) transforms.elementAt(i)).setEnvelopedExpNode(transformElemList.item(i));
                        }
                    }
                }
            }
        }

        // The DigestMethod element is mandatory; its Algorithm attribute is taken verbatim and
        // checked only later, in digest.
        digestMethodNodeList = referenceNode.getElementsByTagNameNS(namespace, "DigestMethod");

        if (digestMethodNodeList.getLength() == 0) {
            throw new XMLException("Error in reading reference: Digest method not available.");
        }

        digestMethod = ((Element) digestMethodNodeList.item(0)).getAttribute("Algorithm");

        digestValueNodeList = referenceNode.getElementsByTagNameNS(namespace, "DigestValue");

        if (digestValueNodeList.getLength() == 0) {
            throw new XMLException("Error in reading reference: DigestValue not available");
        }

        // Only the first child of DigestValue is decoded, from its text in the platform default
        // encoding. An empty DigestValue leaves digestValue unchanged, so verify throws if it was
        // still null.
        if ((digestValueNodeList.item(0).getChildNodes()).getLength() > 0) {
            String tmpStr = (digestValueNodeList.item(0).getChildNodes()).item(0).getNodeValue();
            digestValue = Base64Transformer.decodeBase64Data(tmpStr.getBytes(), 0, tmpStr.getBytes().length);
        }
    }

    /**
     * Generate a reference DOM element
     * param signature [in] The xml signature this reference belongs to
     * param document [in] Document the generated element will be inserted to
     * return generated reference element
     */
    public Element generateReferenceElement(XMLSignature signature, Document document) throws XMLException {
        // An EnvelopedTransformer is allowed only when the signature is of type
        // ENVELOPED_SIGNATURE; the check runs before any element is created.
        if (transforms != null) {
            for (int i = 0; i < transforms.size(); i++) {
                // signature type 2 is the enveloped signature
                if (transforms.elementAt(i) instanceof EnvelopedTransformer && signature.getSignatureType() != XMLSignature.ENVELOPED_SIGNATURE) {
                    throw new XMLException("Wrong usage: Signature type is not EnvelopedSignature but" + "containing an EnvelopedTransformer");
                }
            }
        }

        Element referenceEl, elem;
        String namespace = signature.getXMLNamespace();
        String sigPrefix = signature.getNamespacePrefix();

        /*
         *  All Reference elemnts are put in Signature namespace. Children of 
         *  Reference  might be put in other namespace.
         *
         */

        String prefix1 = "";
        // With prefix "ds" the elements are named "ds:Reference", "ds:DigestMethod" and so on;
        // with no prefix they are unqualified names in the signature namespace.
        if (sigPrefix == null) {
            prefix1 = "";
        }
        else {
            prefix1 = sigPrefix + ":";
        }

        referenceEl = document.createElementNS(namespace, prefix1 + "Reference");

        // URI is always written, as "" when unset, so the element always carries the attribute.
        if (uri != null) {
            referenceEl.setAttribute("URI", uri);
        }
        else {
            referenceEl.setAttribute("URI", "");
        }

        if (id != null) {
            referenceEl.setAttribute("Id", id);
        }

        if (referenceType != null) {
            this.setTypeAttr(referenceEl, namespace);
        }

        // Text nodes of a newline and spaces only indent the output between child elements.
        referenceEl.appendChild(document.createTextNode("\n      "));

        if (transforms != null && !transforms.isEmpty()) {
            this.generateTransformsElement(document, referenceEl, namespace);
        }

        // This check comes after the Transforms element has been appended, so on failure the
        // partly built element is dropped and referenceNode is not updated.
        if (digestMethod == null) {
            throw new XMLException("Error in generating Reference: DigestMethod not set");
        }

        elem = document.createElementNS(namespace, prefix1 + "DigestMethod");
        elem.setAttribute("Algorithm", digestMethod);
        referenceEl.appendChild(elem);

        referenceEl.appendChild(document.createTextNode("\n      "));

        // The DigestValue element is always created; it stays empty until a digest is known, and
        // setDigestValueContent fills it later.
        elem = document.createElementNS(namespace, prefix1 + "DigestValue");
        referenceEl.appendChild(elem);
        if (digestValue != null) {
            byte b64Buf[] = Base64Transformer.encodeBase64(digestValue, 0, digestValue.length);
            elem.appendChild(document.createTextNode(new String(b64Buf, 0, b64Buf.length)));
        }

        referenceEl.appendChild(document.createTextNode("\n    "));

        // The manifest is emitted as a separate Object element handed to the signature, not as a
        // child of Reference.
        if (manifest != null) {
            elem = document.createElementNS(namespace, prefix1 + "Object");
            elem.appendChild(manifest.generateManifestElement(signature, document));

            signature.addXMLObject(elem);

        }

        // Recording the element here lets a later makeDigestValue with verifying false write the
        // digest into it.
        referenceNode = referenceEl;

        return referenceEl;
    }

    /**
     * Helper function to generate transform list element
     * param document [in] DOM document the transform list element belongs to
     * param referenceEl [in] Reference element the transform list element belongs to
     * param namespace [in] XML namespace string
     */
    private void generateTransformsElement(Document document, Element referenceEl, String namespace) throws XMLException {
        boolean foundXpath, foundEnvelopedSignature;
        Element transformsEl, transformEl, elem;
        String alo;
        Transformer trans;
        String prefix1;
        // Reuses the prefix of the Reference element so that Transforms, Transform and XPath share
        // it.
        String prefix = referenceEl.getPrefix();
        if (prefix == null) {
            prefix1 = "";
        }
        else {
            prefix1 = prefix + ":";
        }

        transformsEl = document.createElementNS(namespace, prefix1 + "Transforms");

        referenceEl.appendChild(transformsEl);
        referenceEl.appendChild(document.createTextNode("\n      "));

        for (int i = 0; i < transforms.size(); i++) {
            transformEl = document.createElementNS(namespace, prefix1 + "Transform");

            trans = (Transformer) transforms.elementAt(i);
            alo = trans.getTransformAlgorithm();
            transformEl.setAttribute("Algorithm", alo);

            // set enveloped expression                  
            foundEnvelopedSignature = false;
            // The loop body recomputes trans and alo for the same index i, so they end up with the
            // same values as before the loop.
            for (int j = 0; j < Transformer.ENVELOPED_SIGNATURE_LIST.length; j++) {
                trans = (Transformer) transforms.elementAt(i);
                alo = trans.getTransformAlgorithm();
                if (alo.equals(Transformer.ENVELOPED_SIGNATURE_LIST[j])) {
                    foundEnvelopedSignature = true;
                    break;
                }
            }

            // The transformer is pointed at the newly created Transform element, replacing any
            // node it held from parsing.
            if (foundEnvelopedSignature) {
                ((EnvelopedTransformer) trans).setEnvelopedExpNode(transformEl);
            }

            // generate xpath expression
            foundXpath = false;
            for (int j = 0; j < Transformer.XPATH_LIST.length; j++) {
                trans = (Transformer) transforms.elementAt(i);
                alo = trans.getTransformAlgorithm();
                if (alo.equals(Transformer.XPATH_LIST[j])) {
                    foundXpath = true;
                    break;

                }
            }

            // Builds an XPath child either from a stored expression node or from a stored string;
            // having neither is an error.
            if (foundXpath) {
                elem = document.createElementNS(namespace, prefix1 + "XPath");
                Node exprNode = ((XPATHTransformer) trans).getXPathExpression();
                String exprString = ((XPATHTransformer) trans).getXPathExpressionAsString();

                if (exprNode == null && exprString == null) {
                   throw new XMLException("Error in generating Transform element:XPath expression not set");
                }

                // When the stored node has content, its xmlns and xmlns:* attributes are copied so
                // that prefixes used in the expression still resolve, and the text of its first
                // child becomes the expression.
                if (exprNode != null && exprNode.getChildNodes().getLength() > 0) {
                    NamedNodeMap nameNodeMap = exprNode.getAttributes();
                    for (int j = 0; j < nameNodeMap.getLength(); j++) {
                        if (nameNodeMap.item(j).getNodeName().equals("xmlns") || nameNodeMap.item(j).getNodeName().startsWith("xmlns:")) {
                            elem.setAttribute(nameNodeMap.item(j).getNodeName(), nameNodeMap.item(j).getNodeValue());
                        }
                    }

                    if (exprNode.getFirstChild() != null) {
                        exprString = exprNode.getFirstChild().getNodeValue();
                        elem.appendChild(document.createTextNode(exprString));
                        ((XPATHTransformer) trans).setXPathExpression(exprString);
                    }
                }
                else {
                    // An expression given only as a string gets a default namespace equal to the
                    // signature namespace.
                    elem.setAttribute("xmlns", namespace);
                    if (exprString != null) {
                        elem.appendChild(document.createTextNode(exprString));
                    }
                }

                ((XPATHTransformer) trans).setXPathExpression(elem);
                // The transformer was just given the new XPath element, so later transformations
                // read the expression from the element placed in this document.
                transformEl.appendChild(elem);
            }

            transformsEl.appendChild(transformEl);
            // Deeper indentation between Transform elements and shallower indentation after the
            // last one keep the closing Transforms tag aligned.
            if (i == transforms.size() - 1) {
                transformsEl.appendChild(document.createTextNode("\n      "));
            }
            else {
                transformsEl.appendChild(document.createTextNode("\n        "));
            }

        }
    }

    /**
     * Helper function. If type is Reference, Object, Manifest or SignatureProperties
     * the type is set based on the standard XML namespace. If the Type contains
     * "#", the part after it holds one of the 4 types and is checked for legality.
     * param referenceEl [in] The reference element
     * param namespace [in] XML namespace
     */
    private void setTypeAttr(Element referenceEl, String namespace) throws XMLException {
        // A bare type is expanded by appending it to the namespace string; a namespace ending in
        // '#' plus "Object" yields that namespace followed by "Object".
        if (referenceType.equals(MANIFEST_TYPE) || referenceType.equals(SIGNATURE_PROPERTY_TYPE) || referenceType.equals(OBJECT_TYPE) || referenceType.equals(REFERENCE_TYPE)) {
            referenceEl.setAttribute("Type", namespace.concat(referenceType));
        }
        else {
            // Any other value must contain '#' and have one of the four names after the first '#'.
            // For example, "abc#Manifest" is written unchanged, while "abc#Foo" or "Foo" throw.
            if (referenceType.indexOf("#") == -1) {
                throw new XMLException("Error in generating reference element:" + "Unknown reference type");
            }
            else {
                String type = referenceType.substring(referenceType.indexOf("#") + 1);
                if (type.equals(MANIFEST_TYPE) || type.equals(SIGNATURE_PROPERTY_TYPE) || type.equals(OBJECT_TYPE) || type.equals(REFERENCE_TYPE)) {
                    referenceEl.setAttribute("Type", referenceType);
                }
                else {
                    throw new XMLException("Error in generating reference element:" + "Unknown reference type");
                }
            }
        }
    }

    /**
     * Verify manifest related to the reference
     * param signature [in] The XMLSignature this reference is belonged to
     * param buf [in] The string buffer the failure reason will be set to, if necessary.
     * return boolean value indicate the validation result.
     */
    public boolean verifyManifest(XMLSignature signature, StringBuffer[] buf) throws XMLException {
        // Without a manifest there is nothing to check, so the result is true.
        if (manifest != null) {
            return manifest.verify(signature, buf);
        }
        return true;
    }

    /**
     * Verify reference
     * param signature [in] The reference is belonged to
     * param buf [in] The string buffer the failure reason will be set to, if necessary.
     * return boolean value indicate the result 
     */
    public boolean verify(XMLSignature signature, StringBuffer buf) throws XMLException {
        byte signatureDigest[];
        if (signature == null) {
            throw new XMLException("Error in verifying reference: signature is null");
        }
        // Both the algorithm and the expected value must be present, which for a parsed reference
        // means a non-empty DigestValue element.
        if (digestMethod == null || digestValue == null) {
            throw new XMLException("Error in verifying reference:DigestMethod/DigestValue not available");
        }

        // Any XMLException from the checks or from computing the digest becomes a false result,
        // with its message appended to buf, instead of a thrown error.
        try {
            Document doc = signature.getDocument();

            if (transforms != null) {
                for (int i = 0; i < transforms.size(); i++) {
                    // signature type 2 is the enveloped signature
                    if (transforms.elementAt(i) instanceof EnvelopedTransformer && signature.getSignatureType() != XMLSignature.ENVELOPED_SIGNATURE) {
                        throw new XMLException("Wrong usage: Signature type is not EnvelopedSignature but" + "containing an EnvelopedTransformer");
                    }
                }
            }

            String sigPrefix = signature.getNamespacePrefix();
            String prefix1 = "";
            if (sigPrefix == null) {
                prefix1 = "";
            }
            else {
                prefix1 = sigPrefix + ":";
            }

            //commentXPointer indicates whether XPointer handler should and should not remove
            // commnets, so get this value from signature.
            commentXPointer = signature.commentXPointer;

            // Passing verifying true keeps the stored digest and the document unchanged; the
            // comment flag is copied from the signature first because makeDigestValue reads
            // commentXPointer.
            signatureDigest = makeDigestValue(doc, true, prefix1, signature.getXMLNamespace());
        }
        catch (XMLException e) {
            if (buf != null) {
                buf.append(e.getMessage());
            }
            return false;
        }

        // A length mismatch fails before the byte loop, so the loop never reads past either array.
        if (signatureDigest.length != digestValue.length) {
            if (buf != null) {
                buf.append("Length of digest value not matched");
            }
            return false;
        }

        // Compares every byte in order and stops at the first difference; for example, expected
        // {1,2,3} against computed {1,2,4} fails at index 2.
        for (int i = 0; i < digestValue.length; i++) {
            if (digestValue[i] != signatureDigest[i]) {
                if (buf != null) {
                    buf.append("Digest value not matched");
                }
                return false;
            }
        }

        // buf receives exactly one result message per call, and passing null skips all messages.
        if (buf != null) {
            buf.append("Reference validation succeeds");
        }
        return true;
    }

    /** 
     * Make digest value for an uri. See the "Manifest Validation" section of XML Signature
     * specification for process details.
     * param doc [in] The document this data object is in
     * param verifying [in]flag it verifying or calculating the digest value
     * param prefix [in] String of the prefix used in the reference element
     * param namespace [in] XML namespace of xml signature specification
     * return the digest value of data specified by the reference URI
     * NOTE: this function is for internal use only, so is protected.
     */
    protected byte[] makeDigestValue(Node doc, boolean verifying, String prefix, String namespace) throws XMLException {
        boolean commentsOfTransform = false;
        NodeList nodeset = null;
        byte buffer[] = new byte[0];
        byte digestValue[];

        // A null URI is rejected, while "" is accepted and means the whole document.
        if (uri == null) {
            throw new XMLException("Error in generating digest value: URI not set");
        }

        // The type is checked before any data is fetched, so an unknown type fails without reading
        // the URI, and a Manifest type lets the manifest process its own references first.
        if (referenceType != null) {
            this.checkReferenceType(doc, prefix, namespace);
        }

        try {
            // Dispatches on the first '#'. At position 0 it marks a same-document reference, later
            // in the string it separates an external URL from a fragment Id, and with no '#' the
            // URI is either the whole document ("") or a resource read as raw bytes.
            int index = uri.indexOf('#');
            if (index != -1) {
                if (index == 0) {
                    /*
                     * If reference type is not set, treats the URI as an ID, otherwise finds data node
                     * with given reference type, then finds the node of ID attribute in that
                     * node, generataes node set from that node
                     */
                    if (uri.startsWith("#xpointer")) {
                        // XPointer URIs produce a node set directly, and commentXPointer decides
                        // whether comments are kept when that set is serialized.
                        nodeset = XPointerHandler.processXPointer(doc, uri);
                        commentsOfTransform = commentXPointer; // indicator whether comments should be removed
                    }
                    else {
                        Node uriNode;
                        // With a type set, the Id is looked for only under elements whose local
                        // name is that type; without one, it is looked for anywhere through
                        // resolveId.
                        if (referenceType != null) {
                            uriNode = getDataObjectByType(doc, referenceType, namespace);
                        }
                        else {
                            uriNode = resolveId(doc, uri.substring(1));
                        }
                        if (uriNode == null) {
                            throw new XMLException("Can't retrieve data by URI: " + uri);
                        }

                        String alo = null;
                        if (transforms != null && !transforms.isEmpty()) {
                            alo = ((Transformer) transforms.elementAt(0)).getTransformAlgorithm();
                        }
                        // If the first transform is a Base64 one, the text of the element's first
                        // child is taken as raw bytes, and the byte path below runs all transforms
                        // over it, including that Base64 one. An element without text leaves
                        // buffer empty and fails the check after the try.
                        if (Transformer.BASE64_LIST[0].equals(alo) || Transformer.BASE64_LIST[1].equals(alo)) {
                            Node text = uriNode.getFirstChild();
                            if (text != null && text.getNodeValue() != null) {
                                buffer = text.getNodeValue().getBytes();
                            }
                        }
                        else {
                            nodeset = XPATHTransformer.toNodeset(uriNode, null, false);
                        }

                    }
                }
                else {
                    // The text before '#' is opened as a URL and parsed as XML, and the Id after
                    // '#' is resolved in that parsed document; the stream is closed when the block
                    // ends.
                    URL url = new URL(uri.substring(0, index));
                    try (InputStream input = url.openStream()) {
                        Document inputFile = ParserHandler.parseXML(new InputSource(input));
                        Node ref = resolveId(inputFile, uri.substring(index + 1));
                        if (ref == null) {
                            throw new XMLException("Can't retrieve data by URI: " + uri);
                        }
                        nodeset = XPATHTransformer.toNodeset(ref, null, true);
                    }
                }
            }
            else if (uri.length() == 0) {
                // An empty URI selects the whole document passed in.
                nodeset = XPATHTransformer.toNodeset(doc, null, false);
            }
            else {
                // Anything else without '#' is read as bytes, either from a URL or from a file
                // under the working directory.
                buffer = Reference.readURI(uri);
            }
        }
        catch (XMLException e) {
            // Failures while locating data are rewrapped with the URI in the message.
            throw new XMLException("Error in retrieving data by URI: " + uri + ".", e);
        }
        catch (IOException e) {
            throw new XMLException("Error in retrieving data by URI: " + uri + ".", e);
        }

        // Having no bytes and no node set means nothing was found, for example an empty file, or
        // an element with no text under a Base64 transform.
        if (buffer.length == 0 && nodeset == null) {
            throw new XMLException("Can't retrieve data by URI: " + this.uri);
        }

        // apply transforms
        if (nodeset == null) {
            // On the byte path, each transform's output feeds the next in list order; with no
            // transforms, the raw bytes are hashed.
            if (transforms != null && !transforms.isEmpty()) {
                for (int i = 0; i < transforms.size(); i++) {
                    byte temp[] = ((Transformer) transforms.elementAt(i)).performTransformation(buffer, 0, buffer.length);
                    buffer = new byte[temp.length];
                    System.arraycopy(temp, 0, buffer, 0, temp.length);
                }
            }

            digestValue = this.digest(buffer);
        }
        else {
            // On the node-set path, each transform gets the previous output; a comment-keeping
            // canonicalization anywhere in the list turns comments on for the final serialization.
            if (transforms != null && !transforms.isEmpty()) {
                for (int i = 0; i < transforms.size(); i++) {
                    Transformer trans = (Transformer) transforms.elementAt(i);
                    boolean isWithComment = false;
                    for (int j = 0; j < Transformer.C14N_WITH_COMMENTS_LIST.length; j++) {
                        if (trans.getTransformAlgorithm().equals(Transformer.C14N_WITH_COMMENTS_LIST[j])) {
                            isWithComment = true;
                            break;
                        }
                    }

                    if (isWithComment) {
                        commentsOfTransform = true;
                    }

                    NodeList temp = trans.performTransformation(nodeset);

                    // convert to NodeListImpl for later processing
                    nodeset = new NodeListImpl();
                    // A null result from a transform becomes an empty list, so the next transform
                    // and the serializer always receive a list.
                    if (temp != null) {
                        for (int j = 0; j < temp.getLength(); j++) {
                            ((NodeListImpl) nodeset).add(temp.item(j));
                        }
                    }
                }
            }

            // The final node set is serialized to bytes, with the comment flag set by an XPointer
            // URI or a comment-keeping canonicalization, and then hashed.
            digestValue = this.digest(ParserHandler.nodeToByteArray(nodeset, true, commentsOfTransform, null));
        }

        // When signing, the new digest is stored and written into the Reference element, which
        // must already be held in referenceNode.
        if (!verifying) {
            this.digestValue = digestValue;
            setDigestValueContent(prefix, namespace);
        }

        return digestValue;
    }

    /**
     * Helper function to check the validation of referenceType and manifest.
     * param doc[in] The data object of the given referenceType
     * param prefix[in] The prefix of the dsig elements
     * param namespace[in] The name space the signature block
     */
    private void checkReferenceType(Node doc, String prefix, String namespace) throws XMLException {
        String rtype = null;

        // Only the part after the first '#' is checked, so "abc#Object" is checked as "Object".
        if (referenceType.indexOf("#") != -1) {
            rtype = referenceType.substring(referenceType.indexOf("#") + 1);
        }
        else {
            rtype = referenceType;
        }

        if (!rtype.equals(SIGNATURE_PROPERTY_TYPE) && !rtype.equals(MANIFEST_TYPE) && !rtype.equals(OBJECT_TYPE) && !rtype.equals(REFERENCE_TYPE)) {
            throw new XMLException("Error: Unknown reference type: " + referenceType);
        }

        // A Manifest type with no manifest object is accepted without further work.
        if (rtype.equals(MANIFEST_TYPE) && manifest != null) {
            manifest.processReferences(doc, prefix, namespace);
        }
    }

    /**
     * Helper method. Set digest value into document. Does this under two cases:
     * 1) If there's no digestValue child for current reference, creates one and
     * sets digest value.
     * 2) Updates original digest value.
     * param prefix[in] The prefix of the dsig elements
     * param namespace [in] XML namespace of xml signature specification
     */
    private void setDigestValueContent(String prefix, String namespace) throws XMLException {
        Node dvNode;
        // Encoded once; this text replaces whatever the element held.
        byte b64Buf[] = Base64Transformer.encodeBase64(digestValue, 0, digestValue.length);

        // Searches the descendants of the reference element for DigestValue in the namespace and
        // uses the first match.
        NodeList digestvalues = ((Element) referenceNode).getElementsByTagNameNS(namespace, "DigestValue");

        //Create DigestValue element, if there is none in this reference
        if (digestvalues.getLength() == 0) {
            // If none exists, a new one is appended as the last child, named with the caller's
            // prefix, which must already end in ':' as in "ds:".
            dvNode = referenceNode.getOwnerDocument().createElementNS(namespace, prefix + "DigestValue");
            referenceNode.appendChild(dvNode);
        }
        else {
            dvNode = digestvalues.item(0);
        }

        // All existing children are removed so that the element ends up with exactly one text node
        // holding the Base64 digest.
        while (dvNode.hasChildNodes()) {
            dvNode.removeChild(dvNode.getFirstChild());
        }

        // Set DigestValue value of this reference
        dvNode.appendChild(referenceNode.getOwnerDocument().createTextNode(new String(b64Buf, 0, b64Buf.length)));

    }

    /**
     * Helper function. Gets data object annoucned by reference type and referenced by reference URI
     * param doc[in] The document the data object is in
     * param rtype[in] The reference type, should be one of the following formats:
     * 1) Manifest
     * 2) SignatureProperties
     * 3) Object
     * 4) #Manifest
     * 5) #SignatureProperties
     * 6) #Object
     * 7) URI of any other 
     * param namespace [in] XML namespace of xml signature specification
     * return the node which the reference URI refers to 
     */
    private Node getDataObjectByType(Node doc, String rtype, String namespace) throws XMLException {
        if (doc == null) {
            throw new XMLException("Can't generate digest value on data object: data is null");
        }

        NodeList refType;
        String lname;
        //Find ID attribute. Currently, must be local element, i.e. in the same document

        if (rtype.indexOf("#") == -1) {
            // Without '#', the field referenceType is used, which equals rtype in the only caller,
            // makeDigestValue.
            lname = referenceType;
        }
        else {
            lname = rtype.substring(rtype.indexOf("#") + 1);
        }

        // Only document and element nodes can be searched; any other node type gives null, which
        // makeDigestValue reports as an unresolvable URI.
        if (doc.getNodeType() == Node.DOCUMENT_NODE) {
            refType = ((Document) doc).getElementsByTagNameNS(namespace, lname);
        }
        else if (doc.getNodeType() == Node.ELEMENT_NODE) {
            refType = ((Element) doc).getElementsByTagNameNS(namespace, lname);
        }
        else {
            return null;
        }

        // The first element of the given type for which resolveId finds a match wins; the leading
        // '#' of the URI is dropped, so "#o1" looks for id "o1".
        for (int i = 0; i < refType.getLength(); i++) {
            Element dataObject = resolveId(refType.item(i), this.uri.substring(1));
            if (dataObject != null) {
                return dataObject;
            }
        }

        return null;
    }

    /**
     * Read URI and get the content
     * param uri[in] The URI to be read
     * return The content of the given URI 
     */
    protected static byte[] readURI(String uri) throws XMLException {
        InputStream input;
        byte buffer[] = new byte[0];
        byte bytesRead[];
        int inlength;

        // A string that parses as a URL is opened directly; otherwise it is treated as a path
        // relative to the working directory.
        try {
            input = (new URL(uri)).openStream();
        }
        catch (MalformedURLException e) {

            // The name is joined to user.dir, normalized, and must still start with user.dir, so a
            // name such as "../x.xml" that normalizes into the parent directory is rejected before
            // any file is opened.
            String resolvedName = System.getProperty("user.dir").concat(System.getProperty("file.separator")).concat(uri);
            if (!Paths.get(resolvedName).normalize().startsWith(System.getProperty("user.dir"))) {
                throw new XMLException("Error in reading " + uri + ": not inside " + System.getProperty("user.dir") + ".");
            }
            try {
                input = new FileInputStream(resolvedName);
            }
            catch (IOException ioException) {
                throw new XMLException("Error in reading " + uri + ".", ioException);
            }
        }
        catch (IOException e) {
            throw new XMLException("Error in reading " + uri + ".", e);
        }

        try (InputStream stream = input) {
            // Each pass allocates available() plus one bytes, so a read still happens when
            // available reports 0, and the loop stops when read returns -1. For example, with 10
            // bytes waiting, an 11-byte array receives 10 and buffer grows from 0 to 10; the next
            // pass reads into a 1-byte array, gets -1 and exits.
            while ((inlength = input.available()) >= 0) {
                bytesRead = new byte[inlength + 1];
                inlength = input.read(bytesRead);
                if (inlength < 0) {
                    break;
                }
                // Grows buffer by copying the old content and appending the new bytes, so the
                // result is the whole stream in order.
                byte temp[];
                temp = new byte[buffer.length];
                System.arraycopy(buffer, 0, temp, 0, buffer.length);
                buffer = new byte[inlength + temp.length];
                System.arraycopy(temp, 0, buffer, 0, temp.length);
                System.arraycopy(bytesRead, 0, buffer, temp.length, inlength);
            }
        }
        catch (IOException e) {
            throw new XMLException("Error in reading URI " + uri + ".", e);
        }

        return buffer;
    }

    /**
     * Helper function to generate digest value
     * param buffer[in] The input buffer to generate digest value
     * return The digest value 
     */
    private byte[] digest(byte buffer[]) throws XMLException {
        // The method name must equal one of the XMLSignature.SUPPORTED_DIGEST_ALGORITHMS entries;
        // otherwise the loop ends and the unsupported-method error is thrown.
        if (digestMethod == null) {
            throw new XMLException("Error in generating digest value: DigestMethod not set");
        }

        byte digestValue[];
        for (int i = 0; i < XMLSignature.SUPPORTED_DIGEST_ALGORITHMS.length; i++) {
            if (digestMethod.equals(XMLSignature.SUPPORTED_DIGEST_ALGORITHMS[i])) {
                try {
                    // A new digest object, requested by the name "SHA1" with "Java/Native", is
                    // created for each call, initialized, fed the whole buffer once, and finalized
                    // into an array sized by getDigestSize.
                    JSAFE_MessageDigest md = JSAFE_MessageDigest.getInstance("SHA1", "Java/Native");

                    md.digestInit();

                    digestValue = new byte[md.getDigestSize()];

                    md.digestUpdate(buffer, 0, buffer.length);
                    md.digestFinal(digestValue, 0);
                    return digestValue;
                }
                catch (JSAFE_Exception e) {
                    throw new XMLException("Error in generating digest value.", e);
                }
            }
        }

        throw new XMLException("Not supported digest method: " + digestMethod);

    }

    /**
     * Helper function. Finds Id the node
     * param doc [in] The top document node of the XML signature
     * param nodeId[in] The value of ID attribute to match
     * return the referenced node
     */
    public static Element resolveId(Node doc, String nodeId) throws XMLException {
        String findID = "//*";
        NodeIterator nl;
        try {

            // create a new xpc for every xpath execution
            XPathContext xpc = new XPathContext();

            // The prefix resolver is built on doc itself, and a new XPathContext for each call
            // keeps no state between lookups.
            PrefixResolverDefault prd = new PrefixResolverDefault(doc);
            XPath xpath = new XPath(findID, null, prd, XPath.SELECT);

            XObject xObj = xpath.execute(xpc, doc, prd);

            nl = xObj.nodeset();
        }
        catch (TransformerException e) {
            throw new XMLException("Internal Error.", e);
        }

        // A missing node set means nothing can match, so null is returned just as for no match.
        if (nl == null) {
            return null;
        }

        Element node;

        // Returns the first element in iteration order that has an attribute named "id" ignoring
        // case ("Id", "ID" and "id" all match) whose value equals nodeId exactly; no match gives
        // null.
        while ((node = (Element) nl.nextNode()) != null) {

            NamedNodeMap attr = node.getAttributes();
            for (int j = 0; j < attr.getLength(); j++) {
                if (attr.item(j).getNodeName() != null && attr.item(j).getNodeName().equalsIgnoreCase("id")) {

                    if (attr.item(j).getNodeValue() != null && attr.item(j).getNodeValue().equals(nodeId)) {
                        return node;
                    }

                }
            }
        }

        return null;

    }
}
