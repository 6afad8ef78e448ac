/*
 * Runs the extended registry functions end to end against a live database and checks their effects
 * with direct JDBC queries. Each test builds request objects or XML documents through the helpers
 * at the bottom, calls a save, get, delete or find function, and compares the answer and the
 * stored rows through rows, row, column and count. Keys and tags come from random UUIDs, so
 * repeated runs share a database without colliding. Services need a BUSINESS_ENTITY row, which
 * business() inserts directly before any save. Tokens are issued through GetAuthTokenFunction for
 * the publisher uddi_user, while refusedTokens supplies a second publisher's token and one never
 * issued.
 */
package cgl.fthpis.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cgl.fthpis.datastore.ExtendedUDDIDataStoreFactory;
import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.jdbc.FindServiceByXPATHQuery;
import cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery;
import cgl.fthpis.datatype.DeleteServiceAttributeDocument;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.GetServiceAttributeDetailDocument;
import cgl.fthpis.datatype.SaveServiceAttribute;
import cgl.fthpis.datatype.SaveServiceAttributeDocument;
import cgl.fthpis.datatype.ServiceAttribute;
import cgl.fthpis.datatype.ServiceAttributeDetailDocument;
import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.attribute.AttributeFindQualifier;
import cgl.fthpis.datatype.attribute.AttributeValueType;
import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.request.DeleteAttribute;
import cgl.fthpis.datatype.request.FindService;
import cgl.fthpis.datatype.request.SaveService;
import cgl.fthpis.datatype.response.ServiceDetail;
import cgl.fthpis.datatype.response.ServiceInfo;
import cgl.fthpis.datatype.response.ServiceList;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.util.BootStrap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.apache.juddi.datatype.CategoryBag;
import org.apache.juddi.datatype.Description;
import org.apache.juddi.datatype.KeyedReference;
import org.apache.juddi.datatype.Name;
import org.apache.juddi.datatype.TModelBag;
import org.apache.juddi.datatype.request.FindQualifier;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UnsupportedException;
import org.junit.Test;

/**
 * The Extended UDDI jobs, each run through the program's own functions against the
 * database named in properties.properties (cgl.fthpis.uddi.jdbcURL).
 */
public class ExtendedUDDIJobsTest {

    /**
     * Milliseconds in one day, 86,400,000, kept in long so sums with System.currentTimeMillis()
     * and multiples such as 10 * DAY (864,000,000) stay in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * tModel key placed on every keyed reference that categoryBag builds, so category matching in
     * these tests depends only on key names and values.
     */
    private static final String CATEGORY_TMODEL = "uuid:5E2D7A1C-0B7E-4C1D-9A53-6F3C2B1A0E99";

    // ------------------------------------------------------- save_attribute

    @Test
    public void saveAttributeStoresTextNumberAndXpathAttributesWithLinksAndLeases() throws Exception {
        // Random service key with no BUSINESS_SERVICE row behind it; the test expects the
        // attributes to be saved and linked to it all the same.
        String serviceKey = key();
        // Random tag makes the attribute names and the XML content unique to this run, so rows
        // left by earlier runs cannot match.
        String tag = key();
        SaveServiceAttributeDocument doc = SaveServiceAttributeDocument.Factory.newInstance();
        SaveServiceAttribute save = doc.addNewSaveServiceAttribute();
        // Fills the request's auth element with publisher uddi_user and a freshly issued token.
        authInfo(save.addNewAuthInfo());
        // First attribute: a text value with an infinite lease, expected later as ISINFINITE
        // 'true' with a null expiration date.
        addAttribute(save, serviceKey, "os-" + tag, "linux", "text").addNewLease().setIsInfinite(true);
        // Second attribute: a number with a finite lease; 10 * DAY is 864,000,000 ms, so the
        // stored expiration is expected ten days from now.
        cgl.fthpis.datatype.Lease finite = addAttribute(save, serviceKey, "cpu-" + tag, "3.5", "number").addNewLease();
        finite.setLeaseStartTimeStamp(Long.toString(10 * DAY)); // read by the helper as the timeout
        // The check further down expects the expiration date to be today plus ten days, so this
        // zero does not become the stored expiration.
        finite.setLeaseExpirationTimeStamp("0");
        // Third attribute: named data_file with value type xpath and an XML fragment as value; no
        // lease is added, and the last check expects no LEASE row for it.
        addAttribute(save, serviceKey, "data_file", "<a><b>" + tag + "</b></a>", "xpath");

        // The request goes in as XML text through xmlText(), and the XML answer is parsed back
        // into the metadata bag, whose entries carry the generated keys in request order, as the
        // index-based checks below assume.
        ServiceAttribute[] saved = ServiceAttributeDetailDocument.Factory
                .parse(new SaveAttributeFunction().save_attribute(doc.xmlText()))
                .getServiceAttributeDetail().getMetadataBagArray();

        assertEquals(3, saved.length);
        String[] keys = new String[3];
        for (int i = 0; i < 3; i++) {
            // Returned keys carry the uuid: prefix while the tables hold them bare, so bare()
            // strips it before each query.
            assertTrue(saved[i].getAttributeKey().startsWith("uuid:"));
            keys[i] = bare(saved[i].getAttributeKey());
        }
        // A set of size three proves the three generated keys are distinct.
        assertEquals(3, new HashSet<String>(Arrays.asList(keys)).size());
        // Each value type lands in its own column: text in PROPERTYVALUESTRING, number in
        // PROPERTYVALUENUMBER and xpath in PROPERTYVALUEXML.
        assertEquals(Arrays.asList("os-" + tag, "text", "linux"),
                row("SELECT PROPERTYIDENTIFIER, PROPERTYVALUETYPE, PROPERTYVALUESTRING FROM PROPERTY_ENTITY WHERE PROPERTY_KEY=?", keys[0]));
        assertEquals(Arrays.asList("cpu-" + tag, "number", "3.5"),
                row("SELECT PROPERTYIDENTIFIER, PROPERTYVALUETYPE, PROPERTYVALUENUMBER FROM PROPERTY_ENTITY WHERE PROPERTY_KEY=?", keys[1]));
        // The XML column is cast to CHAR so getString returns the stored fragment as text for the
        // comparison.
        assertEquals(Arrays.asList("data_file", "xpath", "<a><b>" + tag + "</b></a>"),
                row("SELECT PROPERTYIDENTIFIER, PROPERTYVALUETYPE, CAST(PROPERTYVALUEXML AS CHAR) FROM PROPERTY_ENTITY WHERE PROPERTY_KEY=?", keys[2]));
        // SERVICE_PROPERTY must link exactly these three attributes to the service; a set
        // comparison, since no order is asked of the query.
        assertEquals(new HashSet<String>(Arrays.asList(keys)),
                new HashSet<String>(column("SELECT PROPERTY_KEY FROM SERVICE_PROPERTY WHERE SERVICE_KEY=?", serviceKey)));
        // row() also asserts exactly one LEASE row exists for the key.
        assertEquals(Arrays.asList("true", null), row("SELECT ISINFINITE, LEASEEXPIRATIONDATE FROM LEASE WHERE OBJECT_KEY=?", keys[0]));
        // Only the date part is compared, since the time of day stored by the save and the test's
        // own clock differ by the running time of the call.
        assertEquals(Arrays.asList("false", new java.sql.Date(System.currentTimeMillis() + 10 * DAY).toString()),
                row("SELECT ISINFINITE, DATE(LEASEEXPIRATIONDATE) FROM LEASE WHERE OBJECT_KEY=?", keys[1]));
        assertEquals(0, count("SELECT COUNT(*) FROM LEASE WHERE OBJECT_KEY=?", keys[2]));
    }

