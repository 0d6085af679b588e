/*
 * Validates an ebXML SubmitObjectsRequest and sorts its contents into one submission set, folders,
 * document entries and ids referenced through ObjectRef. The constructor first applies XPath
 * structure checks to the leaf list. It then classifies RegistryPackage and ExtrinsicObject
 * children, and finally checks each Association against the ids gathered in those two passes, so
 * the passes must run in that order. Any rule break is raised as an AnalyzerException that can
 * carry the offending element for printing. The results are exposed as public final fields.
 */
package ca.jaldetix.ihe.xdsitest.registry;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;

/**
 * Analyze a <SubmitObjectsRequest> to find the different types of XDSObjects and their associations.
 */
public class SubmissionRequestAnalyzer extends EbXMLConstants {

    /* Output */
    public final Element submissionSet;
    /**
     * Only folder packages remain here, because the submission set is removed during the package
     * pass.
     */
    public final Set<Element> setFolder;
    public final Set<Element> setDocumentEntry;
    /**
     * ObjectRef ids used as an association source other than the submission set, taken to be
     * folders.
     */
    public final Set<String> setIdReferencedFolder;
    /**
     * ObjectRef ids used as association targets, taken to be document entries.
     */
    public final Set<String> setIdReferencedDocumentEntry;


    /* Classes */


    public static class AnalyzerException extends Exception {
        /**
         * Kept so printTo can dump the offending element's XML after the message.
         */
        private Element detailElement = null;

        public AnalyzerException(String error, String details) {
            // Details are appended without a space. For example, "Structure" with an Association
            // element gives "Structure(<Association>).".
            super(error + (details != null ? "(" + details + ")" : "") + ".");
        }

        public AnalyzerException(String error) {
            this(error, (String) null);
        }

        public AnalyzerException(String error, Element detailElement) {
            this(error, (detailElement != null ? "<" + detailElement.getLocalName() + ">" : null));

            this.detailElement = detailElement;
        }

        public void printTo(PrintStream out) {
            out.println(this);
            if (detailElement != null) {
                out.println(detailElement.toXML());
            }
        }

        public void printTo(PrintWriter out) {
            out.println(this);
            if (detailElement != null) {
                out.println(detailElement.toXML());
            }
        }
    }


    /* Constructors, initializers */


    public SubmissionRequestAnalyzer(Element submitObjectsRequest) throws AnalyzerException {
        // Only the local name is checked, so the namespace of the root is not verified here.
        if (!"SubmitObjectsRequest".equals(submitObjectsRequest.getLocalName())) {
            throw new AnalyzerException("Not a <SubmitObjectsRequest>", submitObjectsRequest.getLocalName());
        }

        // The first child element is taken as the leaf list without checking its name.
        Element leafList = submitObjectsRequest.getChildElements().get(0);

        /* Structural validation */
        checkStructure(leafList, "LeafRegistryObjectList");
        // Checks Classification and Association elements that sit directly in the leaf list.
        // Nested Classifications are checked per object later.
        checkStructure(leafList, "Classification");
        checkStructure(leafList, "Association");

        Object[] subResult;

        // Each analyze method returns an Object[] whose slot positions the casts below depend on.
        subResult = analyzeAllRegistryPackage(leafList);
        submissionSet = (Element) subResult[0];
        setFolder = uncheckedCastToSet(subResult[1]);

        subResult = analyzeAllExtrinsicObject(leafList);
        setDocumentEntry = uncheckedCastToSet(subResult[0]);

        // Must come last because it reads submissionSet, setFolder and setDocumentEntry, which are
        // assigned above.
        subResult = analyzeAllAssociation(leafList);
        setIdReferencedFolder = uncheckedCastToSet(subResult[0]);
        setIdReferencedDocumentEntry = uncheckedCastToSet(subResult[1]);
    }


    /* Helpers */


    public static String getId(Element xdsObject) {
        return xdsObject.getAttributeValue("id");
    }


    public static String getUniqueId(Element xdsObject) {
        // Reads the value of the first ExternalIdentifier that carries any of the three uniqueId
        // schemes.
        return ((Element) getSetUniqueId(xdsObject).get(0)).getAttributeValue("value");
    }


