/*
 * README example: a caller submitting a KOS file to the XDS registry stand-in of stubs/ on
 * loopback, then printing the registry's answer. Argument: the KOS file; every generated file
 * is written beside it.
 */
import java.io.File;
import java.net.URL;

import ca.jaldetix.ihe.rsna.kos.KOSsubmission;
import ca.jaldetix.ihe.xdsitest.registry.RegistryMessage;

public class SubmitKos {

	public static void main(String[] args) throws Exception {
		KOSsubmission.DomainsConfig config = KOSsubmission.getNewConfig();
		config.addDomain(true, "RSNA_glob", null);
		config.addDomain(false, "RSNA_loc", new URL("http://127.0.0.1:8080/xdsitestNist/registry/soap"));

		RegistryMessage response = new KOSsubmission(config).send(new File(args[0]), "CT", "G42", "RSNA_loc");
		response.printResponseInformation(System.out);
	}
}
