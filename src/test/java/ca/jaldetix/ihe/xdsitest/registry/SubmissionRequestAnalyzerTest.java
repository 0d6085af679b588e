/*
 * Checks SubmissionRequestAnalyzer against a sound submission request read from a test resource,
 * and against copies of it edited by text replacement so that each copy breaks one rule. The
 * analyzer takes the parsed root element and throws AnalyzerException on a fault. On success it
 * exposes the submission set, the document entries and the folders. Its command line prints
 * nothing for a sound file, and for a bad file prints the fault together with the offending
 * element.
 */
package ca.jaldetix.ihe.xdsitest.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import nu.xom.Builder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubmissionRequestAnalyzerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads the resource as UTF-8 text on each call; RegistryMessageTest in the same package
	 * builds its requests from it too.
	 */
	static String soundRequest() throws Exception {
		return new String(SubmissionRequestAnalyzerTest.class.getResourceAsStream("/submit_request.xml").readAllBytes(), "UTF-8");
	}

	private static SubmissionRequestAnalyzer analyze(String xml) throws Exception {
		// Parses from a string and hands only the root element to the analyzer, which is what its
		// constructor takes.
		return new SubmissionRequestAnalyzer(new Builder().build(new StringReader(xml)).getRootElement());
	}

	@Test
	public void soundRequestPasses() throws Exception {
		SubmissionRequestAnalyzer analyzer = analyze(soundRequest());
		assertEquals("Set1", SubmissionRequestAnalyzer.getId(analyzer.submissionSet));
		assertEquals("1.2.3.1", SubmissionRequestAnalyzer.getUniqueId(analyzer.submissionSet));
		assertEquals(1, analyzer.setDocumentEntry.size());
		assertEquals(0, analyzer.setFolder.size());
		// an id with a quote finds its leaf-list Classification like any other
		assertEquals("Set'1", SubmissionRequestAnalyzer.getId(analyze(soundRequest().replace("Set1", "Set'1")).submissionSet));
	}

	@Test
	public void eachRuleRefusesItsFault() throws Exception {
		String set = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
		String setScheme = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
		String docScheme = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
		String doc = "<rim:ExtrinsicObject id=\"Doc1\"";
		String association = "<rim:Association associationType=\"HasMember\" sourceObject=\"Set1\" targetObject=\"Doc1\">";
		// String.replace changes every occurrence, so a scheme, id or label swapped here is
		// swapped wherever it appears in the request.
		String[][] cases = {
				{ "rs:SubmitObjectsRequest", "rs:AdhocQueryRequest", "Not a <SubmitObjectsRequest>(AdhocQueryRequest)." },
				{ doc, "<rim:Slot/>" + doc, "Structure(<Slot>)." },
				{ "7edca82f", "00000000", "<ExtrinsicObject> with unknown XDSObjectType(<ExtrinsicObject>)." },
				{ set, "urn:uuid:0", "<RegistryPackage> with unknown XDSObjectType(<RegistryPackage>)." },
				{ docScheme, "urn:uuid:0", "Missing XDSObject.uniqueId(<ExtrinsicObject>)." },
				{ docScheme, setScheme, "Wrong XDSObject.uniqueId(<ExtrinsicObject>)." },
				{ setScheme, docScheme, "Wrong XDSObject.uniqueId(<RegistryPackage>)." },
				{ doc, "<rim:RegistryPackage id=\"Set2\"><rim:Classification classificationNode=\"" + set + "\" classifiedObject=\"Set2\"/>"
						+ "<rim:ExternalIdentifier identificationScheme=\"" + setScheme + "\" value=\"9\"/></rim:RegistryPackage>" + doc,
						"More than one XDSSubmissionSet(<RegistryPackage>)." },
				{ set, "urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2", setScheme, "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a", "No XDSSubmissionSet." },
				{ "value=\"1.2.3.1\"", "value=\"1.2.3.1\" registryObject=\"Doc1\"", "Structure(<ExternalIdentifier>)." },
				{ "\"HasMember\"", "\"RelatedTo\"", "@associationType not allowed for source(<Association>)." },
				{ "sourceObject=\"Set1\" ", "", "Missing @sourceObject(<Association>)." },
				{ "<rim:Slot name=\"SubmissionSetStatus\"><rim:ValueList><rim:Value>Original</rim:Value></rim:ValueList></rim:Slot>", "",
						"Incorrect <Association> labeling(<Association>)." },
				{ ">Original<", ">Reference<", "<Association> must not be labeled as 'Reference'(<Association>)." },
				{ ">Original<", ">Draft<", "Unknown <Association> label(<Association>)." },
				{ association, association + "</rim:Association>" + association, "More than one <Association> between two XDSObjects." },
				{ doc, "<rim:ExtrinsicObject id=\"Doc2\" objectType=\"urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1\"><rim:ExternalIdentifier identificationScheme=\""
						+ docScheme + "\" value=\"8\"/></rim:ExtrinsicObject>" + doc, "Non-referenced XDSObject not member of XDSSubmissionSet." },
		};
		// Each case: pairs of text to replace in the sound request, then the fault expected.
		for (String[] c : cases) {
			String xml = soundRequest();
			// A three-string case runs one replacement (i = 0), and the five-string case for a
			// missing submission set runs two (i = 0 and 2); the loop stops before the last index,
			// which holds the expected message.
			for (int i = 0; i + 1 < c.length; i += 2) {
				xml = xml.replace(c[i], c[i + 1]);
			}
			// Copied into effectively final locals because the lambda below captures them.
			String request = xml, expected = c[c.length - 1];
			// The expected text also serves as the assertion message, so a case that does not
			// throw names itself in the failure.
			assertEquals(expected, assertThrows(expected, SubmissionRequestAnalyzer.AnalyzerException.class, () -> analyze(request)).getMessage());
		}
	}

	@Test
	public void commandLinePrintsTheFaultOnly() throws Exception {
		File sound = folder.newFile("sound.xml");
		Files.write(sound.toPath(), soundRequest().getBytes("UTF-8"));
		File bad = folder.newFile("bad.xml");
		// The bad file differs from the sound one only in its association type.
		Files.write(bad.toPath(), soundRequest().replace("\"HasMember\"", "\"RelatedTo\"").getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Standard output is redirected into a UTF-8 buffer and restored in finally, even when
		// main throws.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			SubmissionRequestAnalyzer.main(new String[] { sound.getPath() });
			// An empty buffer after the sound file shows that main prints faults only.
			assertEquals("", buffer.toString("UTF-8"));
			SubmissionRequestAnalyzer.main(new String[] { bad.getPath() });
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		// The printout starts with the exception class and message, then shows the offending
		// element with its associationType.
		assertEquals(printed, 0, printed.indexOf(SubmissionRequestAnalyzer.AnalyzerException.class.getName() + ": @associationType not allowed for source(<Association>)."));
		assertEquals(printed, true, printed.contains("associationType=\"RelatedTo\""));
	}
}