    /**
     * A value that cannot be a number, and XML that cannot be parsed, must both fail with
     * RegistryException rather than store anything.
     */
    @Test
    public void saveAttributeRefusesANumberThatIsNoNumberAndMalformedText() throws Exception {
        SaveServiceAttributeDocument doc = SaveServiceAttributeDocument.Factory.newInstance();
        SaveServiceAttribute save = doc.addNewSaveServiceAttribute();
        authInfo(save.addNewAuthInfo());
        addAttribute(save, key(), "cpu", "fast", "number");
        try {
            new SaveAttributeFunction().save_attribute(doc.xmlText());
            fail("a number attribute whose value is no number must be refused");
        } catch (RegistryException expected) {
        }
        try {
            // An unterminated element: the parse failure is expected to surface as a
            // RegistryException.
            new SaveAttributeFunction().save_attribute("<saveServiceAttribute");
            fail("malformed text must be refused");
        } catch (RegistryException expected) {
        }
    }

    /**
     * Replacing a stored attribute is allowed only with a token of the publisher who owns the
     * service; both refused tokens must leave the value unchanged.
     */
    @Test
    public void saveAttributeReplacesAStoredAttributeOnlyWithATokenOfThePublisherOfItsService() throws Exception {
        // ownService saves a service under a business of publisher uddi_user, giving the ownership
        // check a publisher to compare.
        String serviceKey = ownService();
        // Stores os=linux and cpu=4 under the service; keys[0] is the os attribute.
        String[] keys = saveTwoAttributes(serviceKey, null);
        // The replacement reuses keys[0] and the same service key, changing only the value to bsd.
        Attribute os = attribute("os", "text", "bsd", null, null);
        os.setAttributeKey(keys[0]);
        os.setServiceKey(serviceKey);
        cgl.fthpis.datatype.request.SaveAttribute request = new cgl.fthpis.datatype.request.SaveAttribute();
        request.setAttributeVector(new Vector<Attribute>(Arrays.asList(os)));
        // Each refused token must throw, and the stored value is checked after every attempt, so a
        // write by either token is caught on its own.
        for (cgl.fthpis.datatype.request.AuthInfo auth : refusedTokens()) {
            request.setAuthInfo(auth);
            try {
                new SaveAttributeFunction().execute(request, props());
                fail("replaced with the token " + auth.getValue());
            } catch (RegistryException expected) {
            }
            assertEquals(Arrays.asList("linux"), row("SELECT PROPERTYVALUESTRING FROM PROPERTY_ENTITY WHERE PROPERTY_KEY=?", keys[0]));
        }
        // Only a fresh token of uddi_user, the publisher recorded on the business, is expected to
        // replace the value.
        request.setAuthInfo(token("uddi_user"));
        new SaveAttributeFunction().execute(request, props());
        assertEquals(Arrays.asList("bsd"), row("SELECT PROPERTYVALUESTRING FROM PROPERTY_ENTITY WHERE PROPERTY_KEY=?", keys[0]));
    }

    // -------------------------------------------------- get_attributeDetail

    @Test
    public void getAttributeDetailReturnsStoredAttributesAndRefusesAnUnknownKey() throws Exception {
        // Random service key; saveTwoAttributes does not need an existing service for this lookup.
        String serviceKey = key();
        String[] keys = saveTwoAttributes(serviceKey, null);

        // Keys are passed bare; the answer returns them with the uuid: prefix and in request
        // order.
        ServiceAttribute[] got = getDetail(keys[0], keys[1]);
        assertEquals(2, got.length);
        assertEquals("uuid:" + keys[0], got[0].getAttributeKey());
        assertEquals("uuid:" + serviceKey, got[0].getServiceKey());
        assertEquals("os", got[0].getName());
        assertEquals("linux", got[0].getValue());
        assertEquals("uuid:" + keys[1], got[1].getAttributeKey());
        assertEquals("uuid:" + serviceKey, got[1].getServiceKey());
        assertEquals("cpu", got[1].getName());
        // The cpu number saved as 4 comes back as 4.0, the text form of a floating-point value.
        assertEquals("4.0", got[1].getValue());

        try {
            // One known and one random key: the whole request is expected to fail with
            // InvalidKeyPassedException rather than return the known attribute alone.
            getDetail(keys[0], key());
            fail("an unknown key must be refused");
        } catch (InvalidKeyPassedException expected) {
        }
        try {
            new GetAttributeDetailFunction().get_attributeDetail("<getServiceAttributeDetail");
            fail("malformed text must be refused");
        } catch (RegistryException expected) {
        }
    }

    // ----------------------------------------------------- delete_attribute

