/*
 * Pins the exact XML that RegistryMessageXmlUtil builds for query and approve requests, and checks
 * what its two tree edits do. The expected strings compare the whole serialized output, so
 * namespace declarations and attribute order count.
 */
package ca.jaldetix.ihe.xdsitest.registry;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashSet;

import nu.xom.Builder;
import nu.xom.Element;

import org.junit.Test;

public class RegistryMessageXmlUtilTest {

	@Test
	public void buildsAdhocQueryAndApproveRequests() {
		// The < in the SQL text is escaped on serialization, and the boolean is written as the
		// attribute text true.
		Element query = RegistryMessageXmlUtil.buildAdhocQueryRequest("SELECT 1 < 2", "LeafClass", true);
		assertEquals("<AdhocQueryRequest xmlns=\"urn:oasis:names:tc:ebxml-regrep:query:xsd:2.1\">"
				+ "<ResponseOption returnType=\"LeafClass\" returnComposedObjects=\"true\" />"
				+ "<SQLQuery>SELECT 1 &lt; 2</SQLQuery></AdhocQueryRequest>", query.toXML());

		// A LinkedHashSet keeps a before b, so the ObjectRef order is predictable; the
		// ObjectRefList is declared in the rim namespace inside the registry one.
		Element approve = RegistryMessageXmlUtil.buildApproveObjectsRequest(new LinkedHashSet<String>(Arrays.asList("a", "b")));
		assertEquals("<ApproveObjectsRequest xmlns=\"urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1\">"
				+ "<ObjectRefList xmlns=\"urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1\"><ObjectRef id=\"a\" /><ObjectRef id=\"b\" /></ObjectRefList>"
				+ "</ApproveObjectsRequest>", approve.toXML());
	}

	@Test
	public void changesAttributePrefixesThroughTheTree() throws Exception {
		Element root = new Builder().build(new StringReader("<r a='old:1' b='xold:2'><c d='old:3'/></r>")).getRootElement();
		// Only values beginning with old: change; xold:2 holds the prefix past its first character
		// and stays as it is.
		RegistryMessageXmlUtil.changeAttributePrefixForTree(root, "old:", "new:");
		assertEquals("<r a=\"new:1\" b=\"xold:2\"><c d=\"new:3\" /></r>", root.toXML());
	}

	@Test
	public void movesSubTreeIntoRimNamespace() throws Exception {
		Element root = new Builder().build(new StringReader(
				"<q:r xmlns:q='urn:oasis:names:tc:ebxml-regrep:query:xsd:2.1'>t<q:a id='1'><q:b>x</q:b></q:a></q:r>")).getRootElement();
		// The root keeps its query namespace and the text t is kept, while each element below the
		// root moves into rim with its attributes and content.
		RegistryMessageXmlUtil.changeNamespaceForSubTree(root);
		assertEquals("<q:r xmlns:q=\"urn:oasis:names:tc:ebxml-regrep:query:xsd:2.1\">t"
				+ "<a xmlns=\"urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1\" id=\"1\"><b>x</b></a></q:r>", root.toXML());
	}
}
