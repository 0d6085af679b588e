/*
 * Builds the SOAP message factory, the SOAP connection factory and a namespace-aware DOM builder
 * once, then wraps SOAP messages in RegistryMessage objects. A message is either created empty or
 * parsed from MIME headers and a stream. Each wrapper is given this factory, so it can reach these
 * package-visible fields. Setup failures are reported as GENERAL, empty-message failures as BUILD
 * and parse failures as INTERNALIZE.
 */
package ca.jaldetix.ihe.xdsitest.registry;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class RegistryMessageFactory {

    /**
     * Package-visible and set once in the constructor; shared by every RegistryMessage made here.
     */
    final MessageFactory soapMessageFactory;
    final SOAPConnectionFactory soapConnectionFactory;
    final DocumentBuilder documentBuilder;


    public static RegistryMessageFactory newInstance() throws RegistryMessageException {
        return new RegistryMessageFactory();
    }


    public RegistryMessageFactory()
            throws RegistryMessageException
    {
        /* Init SOAP factories */
        try {
            soapMessageFactory = MessageFactory.newInstance();
            soapConnectionFactory = SOAPConnectionFactory.newInstance();
        }
        catch(SOAPException e) {
            // Either SOAP factory failing aborts construction, so a factory object never exists
            // half-initialized.
            throw newException("Init SOAP factories", e);
        }

        /* Init Document Factory */
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed so that ebXML element namespaces survive parsing into
            // DOM.
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw newException("Init document builder", e);
        }
    }


    public RegistryMessage createMessage()
            throws RegistryMessageException
    {
        try {
            SOAPMessage message = soapMessageFactory.createMessage();
            // A locally built message passes false where a parsed one passes true; the other flag
            // is false in both.
            return new RegistryMessage(this, message, false, false);
        }
        catch (SOAPException e) {
            throw new RegistryMessageException(RegistryMessageException.TYPE_BUILD, "Message creation", e);
        }
    }


    public RegistryMessage createMessage(MimeHeaders mimeHeaders, InputStream input)
            throws RegistryMessageException, IOException
    {
        try {
            SOAPMessage message = soapMessageFactory.createMessage(mimeHeaders, input);
            // Parse errors from the SOAP layer become INTERNALIZE failures, while stream errors
            // propagate as IOException.
            return new RegistryMessage(this, message, true, false);
        }
        catch (SOAPException e) {
            throw new RegistryMessageException(RegistryMessageException.TYPE_INTERNALIZE, "Message creation", e);
        }
    }


    /**
     * Used only for the constructor's setup failures, which all fall under TYPE_GENERAL.
     */
    private static RegistryMessageException newException(String failedAction, Throwable cause) {
        return new RegistryMessageException(RegistryMessageException.TYPE_GENERAL, failedAction, cause);
    }
}