    @Test
    public void deleteAttributeRemovesAttributesWithCategoriesLinksAndLeasesButRefusesAnUnknownKey() throws Exception {
        // Both attributes get the category name group, so PROPERTY_CATEGORY rows exist for them
        // and the delete can be checked against four tables.
        String[] keys = saveTwoAttributes(ownService(), "group");
        // Table and key-column fragments completed with IN (?,?) in the counts below; each table
        // must hold two rows for the pair before deleting and none after.
        String[] tables = { "PROPERTY_ENTITY WHERE PROPERTY_KEY", "PROPERTY_CATEGORY WHERE PROPERTY_KEY",
                "SERVICE_PROPERTY WHERE PROPERTY_KEY", "LEASE WHERE OBJECT_KEY" };

        // an unknown key among known ones: refused inside, nothing deleted
        DeleteAttribute request = new DeleteAttribute();
        // The owner's token, so the refusal can only come from the unknown key.
        request.setAuthInfo(token("uddi_user"));
        // keys[0] is stored, the second key is random.
        request.setAttributeKeyVector(new Vector<String>(Arrays.asList(keys[0], key())));
        try {
            new DeleteAttributeFunction().execute(request, props());
            fail("an unknown key must be refused");
        } catch (InvalidKeyPassedException expected) {
        }
        // and so is it through the document, whose caller sees the refusal
        DeleteServiceAttributeDocument unknown = DeleteServiceAttributeDocument.Factory.newInstance();
        authInfo(unknown.addNewDeleteServiceAttribute().addNewAuthInfo());
        unknown.getDeleteServiceAttribute().addAttributeKey(keys[0]);
        unknown.getDeleteServiceAttribute().addAttributeKey(key());
        try {
            new DeleteAttributeFunction().delete_attribute(unknown.xmlText());
            fail("an unknown key must be refused");
        } catch (InvalidKeyPassedException expected) {
        }
        try {
            new DeleteAttributeFunction().delete_attribute("<deleteServiceAttribute");
            fail("malformed text must be refused");
        } catch (RegistryException expected) {
        }
        // After three refused requests both attributes must still be intact in all four tables,
        // which shows keys[0] was not deleted before the unknown key was refused.
        for (String t : tables)
            assertEquals(t, 2, count("SELECT COUNT(*) FROM " + t + " IN (?,?)", keys[0], keys[1]));

        DeleteServiceAttributeDocument doc = DeleteServiceAttributeDocument.Factory.newInstance();
        authInfo(doc.addNewDeleteServiceAttribute().addNewAuthInfo());
        doc.getDeleteServiceAttribute().addAttributeKey(keys[0]);
        doc.getDeleteServiceAttribute().addAttributeKey(keys[1]);
        // A request naming only stored keys, sent through the XML entry point, removes both
        // attributes together with their categories, links and leases.
        new DeleteAttributeFunction().delete_attribute(doc.xmlText());

        for (String t : tables)
            assertEquals(t, 0, count("SELECT COUNT(*) FROM " + t + " IN (?,?)", keys[0], keys[1]));
    }

    /**
     * Deleting needs a token of the service's publisher: another publisher's token and an unissued
     * token must both be refused.
     */
    @Test
    public void deleteAttributeRefusesAnUnknownTokenAndAnotherPublishersToken() throws Exception {
        String[] keys = saveTwoAttributes(ownService(), null);
        DeleteAttribute request = new DeleteAttribute();
        // Only keys[0] is named, so one row is enough to show nothing was deleted.
        request.setAttributeKeyVector(new Vector<String>(Arrays.asList(keys[0])));
        for (cgl.fthpis.datatype.request.AuthInfo auth : refusedTokens()) {
            request.setAuthInfo(auth);
            try {
                new DeleteAttributeFunction().execute(request, props());
                fail("deleted with the token " + auth.getValue());
            } catch (RegistryException expected) {
            }
            // The os attribute row still exists after each refused attempt.
            assertEquals(1, count("SELECT COUNT(*) FROM PROPERTY_ENTITY WHERE PROPERTY_KEY=?", keys[0]));
        }
    }

    // -------------------------------------------------- SaveServiceFunction

    @Test
    public void saveServiceStoresServicesAndReplacesAnExistingKey() throws Exception {
        // Fresh business of uddi_user, so the saved services have an owner and a key to search by.
        String businessKey = business();
        // first carries two names, a two-reference category bag, two attributes and a ten-day
        // lease; second carries only a name.
        BusinessService first = service(businessKey, "first", "second");
        first.setCategoryBag(categoryBag("kind", "a", "size", "b"));
        first.setAttributeBag(attributeBag(attribute("os", "text", "linux", null, null),
                attribute("cpu", "number", "2", null, null)));
        first.setLease(lease(10 * DAY));
        BusinessService second = service(businessKey, "third");

        // Both services go in one request; the returned detail lists them in request order with
        // keys the save generated.
        ServiceDetail detail = saveServices(first, second);

        Vector<?> services = detail.getBusinessServiceVector();
        assertEquals(2, services.size());
        String k1 = ((BusinessService) services.get(0)).getServiceKey();
        String k2 = ((BusinessService) services.get(1)).getServiceKey();
        assertNotNull(k1);
        assertNotNull(k2);
        // BUSINESS_SERVICE holds exactly these two services for the fresh business.
        assertEquals(new HashSet<String>(Arrays.asList(k1, k2)),
                new HashSet<String>(column("SELECT SERVICE_KEY FROM BUSINESS_SERVICE WHERE BUSINESS_KEY=?", businessKey)));
        // Names keep their order, checked by sorting on SERVICE_NAME_ID.
        assertEquals(Arrays.asList("first", "second"), column("SELECT NAME FROM SERVICE_NAME WHERE SERVICE_KEY=? ORDER BY SERVICE_NAME_ID", k1));
        assertEquals(Arrays.asList("third"), column("SELECT NAME FROM SERVICE_NAME WHERE SERVICE_KEY=?", k2));
        // service() adds the description 'about ' plus the first name.
        assertEquals(Arrays.asList("about first"), column("SELECT DESCR FROM SERVICE_DESCR WHERE SERVICE_KEY=?", k1));
        assertEquals(Arrays.asList("a", "b"), column("SELECT KEY_VALUE FROM SERVICE_CATEGORY WHERE SERVICE_KEY=? ORDER BY CATEGORY_ID", k1));
        // The two attributes of the bag are linked to the service; their keys are kept to check
        // below that the entities themselves disappear.
        List<String> attributeKeys = column("SELECT PROPERTY_KEY FROM SERVICE_PROPERTY WHERE SERVICE_KEY=?", k1);
        assertEquals(2, attributeKeys.size());
        // The finite lease is stored with the service key itself as OBJECT_KEY.
        assertEquals(1, count("SELECT COUNT(*) FROM LEASE WHERE OBJECT_KEY=? AND ISINFINITE='false'", k1));

        // saving again under k1 replaces the service, and jUDDI's store drops its binding
        String bindingKey = binding(k1, key());
        // The replacement has a new name and no categories, attributes or lease, so every checked
        // table must lose its k1 rows.
        BusinessService again = service(businessKey, "renamed");
        again.setServiceKey(k1);
        saveServices(again);

        assertEquals(Arrays.asList("renamed"), column("SELECT NAME FROM SERVICE_NAME WHERE SERVICE_KEY=?", k1));
        assertEquals(Arrays.asList("about renamed"), column("SELECT DESCR FROM SERVICE_DESCR WHERE SERVICE_KEY=?", k1));
        assertEquals(0, count("SELECT COUNT(*) FROM SERVICE_CATEGORY WHERE SERVICE_KEY=?", k1));
        assertEquals(0, count("SELECT COUNT(*) FROM SERVICE_PROPERTY WHERE SERVICE_KEY=?", k1));
        // The old attribute entities are removed, not only their links.
        assertEquals(0, count("SELECT COUNT(*) FROM PROPERTY_ENTITY WHERE PROPERTY_KEY IN (?,?)", attributeKeys.get(0), attributeKeys.get(1)));
        assertEquals(0, count("SELECT COUNT(*) FROM LEASE WHERE OBJECT_KEY=?", k1));
        assertEquals(0, count("SELECT COUNT(*) FROM BINDING_TEMPLATE WHERE BINDING_KEY=?", bindingKey));
        // The second service, absent from the replacing request, keeps its name.
        assertEquals(Arrays.asList("third"), column("SELECT NAME FROM SERVICE_NAME WHERE SERVICE_KEY=?", k2));
    }

