package com.rsa.certj.xml;

import com.rsa.certj.xml.dsig.EnvelopedTransformer;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.NodeList;

/**
 * <code>Transformer</code> is the abstract parent class for handling transformations.
 * By calling static method <code>Transformer.getInstance</code> and
 * <code>Transformer.getAllTransformsInfo</code>. The user can retrieve basic and
 * derived transformations and save them to variables of the
 * <code>Transformer</code> type.
 * 
 * Supported transformations are:
 * <p>Base64</p>
 * <p>"http://www.w3.org/TR/1999/REC-xpath-19991116"</p>
 * <p>"http://www.w3.org/2000/09/xmldsig#enveloped-signature"</p>
 * <p>"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"</p>
 * <p>"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"</p>
 * <p>"http://www.w3.org/TR/2001/PR-xml-c14n-20010119"</p>
 * <p>"http://www.w3.org/TR/2001/PR-xml-c14n-20010119#WithComments"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20001212"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20001212#WithComments"</p>
 * <p>"http://www.w3.org/TR/2000/CR-xml-c14n-20001026"</p>
 * <p>"http://www.w3.org/TR/2000/CR-xml-c14n-20001026#WithComments"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20001011"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20001011#WithComments"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20000907"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20000907#WithComments"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20000710"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20000710#WithComments"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20000613"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20000613#WithComments"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20000601"</p>
 * <p>"http://www.w3.org/TR/2000/WD-xml-c14n-20000601#WithComments"</p>
 * <br/><p>
 *
 * Any application may extend the tranformation list by putting entries into the
 * <code>Hashtable</code> which is returned from the call 
 * <code>Transformer.getAllTransformsInfo</code>. The key of each entry is the
 * algorithm URI and the value is an instance of a subclass of
 * <code>Transformer</code>.</p>
*/
public abstract class Transformer implements Serializable, Cloneable {

    /**
     * List of base64 transformation tag names.
     */
    public static final
        String[] BASE64_LIST = {
            "http://www.w3.org/2000/09/xmldsig#base64",
            "http://www.w3.org/2000/07/xmldsig#base64"
        };

    /**
     * List of Canonicalization tag names.
     */
    public static final
        String[] C14N_LIST = {
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
            "http://www.w3.org/TR/2001/PR-xml-c14n-20010119",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20001212",
            "http://www.w3.org/TR/2000/CR-xml-c14n-20001026",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20001011",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000907",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000710",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000613",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000601"
        };

    /**
     * List of Canonicalization with Comments tag names.
     */
    public static final
        String[] C14N_WITH_COMMENTS_LIST = {
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
            "http://www.w3.org/TR/2001/PR-xml-c14n-20010119#WithComments",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20001212#WithComments",
            "http://www.w3.org/TR/2000/CR-xml-c14n-20001026#WithComments",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20001011#WithComments",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000907#WithComments",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000710#WithComments",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000613#WithComments",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000601#WithComments"
        };

    /**
     * List of XPATH transformation tag names.
     */
    public static final
        String[] XPATH_LIST = {
            "http://www.w3.org/TR/1999/REC-xpath-19991116"
        };
    
    /**
     * List of Enveloped signature tag names.
     */
    public static final
        String[] ENVELOPED_SIGNATURE_LIST = {
            "http://www.w3.org/2000/09/xmldsig#enveloped-signature",
            "http://www.w3.org/2000/07/xmldsig#enveloped-signature"
        };
    
    /**
     * One shared instance per transform kind is registered. getInstance hands out clones, so
     * callers never get these registered objects themselves.
     */
    private static Transformer base64Transformer   = new Base64Transformer();
    private static Transformer c14nTransformer  = new C14NTransformer();
    private static Transformer envelopedTransformer = new EnvelopedTransformer();
    private static Transformer xpathTransformer = new XPATHTransformer();
    /**
     * Registry from algorithm URI to the registered Transformer. It is filled once, when the class
     * loads, and getAllTransformsInfo exposes it for applications to change.
     */
    private static Hashtable transformsInfo  = new Hashtable();

