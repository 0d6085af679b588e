package ca.jaldetix.ihe.xdsitest.registry;

import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;
import nu.xom.Text;

public class XdsRegistryMessageUtil extends EbXMLConstants {
	/**
	 * Adds slots to an existing rim:ExtrinsicObject, replacing any slot with
	 * the same name.
	 * 
	 * @param extrinsicObject
	 *            The rim:ExtrinsicObject.
	 * @param slotValues
	 *            The slots to be added as a mapping of simple values.
	 */
	public static void updateSlots(Element extrinsicObject,
			Map<String, String> slotValues) {
		Elements listSlot = extrinsicObject.getChildElements("Slot", NS_EBXML_RIM);
		for (int iSlot = 0; iSlot < listSlot.size(); iSlot++) {
			Element slot = listSlot.get(iSlot);
			String name = slot.getAttributeValue("name");
			if (slotValues.containsKey(name)) {
				// we detach this element
				slot.detach();
			}
		}

		// Now we need to insert the news elements anywhere at the beginning of
		// the ExtrinsicObject
		// in the right order according the schema. The less wrong way is to put
		// them besides the
		// other slots
		Nodes listTrailingNodes = extrinsicObject.query(
				"rim:Classification | rim:ExternalIdentifier",
				XPATH_CONTEXT_EBXML);

		// New slots go just before the first Classification or ExternalIdentifier child, or at the
		// end when there is neither.
		int positionToInsert = 0;
		if (listTrailingNodes.size() == 0) {
			positionToInsert = extrinsicObject.getChildCount();
		} else {// There are at least one Classification
			// The relative path selects direct children in document order, so index 0 is the
			// earliest of either kind and indexOf gives its child position.
			positionToInsert = extrinsicObject.indexOf(listTrailingNodes.get(0));
		}
		for (Map.Entry<String, String> mapping : slotValues.entrySet()) {
			extrinsicObject.insertChild(
					createSlot(mapping.getKey(), mapping.getValue()),
					positionToInsert);
			// Advancing keeps the new slots in map iteration order. With the first Classification
			// at index 5 and three entries, the slots land at 5, 6 and 7 and the Classification
			// moves to 8.
			positionToInsert++;
		}
	}

	/**
	 * Returns a well-formed rim:Slot XML tag.
	 * 
	 * @param name
	 *            The slot name.
	 * @param value
	 *            The slot value.
	 * @return The rim:Slot element.
	 */
	public static Element createSlot(String name, String value) {
		Element root = new Element("Slot", NS_EBXML_RIM);
		Element tmp = root;
		tmp.addAttribute(new Attribute("name", name));
		tmp.appendChild(tmp = new Element("ValueList", NS_EBXML_RIM));
		tmp.appendChild(tmp = new Element("Value", NS_EBXML_RIM));
		tmp.appendChild(new Text(value));
		return root;
	}
	
	/**
	 * Sets the body of the message to an ad hoc query returning the object
	 * ids for the given unique ids.
	 * @param message   The registry message.
	 * @param setUniqueId  The unique ids to query.
	 * @return  The registry message.
	 * @throws RegistryMessageException
	 */
	public static RegistryMessage setQueryObjectIdForUniqueId(
			RegistryMessage message, Set<String> setUniqueId) throws RegistryMessageException {

		message.setBodyContent(RegistryMessageXmlUtil
				.buildAdhocQueryRequest(buildQueryStringObjectIdForUniqueId(setUniqueId), "ObjectRef", false));
		return message;
	}
	
	/**
	 * Creates the get object ref query string.
	 * 
	 * @param setUniqueId
	 *            The unique ids.
	 * @return The query string.
	 */
	public static String buildQueryStringObjectIdForUniqueId(Set<String> setUniqueId) {
		StringBuffer buf = new StringBuffer();
		boolean first = true;

		buf.append("SELECT ei.registryObject\n");
		buf.append("FROM ExternalIdentifier ei\n");
		buf.append("WHERE\n");
		// write here the tag ie.urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8
		// uniqueId
		buf.append("        ei.identificationScheme in (");

		// A value matches under any of these three fixed schemes.
		buf.append("'");
		buf.append(XDSSubmissionSet_UniqueId_identificationScheme);
		buf.append("', '");
		buf.append(XDSFolder_UniqueId_identificationScheme);
		buf.append("', '");
		buf.append(XDSDocumentEntry_UniqueId_identificationScheme);
		buf.append("'");
		buf.append(")\n");

		buf.append("    AND ei.value in (");
		// The opening quote is written here and the closing one after the loop, so each separator
		// closes one literal and opens the next. An empty set gives in ('').
		buf.append("'");
		// Entries follow set iteration order. A null entry is appended as the text null inside its
		// quotes.
		for (String uniqueId : setUniqueId) {
			if (first) {
				first = false;
			} else {
				buf.append("'");
				buf.append(", ");
				buf.append("'");
			}
			// quotes are doubled so the value stays inside its literal
			buf.append(uniqueId == null ? null : uniqueId.replace("'", "''"));
		}
		buf.append("'");
		buf.append(")\n");

		return buf.toString();
	}
}
