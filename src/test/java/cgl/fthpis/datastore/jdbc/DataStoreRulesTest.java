/*
 * JUnit checks of the data-store rules on auth tokens, publishers, leases, statement closing and
 * blob reading, run against the databases named in properties.properties. Each test gets the
 * WS-Context store with a transaction begun, and close commits it, so rows stay and test keys come
 * from newKey. The driver helper wraps a real Connection in proxies that can make every query fail
 * or split blob bytes into two reads.
 */
package cgl.fthpis.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cgl.fthpis.datastore.ExtendedUDDIDataStoreFactory;
import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datatype.Publisher;
import cgl.fthpis.datatype.PublisherDocument;
import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeValueType;
import cgl.fthpis.datatype.lease.Lease;
import cgl.util.BootStrap;
import cgl.util.MyByteBlob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.juddi.error.RegistryException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The data-store rules that the jobs rest on: auth tokens, publishers and leases.
 */
public class DataStoreRulesTest {

	FTHPISDataStore store;

	@Before
	public void open() throws Exception {
		Properties props = BootStrap.loadProperties("properties.properties");
		// Points the generic cgl.fthpis.jdbcURL setting at the WS-Context database before the
		// store gets the settings.
		props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.wscontext.jdbcURL"));
		store = WSContextDataStoreFactory.getDataStore();
		store.setConnection(props);
		// Needs the connection from setConnection: beginTransFailsWhenNoConnectionWasAcquired
		// expects a RegistryException here when none was made.
		store.beginTrans();
	}

	@After
	public void close() throws Exception {
		// Commits rather than rolls back, so test rows remain after the run.
		store.commit();
		store.release();
	}

	/**
	 * The name is "name of " plus the id, which publisherRoundTrip searches for; every publisher
	 * made here is enabled.
	 */
	static Publisher publisher(String id, boolean admin) {
		Publisher publisher = PublisherDocument.Factory.newInstance().addNewPublisher();
		publisher.setPublisherID(id);
		publisher.setName("name of " + id);
		publisher.setIsAdmin(admin);
		publisher.setIsEnabled(true);
		return publisher;
	}

	static String newKey() {
		// The key is "t" followed by the current System.nanoTime() digits, unlike fixed keys such
		// as uddi_user.
		return "t" + System.nanoTime();
	}

