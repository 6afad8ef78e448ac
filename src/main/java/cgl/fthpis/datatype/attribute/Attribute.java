/*
 * Holds one attribute record, also logged as a context, as a mutable RegistryObject. It carries
 * identifying keys and names, the value and its type, access rights, a lease, category and
 * assertion lists, and replication bookkeeping: dirty bit, request count, affinity, primary-copy
 * host, replica servers, per-host access counts, index keys, and per-host distance and memory-load
 * figures. Each member is a plain getter, setter or adder, with no checks across fields.
 * List-style fields are created lazily, and which accessor creates them decides whether a getter
 * can return null.
 */
package cgl.fthpis.datatype.attribute;

import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.fthpis.datatype.session.SessionEntity;

import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.CategoryBag;
import org.apache.juddi.datatype.KeyedReference;
import org.apache.juddi.datatype.Name;
import org.apache.juddi.datatype.RegistryObject;

public class Attribute implements RegistryObject {

	private static Log log = LogFactory.getLog(Attribute.class);
	public String contextCounter;
	public String attributeKey;
	public String serviceKey;
	public String serviceName;
	public String businessKey;
	public String metadataType;// fthpis, ebxml etc.
	public int metadataLocation;
	public String attribute_name;
	public String attribute_value;
	BusinessService service;
	SessionEntity session;
	String sessionKey;
	Vector nameVector;
	AttributeValueType attribute_value_type;
	AttributeFindQualifier attribute_find_qualifier;
	Lease lease;
	CategoryBag categoryBag;
	Vector attributeAssertionVector;
	AttributeAccessInfos attribute_access_infos;
	long property_version;
	Vector vector;
	HashMap IndexKeyHashMap;
	/**
	 * Counters start at request count 0, affinity 1 and dirty bit 0 and change only through their
	 * setters.
	 */
	int rcount = 0;
	int affinity = 1;
	int dirty_bit=0;
	HashMap FTHPISContextAccessHashMap;
	
	boolean isupdated = false;
	boolean isnewlystored = false;
	boolean isPrimaryCopy = false;
	String primary_copy_hostName;
	HashMap FTHPISContextReplicaServerHashMap;
	/**
	 * Unlike the other maps, the distance and memory-load maps are created with the object. Their
	 * getters return a non-null map unless a setter passes null.
	 */
	HashMap fthpisNodeDistancesMap = new HashMap();
	HashMap fthpisNodeMemoryLoadMap = new HashMap();
	public Attribute() {
		log.info("cgl.fthpis.datatype.attribute.Attribute() || ...Context() constructor called.");
	}
	
	public void setMetadataLocation(int fthpislocation){
		this.metadataLocation = fthpislocation;
	}
	public int getMetadataLocation(){
		return metadataLocation;
	}
	
	/**
	 * The counter is kept as a decimal string; for example, setContextCounter(7) stores "7" and
	 * getSetContextCounter() parses it back to 7.
	 */
	public void setContextCounter(int counter){
		contextCounter = new Integer(counter).toString();
	}
	/**
	 * contextCounter must hold an integer string. Before any setContextCounter call or direct
	 * write it is null, and Integer.parseInt throws NumberFormatException.
	 */
	public int getSetContextCounter (){
		return Integer.parseInt(contextCounter);
	}
	
	public void setDirty_bit (int fthpisbit){
		dirty_bit = fthpisbit;
	}
	public int getDirty_bit(){
		return dirty_bit;
	}
	public void setMetadataType(String fthpisMetadataType){
		metadataType = fthpisMetadataType;
	}
	public String getMetadataType (){
		return metadataType;
	}
	
	public void setSessionKey(String value) {
		sessionKey = value;
	}
	public String getSessionKey() {
		return sessionKey;
	}
	
	public boolean isUpdated() {
		return isupdated;
	}
	/**
	 * isupdated and isnewlystored start false and change only through updateOccured and
	 * newlyStored; no other member of this class touches them.
	 */
	public void updateOccured(boolean value) {
		isupdated = value;
	}
	
	public boolean isNewlyStored() {
		return isnewlystored;
	}
	public void newlyStored(boolean value) {
		isnewlystored = value;
	}
	
	public void setServiceKey(String value) {
		serviceKey = value;
	}
	public String getServiceKey() {
		return serviceKey;
	}
	
