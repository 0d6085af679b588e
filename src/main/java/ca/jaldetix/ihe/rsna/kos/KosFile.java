/*
 * Loads a DICOM file into a pixelmed AttributeList and builds its structured-report XML DOM. It
 * accepts the file only if it is a Key Object Selection document; otherwise the constructor
 * throws. For an accepted file, it creates the sreport.xml helper and reads the transfer syntax.
 * It then serves lookups of attributes by dictionary name, including a depth-first search through
 * nested sequences. It also exposes the report file and adds external elements to it, which
 * InstanceDummy and the Submission generators depend on.
 */
package ca.jaldetix.ihe.rsna.kos;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.StructuredReport;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.XMLRepresentationOfStructuredReportObjectFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class KosFile{

	private Document XMLrepresentation;
	private AttributeList list;
	private DicomDictionary dict;
	private SReport sreport;
	private TransferSyntax transferSyntax;
	private File kosInstance;
		
	public KosFile(File kos) throws IOException, ParserConfigurationException, DicomException{
		this.kosInstance = kos;
		this.dict = new DicomDictionary();
		this.list = loadDicom(kos);
		

		XMLRepresentationOfStructuredReportObjectFactory factory = new XMLRepresentationOfStructuredReportObjectFactory();
        this.XMLrepresentation = factory.getDocument(list);

        new StructuredReport(list);        
		
		// SOP Class UID must be Key Object Selection and a Concept Name Code Sequence must be present
		if (list.isSRDocument() &&
				list.get(TagFromName.SOPClassUID).getSingleStringValueOrNull().equals(SOPClass.KeyObjectSelectionDocumentStorage) &&
				(list.get(TagFromName.ConceptNameCodeSequence) != null)){
			// The report and transfer syntax are set only after the checks pass, so getSReport and
			// getTransferSyntax are usable on every constructed instance.
			this.sreport = new SReport(this, "sreport.xml");
			this.transferSyntax = new TransferSyntax(this.getAttribute("TransferSyntaxUID"));
		} else {
			throw new DicomException(kos.getName() + " is not a Key Object Selection Dicom instance");
		}
	}
	
	private AttributeList loadDicom(File kos) throws IOException, DicomException {
		FileInputStream istream = new FileInputStream(kos);
		AttributeList list = new AttributeList();
		try {
			// A null transfer syntax together with true asks pixelmed to read the meta header,
			// which is where TransferSyntaxUID comes from.
			list.read(new DicomInputStream(new BufferedInputStream(istream), null, true));
		} finally {
			// The stream is closed even when the read throws.
			istream.close();
		}

		return list;
	}
	
	public Document getDOMrepresentation(){
		return XMLrepresentation;
	}
	
	public TransferSyntax getTransferSyntax(){
		return transferSyntax;
	}
	
	/**
	 * An attribute that is absent gives "", never null.
	 */
	public String getAttribute(String name){
		Attribute attribute = list.get(dict.getTagFromName(name));
	
		return  ((attribute != null) ? attribute.getSingleStringValueOrEmptyString() : "");
	}
	
	/**
	 * referenceName must name a sequence attribute. The search is depth-first, the first match
	 * wins, and null means no item held the tag.
	 */
	public String getReferencedAttribute(String referenceName, String name){
		AttributeTag tag = dict.getTagFromName(name);
		SequenceAttribute sequence = (SequenceAttribute) list.get(dict.getTagFromName(referenceName));
		
		return searchForItems(sequence, tag);
		
	}
	
	private String searchItem(SequenceItem item, AttributeTag tag){
		AttributeList list = item.getAttributeList();
		
		Collection listOfAttributes = list.values();
		Iterator<Attribute> i = listOfAttributes.iterator();
		
		while (i.hasNext()){
			Attribute attribute = i.next();
			
			// Matches the tag of the dictionary name, so attributes the dictionary does not name
			// are passed over. A match with no value returns "", which still ends the search. A
			// nested sequence is searched when reached, before later attributes of the same item.
			if (attribute.getTag().equals(tag)){
				return attribute.getSingleStringValueOrEmptyString();
			}else if (attribute.getVRAsString().equalsIgnoreCase("SQ")) {
				String value = searchForItems((SequenceAttribute) attribute, tag);
				if (value != null){
					return value;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Items are tried in order, and the first non-null value is returned. A sequence with zero
	 * items gives null.
	 */
	private String searchForItems(SequenceAttribute sequence, AttributeTag tag){
		for (int i = 0; i < sequence.getNumberOfItems(); i++){
			String value = searchItem(sequence.getItem(i), tag);
			if (value != null){
				return value;
			}
		}
		
		return null;
	}
		
	public File getSReport() throws IOException{
		return sreport.getFile();
	}
	
	public void forceExternalElement(String element, String value) throws IOException{
		sreport.addExternalElement(element, value);
		
	}
	
	/**
	 * The KOS file's own directory, which may differ from the directory of the report file.
	 */
	public File getWorkDirectory(){
		return kosInstance.getParentFile();
	}
}
