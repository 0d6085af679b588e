/*
 * Exercises KOSsubmission end to end against the loopback registry stub, and also through its
 * argument and configuration checks. Each config holds one global domain and one source domain,
 * and the source domain carries the URL that submissions go to. send takes the KOS file, modality,
 * global patient id and source domain, and returns the registry's answer. The refusal tests match
 * exact exception messages, so their wording and trailing punctuation are part of what is checked.
 */
package ca.jaldetix.ihe.rsna.kos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.jaldetix.ihe.xdsitest.registry.RegistryMessage;

import com.sun.net.httpserver.HttpServer;

import xdsregistry.XdsRegistryStub;

public class KOSsubmissionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static KOSsubmission.DomainsConfig config(URL source) throws Exception {
		KOSsubmission.DomainsConfig config = KOSsubmission.getNewConfig();
		config.addDomain(true, "RSNA_glob", null);
		config.addDomain(false, "RSNA_loc", source);
		return config;
	}

	/**
	 * Passes only if action throws and its message equals message exactly, trailing separators
	 * included.
	 */
	private static void assertRefused(String message, org.junit.function.ThrowingRunnable action) {
		assertEquals(message, assertThrows(Exception.class, action).getMessage());
	}

	@Test
	public void submitsKosOnceToTheRegistry() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server address to
		// build the URL.
		HttpServer server = XdsRegistryStub.start(0);
		try {
			KOSsubmission submission = new KOSsubmission(config(new URL("http://127.0.0.1:" + server.getAddress().getPort() + XdsRegistryStub.PATH)));
			File kos = new File(folder.getRoot(), "kos.dcm");
			Files.copy(getClass().getResourceAsStream("/kos.dcm"), kos.toPath());

			RegistryMessage response = submission.send(kos, "CT", "G42", "RSNA_loc");
			assertEquals(RegistryMessage.ResponseStatus.Success, response.getResponseStatus());
			String[] files = folder.getRoot().list();
			Arrays.sort(files);
			assertEquals(Arrays.asList("document_entry.xml", "instance.xml", "kos.dcm", "response.xml", "sreport.xml",
					"submission_request.xml", "submission_set.xml"), Arrays.asList(files));

			// The stub keeps what it registered while the server runs, so the same KOS sent again
			// is refused for the submission set uniqueId it already holds.
			RegistryMessage again = submission.send(kos, "CT", "G42", "RSNA_loc");
			assertEquals(RegistryMessage.ResponseStatus.Failure, again.getResponseStatus());
			assertEquals(Arrays.asList("uniqueId 2.25.329800735698586629295641978511506172920 is already registered"), again.getListRegistryError());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refusesMissingParametersAndUnknownDomain() throws Exception {
		// Port 1 is never contacted, because every case below is refused before any request is
		// made, and kos.dcm does not even need to exist.
		KOSsubmission submission = new KOSsubmission(config(new URL("http://127.0.0.1:1/")));
		File kos = new File("kos.dcm");
		assertRefused("There is some missing parameter: Modality, AffinityDomain ", () -> submission.send(kos, null, "G42", null));
		assertRefused("There is some missing parameter: PatientGlobalID, ", () -> submission.send(kos, "CT", null, "RSNA_loc"));
		// RSNA_glob is configured only as the global domain, so it cannot serve as the source
		// domain of a send.
		assertRefused("This submission doesn't know about the domain RSNA_glob", () -> submission.send(kos, "CT", "G42", "RSNA_glob"));
	}

	@Test
	public void configuresDomainsAndRefusesIncompleteConfig() throws Exception {
		// Tester.main with no arguments only has to complete without throwing.
		Tester.main(new String[0]);
		assertRefused("Source URL must exist", () -> config(null));

		KOSsubmission.DomainsConfig globalOnly = KOSsubmission.getNewConfig();
		globalOnly.addDomain(true, "RSNA_glob", null);
		assertRefused("Missing Properties: AffinityDomain.Source", () -> new KOSsubmission(globalOnly));

		KOSsubmission.DomainsConfig sourceOnly = KOSsubmission.getNewConfig();
		sourceOnly.addDomain(false, "RSNA_loc", new URL("http://127.0.0.1:1/"));
		assertRefused("Missing Properties: AffinityDomain.Global ", () -> new KOSsubmission(sourceOnly));
	}
}
