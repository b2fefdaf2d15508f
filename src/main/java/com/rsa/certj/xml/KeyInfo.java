/*
 * Root of the key information types found in a signature's KeyInfo element. getInstance maps an
 * element name to a new instance, and subclasses parse and generate the element and give
 * certificates or a key.
 */
package com.rsa.certj.xml;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>KeyInfo</code> is the parent of the kinds of key information a <code>KeyInfo</code>
 * element of a signature holds. <code>getInstance</code> gives the kind for an element name.
 */
public abstract class KeyInfo implements Cloneable, Serializable {

    /**
     * Returns a new key info of the kind the element name gives, with or without a prefix.
     *
     * @exception XMLException if no supported kind has that name.
     */
    public static KeyInfo getInstance(String nodeName) throws XMLException {
        if (nodeName == null)
            throw new XMLException("Key info name is null");
        // Drops any prefix: "ds:X509Data" gives "X509Data", and a name with no colon stays whole
        // since indexOf returns -1.
        String localName = nodeName.substring(nodeName.indexOf(':') + 1);
        if (localName.equals("X509Data"))
            return new X509Data();
        // X509Data is the only name accepted.
        throw new XMLException("Not supported key info: " + nodeName);
    }

    public abstract void parseKeyInfo(Element inputElement, String namespaceURI) throws XMLException;

    public abstract Element generateKeyInfo(Document rootDoc, String namespaceURI, String prefix) throws XMLException;

    public abstract Certificate[] getCertificates(CertJ certj) throws XMLException;

    public abstract boolean hasCertificate();

    public abstract boolean hasKey();

    public abstract JSAFE_PublicKey getKey();
}
