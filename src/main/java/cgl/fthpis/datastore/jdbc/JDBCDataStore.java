/*
 * Persists and queries registry publishers, auth tokens, business services, their attributes and
 * leases through one JDBC connection held in an instance field, handing each row operation to
 * per-table helper classes. A caller sets the connection with setConnection, may bracket work with
 * beginTrans and then commit or rollback, and calls release when done; many save, fetch and delete
 * methods quietly do nothing when the connection is null. Saving a service cascades into its
 * names, descriptions, categories, attributes and lease, and fetching reassembles the same parts.
 * Deleting a service first removes its bindings through a separate jUDDI data store in that
 * store's own transaction. Service searches chain query classes, each narrowing the key vector
 * returned by the one before.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datatype.Publisher;
import cgl.fthpis.datatype.PublisherInfo;
import cgl.fthpis.datatype.PublisherInfoDocument;
import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.fthpis.datatype.session.SessionEntity;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;
import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datastore.DataStore;
import org.apache.juddi.datastore.DataStoreFactory;
import org.apache.juddi.datatype.CategoryBag;
import org.apache.juddi.datatype.TModelBag;
import org.apache.juddi.datatype.request.FindQualifier;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UnknownUserException;
import org.apache.juddi.error.UserMismatchException;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * JDBC implementation of the FTHPIS data store.
 *
 */
public class JDBCDataStore implements FTHPISDataStore {
    //Logging
    private static Log log =
            LogFactory.getLog(JDBCDataStore.class);

    //Unpublished
    private Connection connection = null;

    //Unpublished
    private Transaction transaction = null;

    /**
     * Default contructor.
     *
     */
    public JDBCDataStore() {
        super();
    }

