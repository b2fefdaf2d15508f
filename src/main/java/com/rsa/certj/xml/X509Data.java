package com.rsa.certj.xml;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>X509Data</code> class represents the X509Data tag in the <code>KeyInfo</code> tag.
 * This class provides functions to access X509 Certificate, CRL and other meaningful data which will be used
 * for signature validation and to generate the <code>X509Data</code> tag in the
 * <code>KeyInfo</code> tag.
 *
 * <br/>
 */
public class X509Data extends KeyInfo {
    /**
     * The issuer name and the serial number form one pair. The generate and lookup methods both
     * refuse to use one without the other.
     */
    private X500Name issuerName;
    private byte[] serialNum;
    private X500Name subjectName;
    private SubjectKeyID subjectKeyID;
    /**
     * A null Vector means no certificates have been stored. getCertificates then looks them up in
     * a database instead.
     */
    private Vector certificates;
    private X509CRL crl;

    /**
     * Creates an instance of <code>X509Data</code>.
     * All data are set to <code>null</code> and need to be set later.
     */
    public X509Data() {
    }
    
    /**
     * Creates an instance of <code>X509Data</code>. All data are set at on call.
     *
     * @param       issuerName   The name of the Issuer.
     *                                       
     *
     * @param       serialNum     The serial number that come with the X509Name.
     * 
     * @param       subjectName   The name of the Subject.
     * 
     * @param       subjectKeyID  Subject key ID.
     * 
     * @param       certificates  Certificate array.
     * 
     * 
     * @param       crl           One CRL.
     */
    public X509Data(X500Name issuerName, byte[] serialNum,
                    X500Name subjectName, SubjectKeyID subjectKeyID,
                    X509Certificate[] certificates, X509CRL crl) {

        this.issuerName = issuerName;
        this.serialNum = serialNum;
        this.subjectName = subjectName;
        this.subjectKeyID = subjectKeyID;
        
        int i;
        
        // With a null array the certificate list stays null, not empty.
        if (certificates != null) {
            this.certificates = new Vector(certificates.length);
            for (i=0; i<certificates.length; i++) {
                this.certificates.addElement(certificates[i]);
            }
        }
        this.crl = crl;
    }

    /**
     * Returns the signature verification method that can use stored in this element.
     *
     * @return          the X509Data key info type, <code>2</code>.
     */
    public int getKeyInfoType() {
        // Type code returned for X509Data key info.
        return 2;
    }
    
    
    /**
     * Returns the type indicator of this type object.
     *
     * @return          <code>"X509Data"</code>.
     */
    public String getKeyInfoName() {
        return "X509Data";
    }

