package ca.jaldetix.ihe.rsna.kos;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import com.pixelmed.dicom.SOPClass;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Text;

/**
 * 
 * This class allows to export the content of a KOS file in a XML format based on the Simplified Structured Report
 *
 */
public class SReport {

	/**
	 * Reassigned on every write; each write opens the file anew and closes it.
	 */
	private PrintWriter writer;
	private KosFile kos;
	private File sreport;
	/**
	 * Every element made by createElement goes into this namespace, so the whole report shares one
	 * namespace.
	 */
	private final String namespace = "http://dicom.offis.de/dcmsr";
	private Document result;
	
	/**
	 * 
	 * @param k The KOS object to export in a XML file
	 * @param filename The name of the SReport file
	 * @throws IOException
	 */
	public SReport(KosFile k, String filename) throws IOException{
		kos = k;
		// The report always goes into the KOS work directory, under the name given here.
		sreport = new File(kos.getWorkDirectory(), filename);
		
		// The root only gets its type attribute here; generate() appends all of its children.
		Element sr = createElement("report", new Attribute("type", "Key Object Selection Document"), null);
		result = new Document(sr);
		// The file is written before the constructor returns, so getFile() names an existing
		// report once the object exists.
		generate();
	}
	
	/**
	 * Generates the SReport file again.
	 * 
	 * @param filename not used
	 * @throws IOException
	 */
	public void generate(String filename) throws IOException{
		// The filename is ignored; output always goes to the file chosen at construction. The
		// report is already built, so it is only written again.
		writeSReport();
	}
	
