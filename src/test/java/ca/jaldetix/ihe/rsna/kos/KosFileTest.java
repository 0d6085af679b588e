/*
 * Checks KosFile, SReport and InstanceDummy on a sample KOS that is copied into a fresh temporary
 * folder for each test. KosFile reads attributes of the DICOM object and of its referenced
 * evidence, and writes a simplified XML report beside the file. SReport can rewrite that report
 * with extra elements. InstanceDummy writes an instance XML from properties and adds them to the
 * report. Several tests edit the sample with PixelMed before opening it, to reach cases that the
 * unedited sample does not cover.
 */
package ca.jaldetix.ihe.rsna.kos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.XPathContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UniqueIdentifierAttribute;

public class KosFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Namespace of the simplified report's elements, bound to the prefix sr for every report query
	 * in this class.
	 */
	private static final XPathContext SR = new XPathContext("sr", "http://dicom.offis.de/dcmsr");
	private static final String EVIDENCE = "CurrentRequestedProcedureEvidenceSequence";

	/**
	 * Each call copies the resource afresh, so an edit made in one test never reaches another.
	 */
	private File sample() throws Exception {
		File kos = new File(folder.getRoot(), "kos.dcm");
		Files.copy(getClass().getResourceAsStream("/kos.dcm"), kos.toPath());
		return kos;
	}

	/** The values of the nodes that xpath selects, joined by '|'. */
	private static String value(File file, String xpath) throws Exception {
		// At least one node must match, since get(0) throws on none; empty values still get their
		// separator, so blank fields stay visible in the joined string.
		Nodes nodes = new Builder().build(file).query(xpath, SR);
		StringBuilder values = new StringBuilder(nodes.get(0).getValue());
		for (int i = 1; i < nodes.size(); i++) {
			values.append('|').append(nodes.get(i).getValue());
		}
		return values.toString();
	}

	@Test
	public void readsKosAndWritesSimplifiedReport() throws Exception {
		KosFile kos = new KosFile(sample());
		assertEquals("PAT001", kos.getAttribute("PatientID"));
		// Here AccessionNumber comes back as an empty string rather than null.
		assertEquals("", kos.getAttribute("AccessionNumber"));
		assertEquals("2.25.302811593436419312770432606223612452099", kos.getReferencedAttribute(EVIDENCE, "ReferencedSOPInstanceUID"));
		assertEquals("PACS", kos.getReferencedAttribute(EVIDENCE, "RetrieveAETitle"));
		assertEquals(TransferSyntax.ExplicitVRLittleEndian, kos.getTransferSyntax().getUID());
		assertTrue(kos.getDOMrepresentation().getDocumentElement().hasChildNodes());

		File report = kos.getSReport();
		assertEquals(new File(folder.getRoot(), "sreport.xml"), report);
		assertEquals("PAT001", value(report, "/sr:report/sr:patient/sr:id"));
		// Doe^John^^Dr: the empty middle name keeps its place.
		assertEquals("Doe|John||Dr|", value(report, "//sr:name/*"));
		assertEquals("2.25.110246402093211245016417542818429467513", value(report, "/sr:report/sr:study/@uid"));
		assertEquals("2.25.302811593436419312770432606223612452099", value(report, "/sr:report/sr:evidence/sr:study/sr:series/sr:value/sr:instance/@uid"));
		// Zero open descriptors under the work directory means every stream used to read the KOS
		// and write the report was closed.
		assertEquals(0, openCount(kos.getWorkDirectory()));
	}

	/** How many of this process's open files lie in the folder (Linux's /proc/self/fd). */
	private static long openCount(File directory) throws Exception {
		// Each entry of /proc/self/fd is a symbolic link to what that descriptor has open; where
		// that directory does not exist, Files.list throws.
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.filter(fd -> {
				try {
					// The folder is resolved to its real path because these links hold resolved
					// paths, and a symlinked temporary root would otherwise never match; a
					// descriptor closed between listing and reading throws here and is not
					// counted.
					return Files.readSymbolicLink(fd).startsWith(directory.toPath().toRealPath());
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void attributeUnknownToDictionaryIsPassedOver() throws Exception {
		File file = sample();
		AttributeList list = new AttributeList();
		list.read(file.getPath());
		// a tag that the dictionary has no name for, between the evidence's series and study UID
		Attribute unknown = new LongStringAttribute(new AttributeTag(0x0008, 0x9999));
		unknown.addValue("SITE");
		((SequenceAttribute) list.get(TagFromName.CurrentRequestedProcedureEvidenceSequence)).getItem(0).getAttributeList().put(unknown);
		// The edited list is written back over the sample file, so the KosFile opened below sees
		// the unnamed tag.
		list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);
		KosFile kos = new KosFile(file);
		// Reaching an attribute of the same evidence item shows that the lookup neither stops nor
		// fails on an attribute the dictionary cannot name.
		assertEquals("2.25.110246402093211245016417542818429467513", kos.getReferencedAttribute(EVIDENCE, "StudyInstanceUID"));
	}

	@Test
	public void reportWrittenAgainHoldsEachElementOnce() throws Exception {
		SReport report = new SReport(new KosFile(sample()), "again.xml");
		report.addExternalElement("PatientGlobalID", "G42");
		// generate is handed a different name, yet the test reads back getFile, the file the
		// SReport was built with.
		report.generate("ignored.xml");
		Element root = new Builder().build(report.getFile()).getRootElement();
		// One patient and one evidence element after the second write show that regenerating does
		// not copy the KOS content in twice.
		assertEquals(1, root.query("sr:patient", SR).size());
		assertEquals(1, root.query("sr:evidence", SR).size());
		assertEquals("G42", root.query("sr:PatientGlobalID", SR).get(0).getValue());
	}

	@Test
	public void refusesDicomFileThatIsNotKos() throws Exception {
		File file = sample();
		AttributeList list = new AttributeList();
		list.read(file.getPath());
		Attribute sopClass = new UniqueIdentifierAttribute(TagFromName.SOPClassUID);
		// Sets the SOP Class UID to the one that the failure message calls a Basic Text SR, so
		// everything else in the object stays a valid DICOM file.
		sopClass.addValue("1.2.840.10008.5.1.4.1.1.88.11");
		list.put(sopClass);
		list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);
		try {
			new KosFile(file);
			fail("a Basic Text SR was taken for a KOS");
		} catch (DicomException e) {
			// The message carries only the file name, not its path.
			assertEquals("kos.dcm is not a Key Object Selection Dicom instance", e.getMessage());
		}
	}

	@Test
	public void instanceDummyWritesInstanceFileAndIdsIntoReport() throws Exception {
		KosFile kos = new KosFile(sample());
		Properties properties = new Properties();
		properties.setProperty("Modality", "CT");
		properties.setProperty("InstanceCreationDate", "20061030");
		properties.setProperty("InstanceCreationTime", "103156");
		properties.setProperty("AssigningAuthorithyLocal", "RSNA_loc");
		properties.setProperty("PatientGlobalID", "G42");
		InstanceDummy instance = new InstanceDummy(kos, properties);

		XPathContext dcm = new XPathContext("dcm", "http://dicom.offis.de/dcmtk");
		// instance.get returns the written instance file, and its data-set element holds the
		// property values.
		Element dataSet = (Element) new Builder().build(instance.get()).query("/dcm:file-format/dcm:data-set", dcm).get(0);
		assertEquals(TransferSyntax.ExplicitVRLittleEndian, dataSet.getAttributeValue("xfer"));
		// The data-set text joins its elements' values in document order: the modality CT, then
		// the time 103156, then the date 20061030.
		assertEquals("CT10315620061030", dataSet.getValue());
		assertEquals("0008,0060", dataSet.getChildElements().get(0).getAttributeValue("tag"));

		Element report = new Builder().build(kos.getSReport()).getRootElement();
		assertEquals("RSNA_loc", report.query("sr:AssigningAuthorithyLocal", SR).get(0).getValue());
		assertEquals("G42", report.query("sr:PatientGlobalID", SR).get(0).getValue());
		// No AssigningAuthorithyAD property was set, so no element of that name reaches the
		// report.
		assertEquals(0, report.query("sr:AssigningAuthorithyAD", SR).size());
	}
}
