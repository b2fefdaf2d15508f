package com.rsa.certj.xml;

import com.rsa.certj.CertJ;
import com.rsa.certj.CompatibilityType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.apache.xerces.dom.AttrImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * This class provides helper methods for XML canonicalization.
 * It canonicalizes DOM subtrees, documents and nodesets into
 * UTF-8 encoded byte arrays.
 *
 * The following rules are applied in nodeset/document canonicalization.
 * <ul>
 * <li> Special characters in text and attribute values are replaced by references.</li>
 * <li> Attributes are ordered by namespace URI and local name.</li>
 * <li> All URIs of namespace declarations must be absolute.</li>
 * <li> Namespace declarations already rendered by an ancestor are omitted.</li>
 * </ul>
 */

public final class Canonicalizer {

  public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
  public static final String S_XMLNS = "xmlns";

  private static final String CANONICALIZATION_ENCODING =  "UTF-8";

  private Canonicalizer() {

  }

  /** 
   * Canonicalizes DOM or Element hierarchy.
   *
   * @param e node whose subtree is to be canonicalized (may be null)
   * @param comments flag whether to output comments
   * @return nodeset canonicalized in the specified form
   * @exception XMLException in case of an IOException
   */
  public static byte[] canonicalizeNodeset(Node e, boolean comments) throws XMLException {
    byte[] canonicalizedData = null;

    if (e == null)
      return null;

    try {
      // result of Canonicalization is a byte array containing UTF-8 encoded data.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Writer w = new OutputStreamWriter(baos, CANONICALIZATION_ENCODING);

      // A document has no ancestors, so there are no inherited xml: attributes. With a null top
      // node, isTopElement decides from the parent chain.
      if (e.getNodeType() == Node.DOCUMENT_NODE) { // a document has no top element
        canonicalizeNode(null, /* top node */
            null, /* namespace stack */
            e, /* current node */
            null, /* excluded subtree */
            comments, /* produce comments in an output ? */
            false, /* include inherited xml: attributes */
            w
        ); // write to output
      } else {
        // For a subtree, e is the top element and its ancestors' xml: attributes are included.
        canonicalizeNode(e, /* top node */
            null, /* namespace stack */
            e, /* current node */
            null, /* excluded subtree */
            comments, /* produce comments in an output ? */
            true, /* include inherited xml: attributes */
            w
        ); // write to output
      }

      // The OutputStreamWriter buffers encoded bytes, so it must be flushed before toByteArray, or
      // the output is truncated.
      w.flush(); // flush stream
      w.close();
      canonicalizedData = baos.toByteArray(); // convert stream to byte array
      baos.close();
      return canonicalizedData;
    } catch (IOException ex) {
      throw new XMLException("Can't canonicalize input: ", ex);
    }
  }

  /**
   * Canonicalizes NodeList.
   *
   * @param nl  nodeset to be canonicalized in the specified form (may be null)
   * @param comments  if true comments will be included in the
   *                  canonicalized data
   * @throws XMLException  in case of an I/O exception
   */
  public static byte[] canonicalizeNodeset(NodeList nl, boolean comments) throws XMLException {
    byte[] canonicalizedData = null;

    if (nl == null)
      return null;

    try {
      // result of canonicalization is a byte array containing UTF8 encoded data.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Writer w = new OutputStreamWriter(baos, CANONICALIZATION_ENCODING);

      // canonicalizeNodeset the nodeset in w
      canonicalizeNodeset(nl, comments, w);

      w.flush(); // flush stream
      w.close();
      canonicalizedData = baos.toByteArray(); // convert stream to byte array
      baos.close();
      return canonicalizedData;
    } catch (IOException ex) {
      throw new XMLException("Can't canonicalize input: ", ex);
    }
  }

