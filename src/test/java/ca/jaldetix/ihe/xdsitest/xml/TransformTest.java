/*
 * Tests the static helpers of Transform with tiny stylesheets written into a temporary folder.
 * Inputs come from a file, a DOM node or a compiled Templates, with string parameters. Other tests
 * cover serialization, extraction of text lines and row data, and replacing a DOM node with a
 * stylesheet's output. Each result is read back as text and searched for the expected fragment, so
 * the declaration and layout the serializer adds do not matter.
 */
package ca.jaldetix.ihe.xdsitest.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class TransformTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String HEAD = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

	/** Copies /in/@v and the parameter p into an out element. */
	private static final String PARAM_XSL = HEAD + "<xsl:param name='p'/>"
			+ "<xsl:template match='/'><out v='{/in/@v}' p='{$p}'/></xsl:template></xsl:stylesheet>";

	/** Writes one line for each item of the input. */
	private static final String LINES_XSL = HEAD + "<xsl:output method='text'/>"
			+ "<xsl:template match='/'><xsl:for-each select='//item'><xsl:value-of select='.'/>"
			+ "<xsl:text>&#10;</xsl:text></xsl:for-each></xsl:template></xsl:stylesheet>";

	/**
	 * Creates the named file in the temporary folder and fills it with content as UTF-8.
	 */
	private File write(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Builds a namespace-aware DOM from the string for the helpers that take a Node.
	 */
	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void transformsFileAndNodeWithParameters() throws Exception {
		File xsl = write("p.xsl", PARAM_XSL);
		// The map key is the xsl:param name, and its value is passed to the stylesheet as a
		// string.
		Map<String, String> params = new HashMap<String, String>();
		params.put("p", "param");

		File fromFile = folder.newFile("fromFile.xml");
		Transform.transform(xsl, write("in.xml", "<in v='file'/>"), fromFile, params);
		assertTrue(read(fromFile), read(fromFile).contains("<out v=\"file\" p=\"param\"/>"));

		File fromNode = folder.newFile("fromNode.xml");
		Transform.transform(xsl, parse("<in v='node'/>"), fromNode, params);
		assertTrue(read(fromNode), read(fromNode).contains("<out v=\"node\" p=\"param\"/>"));

		StringWriter fromTemplates = new StringWriter();
		Transform.transform(TransformerFactory.newInstance().newTemplates(new StreamSource(xsl)),
				new StreamSource(new StringReader("<in v='templates'/>")), new StreamResult(fromTemplates), params);
		assertTrue(fromTemplates.toString(), fromTemplates.toString().contains("<out v=\"templates\" p=\"param\"/>"));

		File empty = folder.newFile("empty.xml");
		// The cast selects the File overload, since a bare null would match both the File and Node
		// forms; with no input and no parameters the output still appears, with both attributes
		// empty.
		Transform.transform(xsl, (File) null, empty, null);
		assertTrue(read(empty), read(empty).contains("<out v=\"\" p=\"\"/>"));
	}

	@Test
	public void stylesheetErrorStopsTheTransform() throws Exception {
		File xsl = write("stop.xsl", HEAD
				+ "<xsl:template match='/'><xsl:message terminate='yes'>stop</xsl:message></xsl:template></xsl:stylesheet>");
		try {
			// xsl:message with terminate='yes' must reach the caller as a TransformerException
			// rather than being swallowed.
			Transform.transform(xsl, parse("<in/>"), folder.newFile("out.xml"), null);
			fail("the transform went on after the error");
		} catch (TransformerException expected) {
		}
	}

	@Test
	public void serializeWritesTheNode() throws Exception {
		File out = folder.newFile("s.xml");
		Transform.serialize(parse("<a><b>x</b></a>"), out);
		assertTrue(read(out), read(out).contains("<a><b>x</b></a>"));
	}

	@Test
	public void extractsLinesAndReplacesNodeThenTransformsAgain() throws Exception {
		File lines = write("lines.xsl", LINES_XSL);
		// The text output a, newline, b, newline splits into one entry per line, with no empty
		// entry at the end.
		List<String> list = Transform.extractStringListFromXmlFile(lines, write("items.xml", "<l><item>a</item><item>b</item></l>"));
		assertEquals(Arrays.asList("a", "b"), list);

		Document document = parse("<root><old/></root>");
		File replace = write("replace.xsl", HEAD
				+ "<xsl:template match='/'><new><xsl:value-of select=\"document('arg:/map')/arg/map/key\"/></new></xsl:template></xsl:stylesheet>");
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("key", "value");
		// The first child <old/> is replaced in place by the result <new>value</new>.
		Transform.replaceNode(replace, document.getDocumentElement().getFirstChild(), arg);
		assertEquals("new", document.getDocumentElement().getFirstChild().getNodeName());
		assertEquals("value", document.getDocumentElement().getTextContent());

		assertEquals(Arrays.asList("c"), Transform.extractStringListFromDom(lines, parse("<l><item>c</item></l>")));
	}

	@Test
	public void extractDataMapsChildrenAtDepth() throws Exception {
		String identity = HEAD + "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>";
		String input = "<r><row><a>1</a><b>2<x>skipped</x></b></row><row><a>3</a><a>4</a></row></r>";
		// Depth 1 takes each row under the root, and every child of a row becomes a key with its
		// own direct text. So b maps to 2 without the nested skipped, and the second row's
		// repeated a keeps its last value, 4.
		List<?> data = Transform.extractData(new StreamSource(new StringReader(identity)), new StreamSource(new StringReader(input)), 1);
		assertEquals("[{a=1, b=2}, {a=4}]", data.toString());

		File xsl = write("id.xsl", identity);
		File in = write("rows.xml", input);
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped to capture what main prints, and restored in finally.
		System.setOut(new PrintStream(buffer, true));
		try {
			Transform.main(new String[] { xsl.getPath(), in.getPath() });
		} finally {
			System.setOut(out);
		}
		// The command line prints one map keyed by row with empty text, the two rows collapsing
		// into one key, so it reads the level above the one used in the call above.
		assertEquals("[{row=}]", buffer.toString().trim());
	}
}