	public void setAttributeKey(String value) {
		attributeKey = value;
	}
	public String getAttributeKey() {
		return attributeKey;
	}
	
	public void setBusinessKey(String value) {
		businessKey = value;
	}
	public String getBusinessKey() {
		return businessKey;
	}
	
	public void setAttributeName(String value) {
		attribute_name = value;
	}
	public String getAttributeName() {
		return attribute_name;
	}
	
	public void setAttributeAccessRightInfos(AttributeAccessInfos infos) {
		attribute_access_infos = infos;
	}
	public AttributeAccessInfos getAttributeAccessRightInfos() {
		return attribute_access_infos;
	}
	
	public void setAttributeValueType(AttributeValueType value) {
		attribute_value_type = value;
	}
	public AttributeValueType getAttributeValueType() {
		return attribute_value_type;
	}
	
	public String getAttributeValue() {
		return attribute_value;
	}
	public void setAttributeValue(String value) {
		attribute_value = value;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String value) {
		serviceName = value;
	}
	
	public AttributeFindQualifier getAttributeFindQualifier() {
		return attribute_find_qualifier;
	}
	public void setAttributeFindQualifier(AttributeFindQualifier  value) {
		attribute_find_qualifier = value;
	}
	
	/**
	 * Null references are ignored. The CategoryBag is created on the first non-null add, so
	 * getCategoryBag returns null until then.
	 */
	public void addCategory(KeyedReference keyedReference) {
		if (keyedReference == null)
			return;
		if (categoryBag == null)
			categoryBag = new CategoryBag();
		categoryBag.addKeyedReference(keyedReference);
	}
	public CategoryBag getCategoryBag() {
		return categoryBag;
	}
	public void setCategoryBag(CategoryBag value) {
		categoryBag = value;
	}
	
	/**
	 * Follows the same lazy pattern as addCategory: null is skipped and the Vector is created on
	 * first use. A repeated assertion is appended again.
	 */
	public void addAttributeAssertion(AttributeAssertion assertion) {
		if (assertion == null)
			return;
		if (attributeAssertionVector == null)
			attributeAssertionVector = new Vector();
		attributeAssertionVector.add(assertion);
	}
	public Vector getAttributeAssertionVector() {
		return attributeAssertionVector;
	}
	public void setAttributeAssertionVector(Vector vector) {
		attributeAssertionVector = vector;
	}
	
	public Lease getLease() {
		return lease;
	}
	public void setLease(Lease value) {
		lease = value;
	}
	
	/**
	 * getNameVector stays null until a non-null Name is added or a vector is set.
	 */
	public void addName(Name name) {
		if (name == null)
			return;
		if(nameVector == null) 
			nameVector = new Vector();
		nameVector.add(name);
	}
	public void setNameVector(Vector vector) {
		nameVector = vector;
	}
	public Vector getNameVector() {
		return nameVector;
	}
	
	public void setAttributeVersion(long version) {
		property_version = version;
	}
	public long getAttributeVersion() {
		return property_version;
	}
	
	public void setAffinityNumber(int affinityNumber){
		affinity = affinityNumber;
	}
	public int getAffinityNumber(){
		return affinity;
	}
	
	public void setRequestCount(int requestCount){
		rcount = requestCount;
	}
	public int getRequestCount(){
		return rcount;
	}
	/**
	 * Records an access count per host name. A second call for the same host replaces the earlier
	 * count, a null host is ignored, and a null count is stored.
	 */
	public void addHostingServer(String hostName, Integer ccount) {
		if (hostName == null)
			return;
		if (FTHPISContextAccessHashMap == null)
			FTHPISContextAccessHashMap = new HashMap();
		FTHPISContextAccessHashMap.put(hostName,ccount);
	}
	public void setFTHPISContextAccessHashMap(HashMap fthpisMap){
		FTHPISContextAccessHashMap=fthpisMap;
	}
	/**
	 * Creates an empty map on demand, so this getter never returns null, unlike getCategoryBag or
	 * getNameVector.
	 */
	public HashMap getFTHPISContextAccessHashMap(){
		if (FTHPISContextAccessHashMap == null)
			FTHPISContextAccessHashMap = new HashMap();
		return FTHPISContextAccessHashMap;
	}
	public Vector getEntries() {
		return vector;
	}
	public void setEntries(Vector vector) {
		this.vector = vector;
	}
	