    // -------------------------------------------------- FindServiceFunction

    @Test
    public void findServiceByEachCriterion() throws Exception {
        // Every find below is limited to this business, so data from other tests cannot appear.
        String businessKey = business();
        String tag = key();
        // tModel key with the uuid: prefix, given only to the binding of other.
        String tModelKey = "uuid:" + key();
        BusinessService alpha = service(businessKey, "find-alpha");
        alpha.setCategoryBag(categoryBag("kind", "alpha-" + tag, "tier", "gold-" + tag));
        alpha.setAttributeBag(attributeBag(attribute("os", "text", "linux-" + tag, null, null),
                attribute("cpu", "number", "4", null, null)));
        // alpha's lease runs ten days and beta's one day; other has no lease, which the lease
        // search relies on.
        alpha.setLease(lease(10 * DAY));
        BusinessService beta = service(businessKey, "find-beta");
        beta.setCategoryBag(categoryBag("kind", "beta-" + tag, "tier", "gold-" + tag));
        beta.setAttributeBag(attributeBag(attribute("os", "text", "win-" + tag, null, null)));
        beta.setLease(lease(DAY));
        BusinessService other = service(businessKey, "other");
        saveServices(alpha, beta, other);
        // Keys are read from the passed objects, so the save is expected to set them on the very
        // services it received.
        String a = alpha.getServiceKey(), b = beta.getServiceKey(), o = other.getServiceKey();
        binding(o, tModelKey);

        // by name (prefixes, either one), each found service fetched whole
        FindService byName = find(businessKey);
        // Prefixes find-al and oth match alpha and other but not beta; each name is tried on its
        // own.
        byName.setNameVector(new Vector<Name>(Arrays.asList(new Name("find-al"), new Name("oth"))));
        List<BusinessService> found = findServices(byName);
        assertEquals(new HashSet<String>(Arrays.asList(a, o)), keysOf(found));
        // Picks alpha out of the result by the index of its key, since no result order is assumed.
        BusinessService fetched = found.get(keysOfList(found).indexOf(a));
        assertEquals("find-alpha", ((Name) fetched.getNameVector().get(0)).getValue());
        assertEquals("about find-alpha", ((Description) fetched.getDescriptionVector().get(0)).getValue());
        assertEquals(2, fetched.getCategoryBag().size());
        assertEquals("alpha-" + tag, ((KeyedReference) fetched.getCategoryBag().getKeyedReferenceVector().get(0)).getKeyValue());
        Set<String> values = new HashSet<String>();
        for (Object att : fetched.getAttributeBag().getAttributeVector())
            values.add(((Attribute) att).getAttributeName() + "=" + ((Attribute) att).getAttributeValue());
        // The cpu number stored as 4 reads back as 4.0.
        assertEquals(new HashSet<String>(Arrays.asList("os=linux-" + tag, "cpu=4.0")), values);
        assertEquals("false", fetched.getLease().getIsInfinte());

        // by category bag: every reference must match
        FindService byCategory = find(businessKey);
        // alpha's two references in reverse order: order does not matter, and beta fails on kind
        // even though it shares tier.
        byCategory.setCategoryBag(categoryBag("tier", "gold-" + tag, "kind", "alpha-" + tag));
        assertEquals(new HashSet<String>(Arrays.asList(a)), keysOf(findServices(byCategory)));

        // by tModel bag (through the binding's tModel instance)
        FindService byTModel = find(businessKey);
        TModelBag tModels = new TModelBag();
        tModels.addTModelKey(tModelKey);
        byTModel.setTModelBag(tModels);
        // Only other has a binding, and TMODEL_INSTANCE_INFO links that binding to tModelKey.
        assertEquals(new HashSet<String>(Arrays.asList(o)), keysOf(findServices(byTModel)));

        // by attribute bag: every attribute must match an attribute of the service itself
        FindService byAttribute = find(businessKey);
        byAttribute.setAttributeBag(attributeBag(attribute("os", "text", "linux-" + tag, null, null),
                attribute("cpu", "number", "4", null, null)));
        // alpha holds both os and cpu; beta has a different os and no cpu.
        assertEquals(new HashSet<String>(Arrays.asList(a)), keysOf(findServices(byAttribute)));
        FindService byMissingAttribute = find(businessKey);
        byMissingAttribute.setAttributeBag(attributeBag(attribute("os", "text", "none-" + tag, null, null),
                attribute("cpu", "number", "4", null, null)));
        // One mismatching attribute excludes alpha even though its cpu matches.
        assertEquals(new HashSet<String>(), keysOf(findServices(byMissingAttribute)));

        // by lease: services whose lease expires on or after the given date
        FindService byLease = find(businessKey);
        Lease until = new Lease();
        // Cut-off five days ahead, in milliseconds as text: alpha's ten-day lease reaches past it,
        // beta's one-day lease does not, and other has none.
        until.setLeaseExpirationDate(Long.toString(System.currentTimeMillis() + 5 * DAY));
        byLease.setLease(until);
        assertEquals(new HashSet<String>(Arrays.asList(a)), keysOf(findServices(byLease)));

        // no criterion: an empty list
        ServiceList none = (ServiceList) new FindServiceFunction().execute(find(businessKey));
        // With only a business key and no criterion, the service info vector is null rather than
        // empty.
        assertNull(none.getServiceInfos().getServiceInfoVector());

        // an unknown find qualifier
        FindService unsupported = find(businessKey);
        // The name alone would match; the request must fail because of the qualifier.
        unsupported.setNameVector(new Vector<Name>(Arrays.asList(new Name("find-"))));
        // An unrecognized qualifier name, for which UnsupportedException is expected.
        unsupported.getFindQualifiers().addFindQualifier(new FindQualifier("noSuchQualifier"));
        try {
            new FindServiceFunction().execute(unsupported);
            fail("an unknown find qualifier must be refused");
        } catch (UnsupportedException expected) {
        }
    }

