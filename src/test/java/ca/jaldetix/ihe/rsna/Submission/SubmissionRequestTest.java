/*
 * Builds an XDS submission request from the sample KOS and checks it against the registry-side
 * analyzer. The KOS is copied into a temporary folder and wrapped with InstanceDummy properties,
 * and SubmissionRequest.generate then writes the request in that folder. The parsed request must
 * pass SubmissionRequestAnalyzer. The test then reads the identifiers, codes and times back from
 * the analyzer's document entry and submission set.
 */
package ca.jaldetix.ihe.rsna.Submission;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import nu.xom.Builder;
import nu.xom.Element;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.jaldetix.ihe.rsna.kos.InstanceDummy;
import ca.jaldetix.ihe.rsna.kos.KosFile;
import ca.jaldetix.ihe.xdsitest.registry.EbXMLConstants;
import ca.jaldetix.ihe.xdsitest.registry.SubmissionRequestAnalyzer;

public class SubmissionRequestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns the text of the first node that the ebXML-namespace XPath selects under root; a
	 * query that selects nothing makes get(0) throw and fails the test.
	 */
	private static String value(Element root, String xpath) {
		return root.query(xpath, EbXMLConstants.XPATH_CONTEXT_EBXML).get(0).getValue();
	}

	@Test
	public void generatesRequestThatPassesTheAnalyzer() throws Exception {
		File kosFile = new File(folder.getRoot(), "kos.dcm");
		Files.copy(getClass().getResourceAsStream("/kos.dcm"), kosFile.toPath());
		KosFile kos = new KosFile(kosFile);
		Properties properties = new Properties();
		properties.setProperty("Modality", "CT");
		properties.setProperty("InstanceCreationDate", "20061030");
		properties.setProperty("InstanceCreationTime", "103156");
		properties.setProperty("AssigningAuthorithyLocal", "RSNA_loc");
		properties.setProperty("AssigningAuthorithyAD", "RSNA_glob");
		properties.setProperty("PatientGlobalID", "G42");

		// AssigningAuthorithyLocal pairs with the KOS's own patient id, and AssigningAuthorithyAD
		// pairs with PatientGlobalID, as the two patient id assertions below show.
		File request = new SubmissionRequest(kos, new InstanceDummy(kos, properties)).generate();

		Element root = new Builder().build(request).getRootElement();
		SubmissionRequestAnalyzer analyzer = new SubmissionRequestAnalyzer(root);
		Element entry = analyzer.setDocumentEntry.iterator().next();
		// The KOS SOPInstanceUID ends in ...172918, longer than an int.
		assertEquals("2.25.329800735698586629295641978511506172919", SubmissionRequestAnalyzer.getUniqueId(entry));
		// The expected values are the KOS SOPInstanceUID plus one for the entry and plus two for
		// the set, so the increment is done on the full digit string.
		assertEquals("2.25.329800735698586629295641978511506172920", SubmissionRequestAnalyzer.getUniqueId(analyzer.submissionSet));
		assertEquals("PAT001^^^&RSNA_loc&ISO", value(entry, "rim:Slot[@name = 'sourcePatientId']"));
		String patientId = "G42^^^&RSNA_glob&ISO";
		assertEquals(patientId, value(entry, "rim:ExternalIdentifier[@identificationScheme = 'urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427']/@value"));
		assertEquals(patientId, value(analyzer.submissionSet, "rim:ExternalIdentifier[@identificationScheme = 'urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446']/@value"));
		assertEquals("CT", value(entry, "rim:Classification[@classificationScheme = 'urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4']/@nodeRepresentation"));
		// serviceStartTime is the creation date 20061030 followed directly by the creation time
		// 103156.
		assertEquals("20061030103156", value(entry, "rim:Slot[@name = 'serviceStartTime']"));

		String[] files = folder.getRoot().list();
		Arrays.sort(files);
		// Every intermediate file lands beside the KOS, so an extra or missing name here means
		// generate changed what it writes.
		assertEquals(Arrays.asList("document_entry.xml", "instance.xml", "kos.dcm", "sreport.xml", "submission_request.xml", "submission_set.xml"), Arrays.asList(files));
	}
}