    public static String getMimeType(Element xdsObject) {
        return xdsObject.getAttributeValue("mimeType");
    }


    /* Initializers */


    private Object[] analyzeAllRegistryPackage(Element leafList) throws AnalyzerException {
        // This set is pruned in the loop so that it ends up holding only folders.
        Set<Element> setRegistryPackage = elementsToSet(leafList.getChildElements("RegistryPackage", NS_EBXML_RIM));
        Element submissionSet = null;

        {
            Iterator<Element> it = setRegistryPackage.iterator();
            Element object;
            Nodes setTmp;
            String classificationNode;
            String identificationScheme;

            while (it.hasNext()) {
                object = it.next();

                // Nested Classification and ExternalIdentifier children are validated before the
                // type is worked out from them.
                checkStructure(object, "Classification");
                checkStructure(object, "ExternalIdentifier");
                if (object.getChildElements("RegistryObjectList", NS_EBXML_RIM).size() != 0) {
                    throw new AnalyzerException("<RegistryPackage> contains <RegistryObjectList>", object);
                }

                /* Find classificationNode */
                setTmp = object.query(
                        "  (rim:Classification | ../rim:Classification[@classifiedObject = " + toXPathLiteral(object.getAttributeValue("id")) + "])" +
                        "[   @classificationNode = '"  + XDSSubmissionSet_classificationNode + "'" +
                        " or @classificationNode = '"  + XDSFolder_classificationNode + "'" +
                        "]",
                        XPATH_CONTEXT_EBXML
                );
                // The XPath accepts a Classification nested in the package, or one in the leaf
                // list whose classifiedObject equals the package id. Exactly one such
                // Classification must carry a known node. Zero matches, or two (for example both
                // nested and sibling), is rejected.
                if (setTmp.size() != 1) {
                    throw new AnalyzerException("<RegistryPackage> with unknown XDSObjectType", object);
                }
                classificationNode = ((Element) setTmp.get(0)).getAttributeValue("classificationNode");

                /* Check identificationScheme of uniqueId */
                setTmp = getSetUniqueId(object);
                if (setTmp.size() != 1) {
                    throw new AnalyzerException("Missing XDSObject.uniqueId", object);
                }
                identificationScheme = ((Element) setTmp.get(0)).getAttributeValue("identificationScheme");
                // Setting identificationScheme to null marks a matching scheme. Any value left
                // non-null after this branch means the uniqueId uses another type's scheme, such
                // as a folder carrying the submission set scheme.
                if (XDSFolder_classificationNode.equals(classificationNode)) {
                    if (XDSFolder_UniqueId_identificationScheme.equals(identificationScheme)) {
                        identificationScheme = null;
                    }
                }
                else {
                    // The submission set is taken out of the folder set, and a second one is
                    // rejected.
                    it.remove();
                    if (submissionSet != null) {
                        throw new AnalyzerException("More than one XDSSubmissionSet", object);
                    }
                    submissionSet = object;
                    if (XDSSubmissionSet_UniqueId_identificationScheme.equals(identificationScheme)) {
                        identificationScheme = null;
                    }
                }
                if (identificationScheme != null) {
                    throw new AnalyzerException("Wrong XDSObject.uniqueId", object);
                }
            }
        }

        // A request whose packages are all folders fails here.
        if (submissionSet == null) {
            throw new AnalyzerException("No XDSSubmissionSet");
        }

        return new Object[]{ submissionSet, setRegistryPackage };
    }


