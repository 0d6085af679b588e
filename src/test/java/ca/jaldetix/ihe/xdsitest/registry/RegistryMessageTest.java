/*
 * Tests RegistryMessage through RegistryMessageFactory. A message is either built from a request
 * file or parsed from a SOAP envelope with MIME headers. It is then validated, serialized, queried
 * for status and errors, or sent to the loopback registry stub. One factory made in the
 * constructor serves every message of a test instance. Request bodies come from the sound
 * submission request of SubmissionRequestAnalyzerTest, edited where a test needs a fault.
 */
package ca.jaldetix.ihe.xdsitest.registry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.MimeHeaders;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import xdsregistry.XdsRegistryStub;

public class RegistryMessageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Created once per test instance in the constructor, because newInstance declares checked
	 * exceptions.
	 */
	private final RegistryMessageFactory factory;

	public RegistryMessageTest() throws Exception {
		factory = RegistryMessageFactory.newInstance();
	}

	/**
	 * Parses body as a received SOAP 1.1 message; the envelope namespace and the text/xml content
	 * type are those of SOAP 1.1, and the charset matches the UTF-8 bytes.
	 */
	private RegistryMessage received(String body) throws Exception {
		String envelope = "<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>" + body + "</S:Body></S:Envelope>";
		MimeHeaders headers = new MimeHeaders();
		headers.addHeader("Content-Type", "text/xml; charset=utf-8");
		return factory.createMessage(headers, new ByteArrayInputStream(envelope.getBytes("UTF-8")));
	}

	/**
	 * Builds an outgoing message whose body is read from a new temporary file holding xml.
	 */
	private RegistryMessage request(String xml) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		RegistryMessage message = factory.createMessage();
		message.setBodyContent(file);
		return message;
	}

	@Test
	public void buildsWritesAndReadsBackMessageWithAttachment() throws Exception {
		RegistryMessage sent = request(SubmissionRequestAnalyzerTest.soundRequest());
		byte[] content = "document".getBytes("UTF-8");
		File document = folder.newFile("doc.txt");
		Files.write(document.toPath(), content);
		// The map key becomes the attachment's content id, and it names the ExtrinsicObject Doc1
		// in the request body.
		sent.addAllAttachments(Collections.singletonMap("Doc1", document));
		sent.validate();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		sent.writeTo(output);

		// The sent message's MIME headers are passed back in because the multipart boundary that
		// separates body from attachment is carried in its Content-Type.
		RegistryMessage read = factory.createMessage(sent.message.getMimeHeaders(), new ByteArrayInputStream(output.toByteArray()));
		assertEquals(RegistryMessage.Type.SubmitObjectsRequest, read.getType());
		assertEquals("SubmitObjectsRequest", read.getRootName());
		nu.xom.Element root = read.getDetachedRootXOM();
		assertNull(root.getParent());
		assertEquals("LeafRegistryObjectList", read.getRootXOM().getChildElements().get(0).getLocalName());

		Iterator<RegistryMessage.AttachmentHandle> attachments = read.getAttachments();
		RegistryMessage.AttachmentHandle attachment = attachments.next();
		assertFalse(attachments.hasNext());
		assertEquals("Doc1", attachment.getContentId());
		File saved = folder.newFile("saved.txt");
		// The content is read twice, once saved to a file and once from getInputStream, and both
		// times it must match the original bytes.
		attachment.save(saved);
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
		assertArrayEquals(content, attachment.getInputStream().readAllBytes());

		// an id with a quote finds its ExtrinsicObject like any other
		RegistryMessage quoted = request(SubmissionRequestAnalyzerTest.soundRequest().replace("Doc1", "Doc'1"));
		quoted.addAttachment("Doc'1", document);
		// For the .txt file the attachment is typed text/plain.
		assertEquals("text/plain", quoted.getAttachments().next().attachment.getContentType());
	}

	@Test
	public void refusesReceivedBodyWithTwoElements() {
		// Two sibling elements in the body are refused while the message is read, and the message
		// names the INTERNALIZE phase.
		RegistryMessageException e = assertThrows(RegistryMessageException.class, () -> received("<a/><b/>"));
		assertEquals("INTERNALIZE - More than one element in SOAP body.", e.getMessage());
	}

	@Test
	public void validateThrowsTheAnalyzerFault() throws Exception {
		RegistryMessage message = request(SubmissionRequestAnalyzerTest.soundRequest().replace(">Original<", ">Draft<"));
		RegistryMessageException e = assertThrows(RegistryMessageException.class, () -> message.validate());
		// Faults raised while building carry the BUILD prefix, and the analyzer's own message is
		// kept inside it.
		assertTrue(e.getMessage(), e.getMessage().startsWith("BUILD - Validating ("));
		assertTrue(e.getMessage(), e.getMessage().contains("Unknown <Association> label(<Association>)."));
		// A received body that is not a submission request passes validate without throwing.
		received("<x/>").validate();
	}

	@Test
	public void answersAsRegistry() throws Exception {
		RegistryMessage response = factory.createMessage();
		// A null argument gives a success response with no errors.
		response.setRegistryResponse(null);
		assertEquals(RegistryMessage.ResponseStatus.Success, response.getResponseStatus());
		assertEquals(0, response.getListRegistryError().size());

		// Adding errors turns the status to Failure and keeps the errors in the order given.
		response.addListRegistryError(Arrays.<Object> asList("first", "second"));
		assertEquals(RegistryMessage.ResponseStatus.Failure, response.getResponseStatus());
		assertEquals(Arrays.asList("first", "second"), response.getListRegistryError());

		RegistryMessage failure = factory.createMessage();
		// An exception becomes a failure whose printout numbers errors from zero and starts each
		// one with the exception's string form.
		failure.setRegistryResponse(new IllegalStateException("broken"));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		failure.printResponseInformation(new PrintStream(printed, true, "UTF-8"));
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").startsWith(
				"ResponseStatus: Failure\n-------- Error #0 --------\njava.lang.IllegalStateException: broken"));
	}

	@Test
	public void statusWithoutOrWithUnknownValue() throws Exception {
		String rs = " xmlns:rs='urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1'";
		// A RegistryResponse without a status attribute reads as NO_RESPONSE, while a status value
		// outside the known ones reads as Unavailable.
		assertEquals(RegistryMessage.ResponseStatus.NO_RESPONSE, received("<rs:RegistryResponse" + rs + "/>").getResponseStatus());
		assertEquals(RegistryMessage.ResponseStatus.Unavailable, received("<rs:RegistryResponse" + rs + " status='Done'/>").getResponseStatus());
	}

	@Test
	public void readsObjectIdsOfSqlQueryResultInQueryNamespace() throws Exception {
		RegistryMessage response = received("<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1'"
				+ " xmlns:q='urn:oasis:names:tc:ebxml-regrep:query:xsd:2.1' status='Success'><q:AdhocQueryResponse><q:SQLQueryResult>"
				+ "<q:ObjectRef id='urn:uuid:1'/><q:ObjectRef id='urn:uuid:2'/></q:SQLQueryResult></q:AdhocQueryResponse></rs:RegistryResponse>");
		// The ids come back as a set, so their order in the response does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("urn:uuid:1", "urn:uuid:2")), response.getSetObjectIdFromSQLQueryResult());
		// After reading, the two ObjectRefs parsed in the query namespace are found under the rim
		// prefix.
		assertEquals(2, response.getRootXOM().query("//rim:ObjectRef", EbXMLConstants.XPATH_CONTEXT_EBXML).size());
		// Without a SQLQueryResult the method returns null rather than an empty set.
		assertNull(received("<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1'/>").getSetObjectIdFromSQLQueryResult());
	}

	@Test
	public void sendWritesTheRawAnswer() throws Exception {
		HttpServer server = XdsRegistryStub.start(0);
		try {
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + XdsRegistryStub.PATH);
			// A query is not a submission, so the stub answers with a single registry error naming
			// the request type.
			RegistryMessage query = XdsRegistryMessageUtil.setQueryObjectIdForUniqueId(factory.createMessage(), Collections.singleton("1.2.3"));
			File responseFile = new File(folder.getRoot(), "response.xml");
			// The file receives the registry's raw answer, including the error element.
			RegistryMessage response = query.send(url, responseFile);
			List<String> errors = Arrays.asList("Not a SubmitObjectsRequest: AdhocQueryRequest");
			assertEquals(errors, response.getListRegistryError());
			assertTrue(new String(Files.readAllBytes(responseFile.toPath()), "UTF-8").contains(">" + errors.get(0) + "</rs:RegistryError>"));
			// send without a file still parses the answer, and the same refusal comes back as
			// Failure.
			assertEquals(RegistryMessage.ResponseStatus.Failure, query.send(url).getResponseStatus());
		} finally {
			server.stop(0);
		}
	}
}