    /**
     * XPath queries in data_file attributes are run over the stored XML documents, combined with
     * and by default or with orAllKeys.
     */
    @Test
    public void findServiceByXPathOverDataFiles() throws Exception {
        String businessKey = business();
        String tag = key();
        BusinessService alpha = service(businessKey, "xpath-alpha");
        // alpha's document has a b child, beta's a c child; both contain the tag.
        alpha.setAttributeBag(attributeBag(attribute("data_file", "xpath", "<a><b>" + tag + "</b></a>", null, null)));
        BusinessService beta = service(businessKey, "xpath-beta");
        beta.setAttributeBag(attributeBag(attribute("data_file", "xpath", "<a><c>" + tag + "</c></a>", null, null)));
        BusinessService plain = service(businessKey, "xpath-plain");
        // plain's value is not XML; it must simply fail to match, as no query below returns it and
        // none throws.
        plain.setAttributeBag(attributeBag(attribute("data_file", "xpath", "not a document", null, null)));
        saveServices(alpha, beta, plain);
        String a = alpha.getServiceKey(), b = beta.getServiceKey();

        // no earlier step gave keys; by default every query must match
        FindService both = find(businessKey);
        // The first query checks b's text equals the tag and the second only needs some b element:
        // alpha meets both, beta neither.
        both.setAttributeBag(attributeBag(attribute("data_file", "xpath", "/a/b[. = '" + tag + "']", null, null),
                attribute("data_file", "xpath", "//b", null, null)));
        assertEquals(new HashSet<String>(Arrays.asList(a)), keysOf(findServices(both)));

        // orAllKeys: any query may match; no find qualifiers at all works as the default
        FindService either = find(businessKey);
        // /a/b matches alpha and /a/c matches beta, so orAllKeys returns both.
        either.getFindQualifiers().addFindQualifier(new FindQualifier("orAllKeys"));
        either.setAttributeBag(attributeBag(attribute("data_file", "xpath", "/a/b", null, null),
                attribute("data_file", "xpath", "/a/c", null, null)));
        assertEquals(new HashSet<String>(Arrays.asList(a, b)), keysOf(findServices(either)));
        FindService unqualified = find(businessKey);
        // Null qualifiers act as the default, so the single query must match, giving beta alone.
        unqualified.setFindQualifiers(null);
        unqualified.setAttributeBag(attributeBag(attribute("data_file", "xpath", "/a/c", null, null)));
        assertEquals(new HashSet<String>(Arrays.asList(b)), keysOf(findServices(unqualified)));

        // an XPath that does not compile is refused
        FindService broken = find(businessKey);
        // /a/[ has a step with no node test, so it cannot compile; RegistryException is expected.
        broken.setAttributeBag(attributeBag(attribute("data_file", "xpath", "/a/[", null, null)));
        try {
            findServices(broken);
            fail("a malformed XPath must be refused");
        } catch (RegistryException expected) {
        }
    }

    /**
     * select_rec is called directly with an attribute bag, an optional candidate key list,
     * qualifiers and an open connection, and returns matching service keys.
     */
    @Test
    public void selectRecMatchesEachConditionOnAPropertyOfTheService() throws Exception {
        String businessKey = business();
        // Names unique to this run, since select_rec takes no business key and searches every
        // service in the database.
        String os = "os-" + key(), cpu = "cpu-" + key();
        BusinessService alpha = service(businessKey, "rec-alpha");
        alpha.setAttributeBag(attributeBag(attribute(os, "text", "linux", null, null), attribute(cpu, "number", "4", null, null)));
        BusinessService beta = service(businessKey, "rec-beta");
        beta.setAttributeBag(attributeBag(attribute(os, "text", "win", null, null)));
        BusinessService gamma = service(businessKey, "rec-gamma");
        gamma.setAttributeBag(attributeBag(attribute(cpu, "number", "2", null, null)));
        saveServices(alpha, beta, gamma);
        String a = alpha.getServiceKey(), b = beta.getServiceKey(), g = gamma.getServiceKey();
        FindQualifiers and = new FindQualifiers();
        and.addFindQualifier(new FindQualifier("andAllKeys"));
        FindQualifiers or = new FindQualifiers();
        or.addFindQualifier(new FindQualifier("orAllKeys"));

        try (Connection c = db()) {
            // Null candidate list: every service is searched; only beta has os=win.
            assertEquals(Arrays.asList(b), FindServiceByXPATHQuery.select_rec(
                    attributeBag(attribute(os, "text", "win", null, null)), null, and, c));
            // With and, alpha qualifies only because it holds both os=linux and cpu=4.
            assertEquals(Arrays.asList(a), FindServiceByXPATHQuery.select_rec(
                    attributeBag(attribute(os, "text", "linux", null, null), attribute(cpu, "number", "4", null, null)), null, and, c));
            // Null qualifiers act as and: cpu 5 fails, so alpha is excluded and the list is empty.
            assertEquals(Arrays.asList(), FindServiceByXPATHQuery.select_rec(
                    attributeBag(attribute(os, "text", "linux", null, null), attribute(cpu, "number", "5", null, null)), null, null, c));
            // Candidates beta and gamma with orAllKeys give only beta: alpha matches linux but is
            // not a candidate, and gamma has no os.
            assertEquals(Arrays.asList(b), FindServiceByXPATHQuery.select_rec(
                    attributeBag(attribute(os, "text", "linux", null, null), attribute(os, "text", "win", null, null)),
                    new Vector<String>(Arrays.asList(b, g)), or, c));
            try {
                // The NumberFormatException from parsing many is expected wrapped as the cause of
                // an SQLException.
                FindServiceByXPATHQuery.select_rec(attributeBag(attribute(cpu, "number", "many", null, null)), null, and, c);
                fail("a number value that is no number must be refused");
            } catch (SQLException expected) {
                assertTrue(expected.getCause() instanceof NumberFormatException);
            }
        }
    }