	public void setPrimaryCopyHostName(String hostName){
		primary_copy_hostName = hostName;
	}
	public String getPrimaryCopyHostName(){
		return primary_copy_hostName;
	}
	
	/**
	 * Maps a replica address to a number. A repeated address overwrites its earlier entry, and a
	 * null address is skipped.
	 */
	public void addRelicaServer(String IPaddress, Integer numberData) {
		if (IPaddress == null)
			return;
		if (FTHPISContextReplicaServerHashMap == null)
			FTHPISContextReplicaServerHashMap = new HashMap();
		FTHPISContextReplicaServerHashMap.put(IPaddress,numberData);
	}
	public void setFTHPISContextReplicaServerHashMap(HashMap hashMap){
		FTHPISContextReplicaServerHashMap=hashMap;
	}
	public HashMap getFTHPISContextReplicaServerHashMap(){
		if (FTHPISContextReplicaServerHashMap == null)
			FTHPISContextReplicaServerHashMap = new HashMap();
		return FTHPISContextReplicaServerHashMap;
	}
	
	public void setIsPrimaryCopy(boolean isprimarycpy){
		isPrimaryCopy = isprimarycpy;
	}
	public boolean getIsPrimaryCopy(){
		return isPrimaryCopy;
	}
	
	public void setBusinessService(BusinessService value){
		service = value;
	}
	public BusinessService getBusinessService(){
		return service;
	}
	
	public void setSession(SessionEntity value){
		session = value;
	}
	public SessionEntity getSessionEntity(){
		return session;
	}
	
	/**
	 * Keeps one location string per index key, and the last call for a key wins. The getter below
	 * creates the map lazily, so it never returns null.
	 */
	public void addIndexKey(String index, String whereAmI) {
		if (index == null)
			return;
		if (IndexKeyHashMap == null)
			IndexKeyHashMap = new HashMap();
		IndexKeyHashMap.put(index,whereAmI);
	}
	public void setIndexKeyHashMap(HashMap hashMap){
		IndexKeyHashMap=hashMap;
	}
	public HashMap getIndexKeyHashMap(){
		if (IndexKeyHashMap == null)
			IndexKeyHashMap = new HashMap();
		return IndexKeyHashMap;
	}
	
	/**
	 * The host must already have a distance entry. For an unknown name the lookup yields null, and
	 * unboxing it after the Long cast throws NullPointerException.
	 */
	public long getFTHPISHostDistance(String fthpisHostName){
		return ((Long)fthpisNodeDistancesMap.get(fthpisHostName)).longValue();
		}
	/**
	 * Boxes the distance into a Long, the type the getter casts back to. For the same reason, a
	 * map passed to the HashMap overload must hold Long values.
	 */
	public void setFTHPISHostDistance(String fthpisHostName, long fthpisNodeDistance) {
		fthpisNodeDistancesMap.put(fthpisHostName, new Long(fthpisNodeDistance));
		}
	public HashMap getFTHPISHostDistanceHashMap(){
		return fthpisNodeDistancesMap;
	}
	/**
	 * Replaces the whole distance map with the caller's map object rather than copying its
	 * entries.
	 */
	public void setFTHPISHostDistance(HashMap fthpisMap) {
		fthpisNodeDistancesMap = fthpisMap;
		}
	
	/**
	 * Has the same precondition as getFTHPISHostDistance: the host needs a Long entry here, or
	 * unboxing the null lookup throws NullPointerException.
	 */
	public long getFTHPISHostMemoryLoad(String fthpisHostName){
			return ((Long)fthpisNodeMemoryLoadMap.get(fthpisHostName)).longValue();
			}
		public void setFTHPISHostMemoryLoad(String fthpisHostName, long fthpisMemoryLoad) {
			fthpisNodeMemoryLoadMap.put(fthpisHostName, new Long(fthpisMemoryLoad));
			}
		public HashMap getFTHPISHostMemoryLoadHashMap(){
			return fthpisNodeMemoryLoadMap;
		}
		/**
		 * Replaces the memory-load map. Its values must be Long for getFTHPISHostMemoryLoad to
		 * cast them.
		 */
		public void setFTHPISHostMemoryLoad(HashMap fthpisMap) {
			fthpisNodeMemoryLoadMap = fthpisMap;
			}

}
