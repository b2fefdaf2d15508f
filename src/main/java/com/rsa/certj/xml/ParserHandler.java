/*
 * Parses signed XML into XMLSignature objects and serializes them back to bytes, with helpers for
 * DOM-to-byte conversion and hex or decimal byte-string conversions. Reading takes a URL, file or
 * stream, wraps it as an InputSource and calls parseXML. It then collects the supported Signature
 * elements and fills each XMLSignature through parseSignedInfo, the Object and KeyInfo scans and
 * checkSignatureType. Writing picks the target document by signature type, builds the Signature
 * element with generateSignatureElement and generateKeyInfo if needed, and serializes with
 * getStringValue. The public static fields are global settings read on every call, so changing
 * them affects all later reads and writes.
 */
package com.rsa.certj.xml;

import com.rsa.certj.xml.dsig.Reference;
import com.rsa.certj.xml.dsig.XMLSignature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class is used to parse/write a signed XML document.
 * 
 */

final public class ParserHandler {
	/**
	 * Output encoding used when writing documents
	 */
	static public String printwriterEncoding   = "UTF-8";

	/**
	 * The template ID, it can be set by user
	 */
	static public String templateID   = null;

	/**
	 * The system ID, it can be set by user
	 */
	static public String systemID   = null;

	/**
	 * The public ID, it can be set by user
	 */
	static public String publicID   = null;

	/**
	 * Location of xmldsig DTD file
	 */
	public static String dtdLocation = "file:///C:/xmldsig-core-schema.dtd";
	/**
	 * Validation mode
	 */
	public static boolean setValidation = false;
	/**
	 * Namespace aware mode
	 */
	public static boolean setNameSpaces = true;

	/**
	 * All members are static, so instances are never needed.
	 */
	private ParserHandler(){}

	/**
	 * Reads a signed XML document from a URL or, if it is not a valid URL, from a file.
	 * 
	 * @return an XMLSignature[] that contains the parsed information.
	 * @exception com.rsa.certj.xml.XMLException
	 */
	public static XMLSignature[] read(String url_string) throws XMLException {
		// Null is rejected before any URL or file handling.
		if (url_string == null)
			throw new XMLException("Can't read a null file");

		InputStream inputStream = null;
		// The string is first tried as a URL; only a MalformedURLException falls back to treating
		// it as a file path, so an IOException from a well-formed URL does not retry as a file.
		try {
			URL url = new URL(url_string);
			inputStream = url.openStream();
		} catch (MalformedURLException mue) {
			try {
				inputStream = new FileInputStream(url_string);
			} catch (IOException ioe) {
				// Both the URL failure and the file failure messages are kept, since either
				// interpretation may have been intended.
				throw new XMLException("Can't read file: " + mue.getMessage() + "\n"
						                       + " or " + ioe.getMessage());
			}
		} catch (IOException ioe) {
			throw new XMLException("Can't read file.", ioe);
		}
		// The stream is closed only after parsing completes; a failure while closing is reported
		// as an XMLException even though parsing succeeded.
		try (InputStream in = inputStream) {
			return read(new InputSource(in));
		} catch (IOException ioe) {
			throw new XMLException("Can't close file.", ioe);
		}
	}

	/**
	 * Reads a signed XML document from a file.
	 * 
	 * @return an XMLSignature[] that contains the parsed information.
	 * @exception com.rsa.certj.xml.XMLException
	 */
	public static XMLSignature[] read(File file) throws XMLException {
		if (file == null)
			throw new XMLException ("Error in reading XML document: " +
			                        "File object is null");

		// try-with-resources closes the file after read(InputStream) returns or throws; only
		// IOExceptions from opening or closing are wrapped here.
		try (FileInputStream inputStream = new FileInputStream(file)) {
			return read(inputStream);
		} catch (IOException ioe) {
			throw new XMLException("Can't read file.", ioe);
		}
	}

	/**
	 * Reads a signed XML document from an InputStream.
	 * 
	 * @return An XMLSignature[] that contains the parsed information.
	 * @param inputStream Source InputStream
	 * @exception com.rsa.certj.xml.XMLException
	 */
	public static XMLSignature[] read(InputStream inputStream)
			throws XMLException {
		if (inputStream == null)
			throw new XMLException("inputStream is null");

		return read(new InputSource(inputStream));
	}

	/**
	 * Decodes all <code>Signature</code> elements and returns the <code>XMLSignature</code>
	 * objects.
	 * 
	 * @param source Source InputSource
	 * @return An XMLSignature[] that contains the parsed information.
	 * @exception com.rsa.certj.xml.XMLException
	 */

