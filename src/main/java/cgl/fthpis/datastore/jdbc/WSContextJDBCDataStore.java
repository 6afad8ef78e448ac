package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datatype.Publisher;
import cgl.fthpis.datatype.PublisherInfo;
import cgl.fthpis.datatype.PublisherInfoDocument;
import cgl.fthpis.datatype.SessionKey;
import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeAccessInfo;
import cgl.fthpis.datatype.attribute.AttributeAccessInfos;
import cgl.fthpis.datatype.attribute.AttributeAssertion;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.response.AttributeInfo;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.fthpis.datatype.service.BusinessServices;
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
import org.apache.juddi.datatype.CategoryBag;
import org.apache.juddi.datatype.TModelBag;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UnknownUserException;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * A jdbc implementation driver of the datastore.
 * The driver is responsible for data persistence
 * and data trasactions
 */
public class WSContextJDBCDataStore implements FTHPISDataStore {
    private static Log log = LogFactory.getLog(WSContextJDBCDataStore.class);

    // jdbc database connection and transaction
    private Connection connection = null;
    /**
     * Replaced on every beginTrans; only the latest transaction can be committed or rolled back.
     */
    private Transaction transaction = null;

    /**
     * Used to release the jdbc database connection so that it can
     * de deallocated and taken up again
     *
     */
    public void release() {
        try {
            // close the connection if one is open
            if (connection != null) {
                connection.close();
                // Cleared so that later calls see no connection and skip their database work until
                // setConnection is called again.
                connection = null;
            }
        } catch (SQLException sqlex) {
            log.error("Exception occured while attempting to close a JDBC connection: " +
                    sqlex.getMessage());
        }
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Used to set the connection parameters to the jdbc driver
     *
     * @param props - set of parameters used to create a jdbc connection
     */
    public void setConnection(Properties props) {
        try {
            // On failure the error is logged and connection keeps its previous value, possibly
            // null; beginTrans then throws a RegistryException instead of going on without one.
            connection = ConnectionManager.aquireConnection(props);
        } catch (SQLException sqlex) {
            log.error("Exception occured while attempting to aquire a JDBC connection: " +
                    sqlex.getMessage());
            log.info("Exception occured while attempting to aquire a JDBC connection: " +
                    sqlex.getMessage());
        }
    }

    /**
     * Used to begin a database transaction.
     */
    public void beginTrans() throws RegistryException {
        // Each call creates a new Transaction on the current connection, so setConnection must
        // have succeeded first. commit and rollback act on the most recent one.
        if (connection == null) {
            throw new RegistryException("No JDBC connection: setConnection failed or was not called");
        }

        try {
            transaction = new Transaction();
            transaction.begin(connection);
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Used to commit the database transaction
     */
    public void commit() throws RegistryException {
        try {
            // Requires a prior beginTrans; otherwise transaction is still null and this throws a
            // NullPointerException instead of a RegistryException.
            transaction.commit();
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Used to roll back the database transaction
     */
    public void rollback() throws RegistryException {
        try {
            // Requires a prior beginTrans for the same reason as commit.
            transaction.rollback();
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * A Publisher contains information about the owner of contexts and context services.
     * This method saves a publisher object to the backed data store so that it may
     * be fetched in the future.
     *
     * @param publisher - <i>Publisher</i> object containing the publishers information
     */
    public void savePublisher(Publisher publisher) throws RegistryException {
        try {
            log.info("WSContextJDBCDataSTORE => savePublisher I => Publisher = " + publisher);
            if (publisher != null) {
                if (connection != null) {
                    log.info("WSContextJDBCDataSTORE => savePublisher II => Publisher = " + publisher);
                    PublisherTable.insert(publisher, connection);
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Deletes a publisher from the persistent data store
     *
     * @param publisherID - the unique id or primary key for a <i>Publisher</i> object
     */
    public void deletePublisher(String publisherID) throws RegistryException {
        try {
            if (publisherID != null) {
                if (connection != null) {
                    PublisherTable.delete(publisherID, connection);
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Fetches information about a publisher from the data store by
     * using the publisher's unique id.
     *
     * @param publisherID - the unique id or primary key for a <i>Publisher</i> object
     */
    public PublisherInfo fetchPublisherInfo(String publisherID) throws RegistryException {
        PublisherInfoDocument pDoc;
        PublisherInfo pInfo = null;
        if (publisherID != null) {
            if(connection != null) {
                try {
                    Publisher p = PublisherTable.select(publisherID, connection);
                    if (p != null) {
                        pDoc = PublisherInfoDocument.Factory.newInstance();
                        pInfo = pDoc.addNewPublisherInfo();
                        pInfo.setPublisherID(p.getPublisherID());
                    }
                } catch (SQLException sqlex) {
                    throw new RegistryException(sqlex);
                }
            }
        }
        return pInfo;
    }

    /**
     * Finds a list of publisher ids based on the supplied list of qualifiers
     * and gets the information about each publisher.
     *
     * @param name - name of a publisher
     * @param findQualifiers - list of qualifiers for finding publishers
     */
    public Vector findPublisher(String name, FindQualifiers findQualifiers)
            throws RegistryException {
        Vector idVector = null;
        try {
            idVector = FindPublisherByNameQuery.select(name, idVector,
                    findQualifiers, connection);
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return idVector;
    }

    /**
     * Fetches publisher from data store given its id
     *
     * @param publisherID - the unique id or primary key for a <i>Publisher</i> object
     */
    public Publisher getPublisher(String publisherID) throws RegistryException {
        if (publisherID == null) {
            return null;
        }

        Publisher p = null;
        try {
            log.info(
                    "cgl.fthpis.datastore.jdbc.JDBCDataStore => connection = " + connection);
            p = PublisherTable.select(publisherID, connection);
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
        return p;
    }

    /**
     * Checks whether a publisher is an admin or not given the publisher's id
     *
     * @param publisherID - the unique id or primary key for a <i>Publisher</i> object
     */
    public boolean isAdministrator(String publisherID) throws RegistryException {
        // A null or empty ID is rejected up front with UnknownUserException, the same exception
        // used when no such publisher is stored.
        if ((publisherID == null) || (publisherID.length() == 0)) {
            throw new UnknownUserException("publisherID = " + publisherID);
        }

        try {
            Publisher p = PublisherTable.select(publisherID, connection);
            if (p == null) {
                throw new UnknownUserException("publisherID = " + publisherID);
            } else {
                return p.getIsAdmin();
            }
        } catch (SQLException sqlex) {
            log.error(sqlex.getMessage());
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Checks whether a publisher is "enabled" or not.
     *
     * @param publisherID - the unique id or primary key for a <i>Publisher</i> object
     */
    public boolean isEnabled(String publisherID) throws RegistryException {
        // Same checks as isAdministrator: a null, empty or unknown ID raises UnknownUserException
        // instead of returning false.
        if ((publisherID == null) || (publisherID.length() == 0)) {
            throw new UnknownUserException("publisherID = " + publisherID);
        }

        try {
            Publisher p = PublisherTable.select(publisherID, connection);
            if (p == null) {
                throw new UnknownUserException("publisherID = " + publisherID);
            } else {
                return p.getIsEnabled();
            }
        } catch (SQLException sqlex) {
            log.error(sqlex.getMessage());
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Generates an authentication token for the given publisher
     *
     * @param publisher - <i>Publisher</i> object containing the publishers information
     */
    public String generateToken(Publisher publisher) throws RegistryException {
        UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();
        // Tokens take the form "authToken:" followed by a generated UUID.
        String authToken = "authToken:" + uuidgen.uuidgen();

        // The publisher must be non-null; it is dereferenced here for the log line.
        log.info("Generated token for user: '" +
                publisher.getPublisherID() + "/" + publisher.getName() + "'");

        return authToken;
    }

    /**
     * Stores an authentication token for the given publisher
     *
     * @param token - authentication token generated
     * @param publisher - <i>Publisher</i> object containing the publishers information
     */
    public void storeAuthToken(String token, Publisher publisher)
            throws RegistryException {
        if ((token != null) && (publisher != null)) {
            try {
                AuthTokenTable.insert(token, publisher, connection);
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }
    }

    /**
     * Retires an authentication token from general validation
     *
     * @param token - authentication token that was granted
     */
    public void retireAuthToken(String token) throws RegistryException {
        if (token != null) {
            try {
                // The token is invalidated first and then touched, so its last-used time records
                // when it was retired.
                AuthTokenTable.invalidate(token, connection);

                // mark the token as the most recently used one
                AuthTokenTable.touch(token, connection);
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }
    }

    /**
     * Gets the publisher associated with an authentication token
     *
     * @param token - authentication token that was granted
     */
    public Publisher getAuthTokenPublisher(String token)
            throws RegistryException {
        Publisher p = null;

        if (token != null) {
            try {
                p = AuthTokenTable.selectPublisher(token, connection);
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }

        return p;
    }

    /**
     * Checks if the authentication token has expired
     *
     * @param token - authentication token that was granted
     */
    public boolean isAuthTokenExpired(String token)
            throws RegistryException {
        // The token counts as expired when its stored state is zero or less, or when it was last
        // used at least the timeout ago. A lastUsed of zero or less never expires it.
        boolean expired = false;

        if (token != null) {
            try {
                long tstate = AuthTokenTable.selectTokenState(token,
                        connection);

                if (tstate > 0) {
                    long lastUsed = AuthTokenTable.selectLastUsed(token,
                            connection);

                    if (lastUsed > 0) {
                        // The timeout is read in seconds, defaulting to 3600. For example, 3600
                        // becomes 3 600 000 ms, so a token last touched exactly 3 600 000 ms ago
                        // is already expired, because the comparison is >=.
                        long authTokenTimeout = Config.getLongProperty("juddi." +
                                "authTokenTimeout", 3600);
                        authTokenTimeout = authTokenTimeout * 1000; //convert to millis

                        long currTime = System.currentTimeMillis();

                        if ((currTime - lastUsed) >= authTokenTimeout) {
                            expired = true;
                        }
                    }
                } else {
                    expired = true;
                }
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }

        return expired;
    }

    /**
     * Touches the authentication token so that we can check for expiry later on.
     *
     * @param token - authentication token that was granted
     */
    public void touchAuthToken(String token) throws RegistryException {
        if (token != null) {
            try {
                AuthTokenTable.touch(token, connection);
            } catch (SQLException sqlex) {
                throw new RegistryException(sqlex);
            }
        }
    }

    /**
     * Saves a session to the datastore
     *
     * @param session - a <i>Session</i> object to be saved in the datastore
     * @param publisherID - the owner of the session
     */
    public void saveSession(SessionEntity session, String publisherID)
            throws RegistryException {
        try {
            // requires both session and connection be instantiated
            if ((session != null) && (connection != null)) {

                // get the session key
                String sessionKey = session.getSessionKey();
                log.info("sessionKey = " + sessionKey + " publisherID = " +
                        publisherID);

                // insert the basic session information into the database
                SessionEntityTable.insert(session, publisherID, connection);

                // add the names to the database
                log.info("saveSession I ");
                // Names are stored only when the vector is non-empty; descriptions are stored
                // whenever the vector is non-null, even if it is empty.
                if ((session.getNameVector() != null) &&
                        (session.getNameVector().size() != 0)) {
                    SessionNameTable.insert(sessionKey, session.getNameVector(),
                            connection);
                }

                // add the descriptions to the database
                log.info("saveSession II ");
                if (session.getDescriptionVector() != null) {
                    SessionDescTable.insert(sessionKey,
                            session.getDescriptionVector(), connection);
                }

                log.info("saveSession III ");
                if (session.getContextBag() != null) {
                    // extract the contextBag from the session
                    AttributeBag contextBag = session.getContextBag();
                    Vector contextVector = contextBag.getAttributeVector();

                    // make sure that the context bag is valid; an empty one holds nothing to save,
                    // and the lease and services below are saved all the same
                    if ((contextBag != null) && (contextVector != null) &&
                            (contextVector.size() != 0)) {
                        // create a keyGen to generate keys for the contexts
                        UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();
                        // Every context is given this session key and a fresh generated attribute
                        // key, replacing any key the caller supplied, before it is saved.
                        int listSize = contextVector.size();

                        // find each context and store it
                        for (int i = 0; i < listSize; i++) {
                            Attribute context = (Attribute) contextVector.elementAt(
                                    i);

                            // associate the context with this session
                            context.setSessionKey(sessionKey);

                            // set the key of the context
                            context.setAttributeKey(uuidgen.uuidgen());

                            // save the context into the database
                            saveContext(context);
                        }
                    }
                }

                // store the lease
                log.info("saveSession IV ");
                if (session.getLease() != null) {
                    Lease lease = session.getLease();
                    log.info(
                            "org.apachche.juddi.datastore.jdbc.JDBCDataStore.saveSession() lease = " +
                            lease);
                    if (lease == null) {
                        return;
                    }
                    // The lease is stored under the session key, so fetchSession and deleteSession
                    // can find it by that key.
                    lease.setObjectKey(sessionKey);
                    saveSessionLease(lease);
                }

                log.info("saveSession V ");
                // save the services for this session
                BusinessServices businessServices = session.getSessionServices();
                if ((businessServices != null) &&
                        (businessServices.getBusinessServiceVector() != null)) {
                    // create a keyGen to generate keys for the services
                    UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

                    // get the each of the services in the vector
                    Vector serviceVector = businessServices.getBusinessServiceVector();
                    int serviceListSize = serviceVector.size();
                    for (int j = 0; j < serviceListSize; j++) {
                        BusinessService service = (BusinessService) serviceVector.elementAt(
                                j);

                        // associate the service with this session
                        // Each service is linked to this session and given a freshly generated
                        // service key before saveSessionService writes it and its dynamic
                        // contexts.
                        service.addSessionKey(new SessionKey(sessionKey));

                        //determine the key of the service
                        service.setServiceKey(uuidgen.uuidgen());

                        // store the service
                        saveSessionService(service);
                    }
                }
                log.info("saveSession VI ");
            }

        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Fetches <i>SessionEntity</i> object from the datastore
     *
     * @param sessionKey - the unique key of this session.
     */
    public SessionEntity fetchSession(String sessionKey)
            throws RegistryException {
        SessionEntity session = null;

        try {
            // requires both session key and connection be instantiated
            if ((sessionKey != null) && (connection != null)) {

                // get the basic session information from the database
                session = SessionEntityTable.select(sessionKey, connection);
                if (session == null) {
                    return null;
                }

                // find all the names within the session

                Vector sessionnamevector = SessionNameTable.select(sessionKey,
                        connection);
                log.info("fetchSession => sessionnamevector = " +
                        sessionnamevector);
                // Names, descriptions, contexts, services and lease are all reloaded by the same
                // session key that was used when the session was saved.
                session.setNameVector(sessionnamevector);

                // find all the description within the session

                Vector sessiondescriptionvector = SessionDescTable.select(sessionKey,
                        connection);
                log.info(
                        "fetchSession =>  sessiondescriptionvector = " +
                        sessiondescriptionvector);
                session.setDescriptionVector(sessiondescriptionvector);

                // find all the contexts within the session
                Vector temp = fetchContextBySessionKey(sessionKey);
                Vector contextVector = null;
                // fetchContextBySessionKey never returns null, so the contexts are always copied
                // and the session always gets a bag, which may be empty.
                if (temp != null) {
                    contextVector = new Vector();

                    // copy each fetched context into the vector of contexts
                    Iterator iter = temp.iterator();
                    while (iter.hasNext()) {
                        Attribute context = (Attribute) iter.next();
                        String contextKey = context.getAttributeKey();
                        log.info("fetchSession =>  contextKey = " + contextKey);

                        // add the context to the vector of contexts
                        contextVector.add(context);
                    }
                }

                // save the contexts back to the session object
                AttributeBag contextBag = new AttributeBag();
                contextBag.setAttributeVector(contextVector);
                session.setContextBag(contextBag);

                // find all the services within the session
                Vector serviceVector = fetchServiceBySessionKey(sessionKey);

                //save the services into to the businessServices object
                BusinessServices businessServices = new BusinessServices();
                businessServices.setBusinessServiceVector(serviceVector);

                session.setSessionServices(businessServices);

                // get the session time out
                Lease lease = new Lease();
                Vector v = LeaseTable.selectObjectLease(sessionKey, connection);
                if ((v != null) && (v.size() != 0)) {
                    lease = (Lease) v.elementAt(0);
                }
                session.setLease(lease);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        // return the fully instantiated session object
        return session;
    }

    /**
     * Deletes a session from the datastore
     *
     * @param sessionKey - the unique key of this session.
     */
    public void deleteSession(String sessionKey) throws RegistryException {
        // Child data is removed first: services (with their contexts and lease once no other
        // session holds them), names, descriptions, lease and then each context with its own
        // dependent rows. The session row itself is removed last.
        try {
            // only delete the session if both the key and data store are valid
            if ((sessionKey != null) && (connection != null)) {
                // delete the services of the session
                Vector services = SessionServiceTable.selectBySessionKey(sessionKey,
                        connection);
                SessionServiceTable.deleteBySessionKey(sessionKey, connection);
                for (int i = 0; i < services.size(); i++) {
                    String serviceKey = ((BusinessService) services.elementAt(i)).getServiceKey();
                    if (SessionServiceTable.select(serviceKey, connection)
                            .getSessionKeyVector().size() == 0) {
                        deleteSessionService(serviceKey);
                    }
                }

                // delete the names associated with the session
                SessionNameTable.delete(sessionKey, connection);

                // delete the descriptions associated with the session
                SessionDescTable.delete(sessionKey, connection);

                // delete the leases associated with the session
                LeaseTable.deleteObjectLease(sessionKey, connection);

                // delete the context bag associated with the session
                deleteContextBySessionKey(sessionKey);

                // delete the session itself
                SessionEntityTable.delete(sessionKey, connection);
            }
        } catch (SQLException sqlex) {
            log.error(sqlex.getMessage(), sqlex);
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Checks to see if the publisher is the administrator of the session
     *
     * @param sessionKey - the unique key of this session.
     * @param publisherID - the unique id or primary key for a <i>Publisher</i>
     * object
     */
    public boolean isSessionAdmin(String sessionKey, String publisherID)
            throws RegistryException {
        try {
            if ((publisherID != null) && (sessionKey != null) &&
                    (connection != null)) {
                // Uses the same ownership check as isSessionPublisher, so any owner of the session
                // passes both checks.
                return SessionEntityTable.verifyOwnership(sessionKey,
                        publisherID, connection);
            } else {
                return false;
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Checks to see if the publisher is the publisher of the session
     *
     * @param sessionKey - the unique key of this session.
     * @param publisherID - the unique id or primary key for a <i>Publisher</i>
     * object
     */
    public boolean isSessionPublisher(String sessionKey, String publisherID)
            throws RegistryException {
        try {
            if ((publisherID != null) && (sessionKey != null) &&
                    (connection != null)) {
                return SessionEntityTable.verifyOwnership(sessionKey,
                        publisherID, connection);
            } else {
                return false;
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Checks to see if the publisher is the publisher of the context
     *
     * @param contextKey - the unique key of this context.
     * @param publisherID - the unique id or primary key for a <i>Publisher</i>
     * object
     */
    public boolean isContextPublisher(String contextKey, String publisherID)
            throws RegistryException {
        try {
            if ((publisherID != null) && (contextKey != null) &&
                    (connection != null)) {
                return ContextPublisherTable.verifyOwnership(contextKey,
                        publisherID, connection);
            } else {
                return false;
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Checks to see if the session key is valid
     *
     * @param sessionKey - a unique key that identifies a session in the
     *  datastore.
     */
    public boolean isValidSessionKey(String sessionKey)
            throws RegistryException {
        try {
            // make sure that both the key and db are valid
            if (sessionKey != null && connection != null) {
                // A missing key or connection yields false rather than an exception. A key is
                // valid only if its session row can be selected.
                SessionEntity sessionEntity = null;

                // retrieve the session entitiy
                sessionEntity = SessionEntityTable.select(sessionKey,
                        connection);

                // if the result isn't null, then the sessionKey is valid
                if (sessionEntity != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Checks to see if the context key is valid
     *
     * @param contextKey - a unique key that identifies a context in the
     *  datastore.
     */
    public boolean isValidContextKey(String contextKey)
            throws RegistryException {
        try {
            // make sure that both the key and db are valid
            if (contextKey != null && connection != null) {
                // A missing key or connection yields false. A key is valid only if its row exists
                // in the context table.
                Attribute attribute = null;

                // retrieve the context
                attribute = ContextTable.select(contextKey, connection);

                // if the result isn't null, then the contextKey is valid
                if (attribute != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Not implemented by this datastore; does nothing.
     *
     * @param service - a <i>BusinessService</i> object
     */
    public void saveService(BusinessService service) throws RegistryException {

    }

    /**
     * Saves a service to the specified session
     *
     * @param service - a <i>BusinessService</i> object to be saved in the
     * datastore
     */
    public void saveSessionService(BusinessService service)
            throws RegistryException {
        try {
            // make sure that both the service object and database connection
            // are valid
            if ((service != null) && (connection != null)) {

                // extract the service's key
                String serviceKey = service.getServiceKey();

                // insert the basic service info into the database
                SessionServiceTable.insert(service, connection);

                // save the context bag for the service
                AttributeBag dynamicCtxBag = service.getDynamicContextBag();
                // A service without dynamic contexts is stored with its base row only.
                if (dynamicCtxBag == null) {
                    return;
                }

                Vector dynamicCtxVector = dynamicCtxBag.getAttributeVector();
                if ((dynamicCtxBag == null) || (dynamicCtxVector == null) ||
                        (dynamicCtxVector.size() == 0)) {
                    return;
                }

                // create a keyGen to generate keys for the contexts
                UUIDGen prop_uuidgen = UUIDGenFactory.getUUIDGen();
                int listSize = dynamicCtxVector.size();
                // Each dynamic context is linked to this service and given a freshly generated
                // attribute key before it is saved.
                for (int i = 0; i < listSize; i++) {
                    Attribute context = (Attribute) dynamicCtxVector.elementAt(i);

                    // associate the context with this service
                    context.setServiceKey(serviceKey);

                    //determine the key of the context
                    context.setAttributeKey(prop_uuidgen.uuidgen());

                    // save the contexts to the service
                    saveContext(context);
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    // not implemented by this datastore; does nothing
    public void saveAttribute(Attribute attribute) throws RegistryException {

    }

    // not implemented by this datastore; always returns null
    public Attribute fetchAttribute(String attributeKey)
            throws RegistryException {
        return null;
    }

    /**
     * Saves one context and all of its dependent rows. The attribute key must be set beforehand,
     * since names, access rights, assertions and lease are all stored under it. A null context or
     * no connection does nothing.
     */
    public void saveContext(Attribute context) throws RegistryException {
        try {
            // the database connection and context objects should be valid
            if ((context == null) || (connection == null)) {
                return;
            }

            // extract information about the context
            String contextKey = context.getAttributeKey();
            String sessionKey = context.getSessionKey();
            String serviceKey = context.getServiceKey();
            Vector attributeAssertionVector = context.getAttributeAssertionVector();

            // save the basic context information
            log.info("WSContextJDBCDataStore.saveContext I ");
            ContextTable.insert(context, connection);

            // save the names for the context
            log.info("WSContextJDBCDataStore.saveContext II");
            if ((context.getNameVector() != null) &&
                    (context.getNameVector().size() != 0)) {
                ContextNameTable.insert(contextKey, context.getNameVector(),
                        connection);
            }

            // save the context's information based on the presence of
            // service or session ids.
            log.info("WSContextJDBCDataStore.saveContext III");
            // A context can be linked to a service, a session or both. A null or empty key means
            // no link of that kind is written.
            if ((serviceKey != null) && (serviceKey.length() != 0)) {
                ServiceContextTable.insert(context, connection);
            }

            if ((sessionKey != null) && (sessionKey.length() != 0)) {
                SessionContextTable.insert(context, connection);
            }

            // if the access info is present, save it to the database
            if ((contextKey != null) && (contextKey.length() != 0)) {
                AttributeAccessInfos accessInfos = context.getAttributeAccessRightInfos();

                if (accessInfos != null) {
                    AttributeAccessInfo accessInfo = accessInfos.getGroupAttributeAccessInfo();
                    Vector publisherID_Vector = accessInfo.getPublisherIDVector();

                    if ((publisherID_Vector != null) &&
                            (publisherID_Vector.size() != 0)) {
                        ContextPublisherTable.insert(contextKey,
                                publisherID_Vector, connection);
                    }
                }
            }

            // save the attribute assertions if any are present
            if ((attributeAssertionVector != null) &&
                    (attributeAssertionVector.size() != 0)) {
                for (Iterator iter = attributeAssertionVector.iterator();
                        iter.hasNext(); ) {
                    AttributeAssertion context_assertion = (AttributeAssertion) iter.next();
                    // Each assertion is tied to this context twice: as the attribute it belongs to
                    // and as its subject.
                    context_assertion.setAttributeKey(contextKey);
                    context_assertion.setAssertionSubjectKey(contextKey);
                    AttributeAssertionTable.insert(context_assertion,
                            connection);
                }
            }

            //store the lease information
            log.info(
                    "org.apachche.juddi.datastore.jdbc.JDBCDataStore.saveAttribute() before lease ");
            Lease lease = context.getLease();
            log.info(
                    "org.apachche.juddi.datastore.jdbc.JDBCDataStore.saveAttribute() after lease = " +
                    lease);
            // The lease is stored under the context key, which is how fetchContext and
            // deleteContext find it again.
            if (lease != null) {
                lease.setObjectKey(contextKey);
                saveContextLease(lease);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Context, service and session leases share one object-lease table. The caller must set the
     * lease's object key before calling.
     */
    public void saveContextLease(Lease lease) throws RegistryException {
        try {
            // save the lease object to the database if the database and lease
            // objects are valid
            if ((lease != null) && (connection != null)) {
                LeaseTable.insertObjectLease(lease, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void saveServiceLease(Lease lease) throws RegistryException {
        try {
            // save the lease object to the database if the database and lease
            // objects are valid
            if ((lease != null) && (connection != null)) {
                LeaseTable.insertObjectLease(lease, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    public void saveSessionLease(Lease lease) throws RegistryException {
        try {
            // save the lease object to the database if the database and lease
            // objects are valid
            if ((lease != null) && (connection != null)) {
                LeaseTable.insertObjectLease(lease, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    // returns a vector of session keys matching the parameters
    public Vector findSession(Vector serviceKeyVector, Vector nameVector,
            AttributeBag contextBag, Lease lease,
            FindQualifiers findQualifiers) throws RegistryException {
        Vector sessionKey_Vector = null;

        try {
            if ((serviceKeyVector != null) && (serviceKeyVector.size() > 0)) {
                sessionKey_Vector = FindSessionByServiceKeyBagQuery.select(serviceKeyVector,
                        sessionKey_Vector, findQualifiers, connection);
            }

            if (sessionKey_Vector != null) {
                log.info(
                        "SESSION_KEY VECTOR size after FindSessionByServiceKeyQuery  = " +
                        sessionKey_Vector.size());
            }

            if ((contextBag != null) && (contextBag.size() > 0) &&
                    (contextBag.getAttributeVector() != null)) {
                sessionKey_Vector = FindSessionByContextBagQuery.select(contextBag,
                        sessionKey_Vector, findQualifiers, connection);
            }

            if (sessionKey_Vector != null) {
                log.info(
                        "SESSION_KEY VECTOR size after FindSessionByContextBagQuery  = " +
                        sessionKey_Vector.size());
            }

            if (lease != null) {
                sessionKey_Vector = FindSessionByLeaseQuery.select(lease,
                        sessionKey_Vector, findQualifiers, connection);
            }

            if (sessionKey_Vector != null) {
                log.info(
                        "SESSION_KEY VECTOR size after FindSessionByLeaseQuery  = " +
                        sessionKey_Vector.size());
            }

            if (nameVector != null) {
                sessionKey_Vector = FindSessionByNameQuery.select(nameVector,
                        sessionKey_Vector, findQualifiers, connection);
            }

            if (sessionKey_Vector != null) {
                log.info(
                        "SESSION_KEY VECTOR size after FindSessionByNameQuery  = " +
                        sessionKey_Vector.size());
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return sessionKey_Vector;
    }

    // returns a vector of service keys matching the parameters
    public Vector findSessionService(Vector sessionKeyVector,
            Vector keyVector, AttributeBag contextBag,
            FindQualifiers findQualifiers) throws RegistryException {
        // Starts from the caller's key vector, so the session and context-bag steps build on it.
        // With no criteria, keyVector is returned as given.
        Vector serviceKey_Vector;
        serviceKey_Vector = keyVector;
        try {
            // FIND SERVICES FOR THE SPECIFIED SESSIONS
            if ((sessionKeyVector != null) && (sessionKeyVector.size() > 0)) {
                serviceKey_Vector = FindServiceBySessionKeyBagQuery.select(sessionKeyVector,
                        serviceKey_Vector, findQualifiers, connection);
            }

            if (serviceKey_Vector != null) {
                log.info(
                        "SERVICE_KEY VECTOR size after FindServiceBySessionKeyBagQuery  = " +
                        serviceKey_Vector.size());
            }

            // FIND SERVICES WITH THE SPECIFIED ATTRIBUTES
            if ((contextBag != null) && (contextBag.size() > 0) &&
                    (contextBag.getAttributeVector() != null)) {
                serviceKey_Vector = FindServiceByContextBagQuery.select(contextBag,
                        serviceKey_Vector, findQualifiers, connection);
            }

            if (serviceKey_Vector != null) {
                log.info(
                        "SERVICE_KEY VECTOR size after FindServiceByContextBagQuery  = " +
                        serviceKey_Vector.size());
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return serviceKey_Vector;

    }

    // not supported by this datastore; always returns null
    public Vector findService(String businessKey, Vector nameVector,
            CategoryBag categoryBag, TModelBag tModelBag,
            FindQualifiers findQualifiers) throws RegistryException {
        return null;
    }

    /**
     * Not supported by this datastore; always returns null.
     */
    public Vector findService(String businessKey, Vector nameVector,
            CategoryBag categoryBag, TModelBag tModelBag,
            AttributeBag attributeBag, FindQualifiers findQualifiers)
            throws RegistryException {
        return null;

    }

    /**
     * Not supported by this datastore; always returns null.
     */
    public Vector findService(String businessKey, Vector nameVector,
            CategoryBag categoryBag, TModelBag tModelBag,
            AttributeBag attributeBag, Lease lease,
            FindQualifiers findQualifiers) throws RegistryException {
        return null;

    }

    /**
     * Not supported by this datastore; always returns null.
     */
    public Vector findServiceAttribute(String serviceKey,
            CategoryBag categoryBag, Lease lease,
            FindQualifiers findQualifiers) throws RegistryException {
        return null;

    }

    /**
     * Session and service keys together select contexts carrying both links, and either one alone
     * selects by that link. The lease and name steps then take the resulting keys. Returns null if
     * no criterion is given.
     */
    public Vector findContext(String sessionKey, String serviceKey,
            Vector nameVector, Lease lease, FindQualifiers findQualifiers)
            throws RegistryException {
        Vector contextKey_Vector = null;
        try {
            // check to see if both serviceKey and sessionKey are present
            // if so then look for contexts that have both ids associated with them
            if ((serviceKey != null) && (sessionKey != null)) {
                contextKey_Vector = FindContextBySessionAndServiceKeyQuery.select(sessionKey,
                        serviceKey, contextKey_Vector, findQualifiers,
                        connection);
            } else if (serviceKey != null) { // find contexts with this service key

                contextKey_Vector = FindContextByServiceKeyQuery.select(serviceKey,
                        contextKey_Vector, findQualifiers, connection);
            } else if (sessionKey != null) { // find contexts with this session key
                contextKey_Vector = FindContextBySessionKeyQuery.select(sessionKey,
                        contextKey_Vector, findQualifiers, connection);
            }

            // output the size of the vector
            if (contextKey_Vector != null) {
                log.info("keyVector size 1 = " + contextKey_Vector.size());
            }

            // find the context based on the lease time
            if (lease != null) {
                contextKey_Vector = FindContextByLeaseQuery.select(lease,
                        contextKey_Vector, findQualifiers, connection);
            }

            // output the size of the vector
            if (contextKey_Vector != null) {
                log.info("keyVector size 2 = " + contextKey_Vector.size());
            }

            if (nameVector != null) {
                log.info("nameVector = " + nameVector.toString());
                contextKey_Vector = FindContextByNameQuery.select(nameVector,
                        contextKey_Vector, findQualifiers, connection);
            }

            if (contextKey_Vector != null) {
                log.info(
                        "CONTEXT_KEY VECTOR size after FindContextByNameQuery  = " +
                        contextKey_Vector.size());
            }

        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return contextKey_Vector;
    }

    /**
     * Runs a service-key step and then a lease step, each receiving the previous keys. Returns
     * null if both criteria are absent.
     */
    public Vector findServiceContext(String serviceKey, Lease lease,
            FindQualifiers findQualifiers) throws RegistryException {
        Vector keyVector = null;
        try {
            if (serviceKey != null) {
                keyVector = FindContextByServiceKeyQuery.select(serviceKey,
                        keyVector, findQualifiers, connection);
            }
            log.info("DEBUG POINT...");

            if (keyVector != null) {
                log.info("keyVector size 1 = " + keyVector.size());
            }

            if (lease != null) {
                keyVector = FindContextByLeaseQuery.select(lease, keyVector,
                        findQualifiers, connection);
            }

            if (keyVector != null) {
                log.info("keyVector size 3 = " + keyVector.size());
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
        return keyVector;
    }

    /**
     * Same as findServiceContext, but keyed by session.
     */
    public Vector findSessionContext(String sessionKey, Lease lease,
            FindQualifiers findQualifiers) throws RegistryException {
        Vector keyVector = null;
        try {
            if (sessionKey != null) {
                keyVector = FindContextBySessionKeyQuery.select(sessionKey,
                        keyVector, findQualifiers, connection);
            }

            if (keyVector != null) {
                log.info("keyVector size 1 = " + keyVector.size());
            }

            if (lease != null) {
                keyVector = FindContextByLeaseQuery.select(lease, keyVector,
                        findQualifiers, connection);
            }

            if (keyVector != null) {
                log.info("keyVector size 3 = " + keyVector.size());
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
        return keyVector;
    }

    /**
     * Does nothing in this datastore.
     */
    public void deleteAttribute(String attributeKey) throws RegistryException {
    }

    /**
     * Removes the context row along with its publisher, service and session links, lease,
     * assertions and names, all keyed by the context key.
     */
    public void deleteContext(String contextKey) throws RegistryException {
        try {
            // make sure that both contextKey and database connection are valid
            if ((contextKey != null) && (connection != null)) {
                // delete the context from the context table
                ContextTable.deleteByContextKey(contextKey, connection);

                // delete the publishers from the context
                ContextPublisherTable.deleteByContextKey(contextKey, connection);

                // delete the service and session assocations for the context
                ServiceContextTable.delete(contextKey, connection);
                SessionContextTable.delete(contextKey, connection);

                // delete the context lease
                LeaseTable.deleteObjectLease(contextKey, connection);

                // delete the assertions
                AttributeAssertionTable.deleteByAttributeKey(contextKey,
                        connection);

                // delete the names
                ContextNameTable.delete(contextKey, connection);
            }
        } catch (SQLException sqlex) {
            log.error(sqlex.getMessage(), sqlex);
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Always returns null in this datastore.
     */
    public AttributeInfo fetchAttributeInfo(String attributeKey)
            throws RegistryException {
        return null;
    }

    /**
     * Returns the service with its dynamic contexts, always as a bag, which may be empty. Returns
     * null when the key or connection is missing.
     */
    public BusinessService fetchSessionService(String serviceKey)
            throws RegistryException {
        BusinessService service = null;

        try {
            // makesure that the serviceKey and database connection are valid
            if ((serviceKey != null) && (connection != null)) {
                // get the basic service information
                service = SessionServiceTable.select(serviceKey, connection);

                // find all the contexts within the service
                Vector temp = fetchContextByServiceKey(serviceKey);
                Vector contextVector = null;
                if (temp != null) {
                    contextVector = new Vector();

                    // copy each fetched context into the vector of contexts
                    Iterator iter = temp.iterator();
                    while (iter.hasNext()) {
                        Attribute context = (Attribute) iter.next();
                        String contextKey = context.getAttributeKey();
                        log.info("contextKey = " + contextKey);

                        // add the context to the vector of contexts
                        contextVector.add(context);
                    }
                }

                // save the contexts back to the service object
                AttributeBag contextBag = new AttributeBag();
                contextBag.setAttributeVector(contextVector);
                service.setDynamicContextBag(contextBag);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        // return service
        return service;
    }

    /**
     * Always returns false in this datastore.
     */
    public boolean isServicePublisher(String serviceKey, String publisherID)
            throws RegistryException {
        return false;

    }

    /**
     * Always returns null in this datastore.
     */
    public BusinessService fetchService(String serviceKey)
            throws RegistryException {
        return null;
    }

    /**
     * Contexts are deleted before the service row, since they are found through their link to this
     * service key.
     */
    public void deleteSessionService(String serviceKey)
            throws RegistryException {
        try {
            // make sure that both the serviceKey and db connection are valid
            if ((serviceKey != null) && (connection != null)) {
                // delete all the contexts associated with the service
                deleteContextByServiceKey(serviceKey);

                // delete the lease
                LeaseTable.deleteObjectLease(serviceKey, connection);

                // finally, delete the actual service info
                SessionServiceTable.delete(serviceKey, connection);
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    // not implemented by this datastore; does nothing
    public void deleteService(String serviceKey) throws RegistryException {
    }

    /**
     * Each service is reloaded in full by its key so that its dynamic contexts are included.
     * Returns an empty vector, never null, when nothing matches or the key or connection is
     * missing.
     */
    private Vector fetchServiceBySessionKey(String sessionKey)
            throws RegistryException {
        // begin with a blank list of services
        Vector serviceList = new Vector();
        try {
            // make sure that both the key and connection are valid
            if ((sessionKey != null) && (connection != null)) {
                Vector tempList = SessionServiceTable.selectBySessionKey(sessionKey,
                        connection);
                // fetch and store each service
                for (int i = 0; i < tempList.size(); i++) {
                    BusinessService service = (BusinessService) tempList.elementAt(
                            i);
                    log.info("service = " + service);
                    serviceList.add(fetchSessionService(service.getServiceKey()));
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        // return the vector of services
        return serviceList;
    }

    /**
     * The link table yields only keys, so each context is deleted in full through deleteContext.
     */
    private void deleteContextBySessionKey(String sessionKey)
            throws RegistryException {
        try {
            // make sure that both sessionKey and connection are valid
            if ((sessionKey != null) && (connection != null)) {
                // fetch all of the contexts from this session
                Vector contexts = SessionContextTable.selectBySessionKey(sessionKey,
                        connection);
                int listSize = contexts.size();

                // delete the context
                for (int i = 0; i < listSize; i++) {
                    Attribute context = (Attribute) contexts.elementAt(i);
                    deleteContext(context.getAttributeKey());
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }
    }

    /**
     * Same as deleteContextBySessionKey, but follows service links.
     */
    private void deleteContextByServiceKey(String serviceKey)
            throws RegistryException {
        try {
            // make sure that both serviceKey and connection are valid
            if ((serviceKey != null) && (connection != null)) {
                // fetch all of the contexts from this service
                Vector contexts = ServiceContextTable.selectByServiceKey(serviceKey,
                        connection);
                int listSize = contexts.size();

                // delete the context
                for (int i = 0; i < listSize; i++) {
                    Attribute context = (Attribute) contexts.elementAt(i);
                    deleteContext(context.getAttributeKey());
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

    }

    // fetches a context from the database given its unique key
    public Attribute fetchContext(String contextKey) throws RegistryException {
        Attribute context = null;
        log.info(
                "cgl.fthpis.datastore.jdbc.JDBCDataStore.java => fetchContext => contextKey = " +
                contextKey);

        try {
            // make sure that both contextKey and connection are valid
            if ((contextKey != null) && (connection != null)) {
                // get the basic context information
                context = ContextTable.select(contextKey, connection);
                if (context == null) {
                    return null;
                }

                // fetch all of the context names
                Vector contextnamevector = ContextNameTable.select(contextKey,
                        connection);
                log.info("fetchContext => contextnamevector = " +
                        contextnamevector);
                context.setNameVector(contextnamevector);

                // checks for session assocaition
                Attribute sessionContext = SessionContextTable.select(contextKey, connection);
                if (sessionContext != null) {
                    context.setSessionKey(sessionContext.getSessionKey());
                }

                // checks for service association
                Attribute serviceContext = ServiceContextTable.select(contextKey, connection);
                if (serviceContext != null) {
                    context.setServiceKey(serviceContext.getServiceKey());
                }

                // associate lease if one is present
                Lease lease = new Lease();
                Vector v = LeaseTable.selectObjectLease(contextKey, connection);
                if ((v != null) && (v.size() != 0)) {
                    lease = (Lease) v.elementAt(0);
                    context.setLease(lease);
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        return context;
    }

    /**
     * Each linked context is reloaded in full through fetchContext. The result is never null; it
     * is empty when nothing matches or the key or connection is missing.
     */
    private Vector fetchContextBySessionKey(String sessionKey)
            throws RegistryException {
        // begin with a blank list of contexts
        Vector contextVector = new Vector();
        try {
            // make sure that both the key and connection are valid
            if ((sessionKey != null) && (connection != null)) {
                Vector tempList = SessionContextTable.selectBySessionKey(sessionKey,
                        connection);
                // fetch and store each context
                for (int i = 0; i < tempList.size(); i++) {
                    Attribute context = (Attribute) tempList.elementAt(i);
                    contextVector.add(fetchContext(context.getAttributeKey()));
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        // return the vector of contexts
        return contextVector;
    }

    /**
     * Same as fetchContextBySessionKey, but follows service links.
     */
    private Vector fetchContextByServiceKey(String serviceKey)
            throws RegistryException {
        // begin with a blank list of contexts
        Vector contextVector = new Vector();
        try {
            // make sure that both the key and connection are valid
            if ((serviceKey != null) && (connection != null)) {
                Vector tempList = ServiceContextTable.selectByServiceKey(serviceKey,
                        connection);
                // fetch and store each context
                for (int i = 0; i < tempList.size(); i++) {
                    Attribute context = (Attribute) tempList.elementAt(i);
                    contextVector.add(fetchContext(context.getAttributeKey()));
                }
            }
        } catch (SQLException sqlex) {
            throw new RegistryException(sqlex);
        }

        // return the vector of contexts
        return contextVector;
    }

    /**
     * Always returns false in this datastore.
     */
    public boolean isValidAttributeKey(String attributeKey)
            throws RegistryException {
        return false;
    }

    /**
     * Always returns false in this datastore.
     */
    public boolean isValidServiceKey(String serviceKey)
            throws RegistryException {
        return false;
    }

    /**
     * performs the main testing of the jdbc implementation of the
     * datastore
     */
    public static void main(String[] args) throws Exception {
        // The pool setting is applied before the connection is acquired. The connection is closed
        // in finally even if a test throws.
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

    /**
     * tests jdbc database tables
     */
    public static void test(Connection conn) throws Exception {
        log.info("Starting JDBCDataStore Test");

        BusinessServiceTable.test(conn);

        AttributeTable.test(conn);

        log.info("Concluding JDBCDataStore Test");
    }
}
