/*
 * Runs each WS-Context registry job end to end against a live database: auth tokens, publishers,
 * contexts and sessions are saved, read and deleted through the function classes, and the store's
 * finds are run directly. Each test builds fresh keys and names with random suffixes, calls the
 * job, then reads the tables back with plain JDBC to check what was written or left alone. Helpers
 * build both the XMLBeans documents and the request objects; `props` points every function and
 * every direct connection at the same WS-Context database URL. Tokens come from `get_authToken`,
 * so most tests need the token job to work first.
 */
package cgl.fthpis.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datastore.jdbc.FindServiceByContextBagQuery;
import cgl.fthpis.datastore.jdbc.FindServiceBySessionKeyBagQuery;
import cgl.fthpis.datastore.jdbc.FindSessionByContextBagQuery;
import cgl.fthpis.datastore.jdbc.FindSessionByServiceKeyBagQuery;
import cgl.fthpis.datastore.jdbc.FindSessionByServiceKeyQuery;
import cgl.fthpis.datatype.Attribute;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.AuthInfoDocument;
import cgl.fthpis.datatype.ContextDetail;
import cgl.fthpis.datatype.ContextDetailDocument;
import cgl.fthpis.datatype.DeleteContextDocument;
import cgl.fthpis.datatype.DispositionReportDocument;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.GetContextDetailDocument;
import cgl.fthpis.datatype.GetPublisherDetailDocument;
import cgl.fthpis.datatype.Publisher;
import cgl.fthpis.datatype.PublisherDetail;
import cgl.fthpis.datatype.SaveContextDocument;
import cgl.fthpis.datatype.SavePublisherDocument;
import cgl.fthpis.datatype.SessionKey;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.attribute.AttributeFindQualifier;
import cgl.fthpis.datatype.attribute.AttributeValueType;
import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.request.GetSessionDetail;
import cgl.fthpis.datatype.request.SaveSession;
import cgl.fthpis.datatype.response.SessionDetail;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.fthpis.datatype.session.SessionEntity;
import cgl.util.BootStrap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.juddi.datatype.Description;
import org.apache.juddi.datatype.Name;
import org.apache.juddi.datatype.ServiceKey;
import org.apache.juddi.datatype.request.FindQualifier;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UnknownUserException;
import org.apache.juddi.error.UnsupportedException;
import org.junit.Test;

/**
 * The WS-Context jobs, each run through the function (or, for the finds, the store)
 * against the database that properties.properties names.
 */