	static XMLSignature[] read(InputSource source) throws XMLException {
		if (source == null)
			throw new XMLException("Can't read the file: file is null");

		// The static publicID and systemID overwrite whatever the caller set on the source, for
		// every read.
		if (publicID != null)
			source.setPublicId(publicID);
		if (systemID != null)
			source.setSystemId(systemID);

		// initialize the document
		Document signedDocument = parseXML(source);
		// select root
		NodeList sigNodes = signedDocument.getElementsByTagNameNS("*", "Signature");
		// The wildcard namespace finds Signature elements in any namespace; an empty result means
		// no signature was found at all, as distinct from the unsupported-namespace case below.
		if (sigNodes.getLength() == 0) {
			throw new XMLException("This document does not contain XML signature.");
		}
		// filter out not supported signatures
		NodeListImpl signatures = new NodeListImpl();
		for (int sigCnt = 0; sigCnt < sigNodes.getLength(); sigCnt ++){
			Element node = (Element) sigNodes.item (sigCnt);
			// check if signature is in supported namespace
			String namespace = node.getNamespaceURI();
			// Only the first two entries of SUPPORTED_XML_NAMESPACES are checked; a Signature in
			// any other namespace is dropped silently unless every one is dropped.
			if ((XMLSignature.SUPPORTED_XML_NAMESPACES[0].equals(namespace)) ||
			    (XMLSignature.SUPPORTED_XML_NAMESPACES[1].equals(namespace))){
				// this is supported namespace
				signatures.add(node);
			}
		}
		if (signatures.getLength() == 0){
			throw new XMLException("Unsupported namespace.");
		}
		
		// fill out XML signature structures
		XMLSignature result[] = new XMLSignature[signatures.getLength()];
		for (int sigCnt = 0; sigCnt < signatures.getLength(); sigCnt ++){
			// Each XMLSignature shares the same parsed Document, so changes made through one are
			// visible to the others.
			result[sigCnt] = new XMLSignature();
			result[sigCnt].setDocument(signedDocument);

			// obtain signature element
			Element signatureElement = (Element) signatures.item(sigCnt);
			result[sigCnt].setSignatureElement(signatureElement);

			// A prefix is recorded only when present, so a default-namespace Signature leaves the
			// XMLSignature prefix unchanged, and later writes omit it.
			String prefix = signatureElement.getPrefix();

			if (prefix != null) {
				result[sigCnt].setNamespacePrefix(prefix);
			}

			result[sigCnt].setXMLNamespace(signatureElement.getNamespaceURI());
			
			if (signatureElement.hasAttribute ("Id")) {
				result[sigCnt].setSignatureID(signatureElement.getAttribute ("Id"));
			}

			// parse SignedInfo element
			parseSignedInfo(result[sigCnt], signatureElement);

			// Objects are looked up in the signature's own namespace; because a supported
			// namespace was matched above, this value is non-null for the equals call below.
			String namespace = result[sigCnt].getXMLNamespace();
			NodeList objList = signatureElement.getElementsByTagNameNS(namespace, "Object");
			// add all objects (even allowed zero) to avoid data lost
			for (int objCnt = 0; objCnt < objList.getLength(); objCnt ++){
				result[sigCnt].addXMLObject ((Element) objList.item(objCnt));
			}
			// in case that prefix was used
			objList = signatureElement.getElementsByTagName("dsig:Object");
			for (int prefCnt = 0; prefCnt < objList.getLength(); prefCnt ++){
				if (!namespace.equals(objList.item(prefCnt).getNamespaceURI()))
					result[sigCnt].addXMLObject ((Element) objList.item(prefCnt));
			}

			NodeList keyInfoList = signatureElement.getElementsByTagNameNS(namespace,"KeyInfo");
			// Only the first KeyInfo found below the Signature element is used.
			if (keyInfoList.getLength() > 0) {
				// one KeyInfo object per element child of the KeyInfo element
				NodeList keyInfoChildNodes = keyInfoList.item(0).getChildNodes();
				// Element children are counted first so the array has exactly one slot per element
				// child; text and comment nodes between them are skipped.
				int keyInfoChildCount = 0;
				for (int tmpCnt = 0; tmpCnt < keyInfoChildNodes.getLength(); tmpCnt ++){
					if (keyInfoChildNodes.item(tmpCnt).getNodeType() == Node.ELEMENT_NODE){
						keyInfoChildCount ++;
					}
				}
				KeyInfo keyInfos[] = new KeyInfo[keyInfoChildCount];
				for (int keyInfoCnt = 0, tmpCnt = 0; tmpCnt < keyInfoChildNodes.getLength(); tmpCnt ++){
					if (keyInfoChildNodes.item(tmpCnt).getNodeType() == Node.ELEMENT_NODE){
						// The KeyInfo subclass is chosen from the child's node name, then parsed
						// in the signature's namespace.
						keyInfos[keyInfoCnt] = KeyInfo.getInstance(keyInfoChildNodes.item(tmpCnt).getNodeName());
						keyInfos[keyInfoCnt].parseKeyInfo((Element)keyInfoChildNodes.item(tmpCnt), namespace);
						keyInfoCnt ++; 
					}
				}
				result[sigCnt].setKeyInfos (keyInfos);
			}
			// The type is computed after references are parsed because checkSignatureType inspects
			// their transforms.
			result[sigCnt].setSignatureType (checkSignatureType (result[sigCnt]));
		}
		return result;
	}

	/**
	 * Builds a DOM Document using the static validation and namespace flags, which are read on
	 * each call; the namespace-based lookups in read depend on namespace awareness being on.
	 */
	public static Document parseXML(InputSource source) throws XMLException {
		Document signedDocument;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			dbf.setValidating(setValidation);
			dbf.setNamespaceAware(setNameSpaces);
			// do not resolve external general or parameter entities
			try {
				// Each hardening feature is set in its own try so that a parser lacking one
				// feature still gets the others and parsing continues.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (ParserConfigurationException unsupported) {
				// parser does not support the feature
			}
			try {
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException unsupported) {
				// parser does not support the feature
			}
			// limit entity expansion
			try {
				dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			} catch (ParserConfigurationException unsupported) {
				// parser does not support the feature
			}
			dbf.setXIncludeAware(false);

			DocumentBuilder builder = dbf.newDocumentBuilder();
			// Warnings and recoverable errors, including validation errors when validating is on,
			// are ignored so they do not stop parsing; only fatal errors are rethrown and end up
			// as an XMLException.
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException spe) {
				}

