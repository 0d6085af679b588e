/*
 * Builds the full submission request. The constructor creates a DocumentEntry and a SubmissionSet
 * that refers to it. generate() produces both child files, then combines their URIs into
 * submission_request.xml. That file sits in the same directory as the other two files, which is
 * the directory of the KOS structured report.
 */
package ca.jaldetix.ihe.rsna.Submission;

import ca.jaldetix.ihe.rsna.kos.InstanceDummy;
import ca.jaldetix.ihe.rsna.kos.KosFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.util.HashMap;

public class SubmissionRequest extends Generator{
	private final SubmissionSet submissionSet;
	private final DocumentEntry documentEntry;
	
	public SubmissionRequest(KosFile kos, InstanceDummy instance) throws FileNotFoundException, URISyntaxException
	{
		documentEntry = new DocumentEntry(kos, instance);
		submissionSet = new SubmissionSet(documentEntry);
		
		paramXsl = loadFileFromLoader("/xdsi/docsource/set_params_submission_request.xsl");
		xsl = loadFileFromLoader("/xdsi/docsource/generate_submission_request.xsl");
		
	}
	
	@Override
	public File generate() throws Exception{
		generateChildren();
		
		params = new HashMap<String, String>();
		result = new File(submissionSet.getFile().getParentFile(), "submission_request.xml");
		
		params.put("submissionSetUri", submissionSet.getFile().toURI().toString());
		params.put("documentEntryUri",documentEntry.getFile().toURI().toString());
		
		setParamsAndApplyTransformation(params, paramXsl, xsl, new File(result.getParentFile(), "params_submission_request.xml"), result);
		
		return result;
	}
	
	/**
	 * The order is required. SubmissionSet.generate reads the document entry's file and UID, which
	 * stay null until the document entry has generated.
	 */
	private void generateChildren() throws Exception{
		documentEntry.generate();
		submissionSet.generate();
	}

}
