/*
 * Answers a service search request against the UDDI-side data store. It first checks the request's
 * criteria. With no name, category, attribute, tModel or lease criterion it returns an empty list
 * at once, and any find qualifier outside a fixed set is rejected before the store is touched.
 * Otherwise it loads connection properties, opens a transaction, asks the store for matching
 * service keys, fetches each service by key, commits, and wraps the results in a ServiceList. Each
 * failure after the transaction opens rolls it back, and the store is released on every path
 * through the try.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.ExtendedUDDIDataStoreFactory;
import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.request.FindService;
import cgl.fthpis.datatype.response.ServiceInfo;
import cgl.fthpis.datatype.response.ServiceInfos;
import cgl.fthpis.datatype.response.ServiceList;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.util.BootStrap;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.CategoryBag;
import org.apache.juddi.datatype.RegistryObject;
import org.apache.juddi.datatype.TModelBag;
import org.apache.juddi.datatype.request.FindQualifier;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.error.NameTooLongException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.TooManyOptionsException;
import org.apache.juddi.error.UnsupportedException;
import org.apache.juddi.util.Config;

public class FindServiceFunction {

    private static Log log =
        LogFactory.getLog(FindServiceFunction.class);

    Properties bootstrap = null;

    public FindServiceFunction() {
    }

    /**
     * Expects the argument to be a FindService; any other RegistryObject type makes the cast below
     * throw ClassCastException before any work is done.
     */
    public RegistryObject execute(RegistryObject regObject)
        throws RegistryException {
      	log.info("**** FindServiceFunction.execute(RegistryObject regObject) function called.");
        FindService request = (FindService) regObject;
        String generic = request.getGeneric();
        String businessKey = request.getBusinessKey();
        Vector nameVector = request.getNameVector();
        CategoryBag categoryBag = request.getCategoryBag();
        AttributeBag attributeBag = request.getAttributeBag();
        Lease lease = request.getLease();
        TModelBag tModelBag = request.getTModelBag();
        FindQualifiers qualifiers = request.getFindQualifiers();
        request.getMaxRows();

        ServiceList list = null;
        ServiceInfos infos = null;
        ServiceInfo info = null;

        // check if any search criterion is given
        boolean valueFound = false;

        // Only these fields count as criteria; a business key alone does not. For example, a
        // request carrying just a business key takes the early-return path and gets an empty list.
        // A non-null lease counts even without a size check.
        if ((nameVector != null && nameVector.size() != 0) ||
            (categoryBag != null && categoryBag.size() != 0) || (attributeBag!= null && attributeBag.size()!= 0) || 
               (lease != null) || 
            (tModelBag != null && tModelBag.size() != 0)) {
            valueFound = true;
        }

        // The empty reply still carries the caller's generic value and the operator from Config,
        // so it has the same shape as a real result.
        if (!valueFound) {
            list = new ServiceList();
            list.setServiceInfos(new ServiceInfos());
            list.setGeneric(generic);
            list.setOperator(Config.getOperator());
            list.setTruncated(false);

            return list;
        }

        // check if request is valid
        String qValue = null;
        FindQualifier qualifier = null;

        // Qualifiers are checked outside the try, so a rejected one throws before a data store is
        // obtained and nothing needs rolling back. Matching is exact and case-sensitive: a value
        // such as approximateMatch raises UnsupportedException with message
        // findQualifier=approximateMatch.
        if (qualifiers != null) {
            Vector qVector = qualifiers.getFindQualifierVector();

            if (qVector != null && qVector.size() > 0) {
                for (int i = 0; i < qVector.size(); i++) {
                    qualifier = (FindQualifier) qVector.elementAt(i);
                    qValue = qualifier.getValue();

                    if (qValue.equals("exactNameMatch") ||
                            qValue.equals("caseSensitiveMatch") ||
                            qValue.equals("orAllKeys") ||
                            qValue.equals("orLikeKeys") ||
                            qValue.equals("andAllKeys") ||
                            qValue.equals("sortByNameAsc") ||
                            qValue.equals("sortByNameDesc") ||
                            qValue.equals("sortByDateAsc") ||
                            qValue.equals("sortByDateDesc") ||
                            qValue.equals("serviceSubset")
                            || qValue.equals("combineCategoryBags")) {
                        // allowed
                    } else {
                        throw new UnsupportedException("findQualifier=" +
                            qValue);
                    }
                }
            }
        }

        // Nothing in this method sets this to true, so every returned list reports untruncated
        // results.
        boolean truncatedResults = false;

        Vector keyVector = null;
        FTHPISDataStore uddidataStore = null;
        uddidataStore = ExtendedUDDIDataStoreFactory.getDataStore();
        System.out.println("**** FindServiceFunction.execute(RegistryObject regObject) VI");
        try {
            Properties props = BootStrap.loadProperties("properties.properties");
            // Copies the UDDI database URL into the generic jdbcURL key that setConnection is
            // given, so this search runs against the UDDI database.
            props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.uddi.jdbcURL"));
            uddidataStore.setConnection(props);
            uddidataStore.beginTrans();
            log.info("**** FindServiceFunction.execute(RegistryObject regObject) VI-1");
            System.out.println("**** FindServiceFunction.execute(RegistryObject regObject) VI-2");
            // The business key, which played no part in the criteria check above, is passed here
            // together with the qualifiers.
            keyVector = uddidataStore.findService(businessKey, nameVector,
                    categoryBag, tModelBag, attributeBag,lease,qualifiers);
            System.out.println("**** FindServiceFunction.execute(RegistryObject regObject) VII ");
            info = null;
            infos = new ServiceInfos();
            Vector service_infos_vector = new Vector();
            BusinessService service = null;

            String item;
            Iterator iter = keyVector.iterator();

            // One fetchService call per key, in the order the store returned them. Each
            // ServiceInfo gets the key and a single-element vector holding its service. With no
            // keys the loop does nothing and the reply holds an empty ServiceInfos.
            while (iter.hasNext()) {
                item = (String) iter.next();
                info = new ServiceInfo();
                info.setServiceKey(item);
                service = uddidataStore.fetchService(item);
                Vector service_vector = new Vector();
                service_vector.add(service);
                info.setBusinessServiceVector(service_vector);
                service_infos_vector.add(info);
            }

            // Commit comes after every fetch, so a failure on any key leaves the transaction to
            // the rollback in the catch blocks.
            uddidataStore.commit();
            infos.setServiceInfoVector(service_infos_vector);
            list = new ServiceList();
            list.setGeneric(generic);
            list.setServiceInfos(infos);
            list.setOperator(Config.getOperator());
            list.setTruncated(truncatedResults);

            return list;
        } catch (TooManyOptionsException tmoex) {
            try {
                uddidataStore.rollback();
            } catch (Exception rbex) {
            }
            log.info(tmoex.getMessage());
            throw tmoex;
        } catch (NameTooLongException ntlex) {
            try {
                uddidataStore.rollback();
            } catch (Exception rbex) {
            }
            log.info(ntlex.getMessage());
            throw ntlex;
        } catch (UnsupportedException suppex) {
            try {
                uddidataStore.rollback();
            } catch (Exception rbex) {
            }
            log.info(suppex.getMessage());
            throw suppex;
        } catch (RegistryException regex) {
            try {
                uddidataStore.rollback();
            } catch (Exception rbex) {
            }
            log.error(regex);
            throw regex;
        } catch (Exception ex) {
            try {
                uddidataStore.rollback();
            } catch (Exception rbex) {
            }
            log.error(ex);
            throw new RegistryException(ex);
        } finally {
            if (uddidataStore != null) {
                uddidataStore.release();
            }
        }
    }

    public static void main(String[] args) {
    }

}
