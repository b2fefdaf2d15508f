package com.rsa.certj.xml;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_Recode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
Base64 transform is used to decode data.
<P>
*/


public class Base64Transformer extends Transformer
{

  /***************************************************
                  CONSTRUCTOR
  ***************************************************/
  /**
  *  Build a new Transformer that applies the Base64 algorithm.
  * 
  */

  public Base64Transformer ()
  {
    // The default algorithm is the first entry of BASE64_LIST.
    transformAlgorithm = BASE64_LIST[0];
  }


  /***************************************************
                  METHOD
  ***************************************************/

  /**
  * Perform an Base64 transformation on the input (an array of bytes). Return
  * the resulting transformData;
  */
  public byte []
  performTransformation (byte [] input, int inputOffset, int length)
    throws XMLException
  {
    return decodeBase64Data (input, inputOffset, length);
  }

  /**
  * Perform an Base64 transformation on the nodes. Return the resulting
  * nodes as a single text node;
  */
  public NodeList
  performTransformation (NodeList nodes)
    throws XMLException
  {
    if ((nodes == null) || (nodes.getLength() == 0))
      return null;

    // Base 64 decode the base64Text;
    StringBuffer  sb = new StringBuffer ();
    for (int i=0;i<nodes.getLength ();i++)
      decodeElementData (nodes.item(i), sb);


    // The result text node is created by the document of the first node, which may be the document
    // itself.
    Node  first = nodes.item(0);
    Document  doc = (first.getNodeType() == Node.DOCUMENT_NODE) ? (Document) first : first.getOwnerDocument();
    Text  textNode = doc.createTextNode(sb.toString());
    NodeListImpl impl = new NodeListImpl();
    impl.add(textNode);
    return impl;
  }

  /**
   * Appends the decoded content of a text or CDATA node to Result. Elements and other listed node
   * types add nothing and are not descended into. Any other type throws.
   */
  protected static void
  decodeElementData (Node curr, StringBuffer Result)
    throws XMLException
  {

    if ((curr == null) || (Result == null))
      return;
    switch(curr.getNodeType())
      {

        case Node.CDATA_SECTION_NODE :
        case Node.TEXT_NODE :
          // The node text is turned into bytes, and the decoded bytes back into a String, with the
          // platform default charset.
          byte []  text = ( curr.getNodeValue()).getBytes();
          if (text.length > 0)
            {
              byte [] decodedData = decodeBase64Data (text, 0, text.length );
              Result.append (new String (decodedData));
            }
          break;


        case Node.ENTITY_REFERENCE_NODE :
        case Node.ELEMENT_NODE :
        case Node.PROCESSING_INSTRUCTION_NODE :
        case Node.COMMENT_NODE :
        case Node.DOCUMENT_NODE :
        case Node.ATTRIBUTE_NODE :
          break;

        case Node.DOCUMENT_TYPE_NODE :
        case Node.DOCUMENT_FRAGMENT_NODE :
        case Node.NOTATION_NODE :
        case Node.ENTITY_NODE:
        default :
          throw new XMLException ("Unexpected node type:"+curr.getNodeType());
      }
  }

/**
  * Method getTransformAlgorithm
  * Returns the transform algorithm in use
  */ 
  public String getTransformAlgorithm()
  {
    return transformAlgorithm;
  }

/**
  * Method setTransformAlgorithm
  * Sets the transform algorithm in use
  */
  protected void setTransformAlgorithm(String transformAlgorithm)
  {
    this.transformAlgorithm = transformAlgorithm;
  }

/**
  * Method encodeBase64
  * Returns base64 encoded XMLData
  */
  public static byte[] encodeBase64 (byte [] inputBytes, int offset, int length) throws XMLException {
    // Null input, zero length or a negative offset yields null rather than an empty array.
    if ((inputBytes == null) || (length == 0) || (offset< 0))
    return null;

  try
    {
       JSAFE_Recode  b64Encoder = JSAFE_Recode.getInstance("Base64-76", "Java");

       b64Encoder.encodeInit();

       // The size here may exceed the bytes actually written, so only len1 + len2 bytes are used
       // afterwards.
       int output_bytes_to_come = b64Encoder.getOutputBufferSize(length);
       byte[]  tempOutput = new byte[output_bytes_to_come];

       int len1 = b64Encoder.encodeUpdate(inputBytes, offset, length, tempOutput, 0);
       int len2 = b64Encoder.encodeFinal(tempOutput, len1);

       b64Encoder.clearSensitiveData();

       // Byte 13 is a carriage return. Every one is dropped from the encoded output, so line
       // breaks keep only their other bytes. For example, 80 encoded bytes with one carriage
       // return give a 79-byte result.
       int noOfcarriageReturns = 0;
       for (int i=0; i<(len1+len2); i++)
       {
	 if (tempOutput[i] == 13)
	 noOfcarriageReturns++;
       }

       byte [] Result = new byte[(len1+len2) - noOfcarriageReturns];
       int resultIndex = 0;
       
       for (int i=0; i<(len1+len2); i++)
       {
	 if (tempOutput[i] != 13)
	 {
	   Result[resultIndex] = tempOutput[i];
	   resultIndex++;
	 }
       }
       return Result;
    }
    catch (JSAFE_Exception e)
    {
      throw new XMLException ("Error in Base64 encoding: ", e);
    }
  }

/**
* Method decodeBase64Data
* Returns base64 decoded XMLData
*/

  public static byte[]
  decodeBase64Data (byte [] inputBytes, int offset, int length)
    throws XMLException
    {
    // Null input, zero length or a negative offset yields null rather than an empty array.
    if ((inputBytes == null) || (length == 0) || (offset< 0))
    return null;

    try {
    JSAFE_Recode  b64Decoder = JSAFE_Recode.getInstance("Base64-76", "Java");

    b64Decoder.decodeInit();

    int output_bytes_to_come = b64Decoder.getOutputBufferSize(length);
    byte [] tempOutput = new byte[output_bytes_to_come];

    int len1 = b64Decoder.decodeUpdate(inputBytes, offset, length, tempOutput, 0);

    int len2 = b64Decoder.decodeFinal(tempOutput, len1);

    // Copies just the len1 + len2 bytes written, since the temporary buffer can be larger.
    byte [] Result = new byte[len1+len2];
    System.arraycopy (tempOutput, 0, Result, 0, len1+len2);            

    b64Decoder.clearSensitiveData();
    return Result;
    }
    catch (JSAFE_Exception e)
    {
      throw new XMLException ("Error in Base64 decoding: ", e);
    }
  }
/**************************************************************
                CLONE
***************************************************************/
/**
 * Makes a field by field copy of this Transformer object.
 */
public Object
clone() throws CloneNotSupportedException {
   Base64Transformer base64Trans = (Base64Transformer)super.clone();
   if(transformAlgorithm != null)
      base64Trans.transformAlgorithm = transformAlgorithm;
    return base64Trans;
}


  /***************************************************
                  Instance Variables
  ***************************************************/

  private String transformAlgorithm;
}