    /**
     * Covers orAllKeys over plain attributes, null qualifiers, a lease with no date, and values
     * that cannot be parsed.
     */
    @Test
    public void findServiceByAttributesWithOrAllKeysOrNoQualifiersAndByLeaseWithoutDate() throws Exception {
        String businessKey = business();
        String tag = key();
        BusinessService alpha = service(businessKey, "alpha");
        alpha.setAttributeBag(attributeBag(attribute("os", "text", "linux-" + tag, null, null)));
        alpha.setLease(lease(10 * DAY));
        BusinessService beta = service(businessKey, "beta");
        beta.setAttributeBag(attributeBag(attribute("os", "text", "win-" + tag, null, null)));
        beta.setLease(lease(DAY));
        BusinessService other = service(businessKey, "other");
        saveServices(alpha, beta, other);
        String a = alpha.getServiceKey(), b = beta.getServiceKey();

        // orAllKeys: either attribute, each joined to its own service
        FindService either = find(businessKey);
        // Each attribute is matched against its own service, so two values of os can each find a
        // different service.
        either.getFindQualifiers().addFindQualifier(new FindQualifier("orAllKeys"));
        either.setAttributeBag(attributeBag(attribute("os", "text", "linux-" + tag, null, null),
                attribute("os", "text", "win-" + tag, null, null)));
        assertEquals(new HashSet<String>(Arrays.asList(a, b)), keysOf(findServices(either)));

        // no find qualifiers at all
        FindService noQualifiers = find(businessKey);
        // Null qualifiers act as and with a single attribute, giving alpha alone.
        noQualifiers.setFindQualifiers(null);
        noQualifiers.setAttributeBag(attributeBag(attribute("os", "text", "linux-" + tag, null, null)));
        assertEquals(new HashSet<String>(Arrays.asList(a)), keysOf(findServices(noQualifiers)));

        // a lease without an expiration date: every service that has a lease
        FindService anyLease = find(businessKey);
        // other has no lease and is left out, while both finite leases match.
        anyLease.setLease(new Lease());
        assertEquals(new HashSet<String>(Arrays.asList(a, b)), keysOf(findServices(anyLease)));

        // a number that does not parse, and a lease date that is not a number: refused
        FindService badNumber = find(businessKey);
        // A number attribute whose value cannot be parsed.
        badNumber.setAttributeBag(attributeBag(attribute("cpu", "number", "many", null, null)));
        FindService badDate = find(businessKey);
        Lease soon = new Lease();
        // An expiration date that is not a millisecond count.
        soon.setLeaseExpirationDate("soon");
        badDate.setLease(soon);
        // Both must fail through execute with RegistryException, one from the attribute, the other
        // from the lease.
        for (FindService bad : Arrays.asList(badNumber, badDate)) {
            try {
                new FindServiceFunction().execute(bad);
                fail("a value that does not parse must be refused");
            } catch (RegistryException expected) {
            }
        }
    }

    /**
     * Attributes in a find can carry category bags, which must match categories stored on an
     * attribute of the service that also holds the value.
     */
    @Test
    public void findServiceByAttributeCategories() throws Exception {
        String businessKey = business();
        String tag = key();
        BusinessService alpha = service(businessKey, "alpha");
        // os, arch and note carry tier=gold; cpu has no category; note's value is the empty
        // string.
        alpha.setAttributeBag(attributeBag(attribute("os", "text", "linux-" + tag, "tier", "gold"),
                attribute("arch", "text", "arm-" + tag, "tier", "gold"),
                attribute("note", "text", "", "tier", "gold"),
                attribute("cpu", "number", "4", null, null)));
        saveServices(alpha);
        Set<String> a = new HashSet<String>(Arrays.asList(alpha.getServiceKey()));
        Set<String> none = new HashSet<String>();

        // a reference without a key name adds no condition; the other reference still counts
        Attribute os = attribute("os", "text", "linux-" + tag, null, null);
        // categoryBag(null, ...) builds one reference with a null key name; the second reference,
        // tier=gold, matches the category stored on os.
        os.setCategoryBag(categoryBag(null, "x", "tier", "gold"));
        assertEquals(a, findByAttributes(businessKey, os));
        // Changing the named reference to silver excludes alpha.
        os.setCategoryBag(categoryBag(null, "x", "tier", "silver"));
        assertEquals(none, findByAttributes(businessKey, os));

        // an attribute whose value no categorized attribute of the service holds, though others carry the category
        assertEquals(none, findByAttributes(businessKey, attribute("cpu", "number", "4", "tier", "gold")));

        // an attribute with an empty value
        assertEquals(none, findByAttributes(businessKey, attribute("note", "text", "", "tier", "silver")));

        // a failing equalTo attribute is not undone by a later failing notEqualTo one
        Attribute notX86 = attribute("arch", "text", "x86-" + tag, "tier", "silver");
        // notEqualTo for arch=x86 would hold, as alpha's arch is arm, yet alpha must stay excluded
        // because os under tier silver has already failed.
        notX86.setAttributeFindQualifier(new AttributeFindQualifier("notEqualTo"));
        assertEquals(none, findByAttributes(businessKey, attribute("os", "text", "linux-" + tag, "tier", "silver"), notX86));
    }

    /**
     * selectByServiceKey reads the attributes of one service through an open connection.
     */
    @Test
    public void attributeBagQueryReadsTheDataFileAttributesOfAService() throws Exception {
        BusinessService s = service(business(), "xml");
        Attribute dataFile = attribute("data_file", "xpath", "<a><b>1</b></a>", null, null);
        s.setAttributeBag(attributeBag(dataFile, attribute("os", "text", "linux", null, null)));
        saveServices(s);

        try (Connection c = db()) {
            // Of the two attributes only the xpath one comes back, so this query reads just the
            // data_file attributes.
            Vector<?> read = FindServiceByAttributeBagQuery.selectByServiceKey(s.getServiceKey(), c);
            assertEquals(1, read.size());
            Attribute got = (Attribute) read.get(0);
            // The saved Attribute received its key during the save, which is compared with the one
            // read back.
            assertEquals(dataFile.getAttributeKey(), got.getAttributeKey());
            assertEquals("data_file", got.getAttributeName());
            assertEquals("xpath", got.getAttributeValueType().getAttributeValueType());
            assertEquals("<a><b>1</b></a>", got.getAttributeValue());
        }
    }

    // ---------------------------------------------------- attribute lookups

