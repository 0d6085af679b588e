/*
 * Writes instance.xml next to the KOS structured report. The file is a small XML document in the
 * dcmtk namespace: a file-format root holding a meta-header and a data-set. The data-set contains
 * Modality, InstanceCreationTime and InstanceCreationDate elements taken from the given
 * properties. The constructor also pushes the assigning authorities and the patient global id into
 * the KOS report through forceExternalElement. All this work happens during construction, so get()
 * returns a file that has already been written.
 */
package ca.jaldetix.ihe.rsna.kos;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Text;

public class InstanceDummy {
	private final String modality;
	private final String creationTime;
	private final String creationDate;
	private final String localID;
	private final String globalID;
	private final String globalPatientID;
	private final KosFile kos;
	private final File instance;
	/**
	 * Set on the root, on meta-header, on data-set and on each data element, each after the
	 * element is created.
	 */
	private final String namespace = "http://dicom.offis.de/dcmtk";
	
	public InstanceDummy(KosFile kos, Properties properties) throws IOException{
		this.kos = kos;
		
		// A property that is missing gives null here.
		this.modality = properties.getProperty("Modality");
		this.creationTime = properties.getProperty("InstanceCreationTime");
		this.creationDate = properties.getProperty("InstanceCreationDate");
		this.localID = properties.getProperty("AssigningAuthorithyLocal");
		this.globalID = properties.getProperty("AssigningAuthorithyAD");
		this.globalPatientID = properties.getProperty("PatientGlobalID");
		
		// Placed in the same directory as the report, where the generators look for it through
		// get().
		this.instance = new File(this.kos.getSReport().getParentFile(), "instance.xml");
		
		// Only the values that were supplied are written into the report. The other two checks
		// below follow the same rule.
		if (localID != null){
			this.kos.forceExternalElement("AssigningAuthorithyLocal", localID);
		}
		if (globalID != null){
			this.kos.forceExternalElement("AssigningAuthorithyAD", globalID);
		}
		if (globalPatientID != null){
			this.kos.forceExternalElement("PatientGlobalID", globalPatientID);
		}
		generateXML();
	}
	
	/**
	 * Children are appended in a fixed order: the modality first, then the time, then the date.
	 */
	private void generateXML() throws IOException{
		Document outputDocument = new Document(new Element("file-format"));
		Element root = outputDocument.getRootElement();
        root.setNamespaceURI(namespace);
        
        		
		Element metaHeader = createElement("meta-header");
		Element dataSet = createElement("data-set");
		
		metaHeader.setNamespaceURI(namespace);
		dataSet.setNamespaceURI(namespace);
		
		root.appendChild(metaHeader);
		root.appendChild(dataSet);
		
		dataSet.appendChild(createModality());
		dataSet.appendChild(createCreationTime());
		dataSet.appendChild(createCreationDate());
		
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(instance)));
		writer.write(outputDocument.toXML());
		writer.close();
	}
	
	public File get(){
		return instance;
	}
	
	/**
	 * Applies the same xfer uid to each element in the list, in order.
	 */
	public void setAttributes(Elements elements, String uid){
		for (int i = 0; i <  elements.size(); i++){
			setAttributes(elements.get(i), uid);
		}
	}
	
	/**
	 * xfer takes the uid that is passed in, but name is always the description of the KOS transfer
	 * syntax, whatever uid is given.
	 */
	public void setAttributes(Element element, String uid){
		element.addAttribute(new Attribute("xfer", uid));
		element.addAttribute(new Attribute("name", kos.getTransferSyntax().getDescription()));
		
	}
	
	/**
	 * Used only for meta-header and data-set, so only those two elements carry the transfer-syntax
	 * attributes. The data elements do not.
	 */
	public Element createElement(String name){
		Element element = new Element(name);
		setAttributes(element, kos.getTransferSyntax().getUID());
		
		return element;
	}
	
	/**
	 * The tag attribute holds the DICOM tag in group,element form. The other two builders below
	 * use the same layout.
	 */
	private Element createModality(){
		Element modality = new Element("element");
        modality.addAttribute(new Attribute("tag", "0008,0060"));
        modality.addAttribute(new Attribute("name", "Modality"));
        modality.appendChild(new Text(this.modality));
        modality.setNamespaceURI(namespace);
        return modality;
	}
	
	private Element createCreationDate(){
		Element creation = new Element("element");
		creation.addAttribute(new Attribute("tag", "0008,0012"));
		creation.addAttribute(new Attribute("name", "InstanceCreationDate"));
		creation.appendChild(new Text(creationDate));
		creation.setNamespaceURI(namespace);
		return creation;
	}
	
	private Element createCreationTime(){
		Element creation = new Element("element");
		creation.addAttribute(new Attribute("tag", "0008,0013"));
		creation.addAttribute(new Attribute("name", "InstanceCreationTime"));
		creation.appendChild(new Text(creationTime));
		creation.setNamespaceURI(namespace);
		return creation;
	}

}