     /**
     * Returns the DSS element for generating the signature.
     *
     * @param       rootDoc  root document which is needed to generate <code>KeyInfo</code> element.
     *
     * @param       namespaceURI  namespace URI of the XML signature.
     * 
     * @param       prefix  prefix of the XML signature namespace.
     * 
     * @return      the <code>Element</code> which contains X509Data tag.
     * @exception   XMLException  Any error encountered in this method.
     */
    public Element generateKeyInfo(Document rootDoc, String namespaceURI, String prefix) throws XMLException {

        if (rootDoc == null) 
            throw new XMLException("Error in generating X509Data element: " +
                "root document not available");

        Element X509DataElement = rootDoc.createElementNS(namespaceURI,
                prefix + "X509Data");
        // Whitespace text nodes exist only to indent the output, and they sit between the child
        // elements. Leaving them out does not change the data.
        X509DataElement.appendChild(rootDoc.createTextNode("\n      "));    //for nice format
        
        if (issuerName != null) {
            // An issuer name without a serial number cannot be written as X509IssuerSerial, so it
            // is an error. A serial number without an issuer name is silently left out.
            if (serialNum == null) 
                throw new XMLException("Error in generating X509Data element: Serial number and issuer name" +
                " must be present together");
            Element issuerSerialElement = rootDoc.createElementNS(namespaceURI,
                    prefix + "X509IssuerSerial");
            X509DataElement.appendChild(issuerSerialElement);
            X509DataElement.appendChild(rootDoc.createTextNode("\n      "));
            Element issuerNameElement = rootDoc.createElementNS(namespaceURI,
                    prefix + "X509IssuerName");
            Node issuerNameText = rootDoc.createTextNode(issuerName.toString());
            issuerNameElement.appendChild(issuerNameText);

            Element serialNumberElement = rootDoc.createElementNS(namespaceURI,
                    prefix + "X509SerialNumber");
            // The serial number bytes are written as an integer string. parseKeyInfo reads them
            // back with ParserHandler.intStringToByteArray.
            Node serialNumberText = rootDoc.createTextNode(ParserHandler.byteArrayToIntString(serialNum, 
                0, serialNum.length));
            serialNumberElement.appendChild(serialNumberText);

            // The name comes before the serial number inside X509IssuerSerial.
            issuerSerialElement.appendChild(rootDoc.createTextNode("\n        "));
            issuerSerialElement.appendChild(issuerNameElement);
            issuerSerialElement.appendChild(rootDoc.createTextNode("\n        "));
            issuerSerialElement.appendChild(serialNumberElement);
            issuerSerialElement.appendChild(rootDoc.createTextNode("\n      "));
        }
        if (subjectName != null) {
            Element subjectNameElement = rootDoc.createElementNS(namespaceURI,
                    prefix + "X509SubjectName");
            Node subjectNameText = rootDoc.createTextNode(subjectName.toString());
            subjectNameElement.appendChild(subjectNameText);

            X509DataElement.appendChild(subjectNameElement);
            X509DataElement.appendChild(rootDoc.createTextNode("\n      "));
        }
        if (subjectKeyID != null) {
            Element skiElement = rootDoc.createElementNS(namespaceURI,
                    prefix + "X509SKI");
            byte[] keyID = subjectKeyID.getKeyID();
            // A SubjectKeyID with no key ID still produces an empty X509SKI element.
            if (keyID != null) {
                byte[] base64KeyID = Base64Transformer.
                    encodeBase64(keyID, 0, keyID.length);
                Node skiValue = rootDoc.createTextNode(new String(base64KeyID));
                skiElement.appendChild(skiValue);
            }
            X509DataElement.appendChild(skiElement);
            X509DataElement.appendChild(rootDoc.createTextNode("\n      "));
        }
        try {
            if (crl != null) {
                Element X509CRLElement = rootDoc.createElementNS(namespaceURI,
                        prefix + "X509CRL");
                // The DER length is asked for first so the buffer is exactly the size
                // getDEREncoding fills, starting at offset 0.
                byte[] derCRL = new byte[crl.getDERLen(0)];

                crl.getDEREncoding(derCRL, 0, 0);
                byte[] base64CRL = Base64Transformer.encodeBase64(derCRL,
                        0, derCRL.length);
                Node X509CRLValue = rootDoc.createTextNode(new String(base64CRL));
                X509CRLElement.appendChild(X509CRLValue);
                X509DataElement.appendChild(X509CRLElement);
                X509DataElement.appendChild(rootDoc.createTextNode("\n      "));
            }
                
            if (certificates != null && !certificates.isEmpty()) {
                for (int i=0; i<certificates.size(); i++) {
                    Element X509CertElement = rootDoc.createElementNS(namespaceURI,
                        prefix + "X509Certificate");
    
                    // A null entry gets an element created, but the element is never appended, so
                    // it leaves no trace in the output.
                    if (certificates.elementAt(i) != null) {
                        X509Certificate cert = (X509Certificate)certificates.elementAt(i);
                        byte[] derCert = new byte[cert.getDERLen(0)];
                        cert.getDEREncoding(derCert, 0, 0);      
                        byte[] base64Cert = Base64Transformer.encodeBase64(derCert,
                            0, derCert.length);
                        Node certData = rootDoc.createTextNode(new String(base64Cert));
    
                        X509CertElement.appendChild(certData);
                        X509DataElement.appendChild(X509CertElement);
                        // The last certificate is followed by a shallower indent, so the closing
                        // X509Data tag lines up with its parent.
                        if (i == certificates.size() - 1)
                            X509DataElement.appendChild(rootDoc.createTextNode("\n    ")); //for nice format
                        else
                            X509DataElement.appendChild(rootDoc.createTextNode("\n      "));
                    }
                }
            }
        } catch (CertificateException e) {
            throw new XMLException("Error in generating X509Data element: " +
                "Can't load X509Certificate data: ", e);
        }
        return X509DataElement;
    }

     /**
     * Parse XML signature format to Java format.
     *
     * @param       inputElement    input element <code>X509Data</code>.
     *                      
     * @param       namespaceURI    namespace URI of the XML signature
     * 
     * @exception   XMLException    Any error encountered in this method.
     */

