/*
 * Base for the XML generators. Each subclass constructor loads a parameter stylesheet and a
 * generator stylesheet with loadFileFromLoader. Its generate() fills params, sets result, and
 * calls setParamsAndApplyTransformation. getFile exposes result, which stays null until generate
 * runs, so callers must generate before reading it.
 */
package ca.jaldetix.ihe.rsna.Submission;

import ca.jaldetix.ihe.xdsitest.xml.Transform;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

public abstract class Generator {
	protected final String relativeXslDirectory = "stylesheets";
	protected File xsl;
	protected File paramXsl;
	protected File result = null;
	protected Map<String, String> params;
	/**
	 * Made UTC in the constructor, so every timestamp is UTC and 14 digits long, e.g.
	 * 20061030103156.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	protected Generator(){
		this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * This runs in two passes. The first pass turns the params map into paramsFile using
	 * setParamsFile, with no input document. The second pass runs generatorFile with that
	 * paramsFile as its input and writes resultFile. paramsFile is deleted only when both passes
	 * succeed. Any failure is rewrapped with its cause kept.
	 */
	protected void setParamsAndApplyTransformation(Map params, File setParamsFile, File generatorFile, File paramsFile, File resultFile)
		throws Exception
	{
		
		try {
			
			Transform.transform(setParamsFile, (File) null, paramsFile, params);
			Transform.transform(generatorFile, paramsFile, resultFile, null);
			paramsFile.delete();
		} catch (Exception e) {
			throw new Exception("XSL Transformation failed.", e);
		}
    
	}

	public abstract File generate() throws Exception;
	
	/**
	 * filename must start with "/", e.g. "/xdsi/docsource/x.xsl", and is looked up under
	 * "stylesheets". new File(URI) needs a file: URI, so the stylesheet must be a plain file on the
	 * classpath, not inside a jar.
	 */
	protected File loadFileFromLoader(String filename) throws URISyntaxException, FileNotFoundException{
		ClassLoader classLoader = getClass().getClassLoader();
		URL resource = classLoader.getResource(relativeXslDirectory + filename);
		
	    if (resource == null){
	    	throw new FileNotFoundException(relativeXslDirectory + filename + " not found");
	    }
	    
	    return new File(resource.toURI());
	}
	
	public File getFile(){
		return result;
	}
}
