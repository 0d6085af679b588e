package ca.jaldetix.ihe.rsna.Submission;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SubmissionSet extends Generator{
	private final DocumentEntry documentEntry;
	private String uid;
	
	public SubmissionSet(DocumentEntry docEntry) throws FileNotFoundException, URISyntaxException{
		this.documentEntry = docEntry;
		paramXsl = loadFileFromLoader("/xdsi/docsource/set_params_submission_set.xsl");
		xsl = loadFileFromLoader("/xdsi/docsource/generate_submission_set.xsl");
	}

	@Override
	public File generate() throws Exception{
		params = new HashMap<String, String>();
		// documentEntry.generate() must already have run, otherwise getFile() is null here.
		result = new File(documentEntry.getFile().getParentFile(), "submission_set.xml");
		
		incrementUID(documentEntry.getUID());
		params.put("documentEntryUri", documentEntry.getFile().toURI().toString());
		params.put("uniqueId", uid);
		params.put("submissionTime", dateFormat.format(new Date()));
		
		setParamsAndApplyTransformation(params, paramXsl, xsl, new File(result.getParentFile(), "params_submission_set.xml"), result);
		return result;
			
	}
	/**
	 * Same rule as DocumentEntry: only the last dot-separated component changes, whatever its
	 * length.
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

}