    private Object[] analyzeAllExtrinsicObject(Element leafList) throws AnalyzerException {
        // Every ExtrinsicObject must turn out to be a document entry, so the whole set is returned
        // unpruned.
        Set<Element> setExtrinsicObject = elementsToSet(leafList.getChildElements("ExtrinsicObject", NS_EBXML_RIM));

        Iterator<Element> it = setExtrinsicObject.iterator();
        Element object;
        Nodes setTmp;
        String identificationScheme;

        while (it.hasNext()) {
            object = it.next();

            checkStructure(object, "Classification");
            checkStructure(object, "ExternalIdentifier");

            /* Check identificationScheme of uniqueId */
            setTmp = getSetUniqueId(object);
            if (setTmp.size() != 1) {
                throw new AnalyzerException("Missing XDSObject.uniqueId", object);
            }
            identificationScheme = ((Element) setTmp.get(0)).getAttributeValue("identificationScheme");
            // The type comes from @objectType here, not from a Classification as it does for
            // packages.
            if (!XDSDocumentEntry_objectType.equals(object.getAttributeValue("objectType"))) {
                throw new AnalyzerException("<ExtrinsicObject> with unknown XDSObjectType", object);
            }
            if (XDSDocumentEntry_UniqueId_identificationScheme.equals(identificationScheme)) {
                identificationScheme = null;
            }
            if (identificationScheme != null) {
                throw new AnalyzerException("Wrong XDSObject.uniqueId", object);
            }
        }

        return new Object[]{ setExtrinsicObject };
    }


