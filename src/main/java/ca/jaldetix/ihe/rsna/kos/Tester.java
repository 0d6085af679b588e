/*
 * Registers two domains, one flagged true and one flagged false with a local registry SOAP
 * address, then starts a KOSsubmission with that configuration.
 */
package ca.jaldetix.ihe.rsna.kos;

import java.net.URL;

public class Tester {

	public static void main(String[] args) throws Exception {
		KOSsubmission.DomainsConfig config = KOSsubmission.getNewConfig(); 
		
				config.addDomain(true, "RSNA_glob", null);
				config.addDomain(false, "RSNA_loc", new URL("http://127.0.0.1:8080/xdsitestNist/registry/soap"));
		new KOSsubmission(config);
	}

}
