/*
 * Runs XSLT transformations through JAXP on files, DOM nodes or generic sources, passing a map of
 * stylesheet parameters and writing to files, writers, DOM trees or a SAX handler. Most variants
 * attach StrictErrorListener so recoverable errors abort the run. Helpers build on these:
 * splitting text output into lines, extracting row maps via ExtractContentHandler, and replacing a
 * DOM node in place with the stylesheet's output while exposing an extra map to the stylesheet
 * through an arg:/ URI.
 */
package ca.jaldetix.ihe.xdsitest.xml;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Transform {

	/**
	 * The stylesheet is compiled again on every call; input may be null for stylesheets that need
	 * no source document.
	 */
	public static void transform(File transformation, File input, File output,
			Map mapParameter) throws TransformerException {

		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory
				.newTransformer(new StreamSource(transformation));
		// if no source provided build an empty one.
		Document emptyDocument = null;
		// With no input file an empty DOM document serves as source; if the builder cannot be
		// configured the exception is swallowed and emptyDocument stays null.
		if (input == null) {
			try {
				emptyDocument = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				// this should never happen
			}
		}
		// Set before transform so error and fatalError reports throw out of transform instead of
		// letting the run continue.
		transformer.setErrorListener(new StrictErrorListener());
		if (mapParameter != null) {
			// Each key must be a String or the cast throws ClassCastException; values reach the
			// stylesheet's xsl:param unchanged.
			for (Iterator iterator = mapParameter.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry mapping = (Map.Entry) iterator.next();
				transformer.setParameter((String) mapping.getKey(), mapping
						.getValue());
			}
		}
		transformer.transform(input == null ? new DOMSource(emptyDocument)
				: new StreamSource(input), new StreamResult(output));
	}

	public static void transform(File transformation, Node input, File output,
			Map mapParameter) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory
				.newTransformer(new StreamSource(transformation));

		transformer.setErrorListener(new StrictErrorListener());
		if (mapParameter != null) {
			for (Iterator iterator = mapParameter.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry mapping = (Map.Entry) iterator.next();
				transformer.setParameter((String) mapping.getKey(), mapping
						.getValue());
			}
		}
		transformer.transform(new DOMSource(input), new StreamResult(output));

	}

	public static void transform(final File transformation, final File input,
			final Writer output, final Map mapParameter)
			throws TransformerException {
		// Sets a JVM-wide system property, so every later TransformerFactory.newInstance call,
		// including those in the other methods here, creates this JDK-internal XSLTC class, which
		// must be loadable.
		System.setProperty("javax.xml.transform.TransformerFactory",
				"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory
				.newTransformer(new StreamSource(transformation));
		transformer.setErrorListener(new StrictErrorListener());
		if (mapParameter != null) {
			for (Iterator iterator = mapParameter.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry mapping = (Map.Entry) iterator.next();
				transformer.setParameter((String) mapping.getKey(), mapping
						.getValue());
			}
		}
		transformer.transform(new StreamSource(input), new StreamResult(output));
	}

	public static void transform(final Templates templates, final Source input,
			final Result output, final Map mapParameter)
			throws TransformerException {
		// Reuses compiled Templates so the stylesheet is not parsed again; no StrictErrorListener
		// is set, so the transformer's default error handling applies.
		Transformer transformer = templates.newTransformer();
		if (mapParameter != null) {
			for (Iterator iterator = mapParameter.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry mapping = (Map.Entry) iterator.next();
				transformer.setParameter((String) mapping.getKey(), mapping
						.getValue());
			}
		}

		transformer.transform(input, output);
	}

	/**
	 * Applies a transformation to an input assuming it will result in a
	 * line separated list and split the result in a list.
	 * 
	 * @param transformation
	 *            The File containing the transformation XSL.
	 * @param input
	 *            The XML input file.
	 * @return The list of string.
	 * @throws TransformerException
	 *             In case of an error.
	 */
	public static List<String> extractStringListFromXmlFile(File transformation,
			File input) throws TransformerException {

		StringWriter writer = new StringWriter();

		// Goes through the File-to-Writer overload, so the XSLTC factory property is set as a side
		// effect.
		transform(transformation, input, writer, null);
		// MULTILINE makes ^ and $ match around each line terminator and .* never crosses one, so
		// output "a\n\nb\n" yields [a, "", b]: inner empty lines give empty strings and a final
		// terminator adds no entry, while empty output gives [""].
		Matcher matcher = Pattern.compile("^.*$", Pattern.MULTILINE).matcher(
				writer.getBuffer());
		List<String> result = new ArrayList<String>();
		while (matcher.find()) {
			result.add(matcher.group(0));
		}
		return result;
	}
	
	/**
	 * newTransformer() without a stylesheet is the identity transform, so the node is written to
	 * the file as XML unchanged.
	 */
	public static void serialize(Node input, File output)
			throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.transform(new DOMSource(input), new StreamResult(output));
	}
	
	/**
	 * Node-to-Writer variant; unlike the File-to-Writer one it leaves the factory property
	 * untouched.
	 */
	public static void transform(final File transformation, final Node input,
			final Writer output, final Map mapParameter)
			throws TransformerException {

		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory
				.newTransformer(new StreamSource(transformation));
		transformer.setErrorListener(new StrictErrorListener());
		if (mapParameter != null) {
			for (Iterator iterator = mapParameter.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry mapping = (Map.Entry) iterator.next();
				transformer.setParameter((String) mapping.getKey(), mapping
						.getValue());
			}
		}
		transformer.transform(new DOMSource(input), new StreamResult(output));
	}
	
	public static List extractStringListFromDom(File transformation, Node input)
			throws TransformerException {

		StringWriter writer = new StringWriter();

		// Same line splitting as extractStringListFromXmlFile, over the DOM input variant.
		transform(transformation, input, writer, null);
		Matcher matcher = Pattern.compile("^.*$", Pattern.MULTILINE).matcher(
				writer.getBuffer());
		List<String> result = new ArrayList<String>();
		while (matcher.find()) {
			result.add(matcher.group(0));
		}
		return result;
	}
	
	public static List extractData(Source transformation, Source input,
			int targetDepth) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory
				.newTransformer(transformation);
		ExtractContentHandler contentHandler = new ExtractContentHandler(
				targetDepth);

		transformer.setErrorListener(new StrictErrorListener());

		// Output is never serialised, only fed to the handler; with targetDepth 1, output
		// <rows><row><id>7</id></row></rows> yields [{id=7}].
		transformer.transform(input, new SAXResult(contentHandler));
		return contentHandler.getResult();
	}

	/**
	 * Resolves any "arg:/" URI to the given node.
	 */
	protected static class URIResolver_resolveArg implements URIResolver {

		private Node arg;

		public URIResolver_resolveArg(Node arg) {

			this.arg = arg;
		}

		/**
		 * Any href with the arg:/ prefix resolves to the same node, whatever follows the prefix.
		 */
		public Source resolve(String href, String base) {

			if (href.startsWith("arg:/")) {

				return new DOMSource(arg);
			}

			// Returning null lets the processor fall back to its default resolution for other
			// hrefs.
			return null;
		}
	}

	public static void replaceNode(final File transformation, Node source,
			Map arg) throws TransformerException {

		System.setProperty("javax.xml.transform.TransformerFactory",
				"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();

		Transformer transformer = transformerFactory
				.newTransformer(new StreamSource(transformation));
		// Both holders are created by the source's document but never attached to it; holderRes
		// receives the transformation result so a child of it can replace source.
		Node holderArg = source.getOwnerDocument().createElement("arg");

		Node holderRes = source.getOwnerDocument().createElement("res");

		// Map entries become <map><key>value</key></map> under holderArg, the node the resolver
		// hands out for arg:/ URIs.
		map2Dom(holderArg, arg);

		transformer.setErrorListener(new StrictErrorListener());

		// The resolver serves document() calls made by the stylesheet during this run.
		transformer.setURIResolver(new URIResolver_resolveArg(holderArg));

		transformer.transform(new DOMSource(source), new DOMResult(holderRes));

		// Only the first result node replaces source, and any further output nodes are dropped;
		// this needs source to have a parent and the output to contain at least one node.
		source.getParentNode().replaceChild(holderRes.getFirstChild(), source);
	}

	private static void map2Dom(Node root, Map map) {

		Document document = root.getOwnerDocument();
		Node nodeMap = root.appendChild(document.createElement("map"));

		Map.Entry mapping;

		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {

			mapping = (Map.Entry) it.next();

			// Each key becomes an element name, so keys must be valid XML names and both keys and
			// values Strings; for example {id=7} gives <map><id>7</id></map>.
			nodeMap.appendChild(document.createElement((String) mapping.getKey()))
					.appendChild(
							document.createTextNode((String) mapping.getValue()));
		}
	}
	
	/**
	 * Command-line use: args[0] is the stylesheet and args[1] the input, both as system IDs;
	 * prints the maps extracted at depth 0, which is one map for the output root keyed by its
	 * children, and any error, including missing arguments, is printed as a stack trace.
	 */
	public static void main(String[] args) {

		try {

			System.out.println(extractData(new StreamSource(args[0]),
					new StreamSource(args[1]), 0));
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