    private Object[] analyzeAllAssociation(Element leafList) throws AnalyzerException {
        // Id sets are built first. The Association loop below only tests membership in them.
        Set<Element> setAssociation = elementsToSet(leafList.getChildElements("Association", NS_EBXML_RIM));
        Set<Element> setObjectRef = elementsToSet(leafList.getChildElements("ObjectRef", NS_EBXML_RIM));
        Set<String> setIdSubmissionSet = new HashSet<String>();
        // Reading ids also rejects any folder, entry or ObjectRef that has no @id.
        Set<String> setIdFolder = extractSetAttributeFromSetObject(setFolder, "id");
        Set<String> setIdDocumentEntry = extractSetAttributeFromSetObject(setDocumentEntry, "id");
        Set<String> setIdRef = extractSetAttributeFromSetObject(setObjectRef, "id");
        Set<String> setIdSubmissionSetMember = new HashSet<String>();
        Set<String> setIdRefFolder = new HashSet<String>();
        Set<String> setIdRefDocumentEntry = new HashSet<String>();
        Iterator<Element> it;

        {
            Set<Element> tmp;

            // Holds the single submission set id, so membership tests read the same way as for the
            // other sets.
            setIdSubmissionSet.add(submissionSet.getAttributeValue("id"));

            /* Sort <Association> and check for duplicates */
            // Both attributes must be present, since the comparator calls compareTo on them.
            extractSetAttributeFromSetObject(setAssociation, "sourceObject");
            extractSetAttributeFromSetObject(setAssociation, "targetObject");
            (tmp = new TreeSet<Element>(new Comparator<Element>() {
                public int compare(Element e1, Element e2) {
                    // Orders by sourceObject, then targetObject.
                    int result = e1.getAttributeValue("sourceObject").compareTo(e2.getAttributeValue("sourceObject"));
                    if (result == 0) {
                        result = e1.getAttributeValue("targetObject").compareTo(e2.getAttributeValue("targetObject"));
                    }
                    return result;
                }
            })).addAll(setAssociation);
            // For example, two Associations from A to B plus one from A to C give a tree of 2
            // against a set of 3, which is rejected.
            if (tmp.size() < setAssociation.size()) {
                throw new AnalyzerException("More than one <Association> between two XDSObjects");
            }

            it = setAssociation.iterator();
        }

        while (it.hasNext()) {
            Element association = it.next();
            String idSource = association.getAttributeValue("sourceObject");
            String idTarget = association.getAttributeValue("targetObject");
            // The XOR below requires HasMember exactly when the source is the submission set, a
            // folder or an ObjectRef. For instance, a HasMember from a document entry is rejected,
            // and so is a non-HasMember from the submission set.
            String associationType = association.getAttributeValue("associationType");
            boolean sourceAcknGeneral, targetAcknGeneral;

            /* @associationType check */
            if ((setIdSubmissionSet.contains(idSource) || setIdFolder.contains(idSource) || setIdRef.contains(idSource))
                ^ "HasMember".equals(associationType)) {
                throw new AnalyzerException("@associationType not allowed for source", association);
            }

            /* Label check */
            Elements children = association.getChildElements();
            // A label (any child element) must appear exactly when the submission set points to a
            // document entry or an ObjectRef.
            if ((setIdSubmissionSet.contains(idSource) && (setIdDocumentEntry.contains(idTarget) || setIdRef.contains(idTarget)))
                ^ (children.size() != 0)) {
                throw new AnalyzerException("Incorrect <Association> labeling", association);
            }
            if (children.size() != 0) {
                // checkStructure has already limited a labeled Association to one
                // SubmissionSetStatus Slot with exactly one great-grandchild, so this chain
                // reaches that single value.
                String label = children.get(0).getChildElements().get(0).getChildElements().get(0).getValue();
                if ("Original".equals(label)) {
                    if (!setIdDocumentEntry.contains(idTarget)) {
                        throw new AnalyzerException("<Association> must not be labeled as 'Original'", association);
                    }
                }
                else if ("Reference".equals(label)) {
                    if (!setIdRef.contains(idTarget)) {
                        throw new AnalyzerException("<Association> must not be labeled as 'Reference'", association);
                    }
                }
                else {
                    throw new AnalyzerException("Unknown <Association> label", association);
                }
            }

            sourceAcknGeneral = false;
            targetAcknGeneral = false;
            // Each submission set target is recorded as a member, and an ObjectRef target counts
            // as a referenced document entry.
            if (setIdSubmissionSet.contains(idSource)) {
                setIdSubmissionSetMember.add(idTarget);
                if (setIdFolder.contains(idTarget) || setIdDocumentEntry.contains(idTarget)) {
                    targetAcknGeneral = true;
                }
                else if (setIdRef.contains(idTarget)) {
                    setIdRefDocumentEntry.add(idTarget);
                    targetAcknGeneral = true;
                }
                sourceAcknGeneral = true;
            }
            else if (setIdFolder.contains(idSource) || setIdDocumentEntry.contains(idSource) || setIdRef.contains(idSource)) {
                // From a folder, entry or ObjectRef, only an entry or an ObjectRef may be the
                // target. An ObjectRef used as a source is counted as a referenced folder.
                if (setIdDocumentEntry.contains(idTarget)) {
                    targetAcknGeneral = true;
                }
                else if (setIdRef.contains(idTarget)) {
                    setIdRefDocumentEntry.add(idTarget);
                    targetAcknGeneral = true;
                }
                if (setIdRef.contains(idSource)) {
                    setIdRefFolder.add(idSource);
                }
                sourceAcknGeneral = true;
            }

            // Any source or target id not covered above, such as an unknown id, rejects the
            // Association.
            if (!sourceAcknGeneral || !targetAcknGeneral) {
                throw new AnalyzerException("<Association> not allowed", association);
            }
        }

        /* Overall checks */
        Set<String> setTmp = new HashSet<String>();
        // Intersecting the two referenced-id sets catches an ObjectRef used both as a folder and
        // as a document entry.
        setTmp.addAll(setIdRefFolder);
        setTmp.retainAll(setIdRefDocumentEntry);
        if (setTmp.size() != 0) {
            throw new AnalyzerException("Referenced XDSObject is both XDSFolder and XDSDocumentEntry", setIdRefFolder.toString());
        }
        // Every folder and document entry defined in the request must be a target of the
        // submission set.
        if (!(setIdSubmissionSetMember.containsAll(setIdFolder) && setIdSubmissionSetMember.containsAll(setIdDocumentEntry))) {
            throw new AnalyzerException("Non-referenced XDSObject not member of XDSSubmissionSet");
        }

        return new Object[]{ setIdRefFolder, setIdRefDocumentEntry };
    }


    /* Check utilities */