	/**
	 * Generates the Simplified Structured Report file corresponding to the KOS file
	 */
	private void generate() throws IOException{
		// All evidence and referenced-image values below are read from this one sequence.
		String field = "CurrentRequestedProcedureEvidenceSequence";
		
		Element report = result.getRootElement();
		
		report.appendChild(createElement("sopclass", new Attribute("uid", SOPClass.KeyObjectSelectionDocumentStorage), null));
		report.appendChild(createElement("charset", null, new Text(kos.getAttribute("SpecificCharacterSet"))));
		
		Element patient = createElement("patient", null, null);
		report.appendChild(patient);
		patient.appendChild(createElement("id", null, new Text(kos.getAttribute("PatientID"))));
		
		Element name = createElement("name", null, null);
		patient.appendChild(name);
		
		// Create the patient's name
		String patientName = kos.getAttribute("PatientName");
		// Each '^'-separated component keeps its place, empty ones included, so "Doe^^Smith"
		// gives last "Doe" and middle "Smith".
		String[] components = patientName.split("\\^");
		String element;
		// Always writes five name elements in the fixed order last, first, middle, prefix, suffix.
		// Missing components become empty elements, and tokens past the fifth are dropped.
		for(int i = 0 ; i < 5 ; i++){
			switch(i){
				case 0:
					element = "last";
					break;
				case 1:
					element = "first";
					break;
				case 2:
					element = "middle";
					break;
				case 3:
					element = "prefix";
					break;
				case 4:
					element = "suffix";
					break;
				default:
					// Unreachable while the loop stays at 0..4.
					element = "";

			}
			name.appendChild(createElement(element, null, new Text(i < components.length ? components[i] : "")));
		}
		
		// Optional elements about the patient
		if(!kos.getAttribute("PatientBirthDate").equals("")) patient.appendChild(createElement("birthday", null, new Text(kos.getAttribute("PatientBirthDate"))));
		if(!kos.getAttribute("PatientSex").equals("")) patient.appendChild(createElement("sex", null, new Text(kos.getAttribute("PatientSex"))));
		
		report.appendChild(createElement("study", new Attribute("uid", kos.getAttribute("StudyInstanceUID")), null));
		report.appendChild(createElement("series", new Attribute("uid", kos.getAttribute("SeriesInstanceUID")), null));
		Element instance = createElement("instance", new Attribute("uid", kos.getAttribute("SOPInstanceUID")), null);
		report.appendChild(instance);
		Element creation = createElement("creation", null, null);
		instance.appendChild(creation);
		creation.appendChild(createElement("date", null, new Text(kos.getAttribute("InstanceCreationDate"))));
		creation.appendChild(createElement("time", null, new Text(kos.getAttribute("InstanceCreationTime"))));
		
		Element evidence = createElement("evidence", new Attribute("type", "Current Requested Procedure"), null);
		report.appendChild(evidence);
		
		// The evidence tree holds a single study, series and instance, each built from one value
		// read from the field.
		Element study = createElement("study", new Attribute("uid", kos.getReferencedAttribute(field, "StudyInstanceUID")), null);
		evidence.appendChild(study);
		Element series = createElement("series", new Attribute("uid", kos.getReferencedAttribute(field, "SeriesInstanceUID")), null);
		study.appendChild(series);
		series.appendChild(createElement("aetitle", null, new Text(kos.getReferencedAttribute(field, "RetrieveAETitle"))));
		Element value = createElement("value", null, null);
		series.appendChild(value);
		value.appendChild(createElement("sopclass", new Attribute("uid", kos.getReferencedAttribute(field, "ReferencedSOPClassUID")), null));
		value.appendChild(createElement("instance", new Attribute("uid", kos.getReferencedAttribute(field, "ReferencedSOPInstanceUID")), null));
		
		Element document = createElement("document", null, null);
		report.appendChild(document);
		Element content = createElement("content", null, null);
		document.appendChild(content);
		// Content date and time repeat the instance creation date and time.
		content.appendChild(createElement("date", null, new Text(kos.getAttribute("InstanceCreationDate"))));
		content.appendChild(createElement("time", null, new Text(kos.getAttribute("InstanceCreationTime"))));
		Element container = createElement("container", new Attribute("flag", "SEPARATE"), null);
		content.appendChild(container);
		Element concept = createElement("concept", null, null);
		Element image = createElement("image", null, null);
		container.appendChild(concept);
		container.appendChild(image);
		
		
		// A coded concept is written as a value, its scheme designator and a meaning.
		concept.appendChild(createElement("value", null, new Text("113000")));
		Element scheme = createElement("scheme", null, null);
		scheme.appendChild(createElement("designator", null, new Text("DCM")));
		concept.appendChild(scheme);
		concept.appendChild(createElement("meaning", null, new Text("Of Interest")));
		
		image.appendChild(createElement("relationship", null, new Text("CONTAINS")));
		value = createElement("value", null, null);
		image.appendChild(value);
		// Refers to the same SOP class and instance as the evidence value above.
		value.appendChild(createElement("sopclass", new Attribute("uid", kos.getReferencedAttribute(field, "ReferencedSOPClassUID")), null));
		value.appendChild(createElement("instance", new Attribute("uid", kos.getReferencedAttribute(field, "ReferencedSOPInstanceUID")), null));
		
		// Written only after the whole tree is built, so the file never holds a partial report.
		writeSReport();
	}
	
	/**
	 * Create an Element with the given parameters
	 * 
	 * @param name
	 * @param attribute
	 * @param text
	 * @return Element
	 */
	private Element createElement(String name, Attribute attribute, Text text){
		Element e = new Element(name, namespace);
		if(attribute != null) e.addAttribute(attribute);
		if(text != null) e.appendChild(text);
		return e;
	}
	
	/**
	 * Adds an external element in the SReport file
	 * 
	 * @param element
	 * @param txt
	 * @throws IOException
	 */
	public void addExternalElement(String element, String txt) throws IOException{
		// Appended at the end of the root, after the document element. The whole file is rewritten
		// on each call.
		Element elmt = createElement(element, null, new Text(txt));
		result.getRootElement().appendChild(elmt);
		writeSReport();
	}
	
	/**
	 * @return the SReport file
	 */
	public File getFile() {
		return sreport;
	}
	
	/**
	 * Writes the SReport in a file
	 * 
	 * @throws IOException
	 */
	private void writeSReport() throws IOException{
		// Truncates any earlier content and encodes in UTF-8, as toXML's declaration (no encoding) says.
		writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sreport), "UTF-8")));
		writer.write(result.toXML());
		writer.close();
	}
}
