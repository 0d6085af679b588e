/*
 * Sends a Key Object Selection file to a registry. The caller builds a DomainsConfig with
 * getNewConfig and addDomain. The KOSsubmission constructor checks that config with verifyConfig.
 * send() then validates its arguments, builds the instance properties, and loads the KOS. It
 * creates the InstanceDummy, which writes instance.xml and extends the report. SubmissionRequest
 * then generates the request XML. The request is wrapped with the KOS as an attachment and sent to
 * the URL of the chosen domain. The reply is written to response.xml beside the KOS.
 */
package ca.jaldetix.ihe.rsna.kos;

import ca.jaldetix.ihe.rsna.Submission.Generator;
import ca.jaldetix.ihe.rsna.Submission.SubmissionRequest;
import ca.jaldetix.ihe.xdsitest.registry.RegistryMessage;
import ca.jaldetix.ihe.xdsitest.registry.RegistryMessageException;
import ca.jaldetix.ihe.xdsitest.registry.RegistryMessageFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class KOSsubmission {

	/**
	 * Stores the domains in flat Properties. A global domain is stored as AffinityDomain.Global=id
	 * plus id.url=url. A source domain is stored as AffinityDomain.Source.n=id plus id=url.
	 */
	public static class DomainsConfig {
		private final boolean global = true;
		private final boolean source = !global;
		private final String globalKey="AffinityDomain.Global";
		private final String sourceKey="AffinityDomain.Source";
		private final Properties config;
		
		private DomainsConfig (){
			this.config = new Properties();
		}
		
		public void addDomain(boolean isGlobal, String id, URL domainUrl) throws Exception{
			if (isGlobal==global){
				config.setProperty(globalKey, id);
				// A null global URL is stored as the literal text "null".
				config.setProperty(config.getProperty(globalKey)+".url", (domainUrl==null) ? "null" : domainUrl.toString());
			} else {
				if (domainUrl==null) throw new Exception("Source URL must exist");
				// n is the number of entries already stored, divided by two. With the global
				// domain added first, size is 2 and the key is AffinityDomain.Source.1. With a
				// source added first, size is 0 and the key is Source.0.
				config.setProperty(sourceKey + "." + Integer.toString(config.size()/2),id);
				config.setProperty(id, domainUrl.toString());
			}
		}
		private Enumeration keys(){
			return config.keys();
		}
		private boolean containsKey(String key){
			return config.containsKey(key);
		}
		private String getGlobalDomainName(){
			return config.getProperty(globalKey);
		}
		/**
		 * Looks up the domain id directly as a key, which matches how source URLs are stored.
		 * Returns null when the stored value is not a parseable URL.
		 */
		private URL getURL(String domain){
			try {
				return new URL(config.getProperty(domain));
			} catch (MalformedURLException e) {
				return null;
			}
		}
	
	}
	
	
	private String[] mandatoryProperties = {"Modality","AssigningAuthorithyAD","AssigningAuthorithyLocal"};
	private RegistryMessageFactory factory;
	private final DomainsConfig config;
	
	/**
	 * The config is checked before it is kept, so a config with no global or no source domain
	 * fails here.
	 */
	public KOSsubmission(DomainsConfig config) throws Exception{
		verifyConfig(config);
		this.config = config;
		
		try{
			factory = RegistryMessageFactory.newInstance();
		}catch (RegistryMessageException e){
			throw new Exception(e);
		}
	}
	
	
	public RegistryMessage send(File kos, String modality, String patientGlobalID, String affinityDomain) throws Exception{
		return send(kos, modality, patientGlobalID, affinityDomain, null);
	}
	
	public RegistryMessage send(File kos, String modality, String patientGlobalID, String affinityDomain, Date creationTime) throws Exception{
		Properties instanceProperties = new Properties();
		KosFile kosFile;
		InstanceDummy instance;
		SimpleDateFormat dateFormat;
		
		// The message lists each missing argument.
		if ((modality == null) || (patientGlobalID == null) || (affinityDomain == null)) 
			throw new Exception("There is some missing parameter: " + ((modality==null) ? "Modality, " : "") +
																	((patientGlobalID==null) ? "PatientGlobalID, " : "") +
																	((affinityDomain==null) ? "AffinityDomain " : "") );
		// Only source ids are stored as keys. The global id is stored as a value, under a key
		// ending in .url. So affinityDomain must be a registered source id.
		if (!config.containsKey(affinityDomain))
			throw new Exception("This submission doesn't know about the domain " + affinityDomain);
		// With no time given, epoch 0 is used.
		if (creationTime == null)
			creationTime = new Time(0);
		
		instanceProperties.setProperty("Modality", modality);
		
		// These formats use the JVM's default time zone, unlike the UTC format in Generator. For
		// example, epoch 0 in UTC gives 19700101 and 000000.
		dateFormat = new SimpleDateFormat("yyyyMMdd");
		instanceProperties.setProperty("InstanceCreationDate", dateFormat.format(creationTime));
		
		dateFormat = new SimpleDateFormat("HHmmss");
		instanceProperties.setProperty("InstanceCreationTime", dateFormat.format(creationTime));
	
		// The submitting source domain becomes the local assigning authority, and the global
		// domain becomes the AD authority.
		instanceProperties.setProperty("AssigningAuthorithyLocal", affinityDomain);
		instanceProperties.setProperty("AssigningAuthorithyAD", config.getGlobalDomainName());
		
		instanceProperties.setProperty("PatientGlobalID", patientGlobalID);
		
		try{
			kosFile = new KosFile(kos);
			instance = new InstanceDummy(kosFile, instanceProperties);
			
			Generator generator = new SubmissionRequest(kosFile, instance);
			
			File submissionRequest = generator.generate();
			
			RegistryMessage message = buildMessage(submissionRequest, kos);
			// getURL can return null when the stored URL does not parse.
			RegistryMessage response = message.send(config.getURL(affinityDomain));
			response.writeTo(new File(kos.getParentFile(),"response.xml"));
			
			return response;
						
		}catch (IOException e){
			throw new Exception("Error reading "+kos.getName(),e);
		}catch (Exception e){
			throw new Exception("Error loading KOS", e);
		}
	}
	
	/**
	 * Passes only if the global key exists and at least one key starts with AffinityDomain.Source.
	 * The error message names each of the two that is missing.
	 */
	private void verifyConfig(DomainsConfig properties) throws Exception{
		String global = "AffinityDomain.Global";
		String source = "AffinityDomain.Source" ;
		boolean hasSourceDomain = false;
		Enumeration keys = properties.keys();
		boolean hasGlobalDomain = properties.containsKey(global);
				
		while(keys.hasMoreElements()){
			String key = (String) keys.nextElement();
			hasSourceDomain |= key.startsWith(source);
		}
		
		if(!hasGlobalDomain || !hasSourceDomain) {
			throw new Exception("Missing Properties: " + 
					((hasGlobalDomain) ? "" : global + " ") +
					((hasSourceDomain) ? "" : source));
		}
	}
	
	/**
	 * The generated request is the body, and the KOS file is attached under the id DOC01.
	 */
	private RegistryMessage buildMessage(File body, File attachment) throws Exception{
		RegistryMessage message = factory.createMessage();
		message.setBodyContent(body);
		message.addAttachment("DOC01", attachment);
		
		return message;
	}
	
	public static DomainsConfig getNewConfig(){
		return new DomainsConfig();
	}
	
	public static void main(String[] args) {
		Properties properties = new Properties();
		properties.setProperty("Modality", "Scanner");
		
		properties.setProperty("InstanceCreationDate", "20061030");
		properties.setProperty("InstanceCreationTime", "103156");
				
		properties.setProperty("AffinityDomain.Global", "1234");
		properties.setProperty(properties.getProperty("AffinityDomain.Global")+".url", "http://127.0.0.1");
		
		properties.setProperty("AffinityDomain.Source.1", "5678");

	}
}