    public void parseKeyInfo(Element inputElement, String namespaceURI)
        throws XMLException {
        // A null element is ignored and leaves every field as it was.
        if (inputElement != null) {
            try {
                byte[] buf = null;
                // getElementsByTagNameNS searches all descendants. For each kind, only the first
                // matching element is read, except X509Certificate.
                NodeList childNL = inputElement.getElementsByTagNameNS(namespaceURI, "X509CRL");
                if (childNL.getLength() > 0) {
                    NodeList CRLValue = childNL.item(0).getChildNodes();
                    if (CRLValue.getLength() > 0) {
                        // Only the first child node's value is decoded.
                        String valueStr = CRLValue.item(0).getNodeValue();
                         buf = valueStr.getBytes();
                        byte[] decodeCRL = Base64Transformer.decodeBase64Data(buf,
                                        0, buf.length);
                        crl = new X509CRL(decodeCRL, 0, 0);
                    }
                }
                childNL = inputElement.getElementsByTagNameNS(namespaceURI, "X509SubjectName");
                if (childNL.getLength() > 0) {
                    NodeList nameValue = childNL.item(0).getChildNodes();
                    if (nameValue.getLength() > 0) {
                        String valueStr = nameValue.item(0).getNodeValue();
                        // Newlines in a wrapped name become spaces, and trailing spaces are
                        // trimmed before the name is parsed. For example, "CN=A,\nO=B\n" becomes
                        // "CN=A, O=B".
                        valueStr = valueStr.replace('\n',' ');
                        valueStr = removeEndSpaces(valueStr);
                        subjectName = new X500Name(valueStr);
                    }
                }
                childNL = inputElement.getElementsByTagNameNS(namespaceURI, "X509SKI");
                if (childNL.getLength() > 0) {
                    NodeList skiValue = childNL.item(0).getChildNodes();
                    if (skiValue.getLength() > 0) {
                        String valueStr = skiValue.item(0).getNodeValue();
                        buf = valueStr.getBytes();
                        byte[] decodeKeyID = Base64Transformer.decodeBase64Data(buf,
                                                0, buf.length);
                        subjectKeyID = new SubjectKeyID(decodeKeyID, 0,
                                        decodeKeyID.length, false);
                    }
                }
                childNL = inputElement.getElementsByTagNameNS(namespaceURI, "X509IssuerName");
                if (childNL.getLength() > 0) {
                    // An issuer name with no X509SerialNumber element is rejected. The reverse
                    // case is not checked: a serial number alone is never read.
                    NodeList serialNumNL = inputElement.getElementsByTagNameNS(namespaceURI, "X509SerialNumber");
                    if (serialNumNL.getLength() == 0)
                        throw new XMLException("IssuerName and serial number both are needed");
                    NodeList serialNumChildren = serialNumNL.item(0).getChildNodes();
                    if(serialNumChildren.getLength() > 0) {
                        String valueStr = serialNumChildren.item(0).getNodeValue();
                        // The serial number is read before the issuer name. If X509SerialNumber
                        // has no text, serialNum keeps its earlier value.
                        serialNum = ParserHandler.intStringToByteArray(valueStr);
                    }
                    
                    NodeList issuerNameChildren = childNL.item(0).getChildNodes();
                    if(issuerNameChildren.getLength() > 0) {
                        String valueStr = issuerNameChildren.item(0).getNodeValue();
                        valueStr = valueStr.replace('\n',' ');
                        valueStr = removeEndSpaces(valueStr);
                        issuerName = new X500Name(valueStr);
                    }
                }
                childNL = inputElement.getElementsByTagNameNS(namespaceURI, "X509Certificate");
                if (childNL.getLength() > 0) {
                    // Earlier certificates are discarded only when the element holds at least one
                    // X509Certificate. Otherwise the current list is kept.
                    if (certificates == null) {
                        certificates = new Vector(childNL.getLength());
                    }
                    else {
                        certificates.ensureCapacity(childNL.getLength());
                        certificates.removeAllElements();
                    }
                }
                for (int i=0; i<childNL.getLength(); i++) {
                    NodeList certChildren = childNL.item(i).getChildNodes();
  
                    if (certChildren.getLength() > 0) {
                        String certValue = certChildren.item(0).getNodeValue();
                    
                        if (certValue != null) {
                            buf = certValue.getBytes();
                            byte[] decodeCertValue = Base64Transformer.decodeBase64Data(buf,
                                                    0, buf.length);

                            // Certificate entries with no text or no decoded bytes are skipped.
                            if (decodeCertValue != null) {
                                certificates.addElement(new X509Certificate(decodeCertValue, 0, 0));
                            }
                        }
                    }
                }        
            } catch (Exception e) {
                // Every failure, including a bad base64 value, a bad name or a bad DER value, is
                // wrapped in one XMLException. Fields set before the failure keep their new
                // values.
                throw new XMLException("Error in loading X509Certificate: ", e);
            } 
        }    
    }

