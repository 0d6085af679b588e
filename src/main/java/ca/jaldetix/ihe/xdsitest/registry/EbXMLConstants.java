/*
 * Holds the ebXML registry namespaces, XDS identifier constants and one shared XPath context, and
 * quotes values for use inside XPath queries. Subclasses such as RegistryMessage inherit these and
 * pass the context to their XOM queries.
 */
package ca.jaldetix.ihe.xdsitest.registry;

import nu.xom.XPathContext;

public class EbXMLConstants {

    public static final String NS_EBXML_RIM = "urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1";
    public static final String NS_EBXML_RS = "urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1";
    public static final String NS_EBXML_QRY = "urn:oasis:names:tc:ebxml-regrep:query:xsd:2.1";
    public static final XPathContext XPATH_CONTEXT_EBXML = new XPathContext();
    public static final String XDSSubmissionSet_classificationNode = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
    public static final String XDSFolder_classificationNode = "urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";
    public static final String XDSDocumentEntry_objectType = "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1";
    public static final String XDSDocumentEntryStub_objectType = "urn:uuid:10aa1a4b-715a-4120-bfd0-9760414112c8";
    public static final String XDSSubmissionSet_UniqueId_identificationScheme = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
    public static final String XDSFolder_UniqueId_identificationScheme = "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a";
    public static final String XDSDocumentEntry_UniqueId_identificationScheme = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";

    static {
        // Each of the three namespaces is bound to two prefixes, so a query may write either rim:
        // or ebxml_rim:, rs: or ebxml_rs:, qry: or ebxml_qry:.
        XPATH_CONTEXT_EBXML.addNamespace("ebxml_rim", NS_EBXML_RIM);
        XPATH_CONTEXT_EBXML.addNamespace("rim", NS_EBXML_RIM);
        XPATH_CONTEXT_EBXML.addNamespace("rs", NS_EBXML_RS);
        XPATH_CONTEXT_EBXML.addNamespace("ebxml_rs", NS_EBXML_RS);
        XPATH_CONTEXT_EBXML.addNamespace("qry", NS_EBXML_QRY);
        XPATH_CONTEXT_EBXML.addNamespace("ebxml_qry", NS_EBXML_QRY);
    }

    /**
     * Quotes a value as an XPath string literal. XPath 1.0 has no escapes, so a value holding both
     * quote characters is joined with concat().
     */
    protected static String toXPathLiteral(String value) {
        // null is written as the text null, as string concatenation did.
        String text = String.valueOf(value);
        // Single quotes are preferred and double quotes used only when the value holds a single
        // quote, e.g. O'Neil gives "O'Neil".
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        // Each single quote becomes its own double-quoted piece, e.g. a'b"c gives concat('a', "'",
        // 'b"c').
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }
}
