/*
 * Builds and checks W3C XML digital signatures over DOM documents, using JSAFE for SHA-1 with DSA,
 * RSA or HMAC and CertJ for private-key lookup and certificate paths. An instance is filled by
 * parsing an existing document in a constructor or through setters. generateSignedInfo then places
 * a Signature element (detached, enveloping, enveloped, or an empty template found in the
 * document), digests each Reference and returns the canonical SignedInfo bytes. internalSign signs
 * those bytes and writes the Base64 value into SignatureValue. Verification re-checks every
 * Reference, canonicalizes signedInfo again and checks signatureValue with a key taken from the
 * certificates, the key field or the KeyInfo entries. The fields document, originalDataNode,
 * signatureElement, signedInfo and xmlNamespace are shared state set in that order, and the
 * signature and canonicalization methods must be set before signing or verifying.
 */
package com.rsa.certj.xml.dsig;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN1Template;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.xml.Base64Transformer;
import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.NodeListImpl;
import com.rsa.certj.xml.ParserHandler;
import com.rsa.certj.xml.Transformer;
import com.rsa.certj.xml.XMLException;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_Key;
import com.rsa.jsafe.JSAFE_MAC;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLSignature 
implements Serializable, Cloneable {

    /**
     * Covers the three placement bits 8, 4 and 2, and generateSignedInfo masks signatureType with
     * it, so bit 0 is ignored: 9 & 0xe gives 8, DETACHED_SIGNATURE, while 6 stays 6, matches no
     * case and throws.
     */
    public static final int SIGNATURE_MASK = 0xe;

    // signature types
    public static final int DETACHED_SIGNATURE = 8;
    public static final int ENVELOPING_SIGNATURE = 4;
    public static final int ENVELOPED_SIGNATURE = 2;

    public static final String DEFAULT_DIGEST_ALGORITHM = 
	"http://www.w3.org/2000/09/xmldsig#sha1";
    public static final String DEFAULT_MAC_ALGORITHM = 
	"http://www.w3.org/2000/09/xmldsig#hmac-sha1";
    public static final String DSA_SIGNATURE_ALGORITHM = 
	"http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    public static final String RSA_SIGNATURE_ALGORITHM = 
	"http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    
    /**
     * HMAC output length in bits; setHMACOutputLen accepts no other value, and 160 bits is the
     * full 20-byte SHA-1 MAC.
     */
    public static final int XML_HMAC_SHA1_LENGTH = 160;

    public static final String SUPPORTED_MAC_ALGORITHMS[] = 
	{ "http://www.w3.org/2000/09/xmldsig#hmac-sha1",
	  "http://www.w3.org/2000/07/xmldsig#hmac-sha1"};
    
    /**
     * setSignatureMethod accepts exact matches from this list, and internalSign and internalVerify
     * use just the text after '#', so the 2000/07 and 2000/09 URIs of one algorithm behave the
     * same.
     */
    public static final String SUPPORTED_SIGNATURE_ALGORITHMS[] = 
	{ "http://www.w3.org/2000/09/xmldsig#dsa-sha1",
	  "http://www.w3.org/2000/07/xmldsig#dsa-sha1",
	  "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
	  "http://www.w3.org/2000/07/xmldsig#rsa-sha1",
	  "http://www.w3.org/2000/09/xmldsig#hmac-sha1",
	  "http://www.w3.org/2000/07/xmldsig#hmac-sha1",
	};

    public static final String DEFAULT_XML_NAMESPACE =
	"http://www.w3.org/2000/09/xmldsig#";
    
    /**
     * parseTemplate keeps Signature elements in these two namespaces as candidates, and
     * setXMLNamespace rejects any other value.
     */
    public static final String SUPPORTED_XML_NAMESPACES[] =
	{ "http://www.w3.org/2000/09/xmldsig#",
	  "http://www.w3.org/2000/07/xmldsig#"};

    public static final String SUPPORTED_DIGEST_ALGORITHMS[] = 
	{ "http://www.w3.org/2000/09/xmldsig#sha1",
	  "http://www.w3.org/2000/07/xmldsig#sha1",
	};



    /**
     * Bit set of the placement constants above, set by the caller or, for a template, by
     * ParserHandler.checkSignatureType.
     */
    private int signatureType;
    private java.lang.String signatureId;
    private java.lang.String namespacePrefix;
    private java.util.Vector references;
    private java.util.Vector xmlObjects;
    private java.util.Vector keyInfos;
    private java.lang.String c14nMethod;
    private java.lang.String signatureMethod;
    private Certificate[] certificates;
    /**
     * Index into certificates of the certificate that verify(CertJ, CertPathCtx) accepted, or -1
     * when none was; getVerifyingCert reads it.
     */
    private int verifyingCertIndex = -1;
    private JSAFE_PublicKey key;
    /**
     * Raw signature bytes: for DSA the 40-byte r followed by s, not DER; for RSA and HMAC the
     * algorithm output as produced.
     */
    private byte[] signatureValue;
    private Node signedInfo;
    /**
     * Document that holds or will hold the Signature element; for a detached signature it is
     * swapped for a fresh document when it is the parsed input.
     */
    private Document document;
    /**
     * Node that the References are digested against when signing detached; the parsing
     * constructors set it to the parsed document itself.
     */
    private org.w3c.dom.Node originalDataNode;
    private Element signatureElement;
    /**
     * Stays 0 until setHMACOutputLen is called; the range check in internalSign accepts 0 as well,
     * and the MAC is written at full size in every case.
     */
    private int hmacLength;
    /**
     * Namespace URI ending in '#' used to create and look up elements; filled by setXMLNamespace,
     * by setSignatureMethod while still null, or by parseTemplate.
     */
    private String xmlNamespace;
    /**
     * Stored and returned by its accessors; no other code in this class reads it.
     */
    private int flags = 0;
    /**
     * When true, generateSignedInfo signs an existing empty Signature element in document instead
     * of building one, and setNamespacePrefix has no effect.
     */
    public boolean useTemplate;
    /**
     * Set by processReferences in template mode when a Reference carries an enveloped-signature
     * transform; this class never sets it back to false.
     */
    public boolean foundET;
    /**
     * Handed to every Reference before its digest is made, through includeCommentsForXPointer.
     */
    protected boolean commentXPointer; 
    
    public XMLSignature() {
    }

    
    public XMLSignature(String _file) throws XMLException {

	if (_file == null){
	    throw new XMLException("Can't read file: file is null");
	}

	InputStream iStream = null;

	try {

	    // The string is tried as a URL first; a MalformedURLException, as for a plain path such as
	    // data/sig.xml, falls through to opening it as a local file, and if that fails too the
	    // message reports both errors.
	    URL url = new URL(_file);
	    iStream = url.openStream();

	} catch (java.net.MalformedURLException mue){

	    try {
		iStream = new java.io.FileInputStream(_file);
		
	    } catch (java.io.IOException ioe) {

		throw new XMLException("Can't intialize the XMLSignature object:" +
				       "\n" +
				       mue.getMessage() +
				       "\n or " +
				       ioe.getMessage());	
	    }
	} catch (java.io.IOException ioe){
		
	    throw new XMLException("Can't initialize the XMLSignature object.", ioe);
	}

	// try-with-resources closes the stream after parsing, whether it came from the URL or from the
	// file.
	try (InputStream in = iStream) {

	    parseInput(new org.xml.sax.InputSource(in));

	} catch (java.io.IOException ioe){
		
	    throw new XMLException("Can't initialize the XMLSignature object.", ioe);
	}

    }

    private void parseInput(org.xml.sax.InputSource source) throws XMLException {

	try {
	    // The global system and public IDs held on ParserHandler, when set, are attached to every
	    // input source before parsing.
	    if (ParserHandler.systemID != null) {
		source.setSystemId(ParserHandler.systemID);
	    }
	    if (ParserHandler.publicID != null) {
		source.setPublicId(ParserHandler.publicID);
	    }
	    document = ParserHandler.parseXML(source);
	    // After a parse, document and originalDataNode are the same object; the DETACHED case of
	    // generateSignedInfo relies on this to move the signature into a new document.
	    originalDataNode = document;
	} catch (Exception e) {
		
	    throw new XMLException("Can't parse the XML document", e);
	}
	
    }

    public XMLSignature(File _file) throws XMLException {

	if (_file == null) {
	    throw new XMLException("Can't read file: file is null");
	}

	try (FileInputStream fis = new FileInputStream(_file)) {
	    parseInput(new org.xml.sax.InputSource(fis));
	} catch (java.io.IOException ioe) {
		
	    throw new XMLException("Can't intialize the XMLSignature object.", ioe);
	}

    }

    /**
     * The caller keeps ownership of inputStream: unlike the File and String constructors, this one
     * does not close it.
     */
    public XMLSignature(java.io.InputStream inputStream) throws XMLException {
	
	if (inputStream == null) {
	    throw new XMLException("Can't read inputStream: inputStream is null");
	}

	parseInput(new org.xml.sax.InputSource(inputStream));

    }

    protected org.w3c.dom.Node getOriginalDataNode(){

	return originalDataNode;

    }

    protected void setOriginalDataNode(org.w3c.dom.Node originalNode){

	originalDataNode = originalNode;

    }

    public void setSignedInfo(Node signedInfo){
	this.signedInfo = signedInfo;
    }

    protected org.w3c.dom.Node getSignedInfo() {
	return this.signedInfo;
    }

    public void setSignatureType(int signatureType) {
	this.signatureType = signatureType;
    }

    public int getSignatureType() {
	return signatureType;
    }

    public void setSignatureID(String signatureId) {
	this.signatureId = signatureId;
    }

    public String getSignatureID() {
	return signatureId;
    }

    public void setNamespacePrefix(String namespacePrefix) {
        // A template supplies its prefix through parseTemplate, so in template mode this call
        // leaves namespacePrefix unchanged.
        if(!useTemplate()){
            this.namespacePrefix = namespacePrefix;
        }
    }

    public String getNamespacePrefix() {
	return namespacePrefix;
    }

    public void setCertificates(Certificate[] certificates) {
	// A null array is ignored and earlier certificates stay; otherwise the array is copied, but
	// the Certificate objects in it are shared.
	if (certificates != null) {
	    this.certificates = new Certificate[certificates.length];
	    System.arraycopy(certificates, 0,  this.certificates, 0, certificates.length);	    
	}
    }

    public void setKey(JSAFE_PublicKey key) {
	this.key = key;
    }

    public void addReference(Reference ref) {
	if (ref != null) {
	    if (references == null) {
		references = new Vector();
	    }
	    references.addElement(ref);
	}
    }

    /**
     * Replaces the current contents with the given references in order; a null array changes
     * nothing, and null elements are kept and skipped later by processReferences and verify.
     */
    public void setReferences(Reference[] references) {
	if (references != null) {
	    if (this.references == null) {
		this.references = new Vector(references.length);
	    }
	    else {
		this.references.ensureCapacity(references.length);
		this.references.removeAllElements();
	    }
	    for (int i = 0; i < references.length; i++) {
		this.references.addElement(references[i]);
	    }
	}
    }
    
    public Reference[] getReferences() {
	Reference[] result = null;

	if (references != null) {
	    result = new Reference[references.size()];
	    references.copyInto(result);
	}

	return result;
    }
	

    public void setHMACOutputLen(int _hmacLength)
	throws XMLException {
	
	// Any length other than 160 throws and keeps the previous value.
	if (_hmacLength == XML_HMAC_SHA1_LENGTH){
	    hmacLength = _hmacLength;
	}
	else {
	    throw new XMLException("No truncated sizes are allowed, only SHA-1" +
				   " HMAC length is allowed.");
	}
	
    }

    public int getHMACOutputLen() {
	
	return hmacLength;

    }

    public void setKeyInfos(KeyInfo[] keyInfos) {
	// Same replace-in-order rule as setReferences; a null array leaves the list as it is.
	if (keyInfos != null) {
	    if (this.keyInfos == null) {
		this.keyInfos = new Vector(keyInfos.length);
	    }
	    else {
		this.keyInfos.removeAllElements();
	    }

	    for (int i = 0; i < keyInfos.length; i++) {
		this.keyInfos.addElement(keyInfos[i]);
	    }

	}
    }

    public void addKeyInfo(KeyInfo keyInfo){

	// Null entries are accepted here and skipped by getCertificateAndKey.
	if (keyInfos == null) {
	    keyInfos = new Vector();
	}
	
	keyInfos.addElement(keyInfo);
	    
    }

    public KeyInfo[] getKeyInfos(){

	KeyInfo keyInfos[] = null;

	if (this.keyInfos != null){

	    keyInfos = new KeyInfo[this.keyInfos.size()];
	    this.keyInfos.copyInto(keyInfos);

	}

	return keyInfos;
    }

    public void setSignatureMethod(String signatureMethod) throws XMLException {

	// A null method is ignored silently and keeps the previous value.
	if (signatureMethod != null) {

	    for (int i = 0; i < SUPPORTED_SIGNATURE_ALGORITHMS.length; i++) {
		if (signatureMethod.equals(SUPPORTED_SIGNATURE_ALGORITHMS[i])) {
		    this.signatureMethod = signatureMethod;

		    if (xmlNamespace == null) {
			xmlNamespace = signatureMethod.substring(0,
								 signatureMethod.indexOf("#")+1);
		    }
		    
		    return;
		}
	    }

	    throw new XMLException("Unsupported signature method");

	}

    }

    public String getSignatureMethod() {
	return signatureMethod;
    }

    public void setCanonicalizationMethod(String c14nMethod) throws XMLException {

	if (c14nMethod != null){

	    // Methods from either the plain or the with-comments list of Transformer are accepted;
	    // anything else throws, and null is ignored.
	    for (int i = 0; i < Transformer.C14N_LIST.length; i++){
		if (c14nMethod.equals(Transformer.C14N_LIST[i])){
		    this.c14nMethod = c14nMethod;
		    return;
		}
	    }

	    for (int i = 0; i < Transformer.C14N_WITH_COMMENTS_LIST.length; i++){
		if (c14nMethod.equals(Transformer.C14N_WITH_COMMENTS_LIST[i])){
		    this.c14nMethod = c14nMethod;
		    return;
		}
	    }
	    
	    throw new XMLException("Not supported canonicalization aglorithm");

	}

    }

    public String getCanonicalizationMethod() {
	return c14nMethod;
    }

    public void setSignatureValue(byte[] signatureValue) {
	if (signatureValue != null){
	    this.signatureValue = new byte[signatureValue.length];
	    System.arraycopy(signatureValue, 0, this.signatureValue, 0, signatureValue.length);
	}
    }

    public byte[] getSignatureValue() {
	return signatureValue;
    }

    public void setXMLObjects(Element[] elArr) {

	if (elArr != null) {
	    if (this.xmlObjects == null) {
		this.xmlObjects = new Vector(elArr.length);
	    }
	    else {
		this.xmlObjects.removeAllElements();
	    }

	    for (int i = 0; i < elArr.length; i++) {
		
		this.xmlObjects.addElement(elArr[i]);
	    }
	}
    }

    public void addXMLObject(Element el) {

	if (xmlObjects == null){
	    xmlObjects = new Vector();
	}

	xmlObjects.addElement(el);

    }

    public Element[] getXMLObjects() {
	Element elArr[] = null;

	if (xmlObjects != null){

	    elArr = new Element[xmlObjects.size()];
	    xmlObjects.copyInto(elArr);
	    
	}

	return elArr;
	
    }
   
    
    public Element getXMLObjectByID(String id) {
	if (id == null) {
	    return null;
	}
	
	if (xmlObjects != null) {
	    
	    // Returns the first stored element whose Id attribute equals id, skipping null entries, or
	    // null when none matches.
	    for (int i = 0; i < xmlObjects.size(); i++) {
		if (xmlObjects.elementAt(i) != null) {
		    if ((((Element) xmlObjects.elementAt(i)).getAttribute("Id")).equals(id)) {
			return ((Element) xmlObjects.elementAt(i));
		    }
		}
		
	    }
	    
	    return null;
	}
	
	return null;
    }
    
    public void includeCommentsForXPointer(boolean comments) {
	commentXPointer = comments; 
    }

	    
    public void sign(CertJ certj) throws XMLException {

	JSAFE_PrivateKey privKey = null;

	if (certj == null) {

	    throw new XMLException("Can't sign the document: certj is null");

	}

	try {
	    int numOfMatchingKeys = 0;

	    // KeyInfo entries are consulted whenever certificates or key is missing; they may add
	    // certificates and replace key.
	    if (certificates == null || key == null){
	
		getCertificateAndKey(certj);
		
	    }

	    if (certificates == null && key == null) {

		throw new XMLException("Can't sign: No certificates or key available");

	    }

	    // The private key is looked up through the DatabaseService that certj binds, not passed in
	    // by the caller.
	    DatabaseService db = (DatabaseService)certj.bindServices(1);
	    
	    // With only a public key, the private key matching it is fetched.
	    if (key != null && certificates == null) {
		privKey = db.selectPrivateKeyByPublicKey(key);
	    }
	    else if (key == null && certificates.length >= 1) {

		for (int i = 0; i< certificates.length; i++) {
		    JSAFE_PrivateKey tmpKey = null;

		    if ((tmpKey = db.selectPrivateKeyByCertificate(certificates[i])) != null) {
			numOfMatchingKeys++;
			privKey = tmpKey;
		    }

		}
		
		// Exactly one certificate must have a stored private key: none, or two certificates both
		// with keys, leave the choice open and throw.
		if (numOfMatchingKeys != 1){
		    throw new XMLException("Private key not set, can't choose the right certificate");
		}
	    }
	    else {
		// With both a key and certificates, the key alone decides which private key is used.
		privKey = db.selectPrivateKeyByPublicKey(key);
	    }
	    
	    
	    // Random source and device come from certj, and passing certj makes signing use its
	    // PKCS#11 sessions.
	    sign(certj, privKey, certj.getRandomObject(), certj.getDevice());
	    
	} catch (CertJException cje) {
	    throw new XMLException("Can't sign the XML document.", cje);
	}

    }

    public void sign(JSAFE_Key signKey, JSAFE_SecureRandom random, String device) throws XMLException {
	sign(null, signKey, random, device);
    }

    public void sign(CertJ certj, JSAFE_Key signKey, JSAFE_SecureRandom random, String device) throws XMLException {

	if (signKey == null) {
	    throw new XMLException("Error in signing: signKey not set");
	}

	if (device == null) {
	    throw new XMLException("Error in signing: device not set");
	}

	// generateSignedInfo must run first: it places the Signature element and fills the Reference
	// digests, and its canonical SignedInfo bytes are what internalSign signs.
	internalSign(signKey, random, device, generateSignedInfo(), certj);
    }

    public byte[] generateSignedInfo() throws XMLException {

	// A prefix such as ds becomes ds: for element names; no prefix gives unprefixed names.
	String parsableNamespacePrefix = ((namespacePrefix == null) ? "" :
					  namespacePrefix + ":");


	if (useTemplate) {
	    if (document == null){
		 throw new XMLException("Error in Template signing:"+
					"No signature document available");
	    }

	    // Finds the empty Signature element and takes namespace, prefix, Id, SignedInfo and type
	    // from it.
	    parseTemplate();	    

	    if (keyInfos != null){
		Node insertAfterNode;
		
		NodeList nodeList =
                    signatureElement.getElementsByTagNameNS(xmlNamespace, "SignatureValue");

                insertAfterNode = nodeList.item(0);
                
                // KeyInfo goes right after the first SignatureValue: insertBefore with its next
                // sibling places it there, and when SignatureValue is the last child the null
                // sibling makes DOM append it at the end.
                signatureElement.insertBefore(ParserHandler.generateKeyInfo(this, document), insertAfterNode.getNextSibling());
	    }

	    // Template References are digested against the whole template document, and foundET
	    // records any enveloped-signature transform among them.
	    processReferences(document, true);

	}
	else {

	    if (signatureMethod == null) {
		throw new XMLException("Error in signing: signature method not set");
	    }
	   
	    if (references == null){
		throw new XMLException("Error in signing: References not set");
	    }
	    

	    // Masking drops bit 0, so a type with one extra low bit still selects its placement.
	    switch(signatureType & SIGNATURE_MASK){
	    
	    case DETACHED_SIGNATURE:

		// the signature is placed in a document separate from the signed data
		if ((document != null) &&
		    (document == originalDataNode)){
		    // A parsed input document stays untouched: the Signature element goes into a new
		    // DocumentImpl while originalDataNode still points at the input for digesting.
		    document = new DocumentImpl();	    
		}
		else if (document == null) {
		    document = new DocumentImpl();
		}

		signatureElement = ParserHandler.generateSignatureElement(this, document);

		// XML objects are appended inside the Signature element in list order, skipping null
		// entries.
		if (xmlObjects != null){

		    for (int i = 0; i < xmlObjects.size(); i++) {

			if (xmlObjects.elementAt(i) != null) {

			    signatureElement.appendChild((Element)xmlObjects.elementAt(i));
			}
		    }
		}
		
		document.appendChild(signatureElement);

		if (originalDataNode == null){
		    originalDataNode = document;
		}

		// References are digested against the original data, which for a detached signature lives
		// outside the new document.
		processReferences(originalDataNode, false);

	        break;
	    
	    case ENVELOPING_SIGNATURE:

		if (document == null){
		    throw new XMLException("Error in generating signature element:" +
					   " root document not available");
		}

		// The data must be the document itself; a separate originalDataNode is refused, since the
		// data to wrap is the document's root.
		if ((originalDataNode != null) && (originalDataNode != document)){
		    throw new XMLException("Error in signing: Can't specify more than one root document");
		}
		
		signatureElement = ParserHandler.generateSignatureElement(this, document);

		if (xmlObjects != null){
		    
		    for (int i = 0; i < xmlObjects.size(); i++) {
			
			if (xmlObjects.elementAt(i) != null) {
			    
			    signatureElement.appendChild((Element)xmlObjects.elementAt(i));
			}
		    }
		}
		
		if (originalDataNode != null){
		    Element objectElement;

		    objectElement = document.createElementNS(xmlNamespace, parsableNamespacePrefix + "Object");	    
		    
		    // the Object element takes its Id from the first non-null reference
		    for (int i = 0; i < references.size(); i++) {

			if (references.elementAt(i) != null) {

			    Reference referenceToSign;

			    referenceToSign = (Reference)references.elementAt(i);

			    // A null URI is replaced on the Reference itself, so its later digest sees the
			    // same value.
			    if (referenceToSign.getURI() == null) {
				referenceToSign.setURI("");
			    }

			    // A URI without '#' is used as the Id unchanged; otherwise its first character is
			    // dropped, so #data gives Id data.
			    if (referenceToSign.getURI().indexOf("#") == -1) {

				objectElement.setAttribute("Id", referenceToSign.getURI());
			    }
			    else {
				objectElement.setAttribute("Id",
							   referenceToSign.getURI().substring(1));
			    }

			    break;
			}
		    }
		
		    objectElement.setAttribute("xmlns", "");
		    // The root element must move into Object before the Signature element is appended,
		    // because a DOM Document holds one element child, which the Signature element then
		    // becomes.
		    objectElement.appendChild(document.getDocumentElement());
		    signatureElement.appendChild(objectElement);
		}
		document.appendChild(signatureElement);

		if (originalDataNode == null){
		    originalDataNode = document;
		}

		 // Digests are computed over the rearranged document, so same-document URIs find the data
		 // inside Object.
		 processReferences(document, false);
		
		break;
	    
	    case ENVELOPED_SIGNATURE:
		
		if (document == null){
		    throw new XMLException("Error in generating signature element:" +
					   " Root document not available");
		}
		
		if ((originalDataNode != null) && (originalDataNode != document)){
		    throw new XMLException("Error in signing: Can't specify more than more root");
		}
		     
		// now generate XML.

		signatureElement = ParserHandler.generateSignatureElement(this, document);

		if (xmlObjects != null){
		    
		    for (int i = 0; i < xmlObjects.size(); i++) {
			
			if (xmlObjects.elementAt(i) != null) {
			    
			    signatureElement.appendChild((Element)xmlObjects.elementAt(i));
			}
		    }
		}

		if (document.getDocumentElement() != null) {

		    // The Signature element becomes the last child of the root; without a root element it
		    // is not inserted, yet the References are still processed.
		    document.getDocumentElement().appendChild(signatureElement);

		}

		if (originalDataNode == null){
		    originalDataNode = document;
		}

		// For an enveloped signature the digested tree contains the Signature element itself.
		processReferences(document, false);
		
		break;
	    default: 
		
		// Reached for a zero type and for values with more than one placement bit, such as 6.
		throw new XMLException("Unknown signature algorithm:"+signatureType);
	    }
	}

	
	// signedInfo is looked up only while unset, so a node from parsing or an earlier call is
	// reused; otherwise the first SignedInfo in xmlNamespace under the Signature element is taken.
	if (signedInfo == null){
	    NodeList signedInfos = signatureElement.getElementsByTagNameNS(xmlNamespace, "SignedInfo");
	    
	    if (signedInfos.getLength() != 0){
		signedInfo = signedInfos.item(0);
	    }
	}

	return getCanonicalizedSignedInfo();
    }

    public byte[] getCanonicalizedSignedInfo() throws XMLException {

	byte[] canonicalSignedInfo;
	if (c14nMethod == null) { 
	    throw new XMLException("Canonicalization method required");
	}
	
	// The third argument depends on whether the method URI contains '#'; verify applies the same
	// rule, and both must stay in step or valid signatures fail.
	if (c14nMethod.indexOf("#") != -1){
	    canonicalSignedInfo = ParserHandler.nodeToByteArray(signedInfo, true, true, null);
	}
	else{
	    canonicalSignedInfo = ParserHandler.nodeToByteArray(signedInfo, true, false, null);
	}
	
	return canonicalSignedInfo;
    }


    public void setSignatureValueElement(byte[] signatureValue) throws XMLException {

	// Stores a copy of the bytes first, since setSignatureValueElement encodes the field, not the
	// argument.
	setSignatureValue(signatureValue);
	setSignatureValueElement();
    }
    
    private void setSignatureValueElement()
	throws XMLException {

	// base64 encoding
	
	if (signatureValue == null) {
	    throw new XMLException("No signature value provided.");
	}

	
	if (signatureElement == null) {

	    // Without a known Signature element, the document is searched for an empty template first.
	    parseTemplate();
	}
	
	Node signatureValueNode;
	NodeList nodeList =
	    signatureElement.getElementsByTagNameNS(xmlNamespace, "SignatureValue");
	
	if (nodeList.getLength() == 0){
	    
	    // A missing SignatureValue is created without a prefix and appended as the last child of
	    // the Signature element.
	    signatureValueNode = signatureElement.getOwnerDocument().createElementNS(xmlNamespace, "SignatureValue");
	    signatureElement.appendChild(signatureValueNode);
	}
	else{
	    signatureValueNode = nodeList.item(0);
	}
	
	// The Base64 text is appended after any existing children; parseTemplate picks only templates
	// whose SignatureValue is empty.
	signatureValueNode.appendChild(signatureElement.getOwnerDocument().
				       createTextNode(new
						      String(Base64Transformer.encodeBase64(signatureValue,
											    0,
											    signatureValue.length))));
    }
    
    private void parseTemplate() throws XMLException{
	
	// look for the signature element.
	NodeList nodeList = document.getElementsByTagNameNS("*", "Signature");
	NodeListImpl signatures = new NodeListImpl();
	String templateID = null;
	
	if (nodeList.getLength() == 0){
	    throw new XMLException("This document does not contain XML signature.");
	}
	
	for (int i = 0; i < nodeList.getLength(); i++) {
	    
	    Element element = null;
	    String xmlns = null;

	    element = (Element) nodeList.item(i);
	    
	    
	    
	    xmlns = element.getNamespaceURI();
	    
	    // Signature elements in any namespace are found, but only the two supported namespaces
	    // yield candidates.
	    if (SUPPORTED_XML_NAMESPACES[0].equals(xmlns) || (SUPPORTED_XML_NAMESPACES[1].equals(xmlns))) {
		signatures.add(element);
	    }
	}
	
	if (signatures.getLength() == 0) {
	    throw new XMLException("No valid template is found.");
	}

	for (int i = 0; i < signatures.getLength(); i++) {
	    
	    Element element = null;
	   
	    element = (Element) signatures.item(i); 
	    
	    if (element.hasAttribute("Id")) {
		templateID = element.getAttributes().getNamedItem("Id").getNodeValue();
	    } else {
		templateID = null;
	    }
	    
	    // we need to check if the <SignatureValue> is empty
	    NodeList signatureValueNodes = null;
	    
	    signatureValueNodes = element.getElementsByTagNameNS("*", "SignatureValue");
	    
	    // Candidates with no SignatureValue or with several of them are skipped.
	    if (signatureValueNodes.getLength() == 1){
		
		Node signValNode = null;
		
		signValNode = signatureValueNodes.item(0).getFirstChild();
		
		// No child at all counts as empty; the candidate is taken when ParserHandler.templateID is
		// unset, or when its Id equals that ID.
		if (signValNode == null){
		    
		    // case where there are no text nodes
		    
		    if (ParserHandler.templateID == null) {
			signatureElement = element;
			break;
		    }
		    else if (ParserHandler.templateID != null &&
			     templateID != null && templateID.equals(ParserHandler.templateID)){
			
			signatureElement = element;
			break;
		    }
		}
		else if (signValNode.getNodeType() == Node.TEXT_NODE) {
		    // there might be empty text nodes
		    
		    byte[] decodedData;
		    int decodedDataLen;
		    
		    // A text first child counts as empty when it decodes to zero bytes; text that is not
		    // valid Base64 aborts the whole search, and a first child of another type leaves the
		    // candidate unpicked.
		    try {
			//if Base64 data not valid exception thrown
			
			byte[] bytes = signValNode.getNodeValue().getBytes();
			
			decodedData = Base64Transformer.decodeBase64Data(bytes, 0, bytes.length);
			decodedDataLen = decodedData.length;
			
		    }
		    catch (XMLException xme){
			throw new XMLException("The template has an invalid <SignatureValue> element.", xme);
		    }
		    
		    // The first empty candidate wins when no template ID is set; with an ID set, a
		    // candidate without Id is never picked.
		    if (ParserHandler.templateID == null && decodedDataLen == 0){
			signatureElement = element;
			break;
		    }
		    // else the template id is set and has to match
		    else if (ParserHandler.templateID != null &&
			     templateID != null && decodedDataLen == 0 &&
			     templateID.equals(ParserHandler.templateID)){
			
			signatureElement = element;
			break;
		    }
		}
	    }
	    
	}
	
	if (signatureElement == null) {
	    throw new XMLException("A given file does not contain an empty signature template or an invalid template id is set.");
	}
	
	String prefixcolon = signatureElement.getPrefix();
	
	if (prefixcolon == null){
	    prefixcolon = "";
	}
	else{
	    // A prefixed template sets namespacePrefix so created elements reuse its prefix; an
	    // unprefixed one leaves namespacePrefix as it was.
	    namespacePrefix = prefixcolon;
	    prefixcolon = ":"+prefixcolon;
	}
	
	// The template's namespace overrides any xmlNamespace set earlier.
	xmlNamespace = signatureElement.getNamespaceURI();
	
	if (signatureElement.hasAttribute("Id")){
	    
	    signatureId = signatureElement.getAttribute("Id");
	}
	
	// Runs after the element, namespace and Id are stored on this object, which both ParserHandler
	// calls receive; the type is derived last.
	ParserHandler.parseSignedInfo(this, signatureElement);
	
	signatureType = ParserHandler.checkSignatureType(this);

    }
    
    
    private void processReferences(org.w3c.dom.Node originalDataNode, boolean useTemplate) throws XMLException {

	// References are visited in list order and null entries are skipped.
	for (int i = 0; i < references.size(); i++) {
	    
	    if (references.elementAt(i) != null) {
		Reference referenceToSign;
		
		referenceToSign = (Reference)references.elementAt(i);

		if (useTemplate) {
		    
		    Transformer transforms[] = null;
		    
		    transforms = referenceToSign.getTransforms();
		    
		    if (transforms != null) {
			
			for (int j = 0; j < transforms.length; j++) {
			    
			    String transformAlgorithm = transforms[j].getTransformAlgorithm();
			    
			    // Either URI of the enveloped-signature transform counts, and one match is enough
			    // for foundET.
			    if (transformAlgorithm.equals(Transformer.ENVELOPED_SIGNATURE_LIST[0]) ||
				transformAlgorithm.equals(Transformer.ENVELOPED_SIGNATURE_LIST[1])) {
				foundET = true;
			    }
			    
			} 
			
			
		    }
		}
		
		// Only References without a digest get one, so digest values already present are kept.
		if ((referenceToSign.getDigestValue()) == null) {
		    
		    String parsableNamespacePrefix = ((namespacePrefix == null)
						      ? ""
						      : namespacePrefix + ":");
		    
		    // The XPointer comments flag is copied before digesting, so changing it after signing
		    // does not alter that digest.
		    referenceToSign.commentXPointer = commentXPointer;
		    referenceToSign.makeDigestValue(originalDataNode, false,
						    parsableNamespacePrefix,
						    getXMLNamespace());	
		}
	    }
	}
    }

    private void internalSign(JSAFE_Key signKey,
			      JSAFE_SecureRandom random, 
			      String device,
			      byte[] canonicalSignedInfo,
			      CertJ certj) throws XMLException {

	JSAFE_Signature signature = null;

	try {

	    // The text after '#' selects the algorithm, e.g. rsa-sha1 from either namespace's URI.
	    String algorithm = signatureMethod.substring(signatureMethod.indexOf("#")+1);

	    if (algorithm.equals("dsa-sha1")) {

		if (random == null) {
		    // DSA signing draws on randomness, so a random source is required here, while RSA
		    // passes random through even when null.
		    throw new XMLException("Error in DSA signing:SecureRandom not set");
		}

		signature = JSAFE_Signature.getInstance("SHA1/DSA",
							device);

		if (certj == null) {
		    // Without certj the plain signInit is used; with certj its PKCS#11 sessions are handed
		    // to JSAFE as well.
		    signature.signInit((JSAFE_PrivateKey)signKey, random); 
		} else {
		 signature.signInit((JSAFE_PrivateKey)signKey, 
				    null, random, 
				    certj.getPKCS11Sessions()); 
		}

		signature.signUpdate(canonicalSignedInfo, 0, canonicalSignedInfo.length);
		
		byte[] derEncodedSignature = null;
		
		derEncodedSignature = signature.signFinal();
		
		try {
		    // JSAFE returns a DER SEQUENCE of r and s, while XML Signature stores the 40-byte
		    // concatenation, so the value is converted.
		    signatureValue = derDecodeDsaSignature(derEncodedSignature);
		}
		catch (ASN_Exception asnex) {
		    throw new XMLException("Error in signing XML document", asnex);
		}
	    }

	    else if (algorithm.equals("rsa-sha1")) {

		signature = JSAFE_Signature.getInstance("SHA1/RSA/PKCS1Block01Pad",
							 device);

		if (certj == null) {
		    signature.signInit((JSAFE_PrivateKey)signKey, random); 
		} else {
		 signature.signInit((JSAFE_PrivateKey)signKey, null, random, 
				    certj.getPKCS11Sessions()); 
		}

		signature.signUpdate(canonicalSignedInfo, 0, canonicalSignedInfo.length);

		// The buffer is sized by the signature object, e.g. 128 bytes for a 1024-bit RSA key.
		signatureValue = new byte[signature.getSignatureSize()];

		signature.signFinal(signatureValue, 0);
		
	    }

	    else if (algorithm.equals("hmac-sha1")) {

		
		    JSAFE_MAC mac = JSAFE_MAC.getInstance("HMAC/SHA1", device);

		    // The key must be a JSAFE_SecretKey; any other key type fails the cast.
		    mac.macInit((JSAFE_SecretKey)signKey, random);
		    mac.macUpdate(canonicalSignedInfo, 0, canonicalSignedInfo.length);
		    
		    /*
		     * Jsafe has no truncation  
		     */

		    if (hmacLength < 0 || (hmacLength%8 != 0) || ((hmacLength/8) > 20)) {
			throw new XMLException("Error in signing: Wrong HMAC output length: " +
					       hmacLength);
		    }

		    // The check above requires a non-negative multiple of 8 up to 160 bits: 160 passes and
		    // 100 fails, and 0 passes too. The output is the full getMACSize bytes whatever the
		    // length.
		    signatureValue = new byte[mac.getMACSize()];
		    mac.macFinal(signatureValue, 0);
		    mac.clearSensitiveData();
		
	    }
	    else {
		throw new XMLException("Error in signing:Unsupported signatureMethod");
	    }
	} 
	catch(JSAFE_Exception jsafeex) {

	    throw new XMLException("Error in signing XML document.", jsafeex);
	}

	if (signature != null) {
	    // Key material in the signature object is cleared once the value is taken; the HMAC branch
	    // clears its own MAC object.
	    signature.clearSensitiveData();
	}

	// Writes the new value as Base64 into the SignatureValue element of the document.
	setSignatureValueElement();
    }

    public VerificationInfo verify(CertJ certj, CertPathCtx ctx) throws XMLException {
	
	JSAFE_PublicKey publicKey = null;

	// Reset so a failed search leaves no index from an earlier call.
	verifyingCertIndex = -1;

	try {
	    if (certj == null) {
		throw new XMLException("Can't verify signature: certj not available");
	    }

	    // get certs and key if there are none
	    if (certificates == null && key == null){
		// Unlike sign, KeyInfo entries are read only when both certificates and key are missing.
		getCertificateAndKey(certj);
	    }

	    if (certificates == null && key != null){ 
		// A bare key is used as given, with no certificate backing it.
		publicKey = key;
	    }
	    else if (certificates != null && key == null) {
		
		if (ctx != null) {
		    for (int i = 0; i < certificates.length; i++) {
		     
			// With a path context, the first certificate whose path verifies supplies the key; if
			// none does, publicKey stays null and the later verify throws.
			if ((certificates[i] != null) &&
			    (certj.verifyCertPath(ctx, certificates[i]))) {

			    publicKey = certificates[i].getSubjectPublicKey(certj.getDevice());
			    verifyingCertIndex = i;
			    break;
			}
		    }
		}
		else if (certificates[0] != null) {
		    
		    // Without a context the first certificate is used unchecked; a null first entry leaves
		    // no key.
		    publicKey = certificates[0].getSubjectPublicKey(certj.getDevice());
		    verifyingCertIndex = 0;
		}
	    }
	    else if (certificates != null && key !=null){
		// compare the key with the keys of the certs, or check that a cert validates it

		for (int i = 0; i < certificates.length; i++) {
		    
		    if (ctx != null) {

			if (certificates[i] != null) {
			    
			    if (certj.verifyCertPath(ctx, certificates[i])) {
				// A certificate backs the key when its subject key equals it or when
				// validateCertificate accepts the key for it.
				if (certificates[i].getSubjectPublicKey(certj.getDevice()).equals(key)) {
				    
				    publicKey = key;
				}
				else if (certj.validateCertificate(ctx, certificates[i], key)) {
				    
				    publicKey = key;
				}
			    }
			}

		    }
		    else {

			// no cert path validation is needed
			if (certificates[i] != null) {
			    
			    // Without a context, a certificate backs the key when its subject key equals it or
			    // when its signature verifies under the key.
			    if (certificates[i].getSubjectPublicKey(certj.getDevice()).equals(key)) {
				publicKey = key;
			    }
			    else if (certificates[i].verifyCertificateSignature(certj.getDevice(),
										key, certj.getRandomObject())) {
				publicKey = key;
			    }
			}
		    }
		    // The first certificate that backs the key ends the loop and becomes the verifying
		    // certificate; if none does, publicKey stays null and verification throws.
		    if (publicKey != null) {
			verifyingCertIndex = i;
			break;
		    }
		}
		
	    }
	    
	}
        catch (CertificateException ce) {
            throw new XMLException("Error in verifying certificate", ce);
        }
	catch (CertJException cje) {
	    throw new XMLException("Error in verifying certificate.", cje);
	}

	// The chosen key is checked against the stored signature value on certj's device.
	return verify(certj, publicKey, certj.getDevice());
    }

    public VerificationInfo verify(JSAFE_Key _key, String device) throws XMLException {
	return verify(null, _key, device);
    }

    public VerificationInfo verify(CertJ certj, JSAFE_Key _key, String device) throws XMLException {

	if (c14nMethod == null) {
	    throw new XMLException("Canonicalization require");
	}

	VerificationInfo verInfo = new VerificationInfo();  

	if (signatureValue == null) {
	    throw new XMLException("Error in verify: no signature value present");
	}

	if (_key == null) {
	    throw new XMLException("Error in verify: verify key is null");
	}

	if (device == null) {
	    throw new XMLException("Error in verify: device not set");
	}

	byte[] canonicalSignedInfo;
	// Failures go into two parallel arrays grown by one per failed reference, so entry k of each
	// describes the same reference.
	int[] failedReferenceIndexes = new int[0];
	String[] failedExceptions = new String[0];
	boolean referenceVerified = true;

	if (references == null) {
	    throw new XMLException("Can't verify: no references present");
	}

	for (int i=0; i < references.size(); i++) {
	    if (references.elementAt(i) != null ) {
		StringBuffer failedDescription =  new StringBuffer();
		Reference reference = (Reference)references.elementAt(i);
		// Each Reference checks itself against this object and writes its reason into
		// failedDescription; every reference is checked even after one fails.
		if (!reference.verify(this, failedDescription)) {

		    referenceVerified = false;
		    
		    int[] tmpFailedReferenceIndexes = new int[failedReferenceIndexes.length];
		    String[] tmpFailedExceptions = new String[failedExceptions.length];
		    
		    for (int j = 0; j < failedReferenceIndexes.length; j++) {
			
			tmpFailedReferenceIndexes[j] = failedReferenceIndexes[j];
			System.arraycopy(failedExceptions, 0, tmpFailedExceptions, 0, failedExceptions.length);
		    }
		    
		    // resize
		    failedReferenceIndexes = new int[tmpFailedReferenceIndexes.length+1];
		    // Both arrays are rebuilt one longer and the old entries copied back, leaving the last
		    // slot for the new failure.
		    failedExceptions = new String[failedExceptions.length+1];
		    
		    // copy
		    for (int j = 0; j < tmpFailedReferenceIndexes.length; j++) {
			failedReferenceIndexes[j] = tmpFailedReferenceIndexes[j];
			failedExceptions[j] = tmpFailedExceptions[j];
		    }
		    
		    // add index
		    failedReferenceIndexes[tmpFailedReferenceIndexes.length] = i;
		    // The list index is stored, counting null entries, so failures at references 0 and 2
		    // give indexes 0 and 2.
		    failedExceptions[tmpFailedExceptions.length] = new
			String(failedDescription);
		}
	    }
	}
	
        if (failedReferenceIndexes.length > 0) {
            // Indexes and descriptions are set only when at least one reference failed.
            verInfo.setFailedReferenceIndexes(failedReferenceIndexes);
            verInfo.setDescriptions(failedExceptions);
        }

        if (c14nMethod.indexOf("#") != -1){
            canonicalSignedInfo = ParserHandler.nodeToByteArray(signedInfo, true, true, null);
        }
        else{
            canonicalSignedInfo = ParserHandler.nodeToByteArray(signedInfo, true, false, null);
        }

        // The signature is checked even when references failed, so the status can tell the two
        // failures apart.
        boolean signatureVerified = internalVerify(certj, _key, device, canonicalSignedInfo, 0, canonicalSignedInfo.length);

        // Status 0 means both passed, 1 only the signature failed, 2 only references failed, 3
        // both failed.
        if ((signatureVerified == true) &&
	    (referenceVerified == true)) {
            verInfo.setStatus(0);
        }

        if ((signatureVerified == false) &&
	    (referenceVerified == false)) {
            verInfo.setStatus(3);
        }

        if ((signatureVerified == true) &&
	    (referenceVerified == false)) {
            verInfo.setStatus (2);
        }

        if ((signatureVerified == false) &&
	    (referenceVerified == true)) {
            verInfo.setStatus(1);
        }

        return verInfo;
    }


    private boolean internalVerify(CertJ certj, JSAFE_Key _key, String device, byte[] canonicalSignedInfo, int offset, int length) throws XMLException {

	boolean result = false;

	if (_key == null) {

	    // A missing key yields false instead of an exception.
	    return false;

	}

	String algorithm = signatureMethod.substring(signatureMethod.indexOf("#")+1);
	try {

	  
	    if (algorithm.equals("dsa-sha1")) {

		JSAFE_Signature signature = JSAFE_Signature.getInstance("SHA1/DSA", device);

		if (certj == null) {
		    signature.verifyInit((JSAFE_PublicKey)_key, null);
		} else {
		    signature.verifyInit((JSAFE_PublicKey)_key, null, null, 
					 certj.getPKCS11Sessions());
		}

		signature.verifyUpdate(canonicalSignedInfo, offset, length);

		byte[] derEncodedSignature = null;

		try {
		    // The stored 40-byte r and s value is rebuilt into DER, the form JSAFE's DSA verifier
		    // takes.
		    derEncodedSignature = derEncodeSignature(signatureValue);
		}
		catch (com.rsa.asn1.ASN_Exception asnex) {
		    throw new XMLException("Can't verify signature.", asnex);
		}
		
		result = signature.verifyFinal(derEncodedSignature, 0, derEncodedSignature.length);

		signature.clearSensitiveData();
		
		return result;

	    }
	    else if (algorithm.equals("rsa-sha1")) {

		JSAFE_Signature signature = JSAFE_Signature.getInstance("SHA1/RSA/PKCS1Block01Pad", device);

		if (certj == null) {
		    signature.verifyInit((JSAFE_PublicKey)_key, null);
		} else {
		    signature.verifyInit((JSAFE_PublicKey)_key, null, null,
					 certj.getPKCS11Sessions());
		}
		
		
		signature.verifyUpdate(canonicalSignedInfo, offset, length);
		
		result = signature.verifyFinal(signatureValue, 0, signatureValue.length);

		signature.clearSensitiveData();

		return result;

	    }
	    else if (algorithm.equals("hmac-sha1")) {
		
		JSAFE_MAC mac = JSAFE_MAC.getInstance("HMAC/SHA1", device);

		mac.verifyInit((JSAFE_SecretKey)_key, null);
		mac.verifyUpdate(canonicalSignedInfo, offset, length);

		// A length mismatch, e.g. a 10-byte value against a 20-byte MAC, yields false without
		// calling verifyFinal.
		if (signatureValue.length != mac.getMACSize()) {
		    result = false;
		}
		else { 
		    result = mac.verifyFinal(signatureValue, 0, signatureValue.length);
		}

		mac.clearSensitiveData();

		return result;

	    }
	    else {
		// An algorithm outside the three yields false rather than an exception.
		return false;
	    }
	    
	} catch (JSAFE_Exception jsafeex){

	    throw new XMLException("Can't verify signature.", jsafeex);

	}
	
    }

    /**
     * Returns a clone of the certificate recognized as the verifying
     * certificate by verify(CertJ, CertPathCtx).
     *
     * @return the verifying certificate, or null if none was recognized
     * or it is not an X509Certificate.
     *
     * @exception CloneNotSupportedException if cloning the certificate fails.
     */
    public Certificate getVerifyingCert()
    throws CloneNotSupportedException {

        // No way we can verify something that wasn't already set in the array
        if (certificates == null || verifyingCertIndex == -1) {
            return null;
        }

        // if the verifying cert is found clone it and return
        if (certificates[verifyingCertIndex] instanceof X509Certificate) {
            // A clone is returned, so the stored certificate is not handed to the caller.
            return (Certificate)((X509Certificate)certificates[verifyingCertIndex]).clone();
        } else {
            return null;
        }
    }
    
    public void setSignatureElement(Element signatureElement){
	// Setting this lets setSignatureValueElement skip the template search.
	this.signatureElement = signatureElement;
    }

    public Element getSignatureElement() {
	return signatureElement;
    }
   
	
    public void setXMLNamespace(String namespace) throws XMLException{

	// A null namespace is ignored and keeps the current value.
	if (namespace != null) {
	    for (int i = 0; i < SUPPORTED_XML_NAMESPACES.length; i++) {
		
		if (namespace.equals(SUPPORTED_XML_NAMESPACES[i])){
		    xmlNamespace = namespace;
		    return;
		}
		
	    }

	    throw new XMLException("Not suppored XML namespace value:"+namespace);

	}

    }

    public String getXMLNamespace() {
	return this.xmlNamespace;
    }
   
    public void setDocument(Document doc){

	this.document = doc;

    }

    public void setDocument(Document doc, boolean useTemplate){
	this.document = doc;
	this.useTemplate = useTemplate;
	if(useTemplate){
	    // Template mode clears the prefix so the one parseTemplate reads from the template is
	    // used.
	    namespacePrefix = null;
	}
    }

    public boolean useTemplate(){
	return useTemplate;
    }


    public Document getDocument(){

	return document;

    }

    public void setFlags(int flags){

	this.flags = flags;

    }

    public int getFlags(){

	return flags;
    }

    private void getCertificateAndKey(CertJ certj) throws XMLException {

	try {

	    if (keyInfos != null){
		Certificate[] tmpCerts;
		
		for (int i = 0; i < keyInfos.size(); i++){
		    
		    if (keyInfos.elementAt(i) != null) {
			
			if (((KeyInfo)keyInfos.elementAt(i)).hasCertificate()) {
			    
			    // Certificates already held come first in the merged array.
			    Certificate[] allCerts = new Certificate[0];
			    
			    if (certificates != null) {
				
				allCerts = new Certificate[certificates.length];
				System.arraycopy(certificates, 0, allCerts, 0, certificates.length);
				
			    }
			    
			    tmpCerts = ((KeyInfo)keyInfos.elementAt(i)).getCertificates(certj);
			    
			    // Each KeyInfo's certificates are appended after those already held, e.g. 1
			    // existing plus 2 from a KeyInfo gives an array of 3 in that order.
			    certificates = new Certificate[allCerts.length + tmpCerts.length];

			    System.arraycopy(allCerts, 0, certificates, 0, allCerts.length);
			    
			    System.arraycopy(tmpCerts, 0, certificates, allCerts.length, tmpCerts.length);
			    
			}
			
			if (((KeyInfo)keyInfos.elementAt(i)).hasKey()) {
			    // A later KeyInfo with a key replaces an earlier one, so the last one wins.
			    key = ((KeyInfo)keyInfos.elementAt(i)).getKey();
			}
			
		    }
		}		    
	    }
	    
	} catch (CertJException cje) {
	    throw new XMLException("Error in retrieving certificates/publicKey.", cje);
	}
    }

	
    private byte[] derEncodeSignature(byte[] rawSignature) throws ASN_Exception {
	
	SequenceContainer sqc = new SequenceContainer(0, true, 0);
	EndContainer ec = new EndContainer();
	// r is read from bytes 0 to 19 and s from bytes 20 to 39, so rawSignature must hold at least
	// 40 bytes.
	IntegerContainer ic1 = new IntegerContainer(0, true, 0, rawSignature, 0, 20, true);
	IntegerContainer ic2 = new IntegerContainer(0, true, 0, rawSignature, 20, 20, true);
	ASN1Container[] a = {sqc, ic1, ic2, ec};
	ASN1Template template = new ASN1Template(a);
	template.derEncodeInit();
	// 48 bytes cover the largest case: a 2-byte SEQUENCE header plus two INTEGERs, each with 2
	// header bytes and up to 21 content bytes when a 20-byte value needs a leading zero to stay
	// positive.
	byte[] buf = new byte[48];
	int len = template.derEncode(buf, 0);
	// The result is trimmed to the encoded length, e.g. 46 bytes when neither value needs a
	// leading zero.
	byte[] signature = new byte[len];
	System.arraycopy(buf, 0, signature, 0, len);
	return signature;
    }


    // converts a DER encoded DSA signature into r and s as two 20-byte big-endian values
    private byte[] derDecodeDsaSignature(byte[] _derSignature) throws ASN_Exception{

	int rIndex, sIndex, k, l, half = 20;
	byte result[] = new byte[40];
	
	SequenceContainer sqc = new SequenceContainer(0);
	EndContainer ec = new EndContainer();
	IntegerContainer ic1 = new IntegerContainer(0);
	IntegerContainer ic2 = new IntegerContainer(0);
	
	ASN1Container[] a = { sqc, ic1, ic2, ec };
	// After decoding, each IntegerContainer locates its value in its data array through dataOffset
	// and dataLen.
	ASN1.berDecode(_derSignature, 0, a);
	rIndex = ic1.dataOffset + ic1.dataLen - 1;
	sIndex = ic2.dataOffset + ic2.dataLen - 1;

	// Bytes are copied backward into a fixed 20-byte slot, so a 21-byte integer loses its leading
	// byte and a shorter one is left-padded with zeros; a 19-byte s fills result[21] to result[39]
	// and result[20] stays 0.
	for(k = half - 1; k >= 0; k--) {
	    if (sIndex >= ic2.dataOffset) {
		result[k+half] = ic2.data[sIndex];
	    }
	    sIndex--;
	}

	// r is right-aligned the same way into result[0] to result[19].
	for(l = half - 1; l >= 0; l--) {
	    if (rIndex >= ic1.dataOffset) {
		result[l] = ic1.data[rIndex];
	    }
	    rIndex--;
	}
	return result;
    }

    
}