  /**
   * Canonicalizes nodeset
   *
   * @param nl nodeset to be be canonicalized in the specified form
   * @param comments if true comments will be included in the
   * canonicalized data
   * @param w output in this writer
   * @throws IOException in case of an I/O exception
   */
  private static void canonicalizeNodeset(NodeList nl, boolean comments, Writer w) throws IOException, XMLException {
    // holds nodes and attribute groups in document order
    Vector mv = new Vector(nl.getLength());
    // Attributes are attached to an element only when they directly follow it in the list. Any
    // others become a group of their own, keyed by their owner element.
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);

      if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
        // group the consecutive attributes of the same owner element
        Element ownerEl = ((Attr) n).getOwnerElement();
        // Keys are node names, so a duplicate name in the list keeps the last attribute.
        Hashtable attrs = new Hashtable();
        for (; i < nl.getLength(); i++) {
          Node cur = nl.item(i);
          if (cur.getNodeType() != Node.ATTRIBUTE_NODE || ownerEl != ((Attr) cur).getOwnerElement()) {
            break;
          } else
            attrs.put(cur.getNodeName(), cur);
        }

        // group mv & reset i
        mv.addElement(new AttributeGroup(ownerEl, attrs));
        // The inner loop stops on the first node that is not an attribute of ownerEl. Stepping
        // back one lets the outer i++ land on that node instead of skipping it.
        i--;
      } else {
        mv.addElement(n);

        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Hashtable attrs = null;

          if (CertJ.isCompatibilityTypeSet(CompatibilityType.CERTJ211_COMPATIBILITY_XMLNS)) {
            attrs = collectAncestorsXMLPrefix(n);
          }

          if (i + 1 < nl.getLength()) {
            Node cur = nl.item(i + 1);
            if ((cur.getNodeType() == Node.ATTRIBUTE_NODE) && (((Attr) cur).getOwnerElement() == n)) {
              if (attrs == null)
                attrs = new Hashtable();

              i++;
              for (; i < nl.getLength(); i++) {
                cur = nl.item(i);
                if (cur.getNodeType() != Node.ATTRIBUTE_NODE || n != ((Attr) cur).getOwnerElement())
                  break;
                else
                  attrs.put(cur.getNodeName(), cur);
              }

              // This leaves i on the last consumed attribute, for the same reason as the step back
              // above.
              i--;
            }

            // In compatibility mode an empty default namespace declaration is dropped from the
            // element's attributes.
            if (CertJ.isCompatibilityTypeSet(CompatibilityType.CERTJ211_COMPATIBILITY_XMLNS)
                && attrs != null
                && attrs.containsKey(S_XMLNS)
                && ((Attr) attrs.get(S_XMLNS)).getNodeValue().length() == 0) {
              attrs.remove(S_XMLNS);
            }

            mv.addElement(new AttributeGroup(n, attrs));
          } else {
            // An element that ends the list gets a group only when compatibility mode found
            // inherited xml: attributes.
            if (attrs != null)
              mv.addElement(new AttributeGroup(n, attrs));
          }
        }
      }
    }

    Stack nsStack = new Stack();
    for (int i = 0; i < mv.size(); i++) {
      canonicalizeNodeset(nsStack, mv, i, comments, w);
    }
  }

  /**
   * Renders entry i. For an element this also covers its attribute group and every following entry
   * inside its subtree, and clears each one in mv.
   */
  private static void canonicalizeNodeset(Stack nsStack, Vector mv, int i, boolean comments, Writer w) throws IOException, XMLException {

    Node n = null;
    Object o = mv.elementAt(i);

    // A null slot was already rendered inside an earlier element's subtree.
    if (o == null) {
      return;
    }

    if (o instanceof AttributeGroup) {
      mv.setElementAt(null, i);

      ((AttributeGroup) o).canonicalize(null, w);
      return;
    } else {
      n = (Node) o;
    }

    short nodeType = n.getNodeType();

    // The document node itself writes nothing here. Its children appear only if they are listed.
    if (nodeType == Node.DOCUMENT_NODE) {
      return;
    }

    if (nodeType != Node.ELEMENT_NODE) {
      canonicalizeNode(null, /* top node */
          null, /* namespace stack */
          n, /* current node */
          null, /* excluded subtree */
          comments, /* produce comments in an output ? */
          true, /* include inherited xml: attributes */
          w
      );

      return;
    }

    // output the start tag
    w.write("<");
    w.write(n.getNodeName());

    // output the attribute group belonging to this element, if any
    AttributeGroup lastNs = nsStack.empty() ? null : (AttributeGroup) nsStack.peek();
    AttributeGroup attrGroup = null;

    // The pre-increment leaves i on the entry after the element. That is its attribute group when
    // one was recorded, or the next node otherwise, so the child loop below starts from the right
    // place.
    if (++i < mv.size() && !((mv.elementAt(i)) instanceof Node)) {
      attrGroup = (AttributeGroup) mv.elementAt(i);

      // An element without its own default namespace declaration must
      // undeclare the default namespace rendered by the enclosing output element.
      if (CertJ.isCompatibilityTypeSet(CompatibilityType.CERTJ211_COMPATIBILITY_XMLNS)) {
        if ((attrGroup != null) && (attrGroup.getAttributes() != null) && (!(attrGroup.getAttributes()).containsKey(S_XMLNS))) {
          Node parent = n.getParentNode();

          // The undeclaration xmlns="" is written before the group renders, and only when
          // lastNs.getAttributes() contains an xmlns key and the parent is an element.
          if (parent != null && parent.getNodeType() != Node.DOCUMENT_NODE && lastNs != null && lastNs.getAttributes() != null && (lastNs.getAttributes()).containsKey(S_XMLNS)) {
            w.write(" " + S_XMLNS + "=\"\"");
          }
        }
      }
      if (attrGroup != null)
        attrGroup.canonicalize(lastNs, w);

      mv.setElementAt(null, i);
    } else if (CertJ.isCompatibilityTypeSet(CompatibilityType.CERTJ211_COMPATIBILITY_XMLNS)) {
      Node parent = n.getParentNode();

      if (parent != null && parent.getNodeType() != Node.DOCUMENT_NODE && lastNs != null && lastNs.getAttributes() != null && (lastNs.getAttributes()).containsKey(S_XMLNS))
        w.write(" " + S_XMLNS + "=\"\"");

    }

    w.write(">");

    // A null group is also pushed, so that the pop after the children always matches this push. A
    // null on top makes lastNs null for the children.
    nsStack.push(attrGroup);

    // output all children of the current element
    for (; i < mv.size(); i++) {
      if (mv.elementAt(i) == null)
        continue;

      if (!isAncestor(mv.elementAt(i), n)) {
        break;
      }

      canonicalizeNodeset(nsStack, mv, i, comments, w);
      // The entry is cleared after rendering so the outer loop in the NodeList overload skips it.
      // The recursive call may already have cleared later entries of its own.
      mv.setElementAt(null, i);
    }

    nsStack.pop();

    w.write("</");
    w.write(n.getNodeName());
    w.write(">");
  }

  /**
   * Returns true when o is n itself or lies in its subtree. Attributes climb through their owner
   * element, and all other nodes climb through their parent.
   */
  private static boolean isAncestor(Object o, Node n) throws XMLException {
    Node t;

    if (o == null || n == null) {
      throw new XMLException("Can't find out which is ancestor");
    }

    if (o instanceof AttributeGroup) {
      t = ((AttributeGroup) o).getElement();
    } else {
      t = (Node) o;
    }

    while (t != n) {
      if (t.getNodeType() == Node.ATTRIBUTE_NODE) {
        t = ((Attr) t).getOwnerElement();
      } else {
        t = t.getParentNode();
      }

      if (t == null)
        return false; // not part of the subtree of n
    }

    return true;
  }

  //
  // This method recursively canonicalizes a given subtree.
  //
  private static void canonicalizeNode(Node topNode, /* top node */
      Stack nsStack, /* ns decls */
      Node current, /* current node to process */
      Node excl, /* excluded subtree */
      boolean comm, /* produce comments in an output ? */
      boolean inheritXmlAttrs, /* include inherited xml: attributes */
      Writer w /* result */
  ) throws IOException, XMLException {

    if (current == null) {
      return;
    }

    if (excl == current) {
      return;
    }

    // Document type nodes match no case and produce no output.
    switch (current.getNodeType()) {
      case Node.ENTITY_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.NOTATION_NODE:
        throw new XMLException("Invalid Node Type: " + current.getNodeType());
      // CDATA content is escaped like text and loses its section markers.
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
        String content = current.getNodeValue();
        char ch;

        for (int i = 0; i < content.length(); i++) {
          ch = content.charAt(i);
          if (ch == '<') {
            w.write("&lt;");
          } else if (ch == '>') {
            w.write("&gt;");
          } else if (ch == '&') {
            w.write("&amp;");
          } else if (ch == '\r')
            w.write("&#xD;");
          else {
            w.write(ch);
          }
        }
        break;
      case Node.ATTRIBUTE_NODE:
        canonicalizeAttribute((Attr) current, w);
        break;
      case Node.DOCUMENT_NODE:
      // Entity references are expanded inline by rendering their children.
      case Node.ENTITY_REFERENCE_NODE:
        Node child = current.getFirstChild();
        while (child != null) {
          canonicalizeNode(topNode, nsStack, child, excl, comm, inheritXmlAttrs, w);
          child = child.getNextSibling();
        }
        break;
      case Node.ELEMENT_NODE:

        if (nsStack == null) {
          nsStack = new Stack();
        }

        // output the start tag
        w.write("<");
        w.write(current.getNodeName());

        // output all namespace nodes and attribute nodes; this pushes a namespace table
        canonicalizeAttributes(topNode, nsStack, (Element) current, inheritXmlAttrs, w);

        w.write(">");

        // canonicalize the child nodes in document order
        child = current.getFirstChild();

        while (child != null) {
          // Only the top element takes the xml: attributes inherited from its ancestors.
          canonicalizeNode(topNode, nsStack, child, excl, comm, false, w); // recursive call
          child = child.getNextSibling();
        }

        // This pop must match the push in canonicalizeAttributes, or later siblings would compare
        // against the wrong namespace table.
        nsStack.pop(); // drop the namespace table of this element

        // output the end tag
        w.write("</");
        w.write(current.getNodeName());
        w.write(">");

        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        canonicalizePINode(current, w);
        break;
      case Node.COMMENT_NODE: // output only if comments are requested
        canonicalizeCommentNode(current, w, comm);
        break;
    }
  }

  /**
   * An element is top when it is topNode or has no element ancestor, with entity references
   * skipped. A detached element counts as top, and any other parent type throws.
   */
  private static boolean isTopElement(Node topNode, Element e) throws XMLException {
    if (topNode == e)
      return true;

    Node parent = e.getParentNode();
    while (parent != null) {
      switch (parent.getNodeType()) {
      case Node.ELEMENT_NODE:
        return false;
      case Node.ENTITY_REFERENCE_NODE:
        parent = parent.getParentNode();
        continue;
      case Node.DOCUMENT_NODE:
        return true;
      default:
        throw new XMLException("Unexpected node type: " + parent.getNodeType());
      }
    }

    return true;

  }

  private static void canonicalizeAttributes(Node topNode, Stack nsStack, Element e, boolean inheritXmlAttrs, Writer w) throws IOException, XMLException {
    // Passing false makes copies of ancestor declarations plain attributes from createAttribute,
    // which have no owner element.
    Hashtable nsTable = collectNSNodesInAncestors(e, false);

    NamedNodeMap attrs = e.getAttributes();
    int n = attrs.getLength();

    // add attribute nodes to nsTable
    for (int i = 0; i < n; i++) {
      Node attr = attrs.item(i);
      nsTable.put(attr.getNodeName(), attr);
    }

    if (inheritXmlAttrs) {
      Hashtable contentTable = collectAncestorsXMLPrefix(e);

      if (contentTable != null) {
        // add all elements in contentTable to nsTable
        Enumeration contents = contentTable.elements();

        while (contents.hasMoreElements()) {
          Attr contentAttr = (Attr) contents.nextElement();
          nsTable.put(contentAttr.getNodeName(), contentAttr);
        }
      }
    }

    // get namespace node from the stack
    Hashtable lastNs = nsStack.isEmpty() ? null : (Hashtable) nsStack.peek();

    // push a new namespace hashtable on the stack
    nsStack.push(nsTable);

    // now let's sort the attribute nodes in nsTable
    int nA = nsTable.size(); // number of all attrs and ns nodes

    String[] str = new String[nA]; // sort keys of all namespace nodes and attribute nodes
    int[] map = new int[nA]; // indexes into str and attrArray in sorted order
    Attr[] attrArray = new Attr[nA];

    // sort namespace and attribute nodes by their sort keys
    Enumeration attrEnum = nsTable.elements();
    int i = 0;

    while (attrEnum.hasMoreElements()) {
      Attr attr = (Attr) attrEnum.nextElement();
      map[i] = i;
      attrArray[i] = attr;
      // Prefixes are resolved against e, so an attribute whose prefix is undeclared sorts as an
      // unqualified name.
      str[i] = createSortedString(attr, e);
      i++;
    }

    heapSort(map, str, nA);

    // render the attribute and namespace nodes in the sorted order

    for (i = 0; i < nA; i++) {
      Attr ns = attrArray[map[i]];

      String a_name = ns.getNodeName();

      // the declaration of the xml prefix is never rendered
      if (a_name.equals(S_XMLNS + ":xml"))
        continue;

      if (a_name.equals(S_XMLNS)) {

        if (ns.getNodeValue().length() == 0) {
          // an empty default namespace declaration is rendered only to
          // undeclare a non-empty default namespace of an ancestor
          if (isTopElement(topNode, e))
            continue;

          // The top of the stack is this element's own table, pushed above. Lower entries are the
          // tables of enclosing rendered elements.
          int size = nsStack.size() - 1;

          boolean found = false;
          Attr top = null;

          for (int s = size; s >= 0; s--) {
            top = (Attr) ((Hashtable) nsStack.elementAt(s)).get(S_XMLNS);
            if ((top != null) && (top.getNodeValue().length() > 0)) {
              found = true;
              break;
            }
          }

          if (!found)
            /* no ancestor declares a default namespace */
            continue;
        }

        // lastNs was read before the push, so it holds the enclosing element's in-scope
        // declarations. At a subtree's top it is null, and every in-scope declaration collected
        // from ancestors is rendered.
        if (lastNs != null) {
          Attr top = (Attr) lastNs.get(S_XMLNS);

          if (top != null)
            /* ancestor's default ns definition matches */
            if ((top.getNodeValue().equals(ns.getNodeValue())))
              continue;
        }
      } else if ((a_name.equals(S_XMLNS) || a_name.startsWith(S_XMLNS + ":")))
        /* prefixed namespace node */
        if (lastNs != null) /* check redundancy against the parent's namespace table */ {
          Attr top = (Attr) lastNs.get(a_name);

          if (top != null)
            /* matches */
            if (top.getNodeValue().equals(ns.getNodeValue()))
              continue;
        }

      canonicalizeAttribute(ns, w);
    }

  }

  private static void canonicalizeCommentNode(Node current, Writer w, boolean comm) throws IOException {
    boolean currentIsBeforeDocumentElement = false;
    boolean currentIsAfterDocumentElement = false;

    if (!comm)
      return;

    // The node must have a parent. For example, the document "<!--a--><doc/><!--b-->" renders as
    // "<!--a-->\n<doc></doc>\n<!--b-->".
    if (current.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
      // scan backwards from the node "current" for the document element
      Node scannedNode = current;

      while (scannedNode != null) {
        scannedNode = scannedNode.getPreviousSibling();

        // the beginning of the document has been reached
        if (scannedNode == null) {
          break;
        } else if (scannedNode.getNodeType() == Node.ELEMENT_NODE) {
          break;
        }
      }

      if (scannedNode == null) {
        // no document element precedes this node
        currentIsBeforeDocumentElement = true;
      } else {
        // the document element precedes this node
        currentIsAfterDocumentElement = true;
      }
    }

    if (currentIsAfterDocumentElement) {
      w.write("\n");
    }

    w.write("<!--");
    w.write(current.getNodeValue());
    w.write("-->");

    if (currentIsBeforeDocumentElement) {
      w.write("\n");
    }

  }

  private static void canonicalizePINode(Node current, Writer w) throws IOException {
    boolean currentIsBeforeDocumentElement = false;
    boolean currentIsAfterDocumentElement = false;

    // The same newline rule as for comments applies to processing instructions at document level.
    if (current.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
      // scan backwards from the node "current" for the document element
      Node scannedNode = current;

      while (scannedNode != null) {
        scannedNode = scannedNode.getPreviousSibling();

        // the beginning of the document has been reached
        if (scannedNode == null) {
          break;
        } else if (scannedNode.getNodeType() == Node.ELEMENT_NODE) {
          break;
        }
      }

      if (scannedNode == null) {
        // no document element precedes this node
        currentIsBeforeDocumentElement = true;
      } else {
        // the document element precedes this node
        currentIsAfterDocumentElement = true;
      }
    }

    ProcessingInstruction currentPI = (ProcessingInstruction) current;

    if (currentIsAfterDocumentElement) {
      w.write("\n");
    }

    w.write("<?");
    w.write(currentPI.getTarget());

    // With null or empty data no space is written. For example, target t with data "x\ry" renders
    // as "<?t x&#xD;y?>".
    String pidata = currentPI.getData();
    if (pidata != null && pidata.length() > 0) {
      w.write(" ");

      int last = 0;
      for (int pos = 0; pos < pidata.length(); pos++) {
        char ch = pidata.charAt(pos);
        if (ch == '\r') {
          if (pos > last) {
            w.write(pidata, last, pos - last);
          }
          w.write("&#xD;");
          last = pos + 1;
        }
      }

      if (last < pidata.length()) {
        w.write(pidata, last, pidata.length() - last);
      }
    }

    w.write("?>");

    if (currentIsBeforeDocumentElement) {
      w.write("\n");
    }
  }

  static void canonicalizeAttribute(Attr a, Writer w) throws IOException, XMLException {
    String name = a.getNodeName();
    boolean namespaceDecl;

    namespaceDecl = name.equals(S_XMLNS) || name.startsWith(S_XMLNS + ":");

    // create the canonicalized attribute data
    w.write(" ");
    w.write(name);
    w.write("=\"");
    String value = a.getNodeValue();

    // replace special characters by their char reference
    boolean hasScheme = false;

    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '&') {
        w.write("&amp;");
      } else if (ch == '<') {
        w.write("&lt;");
      } else if (ch == '"') {
        w.write("&quot;");
      } else if (ch == '\t') {
        w.write("&#x9;");
      } else if (ch == '\n') {
        w.write("&#xA;");
      } else if (ch == '\r') {
        w.write("&#xD;");
      } else {
        // a namespace URI must contain a scheme before any '/'
        if (namespaceDecl) {
          if (ch == ':') {
            hasScheme = true;
          } else if (ch == '/' && !hasScheme) {
            throw new XMLException("No relative URI: " + value + " allowed");
          }
        }
        w.write(ch);
      }
    }

    // An empty value is allowed, since it undeclares the default namespace.
    if (value.length() > 0 && namespaceDecl && !hasScheme) {
      throw new XMLException("No relative URI: " + value + " allowed");
    }

    w.write("\"");
  }

  static Hashtable collectNSNodesInAncestors(Node e, boolean withOwnerElement) {
    Node p = e;
    Hashtable hash = new Hashtable(); // result Hashtable

    Document doc = e.getOwnerDocument();

    // Special handling for xml namespace
    if (withOwnerElement) {
      hash.put(S_XMLNS + ":xml", new NamespaceAttr(e, doc, S_XMLNS + ":xml", XML_NAMESPACE));
    } else {
      Attr ns = doc.createAttribute(S_XMLNS + ":xml");
      ns.setNodeValue(XML_NAMESPACE);

      hash.put(S_XMLNS + ":xml", ns);
    }
    // go through all ancestors and collect namespace nodes
    do {
      NamedNodeMap attrs = p.getAttributes(); // get all attributes of current

      if (attrs != null) {
        int n = attrs.getLength();

        // iterate through all attributes and add all namespace nodes to hash Table
        for (int i = 0; i < n; i++) {
          Attr attr = (Attr) attrs.item(i);
          String nname = attr.getNodeName();

          if (nname.equals(S_XMLNS) || nname.startsWith(S_XMLNS + ":")) {

            // The walk goes from e outward and never overwrites an entry, so the nearest
            // declaration of a prefix shadows outer ones. The xmlns:xml entry seeded above also
            // always wins.
            if (!hash.containsKey(nname)) { // don't overwrite entry
              if (p == e) {
                hash.put(nname, attr);
              } else {
                // Create a new Attribute
                // which will issue the defined namespace uri
                if (withOwnerElement) {
                  // A NamespaceAttr reports e as its owner element, not the ancestor that declared
                  // it. Its constructor casts doc to the Xerces DocumentImpl, so other DOM
                  // implementations fail here with ClassCastException.
                  hash.put(nname, new NamespaceAttr(e, doc, nname, attr.getNodeValue()));
                } else {
                  Attr ns = doc.createAttribute(nname);
                  ns.setNodeValue(attr.getNodeValue());
                  hash.put(nname, ns);
                }
              }
            }
          }
        }
      }

      // process next ancestor
      p = p.getParentNode();
    } while (p != null);

    return hash;
  }

  /**
   * Returns null when no ancestor carries an xml: attribute. It may return an empty table after
   * the removal below. The walk starts at the parent, and the nearest ancestor wins.
   */
  static Hashtable collectAncestorsXMLPrefix(Node e) {
    Hashtable result = null;

    //get all "xml:" prefixed attributes of all ancestors
    Node p = e;

    while ((p = p.getParentNode()) != null) {
      NamedNodeMap attrs = p.getAttributes(); // get all attributes of current node

      if (attrs != null) {
        int n = attrs.getLength();

        // iterate through all attributes and add them to result hashtable
        for (int i = 0; i < n; i++) {
          Attr attr = (Attr) attrs.item(i);

          String nname = attr.getNodeName();
          if (nname.startsWith("xml:") && (result == null || !result.containsKey(nname))) {
            if (result == null)
              result = new Hashtable();

            result.put(nname, attr);
          }
        }
      }
    }

    // remove all "xml:" prefixed attrs which the node itself defines
    if (result != null) {
      NamedNodeMap attrs = e.getAttributes(); // get all attributes of current node

      if (attrs != null) {
        int n = attrs.getLength();

        // check if there is a value for the "xml:" prefixed attribute
        for (int i = 0; i < n; i++) {
          String nname = ((Attr) attrs.item(i)).getNodeName();
          if (nname.startsWith("xml:") && result.containsKey(nname))
            // there is such a value - hence don't add to resulting hashtable
            result.remove(nname);
        }
      }
    }

    return result;
  }

  static String createSortedString(Attr a, Node node) throws XMLException {

    if (a == null)
      return null;
    if (a.getNodeType() != Node.ATTRIBUTE_NODE)
      throw new XMLException("Requires an Attr node.");

    String name = a.getNodeName();

    if (name.equals(S_XMLNS)) // default namespace
      return "\0";

    int colonPos = name.indexOf(':');
    // Without a colon, or with a leading colon, the whole name counts as unqualified.
    if (colonPos <= 0)
      return "\1" + name; // simple attribute names (non-namespaced)

    String prefix = name.substring(0, colonPos).intern();

    if (prefix.equals(S_XMLNS))
      return "\0" + name.substring(colonPos + 1); // prefixed namespace nodes
    // std. attributes
    String nsuri = null;

    nsuri = getNSForPrefix(prefix, node);

    return ((nsuri != null) && (nsuri.length() != 0)) ? (nsuri + "\1" + name.substring(colonPos + 1)) : "\1" + name;
  }

  /**
   * Return the namespace uri which is currently associated with a
   * given prefix from element <code>ctxt</code>.
   *
   * @param prefix prefix from which the associated namespace must be retrieved.
   * @param ctxt Element to start search
   * @return the URI, "" for an undeclared default namespace, or null if not found
   */
  static String getNSForPrefix(String prefix, Node ctxt) {
    if (prefix == null) {
      return null;
    }

    if (prefix.equals("xml")) {
      return XML_NAMESPACE;
    }
    if (prefix.equals(S_XMLNS)) {
      // For the xmlns prefix this returns the string "xmlns" itself, not a URI.
      return prefix;
    }

    // an empty prefix refers to the default namespace
    String _xmlns_prefix = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;

    Node n = ctxt;
    short nodeType;
    do {
      // look for the declaration on the current element
      Attr nscontext = n.getAttributes().getLength() == 0 ? null : ((Element) n).getAttributeNode(_xmlns_prefix);
      if (nscontext != null) {
        return nscontext.getNodeValue();
      }

      // go to the parent, skipping entity references
      do {
        n = n.getParentNode();

        if (n == null) {
          // still unmapped; only the default namespace maps to ""
          return _xmlns_prefix == "xmlns" ? "" : null;
        }

        nodeType = n.getNodeType();
      } while (nodeType == Node.ENTITY_REFERENCE_NODE);

    } while (nodeType == Node.ELEMENT_NODE);

    return _xmlns_prefix == "xmlns" ? "" : null;
  }

  /**
   * Performs HeapSort of the index map according to the given strings.
   */
  static void heapSort(int[] map, String[] str, int nA) {
    // This builds a max-heap bottom-up. For nA = 5 it sifts i = 2, 1, 0. With nA = 0 the single
    // sift finds no child and does nothing.
    for (int i = nA / 2; i >= 0; i--) {
      siftDown(map, str, nA, i);
    }

    // Moving the maximum to the end each round leaves map in ascending key order. The arrays str
    // and attrArray are never reordered.
    for (int i = nA - 1; i > 0; i--) {
      int h = map[0];
      map[0] = map[i];
      map[i] = h;
      siftDown(map, str, i, 0);
    }
  }

  /**
   * Maintains the heap property during sort.
   */
  private static void siftDown(int[] map, String[] str, int nA, int i) {
    int k = i;
    int j = 2 * i + 1;

    if (j < nA) {
      // The larger child is picked so that the parent ends up no smaller than either child.
      if ((j + 1 < nA) && (compareInUCS(str[map[j]], str[map[j + 1]]) < 0)) {
        j++;
      }

      if (compareInUCS(str[map[k]], str[map[j]]) < 0) {
        int h = map[k];
        map[k] = map[j];
        map[j] = h;
        siftDown(map, str, nA, j);
      }
    }
  }

  /**
   * @param s1
   * @param s2
   * @return < 0 if s1 before s2 in UCS, 0 if s1 == s2, else > 0
   */
  private static int compareInUCS(String s1, String s2) {
    int l1 = s1.length();
    int l2 = s2.length();
    int len = (l1 < l2) ? l1 : l2;
    int p = 0;
    int i = 0;

    while (len-- != 0) {
      char c1 = s1.charAt(p++);
      char c2 = s2.charAt(i++);

      if (c1 != c2) {
        return c1 - c2;
      }
    }
    return l1 - l2;
  }

  /**
   * This attribute reports a chosen element as its owner, whatever node declared it.
   */
  private static class NamespaceAttr extends AttrImpl {

    private Element ownerElement;

    NamespaceAttr(Node owner, Document doc, String name, String namespaceURI) {
      super((DocumentImpl) doc, name);

      setValue(namespaceURI);
      ownerElement = (Element) owner;
    }

    public Element getOwnerElement() {
      return this.ownerElement;
    }

  };

}