public class WSContextJobsTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal keeps products such as 100 * DAY in
     * long arithmetic: 8,640,000,000 ms would not fit in an int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    // Get an auth token
    @Test
    public void getAuthTokenStoresATokenForEachStoredPublisherAndNoneForAnUnknownUser() throws Exception {
        // One publisher without and one with the admin flag, both inserted straight into
        // PUBLISHER, so the token job is checked for either kind.
        for (String id : new String[] { newPublisher("Ann", false), newPublisher("Bob", true) }) {
            // The job answers with an AuthInfo XML document, so the reply is parsed before its
            // token value and publisher ID can be read.
            AuthInfo info = AuthInfoDocument.Factory.parse(
                    new GetAuthTokenFunction().get_authToken(authTokenXml(id))).getAuthInfo();
            assertEquals(id, info.getPublisherID());
            // The token row must name the publisher and hold state 1, read back as one "id|state"
            // string by `rows`.
            assertEquals(Arrays.asList(id + "|1"), rows(
                    "SELECT PUBLISHER_ID, TOKEN_STATE FROM AUTH_TOKEN WHERE AUTH_TOKEN=?", info.getValue()));
        }
        // A random ID that no insert ever used, so the registry cannot know it.
        String unknown = fresh("nobody");
        try {
            new GetAuthTokenFunction().get_authToken(authTokenXml(unknown));
            fail("unknown user accepted");
        } catch (UnknownUserException expected) {
        }
        // A refused request must not leave a token row behind for that ID.
        assertEquals(0, rows("SELECT AUTH_TOKEN FROM AUTH_TOKEN WHERE PUBLISHER_ID=?", unknown).size());
    }

    // Save publishers
    @Test
    public void savePublisherStoresEachPublisherWithAValidTokenAndRefusesAnExpiredOrUnknownOne() throws Exception {
        // Only an administrator's token is used for the first save, since the request also creates
        // a publisher other than the caller.
        AuthInfo auth = token(newPublisher("Admin", true));
        String a = fresh("wa"), b = fresh("wb");
        // Two publishers in one request come back in the order they were sent, which the next two
        // asserts rely on.
        PublisherDetail detail = new SavePublisherFunction().execute(
                savePublisher(auth, publisher(a, "Alice", true), publisher(b, "Bert", false)), props());
        assertEquals(a, detail.getPublisherEntityArray(0).getPublisherID());
        assertEquals(b, detail.getPublisherEntityArray(1).getPublisherID());
        // IS_ADMIN is read back as the text the store wrote, here "true".
        assertEquals(Arrays.asList("Alice|true"), rows("SELECT PUBLISHER_NAME, IS_ADMIN FROM PUBLISHER WHERE PUBLISHER_ID=?", a));
        assertEquals(Arrays.asList("Bert|false"), rows("SELECT PUBLISHER_NAME, IS_ADMIN FROM PUBLISHER WHERE PUBLISHER_ID=?", b));

        // Moves the token's last use two hours back. The test expects the save below to refuse it,
        // so the token timeout the function applies must be shorter than that.
        update("UPDATE AUTH_TOKEN SET LAST_USED = NOW() - INTERVAL 2 HOUR WHERE AUTH_TOKEN=?", auth.getValue());
        // A copy, so that changing its value leaves the aged token `auth` as it was for the first
        // pass of the loop.
        AuthInfo unknown = (AuthInfo) auth.copy();
        unknown.setValue("authToken:" + UUID.randomUUID());
        // Each refused token tries to create a new publisher under its own fresh ID, so the
        // absence check after it tests only that attempt.
        for (AuthInfo refused : new AuthInfo[] { auth, unknown }) {
            String c = fresh("wc");
            try {
                new SavePublisherFunction().execute(savePublisher(refused, publisher(c, "Carl", false)), props());
                fail("token accepted: " + refused.getValue());
            } catch (RegistryException expected) {
            }
            assertEquals(0, rows("SELECT PUBLISHER_ID FROM PUBLISHER WHERE PUBLISHER_ID=?", c).size());
        }
    }

    @Test
    public void savePublisherLetsANonAdministratorSaveOnlyItselfWithoutTheAdminFlag() throws Exception {
        // Two ordinary publishers: one acts, the other is the one it must not touch.
        String self = newPublisher("Fred", false), other = newPublisher("Gina", false);
        AuthInfo auth = token(self);
        // A non-administrator may rename itself as long as the admin flag stays false.
        new SavePublisherFunction().execute(savePublisher(auth, publisher(self, "Fred Renamed", false)), props());
        assertEquals(Arrays.asList("Fred Renamed|false"), rows("SELECT PUBLISHER_NAME, IS_ADMIN FROM PUBLISHER WHERE PUBLISHER_ID=?", self));

        String added = fresh("wd");
        // Three refused saves, each sent in its own request: another publisher, a new publisher,
        // and the caller giving itself the admin flag. Separate requests keep one refusal from
        // hiding another.
        Publisher[][] refused = { { publisher(other, "Gina Renamed", true) }, { publisher(added, "Dan", false) },
                { publisher(self, "Fred Admin", true) } };
        for (Publisher[] publishers : refused) {
            try {
                new SavePublisherFunction().execute(savePublisher(auth, publishers), props());
                fail("saved by a non-administrator: " + publishers[0].getName());
            } catch (RegistryException expected) {
            }
        }
        // All three refusals must leave the rows as they were, and the new ID must not exist.
        assertEquals(Arrays.asList("Gina|false"), rows("SELECT PUBLISHER_NAME, IS_ADMIN FROM PUBLISHER WHERE PUBLISHER_ID=?", other));
        assertEquals(0, rows("SELECT PUBLISHER_ID FROM PUBLISHER WHERE PUBLISHER_ID=?", added).size());
        assertEquals(Arrays.asList("Fred Renamed|false"), rows("SELECT PUBLISHER_NAME, IS_ADMIN FROM PUBLISHER WHERE PUBLISHER_ID=?", self));
    }

    // Get publisher detail
    @Test
    public void getPublisherDetailReturnsTheStoredPublishersAndRefusesAnUnknownID() throws Exception {
        String a = newPublisher("Dora", true), b = newPublisher("Emil", false);
        // Looks publishers up by ID with no token set beyond an empty AuthInfo element.
        PublisherDetail detail = new GetPublisherDetailFunction().execute(getPublisherDetail(a, b));
        assertEquals(2, detail.sizeOfPublisherEntityArray());
        Publisher pa = detail.getPublisherEntityArray(0), pb = detail.getPublisherEntityArray(1);
        // Each entity is joined as "id|name|isAdmin" so one assert checks all three fields in
        // request order.
        assertEquals(a + "|Dora|true", pa.getPublisherID() + "|" + pa.getName() + "|" + pa.getIsAdmin());
        assertEquals(b + "|Emil|false", pb.getPublisherID() + "|" + pb.getName() + "|" + pb.getIsAdmin());
        try {
            // A known ID next to an unknown one makes the whole request fail, not just the unknown
            // entry.
            new GetPublisherDetailFunction().execute(getPublisherDetail(a, fresh("nobody")));
            fail("unknown publisher ID accepted");
        } catch (UnknownUserException expected) {
        }
    }

    // Save contexts
    @Test
    public void saveContextStoresEachContextWithItsLinksAndLease() throws Exception {
        // Fresh session and service keys; `context` prefixes them with "uuid:" in the request,
        // while the tables are queried below without that prefix.
        String session = fresh("ses"), service1 = fresh("svc"), service2 = fresh("svc");
        // The first context has an XML value, version 3 and an infinite lease; the second has
        // plain text, version 7 and a ten-day lease.
        ContextDetail detail = ContextDetailDocument.Factory.parse(new SaveContextFunction().save_context(saveContextXml(
                context(session, service1, "ctx-one", "<v>1</v>", "3", true),
                context(session, service2, "ctx-two", "second", "7", false)))).getContextDetail();
        assertEquals(2, detail.sizeOfContextBagArray());
        // `key` strips "uuid:", and the two saved contexts must get distinct keys.
        String k1 = key(detail.getContextBagArray(0)), k2 = key(detail.getContextBagArray(1));
        assertFalse(k1.equals(k2));
        // The XML value is stored as the same text it was sent as, markup included.
        assertEquals(Arrays.asList("<v>1</v>|3"), rows("SELECT CONTEXTVALUEXML, CONTEXTVERSION FROM CONTEXT_ENTITY WHERE CONTEXT_KEY=?", k1));
        assertEquals(Arrays.asList("second|7"), rows("SELECT CONTEXTVALUEXML, CONTEXTVERSION FROM CONTEXT_ENTITY WHERE CONTEXT_KEY=?", k2));
        assertEquals(Arrays.asList("ctx-one"), rows("SELECT NAME FROM CONTEXT_NAME WHERE CONTEXT_KEY=?", k1));
        assertEquals(Arrays.asList("ctx-two"), rows("SELECT NAME FROM CONTEXT_NAME WHERE CONTEXT_KEY=?", k2));
        // Both contexts link to the one session; compared as sets because the row order is not
        // fixed.
        assertEquals(set(k1, k2), new HashSet<>(rows("SELECT CONTEXT_KEY FROM SESSION_CONTEXT WHERE SESSION_KEY=?", session)));
        assertEquals(Arrays.asList(k1), rows("SELECT CONTEXT_KEY FROM SERVICE_CONTEXT WHERE SERVICE_KEY=?", service1));
        assertEquals(Arrays.asList(k2), rows("SELECT CONTEXT_KEY FROM SERVICE_CONTEXT WHERE SERVICE_KEY=?", service2));
        // An infinite lease has no expiration date: the SQL NULL reaches the StringBuilder as the
        // text "null".
        assertEquals(Arrays.asList("true|null"), rows("SELECT ISINFINITE, LEASEEXPIRATIONDATE FROM LEASE WHERE OBJECT_KEY=?", k1));
        // The ten-day lease is compared by calendar day only. java.sql.Date prints yyyy-mm-dd, the
        // same form DATE() returns.
        assertEquals(Arrays.asList("false|" + new java.sql.Date(System.currentTimeMillis() + 10 * DAY)),
                rows("SELECT ISINFINITE, DATE(LEASEEXPIRATIONDATE) FROM LEASE WHERE OBJECT_KEY=?", k2));
    }

    @Test
    public void saveContextRefusesARequestTheStoreCannotHoldAndStoresNoneOfIt() throws Exception {
        String session = fresh("ses"), service = fresh("svc");
        // A 300-character context name that the test expects the store to refuse.
        char[] longName = new char[300];
        Arrays.fill(longName, 'n');
        try {
            // The valid context comes first, so the check below shows that nothing of the request
            // stays stored, not only the bad entry.
            new SaveContextFunction().save_context(saveContextXml(context(session, service, "short", "v1", "1", true),
                    context(session, service, new String(longName), "v2", "1", true)));
            fail("context name longer than the store holds accepted");
        } catch (RegistryException expected) {
        }
        // No SESSION_CONTEXT row for the session means the first, valid context was not kept
        // either.
        assertEquals(0, rows("SELECT CONTEXT_KEY FROM SESSION_CONTEXT WHERE SESSION_KEY=?", session).size());
    }

    @Test
    public void saveContextStoresTheTokensPublisherAndReplacesAContextOnlyWithItsToken() throws Exception {
        String owner = newPublisher("Hana", false);
        // The token is issued to `owner`, but its publisher ID is then overwritten with
        // "uddi_user". The CONTEXT_PUBLISHER row checked below must still name `owner`, so the
        // stored owner follows the token value, not that field.
        AuthInfo auth = token(owner);
        auth.setPublisherID("uddi_user");
        // The XML is built with the "uddi_user" token by `saveContextXml` and then given the
        // owner's altered token instead.
        SaveContextDocument doc = SaveContextDocument.Factory.parse(saveContextXml(context(fresh("ses"), fresh("svc"), "owned", "v1", "1", true)));
        doc.getSaveContext().setAuthInfo(auth);
        String k = key(ContextDetailDocument.Factory.parse(new SaveContextFunction().save_context(doc.xmlText()))
                .getContextDetail().getContextBagArray(0));
        assertEquals(Arrays.asList(owner), rows("SELECT PUBLISHER_ID FROM CONTEXT_PUBLISHER WHERE CONTEXT_KEY=?", k));

        // The replacement is a request-side context carrying the saved key, so the save targets
        // the existing row.
        cgl.fthpis.datatype.attribute.Attribute replacement = sessionContext("replaced", "v2", 10);
        replacement.setAttributeKey(k);
        cgl.fthpis.datatype.request.SaveContext request = new cgl.fthpis.datatype.request.SaveContext();
        request.setContextVector(new Vector<>(Arrays.asList(replacement)));
        // A token the registry never issued and a real token of another publisher must both be
        // refused, and the stored value and version must stay "v1|1" after each.
        for (cgl.fthpis.datatype.request.AuthInfo other : new cgl.fthpis.datatype.request.AuthInfo[] {
                unknownToken(), requestToken("uddi_user") }) {
            request.setAuthInfo(other);
            try {
                new SaveContextFunction().execute(request, props());
                fail("replaced with the token " + other.getValue());
            } catch (RegistryException expected) {
            }
            assertEquals(Arrays.asList("v1|1"), rows("SELECT CONTEXTVALUEXML, CONTEXTVERSION FROM CONTEXT_ENTITY WHERE CONTEXT_KEY=?", k));
        }
        // Only the owner's own token may replace the context.
        request.setAuthInfo(requestToken(owner));
        new SaveContextFunction().execute(request, props());
        // The value changes to v2, and the version reads 1 because `sessionContext` sets version 1
        // on the replacement.
        assertEquals(Arrays.asList("v2|1"), rows("SELECT CONTEXTVALUEXML, CONTEXTVERSION FROM CONTEXT_ENTITY WHERE CONTEXT_KEY=?", k));
    }

    // Get context detail
    @Test
    public void getContextDetailReturnsTheStoredContextsAndRefusesAnUnknownKey() throws Exception {
        String session = fresh("ses"), service = fresh("svc");
        // Two contexts sharing one session and one service; their keys come back without "uuid:".
        String[] keys = saveContexts(context(session, service, "get-one", "v1", "1", true),
                context(session, service, "get-two", "v2", "2", false));
        ContextDetail detail = ContextDetailDocument.Factory.parse(
                new GetContextDetailFunction().get_contextDetail(keysXml(false, keys))).getContextDetail();
        assertEquals(2, detail.sizeOfContextBagArray());
        for (int i = 0; i < 2; i++) {
            Attribute c = detail.getContextBagArray(i);
            // The read job returns keys with the "uuid:" prefix again, in request order.
            assertEquals("uuid:" + keys[i], c.getAttributeKey());
            // Name, value and the prefixed session and service keys are compared as one list per
            // context.
            assertEquals(Arrays.asList("get-" + (i == 0 ? "one" : "two"), "v" + (i + 1), "uuid:" + session, "uuid:" + service),
                    Arrays.asList(c.getName(), c.getValue(), c.getSessionKey(), c.getServiceKey()));
        }
        try {
            // One valid key with one unknown key makes the whole lookup fail.
            new GetContextDetailFunction().get_contextDetail(keysXml(false, keys[0], fresh("nokey")));
            fail("unknown context key accepted");
        } catch (InvalidKeyPassedException expected) {
        }
    }

    // Delete contexts
    @Test
    public void deleteContextRemovesTheContextsWithTheirNamesLinksAndLeases() throws Exception {
        String session = fresh("ses"), service = fresh("svc");
        // Both contexts are saved with the "uddi_user" token that `keysXml` also uses for the
        // delete.
        String[] keys = saveContexts(context(session, service, "del-one", "v1", "1", true),
                context(session, service, "del-two", "v2", "2", false));
        String report = new DeleteContextFunction().delete_context(keysXml(true, keys));
        // A successful delete answers with a disposition report, not with the deleted contexts.
        assertNotNull(DispositionReportDocument.Factory.parse(report).getDispositionReport());
        // None of the four tables that hold a context's data may keep a row for either key.
        for (String table : new String[] { "CONTEXT_ENTITY", "CONTEXT_NAME", "SESSION_CONTEXT", "SERVICE_CONTEXT" })
            assertEquals(table, 0, rows("SELECT CONTEXT_KEY FROM " + table + " WHERE CONTEXT_KEY IN (?,?)", keys[0], keys[1]).size());
        // The leases of the deleted contexts go too.
        assertEquals(0, rows("SELECT OBJECT_KEY FROM LEASE WHERE OBJECT_KEY IN (?,?)", keys[0], keys[1]).size());
    }

    @Test
    public void deleteContextRefusesAnEmptyKeyAndKeepsTheContexts() throws Exception {
        // A single saved context to be kept.
        String[] keys = saveContexts(context(fresh("ses"), fresh("svc"), "kept", "v1", "1", true));
        try {
            // An empty key beside a valid one refuses the whole request.
            new DeleteContextFunction().delete_context(keysXml(true, keys[0], ""));
            fail("empty context key accepted");
        } catch (InvalidKeyPassedException expected) {
        }
        // The valid context survives because the refusal comes before anything is removed.
        assertEquals(1, rows("SELECT CONTEXT_KEY FROM CONTEXT_ENTITY WHERE CONTEXT_KEY=?", keys[0]).size());
    }

    @Test
    public void deleteContextRefusesAnUnknownTokenAndAnotherPublishersToken() throws Exception {
        // Saved with the "uddi_user" token, so any other publisher's token counts as a foreign
        // one.
        String[] keys = saveContexts(context(fresh("ses"), fresh("svc"), "kept", "v1", "1", true));
        cgl.fthpis.datatype.request.DeleteContext request = new cgl.fthpis.datatype.request.DeleteContext();
        request.setContextKeyVector(new Vector<>(Arrays.asList(keys[0])));
        // A token that was never issued, and a real token of a newly created publisher that does
        // not own the context.
        for (cgl.fthpis.datatype.request.AuthInfo other : new cgl.fthpis.datatype.request.AuthInfo[] {
                unknownToken(), requestToken(newPublisher("Jo", false)) }) {
            request.setAuthInfo(other);
            try {
                new DeleteContextFunction().execute(request, props());
                fail("deleted with the token " + other.getValue());
            } catch (RegistryException expected) {
            }
            // After each refusal the context row must still be there.
            assertEquals(1, rows("SELECT CONTEXT_KEY FROM CONTEXT_ENTITY WHERE CONTEXT_KEY=?", keys[0]).size());
        }
    }

    // Save sessions
    @Test
    public void saveSessionStoresEachSessionWithItsPartsAndRefusesAnUploadRegister() throws Exception {
        // Two fresh base names; `session` derives every name, description and context value of a
        // session from its base name.
        String[] names = { fresh("s7"), fresh("s7") };
        // The function returns a plain Object, so the result is cast to SessionDetail.
        SessionDetail detail = (SessionDetail) new SaveSessionFunction().execute(
                saveSession(session(names[0], 10), session(names[1], 20)), props());
        assertEquals(2, detail.getSessionEntityVector().size());
        for (int i = 0; i < 2; i++) {
            // The returned entities follow request order, so entity i belongs to `names[i]`.
            SessionEntity s = (SessionEntity) detail.getSessionEntityVector().elementAt(i);
            String key = s.getSessionKey();
            assertNotNull(key);
            assertEquals(1, rows("SELECT SESSION_KEY FROM SESSION_ENTITY WHERE SESSION_KEY=?", key).size());
            String n = names[i];
            // Ordering by SESSION_NAME_ID gives the names back in insertion order, "-first" before
            // "-second".
            assertEquals(Arrays.asList("en|" + n + "-first", "en|" + n + "-second"),
                    rows("SELECT LANG_CODE, NAME FROM SESSION_NAME WHERE SESSION_KEY=? ORDER BY SESSION_NAME_ID", key));
            assertEquals(Arrays.asList("en|" + n + " description"), rows("SELECT LANG_CODE, DESCR FROM SESSION_DESCR WHERE SESSION_KEY=?", key));
            // The context keys in the returned entity must match the SESSION_CONTEXT links
            // exactly.
            assertEquals(set(contextKeys(s.getContextBag().getAttributeVector())),
                    new HashSet<>(rows("SELECT CONTEXT_KEY FROM SESSION_CONTEXT WHERE SESSION_KEY=?", key)));
            assertEquals(set(serviceKeys(s)), new HashSet<>(rows("SELECT SERVICE_KEY FROM SESSION_SERVICE WHERE SESSION_KEY=?", key)));
            // Both services of the session are stored and given keys.
            assertEquals(2, serviceKeys(s).length);
            // The lease expires on the day that is now plus the session's 10 or 20 days.
            assertEquals(Arrays.asList("false|" + new java.sql.Date(System.currentTimeMillis() + (i == 0 ? 10 : 20) * DAY)),
                    rows("SELECT ISINFINITE, DATE(LEASEEXPIRATIONDATE) FROM LEASE WHERE OBJECT_KEY=?", key));
        }

        String refused = fresh("s7");
        SaveSession upload = saveSession(session(refused, 10));
        // A request carrying an upload register is refused as unsupported.
        upload.setUploadRegisterVector(new Vector<>(Arrays.asList("http://example.org/register")));
        try {
            new SaveSessionFunction().execute(upload, props());
            fail("upload register accepted");
        } catch (UnsupportedException expected) {
        }
        // No name row for the refused session means it was not stored at all.
        assertEquals(0, rows("SELECT SESSION_KEY FROM SESSION_NAME WHERE NAME=?", refused + "-first").size());
    }

    @Test
    public void saveSessionKeepsLeaseAndServicesBesideAnEmptyContextBagAndResavingDropsTheOldServicesWhole() throws Exception {
        // A session whose context bag is present but empty.
        SessionEntity s = session(fresh("s7"), 10);
        s.setContextBag(new AttributeBag());
        SessionEntity saved = saveSessions(s)[0];
        String key = saved.getSessionKey();
        // The empty bag must not stop the lease row from being written.
        assertEquals(1, rows("SELECT OBJECT_KEY FROM LEASE WHERE OBJECT_KEY=?", key).size());
        String[] services = serviceKeys(saved);
        assertEquals(2, services.length);
        assertEquals(set(services), new HashSet<>(rows("SELECT SERVICE_KEY FROM SESSION_SERVICE WHERE SESSION_KEY=?", key)));
        // The key of the dynamic context carried by the first service.
        String dynamic = contextKeys(((BusinessService) saved.getSessionServices().getBusinessServiceVector().elementAt(0))
                .getDynamicContextBag().getAttributeVector())[0];
        // The first service links exactly one context, its dynamic one.
        assertEquals(1, rows("SELECT CONTEXT_KEY FROM SERVICE_CONTEXT WHERE SERVICE_KEY=?", services[0]).size());

        // saving it again under its key replaces it: its old services go with their contexts and leases
        SessionEntity again = session(fresh("s7"), 20);
        // Same key with new content, so this save replaces the stored session.
        again.setSessionKey(key);
        saveSessions(again);
        // The old service keys must be gone from SESSION_SERVICE.
        assertEquals(0, rows("SELECT SERVICE_KEY FROM SESSION_SERVICE WHERE SERVICE_KEY IN (?,?)", services[0], services[1]).size());
        assertEquals(0, rows("SELECT CONTEXT_KEY FROM SERVICE_CONTEXT WHERE SERVICE_KEY=?", services[0]).size());
        // The old dynamic context's entity and name rows are removed along with its service.
        for (String table : new String[] { "CONTEXT_ENTITY", "CONTEXT_NAME" })
            assertEquals(table, 0, rows("SELECT CONTEXT_KEY FROM " + table + " WHERE CONTEXT_KEY=?", dynamic).size());
        // Its lease goes as well.
        assertEquals(0, rows("SELECT OBJECT_KEY FROM LEASE WHERE OBJECT_KEY=?", dynamic).size());
    }

    @Test
    public void saveSessionStoresTheTokensPublisherAndReplacesASessionOnlyWithItsToken() throws Exception {
        // A base name so the old and new names can be told apart.
        String n = fresh("s7");
        String key = saveSessions(session(n, 10))[0].getSessionKey();
        // Saved with the "uddi_user" token, so that is the publisher stored on the session row.
        assertEquals(Arrays.asList("uddi_user"), rows("SELECT PUBLISHER_ID FROM SESSION_ENTITY WHERE SESSION_KEY=?", key));

        SessionEntity replacement = session(n + "-new", 10);
        replacement.setSessionKey(key);
        SaveSession request = saveSession(replacement);
        // Another publisher's real token and an unknown token must both fail to replace the
        // session.
        for (cgl.fthpis.datatype.request.AuthInfo auth : new cgl.fthpis.datatype.request.AuthInfo[] {
                requestToken(newPublisher("Ida", false)), unknownToken() }) {
            request.setAuthInfo(auth);
            try {
                new SaveSessionFunction().execute(request, props());
                fail("replaced with the token " + auth.getValue());
            } catch (RegistryException expected) {
            }
            // After each refusal the old names are still the stored ones.
            assertEquals(Arrays.asList(n + "-first", n + "-second"),
                    rows("SELECT NAME FROM SESSION_NAME WHERE SESSION_KEY=? ORDER BY SESSION_NAME_ID", key));
        }
        // The token of the publisher that saved the session is accepted.
        request.setAuthInfo(requestToken("uddi_user"));
        new SaveSessionFunction().execute(request, props());
        // The names are now those of the replacement, "-new-first" and "-new-second".
        assertEquals(Arrays.asList(n + "-new-first", n + "-new-second"),
                rows("SELECT NAME FROM SESSION_NAME WHERE SESSION_KEY=? ORDER BY SESSION_NAME_ID", key));
    }

    // Get session detail
    @Test
    public void getSessionDetailReturnsTheStoredSessionsAndRefusesAnInvalidKey() throws Exception {
        // Fresh "s8" names so these sessions are distinct from any other test's.
        String[] names = { fresh("s8"), fresh("s8") };
        SessionEntity[] saved = saveSessions(session(names[0], 10), session(names[1], 20));
        GetSessionDetail request = new GetSessionDetail();
        // Looks up both saved sessions by key, in that order.
        request.setSessionKeyVector(new Vector<>(Arrays.asList(saved[0].getSessionKey(), saved[1].getSessionKey())));
        // The function returns a plain Object, cast here to SessionDetail.
        SessionDetail detail = (SessionDetail) new GetSessionDetailFunction().execute(request);
        assertEquals(2, detail.getSessionEntityVector().size());
        for (int i = 0; i < 2; i++) {
            SessionEntity s = (SessionEntity) detail.getSessionEntityVector().elementAt(i);
            String n = names[i];
            assertEquals(saved[i].getSessionKey(), s.getSessionKey());
            // `values` turns the jUDDI Name objects into their texts for a list compare.
            assertEquals(Arrays.asList(n + "-first", n + "-second"), values(s.getNameVector()));
            assertEquals(Arrays.asList(n + " description"), values(s.getDescriptionVector()));
            // The returned context keys must be those the save returned for the same session.
            assertEquals(set(contextKeys(saved[i].getContextBag().getAttributeVector())),
                    set(contextKeys(s.getContextBag().getAttributeVector())));
            // The context values are collected as a set because the order of the bag is not
            // asserted.
            Set<String> contextValues = new HashSet<>();
            for (Object c : s.getContextBag().getAttributeVector())
                contextValues.add(((cgl.fthpis.datatype.attribute.Attribute) c).getAttributeValue());
            assertEquals(set(n + "-value-1", n + "-value-2"), contextValues);
            assertEquals(set(serviceKeys(saved[i])), set(serviceKeys(s)));
            // The lease is finite; the getter is called by its name as declared.
            assertEquals("false", s.getLease().getIsInfinte());
            // The expiration date text must start with yyyy-mm-dd of now plus 10 or 20 days.
            assertTrue(s.getLease().getLeaseExpirationDate().getLeaseExpirationDate().startsWith(
                    new java.sql.Date(System.currentTimeMillis() + (i == 0 ? 10 : 20) * DAY).toString()));
        }
        // A valid key with a random one refuses the whole lookup.
        request.setSessionKeyVector(new Vector<>(Arrays.asList(saved[0].getSessionKey(), fresh("nokey"))));
        try {
            new GetSessionDetailFunction().execute(request);
            fail("invalid session key accepted");
        } catch (InvalidKeyPassedException expected) {
        }
    }

    // Find through the WS-Context store
    @Test
    public void findThroughTheStoreReturnsTheMatchingKeys() throws Exception {
        // A random tag keeps these names, and so the name searches below, apart from other tests'
        // data.
        String tag = fresh("f");
        // Session a's leases run 10 days and session b's run 100 days, so a 50-day limit separates
        // them.
        SessionEntity[] s = saveSessions(session(tag + "a", 10), session(tag + "b", 100));
        String s1 = s[0].getSessionKey(), s2 = s[1].getSessionKey();
        String[] svc1 = serviceKeys(s[0]), svc2 = serviceKeys(s[1]);
        String[] ctx1 = contextKeys(s[0].getContextBag().getAttributeVector());
        Lease after50Days = new Lease();
        // The expiration date is given in milliseconds, as text.
        after50Days.setLeaseExpirationDate(Long.toString(System.currentTimeMillis() + 50 * DAY));

        // The store is fetched and connected directly; the finally block releases it even when an
        // assert fails.
        FTHPISDataStore store = WSContextDataStoreFactory.getDataStore();
        store.setConnection(props());
        try {
            // several service keys narrow in turn: only sessions holding every one of them are left
            assertEquals(Arrays.asList(s1), store.findSession(serviceKeyVector(svc1), null, null, null, null));
            // No session holds a service of both a and b, so the result is empty.
            assertEquals(Arrays.asList(), store.findSession(serviceKeyVector(svc1[0], svc2[0]), null, null, null, null));
            // The names given are only the starts of the stored names "…a-first" and "…b-second".
            // Both sessions are found, so the name search matches leading text and returns
            // sessions matching either name.
            assertEquals(set(s1, s2), set(store.findSession(null, new Vector<>(Arrays.asList(tag + "a-f", tag + "b-s")), null, null, null)));
            // With a 50-day limit, session b (100 days) is found and session a (10 days) is not.
            List found = store.findSession(null, null, null, after50Days, null);
            assertTrue(found.contains(s2));
            assertFalse(found.contains(s1));

            // By session key only the two session contexts come back, not the dynamic context of
            // its service.
            assertEquals(set(ctx1), set(store.findContext(s1, null, null, null, null)));
            String dynamic = contextKeys(((BusinessService) s[0].getSessionServices().getBusinessServiceVector().elementAt(0))
                    .getDynamicContextBag().getAttributeVector())[0];
            // By service key only that service's dynamic context comes back.
            assertEquals(Arrays.asList(dynamic), store.findContext(null, svc1[0], null, null, null));
            // Full context names find exactly session a's two contexts.
            assertEquals(set(ctx1), set(store.findContext(null, null, new Vector<>(Arrays.asList(tag + "a-ctx-1", tag + "a-ctx-2")), null, null)));
            found = store.findContext(null, null, null, after50Days, null);
            // Session b's 100-day contexts pass the 50-day limit, and session a's 10-day ones do
            // not.
            assertTrue(found.containsAll(Arrays.asList(contextKeys(s[1].getContextBag().getAttributeVector()))));
            assertFalse(found.contains(ctx1[0]));

            // The find takes SessionKey wrappers, not plain strings.
            Vector sessionKeys = new Vector<>(Arrays.asList(new SessionKey(s1)));
            assertEquals(set(svc1), set(store.findSessionService(sessionKeys, null, null, null)));
            // several session keys narrow in turn: only services of every one of them are left
            sessionKeys.add(new SessionKey(s2));
            // Sessions a and b share no service, so the result is empty.
            assertEquals(Arrays.asList(), store.findSessionService(sessionKeys, null, null, null));
        } finally {
            store.release();
        }
    }

    @Test
    public void findByContextBagMatchesNameAndValueAndKeepsOrInsideTheJoins() throws Exception {
        String tag = fresh("g");
        SessionEntity a = session(tag + "a", 10), b = session(tag + "b", 10);
        // A numeric context with the same name on both sessions, 6 on a and 8 on b, for the
        // comparison qualifiers below.
        a.addContext(sessionContext(tag + "cpu", "6", 10));
        b.addContext(sessionContext(tag + "cpu", "8", 10));
        SessionEntity[] s = saveSessions(a, b);
        String s1 = s[0].getSessionKey(), s2 = s[1].getSessionKey();
        String[] svc1 = serviceKeys(s[0]), svc2 = serviceKeys(s[1]);
        // The "orAllKeys" qualifier, passed only where the test wants either attribute to match.
        FindQualifiers or = new FindQualifiers();
        or.addFindQualifier(new FindQualifier("orAllKeys"));

        FTHPISDataStore store = WSContextDataStoreFactory.getDataStore();
        store.setConnection(props());
        try {
            // name and value must both match; null qualifiers search as without orAllKeys
            assertEquals(Arrays.asList(s1), store.findSession(null, null,
                    contextBag(searchContext(tag + "a-ctx-1", "text", tag + "a-value-1", null)), null, null));
            // Session a's context name with session b's value matches nothing.
            assertEquals(Arrays.asList(), store.findSession(null, null,
                    contextBag(searchContext(tag + "a-ctx-1", "text", tag + "b-value-1", null)), null, null));
            // "equalTo" 6 finds only a, whose value is 6.
            assertEquals(Arrays.asList(s1), store.findSession(null, null, contextBag(searchContext(tag + "cpu", "number", "6", "equalTo")), null, null));
            // "greaterThan" 6 finds only b, whose value is 8.
            assertEquals(Arrays.asList(s2), store.findSession(null, null, contextBag(searchContext(tag + "cpu", "number", "6", "greaterThan")), null, null));
            // orAllKeys: either attribute matches, still only among the sessions of the given service
            AttributeBag either = contextBag(searchContext(tag + "a-ctx-1", "text", tag + "a-value-1", null),
                    searchContext(tag + "cpu", "number", "8", null));
            // With orAllKeys, either attribute matching is enough, so both sessions are found.
            assertEquals(set(s1, s2), set(store.findSession(null, null, either, null, or)));
            // The service key still narrows the or-search to b.
            assertEquals(Arrays.asList(s2), store.findSession(serviceKeyVector(svc2[0]), null, either, null, or));

            // A null value matches by name alone; with orAllKeys each first service is found by
            // its own dynamic context.
            assertEquals(set(svc1[0], svc2[0]), set(store.findSessionService(null, null,
                    contextBag(searchContext(tag + "a-dyn", "text", null, null), searchContext(tag + "b-dyn", "text", null, null)), or)));
            // Without qualifiers one name finds only its own service.
            assertEquals(Arrays.asList(svc1[0]), store.findSessionService(null, null, contextBag(searchContext(tag + "a-dyn", "text", null, null)), null));
        } finally {
            store.release();
        }
    }

    @Test
    public void findPassesDatabaseErrorsAndUnreadableLeaseDatesToTheCaller() throws Exception {
        String tag = fresh("h");
        // One session whose keys feed the queries on a closed connection below.
        SessionEntity[] s = saveSessions(session(tag + "a", 10));
        String s1 = s[0].getSessionKey();
        String[] svc1 = serviceKeys(s[0]);

        FTHPISDataStore store = WSContextDataStoreFactory.getDataStore();
        store.setConnection(props());
        try {
            // a lease without an expiration date sets no date limit
            assertTrue(store.findSession(null, null, null, new Lease(), null).contains(s1));
            Lease unreadable = new Lease();
            // A date that is not a number of milliseconds must come back to the caller as a
            // RegistryException, both for sessions and for contexts.
            unreadable.setLeaseExpirationDate("next week");
            try {
                store.findSession(null, null, null, unreadable, null);
                fail("unreadable lease expiration date accepted");
            } catch (RegistryException expected) {
            }
            try {
                store.findContext(null, null, null, unreadable, null);
                fail("unreadable context lease expiration date accepted");
            } catch (RegistryException expected) {
            }
        } finally {
            store.release();
        }

        // A connection closed before use, so each query below hits an SQLException.
        Connection lost = connect();
        lost.close();
        AttributeBag bag = contextBag(searchContext(tag + "a-ctx-1", "text", tag + "a-value-1", null));
        // Callables let one loop run the four query classes and check each of them throws.
        List<Callable<Vector>> queries = Arrays.asList(
                () -> FindSessionByServiceKeyBagQuery.select(serviceKeyVector(svc1), null, null, lost),
                () -> FindServiceBySessionKeyBagQuery.select(new Vector<>(Arrays.asList(new SessionKey(s1))), null, null, lost),
                () -> FindSessionByContextBagQuery.select(bag, null, null, lost),
                () -> FindServiceByContextBagQuery.select(bag, null, null, lost));
        for (Callable<Vector> query : queries) {
            try {
                query.call();
                fail("query on a closed connection returned keys");
            } catch (SQLException expected) {
            }
        }
        try (Connection c = connect()) {
            // A "number" value that cannot be parsed is reported as an SQLException whose cause is
            // the NumberFormatException.
            FindSessionByContextBagQuery.select(contextBag(searchContext(tag + "a-ctx-1", "number", "many", null)), null, null, c);
            fail("a number value that is no number must be refused");
        } catch (SQLException expected) {
            assertTrue(expected.getCause() instanceof NumberFormatException);
        }
    }

    @Test
    public void contextsOfASessionOrServiceAreItsOwnOnly() throws Exception {
        String tag = fresh("i");
        // Two sessions with two services each, all saved through the session job.
        SessionEntity[] s = saveSessions(session(tag + "a", 10), session(tag + "b", 10));
        String s1 = s[0].getSessionKey(), s2 = s[1].getSessionKey();
        String[] svc1 = serviceKeys(s[0]), svc2 = serviceKeys(s[1]);
        // one "data_file" context, of the first session and its first service
        String dataFile = fresh("df");
        // A context row inserted by hand with 'data_file' as its owner value and no name row.
        update("INSERT INTO CONTEXT_ENTITY (CONTEXT_KEY, OWNER_PUBLISHERID, CONTEXTVERSION) VALUES (?, 'data_file', 1)", dataFile);
        // Linked to the first session only.
        update("INSERT INTO SESSION_CONTEXT (SESSION_KEY, CONTEXT_KEY, LAST_UPDATE) VALUES (?, ?, NOW())", s1, dataFile);
        // Linked to the first service of the first session only.
        update("INSERT INTO SERVICE_CONTEXT (SERVICE_KEY, CONTEXT_KEY, LAST_UPDATE) VALUES (?, ?, NOW())", svc1[0], dataFile);
        try (Connection c = connect()) {
            // For session a only the hand-inserted row comes back, not its two saved contexts.
            assertEquals(Arrays.asList(dataFile), Arrays.asList(contextKeys(FindSessionByContextBagQuery.selectBySessionKey(s1, c))));
            // Session b has no such context.
            assertEquals(0, FindSessionByContextBagQuery.selectBySessionKey(s2, c).size());
            // The same holds for services: only the first service of a has it.
            assertEquals(Arrays.asList(dataFile), Arrays.asList(contextKeys(FindServiceByContextBagQuery.selectByServiceKey(svc1[0], c))));
            assertEquals(0, FindServiceByContextBagQuery.selectByServiceKey(svc2[0], c).size());
            // Among the candidate sessions a and b, only a holds that service.
            assertEquals(Arrays.asList(s1), FindSessionByServiceKeyQuery.select(svc1[0], new Vector<>(Arrays.asList(s1, s2)), null, c));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Properties props() throws Exception {
        // Reloads properties.properties on every call.
        Properties props = BootStrap.loadProperties("properties.properties");
        // Copies the WS-Context database URL under the general key, so the functions and `connect`
        // all use that one database.
        props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.wscontext.jdbcURL"));
        return props;
    }

    /**
     * Opens a new connection on each call; the caller must close it.
     */
    private static Connection connect() throws Exception {
        Properties p = props();
        return DriverManager.getConnection(p.getProperty("cgl.fthpis.jdbcURL"),
                p.getProperty("cgl.fthpis.jdbcUser"), p.getProperty("cgl.fthpis.jdbcPassword"));
    }

    /** Each row of the query as its columns joined with "|". */
    private static List<String> rows(String sql, Object... params) throws Exception {
        // Each row becomes one string, for example "Alice|true".
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, hence i + 1.
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    // A NULL column comes back from getString as null, and StringBuilder appends
                    // that as the text "null".
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        row.append(i > 1 ? "|" : "").append(rs.getString(i));
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    /**
     * Runs one statement on its own connection. JDBC connections auto-commit by default, so the
     * change is visible to the next connection.
     */
    private static void update(String sql, Object... params) throws Exception {
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            st.executeUpdate();
        }
    }

    /**
     * The prefix plus the first 12 hex digits of a random UUID with its dashes removed; "wp" gives
     * a 14-character ID.
     */
    private static String fresh(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * A String[] argument is passed as the varargs array itself, so its elements become the set
     * members.
     */
    private static Set<Object> set(Object... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * For List results of the store, so that a List is not taken as a single varargs element.
     */
    private static Set<Object> set(List<?> items) {
        return new HashSet<>(items);
    }

    /**
     * IS_ADMIN is written as the text "true" or "false", and every publisher made here is enabled.
     */
    private static String newPublisher(String name, boolean admin) throws Exception {
        String id = fresh("wp");
        update("INSERT INTO PUBLISHER (PUBLISHER_ID, PUBLISHER_NAME, IS_ADMIN, IS_ENABLED) VALUES (?,?,?,'true')",
                id, name, String.valueOf(admin));
        return id;
    }

    /**
     * Every user is sent the same credential "any"; the tests get tokens with it for each
     * publisher they create.
     */
    private static String authTokenXml(String userID) {
        GetAuthTokenDocument doc = GetAuthTokenDocument.Factory.newInstance();
        doc.addNewGetAuthToken().setUserID(userID);
        doc.getGetAuthToken().setCred("any");
        return doc.xmlText();
    }

    /**
     * A real token from the token job for the given publisher ID.
     */
    private static AuthInfo token(String publisherID) throws Exception {
        return AuthInfoDocument.Factory.parse(new GetAuthTokenFunction().get_authToken(authTokenXml(publisherID))).getAuthInfo();
    }

    /** Auth info of a request, with a token that this registry issued to the publisher. */
    private static cgl.fthpis.datatype.request.AuthInfo requestToken(String publisherID) throws Exception {
        // Copies the publisher ID and value of a real token into the request-object form that the
        // execute methods take.
        AuthInfo info = token(publisherID);
        cgl.fthpis.datatype.request.AuthInfo auth = new cgl.fthpis.datatype.request.AuthInfo();
        auth.setPublisherID(info.getPublisherID());
        auth.setValue(info.getValue());
        return auth;
    }

    /** Auth info of a request with a token that this registry never issued. */
    private static cgl.fthpis.datatype.request.AuthInfo unknownToken() {
        // The publisher ID is a real one, but the value is a random one the registry never issued.
        cgl.fthpis.datatype.request.AuthInfo auth = new cgl.fthpis.datatype.request.AuthInfo();
        auth.setPublisherID("uddi_user");
        auth.setValue("authToken:" + UUID.randomUUID());
        return auth;
    }

    private static Publisher publisher(String id, String name, boolean admin) {
        // An XMLBeans publisher entity with ID, name and admin flag.
        Publisher p = Publisher.Factory.newInstance();
        p.setPublisherID(id);
        p.setName(name);
        p.setIsAdmin(admin);
        return p;
    }

    private static cgl.fthpis.datatype.SavePublisher savePublisher(AuthInfo auth, Publisher... publishers) {
        // The request is created inside a new document and handed to `execute` without it.
        cgl.fthpis.datatype.SavePublisher request = SavePublisherDocument.Factory.newInstance().addNewSavePublisher();
        request.setAuthInfo(auth);
        request.setPublisherEntityArray(publishers);
        return request;
    }

    private static cgl.fthpis.datatype.GetPublisherDetail getPublisherDetail(String... ids) {
        cgl.fthpis.datatype.GetPublisherDetail request = GetPublisherDetailDocument.Factory.newInstance().addNewGetPublisherDetail();
        // An empty AuthInfo element; the lookup sets no token.
        request.addNewAuthInfo();
        request.setPublisherIDArray(ids);
        return request;
    }

    /** A context of the XML documents; a finite lease runs ten days. */
    private static Attribute context(String session, String service, String name, String value, String version, boolean infinite) {
        // Session and service keys get the "uuid:" prefix here.
        Attribute c = Attribute.Factory.newInstance();
        c.setSessionKey("uuid:" + session);
        c.setServiceKey("uuid:" + service);
        c.setName(name);
        c.setValue(value);
        c.setVersion(version);
        cgl.fthpis.datatype.Lease lease = c.addNewLease();
        lease.setIsInfinite(infinite);
        // Only a finite lease gets times: a start value of 10 * DAY (864,000,000) and an
        // expiration of now plus ten days in milliseconds.
        if (!infinite) {
            lease.setLeaseStartTimeStamp(Long.toString(10 * DAY));
            lease.setLeaseExpirationTimeStamp(Long.toString(System.currentTimeMillis() + 10 * DAY));
        }
        return c;
    }

    private static String saveContextXml(Attribute... contexts) throws Exception {
        SaveContextDocument doc = SaveContextDocument.Factory.newInstance();
        cgl.fthpis.datatype.SaveContext request = doc.addNewSaveContext();
        // Every context saved through this helper carries a "uddi_user" token.
        request.setAuthInfo(token("uddi_user"));
        request.setContextBagArray(contexts);
        return doc.xmlText();
    }

    /** Saves the contexts through save_context and returns their keys, without "uuid:". */
    private static String[] saveContexts(Attribute... contexts) throws Exception {
        // Saves through the XML entry point, the same path a client uses.
        ContextDetail detail = ContextDetailDocument.Factory.parse(
                new SaveContextFunction().save_context(saveContextXml(contexts))).getContextDetail();
        String[] keys = new String[detail.sizeOfContextBagArray()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = key(detail.getContextBagArray(i));
        // The reply must hold one key per context sent.
        assertEquals(contexts.length, keys.length);
        return keys;
    }

    private static String key(Attribute context) {
        // The key must carry the "uuid:" prefix; the message shows the key that did not.
        assertTrue(context.getAttributeKey(), context.getAttributeKey().startsWith("uuid:"));
        return context.getAttributeKey().substring("uuid:".length());
    }

    private static String keysXml(boolean delete, String... keys) throws Exception {
        // Delete requests carry a real "uddi_user" token; get requests carry only a publisher ID.
        if (delete) {
            DeleteContextDocument doc = DeleteContextDocument.Factory.newInstance();
            doc.addNewDeleteContext().setAuthInfo(token("uddi_user"));
            doc.getDeleteContext().setAttributeKeyArray(keys);
            return doc.xmlText();
        }
        GetContextDetailDocument doc = GetContextDetailDocument.Factory.newInstance();
        doc.addNewGetContextDetail().addNewAuthInfo().setPublisherID("uddi_user");
        doc.getGetContextDetail().setAttributeKeyArray(keys);
        return doc.xmlText();
    }

    private static cgl.fthpis.datatype.attribute.Attribute sessionContext(String name, String value, int leaseDays) {
        // A request-side context with one name, version 1 and a finite lease.
        cgl.fthpis.datatype.attribute.Attribute c = new cgl.fthpis.datatype.attribute.Attribute();
        c.setNameVector(new Vector<>(Arrays.asList(name)));
        c.setAttributeValue(value);
        c.setAttributeVersion(1);
        c.setLease(lease(leaseDays));
        return c;
    }

    /** A context to search for, by name (for either query) and value. */
    private static cgl.fthpis.datatype.attribute.Attribute searchContext(String name, String type, String value, String qualifier) {
        // The name is set both as attribute name and as a Name entry, so either query can match on
        // it.
        cgl.fthpis.datatype.attribute.Attribute c = new cgl.fthpis.datatype.attribute.Attribute();
        c.setAttributeName(name);
        c.addName(new Name(name));
        c.setAttributeValueType(new AttributeValueType(type));
        c.setAttributeValue(value);
        // A null qualifier leaves the attribute without one.
        if (qualifier != null)
            c.setAttributeFindQualifier(new AttributeFindQualifier(qualifier));
        return c;
    }

    private static AttributeBag contextBag(cgl.fthpis.datatype.attribute.Attribute... contexts) {
        // Wraps the contexts in an AttributeBag for the find calls.
        AttributeBag bag = new AttributeBag();
        bag.setAttributeVector(new Vector<>(Arrays.asList(contexts)));
        return bag;
    }

    private static Lease lease(int days) {
        // A finite lease set by timeout in milliseconds; 10 days gives "864000000".
        Lease lease = new Lease();
        lease.setIsInfinite("false");
        lease.setLeaseTimeOut(Long.toString(days * DAY));
        return lease;
    }

    /**
     * A session with two names, a description, two contexts, two services (the first with a
     * dynamic context), all of whose leases run the given number of days.
     */
    private static SessionEntity session(String n, int leaseDays) {
        // Two names and one description, all with language code "en".
        SessionEntity s = new SessionEntity();
        s.addName(new Name(n + "-first", "en"));
        s.addName(new Name(n + "-second", "en"));
        s.addDescription(new Description(n + " description", "en"));
        s.addContext(sessionContext(n + "-ctx-1", n + "-value-1", leaseDays));
        s.addContext(sessionContext(n + "-ctx-2", n + "-value-2", leaseDays));
        // Two services; only the first gets a dynamic context.
        for (int i = 0; i < 2; i++) {
            BusinessService service = new BusinessService();
            if (i == 0) {
                AttributeBag dynamic = new AttributeBag();
                dynamic.addAttribute(sessionContext(n + "-dyn", n + "-dyn-value", leaseDays));
                service.setDynamicContextBag(dynamic);
            }
            s.addSessionService(service);
        }
        // The session's own lease uses the same number of days as its contexts.
        s.setLease(lease(leaseDays));
        return s;
    }

    private static SaveSession saveSession(SessionEntity... sessions) throws Exception {
        // Signed with a real "uddi_user" token, so that publisher owns every session saved through
        // here.
        SaveSession request = new SaveSession();
        request.setAuthInfo(requestToken("uddi_user"));
        request.setSessionEntityVector(new Vector<>(Arrays.asList(sessions)));
        return request;
    }

    private static SessionEntity[] saveSessions(SessionEntity... sessions) throws Exception {
        // Returns the saved entities with their assigned session, context and service keys.
        SessionDetail detail = (SessionDetail) new SaveSessionFunction().execute(saveSession(sessions), props());
        // toArray with a SessionEntity[] argument builds an array of that type, so the cast holds.
        return (SessionEntity[]) detail.getSessionEntityVector().toArray(new SessionEntity[0]);
    }

    /**
     * Reads the key of each request-side context, for example to compare with table rows.
     */
    private static String[] contextKeys(List<?> contexts) {
        String[] keys = new String[contexts.size()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = ((cgl.fthpis.datatype.attribute.Attribute) contexts.get(i)).getAttributeKey();
        return keys;
    }

    /**
     * Reads the key of each service, in the order they are held.
     */
    private static String[] serviceKeys(SessionEntity s) {
        List<?> services = s.getSessionServices().getBusinessServiceVector();
        String[] keys = new String[services.size()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = ((BusinessService) services.get(i)).getServiceKey();
        return keys;
    }

    /**
     * Wraps each key in a jUDDI ServiceKey, as the store's finds expect.
     */
    private static Vector<ServiceKey> serviceKeyVector(String... keys) {
        Vector<ServiceKey> v = new Vector<>();
        for (String k : keys)
            v.add(new ServiceKey(k));
        return v;
    }

    /** The values of jUDDI Name or Description objects. */
    private static List<String> values(List<?> items) {
        // Takes the text of each Name, and of anything else as a Description.
        List<String> values = new ArrayList<>();
        for (Object o : items)
            values.add(o instanceof Name ? ((Name) o).getValue() : ((Description) o).getValue());
        return values;
    }
}