    /**
     * Removes trailing spaces only; leading spaces stay. For example, "CN=A  " becomes "CN=A", and
     * "   " becomes "".
     */
    private String removeEndSpaces(String item) {
        int i=0;

        // Scans back from the end and cuts after the last character that is not a space.
        for (i=item.length(); i>0; i--) {
            if (!item.substring(i-1,i).equals(" ")) {
                return item.substring(0,i);
            }
        }
        return item.substring(0, i);
    }


    /**
     * Sets the X509SubjectName data.
     *
     * @param       subName  subject name.
     */
    public void setX509SubjectName(X500Name subName) {
        subjectName = subName;
    }

    /**
     * Sets the X509 Issuer Serial.
     *
     * @param       issName  Name of Issuer.
     * 
     * @param       serial  serial number.
     */
    public void setX509IssuerSerial(X500Name issName, byte[] serial) {
        this.issuerName = issName;
        serialNum = serial;
    }


    /**
     * Sets the X509 SKI.
     *
     * @param       subjectKeyID SKI of subject.
     */
    public void setX509SKI(SubjectKeyID subjectKeyID) {
        this.subjectKeyID = subjectKeyID;
    }

    /**
     * Sets the X509 CRL.
     *
     * @param       crl  one CRL.
     */
    public void setX509CRL(X509CRL crl) { 
        this.crl = crl;
    }

    /**
     * Unsupported: Sets the key from the parameter.
     * 
     * @param       key  public key.
     * @exception   XMLException Always throws here.
     */
    public void setKey(JSAFE_PublicKey key)
        throws XMLException {
        throw new XMLException("X509Data should not store key");
    }

    /**
     * Sets the Certificate to this X509 data.
     *
     * @param       certs  Array of certificates.
     */
    public void setCertificates(Certificate [] certs) {
        // A null array leaves the current list unchanged. A non-null array replaces the list, and
        // an empty array leaves it empty but non-null.
        if (certs != null) {
            int i;
            if (certificates == null) {
                certificates = new Vector(certs.length);
            }
            else {
                certificates.ensureCapacity(certs.length);
                certificates.removeAllElements();
            }
            for (i=0; i<certs.length; i++) {
                certificates.addElement(certs[i]);
            }
        }
    }

    /**
     * Gets the Certificates associated with this X509 data.
     *
     * @return      Array of Certificates.
     *
     * @param       certj                   Initialized CertJ Helper.
     *
     * @exception   XMLException            Any error encountered in this method.
     */

    public Certificate [] getCertificates(CertJ certj)
        throws XMLException {
        DatabaseService dbserv;

        // Stored certificates are returned without touching the database. The database is used
        // only when the list is null.
        if (certificates == null) {
            if (certj == null) {
                throw new XMLException ("Can't retrieve certificates: certj object is null");
            }
            try {
                dbserv = (DatabaseService)certj.bindServices(1);

                // The CRL is inserted into the database before any lookup.
                if (crl != null) {
                    dbserv.insertCRL(crl);
                }
                
                Vector certVector = new Vector();

                // An issuer name and a serial number are only usable together, so having just one
                // of them is an error here.
                if ((issuerName != null && serialNum == null) ||
                    (serialNum != null && issuerName == null)) {
                    throw new XMLException("Serial number and issuer name must be present at the same time");
                }

                // Issuer and serial lookup runs first. The subject and SKI steps below either
                // query the database or filter its results.
                if (issuerName != null) {
                    dbserv.selectCertificateByIssuerAndSerialNumber(issuerName, serialNum,
                                certVector);
                }
                
                if (subjectName != null) {
                    // An empty result means no earlier lookup found anything, so the subject name
                    // becomes the query rather than a filter.
                    if (certVector.isEmpty()) {
                        dbserv.selectCertificateBySubject(subjectName, certVector);
                    }
                    else {
                        int i;

                        // Matches are added to the certificates field, which caches them for later
                        // calls.
                        for (i=0; i<certVector.size(); i++) {
                            if (((X509Certificate)certVector.elementAt(i)).compareSubjectName(subjectName)) {
                            //if that certificate's subject name is the same as subjectname
                                if (certificates == null) 
                                    certificates = new Vector();
                                certificates.addElement(certVector.elementAt(i));
                            }
                        }
                    }                    
                }
                if (subjectKeyID != null) {
                    // The subject key ID is wrapped in a one-entry extension set, because the
                    // database is queried by extensions.
                    if (certVector.isEmpty()) {
                        X509V3Extensions exts = new X509V3Extensions(1);
                        exts.addV3Extension(subjectKeyID);
                        dbserv.selectCertificateByExtensions(null, exts, certVector);
                    }
                    else {
                        int i;

                        // Only certificates whose subject key ID extension holds the same key ID
                        // bytes are kept.
                        for (i=0; i<certVector.size(); i++) {
                            X509V3Extensions exts = ((X509Certificate)certVector.elementAt(i)).getExtensions();
                            
                            //get the certificate's SKI, if it is the same as skiData, then we get it
                            if (exts != null) {
                                SubjectKeyID ski = 
                                (SubjectKeyID)exts.getExtensionByType(14);
                                if (ski != null) {
                                    byte []certSKI = ski.getKeyID();
                            
                                    if (CertJUtils.byteArraysEqual(certSKI, subjectKeyID.getKeyID()))  {
                                        if (certificates == null) 
                                            certificates = new Vector();
                                        certificates.addElement(certVector.elementAt(i));
                                    }
                                }
                            }
                        }
                    }                    
                }               

                // An empty result from every lookup is an error, not an empty array.
                if (certVector.isEmpty())
                    throw new XMLException("Can't retrieve certificate.");
                // Reached when no filter stored anything. The full lookup result is then cached
                // and returned.
                if (certificates == null) {
                    int i;
                    certificates = new Vector(certVector.size());

                    for (i=0; i<certVector.size(); i++) {
                        certificates.addElement(certVector.elementAt(i));
                    }

                    X509Certificate[] certs = new X509Certificate [certificates.size()];
                    certificates.copyInto(certs);
                    return certs;
                }
            }
            catch (CertJException e) {
                 throw new XMLException("Can't retrieve certificate: ", e);
            }
            catch (CertificateException ce) {
                 throw new XMLException("Can't retrieve certificate: ", ce);
            }
        }
        // The caller gets a new array. Changing the array does not change the stored list.
        X509Certificate[] certs = new X509Certificate [certificates.size()];
        certificates.copyInto(certs);
        return certs;
    }
    
