/*
 * Builds ebXML request elements with XOM and rewrites existing XOM trees in place. Two builders
 * return detached roots: one for an ad hoc SQL query request and one for an approve request
 * listing object ids. The helpers walk a tree recursively, either replacing a leading prefix in
 * attribute values or moving every descendant element into the RIM namespace.
 */
package ca.jaldetix.ihe.xdsitest.registry;

import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Node;

public class RegistryMessageXmlUtil extends EbXMLConstants {

    /**
     * Produces AdhocQueryRequest > ResponseOption (returnType, returnComposedObjects as
     * "true"/"false") followed by SQLQuery holding the query as a text child.
     */
    public static Element buildAdhocQueryRequest(String query, String returnType, boolean returnComposedObjects) {
        Element root, tmp;

        root = new Element("AdhocQueryRequest", NS_EBXML_QRY);

        root.appendChild(tmp = new Element("ResponseOption", NS_EBXML_QRY));
        tmp.addAttribute(new Attribute("returnType", returnType));
        tmp.addAttribute(new Attribute("returnComposedObjects", String.valueOf(returnComposedObjects)));

        root.appendChild(tmp = new Element("SQLQuery", NS_EBXML_QRY));
        tmp.appendChild(query);

        return root;
    }


    /**
     * The request is in the RS namespace, but the ObjectRefList and each ObjectRef are in the RIM
     * namespace.
     */
    public static Element buildApproveObjectsRequest(Set<String> setIdRegisteredObject) {
        Element root, tmp, list;

        root = new Element("ApproveObjectsRequest", NS_EBXML_RS);

        root.appendChild(list = new Element("ObjectRefList", NS_EBXML_RIM));

        // One ObjectRef per id, in the set's iteration order. An empty set yields an empty
        // ObjectRefList.
        for (String id : setIdRegisteredObject) {
            list.appendChild(tmp = new Element("ObjectRef", NS_EBXML_RIM));
            tmp.addAttribute(new Attribute("id", id));
        }

        return root;
    }


    /* Helpers */


    public static void changeAttributePrefixForTree(Element root, String oldPrefix, String newPrefix) {
        // Walks the element and every descendant element depth-first; only attribute values
        // change, not attribute names.
        Elements children = root.getChildElements();
        Attribute attribute;
        String value;
        int count = root.getAttributeCount();

        for (int iAttribute = 0; iAttribute < count; ++iAttribute) {
            attribute = root.getAttribute(iAttribute);
            value = attribute.getValue();
            // Only a leading match is replaced. For example, with oldPrefix "a:" and newPrefix
            // "b:", the value "a:x" becomes "b:x", while "xa:x" is left as is.
            if (value.startsWith(oldPrefix)) {
                attribute.setValue(newPrefix + value.substring(oldPrefix.length()));
            }
        }
        for (int iChild = 0, count2 = children.size(); iChild < count2; ++iChild) {
            changeAttributePrefixForTree(children.get(iChild), oldPrefix, newPrefix);
        }
    }


    /**
     * The root keeps its own namespace; only its descendants are rebuilt.
     */
    public static void changeNamespaceForSubTree(Element root) {
        int childCount = root.getChildCount();
        Node child;

        for (int iChild = 0; iChild < childCount; ++iChild) {
            // childCount is read once, and each pass takes the current first child and appends its
            // result at the end. After childCount passes, every original child has been handled
            // once, in its original order.
            child = root.removeChild(0);
            root.appendChild(changeNamespaceForSubTreeRecurse(child));
        }
    }


    /**
     * Elements are rebuilt under NS_EBXML_RIM with the same local name, so the old prefix is
     * dropped. Attributes and children are moved out of the original, which is left empty.
     */
    private static Node changeNamespaceForSubTreeRecurse(Node node) {
        if (node instanceof Element) {
            Element original = (Element) node;
            Element copy = new Element(original.getLocalName(), NS_EBXML_RIM);
            int count = original.getAttributeCount();
            Node child;

            for (int iAttribute = 0; iAttribute < count; ++iAttribute) {
                // Taking index 0 each time works because removeAttribute shifts the remaining
                // attributes down. The detached attribute can then be added to the copy.
                copy.addAttribute(original.removeAttribute(original.getAttribute(0)));
            }
            for (int iChild = 0, count2 = original.getChildCount(); iChild < count2; ++iChild) {
                // A child must be detached before it can be appended to the copy, because XOM
                // allows only one parent per node.
                child = (original.removeChild(0));
                copy.appendChild(changeNamespaceForSubTreeRecurse(child));
            }
            return copy;
        }
        else {
            // Non-element nodes such as text are returned already detached and are reattached
            // unchanged.
            return node;
        }
    }
}
