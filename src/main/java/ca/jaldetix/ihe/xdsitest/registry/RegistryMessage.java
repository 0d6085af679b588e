/*
 * Wraps a SOAP message that carries one ebXML registry request or response, keeping the body
 * element as a DOM node and, on demand, as a cached XOM document. Messages come from
 * RegistryMessageFactory, whose document builder and SOAP connection factory are reused here, or
 * from a reply received by send. Setters replace the body and keep the DOM and XOM views in step,
 * while readers report type, status, registry errors, object ids and attachments. Failures are
 * raised as RegistryMessageException, typed by whether the message was received or built.
 */
package ca.jaldetix.ihe.xdsitest.registry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Nodes;
import nu.xom.XMLException;
import nu.xom.converters.DOMConverter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RegistryMessage extends EbXMLConstants {

    /**
     * Known local names of the body element; OTHER stands for any other name.
     */
    public static enum Type {

        SubmitObjectsRequest,
        AdhocQueryRequest,
        RegistryResponse,
        OTHER
    }

    /**
     * getResponseStatus also yields NO_RESPONSE when the status attribute is missing and
     * Unavailable when its value matches no constant.
     */
    public static enum ResponseStatus {

        Success,
        Failure,
        Unavailable,
        NO_RESPONSE
    }

    /**
     * Matches the exact, case-sensitive constant name, so a name such as AdhocQueryResponse or
     * registryresponse gives OTHER.
     */
    public static Type stringToType(String string) {
        Type type;
        try {
            type = Enum.valueOf(Type.class, string);
        } catch (IllegalArgumentException e) {
            type = Type.OTHER;
        }
        return type;
    }

    /**
     * Gives access to one attachment part of the enclosing message; its errors come from the
     * enclosing message's newException, so their type follows that message.
     */
    public class AttachmentHandle {

        protected AttachmentHandle(AttachmentPart attachment) {
            this.attachment = attachment;
        }

        /**
         * Returns the Content-Id without its brackets, e.g. <doc1> gives doc1, the inverse of the
         * form addAttachment writes.
         */
        public String getContentId() throws RegistryMessageException {
            String id = attachment.getContentId();
            if (id == null) {
                throw newException("Missing Content-Id.", null);
            }
            if (!(id.startsWith("<") && id.endsWith(">"))) {
                throw newException("Content-Id not enclosed in angle brackets.", null);
            }
            id = id.substring(1, id.length() - 1);
            return id;
        }

        /**
         * Overwrites the destination with the attachment data; the stream is closed in finally
         * even when writing fails.
         */
        public void save(File destination) throws RegistryMessageException, IOException {
            OutputStream ostream = new BufferedOutputStream(new FileOutputStream(destination));
            try {
                attachment.getDataHandler().writeTo(ostream);
            } catch (SOAPException e) {
                throw newException("Writing attachment", e);
            } finally {
                ostream.close();
            }
        }

        public InputStream getInputStream() throws RegistryMessageException, IOException {
            try {
                return attachment.getDataHandler().getInputStream();
            } catch (SOAPException e) {
                throw newException("Reading attachment", e);
            }
        }
        protected AttachmentPart attachment;
    }
    protected final RegistryMessageFactory factory;
    protected final SOAPMessage message;
    /**
     * True for a message built from a received reply; it selects the exception type and whether
     * the body is analyzed on construction.
     */
    protected final boolean isInternalized;
    /**
     * The single element of the SOAP body, or null until one is found or set.
     */
    protected Element bodyContentDOM;
    /**
     * XOM copy of bodyContentDOM built by getRootXOM, reset whenever the body is replaced.
     */
    protected Document bodyContentXOM;

    /**
     * For a received message that should be analyzed, finds the one element in the SOAP body,
     * rejecting a body with more than one, and repairs a registry response carrying a SQL query
     * result. Built messages and reply copies made only for saving skip this, leaving
     * bodyContentDOM null.
     */
    RegistryMessage(RegistryMessageFactory factory, SOAPMessage message, boolean isInternalized, boolean dontAnalyzeContent) throws RegistryMessageException {
        this.factory = factory;
        this.message = message;
        this.isInternalized = isInternalized;
        if (!isInternalized || dontAnalyzeContent) {
            return;
        }
        org.w3c.dom.Element body;
        try {
            body = message.getSOAPBody();
        } catch (SOAPException e) {
            throw newException("Accessing body", e);
        }
        NodeList children = body.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only elements count, so whitespace text and comments are skipped.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (bodyContentDOM != null) {
                throw newException("More than one element in SOAP body.", null);
            }
            bodyContentDOM = (Element) child;
            // Only a RegistryResponse in the registry namespace is checked for the query result
            // layout.
            if (NS_EBXML_RS.equals(bodyContentDOM.getNamespaceURI()) && getType() == Type.RegistryResponse) {
                fixInvalidRegistryResponseWithSQLQueryResult();
            }
        }
    }

    /**
     * getType, getRootName and getResponseStatus read bodyContentDOM directly, so a body must have
     * been found or set first.
     */
    public Type getType() {
        return stringToType(getRootName());
    }

    public String getRootName() {
        return bodyContentDOM.getLocalName();
    }

    /**
     * Converts the DOM body to XOM once and caches it; later calls return that same element, and
     * since it is a copy, edits reach the SOAP body only when passed back to setBodyContent.
     */
    public nu.xom.Element getRootXOM() throws RegistryMessageException {
        if (bodyContentXOM == null && bodyContentDOM != null) {
            try {
                bodyContentXOM = new Document(DOMConverter.convert(bodyContentDOM));
            } catch (XMLException e) {
                throw newException("Converting to XOM", e);
            }
        }
        return bodyContentXOM.getRootElement();
    }

    /**
     * Puts a placeholder root into the cached document so the real root loses its parent and can
     * be attached elsewhere, then drops the cache so the next getRootXOM converts the DOM body
     * again.
     */
    public nu.xom.Element getDetachedRootXOM() throws RegistryMessageException {
        nu.xom.Element root = getRootXOM();
        bodyContentXOM.setRootElement(new nu.xom.Element("x"));
        bodyContentXOM = null;
        return root;
    }

    /**
     * Only submission requests are checked, by building a SubmissionRequestAnalyzer on the XOM
     * root; any other type passes unchecked.
     */
    public void validate() throws RegistryMessageException {
        if (getType() == Type.SubmitObjectsRequest) {
            try {
                new SubmissionRequestAnalyzer(getRootXOM());
            } catch (SubmissionRequestAnalyzer.AnalyzerException e) {
                throw newException("Validating", e);
            }
        }
    }

    public void writeTo(OutputStream output) throws RegistryMessageException, IOException {
        try {
            message.writeTo(output);
        } catch (SOAPException e) {
            throw newException("Write to stream", e);
        }
    }

    /**
     * Writes the whole SOAP message to the file through a buffered stream that is closed in
     * finally.
     */
    public void writeTo(File output) throws RegistryMessageException, IOException {
        OutputStream ostream = new BufferedOutputStream(new FileOutputStream(output));
        try {
            writeTo(ostream);
        } finally {
            ostream.close();
        }
    }

    /**
     * Prints the status, then the text of each RegistryError, numbered from zero.
     */
    public void printResponseInformation(PrintStream out) throws RegistryMessageException {
        Nodes errors = getRegistryErrors();
        out.println("ResponseStatus: " + getResponseStatus());
        for (int i = 0; i < errors.size(); i++) {
            out.println("-------- Error #" + i + " --------");
            out.println(errors.get(i).getValue());
        }
    }

    /**
     * Sends the message synchronously and wraps the reply as a received message, so its body is
     * analyzed and repaired if needed.
     */
    public RegistryMessage send(URL endPoint) throws RegistryMessageException {
        SOAPMessage responseMessage = internalSend(endPoint);
        return new RegistryMessage(factory, responseMessage, true, false);
    }

    public RegistryMessage send(URL endPoint, File responseFile) throws RegistryMessageException, IOException {
        SOAPMessage responseMessage = internalSend(endPoint);
        if (responseFile != null) {
            // This wrapper skips analysis so the reply is saved exactly as received, before the
            // analyzed wrapper below can rewrite its body.
            RegistryMessage tmp = new RegistryMessage(factory, responseMessage, true, true);
            tmp.writeTo(responseFile);
        }
        return new RegistryMessage(factory, responseMessage, true, false);
    }

    /**
     * Clears the SOAP body and adds the document's root; the added element becomes bodyContentDOM
     * and the stale XOM cache is dropped.
     */
    public void setBodyContent(org.w3c.dom.Document content) throws RegistryMessageException {
        try {
            message.getSOAPBody().removeContents();
            bodyContentDOM = message.getSOAPBody().addDocument(content);
            bodyContentXOM = null;
        } catch (SOAPException e) {
            throw newException("Adding to body", e);
        }
    }

    /**
     * Reuses the cached document because content is often its current root, which already has a
     * parent and could not start a new Document. The XOM document is cached again after the DOM
     * setter clears it.
     */
    public void setBodyContent(nu.xom.Element content) throws RegistryMessageException {
        Document documentXOM = bodyContentXOM;
        if (documentXOM != null) {
            documentXOM.setRootElement(content);
        } else {
            documentXOM = new Document(content);
        }
        org.w3c.dom.Document documentDOM = DOMConverter.convert(documentXOM, factory.documentBuilder.getDOMImplementation());
        setBodyContent(documentDOM);
        bodyContentXOM = documentXOM;
    }

    /**
     * Parses the file with the factory's document builder; a SAX parse error becomes a
     * RegistryMessageException.
     */
    public void setBodyContent(File content) throws RegistryMessageException, IOException {
        org.w3c.dom.Document document;
        try {
            document = this.factory.documentBuilder.parse(content);
        } catch (SAXException e) {
            throw newException("Parsing document to add", e);
        }
        setBodyContent(document);
    }

    /**
     * A null errorDescription gives a Success response with no error list; any other value gives
     * Failure with one RegistryError holding its text.
     */
    public void setRegistryResponse(Object errorDescription) throws RegistryMessageException {
        nu.xom.Element root = new nu.xom.Element("RegistryResponse", NS_EBXML_RS);
        nu.xom.Element tmp = root;
        ResponseStatus status = errorDescription == null ? ResponseStatus.Success : ResponseStatus.Failure;
        tmp.addAttribute(new Attribute("status", status.name()));
        if (errorDescription != null) {
            nu.xom.Element errorList = new nu.xom.Element("RegistryErrorList", NS_EBXML_RS);
            root.appendChild(errorList);
            // Placeholder values for codeContext and errorCode
            tmp = new nu.xom.Element("RegistryError", NS_EBXML_RS);
            tmp.addAttribute(new Attribute("codeContext", "SomeContext"));
            tmp.addAttribute(new Attribute("errorCode", "SomeError"));
            errorList.appendChild(tmp);
            String description = errorDescriptionToString(errorDescription);
            tmp.appendChild(description);
        }
        setBodyContent(root);
    }

    /**
     * Edits the cached XOM root and writes it back as the body, so a body must already be present.
     * Status is set to Failure, replacing any earlier value, even for an empty list, and one
     * RegistryError per item goes into the existing or a new RegistryErrorList.
     */
    public void addListRegistryError(List<Object> listErrorDescription) throws RegistryMessageException {
        nu.xom.Element root = getRootXOM();
        root.addAttribute(new Attribute("status", ResponseStatus.Failure.name()));
        nu.xom.Element eListError = root.getFirstChildElement("RegistryErrorList", NS_EBXML_RS);
        if (eListError == null) {
            eListError = new nu.xom.Element("RegistryErrorList", NS_EBXML_RS);
            root.appendChild(eListError);
        }
        Iterator<Object> iterator = listErrorDescription.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            nu.xom.Element eError = new nu.xom.Element("RegistryError", NS_EBXML_RS);
            eListError.appendChild(eError);
            eError.appendChild(errorDescriptionToString(obj));
        }
        setBodyContent(root);
    }

    /**
     * Content-Id is written as <attachmentId>, and the content type comes from the mimeType of the
     * ExtrinsicObject whose id equals attachmentId, so the body must already hold that object.
     * toXPathLiteral keeps quotes in the id from breaking the query.
     */
    public void addAttachment(String attachmentId, File attachmentFile) throws RegistryMessageException, IOException {
        AttachmentPart attachment = message.createAttachmentPart(new DataHandler(new FileDataSource(attachmentFile)));
        attachment.setContentId("<" + attachmentId + ">");
        nu.xom.Element eObject = (nu.xom.Element) getRootXOM().query("//ebxml_rim:ExtrinsicObject[@id = " + toXPathLiteral(attachmentId) + "]", XPATH_CONTEXT_EBXML).get(0);
        attachment.setContentType(eObject.getAttributeValue("mimeType"));
        message.addAttachmentPart(attachment);
    }

    /**
     * Adds entries in the map's iteration order; a failure stops the loop and leaves earlier
     * entries attached.
     */
    public void addAllAttachments(Map<String, File> mapIdToFile) throws RegistryMessageException, IOException {
        Iterator<Map.Entry<String, File>> iterator = mapIdToFile.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, File> entry = iterator.next();
            addAttachment(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A missing status attribute gives NO_RESPONSE, and a value that is not an exact constant
     * name, such as success in lower case, gives Unavailable.
     */
    public ResponseStatus getResponseStatus() {
        String statusString = bodyContentDOM.getAttribute("status");
        ResponseStatus status;
        if (!bodyContentDOM.hasAttribute("status")) {
            status = ResponseStatus.NO_RESPONSE;
        } else {
            try {
                status = ResponseStatus.valueOf(ResponseStatus.class, statusString);
            } catch (IllegalArgumentException e) {
                status = ResponseStatus.Unavailable;
            }
        }
        return status;
    }

    /**
     * The path starts at the root, so only error lists that are direct children of the root are
     * searched.
     */
    public Nodes getRegistryErrors() throws RegistryMessageException {
        return getRootXOM().query("rs:RegistryErrorList/rs:RegistryError", XPATH_CONTEXT_EBXML);
    }

    public List<String> getListRegistryError() throws RegistryMessageException {
        List<String> result = new ArrayList<String>();
        Nodes nodes = getRegistryErrors();
        for (int i = 0; i < nodes.size(); i++) {
            nu.xom.Node node = nodes.get(i);
            result.add(node.getValue());
        }
        return result;
    }

    /**
     * Returns null, not an empty set, when the root has no AdhocQueryResponse/SQLQueryResult
     * child. Otherwise it collects the ids of ObjectRef children of the first result, matched by
     * local name in any namespace, with duplicate ids kept once.
     */
    public Set<String> getSetObjectIdFromSQLQueryResult() throws RegistryMessageException {
        Nodes sqlQueryResults = getRootXOM().query("qry:AdhocQueryResponse/qry:SQLQueryResult", XPATH_CONTEXT_EBXML);
        if (sqlQueryResults.size() == 0) {
            return null;
        }
        Set<String> result = new HashSet<String>();
        Nodes objectIds = sqlQueryResults.get(0).query("*[local-name() = 'ObjectRef']/@id");
        for (int j = 0; j < objectIds.size(); j++) {
            result.add(objectIds.get(j).getValue());
        }
        return result;
    }

    /**
     * Wraps the SOAP attachment iterator lazily, creating a new AttachmentHandle for each part as
     * it is reached.
     */
    public Iterator<AttachmentHandle> getAttachments() {
        Iterator iterator = message.getAttachments();
        Iterator<AttachmentHandle> result = new Iterator<AttachmentHandle>() {

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public AttachmentHandle next() {
                return new AttachmentHandle((AttachmentPart) iterator.next());
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
        return result;
    }

    /**
     * Acts only when the first SQLQueryResult is a grandchild of the body element, is found under
     * an AdhocQueryResponse and has at least one child element in the query namespace. That
     * subtree is then passed to RegistryMessageXmlUtil, and the edited XOM root becomes the body.
     */
    protected void fixInvalidRegistryResponseWithSQLQueryResult() throws RegistryMessageException {
        NodeList listSQLQueryResult = bodyContentDOM.getElementsByTagNameNS(NS_EBXML_QRY, "SQLQueryResult");
        if (listSQLQueryResult.getLength() == 0) {
            return;
        }
        Node node = listSQLQueryResult.item(0);
        // The DOM search covers all descendants, so this check limits the repair to a result
        // placed directly under a child of the body.
        if (!bodyContentDOM.equals(node.getParentNode().getParentNode())) {
            return;
        }
        nu.xom.Element rootXOM = getRootXOM();
        Nodes list2SQLQueryResult = rootXOM.query("qry:AdhocQueryResponse/qry:SQLQueryResult", XPATH_CONTEXT_EBXML);
        if (list2SQLQueryResult.size() == 0) {
            return;
        }
        nu.xom.Element sqlQueryResult = (nu.xom.Element) list2SQLQueryResult.get(0);
        if (sqlQueryResult.query("qry:*", XPATH_CONTEXT_EBXML).size() == 0) {
            return;
        }
        RegistryMessageXmlUtil.changeNamespaceForSubTree(sqlQueryResult);
        setBodyContent(rootXOM);
    }

    /**
     * Opens a new connection for each call and closes it in finally even when the call fails; a
     * SOAP error becomes a send-type exception with no action text.
     */
    protected SOAPMessage internalSend(URL endPoint) throws RegistryMessageException {
        try {
            SOAPConnection connection = factory.soapConnectionFactory.createConnection();
            try {
                return connection.call(message, endPoint);
            } finally {
                connection.close();
            }
        } catch (SOAPException e) {
            throw new RegistryMessageException(RegistryMessageException.TYPE_SEND, null, e);
        }
    }

    /**
     * A Throwable gives its full stack trace as the error text, and any other object gives its
     * toString.
     */
    protected String errorDescriptionToString(Object errorDescription) {
        String text;
        if (errorDescription instanceof Throwable) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            ((Throwable) errorDescription).printStackTrace(printWriter);
            text = stringWriter.toString();
        } else {
            text = errorDescription.toString();
        }
        return text;
    }

    /**
     * Received messages raise TYPE_INTERNALIZE and built ones TYPE_BUILD, with failedAction naming
     * the step.
     */
    protected RegistryMessageException newException(String failedAction, Throwable cause) {
        return new RegistryMessageException(isInternalized ? RegistryMessageException.TYPE_INTERNALIZE : RegistryMessageException.TYPE_BUILD, failedAction, cause);
    }

    /**
     * Loads a local XML file as the body of a new message and validates it, which checks it only
     * if it is a SubmitObjectsRequest.
     */
    public static void main(String[] args) throws RegistryMessageException, IOException {
        RegistryMessageFactory messageFactory = RegistryMessageFactory.newInstance();
        RegistryMessage message = messageFactory.createMessage();
        message.setBodyContent(new File("c:/XDSI/tovalidatemod.xml"));
        message.validate();
    }
}