				public void error(SAXParseException spe) {
				}

				public void fatalError(SAXParseException spe) throws SAXException {
					throw spe;
				}
			});

			signedDocument = builder.parse(source);

		} catch (FactoryConfigurationError pce) {
			throw new XMLException("Error in parser factory: " + pce.getMessage());
		} catch (ParserConfigurationException pce) {
			throw new XMLException("Error configuring parser.", pce);
		} catch (SAXException se) {
			throw new XMLException("Error in parsing.", se);
		} catch (IOException ioe) {
			throw new XMLException("Error in reading.", ioe);
		}
		return signedDocument;
	}

	/**
	 * Fills signature with SignedInfo, canonicalization and signature methods, optional HMAC
	 * output length, references and signature value, reading them from signature_elem in the
	 * namespace already stored on the signature. The namespace must be set first, and null
	 * arguments return without changes.
	 */
	public static void parseSignedInfo(XMLSignature signature, Element signature_elem) throws XMLException {

		if (signature == null || signature_elem == null) {
			return;
		}
		String namespace = signature.getXMLNamespace();
		// ****** handle SignedInfo -- CANONICALIZATION and SIGNATUREMETHOD
		NodeList signedInfoNodes = signature_elem.getElementsByTagNameNS(namespace, "SignedInfo");
		if (signedInfoNodes.getLength() == 0) {
			throw new XMLException("Error in reading XML signature document: " + "SignedInfo not available");
		}
		int signedInfoCnt = 0;
		// The SignedInfo must be a direct child of signature_elem; a SignedInfo deeper down, such
		// as inside an Object, is not accepted.
		for (; signedInfoCnt < signedInfoNodes.getLength(); signedInfoCnt ++ ){
			if (signedInfoNodes.item(signedInfoCnt).getParentNode() == signature_elem) {
				signature.setSignedInfo(signedInfoNodes.item(signedInfoCnt));
				break;
			}
		}
		// Reaching the end of the loop without a break means no SignedInfo was a direct child,
		// which is treated the same as having none.
		if (signedInfoCnt == signedInfoNodes.getLength()) {
			throw new XMLException("Error in reading XML signature document: " + "SignedInfo not available");
		}

		// ****** check canonicalization method
		NodeList canonNodes = signature_elem.getElementsByTagNameNS(namespace, "CanonicalizationMethod");
		if (canonNodes.getLength() == 0) {
			throw new XMLException("Error in reading XML Signature document: Canonicalization method missed");
		}
		// The first CanonicalizationMethod in document order is used, and its Algorithm attribute
		// is required.
		Node canonNode = canonNodes.item(0);
		if (!((Element)canonNode).hasAttribute("Algorithm"))
		{
			throw new XMLException("Error in reading XML Signature document: Canonicalization algorithm missed");
		}
		String canonicalizationAlgorithm = ((Element)canonNode).getAttribute("Algorithm");
		signature.setCanonicalizationMethod(canonicalizationAlgorithm);
		NodeList signatureMethodNodes = signature_elem.getElementsByTagNameNS(namespace, "SignatureMethod");
		if (signatureMethodNodes.getLength() == 0) {
			throw new XMLException("Error in reading XML signature document: " + "SignatureMethod not available");
		}
		Element signatureMethodNode = (Element)(signatureMethodNodes.item(0));
		// getAttribute returns an empty string when the attribute is absent, so the length check
		// covers both a missing and an empty Algorithm.
		String signatureMethod = signatureMethodNode.getAttribute("Algorithm");
	        if (signatureMethod.length() == 0) {
			throw new XMLException("Error in reading XML signature document: " + "SignaureMethod value not available");
	        }
	        // HMACOutputLength is read only for MAC algorithms; for other methods any such child
	        // is ignored.
	        for (int macCnt = 0; macCnt < XMLSignature.SUPPORTED_MAC_ALGORITHMS.length; macCnt ++){
	        	if (signatureMethod.equals(XMLSignature.SUPPORTED_MAC_ALGORITHMS[macCnt])){
	        		NodeList hmacLenNode = signatureMethodNode.getElementsByTagNameNS(namespace, "HMACOutputLength");
	        		if (hmacLenNode.getLength() > 0){
	        			try {
	        				// The text is trimmed before parsing, so surrounding whitespace such
	        				// as " 160 " is accepted; non-numeric text raises XMLException.
	        				signature.setHMACOutputLen(Integer.parseInt(hmacLenNode.item(0).getTextContent().trim()));
	        			} catch (NumberFormatException nfe) {
	        				throw new XMLException("Error in reading XML signature document: HMACOutputLength value not valid", nfe);
	        			}
	        		}
	        		break;
	        	}
	        }
		signature.setSignatureMethod(signatureMethod);
		NodeList referenceNodes = signature_elem.getElementsByTagNameNS(namespace, "Reference");
		if (referenceNodes.getLength() > 0) {
			// Only the top-level Reference set is kept, so References nested deeper under the
			// signature, such as in a Manifest inside an Object, are not added to the signature's
			// reference list.
			NodeList topNodes = getTopReferenceNodes (referenceNodes);
			Reference[] refs = new Reference[topNodes.getLength()];
			for (int refCnt = 0; refCnt < topNodes.getLength(); refCnt ++) {
				refs[refCnt] = new Reference();
				refs[refCnt].parseReference((Element) topNodes.item(refCnt), namespace);
			}
			signature.setReferences(refs);
		} else {
			throw new XMLException("Error in reading XML signature document: Reference not present");
		}
		NodeList signatureValueNodes = signature_elem.getElementsByTagNameNS(namespace, "SignatureValue");
		if (signatureValueNodes.getLength() == 0) {
			throw new XMLException("Error in reading XML signature document: Signature value not available");
		}
                NodeList signatureValueCNode  = signatureValueNodes.item(0).getChildNodes();
                // A SignatureValue with no child nodes leaves the signature value unset without
                // error, which suits templates with an empty value.
                if(signatureValueCNode.getLength() > 0) {
                    // Only the first child node is decoded, so the Base64 text is expected as a
                    // single text node.
                    String signatureValue =  signatureValueCNode.item(0).getNodeValue();
                    byte[] val =  Base64Transformer.decodeBase64Data(signatureValue.getBytes(),
			                          0, signatureValue.getBytes().length);
                    signature.setSignatureValue(val);
	            // For example an HMACOutputLength of 160 bits gives 20 bytes, and a decoded value
	            // of any other length is rejected; a length below 8 bits gives 0 and skips the
	            // check.
	            int byteLen = signature.getHMACOutputLen() / 8;
	            if (byteLen != 0 && val.length != byteLen){
	            	throw new XMLException("Error in reading XML signature document: Signature Value does not match HMACOutputLength");
	            }
                }
	}

	/**
	 * Used to detect signature type.
	 */
	public static int checkSignatureType (XMLSignature signature) {

		// Returns ENVELOPED_SIGNATURE if any transform on any reference matches an entry of
		// ENVELOPED_SIGNATURE_LIST. Otherwise it returns DETACHED_SIGNATURE when the Signature
		// element has no following sibling node, and ENVELOPING_SIGNATURE when it does. References
		// must already be set.
		Reference refs[] = signature.getReferences();

		for (int refCnt = 0; refCnt < refs.length; refCnt ++) {
			Transformer transformer [] = refs[refCnt].getTransforms();
			// References without transforms are skipped rather than treated as an error.
			if (transformer != null) {
				for (int trCnt = 0; trCnt < transformer.length; trCnt ++ ) {
					for (int envelopedCnt = 0; envelopedCnt < Transformer.ENVELOPED_SIGNATURE_LIST.length; envelopedCnt ++)
						if (transformer[trCnt].getTransformAlgorithm().equals(Transformer.ENVELOPED_SIGNATURE_LIST[envelopedCnt]))
							return XMLSignature.ENVELOPED_SIGNATURE;
				}
			}
		}
		// Any next sibling counts, including a whitespace text node.
		if (signature.getSignatureElement().getNextSibling ()      == null) {
			return XMLSignature.DETACHED_SIGNATURE;
		}
		else {
			return XMLSignature.ENVELOPING_SIGNATURE;
		}
	}

	public static void write(String path, XMLSignature signature)throws XMLException {
		if (path == null)
			throw new XMLException("Can't write signatures out: signedDocument is null");

		// try-with-resources closes the file after writing; open, write and close failures are all
		// wrapped as XMLException.
		try (FileOutputStream outputStream = new FileOutputStream(path)) {
			write(outputStream, signature);
		} catch (IOException ioe) {
			throw new XMLException("Can't write the XMLSignatures out", ioe);
		}
	}

	/**
	 * Writes the signed document out to a file.
	 */

	public static void write(File file, XMLSignature signature)throws XMLException {
		if (file == null)
			throw new XMLException("Can't write signatures out: signedDocument is null");

		try (FileOutputStream fos = new FileOutputStream(file)) {
			write(fos, signature);
		} catch (IOException ioe) {
			throw new XMLException("Can't write the signatures out: ", ioe);
		}
	}

	/**
	 * Chooses the document to write from the signature type and serializes the whole document, not
	 * just the Signature element. For enveloped and enveloping types the Signature element is
	 * generated once and stored on the signature, so later writes reuse it.
	 */
	public static void write(OutputStream output_stream, XMLSignature signature)throws XMLException {
		Document doc;
		Element signatureElement;

		if (output_stream == null)
			throw new XMLException("Can't write signatures out: outputStream is null");
		if (signature == null)
			throw new XMLException("Can't write signatures out: XMLSignature object is null");

		try {
			// The mask removes any extra flag bits stored in the type so only the base type
			// selects the case.
			switch(signature.getSignatureType() & XMLSignature.SIGNATURE_MASK){
			case XMLSignature.ENVELOPED_SIGNATURE:
				// create signature Element and append it to the document element
				doc = signature.getDocument();
				signatureElement = signature.getSignatureElement();
				if (signatureElement == null){
					signatureElement = generateSignatureElement(signature, doc);
					signature.setSignatureElement(signatureElement);
				}
				// The element is appended to the root unless a template is in use and foundET is
				// also set; otherwise, each write appends the stored element again, and
				// appendChild moves a node that is already in place to the end of the root.
				if (!signature.useTemplate || !signature.foundET) {
					doc.getDocumentElement().appendChild(signatureElement);
				}
				break;
			case XMLSignature.DETACHED_SIGNATURE:
				// A detached signature writes the document that owns the existing Signature
				// element, so that element must already be set.
				doc = signature.getSignatureElement().getOwnerDocument();
				break;
			case XMLSignature.ENVELOPING_SIGNATURE:
				// create signature Element if not yet present
				doc = signature.getDocument();
				signatureElement = signature.getSignatureElement();
				// For enveloping signatures the generated element is not attached anywhere here;
				// what gets written is whatever getDocument holds.
				if (signatureElement == null){
					signatureElement = generateSignatureElement(signature, doc);
					signature.setSignatureElement(signatureElement);
				}
				break;
			default:
				throw new XMLException("Unknown signature type");
			}
                        // Serialization goes through getStringValue, so the output has sorted
                        // attributes, self-closing empty elements and the XML declaration and
                        // DOCTYPE from the static settings.
                        StringBuffer s = new StringBuffer();
                        getStringValue(doc, s);                                       
			// printwriterEncoding is used both here and in the XML declaration, so the declared
			// encoding matches the bytes written.
			output_stream.write(s.toString().getBytes(printwriterEncoding));
		} catch (IOException ioe) {
			throw new XMLException("Can't write the signedDocument out: ", ioe);
		}
	}

	/**
	 * Builds a new Signature element in inputDocument from the signature's settings, adding
	 * whitespace text nodes for indentation. Every failure, including this method's own
	 * XMLExceptions, is wrapped in a new XMLException.
	 */
	public static Element generateSignatureElement(XMLSignature signature, Document inputDocument) throws XMLException{
		Element signatureElement, signedInfoElement, signatureValueElement, keyInfoElement;
	
		try {
		
		if (signature.getSignatureMethod() == null)
			throw new XMLException("Signature method not set");
		String prefix = signature.getNamespacePrefix();
		String attName = "";
		String attName2 = "";
		// For example a prefix "ds" gives element names like "ds:Signature" and the declaration
		// attribute "xmlns:ds"; no prefix gives "Signature" and a default "xmlns" declaration.
		if (prefix == null) {
			attName = "";
			attName2 = "";
		}
		else {
			attName = prefix + ":";
			attName2 = ":" + prefix;
		}
		String namespace = signature.getXMLNamespace();

		signatureElement = inputDocument.createElementNS(signature.getXMLNamespace(),attName + "Signature");
		// The namespace declaration is set as an explicit attribute so getStringValue, which
		// writes only attributes, emits it.
		signatureElement.setAttribute("xmlns"+attName2,namespace);
		if (signature.getSignatureID() != null)
			signatureElement.setAttribute("Id", signature.getSignatureID());
	   
		// create SignedInfo element
		signatureElement.appendChild(inputDocument.createTextNode("\n  "));
                signedInfoElement = inputDocument.createElementNS (signature.getXMLNamespace(),attName + "SignedInfo");
		signatureElement.appendChild(signedInfoElement);
		signedInfoElement.appendChild(inputDocument.createTextNode("\n    "));
		// canonicalization method
		 if (signature.getCanonicalizationMethod() == null)
		 throw new XMLException("Canonicalization method not set");
		Element aChild = inputDocument.createElementNS(signature.getXMLNamespace(),attName + "CanonicalizationMethod");
		aChild.setAttribute("Algorithm",signature.getCanonicalizationMethod());
		signedInfoElement.appendChild(aChild);
		signedInfoElement.appendChild(inputDocument.createTextNode("\n    "));
		// signature method
		 aChild = inputDocument.createElementNS(signature.getXMLNamespace(),attName + "SignatureMethod");
		 aChild.setAttribute("Algorithm",signature.getSignatureMethod());		 
		 // An HMACOutputLength child is written only for MAC algorithms with a nonzero stored
		 // length, mirroring how parseSignedInfo reads it.
		 for (int macCnt = 0; macCnt < XMLSignature.SUPPORTED_MAC_ALGORITHMS.length; macCnt++) {
			 if (signature.getSignatureMethod().equals(XMLSignature.SUPPORTED_MAC_ALGORITHMS[macCnt])) {
			 	if (signature.getHMACOutputLen() != 0){
			 		Element outputLenElement = inputDocument.createElementNS(signature.getXMLNamespace(), attName + "HMACOutputLength");
			 		outputLenElement.appendChild(inputDocument.createTextNode(Integer.toString(signature.getHMACOutputLen(), 10)));
			 		aChild.appendChild(outputLenElement);
			 	}
			 	break;
			 }
		 }
		 signedInfoElement.appendChild(aChild);
		 signedInfoElement.appendChild(inputDocument.createTextNode("\n    "));
		 // Reference elements
		 if (signature.getReferences() == null)
			 throw new XMLException("Reference not set");
		 // Each Reference builds its own element; the last one is followed by a shallower indent
		 // so the closing SignedInfo tag lines up.
		 for (int refCnt = 0; refCnt < signature.getReferences().length; refCnt ++){
			 signedInfoElement.appendChild(signature.getReferences()[refCnt]
					 .generateReferenceElement(signature,inputDocument));
			 signedInfoElement.appendChild(refCnt == signature.getReferences().length - 1 ? inputDocument.createTextNode("\n  ") : inputDocument.createTextNode("\n    "));
		 }
		 signatureElement.appendChild(inputDocument.createTextNode("\n  "));
		 // add Value
		 signatureValueElement = inputDocument.createElementNS(signature
								      .getXMLNamespace(),
								      attName
								      + "SignatureValue");

		 signatureElement.appendChild(signatureValueElement);
		 // With no value yet the SignatureValue element stays empty, and the whitespace after it
		 // is skipped.
		 if (signature.getSignatureValue() != null) {
			 byte signatureValue[];
			 signatureValue = Base64Transformer.encodeBase64 (signature.getSignatureValue(), 0, signature.getSignatureValue().length);
			 signatureValueElement.appendChild(inputDocument.createTextNode(new String(signatureValue)));
	                 
			 signatureElement.appendChild(inputDocument.createTextNode("\n  "));
		}
		 // keyInfo Data
		 keyInfoElement = generateKeyInfo (signature, inputDocument);
		 if (keyInfoElement != null) {
			 signatureElement.appendChild(keyInfoElement);
			 signatureElement.appendChild(inputDocument.createTextNode("\n"));
	  	}
		} catch(Exception e){
			throw new XMLException("Can't create signature element: ", e);
		}
		return signatureElement;
	}

	/**
	 * Returns null when no KeyInfo objects are set, so the caller adds no KeyInfo element. Each
	 * KeyInfo writes its own child element using the same namespace and prefix as the Signature.
	 */
	public static Element generateKeyInfo(XMLSignature signature, Document inputDocument) throws XMLException{
		if (signature.getKeyInfos() == null) {
			return null;
		}
		String prefix = signature.getNamespacePrefix();
		String attName = "";
		if (prefix == null) {
			attName = "";
		}
		else {
			attName = prefix + ":";
		}
		String namespace = signature.getXMLNamespace();
		Element keyInfoElement = inputDocument.createElementNS(namespace, attName + "KeyInfo");
		keyInfoElement.appendChild(inputDocument.createTextNode("\n    "));
		for (int keyCnt = 0; keyCnt < signature.getKeyInfos().length; keyCnt ++){
			keyInfoElement.appendChild(signature.getKeyInfos()[keyCnt].generateKeyInfo(inputDocument, namespace, attName));
			keyInfoElement.appendChild(keyCnt == signature.getKeyInfos().length - 1 ? inputDocument.createTextNode("\n  ") : inputDocument.createTextNode("\n    "));

		}
		return keyInfoElement;
	}

	public static byte[] nodeToByteArray(NodeList docref, boolean isC14N, boolean isWithComms, String type) throws XMLException {
		
		if (docref == null) {
		   throw new XMLException("Can't convert node set to byte array: Node set is null");
		}

		// A single node is canonicalized as a node, not as a one-item list, which picks the other
		// Canonicalizer overload.
		if (isC14N) {
			return (docref.getLength() == 1) ? Canonicalizer.canonicalizeNodeset(docref.item(0), isWithComms)
			                                 : Canonicalizer.canonicalizeNodeset(docref, isWithComms);
		}
	        // Without canonicalization the nodes are serialized by getStringValue and encoded as
	        // UTF-8, regardless of printwriterEncoding.
	        StringBuffer s = new StringBuffer();
		getStringValue(docref, s);
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Converts one node to bytes, either canonicalized or in this class's own serialization
	 * encoded as UTF-8.
	 */
	public static byte[] nodeToByteArray(Node docref, boolean isC14N, boolean isWithComms, String type)	throws XMLException {
		if (docref == null) {
		    throw new XMLException("Can't convert node set to byte array: Node set is null");
		}
			
		if (isC14N) {
			return Canonicalizer.canonicalizeNodeset(docref, isWithComms);
		}
		StringBuffer s = new StringBuffer();
		getStringValue(docref, s);
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Parses length bytes starting at start_pos as a full XML document with the same settings as
	 * parseXML and returns the Document; any failure, including bad bounds, becomes XMLException.
	 */
	public static Node byteArrayToNode(byte[] tmp_octet, int start_pos, int length)throws XMLException {
		if (tmp_octet == null) {
			throw new XMLException("Can't convert octet stream to Node: input is null");
		}

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(tmp_octet, start_pos, length);
			Document doc = parseXML(new InputSource(bais));
			bais.close();
			return doc;
		} catch (Exception e) {
			throw new XMLException("Can't convert octet stream to Node, it is not a well-formatted XML document.", e);
		}
	}

	/**
	 * Appends node and its subtree as XML text to s. Attributes are sorted by name, and an element
	 * with no children is written self-closing, so "<a></a>" comes out as "<a/>". Node types not
	 * listed, such as a document type node, write nothing.
	 */
	public static void getStringValue(Node node, StringBuffer s) throws XMLException {
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
	        		s.append('<'); // begin and add tag name
	        		s.append(node.getNodeName());
	        		// Attributes are written in sorted order, so output does not depend on the
	        		// DOM's attribute order.
	        		Attr[] a = sortAttributes(node.getAttributes());
	        		for(int i=0; i<a.length; i++) { // add attributes
	              			Attr att = a[i]; 
	              			s.append(' '); // prefix
	              			s.append(att.getNodeName());
	              			s.append("=\""); // =" (with quotationmarks)
	              			// att.getNodeValue() - normalized
	              			s.append(normalize(att.getNodeValue(), true));
	              			s.append('"'); // postfix
	        		}
	        		NodeList nl = node.getChildNodes();
	        		int len = 0;
	        		if(nl != null) len = nl.getLength();
	        		if(nl == null || len == 0) { // no children (= empty)
	              			s.append("/>"); // finish element (a single tag)
	              
	        		} else { // children
	              			s.append('>'); // finish element (opening tag)
	                		for(int i=0; i<len; i++) { // get children                             
			        		getStringValue(nl.item(i),s);
	              			}
	              			s.append("</"); // closing tag
	              			s.append(node.getNodeName());
	              			s.append('>');
	        		}                
	        		break;
	
			case Node.ATTRIBUTE_NODE:
	        		s.append(' '); // prefix
	        		s.append(node.getNodeName());
	        		s.append("=\""); // =" (with quotationmarks)
	        		// getNodeValue - normalized
	        		s.append(normalize(node.getNodeValue(), true));
	        		s.append('"'); // postfix
	        		break;                
	
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
	        		s.append(normalize(node.getNodeValue(), false));
	        		break;                
	
			case Node.ENTITY_REFERENCE_NODE:
                		// Entity references are written as their expanded children, not as the
                		// reference itself.
                		getStringValueOfChildren(node.getChildNodes(), s);
	        		break;
	                
			case Node.PROCESSING_INSTRUCTION_NODE:
	        		// <?node.getNodeName() node.getNodeValue()?>
	        		s.append("<?");
	        		s.append(node.getNodeName());
                		String val = node.getNodeValue();
	        		if(val != null && val.length() > 0) {
                			s.append(' ');                    
	        			s.append(val);
                		}
	        		s.append("?>");                
                		break;            
	
			case Node.COMMENT_NODE:	
	        		s.append("<!--");
	        		// Comment text is written unescaped.
	        		s.append(node.getNodeValue());
	        		s.append("-->");
	        		break;
	                
			case Node.DOCUMENT_NODE:
	        		// XML declaration and DOCTYPE, then the document content
                 		s.append("<?xml version=\"1.0\" encoding=\"");
                 		s.append(printwriterEncoding);
	                 	s.append("\"?>\n");
	                	if (dtdLocation != null) {
		         		s.append("<!DOCTYPE Signature SYSTEM \"");
                         		s.append(dtdLocation);
                         		s.append("\">\n");
                 		}
                		getStringValueOfChildren(node.getChildNodes(), s);
                		break;
	        	default: 
	        		break;
	        }
	}

	/**
	 * Rejects a null list, unlike getStringValueOfChildren, which treats null as empty.
	 */
	public static void getStringValue(NodeList nodeList, StringBuffer s) throws XMLException {
		if (nodeList == null) {
			throw new XMLException("Node set is null");
		}
		
		getStringValueOfChildren(nodeList, s);
	}
	
	private static void getStringValueOfChildren(NodeList nodeList, StringBuffer s) throws XMLException {
		if (nodeList == null) return;
		
		for(int i=0; i < nodeList.getLength(); i++) {
	        	getStringValue(nodeList.item(i),s);
	    	}
	}


	/**
	 * Escapes &, <, > and " everywhere and carriage return always; tab and line feed are escaped
	 * only in attribute values. For example "a<b" followed by a line feed becomes "a&lt;b&#xA;" as
	 * an attribute and "a&lt;b" plus a raw line feed as text. Null becomes an empty string.
	 */
	static String normalize(String val, boolean isAttVal) {
		if (val == null) return "";
                StringBuffer s = new StringBuffer();
                int len = val.length();
                for(int i=0; i<len; i++) {
                    char ch = val.charAt(i);
                    switch(ch) {
                        case '&':
                            s.append("&amp;");
                            break;
                        case '<':
                            s.append("&lt;");
                            break;
                        case '>':
                            s.append("&gt;");
                            break;                                
                        case '"':
                            s.append("&quot;");
                            break;
                        case (char) 0x09:
                            if(isAttVal) s.append("&#x9;"); else s.append(ch);
                            break;   
                        case (char) 0x0A:
                            if(isAttVal) s.append("&#xA;"); else s.append(ch);
                            break;
                        case (char) 0x0D:
                            s.append("&#xD;");
                                break;
                        default:
                            s.append(ch);
                    }
                }
                return(s.toString());		 
        }
	
	/**
	 * Selection sort by node name using String.compareTo, which orders by UTF-16 code unit, so
	 * uppercase names sort before lowercase: "b", "a", "Id" become "Id", "a", "b". A null map, as
	 * for non-element nodes, gives an empty array.
	 */
	static Attr[] sortAttributes(NamedNodeMap a) {
		if (a == null) return new Attr[0];
		
		int len = a.getLength();
		Attr[] attrs = new Attr[len];
		for(int i=0; i<len; i++) attrs[i] = (Attr) a.item(i);
	
        	for(int i=0; i<len-1; i++) {
            		String name = attrs[i].getNodeName();
            		int index=i;
            		for(int j=i+1; j<len; j++) {
                		String newName = attrs[j].getNodeName();
                		if(newName.compareTo(name) < 0) {
                    			name = newName;
                    			index = j;
                		}
            		}
            		if(index != i) {
                		Attr attTemp = attrs[i];
                		attrs[i] = attrs[index];
                		attrs[index] = attTemp;
            		}
        	}
		return(attrs);
	}
	/**
	 * True only when chi is a direct child of parent; a node is never its own child and deeper
	 * descendants return false.
	 */
	private static boolean isChild(Node parent, Node chi) {
		if (parent == chi) return false;
		NodeList nl = parent.getChildNodes();
		if (nl != null) {
	        	for (int i=0; i<nl.getLength(); i++) {
		        	Node ith = nl.item(i);
		        	if (ith == chi) return true;
	        	}
	  	}
		return false;
	}

	/**
	 * Starting from the first Reference, top moves to any Reference whose grandparent is the
	 * direct parent of top's grandparent, moving one level shallower per match. It then returns
	 * top plus every other Reference with the same grandparent, in document order after top. Every
	 * Reference is assumed to have a grandparent, and the list must be non-empty.
	 */
	private static NodeList getTopReferenceNodes (NodeList nodeList) {

		NodeListImpl retVal = new NodeListImpl();
		Node top = nodeList.item(0);

		for (int nodeCnt = 0; nodeCnt < nodeList.getLength(); nodeCnt ++){
			if (isChild(nodeList.item(nodeCnt).getParentNode().getParentNode(),top.getParentNode().getParentNode())) {
				top = nodeList.item(nodeCnt);
			}
		}

		retVal.add(top);
		for (int nodeCnt = 0; nodeCnt < nodeList.getLength(); nodeCnt ++) {
			if (top != nodeList.item(nodeCnt) &&
		    		top.getParentNode().getParentNode() == nodeList.item(nodeCnt).getParentNode().getParentNode())
		        	retVal.add(nodeList.item(nodeCnt));
		}
		return retVal;
	}

	// Useful IntString-OctetString conversions

	/**
	 * Converts an integer into an upper-case hex string.
	 * 
	 * @param ln int to be converted.
	 * @param ls Number of low-order bytes of ln to convert.
	 * @return A hex string of ls * 2 characters.
	 */

	static String intToHex(int ln, int ls) {
		// Writes ls bytes from the lowest byte upward, filling the char array from the right. For
		// example intToHex(0x1A2B, 2) sets chars 2 and 3 to "2B" first, then chars 0 and 1 to
		// "1A", giving "1A2B".
		char[] cs = new char[ls * 2];
		byte hub, lb;
		long l = ln;
		
		for (int nb=ls-1; nb>=0; nb--) {
			// Widening to long and masking with 0xF keeps each nibble in 0 to 15 even for negative
			// input, so a byte of -1 gives "FF".
			hub = (byte) (  (l>>4) & 0xF  );
			if (hub<0) hub = (byte) (hub + 16);
			lb = (byte) (  l & 0xF  );
			// 48 is '0' and 65 is 'A', so digits 10 to 15 become 'A' to 'F'.
			if (hub<10) cs[2*nb]=(char) (48+hub);
			else cs[2*nb] = (char) (65+hub-10);
			if (lb<10) cs[2*nb+1] = (char) (48+lb);
			else cs[2*nb+1] = (char) (65+lb-10);
			l = l >> 8;
		}
		
		return new String(cs);
	}

	/**
	 * Each byte becomes two upper-case hex digits, for example {0x0F, (byte) 0xA0} gives "0FA0".
	 */
	static String byteArrayToHexString(byte[] value, int offset, int len) {
		StringBuffer buf = new StringBuffer();
		for (int i=offset; i<offset+len; i++){
			buf.append(intToHex(value[i], 1));
		}
		return buf.toString();
	}
	
	/**
	 * Reads two hex digits per byte, for example "0FA0" gives {0x0F, (byte) 0xA0}; non-hex
	 * characters throw NumberFormatException.
	 */
	static byte[] hexStringToByteArray(String hexStr){
		byte[] b = new byte[hexStr.length()/2];
		for (int i=0, j=0; i<hexStr.length()-1; i+=2, j++) {
			// The last pair is taken with substring to the end of the string.
			if (i == hexStr.length()-2){
				b[j] = (byte)Integer.parseInt(hexStr.substring(i), 16);
				break;
			}
			b[j] = (byte)Integer.parseInt(hexStr.substring(i, i+2), 16);
		}
		return b;
	}

	/**
	 * Treats the bytes as an unsigned big-endian number, so {0x01, 0x00} gives "256" and a leading
	 * 0xFF is never negative.
	 */
	static String byteArrayToIntString(byte[] value, int offset, int len) {
		byte[] buf = new byte[len];
		System.arraycopy(value, offset, buf, 0, len);
		return (new BigInteger(1, buf)).toString();
	}

	/**
	 * BigInteger's two's-complement form may add a leading zero byte for a positive value, so
	 * "255" gives {0x00, (byte) 0xFF}, which is trimmed to {(byte) 0xFF}. "0" trims to an empty
	 * array, and a non-numeric string throws NumberFormatException.
	 */
	static byte[] intStringToByteArray(String intString){
		byte[] tmp = (new BigInteger(intString)).toByteArray();
		if (tmp == null){
			return null;
		}
		int i = 0;
		// skip leading zero bytes
		for (; i<tmp.length; i++) if (tmp[i] != 0) break;
		byte[] ret = new byte[tmp.length - i];
		for (int j=0; j<ret.length && i<tmp.length; j++, i++) ret[j] = tmp[i];
		return ret;
	}
}
