/*
 * Stand-in for an XDS registry (ebXML 2.1 over SOAP 1.1 with attachments), which can't be had
 * here. It is not part of the project: it lets KOSsubmission.send and RegistryMessage.send run
 * against a server on loopback. It takes SubmitObjectsRequests only, checks that every
 * ExtrinsicObject has its attachment, and refuses a uniqueId that it has already registered.
 */
package xdsregistry;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class XdsRegistryStub implements HttpHandler {

	public static final String PATH = "/xdsitestNist/registry/soap";
	private static final String NS_RIM = "urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1";
	private static final String NS_RS = "urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1";
	/** The uniqueId schemes of document entries, submission sets and folders. */
	private static final Set<String> UNIQUE_ID_SCHEMES = Set.of(
			"urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab",
			"urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8",
			"urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a");

	/**
	 * Kept only in memory for the life of this handler, so a restarted stub forgets every uniqueId
	 * it accepted, unlike a real registry, which stores what it registers.
	 */
	private final Set<String> registeredUniqueIds = new HashSet<String>();
	private final MessageFactory messageFactory;

	public XdsRegistryStub() throws Exception {
		messageFactory = MessageFactory.newInstance();
	}

	/** Starts a registry on loopback at PATH; port 0 takes a free port. */
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new XdsRegistryStub());
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("XDS registry stand-in at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			MimeHeaders headers = new MimeHeaders();
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				for (String value : header.getValue()) {
					headers.addHeader(header.getKey(), value);
				}
			}
			SOAPMessage response = answer(register(messageFactory.createMessage(headers, exchange.getRequestBody())));
			Iterator<?> responseHeaders = response.getMimeHeaders().getAllHeaders();
			while (responseHeaders.hasNext()) {
				MimeHeader header = (MimeHeader) responseHeaders.next();
				exchange.getResponseHeaders().add(header.getName(), header.getValue());
			}
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream output = exchange.getResponseBody()) {
				response.writeTo(output);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** Registers the request's uniqueIds; returns null, or what is wrong with the request. */
	private synchronized String register(SOAPMessage request) throws Exception {
		Element root = null;
		for (Node child = request.getSOAPBody().getFirstChild(); child != null && root == null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				root = (Element) child;
			}
		}
		// Only SubmitObjectsRequest is accepted here; a real XDS registry also answers queries
		// such as AdhocQueryRequest, which this stub answers with a Failure response.
		if (root == null || !"SubmitObjectsRequest".equals(root.getLocalName())) {
			return "Not a SubmitObjectsRequest: " + (root == null ? "empty body" : root.getLocalName());
		}
		Set<String> contentIds = new HashSet<String>();
		for (Iterator<?> it = request.getAttachments(); it.hasNext();) {
			contentIds.add(((AttachmentPart) it.next()).getContentId());
		}
		NodeList documents = root.getElementsByTagNameNS(NS_RIM, "ExtrinsicObject");
		for (int i = 0; i < documents.getLength(); i++) {
			String id = ((Element) documents.item(i)).getAttribute("id");
			if (!contentIds.contains("<" + id + ">")) {
				return "No attachment for ExtrinsicObject " + id;
			}
		}
		Set<String> uniqueIds = new HashSet<String>();
		NodeList identifiers = root.getElementsByTagNameNS(NS_RIM, "ExternalIdentifier");
		for (int i = 0; i < identifiers.getLength(); i++) {
			Element identifier = (Element) identifiers.item(i);
			String value = identifier.getAttribute("value");
			if (UNIQUE_ID_SCHEMES.contains(identifier.getAttribute("identificationScheme"))
					&& (registeredUniqueIds.contains(value) || !uniqueIds.add(value))) {
				return "uniqueId " + value + " is already registered";
			}
		}
		registeredUniqueIds.addAll(uniqueIds);
		return null;
	}

	private SOAPMessage answer(String error) throws Exception {
		SOAPMessage response = messageFactory.createMessage();
		SOAPElement registryResponse = response.getSOAPBody().addBodyElement(new QName(NS_RS, "RegistryResponse", "rs"));
		registryResponse.setAttribute("status", error == null ? "Success" : "Failure");
		if (error != null) {
			SOAPElement registryError = registryResponse.addChildElement("RegistryErrorList", "rs").addChildElement("RegistryError", "rs");
			// Every failure gets this one errorCode in the stub, while a real XDS registry reports
			// distinct codes for distinct problems such as a duplicate uniqueId.
			registryError.setAttribute("errorCode", "XDSRegistryError");
			registryError.setAttribute("codeContext", error);
			registryError.addTextNode(error);
		}
		response.saveChanges();
		return response;
	}
}