    /**
     * Closes the connection and sets the field to null, so the guarded methods below become no-ops
     * until setConnection runs again; a failure to close is only logged, and the field then keeps
     * the old connection object.
     */
    public void release() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (SQLException sqlex) {
            log.error("Exception occured while attempting to close a JDBC connection: " +
                    sqlex.getMessage());
        }
    }

    /**
     * Return the jdbc connection.
     *
     * @return The connection.
     */
    public Connection getConnection() {
        // Returns whatever setConnection last stored: null before any successful call or after
        // release.
        return connection;
    }

    /**
     * Create a new JDBC connection.
     *
     * @param props Properties specifying the connection.
     */
    public void setConnection(Properties props) {
        // On an SQLException the error is logged and the field keeps its previous value, null on
        // first use, so callers learn of the failure only through getConnection or the null check
        // in beginTrans.
        try {
            connection = ConnectionManager.aquireConnection(props);
        } catch (SQLException sqlex) {
            log.error("Exception occured while attempting to aquire a JDBC connection: " +
                    sqlex.getMessage());
            log.info("Exception occured while attempting to aquire a JDBC connection: " +
                    sqlex.getMessage());
        }
    }

    /**
     * Each call starts a new Transaction on the current connection, so the connection must be set
     * first: without one (setConnection failed or was not called) a RegistryException is thrown.
     * commit and rollback act on the most recent one and need beginTrans to have been called.
     */
    public void beginTrans()
            throws RegistryException {
        if (connection == null) {
            throw new RegistryException("No JDBC connection: setConnection failed or was not called");
        }

        try {
            transaction = new Transaction();
            System.out.println("beginTrans -> this.connection = " + this.connection);
            transaction.begin(this.connection);
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void commit()
            throws RegistryException {
        try {
            // Commits the Transaction stored by the last beginTrans; an SQL failure surfaces as a
            // RegistryException wrapping the cause, and rollback below follows the same pattern.
            transaction.commit();
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void rollback()
            throws RegistryException {
        try {
            transaction.rollback();
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void savePublisher(Publisher publisher)
            throws RegistryException {
        log.info("JDBCDataSTORE => savePublisher I => Publisher = " + publisher);

        try {
            // A null publisher or an unset connection makes the call a no-op rather than an error;
            // deletePublisher below applies the same two guards.
            if ((publisher != null) && (connection != null)) {
                PublisherTable.insert(publisher, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void deletePublisher(String publisherID)
            throws RegistryException {
        try {
            if ((publisherID != null) && (connection != null)) {
                PublisherTable.delete(publisherID, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public PublisherInfo fetchPublisherInfo(String publisherID)
            throws RegistryException {
        PublisherInfo result = null;

        if ((publisherID != null) && (connection != null)) {
            try {
                // The PublisherInfo built here carries only the ID copied from the selected row;
                // null is returned when no row matches, or when the ID or connection is null.
                Publisher publisher = PublisherTable.select(publisherID, connection);

                if (publisher != null) {
                    result = PublisherInfoDocument.Factory.newInstance().addNewPublisherInfo();
                    result.setPublisherID(publisher.getPublisherID());
                }
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }

        return result;
    }

    public Vector findPublisher(String name, FindQualifiers findQualifiers)
            throws RegistryException {
        Vector result = null;

        try {
            // result is still null at this point, so the query starts with no earlier key list to
            // narrow; the connection is passed on even when it is null.
            result = FindPublisherByNameQuery.select(name,
                    result,
                    findQualifiers,
                    connection);
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return result;
    }

    public Publisher getPublisher(String publisherID)
            throws RegistryException {
        // A null ID returns null without touching the database; unlike the save methods, the
        // connection itself is not checked here.
        if (publisherID == null) {
            return null;
        }

        Publisher result = null;

        try {
            log.info("cgl.fthpis.datastore.jdbc.JDBCDataStore => connection = " + connection);
            result = PublisherTable.select(publisherID, connection);
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return result;
    }

    public boolean isAdministrator(String publisherID)
            throws RegistryException {
        // Null and empty IDs are rejected the same way as an ID with no matching row, so callers
        // get UnknownUserException in all three cases rather than a false result.
        if (publisherID == null || publisherID.length() == 0) {
            throw new UnknownUserException("publisherID = " + publisherID);
        }

        try {
            Publisher publisher = PublisherTable.select(publisherID, connection);

            if (publisher == null) {
                throw new UnknownUserException("publisherID = " + publisherID);
            }

            return publisher.getIsAdmin();
        } catch (SQLException sqlex) {
            // Only SQL failures are logged and wrapped; the UnknownUserException thrown above
            // passes through unchanged, since this catch handles SQLException alone.
            log.error(sqlex.getMessage());
            throw new RegistryException(sqlex);
        }
    }

    public boolean isEnabled(String publisherID)
            throws RegistryException {
        // Applies the same checks as isAdministrator and returns the enabled flag of the selected
        // publisher instead of the admin flag.
        if (publisherID == null || publisherID.length() == 0) {
            throw new UnknownUserException("publisherID = " + publisherID);
        }

        try {
            Publisher publisher = PublisherTable.select(publisherID, connection);

            if (publisher == null) {
                throw new UnknownUserException("publisherID = " + publisherID);
            }

            return publisher.getIsEnabled();
        } catch (SQLException sqlex) {
            log.error(sqlex.getMessage());
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Builds the token from a fixed authToken: prefix followed by a fresh UUID; nothing is stored,
     * so storeAuthToken must follow before getAuthTokenPublisher or isAuthTokenExpired can find
     * the token.
     */
    public String generateToken(Publisher publisher)
            throws RegistryException {
        // obtain the UUID generator
        UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

        // generate unique token
        String token = "authToken:" + uuidgen.uuidgen();

        // The publisher must be non-null here, because its ID and name are read for the log
        // message.
        log.info("Generated token for user: '" + publisher.getPublisherID() + "/" + publisher.getName() + "'");
        return token;
    }

    public void storeAuthToken(String token, Publisher publisher)
            throws RegistryException {
        // Skips silently when either the token or the publisher is null.
        if ((token != null) && (publisher != null)) {
            try {
                AuthTokenTable.insert(token, publisher, connection);
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }
    }

    public void retireAuthToken(String token)
            throws RegistryException {
        if (token != null) {
            try {
                // Invalidation runs before the touch on the same connection; an SQL failure in
                // either step is wrapped in a RegistryException.
                AuthTokenTable.invalidate(token, connection);
                AuthTokenTable.touch(token, connection);
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }
    }

    public Publisher getAuthTokenPublisher(String token)
            throws RegistryException {
        Publisher result = null;

        if (token != null) {
            try {
                // A null token returns null without any query.
                result = AuthTokenTable.selectPublisher(token, connection);
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }

        return result;
    }

    public boolean isAuthTokenExpired(String token)
            throws RegistryException {
        // Starts as not expired, so a null token, or a token with a positive state but no positive
        // last-used value, is reported as unexpired.
        boolean result = false;

        if (token != null) {
            try {
                long tokenState = AuthTokenTable.selectTokenState(token, connection);

                // A state of zero or less counts as expired at once; only a positive state goes on
                // to the time check.
                if (tokenState > 0) {
                    long lastUsed = AuthTokenTable.selectLastUsed(token, connection);

                    if (lastUsed > 0) {
                        // The timeout property is read in seconds, default 3600, and scaled to
                        // milliseconds: 3600 * 1000 = 3,600,000.
                        long timeOut = Config.getLongProperty("juddi.authTokenTimeout",
                                3600) * 1000;
                        long currTime = System.currentTimeMillis();

                        // lastUsed is compared directly with currentTimeMillis, so it is treated
                        // as epoch milliseconds; with the default timeout a token last used
                        // exactly 3,600,000 ms ago is expired because the test is >=, while one
                        // used 3,599,999 ms ago is not.
                        if ((currTime - lastUsed) >= timeOut) {
                            result = true;
                        }
                    }
                } else {
                    result = true;
                }
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }

        return result;
    }

    public void touchAuthToken(String token)
            throws RegistryException {
        if (token != null) {
            try {
                AuthTokenTable.touch(token, connection);
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }
    }

    public void saveService(BusinessService service)
            throws RegistryException {
        try {
            if ((service != null) && (connection != null)) {
                // The service row is inserted first, and every child row written below is keyed by
                // this same serviceKey.
                String serviceKey = service.getServiceKey();
                BusinessServiceTable.insert(service, connection);

                // Names, descriptions and categories are each written only when their vector is
                // present; an absent vector is skipped, not treated as an error.
                if (service.getNameVector() != null) {
                    ServiceNameTable.insert(serviceKey,
                            service.getNameVector(),
                            connection);
                }

                if (service.getDescriptionVector() != null) {
                    ServiceDescTable.insert(serviceKey,
                            service.getDescriptionVector(),
                            connection);
                }

                CategoryBag catBag = service.getCategoryBag();

                if ((catBag != null) && (catBag.getKeyedReferenceVector() != null)) {
                    ServiceCategoryTable.insert(serviceKey,
                            catBag.getKeyedReferenceVector(),
                            connection);
                }

                //Extracts AttributeBag V from service..
                log.info("Extracts BindingTemplates from the service.. ");

                AttributeBag attributeBag = service.getAttributeBag();

                if (attributeBag != null) {
                    log.info("Before processing the attributeBag V..");

                    Vector attributeVector = attributeBag.getAttributeVector();

                    if ((attributeVector != null) && (attributeVector.size() != 0)) {
                        UUIDGen uuidGen = UUIDGenFactory.getUUIDGen();
                        int listSize = attributeVector.size();
                        Attribute attribute;

                        for (int i = 0; i < listSize; i++) {
                            attribute = (Attribute) attributeVector.elementAt(i);
                            // Every attribute is stamped with the parent service key and a freshly
                            // generated key, replacing any key it came with, before saveAttribute
                            // writes it along with its categories, link row and lease.
                            attribute.setServiceKey(serviceKey);
                            attribute.setAttributeKey(uuidGen.uuidgen());
                            saveAttribute(attribute);
                        }
                    }
                }

                //Extracts a Lease from the service if it was specified..
                Lease lease = service.getLease();
                log.info("org.apachche.juddi.datastore.jdbc.JDBCDataStore.saveService() lease = " +
                        lease);

                if (lease != null) {
                    // The lease is tied to the service by setting its object key to the service
                    // key, then stored through the same object-lease insert that attributes use.
                    lease.setObjectKey(serviceKey);
                    saveServiceLease(lease);
                }
            }
        } catch (SQLException sqlex) {
            // RegistryExceptions raised by saveAttribute or saveServiceLease propagate unchanged;
            // only SQLException is wrapped here.
            throw new RegistryException(sqlex);
        }
    }

    public Attribute fetchAttribute(String attributeKey)
            throws RegistryException {
        Attribute attribute = null;
        log.info("cgl.fthpis.datastore.jdbc.JDBCDataStore.java => fetchpAttribute => attributeKey = " +
                attributeKey);
        try {
            if ((attributeKey != null) && (connection != null)) {
                // Returns null both when the key or connection is null and when no attribute row
                // exists; the further lookups happen only after a row is found.
                attribute = AttributeTable.select(attributeKey, connection);

                if (attribute == null) {
                    return null;
                }

                Vector serviceVector = ServiceAttributeTable.select(attributeKey,
                        connection);

                if (serviceVector != null) {
                    // Only the first linked service key is used, taken from position zero of the
                    // vector the link query returns.
                    String serviceKey = (String) serviceVector.elementAt(0);
                    attribute.setServiceKey(serviceKey);
                }

                // A category bag is always set on the attribute, wrapping whatever vector the
                // category query returns.
                CategoryBag bag = new CategoryBag();
                bag.setKeyedReferenceVector(AttributeCategoryTable.select(attributeKey,
                        connection));
                attribute.setCategoryBag(bag);

                // Only when the lease query returns at least one lease is the first one attached
                // to the attribute; otherwise setLease is not called.
                Lease lease = new Lease();
                Vector v = LeaseTable.selectObjectLease(attributeKey, connection);

                if ((v != null) && (v.size() != 0)) {
                    lease = (Lease) v.elementAt(0); //Get the first one..
                    attribute.setLease(lease);
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return attribute;
    }

    public void deleteAttribute(String attributeKey)
            throws RegistryException {
        try {
            if ((attributeKey != null) && (connection != null)) {
                // Dependent rows (categories, service link, lease) are removed before the
                // attribute row itself, which is deleted last.
                AttributeCategoryTable.delete(attributeKey, connection);
                ServiceAttributeTable.delete(attributeKey, connection);
                LeaseTable.deleteObjectLease(attributeKey, connection);
                AttributeTable.deleteByAttributeKey(attributeKey, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public BusinessService fetchService(String serviceKey)
            throws RegistryException {
        BusinessService service = null;

        try {
            if ((serviceKey != null) && (connection != null)) {
                // Returns null for a null key, a missing connection or an unknown service;
                // otherwise names, descriptions, categories, attributes and lease are filled in on
                // the selected service.
                service = BusinessServiceTable.select(serviceKey, connection);

                if (service == null) {
                    return null;
                }

                service.setNameVector(ServiceNameTable.select(serviceKey,
                        connection));
                service.setDescriptionVector(ServiceDescTable.select(serviceKey,
                        connection));

                CategoryBag bag = new CategoryBag();
                bag.setKeyedReferenceVector(ServiceCategoryTable.select(serviceKey,
                        connection));
                service.setCategoryBag(bag);

                //Set the attribute vector from the service..
                Vector temp = fetchAttributeByServiceKey(serviceKey);
                Vector attributeVector = null;

                // fetchAttributeByServiceKey never returns null, so this branch always runs and
                // the bag gets a vector, empty when the service has no linked attributes.
                if (temp != null) {
                    attributeVector = new Vector();

                    Iterator iter = temp.iterator();
                    Attribute attribute;

                    while (iter.hasNext()) {
                        attribute = (Attribute) iter.next();

                        String attributeKey = attribute.getAttributeKey();
                        // Each linked attribute is reloaded through fetchAttribute to pick up its
                        // categories and lease; if that row is gone, a null entry is added to the
                        // vector.
                        attribute = fetchAttribute(attributeKey);
                        attributeVector.add(attribute);
                    }
                }

                AttributeBag attributeBag = new AttributeBag();
                attributeBag.setAttributeVector(attributeVector);
                System.out.println(attributeVector);

                service.setAttributeBag(attributeBag);

                Lease lease = new Lease();
                // Same lease handling as in fetchAttribute: the first lease found is attached, and
                // none is set when the query returns nothing.
                Vector v = LeaseTable.selectObjectLease(serviceKey, connection);

                if ((v != null) && (v.size() != 0)) {
                    lease = (Lease) v.elementAt(0); //Get the first one..
                    service.setLease(lease);
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return service;
    }

    public void deleteService(String serviceKey)
            throws RegistryException {
        try {
            if ((serviceKey != null) && (connection != null)) {
                // Bindings under the service are removed first through the jUDDI data store, in a
                // transaction of that store that is committed before any row of this store is
                // deleted.
                DataStore juddiStore = DataStoreFactory.getDataStore();

                try {
                    juddiStore.beginTrans();

                    Vector qualifierVector = new Vector();
                    // The orAllKeys qualifier is passed to findBinding together with the service
                    // key and two null arguments, and the result is treated as a vector of binding
                    // key strings.
                    qualifierVector.add(new FindQualifier(
                            "orAllKeys"));

                    FindQualifiers qualifiers = new FindQualifiers();
                    qualifiers.setFindQualifierVector(qualifierVector);

                    Vector vec = juddiStore.findBinding(serviceKey,
                            null,
                            null,
                            qualifiers);

                    // A null vector means no bindings; otherwise each binding key is deleted one
                    // at a time inside the open jUDDI transaction.
                    if (vec != null) { //There are binding templates..
                        Iterator iter = vec.iterator();
                        String bindingKey;

                        while (iter.hasNext()) {
                            bindingKey = (String) iter.next();
                            juddiStore.deleteBinding(bindingKey);
                        }
                    }

                    juddiStore.commit();
                } catch (InvalidKeyPassedException ikpex) {
                    try {
                        juddiStore.rollback();
                    } catch (Exception e) {
                    }

                    throw ikpex;
                } catch (UserMismatchException umex) {
                    try {
                        juddiStore.rollback();
                    } catch (Exception e) {
                    }

                    throw umex;
                } catch (RegistryException regex) {
                    try {
                        juddiStore.rollback();
                    } catch (Exception e) {
                    }

                    throw regex;
                } catch (Exception ex) {
                    try {
                        juddiStore.rollback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ex.printStackTrace();
                    throw new RegistryException(ex);
                } finally {
                    // The jUDDI store is released whether the binding work succeeds or fails,
                    // after the commit or rollback has run.
                    if (juddiStore != null) {
                        juddiStore.release();
                    }
                }

                // These deletions use this store's connection and run only after the binding
                // deletion above has committed; children go first and the service row is deleted
                // last.
                ServiceNameTable.delete(serviceKey, connection);
                ServiceDescTable.delete(serviceKey, connection);
                ServiceCategoryTable.delete(serviceKey, connection);
                // Removes every attribute linked to the service, each together with its
                // categories, link row and lease.
                deleteAttributeByServiceKey(serviceKey);
                AttributeCategoryTable.delete(serviceKey, connection);
                LeaseTable.deleteObjectLease(serviceKey, connection);
                BusinessServiceTable.delete(serviceKey, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public boolean isValidAttributeKey(String attributeKey)
            throws RegistryException {
        try {
            // Returns false for a null key, no connection or no matching row; true only when the
            // select returns an attribute.
            if ((attributeKey == null) || (connection == null) ||
                    (AttributeTable.select(attributeKey, connection) == null)) {
                return false;
            }

            return true;
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public boolean isValidServiceKey(String serviceKey)
            throws RegistryException {
        try {
            if ((serviceKey == null) || (connection == null) ||
                    (BusinessServiceTable.select(serviceKey, connection) == null)) {
                return false; //One of the factors didn't match..
            }

            return true; //All Conditions were satisfied..
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public boolean isServicePublisher(String serviceKey, String publisherID)
            throws RegistryException {
        try {
            // Null arguments or no connection give false without a query; otherwise ownership is
            // decided entirely by verifyOwnership.
            if ((publisherID == null) || (serviceKey == null) ||
                    (connection == null)) {
                return false; //One of the factors didn't match..
            }

            return BusinessServiceTable.verifyOwnership(serviceKey,
                    publisherID,
                    connection);
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void saveAttribute(Attribute attribute)
            throws RegistryException {
        try {
            if ((attribute != null) && (connection != null)) {
                // The attribute row is inserted before its categories, link row and lease, all
                // keyed by this attribute key.
                String attributeKey = attribute.getAttributeKey();
                AttributeTable.insert(attribute, connection);

                CategoryBag catBag = attribute.getCategoryBag();
                log.info("org.apachche.juddi.datastore.jdbc.JDBCDataStore.saveAttribute() categorybag = " +
                        catBag);

                if ((catBag != null) && (catBag.getKeyedReferenceVector() != null)) {
                    AttributeCategoryTable.insert(attributeKey,
                            catBag.getKeyedReferenceVector(),
                            connection);
                }

                // The link insert receives the whole attribute, which saveService has already
                // stamped with its service key.
                ServiceAttributeTable.insert(attribute, connection);

                //If a lease is specified for the Attribute data type, insert the corresponding Lease object..
                log.info("org.apachche.juddi.datastore.jdbc.JDBCDataStore.saveAttribute() before lease ");

                Lease lease = attribute.getLease();
                log.info(
                        "org.apachche.juddi.datastore.jdbc.JDBCDataStore.saveAttribute() after lease = " +
                                lease);

                if (lease != null) {
                    // Setting the lease object key to the attribute key is what lets
                    // fetchAttribute and deleteAttribute find this lease later.
                    lease.setObjectKey(attributeKey);
                    saveAttributeLease(lease);
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void saveAttributeLease(Lease lease)
            throws RegistryException {
        try {
            if ((lease != null) && (connection != null)) {
                // Both lease savers issue the same object-lease insert; the object key set by the
                // caller is all that separates an attribute lease from a service lease.
                LeaseTable.insertObjectLease(lease, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void saveServiceLease(Lease lease)
            throws RegistryException {
        try {
            if ((lease != null) && (connection != null)) {
                // Identical to saveAttributeLease; a null lease or missing connection is a no-op.
                LeaseTable.insertObjectLease(lease, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    private Vector fetchAttributeByServiceKey(String serviceKey)
            throws RegistryException {
        // Always returns a new vector, empty when the key or connection is null, so callers such
        // as fetchService need no null check.
        Vector attributeVector = new Vector();

        try {
            if ((serviceKey != null) && (connection != null)) {
                Vector tempList = ServiceAttributeTable.selectByServiceKey(serviceKey,
                        connection);

                // Only the vector is new; the Attribute objects placed in it are the ones the link
                // query produced.
                int listSize = tempList.size();
                Attribute attribute;

                for (int i = 0; i < listSize; i++) {
                    attribute = (Attribute) tempList.elementAt(i);
                    attributeVector.add(attribute);
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return attributeVector;
    }

    public Vector findService(String businessKey, Vector nameVector,
                              CategoryBag categoryBag, TModelBag tModelBag,
                              FindQualifiers findQualifiers)
            throws RegistryException {
        // Filters run in the order tModel, category, name; each query gets the key vector from the
        // previous one, null when no earlier filter ran, and returns the narrowed result.
        Vector keyVector = null;
        log.info(
                "inside => cgl.fthpis.datastore.jdbc.JDBCDataStore = findService I ");

        try {
            // A null or empty bag skips its filter entirely, leaving keyVector as it was.
            if ((tModelBag != null) && (tModelBag.size() > 0)) {
                keyVector = FindServiceByTModelKeyQuery.select(businessKey,
                        tModelBag,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            if ((categoryBag != null) && (categoryBag.size() > 0)) {
                keyVector = FindServiceByCategoryQuery.select(businessKey,
                        categoryBag,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            log.info(
                    "inside => cgl.fthpis.datastore.jdbc.JDBCDataStore = findService II");
            // The name query always runs, even with a null name vector, so its result is what the
            // method returns.
            keyVector = FindServiceByNameQuery.select(businessKey,
                    nameVector,
                    keyVector,
                    findQualifiers,
                    connection);
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return keyVector;
    }

    public Vector findService(String businessKey, Vector nameVector,
                              CategoryBag categoryBag, TModelBag tModelBag,
                              AttributeBag attributeBag,
                              FindQualifiers findQualifiers)
            throws RegistryException {
        // Same chain as the five-argument form, with the attribute-bag query placed between the
        // category and name queries.
        Vector keyVector = null;

        try {
            if ((tModelBag != null) && (tModelBag.size() > 0)) {
                keyVector = FindServiceByTModelKeyQuery.select(businessKey,
                        tModelBag,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            if ((categoryBag != null) && (categoryBag.size() > 0)) {
                keyVector = FindServiceByCategoryQuery.select(businessKey,
                        categoryBag,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            if ((attributeBag != null) && (attributeBag.size() > 0)) {
                keyVector = FindServiceByAttributeBagQuery.select(attributeBag,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            keyVector = FindServiceByNameQuery.select(businessKey,
                    nameVector,
                    keyVector,
                    findQualifiers,
                    connection);
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return keyVector;
    }

    public Vector findService(String businessKey, Vector nameVector,
                              CategoryBag categoryBag, TModelBag tModelBag,
                              AttributeBag attributeBag, Lease lease,
                              FindQualifiers findQualifiers)
            throws RegistryException {
        // Chains tModel, category, SQL-typed attributes, attribute categories, XPath attributes,
        // lease and finally name, each narrowing the key vector left by the steps before it.
        Vector keyVector = null;
        System.out.println(
                "SERVICE_KEY VECTOR size after FindServiceByTModelKeyQuery  ");

        try {
            if ((tModelBag != null) && (tModelBag.size() > 0)) {
                keyVector = FindServiceByTModelKeyQuery.select(businessKey,
                        tModelBag,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            if (keyVector != null) {
                System.out.println(
                        "SERVICE_KEY VECTOR size after FindServiceByTModelKeyQuery  = " +
                                keyVector.size());
            }

            if ((categoryBag != null) && (categoryBag.size() > 0)) {
                keyVector = FindServiceByCategoryQuery.select(businessKey,
                        categoryBag,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            if (keyVector != null) {
                System.out.println(
                        "SERVICE_KEY VECTOR size after FindServiceByCategoryQuery  = " +
                                keyVector.size());
            }

            // The attribute branch needs a non-empty bag that also holds a vector; its attributes
            // are then split by value type.
            if ((attributeBag != null) && (attributeBag.size() > 0) &&
                    (attributeBag.getAttributeVector() != null)) {
                Vector xpathAttributeVector = null;
                Vector sqlAttributeVector = null;
                AttributeBag xpathAttributeBag = null;
                AttributeBag sqlAttributeBag = null;
                Vector attributeVector = attributeBag.getAttributeVector();
                Attribute item;
                Iterator iter = attributeVector.iterator();

                while (iter.hasNext()) {
                    item = (Attribute) iter.next();

                    // Attributes with no value type are dropped; those typed xpath go to one list
                    // and all others to a second, so [A sql, B xpath, C untyped, D xpath] gives an
                    // SQL bag of [A] and an XPath bag of [B, D].
                    if (item.getAttributeValueType() != null) {
                        if (item.getAttributeValueType()
                                .getAttributeValueType()
                                .equals("xpath")) {
                            // A new bag is made for each xpath item, but every bag wraps the same
                            // growing vector, so the bag left at the end holds all xpath items;
                            // the SQL branch works the same way.
                            xpathAttributeBag = new AttributeBag();
                            if (xpathAttributeVector == null) xpathAttributeVector = new Vector();
                            xpathAttributeVector.add(item);
                            xpathAttributeBag.setAttributeVector(xpathAttributeVector);
                        } else {
                            sqlAttributeBag = new AttributeBag();
                            if (sqlAttributeVector == null) sqlAttributeVector = new Vector();
                            sqlAttributeVector.add(item);
                            sqlAttributeBag.setAttributeVector(sqlAttributeVector);
                        }
                    }
                }

                // The SQL-typed bag drives two queries, first by attribute and then by attribute
                // category, the second narrowing the keys returned by the first.
                if ((sqlAttributeBag != null) &&
                        (sqlAttributeBag.size() > 0)) {
                    keyVector = FindServiceByAttributeBagQuery.select(sqlAttributeBag,
                            keyVector,
                            findQualifiers,
                            connection);
                }

                if (keyVector != null) {
                    System.out.println(
                            "SERVICE_KEY VECTOR size after FindServiceByAttributeBagQuery  = " +
                                    keyVector.size());
                }

                if ((sqlAttributeBag != null) &&
                        (sqlAttributeBag.size() > 0)) {
                    keyVector = FindServiceByAttributeCategoryQuery.select(sqlAttributeBag,
                            keyVector,
                            findQualifiers,
                            connection);
                }

                if (keyVector != null) {
                    System.out.println(
                            "SERVICE_KEY VECTOR size after FindServiceByAttributeCategoryQuery  = " +
                                    keyVector.size());
                }

                if ((xpathAttributeBag != null) &&
                        (xpathAttributeBag.size() > 0)) {
                    // Of the attribute queries, only the XPath one also receives the business key.
                    keyVector = FindServiceByXPATHQuery.select(businessKey,
                            xpathAttributeBag,
                            keyVector,
                            findQualifiers,
                            connection);
                }

                if (keyVector != null) {
                    System.out.println(
                            "SERVICE_KEY VECTOR size after FindServiceByXPATHQuery  = " +
                                    keyVector.size());
                }
            }

            // The lease filter runs whenever a lease is given; unlike the bags there is no size
            // check.
            if (lease != null) {
                keyVector = FindServiceByLeaseQuery.select(lease,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            if (keyVector != null) {
                System.out.println(
                        "SERVICE_KEY VECTOR size after FindServiceByLeaseQuery  = " +
                                keyVector.size());
            }

            System.out.println("before FindServiceByNameQuery");
            // The name query always runs last, so every earlier filter's result passes through it
            // before being returned.
            keyVector = FindServiceByNameQuery.select(businessKey,
                    nameVector,
                    keyVector,
                    findQualifiers,
                    connection);
            System.out.println("after FindServiceByNameQuery");

            if (keyVector != null) {
                System.out.println(
                        "SERVICE_KEY VECTOR size after FindServiceByNameQuery  = " +
                                keyVector.size());
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return keyVector;
    }

    public Vector findServiceAttribute(String serviceKey,
                                       CategoryBag categoryBag, Lease lease,
                                       FindQualifiers findQualifiers)
            throws RegistryException {
        // Narrows attribute keys by service key, then categories, then lease; unlike findService
        // there is no final query that always runs, so null comes back when no filter applies.
        Vector keyVector = null;

        try {
            if (serviceKey != null) {
                // Only a non-null service key starts the chain; with a null key the category query
                // still runs and receives that null key.
                keyVector = FindAttributeByServiceKeyQuery.select(serviceKey,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            log.info("DEBUG POINT...");
            if (keyVector != null) {
                log.info("keyVector size 1 = " + keyVector.size());
            }

            if ((categoryBag != null) && (categoryBag.size() > 0)) {
                keyVector = FindAttributeByCategoryQuery.select(serviceKey,
                        categoryBag,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            if (keyVector != null) {
                log.info("keyVector size 2 = " + keyVector.size());
                log.info("lease = " + lease);
            }

            if (lease != null) {
                keyVector = FindAttributeByLeaseQuery.select(lease,
                        keyVector,
                        findQualifiers,
                        connection);
            }

            if (keyVector != null) {
                log.info("keyVector size 3 = " + keyVector.size());
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return keyVector;
    }

    private void deleteAttributeByServiceKey(String serviceKey)
            throws RegistryException {
        try {
            if ((serviceKey != null) && (connection != null)) {
                // Each linked attribute is removed through deleteAttribute, which deletes its
                // categories, link row and lease before the attribute row.
                Vector attributes = ServiceAttributeTable.selectByServiceKey(serviceKey,
                        connection);
                int listSize = attributes.size();
                Attribute attribute;

                for (int i = 0; i < listSize; i++) {
                    attribute = (Attribute) attributes.elementAt(i);
                    deleteAttribute(attribute.getAttributeKey());
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void saveSessionService(BusinessService service)
            throws RegistryException {
    }

    public BusinessService fetchSessionService(String serviceKey)
            throws RegistryException {
        return null;
    }

    public void saveContext(Attribute context)
            throws RegistryException {
        log.info("JDBCSTORE SAVE CONTEXT");
    }

    public void saveSession(SessionEntity session, String publisherID)
            throws RegistryException {
    }

    public Attribute fetchContext(String contextKey)
            throws RegistryException {
        return null;
    }

    public SessionEntity fetchSession(String sessionKey)
            throws RegistryException {
        return null;
    }

    public void deleteSession(String sessionKey)
            throws RegistryException {
    }

    public void deleteSessionService(String serviceKey)
            throws RegistryException {
    }

    public void deleteContext(String contextKey)
            throws RegistryException {
    }

    public Vector findSession(Vector serviceKeyVector, Vector nameVector,
                              AttributeBag attributeBag, Lease lease,
                              FindQualifiers findQualifiers)
            throws RegistryException {
        return null;
    }

    public Vector findContext(String sessionKey, String serviceKey,
                              Vector nameVector, Lease lease,
                              FindQualifiers findQualifiers)
            throws RegistryException {
        return null;
    }

    public Vector findSessionService(Vector sessionKeyVector, Vector keyVector,
                                     AttributeBag contextBag,
                                     FindQualifiers findQualifiers)
            throws RegistryException {
        return null;
    }

    public boolean isSessionAdmin(String sessionKey, String publisherID)
            throws RegistryException {
        return false;
    }

    public boolean isSessionPublisher(String sessionKey, String publisherID)
            throws RegistryException {
        return false;
    }

    public boolean isContextPublisher(String contextKey, String publisherID)
            throws RegistryException {
        return false;
    }

    public boolean isValidSessionKey(String sessionKey)
            throws RegistryException {
        return false;
    }

    public boolean isValidContextKey(String contextKey)
            throws RegistryException {
        return false;
    }

    /**
     * Aquires and JDBC connection and executes the main test.
     *
     * @param args ignored.
     * @throws Exception for any problem.
     */
    public static void main(String[] args)
            throws Exception {
        // Sets the pooling property before acquiring a connection, then closes that connection in
        // finally whether the test completes or throws.
        Config.setStringProperty("juddi.useConnectionPool", "true");

        Connection conn = null;

        try {
            conn = ConnectionManager.aquireConnection();
            test(conn);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    public static void test(Connection conn)
            throws Exception {
        log.info("Starting JDBCDataStore Test");
        // Runs only the attribute table's test on the given connection; the caller owns the
        // connection and closes it.
        AttributeTable.test(conn);
        log.info("Concluding JDBCDataStore Test");
    }
}