    static {
        int i;
        
        // Both base64 URIs map to the same instance. Each URI is a separate key, so either
        // spelling is accepted.
        for (i = 0; i < BASE64_LIST.length; i++) {
            transformsInfo.put(BASE64_LIST[i], base64Transformer);
        }
        // Canonicalization with and without comments share one instance. The chosen URI is passed
        // to it later through setTransformAlgorithm.
        for (i = 0; i < C14N_LIST.length; i++) {
            transformsInfo.put(C14N_LIST[i], c14nTransformer);
        }
        for (i = 0; i < C14N_WITH_COMMENTS_LIST.length; i++) {
            transformsInfo.put(C14N_WITH_COMMENTS_LIST[i], c14nTransformer);
        }
        for (i = 0; i < XPATH_LIST.length; i++) {
            transformsInfo.put(XPATH_LIST[i], xpathTransformer);
        }
        for (i = 0; i < ENVELOPED_SIGNATURE_LIST.length; i++) {
            transformsInfo.put(ENVELOPED_SIGNATURE_LIST[i], envelopedTransformer);
        }
    }
    
    /**
     * Retrieves Hashtable which consists all supported URIs.
     * 
     * @return      Hashtable which contains all supported URIs. The URI
     *              string is the key of each value in the table. User
     *              can directly remove or add values into the table. 
     */
    public static Hashtable getAllTransformsInfo() {
        // Returns the live table, not a copy. Entries added or removed here change what
        // getInstance can find from then on.
        return transformsInfo;
    }
    
    
    /**
     * Retrieves the URI by which this Transformer was constructed.
     * 
     * @return      The URI.
     */
    public abstract String getTransformAlgorithm();
    

    /**
     * Sets up the URI by which this Transform will be constructed.
     *
     * @param     algorithm     URI which will be set.
     *                          
     * @exception   XMLException Throws if the input URI is not supported 
     *                              by this Transform.
     */
    protected abstract void setTransformAlgorithm(String algorithm)
        throws XMLException;
    

    /**
     * Retrieves particular Transformer instance.
     * 
     * @param   algorithm URI of a particular Transformer.
     * 
     * @return  The cloned instance of a particular Transformer by URI. New
     *          Transformer is set up by input URI.
     *          
     * @exception   XMLException Throws in following situations:
     *                                - Input URI is not set.
     *                                - The URI is not supported.
     *                                - Input URI is different from the URI which
     *                                 can be retrieved by the stored Transformer.
     */
    public static Transformer getInstance(String algorithm)
        throws XMLException {
        Transformer registered;

        // A null URI is rejected here. Hashtable keys are never null, so without this check the
        // lookup below would just report the URI as unsupported.
        if (algorithm == null) {
            throw new XMLException("Input transform algorithm is null");
        }
        else {
            // The keys are matched with equals, so the match is exact and case-sensitive. Only the
            // first equal key is used, and a Hashtable holds at most one.
            Enumeration en = transformsInfo.keys();
            for (; en.hasMoreElements(); ) {
                String trInfo = (String)en.nextElement();
                if (trInfo.equals(algorithm)) {
                    registered = (Transformer) transformsInfo.get(trInfo);
                    // The URI is set on the registered instance before it is cloned, so the
                    // returned copy carries the exact URI it was requested by. That matters where
                    // several URIs share one instance, so both steps hold its lock. A subclass may
                    // throw XMLException here if it rejects the URI.
                    synchronized (registered) {
                        registered.setTransformAlgorithm(algorithm);
                        try {
                            // The caller gets a clone, so settings made on the result do not reach the
                            // registered instance.
                            return (Transformer) registered.clone();
                        }
                        catch (CloneNotSupportedException ex) {
                            throw new XMLException("Can't generate a Transformer on" +
                            algorithm);
                        }
                    }
                }
            }
            // Reached only when no registered key equals the URI.
            throw new XMLException("Not supported transform: " + algorithm);
        }
    }
    

    /**
     * Perform the transformation and return result as a byte array.
     * 
     * @param   input       byte array which gets as the input for transform.
     * 
     * @param   in_off      The offset within input at which the input data begins.
     * @param   in_len      The number of bytes in the input data.
     * 
     * @return byte array which gets from the result of a transformation.
     * 
     * @exception   XMLException throws when problem in doing transformation.
     */
    public abstract byte[] performTransformation(byte[] input,
                                               int in_off, int in_len)
        throws XMLException;
    

    /**
     * Performs the transformation and returns as NodeList.
     * 
     * @param   segregatedNodeSet    NodeList gets as the input for transform
     *                               which works on a tree.
     * 
     * @return  NodeList gets from the result of a transformation.
     * 
     * @exception   XMLException   Throws when problem in doing transformation.
     */
    public abstract NodeList performTransformation(NodeList segregatedNodeSet)
        throws XMLException;

}