	/**
	 * The real object behind another driver's face: the statements it prepares are kept in
	 * opened, and either every query fails or every blob streams its bytes in two reads.
	 */
	static Object driver(Object real, Class<?> type, List<Statement> opened, boolean failQueries) {
		// Each proxy implements only the given interface and passes every call to the real object,
		// except executeQuery, which throws before reaching it when failQueries is set.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (failQueries && method.getName().equals("executeQuery"))
				throw new SQLException("the query failed");
			Object result = method.invoke(real, args);
			// Records the real statement, so isClosed later asks the driver itself, and wraps it
			// so its executeQuery is intercepted; close through the proxy reaches the real
			// statement.
			if (result instanceof PreparedStatement) {
				opened.add((Statement) result);
				return driver(result, PreparedStatement.class, opened, failQueries);
			}
			if (result instanceof ResultSet)
				return driver(result, ResultSet.class, opened, failQueries);
			// The whole blob is read at once, its length cast to int, and replaced by a split
			// copy.
			if (result instanceof Blob)
				return splitBlob(((Blob) result).getBytes(1, (int) ((Blob) result).length()));
			return result;
		});
	}

	/** A blob whose stream hands out its bytes in two reads. */
	static Blob splitBlob(final byte[] bytes) {
		return new MyByteBlob(bytes) {
			public InputStream getBinaryStream() {
				// For n bytes the first stream holds n/2 and the second the rest: the 1015-byte
				// value in blobValuesAreReadWhole splits 507 and 508, so a reader stopping after
				// one read gets at most half.
				int half = bytes.length / 2;
				return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, half),
						new ByteArrayInputStream(bytes, half, bytes.length - half));
			}
		};
	}

	/**
	 * Needs a publisher with id uddi_user already in the database.
	 */
	@Test
	public void authTokenExpiresWhenRetiredOrIdle() throws Exception {
		Publisher owner = store.getPublisher("uddi_user");
		String token = store.generateToken(owner);
		store.storeAuthToken(token, owner);
		assertEquals("uddi_user", store.getAuthTokenPublisher(token).getPublisherID());
		assertFalse(store.isAuthTokenExpired(token));

		String idle = store.generateToken(owner);
		store.storeAuthToken(idle, owner);
		// Backdates the second token's LAST_USED by 3601 seconds, one more than an hour; the store
		// must then count it as expired, and touchAuthToken must make it live again.
		PreparedStatement age = store.getConnection().prepareStatement("UPDATE AUTH_TOKEN SET LAST_USED=? WHERE AUTH_TOKEN=?");
		age.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 3601 * 1000L));
		age.setString(2, idle);
		age.executeUpdate();
		age.close();
		assertTrue(store.isAuthTokenExpired(idle));
		store.touchAuthToken(idle);
		assertFalse(store.isAuthTokenExpired(idle));

		// A retired token counts as expired, and so does one never stored, which also has no
		// publisher.
		store.retireAuthToken(token);
		assertTrue(store.isAuthTokenExpired(token));
		assertTrue(store.isAuthTokenExpired("authToken:unknown"));
		assertNull(store.getAuthTokenPublisher("authToken:unknown"));
	}

	@Test
	public void publisherRoundTrip() throws Exception {
		String admin = newKey(), plain = newKey();
		store.savePublisher(publisher(admin, true));
		store.savePublisher(publisher(plain, false));
		assertEquals("name of " + admin, store.getPublisher(admin).getName());
		assertTrue(store.isAdministrator(admin));
		assertFalse(store.isAdministrator(plain));
		assertTrue(store.isEnabled(plain));

		// Searches by the admin's full name with no second criterion; the plain publisher, with
		// another name, must not appear.
		Vector found = store.findPublisher("name of " + admin, null);
		assertTrue(found.contains(admin));
		assertFalse(found.contains(plain));

		store.deletePublisher(admin);
		assertNull(store.getPublisher(admin));
	}

	@Test
	public void fetchGivesTheStoredRowOrNullForAnUnknownKey() throws Exception {
		// A second store on the UDDI database, used without beginTrans and released in the finally
		// block, since close releases only the shared store.
		Properties props = BootStrap.loadProperties("properties.properties");
		props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.uddi.jdbcURL"));
		FTHPISDataStore uddi = ExtendedUDDIDataStoreFactory.getDataStore();
		uddi.setConnection(props);
		try {
			// Both stores must find uddi_user and give null, not an exception, for an unknown key.
			for (FTHPISDataStore each : new FTHPISDataStore[] { store, uddi }) {
				assertEquals("uddi_user", each.fetchPublisherInfo("uddi_user").getPublisherID());
				assertNull(each.fetchPublisherInfo(newKey()));
			}
			// Sessions and contexts are fetched from the WS-Context store, attributes and services
			// from the UDDI store.
			assertNull(store.fetchSession(newKey()));
			assertNull(store.fetchContext(newKey()));
			assertNull(uddi.fetchAttribute(newKey()));
			assertNull(uddi.fetchService(newKey()));
		} finally {
			uddi.release();
		}
	}

	@Test
	public void beginTransFailsWhenNoConnectionWasAcquired() throws Exception {
		// The loaded settings become defaults under the overrides below; the password gains a
		// "not" prefix so connecting fails.
		Properties props = new Properties(BootStrap.loadProperties("properties.properties"));
		props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.uddi.jdbcURL"));
		props.setProperty("cgl.fthpis.jdbcPassword", "not" + props.getProperty("cgl.fthpis.jdbcPassword"));
		for (FTHPISDataStore each : new FTHPISDataStore[] { new JDBCDataStore(), new WSContextJDBCDataStore() }) {
			// setConnection must not throw here; the missing connection has to surface at
			// beginTrans as a RegistryException.
			each.setConnection(props);
			try {
				each.beginTrans();
				fail("beginTrans went on without a connection");
			} catch (RegistryException expected) {
			}
		}
	}

	@Test
	public void leaseStoredFiniteOrInfinite() throws Exception {
		Connection conn = store.getConnection();
		String finite = newKey(), infinite = newKey();
		Lease lease = new Lease();
		lease.setObjectKey(finite);
		lease.setIsInfinite("false");
		// 864000000 ms divided by 86400000 ms per day is 10 days.
		lease.setLeaseTimeOut("864000000"); // ten days
		LeaseTable.insertObjectLease(lease, conn);
		// 1728000000 ms is 20 days; inserting again under the same key must leave one lease, the
		// newer one.
		lease.setLeaseTimeOut("1728000000"); // a new lease replaces the old one
		LeaseTable.insertObjectLease(lease, conn);

		Vector leases = LeaseTable.selectObjectLease(finite, conn);
		assertEquals(1, leases.size());
		Lease stored = (Lease) leases.get(0);
		assertEquals("false", stored.getIsInfinte());
		// Both dates must parse with Timestamp.valueOf; their difference divided by 86400000 ms is
		// 20 only if the second timeout replaced the first.
		long days = (Timestamp.valueOf(stored.getLeaseExpirationDate().getLeaseExpirationDate()).getTime()
				- Timestamp.valueOf(stored.getLeaseStartDate().getLeaseStartDate()).getTime()) / 86400000L;
		assertEquals(20, days);

		// The same Lease, still carrying the 20-day timeout, is stored as infinite under a new key
		// and must come back with no expiration date.
		lease.setObjectKey(infinite);
		lease.setIsInfinite("true");
		LeaseTable.insertObjectLease(lease, conn);
		stored = (Lease) LeaseTable.selectObjectLease(infinite, conn).get(0);
		assertEquals("true", stored.getIsInfinte());
		assertNull(stored.getLeaseExpirationDate().getLeaseExpirationDate());

		LeaseTable.deleteObjectLease(finite, conn);
		assertTrue(LeaseTable.selectObjectLease(finite, conn).isEmpty());
	}

	@Test
	public void finiteLeaseKeepsItsTimeOfDay() throws Exception {
		Lease lease = new Lease();
		lease.setObjectKey(newKey());
		lease.setIsInfinite("false");
		// 10800000 ms is three hours; expected is taken before the insert, and the stored
		// expiration must fall within 5000 ms of it, which fails if the time of day is dropped.
		lease.setLeaseTimeOut("10800000"); // three hours
		long expected = System.currentTimeMillis() + 10800000L;
		LeaseTable.insertObjectLease(lease, store.getConnection());
		Lease stored = (Lease) LeaseTable.selectObjectLease(lease.getObjectKey(), store.getConnection()).get(0);
		long expires = Timestamp.valueOf(stored.getLeaseExpirationDate().getLeaseExpirationDate()).getTime();
		assertTrue(stored.getLeaseExpirationDate().getLeaseExpirationDate(), Math.abs(expires - expected) < 5000);
	}

	@Test
	public void selectsCloseTheirStatementWhenTheQueryFails() throws Exception {
		List<Statement> opened = new ArrayList<Statement>();
		// Every executeQuery through this connection throws, so each select below must throw
		// SQLException.
		Connection conn = (Connection) driver(store.getConnection(), Connection.class, opened, true);
		String key = newKey();
		List<Callable<Object>> selects = new ArrayList<Callable<Object>>();
		selects.add(() -> AttributeCategoryTable.select(key, conn));
		selects.add(() -> ContextNameTable.select(key, conn));
		selects.add(() -> LeaseTable.selectObjectLease(key, conn));
		selects.add(() -> SessionDescTable.select(key, conn));
		selects.add(() -> SessionNameTable.select(key, conn));
		selects.add(() -> SessionEntityTable.select(key, conn));
		selects.add(() -> SessionEntityTable.selectByPublisherID(key, conn));
		selects.add(() -> SessionEntityTable.verifyOwnership(key, key, conn));
		selects.add(() -> SessionEntityTable.selectPublisherID(key, conn));
		for (Callable<Object> select : selects) {
			try {
				select.call();
				fail("a failed query passed");
			} catch (SQLException expected) {
			}
		}
		// Equal counts mean each select prepared exactly one statement, and each of them must be
		// closed despite the failed query.
		assertEquals(selects.size(), opened.size());
		for (Statement statement : opened)
			assertTrue(statement.isClosed());
	}

	@Test
	public void blobValuesAreReadWhole() throws Exception {
		String xml = "<value>" + "x".repeat(1000) + "</value>";
		// A MyByteBlob built from a split blob must copy all 1015 bytes, not just the first read's
		// 507.
		assertEquals(xml, new String(new MyByteBlob(splitBlob(xml.getBytes())).getBytes()));
		MyByteBlob blob = new MyByteBlob("Jordan".getBytes());
		// Positions are 1-based as in JDBC Blob: from 1, six bytes give the whole sample; from 2,
		// three bytes give bytes 2 to 4.
		assertEquals("Jordan", new String(blob.getBytes(1, 6)));
		assertEquals("ord", new String(blob.getBytes(2, 3)));

		Connection conn = (Connection) driver(store.getConnection(), Connection.class, new ArrayList<Statement>(), false);
		Attribute attribute = new Attribute();
		attribute.setAttributeKey(newKey());
		attribute.setAttributeName("xml");
		attribute.setAttributeValueType(new AttributeValueType("xpath"));
		attribute.setAttributeValue(xml);
		// The same xpath value is stored through AttributeTable and, under a new key,
		// ContextTable, and each must read back whole though every blob arrives split.
		AttributeTable.insert(attribute, conn);
		assertEquals(xml, AttributeTable.select(attribute.getAttributeKey(), conn).getAttributeValue());
		attribute.setAttributeKey(newKey());
		ContextTable.insert(attribute, conn);
		assertEquals(xml, ContextTable.select(attribute.getAttributeKey(), conn).getAttributeValue());
	}

	@Test
	public void attributeOfAnUnknownValueTypeIsRefused() throws Exception {
		Attribute attribute = new Attribute();
		attribute.setAttributeKey(newKey());
		attribute.setAttributeValue("1");
		// A missing value type and the unknown type "blob" must each be refused with SQLException,
		// leaving no row behind.
		for (String type : new String[] { null, "blob" }) {
			attribute.setAttributeValueType(type == null ? null : new AttributeValueType(type));
			try {
				AttributeTable.insert(attribute, store.getConnection());
				fail("value type " + type + " accepted");
			} catch (SQLException expected) {
			}
		}
		assertNull(AttributeTable.select(attribute.getAttributeKey(), store.getConnection()));
	}

	@Test
	public void selfChecksRunOnTheSettings() throws Exception {
		assertTrue(ExtendedUDDIDataStoreFactory.getDataStore() instanceof JDBCDataStore);
		// The main methods and ContextNameTable.test pass if they throw nothing on these settings.
		JDBCDataStore.main(new String[0]);
		WSContextJDBCDataStore.main(new String[0]);
		ContextNameTable.test(store.getConnection());
	}
}