    /**
     * Gets the X509 CRL associated with this X509 data.
     *
     * @return                  the CRL.
     *
     */
    public X509CRL getX509CRL() {
        return crl;
    }

    /**
     * Gets the X509 SKI associated with this X509 data.
     *
     * @return                  the SKI.
     *
     */
    public SubjectKeyID getX509SKI() {
        return subjectKeyID;
    }

    /**
     * Gets the subject name associated with this X509 data.
     *
     * @return                  the subject name.
     *
     */
    public X500Name getX509SubjectName() {
        return subjectName;
    }

    /**
     * Gets the issuer name associated with this X509 data.
     *
     * @return                  the X500 name.
     *
     */
    public X500Name getX509IssuerName() {
        return issuerName;
    }

    /**
     * Gets the serial number associated with this X509 data.
     *
     * @return  byte array which contains serial number.
     */
    public byte[] getSerialNum() {
        return serialNum;
    }

    /**
     * X509Data does not support storing a public key.
     *
     * @return            False.
     */
    public boolean hasKey() {
        return false;
    }

    /**
     * X509Data does not support return a public key.
     *
     * @return            <code>null</code>.
     */
    public JSAFE_PublicKey getKey() {
        return null;
    }

    /**
     * Check whether Certificate is stored or not.
     *
     * @return            <code>true</code> if certificate is stored, or if the issuer and 
     *                   serial number, the SKI or the subject name are set. Return
     *                   <code>false</code> otherwise.
     */
    public boolean hasCertificate() {
        // Lookup data also counts as having a certificate, because getCertificates can resolve it
        // through a database. An issuer name counts only together with a serial number.
        if (certificates != null || (serialNum != null && issuerName != null) || subjectKeyID != null || subjectName != null) {
            return true;
        }

        return false;
    }

    /**
     * Clone this <code>X509Data</code> object.
     *
     * @return     clone of this <code>X509Data</code>.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies references, so each non-null field is replaced with its own clone
        // below.
        X509Data copy = (X509Data)super.clone();
        if (issuerName != null)
            copy.issuerName = (X500Name)issuerName.clone();
        if (serialNum != null)
            copy.serialNum = serialNum.clone();
        if (subjectName != null) 
            copy.subjectName = (X500Name)subjectName.clone();
        if (subjectKeyID != null)
            copy.subjectKeyID = (SubjectKeyID)subjectKeyID.clone();
        // Each certificate is cloned into a new Vector. Elements are cast to X509Certificate here.
        if (certificates != null) {
            int i;
            copy.certificates = new Vector(certificates.size());
            for (i=0; i<certificates.size(); i++) {
                copy.certificates.addElement(
                            ((X509Certificate)certificates.elementAt(i)).clone());
            }
        }
        if (crl != null)
            copy.crl = (X509CRL)crl.clone();
        return copy;
    }
}
