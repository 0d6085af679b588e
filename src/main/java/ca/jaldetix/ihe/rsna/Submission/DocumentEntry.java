/*
 * Produces document_entry.xml next to the KOS structured-report file. generate() collects four
 * values: the URI of the instance XML, the URI of the report, a unique id made from the KOS
 * SOPInstanceUID, and a UTC creation time. It then runs the two stylesheets loaded in the
 * constructor. The id is kept in a field so that SubmissionSet can read it through getUID once
 * generate has run.
 */
package ca.jaldetix.ihe.rsna.Submission;

import ca.jaldetix.ihe.rsna.kos.InstanceDummy;
import ca.jaldetix.ihe.rsna.kos.KosFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class DocumentEntry extends Generator {
	private final KosFile kos;
	private final InstanceDummy instance;
	private String uid;
	
	public DocumentEntry(KosFile kos, InstanceDummy instance) throws FileNotFoundException, URISyntaxException{
		this.kos = kos;
		this.instance = instance;
		paramXsl = loadFileFromLoader("/xdsi/docsource/set_params_document_entry.xsl");
		xsl = loadFileFromLoader("/xdsi/docsource/generate_document_entry.xsl");
	}

	@Override
	public File generate() throws Exception {
		params = new HashMap<String, String>();
		result = new File(kos.getSReport().getParentFile(), "document_entry.xml");
		
		incrementUID(kos.getAttribute("SOPInstanceUID"));
		params.put("dicomInstanceUri", instance.get().toURI().toString());
		params.put("sreportUri", kos.getSReport().toURI().toString());
		params.put("uniqueId", uid);
		params.put("creationTime", dateFormat.format(new Date()));
		
		setParamsAndApplyTransformation(params, paramXsl, xsl, new File(result.getParentFile(), "params_document_entry.xml"), result);
		return result;
		
	}
	
	/**
	 * The base is every token but the last, each followed by a dot. The last token is read as a
	 * BigInteger and incremented, so "1.2.99" becomes "1.2.100" with no overflow. An empty uid
	 * makes nextToken throw NoSuchElementException, and a non-numeric last token makes the
	 * BigInteger parse throw NumberFormatException.
	 */
	private void incrementUID(String uid){
		StringTokenizer uidTokens = new StringTokenizer(uid, ".");
		String uidBase = "";
		
		while(uidTokens.countTokens() - 1 > 0){
			uidBase += uidTokens.nextToken() + ".";
		}
		
		BigInteger extra = new BigInteger(uidTokens.nextToken()).add(BigInteger.ONE);
		this.uid = uidBase + extra.toString();
	}
	
	/**
	 * Null until generate has run.
	 */
	public String getUID(){
		return this.uid;
	}

}
