/*
 * Declares a registry data store contract covering publishers and their auth tokens, services with
 * attributes and leases, and WS-Context sessions and contexts, plus connection and transaction
 * control. Each object kind has save, fetch, delete and key-check methods, and most have a find
 * method that returns its matches in a Vector. The isXxxPublisher, isSessionAdmin and
 * isValidXxxKey checks answer yes or no for a key and publisher, and the throws clauses declare
 * RegistryException for every operation from beginTrans on.
 */
package cgl.fthpis.datastore;

import cgl.fthpis.datatype.Publisher;
import cgl.fthpis.datatype.PublisherInfo;
import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.fthpis.datatype.session.SessionEntity;

import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import org.apache.juddi.datatype.CategoryBag;
import org.apache.juddi.datatype.TModelBag;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.error.RegistryException;

/**
 * The operations that both FTHPIS data stores offer: the Extended UDDI store
 * (JDBCDataStore) and the WS-Context store (WSContextJDBCDataStore).
 */
public interface FTHPISDataStore {
    public void release();
    public Connection getConnection();
    public void setConnection(Properties props);
    /**
     * The transaction brackets are separate calls, so work done between beginTrans and commit or
     * rollback is grouped only by the caller keeping that order.
     */
    public void beginTrans() throws RegistryException;
    public void commit() throws RegistryException;
    public void rollback() throws RegistryException;
    public void savePublisher(Publisher publisher) throws RegistryException;
    public void deletePublisher(String publisherID) throws RegistryException;
    public PublisherInfo fetchPublisherInfo(String publisherID) throws RegistryException;
    public Vector findPublisher(String name, FindQualifiers findQualifiers) throws RegistryException;
    public Publisher getPublisher(String publisherID) throws RegistryException;
    public boolean isAdministrator(String publisherID) throws RegistryException;
    public boolean isEnabled(String publisherID) throws RegistryException;
    public String generateToken(Publisher publisher) throws RegistryException;
    /**
     * AuthTokenTable.insert stores a token as active, with CREATED and LAST_USED set to now and
     * zero uses.
     */
    public void storeAuthToken(String token, Publisher publisher) throws RegistryException;
    public void retireAuthToken(String token) throws RegistryException;
    public Publisher getAuthTokenPublisher(String token) throws RegistryException;
    /**
     * AuthTokenTable.selectTokenState and selectLastUsed both return -1 for a token with no row,
     * so an implementation built on them must decide how an unknown token counts.
     */
    public boolean isAuthTokenExpired(String token) throws RegistryException;
    public void touchAuthToken(String token) throws RegistryException;
    public void saveService(BusinessService service) throws RegistryException;
    public Attribute fetchAttribute(String attributeKey) throws RegistryException;
    public void deleteAttribute(String attributeKey) throws RegistryException;
    public BusinessService fetchService(String serviceKey) throws RegistryException;
    public void deleteService(String serviceKey) throws RegistryException;
    public boolean isValidAttributeKey(String attributeKey) throws RegistryException;
    public boolean isValidServiceKey(String serviceKey) throws RegistryException;
    /**
     * BusinessServiceTable.verifyOwnership answers false for a null key or publisher ID without a
     * query, and otherwise counts a service as owned when the BUSINESS_ENTITY it belongs to has
     * that PUBLISHER_ID.
     */
    public boolean isServicePublisher(String serviceKey, String publisherID) throws RegistryException;
    public void saveAttribute(Attribute attribute) throws RegistryException;
    public void saveServiceLease(Lease lease) throws RegistryException;
    /**
     * The three findService overloads take the same leading filters; each later overload adds one
     * more, first an AttributeBag and then a Lease.
     */
    public Vector findService(String businessKey, Vector nameVector, CategoryBag categoryBag, TModelBag tModelBag, FindQualifiers findQualifiers) throws RegistryException;
    public Vector findService(String businessKey, Vector nameVector, CategoryBag categoryBag, TModelBag tModelBag, AttributeBag attributeBag, FindQualifiers findQualifiers) throws RegistryException;
    public Vector findService(String businessKey, Vector nameVector, CategoryBag categoryBag, TModelBag tModelBag, AttributeBag attributeBag, Lease lease, FindQualifiers findQualifiers) throws RegistryException;
    public Vector findServiceAttribute(String serviceKey, CategoryBag categoryBag, Lease lease, FindQualifiers findQualifiers) throws RegistryException;
    public void saveSessionService(BusinessService service) throws RegistryException;
    public BusinessService fetchSessionService(String serviceKey) throws RegistryException;
    public void saveContext(Attribute context) throws RegistryException;
    public void saveSession(SessionEntity session, String publisherID) throws RegistryException;
    public Attribute fetchContext(String contextKey) throws RegistryException;
    public SessionEntity fetchSession(String sessionKey) throws RegistryException;
    public void deleteSession(String sessionKey) throws RegistryException;
    public void deleteSessionService(String serviceKey) throws RegistryException;
    public void deleteContext(String contextKey) throws RegistryException;
    public Vector findSession(Vector serviceKeyVector, Vector nameVector, AttributeBag attributeBag, Lease lease, FindQualifiers findQualifiers) throws RegistryException;
    /**
     * FindContextByLeaseQuery returns an empty key list unchanged without a query, and a lease
     * without an expiration date only requires that the context have a lease row. With a date,
     * only finite leases expiring at or after it match, since infinite leases are stored without
     * dates.
     */
    public Vector findContext(String sessionKey, String serviceKey, Vector nameVector, Lease lease, FindQualifiers findQualifiers) throws RegistryException;
    public Vector findSessionService(Vector sessionKeyVector, Vector keyVector, AttributeBag contextBag, FindQualifiers findQualifiers) throws RegistryException;
    public boolean isSessionAdmin(String sessionKey, String publisherID) throws RegistryException;
    public boolean isSessionPublisher(String sessionKey, String publisherID) throws RegistryException;
    public boolean isContextPublisher(String contextKey, String publisherID) throws RegistryException;
    public boolean isValidSessionKey(String sessionKey) throws RegistryException;
    public boolean isValidContextKey(String contextKey) throws RegistryException;
}