    @Test
    public void findServiceAttributeByServiceKeyCategoryAndLease() throws Exception {
        // The attribute search of the data store is queried directly, by service key, category bag
        // and lease.
        BusinessService s = service(business(), "attributes");
        // near has a one-day lease and far a ten-day lease; bare has neither lease nor category.
        Attribute near = attribute("a", "text", "1", "tier", "gold");
        near.setLease(lease(DAY));
        Attribute far = attribute("b", "text", "2", "tier", "silver");
        far.setLease(lease(10 * DAY));
        Attribute bare = attribute("c", "number", "3", null, null);
        s.setAttributeBag(attributeBag(near, far, bare));
        saveServices(s);
        String serviceKey = s.getServiceKey();

        // The store from the factory needs setConnection with the properties before use and
        // release afterwards, which the finally block ensures even when an assertion fails.
        FTHPISDataStore store = ExtendedUDDIDataStoreFactory.getDataStore();
        store.setConnection(props());
        try {
            FindQualifiers q = new FindQualifiers();
            assertEquals(new HashSet<String>(Arrays.asList(near.getAttributeKey(), far.getAttributeKey(), bare.getAttributeKey())),
                    new HashSet<Object>(store.findServiceAttribute(serviceKey, null, null, q)));
            assertEquals(Arrays.asList(far.getAttributeKey()),
                    store.findServiceAttribute(serviceKey, categoryBag("tier", "silver"), null, q));
            Lease until = new Lease();
            until.setLeaseExpirationDate(Long.toString(System.currentTimeMillis() + 5 * DAY));
            // Five-day cut-off: only far, at ten days, lasts past it.
            assertEquals(Arrays.asList(far.getAttributeKey()), store.findServiceAttribute(serviceKey, null, until, q));
            // a reference without a key name adds no condition
            assertEquals(Arrays.asList(far.getAttributeKey()),
                    store.findServiceAttribute(serviceKey, categoryBag(null, "x", "tier", "silver"), null, q));
            // a lease without an expiration date: every attribute that has a lease
            assertEquals(new HashSet<String>(Arrays.asList(near.getAttributeKey(), far.getAttributeKey())),
                    new HashSet<Object>(store.findServiceAttribute(serviceKey, null, new Lease(), q)));
            // A date that is not a number must be refused with RegistryException.
            Lease soon = new Lease();
            soon.setLeaseExpirationDate("soon");
            try {
                store.findServiceAttribute(serviceKey, null, soon, q);
                fail("a lease date that is not a number must be refused");
            } catch (RegistryException expected) {
            }
        } finally {
            store.release();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The JDBC settings the way the XML functions build them. */
    private static Properties props() throws Exception {
        // BootStrap.loadProperties reads the file, and the registry URL is copied under
        // cgl.fthpis.jdbcURL so the functions get the same database as the checks.
        Properties props = BootStrap.loadProperties("properties.properties");
        props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.uddi.jdbcURL"));
        return props;
    }

    private static Connection db() throws Exception {
        // Opens a new connection on each call with the registry URL and the user and password from
        // the same properties; callers close it with try-with-resources.
        Properties p = props();
        return DriverManager.getConnection(p.getProperty("cgl.fthpis.uddi.jdbcURL"),
                p.getProperty("cgl.fthpis.jdbcUser"), p.getProperty("cgl.fthpis.jdbcPassword"));
    }

    private static String key() {
        // Random UUID in upper case without the uuid: prefix, used both for keys and as a unique
        // tag.
        return UUID.randomUUID().toString().toUpperCase();
    }

    private static String bare(String key) {
        // Drops the first five characters; callers pass only keys that carry the uuid: prefix.
        return key.substring("uuid:".length());
    }

    private static List<List<String>> rows(String sql, String... params) throws Exception {
        // Every parameter is bound as a string, from index 1 in order; each row comes back as a
        // list of column strings, with SQL NULL as null.
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                st.setString(i + 1, params[i]);
            List<List<String>> rows = new ArrayList<List<String>>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    List<String> row = new ArrayList<String>();
                    // Column count comes from the result metadata, so any SELECT can be read this
                    // way.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        row.add(rs.getString(i));
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    private static List<String> row(String sql, String... params) throws Exception {
        List<List<String>> rows = rows(sql, params);
        // Asserts exactly one row, so a missing or duplicated row fails the test here instead of
        // at the comparison.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static List<String> column(String sql, String... params) throws Exception {
        List<String> values = new ArrayList<String>();
        // Keeps only the first column of each row, in result order.
        for (List<String> row : rows(sql, params))
            values.add(row.get(0));
        return values;
    }

    private static int count(String sql, String... params) throws Exception {
        // COUNT(*) is read as text and parsed, for example '2' gives 2.
        return Integer.parseInt(row(sql, params).get(0));
    }

    private static void update(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
            // setObject lets the driver choose the SQL type, so timestamps and integers can be
            // passed alongside strings.
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            st.executeUpdate();
        }
    }

    /** A fresh BUSINESS_ENTITY row (jUDDI's table), which every service needs. */
    private static String business() throws Exception {
        // Owned by publisher uddi_user, the publisher the tokens are issued for, with the current
        // time as LAST_UPDATE.
        String businessKey = key();
        update("INSERT INTO BUSINESS_ENTITY (BUSINESS_KEY,AUTHORIZED_NAME,PUBLISHER_ID,OPERATOR,LAST_UPDATE) VALUES (?,?,?,?,?)",
                businessKey, "UDDI User", "uddi_user", "cgl.fthpis", new Timestamp(System.currentTimeMillis()));
        return businessKey;
    }

    /** A binding template of the service referring to the tModel key (jUDDI's tables). */
    private static String binding(String serviceKey, String tModelKey) throws Exception {
        // Binding with a random key and an access point built from that key, so each call adds a
        // new row.
        String bindingKey = key();
        update("INSERT INTO BINDING_TEMPLATE (SERVICE_KEY,BINDING_KEY,ACCESS_POINT_TYPE,ACCESS_POINT_URL,LAST_UPDATE) VALUES (?,?,?,?,?)",
                serviceKey, bindingKey, "http", "http://localhost/" + bindingKey, new Timestamp(System.currentTimeMillis()));
        // TMODEL_INSTANCE_INFO links the binding to the tModel with instance id 0; the tModel bag
        // search finds services through this link.
        update("INSERT INTO TMODEL_INSTANCE_INFO (BINDING_KEY,TMODEL_INSTANCE_INFO_ID,TMODEL_KEY) VALUES (?,?,?)",
                bindingKey, 0, tModelKey);
        return bindingKey;
    }

    private static void authInfo(cgl.fthpis.datatype.AuthInfo authInfo) throws Exception {
        // Fills the XML-bean auth element of the document entry points, unlike token(), which
        // builds the request-object form used by execute().
        authInfo.setPublisherID("uddi_user");
        authInfo.setValue(token("uddi_user").getValue());
    }

    /** Auth info of a request, with a token that this registry issued to the publisher. */
    private static cgl.fthpis.datatype.request.AuthInfo token(String publisherID) throws Exception {
        // Builds a GetAuthToken request with the publisher ID and a fixed credential, runs it
        // through GetAuthTokenFunction and copies the issued token into a request-object AuthInfo.
        GetAuthToken request = GetAuthTokenDocument.Factory.newInstance().addNewGetAuthToken();
        request.setUserID(publisherID);
        request.setCred("changeIt");
        cgl.fthpis.datatype.AuthInfo info = new GetAuthTokenFunction().execute(request);
        cgl.fthpis.datatype.request.AuthInfo auth = new cgl.fthpis.datatype.request.AuthInfo();
        auth.setPublisherID(info.getPublisherID());
        auth.setValue(info.getValue());
        return auth;
    }

    /** Tokens that may change no attribute of uddi_user: another publisher's, and one never issued. */
    private static cgl.fthpis.datatype.request.AuthInfo[] refusedTokens() throws Exception {
        // Publisher ID of xp plus twelve characters of a random key, so each call inserts a new
        // publisher.
        String other = "xp" + key().substring(0, 12);
        // An enabled, non-admin publisher, whose token is valid but belongs to someone other than
        // uddi_user.
        update("INSERT INTO PUBLISHER (PUBLISHER_ID, PUBLISHER_NAME, IS_ADMIN, IS_ENABLED) VALUES (?,?,'false','true')", other, "Other");
        // Starts from a real uddi_user token and swaps its value for a random authToken: string,
        // giving the right publisher with a token never issued.
        cgl.fthpis.datatype.request.AuthInfo unknown = token("uddi_user");
        unknown.setValue("authToken:" + key());
        return new cgl.fthpis.datatype.request.AuthInfo[] { token(other), unknown };
    }

    /** A service of uddi_user. */
    private static String ownService() throws Exception {
        // Saved under a fresh business of uddi_user; the save sets the key read back here.
        BusinessService s = service(business(), "owner");
        saveServices(s);
        return s.getServiceKey();
    }

    private static ServiceAttribute addAttribute(SaveServiceAttribute save, String serviceKey, String name,
                                                 String value, String valueType) {
        // Adds a metadata bag entry; the service key gets the uuid: prefix of the XML form, while
        // callers pass it bare.
        ServiceAttribute att = save.addNewMetadataBag();
        att.setServiceKey("uuid:" + serviceKey);
        att.setName(name);
        att.setValue(value);
        att.setValueType(valueType);
        return att;
    }

    /** Saves a text and a number attribute of the service (finite leases; categories if given). */
    private static String[] saveTwoAttributes(String serviceKey, String categoryName) throws Exception {
        // With a null categoryName, attribute() adds no category and the values x and y are
        // ignored.
        Attribute os = attribute("os", "text", "linux", categoryName, "x");
        os.setLease(lease(DAY));
        os.setServiceKey(serviceKey);
        Attribute cpu = attribute("cpu", "number", "4", categoryName, "y");
        cpu.setLease(lease(DAY));
        cpu.setServiceKey(serviceKey);
        cgl.fthpis.datatype.request.SaveAttribute request = new cgl.fthpis.datatype.request.SaveAttribute();
        request.setAuthInfo(token("uddi_user"));
        request.setAttributeVector(new Vector<Attribute>(Arrays.asList(os, cpu)));
        // execute sets each attribute's key on the objects passed in, which are read back for the
        // caller.
        new SaveAttributeFunction().execute(request, props());
        return new String[] { os.getAttributeKey(), cpu.getAttributeKey() };
    }

    private static ServiceAttribute[] getDetail(String... keys) throws Exception {
        // Builds the detail request with uddi_user's auth and the bare keys, sends it as XML and
        // parses the metadata bag out of the answer.
        GetServiceAttributeDetailDocument doc = GetServiceAttributeDetailDocument.Factory.newInstance();
        authInfo(doc.addNewGetServiceAttributeDetail().addNewAuthInfo());
        for (String k : keys)
            doc.getGetServiceAttributeDetail().addAttributeKey(k);
        String answer = new GetAttributeDetailFunction().get_attributeDetail(doc.xmlText());
        return ServiceAttributeDetailDocument.Factory.parse(answer).getServiceAttributeDetail().getMetadataBagArray();
    }

    private static Attribute attribute(String name, String type, String value, String categoryName, String categoryValue) {
        Attribute att = new Attribute();
        att.setAttributeName(name);
        att.setAttributeValueType(new AttributeValueType(type));
        att.setAttributeValue(value);
        // A null name means no category bag at all, unlike categoryBag(null, ...), which builds a
        // reference whose key name is null.
        if (categoryName != null)
            att.setCategoryBag(categoryBag(categoryName, categoryValue));
        return att;
    }

    private static AttributeBag attributeBag(Attribute... attributes) {
        AttributeBag bag = new AttributeBag();
        // The vector is built from a copy of the arguments, in the order given.
        bag.setAttributeVector(new Vector<Attribute>(Arrays.asList(attributes)));
        return bag;
    }

    /** Keyed references of one test tModel, from name/value pairs. */
    private static CategoryBag categoryBag(String... pairs) {
        CategoryBag bag = new CategoryBag();
        // Reads the arguments two at a time as key name and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < pairs.length; i += 2)
            bag.addKeyedReference(new KeyedReference(CATEGORY_TMODEL, pairs[i], pairs[i + 1]));
        return bag;
    }

    private static Lease lease(long timeoutMillis) {
        Lease lease = new Lease();
        // Finite lease whose timeout is milliseconds as text; the tests expect the expiration that
        // far after the save, for example lease(DAY) gives 86400000.
        lease.setIsInfinite("false");
        lease.setLeaseTimeOut(Long.toString(timeoutMillis));
        return lease;
    }

    private static BusinessService service(String businessKey, String... names) {
        // Every name and the description are in language en.
        BusinessService s = new BusinessService();
        s.setBusinessKey(businessKey);
        for (String n : names)
            s.addName(new Name(n, "en"));
        // names must have at least one entry, as names[0] supplies the description text.
        s.addDescription(new Description("about " + names[0], "en"));
        return s;
    }

    private static ServiceDetail saveServices(BusinessService... services) throws Exception {
        SaveService request = new SaveService();
        request.setServiceVector(new Vector<BusinessService>(Arrays.asList(services)));
        // The properties go with the request so the function reaches the same database; the result
        // is cast to ServiceDetail.
        return (ServiceDetail) new SaveServiceFunction().execute(request, props());
    }

    private static FindService find(String businessKey) {
        FindService request = new FindService();
        // Limits each find to one business, so data of other tests in the database does not show
        // up.
        request.setBusinessKey(businessKey);
        // An empty FindQualifiers, so tests can add qualifiers to it directly or replace it with
        // null.
        request.setFindQualifiers(new FindQualifiers());
        return request;
    }

    /** The keys of the business's services that match every attribute. */
    private static Set<String> findByAttributes(String businessKey, Attribute... attributes) throws Exception {
        // Uses the default qualifiers, so every attribute must match.
        FindService request = find(businessKey);
        request.setAttributeBag(attributeBag(attributes));
        return keysOf(findServices(request));
    }

    private static List<BusinessService> findServices(FindService request) throws Exception {
        ServiceList list = (ServiceList) new FindServiceFunction().execute(request);
        List<BusinessService> services = new ArrayList<BusinessService>();
        // Each ServiceInfo must wrap exactly one full BusinessService with the same key; this is
        // how found services come back whole.
        for (Object info : list.getServiceInfos().getServiceInfoVector()) {
            assertEquals(1, ((ServiceInfo) info).getBusinessServiceVector().size());
            BusinessService s = (BusinessService) ((ServiceInfo) info).getBusinessServiceVector().get(0);
            assertEquals(((ServiceInfo) info).getServiceKey(), s.getServiceKey());
            services.add(s);
        }
        return services;
    }

    private static List<String> keysOfList(List<BusinessService> services) {
        // Keeps result order, which the by-name check uses to index the list.
        List<String> keys = new ArrayList<String>();
        for (BusinessService s : services)
            keys.add(s.getServiceKey());
        return keys;
    }

    private static Set<String> keysOf(List<BusinessService> services) {
        // The size check fails the test if any service is returned twice.
        Set<String> keys = new HashSet<String>(keysOfList(services));
        assertEquals(services.size(), keys.size());
        return keys;
    }
}
