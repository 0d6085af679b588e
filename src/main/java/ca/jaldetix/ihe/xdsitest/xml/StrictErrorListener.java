/*
 * Makes transformations fail on errors: warnings are ignored, while recoverable and fatal errors
 * are rethrown out of the transform call.
 */
package ca.jaldetix.ihe.xdsitest.xml;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public class StrictErrorListener implements ErrorListener{

	public void warning(TransformerException e) throws TransformerException {
		return;
	}

	public void error(TransformerException e) throws TransformerException {
		throw e;
	}

	public void fatalError(TransformerException e) throws TransformerException {
		throw e;
	}

}