    private static void checkStructure(Element parent, String localName)
            throws AnalyzerException
    {
        String query;

        // Each query selects offending nodes under parent, so any match fails on the first node
        // found. This branch flags leaf-list children of any type other than the five allowed.
        if ("LeafRegistryObjectList".equals(localName)) {
            query =
                "*[not(" +
                "        self::rim:ObjectRef" +
                "     or self::rim:RegistryPackage" +
                "     or self::rim:ExtrinsicObject" +
                "     or self::rim:Classification" +
                "     or self::rim:Association" +
                ")]";
        }
        else if ("Classification".equals(localName)) {
            // A Classification must point at its parent or at a sibling object's @id. It must also
            // have one of two shapes: node-only with no children, or scheme plus
            // nodeRepresentation with exactly a Name and a Slot.
            query =
                "rim:Classification[not(" +
                "        @classifiedObject = " +
                "            (..|../rim:RegistryPackage|../rim:ExtrinsicObject|../rim:ObjectRef)/@id" +
                "    and (" +
                "               (" +
                "                   @classificationNode" +
                "               and not(@classificationScheme)" +
                "               and not(@nodeRepresentation)" +
                "               and count(*) = 0" +
                "           )" +
                "        or (" +
                "               not(@classificationNode)" +
                "               and @classificationScheme" +
                "               and @nodeRepresentation" +
                "               and count(*) = 2" +
                "               and rim:Name" +
                "               and rim:Slot" +
                "           )" +
                "))]";
        }
        else if ("ExternalIdentifier".equals(localName)) {
            // An ExternalIdentifier may omit @registryObject, but if present it must equal its
            // parent's @id.
            query =
                "rim:ExternalIdentifier[" +
                "     @registryObject and not(@registryObject = ../@id)" +
                "]";
        }
        else if ("Association".equals(localName)) {
            // Children must be absent, or be a single SubmissionSetStatus Slot with exactly one
            // node three levels below the Association.
            query =
                "rim:Association[not(" +
                "        count(*) = 0" +
                "     or (" +
                "            count(*) = 1" +
                "        and rim:Slot[@name = 'SubmissionSetStatus']" +
                "        and count(*/*/*) = 1" +
                "))]";
        }
        else {
            // self::* always selects parent, so any other name always throws "Structure".
            query = "self::*";
        }

        // XPATH_CONTEXT_EBXML supplies the rim prefix binding used in these queries.
        Nodes result = parent.query(query, XPATH_CONTEXT_EBXML);
        if (result.size() != 0) {
            throw new AnalyzerException("Structure", (Element) result.get(0));
        }
    }


    /**
     * Matches any of the three uniqueId schemes, so callers compare the scheme against the
     * object's type afterwards.
     */
    private static Nodes getSetUniqueId(Element object) {
        return object.query(
                "rim:ExternalIdentifier[" +
                "   @identificationScheme = '" + XDSSubmissionSet_UniqueId_identificationScheme + "'" +
                " or @identificationScheme = '" + XDSFolder_UniqueId_identificationScheme + "'" +
                " or @identificationScheme = '" + XDSDocumentEntry_UniqueId_identificationScheme + "'" +
                "]",
                XPATH_CONTEXT_EBXML
        );
    }


    /* Misc. utilities */


    private static Set<Element> elementsToSet(Elements elements) {
        // LinkedHashSet keeps document order for the later iteration and error reporting.
        Set<Element> result = new LinkedHashSet<Element>();

        for (int i = 0; i < elements.size(); ++i) {
            result.add(elements.get(i));
        }

        return result;
    }


    private static Set<String> extractSetAttributeFromSetObject(
            Set<Element> setObject,
            String attributeName
    )
            throws AnalyzerException
    {
        // Duplicate attribute values collapse into one entry; a missing attribute throws at the
        // first element lacking it.
        Set<String> result = new HashSet<String>();
        String attributeValue;

        for (Element object : setObject) {
            attributeValue = object.getAttributeValue(attributeName);
            if (attributeValue == null) {
                throw new AnalyzerException("Missing @" + attributeName, object);
            }
            result.add(attributeValue);
        }

        return result;
    }


    /**
     * The cast is unchecked, so the element type depends on which slot of the analyze results is
     * passed.
     */
    private <T> Set<T> uncheckedCastToSet(Object o) {
        return (Set<T>) o;
    }


    /* Main */


    public static void main(String[] args) throws Exception {
        // args[0] must name an XML file. Analyzer errors are printed to standard output, while
        // parse errors and others propagate.
        Builder builder = new Builder();

        Document document = builder.build(new File(args[0]));
        try {
            new SubmissionRequestAnalyzer(document.getRootElement());
        }
        catch (AnalyzerException e) {
            e.printTo(System.out);
        }
    }
}
