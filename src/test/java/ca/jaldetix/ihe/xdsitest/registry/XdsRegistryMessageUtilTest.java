/*
 * Checks the slot and query helpers of XdsRegistryMessageUtil on small rim elements, and the
 * AdhocQueryRequest message built from a set of unique ids.
 */
package ca.jaldetix.ihe.xdsitest.registry;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Arrays;
import java.util.Map;

import nu.xom.Builder;
import nu.xom.Element;

import org.junit.Test;

public class XdsRegistryMessageUtilTest {

	@Test
	public void updateSlotsReplacesEachNamedSlotBeforeClassifications() throws Exception {
		Element object = new Builder().build(new StringReader("<rim:ExtrinsicObject xmlns:rim='urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1'>"
				+ "<rim:Name/><rim:Slot name='a'/><rim:Slot name='b'/><rim:Slot name='keep'/>"
				+ "<rim:Classification/><rim:ExternalIdentifier/></rim:ExtrinsicObject>")).getRootElement();
		// The LinkedHashMap's insertion order fixes the order in which the new slots are written.
		Map<String, String> slots = new LinkedHashMap<String, String>();
		slots.put("a", "1");
		slots.put("b", null);
		slots.put("c", "3");
		// Worked through: slots a and b exist and c does not, so a and b leave their place and are
		// written with c after the remaining slot keep, before Classification; the null value of b
		// still writes the slot, only without a value.
		XdsRegistryMessageUtil.updateSlots(object, slots);

		StringBuilder order = new StringBuilder();
		// Each child is printed as its local name, then :name when it has a name, then =text when
		// it has any text, so Slot:b shows a slot with no value.
		for (int i = 0; i < object.getChildElements().size(); i++) {
			Element child = object.getChildElements().get(i);
			order.append(child.getLocalName()).append(child.getAttributeValue("name") == null ? "" : ":" + child.getAttributeValue("name"))
					.append(child.getValue().isEmpty() ? "" : "=" + child.getValue()).append(' ');
		}
		assertEquals("Name Slot:keep Slot:a=1 Slot:b Slot:c=3 Classification ExternalIdentifier ", order.toString());
	}

	@Test
	public void createSlotNestsValueList() {
		assertEquals("<Slot xmlns=\"urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1\" name=\"n\"><ValueList><Value>v</Value></ValueList></Slot>",
				XdsRegistryMessageUtil.createSlot("n", "v").toXML());
	}

	@Test
	public void queryForUniqueIdsDoublesQuotes() throws Exception {
		// The quote in o'k is doubled to o''k, so the value stays inside its SQL string literal.
		String query = XdsRegistryMessageUtil.buildQueryStringObjectIdForUniqueId(new LinkedHashSet<String>(Arrays.asList("1.2", "o'k")));
		assertEquals("SELECT ei.registryObject\nFROM ExternalIdentifier ei\nWHERE\n        ei.identificationScheme in ("
				+ "'urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8', 'urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a', "
				+ "'urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab')\n    AND ei.value in ('1.2', 'o''k')\n", query);

		RegistryMessage message = XdsRegistryMessageUtil.setQueryObjectIdForUniqueId(
				RegistryMessageFactory.newInstance().createMessage(), Collections.singleton("9"));
		assertEquals(RegistryMessage.Type.AdhocQueryRequest, message.getType());
		// The query asks for ObjectRef results, and its SQL text is exactly what
		// buildQueryStringObjectIdForUniqueId returns for the same ids.
		assertEquals("ObjectRef", message.getRootXOM().query("qry:ResponseOption/@returnType", EbXMLConstants.XPATH_CONTEXT_EBXML).get(0).getValue());
		assertEquals(XdsRegistryMessageUtil.buildQueryStringObjectIdForUniqueId(Collections.singleton("9")),
				message.getRootXOM().query("qry:SQLQuery", EbXMLConstants.XPATH_CONTEXT_EBXML).get(0).getValue());
	}
}
