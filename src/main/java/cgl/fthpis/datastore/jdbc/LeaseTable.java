/*
 * Keeps one lease row per object key in the LEASE table, holding its applied, start, expiry and
 * last-renewal times and an infinite flag. The insert, select and delete SQL strings are built
 * once in a static block and shared by the three data methods. insertObjectLease works out the
 * dates from the current time plus a millisecond timeout, deletes any existing row for the key,
 * then inserts. selectObjectLease turns each matching row back into a Lease. Callers own the
 * connection and the transaction, as test shows with begin, commit and rollback.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.lease.LeaseTimeOut;
import cgl.sequencer.uuidgen.UUIDGenFactory;
import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

public class LeaseTable {
  static private Log log = LogFactory.getLog(LeaseTable.class);

  /**
   * Set once in the static initializer; their placeholder order fixes the parameter indexes used
   * in the methods below.
   */
  static String insertObjectLeaseSQL = null;
  static String selectObjectLeaseSQL = null;
  static String deleteObjectLeaseSQL = null;
  static {
    StringBuffer sql = null;
    //object leasing
    //table LEASE
    sql = new StringBuffer(200);
    sql.append("INSERT INTO LEASE (");
    sql.append("OBJECT_KEY,");
    sql.append("LEASEAPPLIEDONDATE,");
    sql.append("LEASESTARTFROMDATE,");
    sql.append("LEASEEXPIRATIONDATE,");
    sql.append("LEASELASTRENEWALDATE,");
    sql.append("ISINFINITE) ");
    sql.append("VALUES (?,?,?,?,?,?)");
    insertObjectLeaseSQL = sql.toString();

    sql = new StringBuffer(200);
    sql.append("SELECT ");
    sql.append("LEASEAPPLIEDONDATE,");
    sql.append("LEASESTARTFROMDATE,");
    sql.append("LEASEEXPIRATIONDATE,");
    sql.append("LEASELASTRENEWALDATE,");
    sql.append("ISINFINITE ");
    sql.append("FROM LEASE ");
    sql.append("WHERE OBJECT_KEY=? ");
    selectObjectLeaseSQL = sql.toString();

    sql = new StringBuffer(100);
    sql.append("DELETE FROM LEASE ");
    sql.append("WHERE OBJECT_KEY=?");
    deleteObjectLeaseSQL = sql.toString();

  }

  /** insert a lease for an object, replacing any previous lease of it.
   */
  public static void insertObjectLease(Lease lease, Connection connection)
     throws SQLException {
    log.info("LeaseTable.insertObjectLease => a new record is inserted.");
    // inserted DB record from the passed in data
    PreparedStatement statement = null;
    String object_key = lease.getObjectKey();
    Timestamp lease_sql_end_date = null;
    Timestamp lease_sql_begin_date = null;
    Timestamp lease_applied_on_date = null;
    Timestamp lease_last_renewal_date = null;
    long timeout;
    Timestamp start_timeStamp = null;
    Timestamp stop_timeStamp = null;
    // The flag string is written unchanged to ISINFINITE, so a null flag stores null.
    String isInfinite = lease.getIsInfinte();

    LeaseTimeOut lease_time_out = lease.getLeaseTimeOut();
    // An absent LeaseTimeOut leaves the empty string here. For a finite lease, parsing it as a
    // Long then throws NumberFormatException before any SQL runs.
    String leaseTimeOut = "";
    if (lease_time_out != null) leaseTimeOut = lease_time_out.getLeaseTimeOut();
    //   check if the lease timeout information is the forever one
    if( isInfinite != null ) {
      // The literal "true" leaves all four timestamps null, so an infinite lease is stored with no
      // dates. Any other value takes the finite path.
      if( isInfinite.equals("true")) {
        stop_timeStamp = null;
      } else {
        // The timeout is read as milliseconds, since it is added to currentTimeMillis. For
        // example, "90000000000" puts the expiry about 1041.7 days after now.
        timeout = (new Long(leaseTimeOut)).longValue();
        log.info("inserted lease end date = " + leaseTimeOut);
        long currenttime = System.currentTimeMillis();
        start_timeStamp = new Timestamp(currenttime);
        stop_timeStamp = new Timestamp(currenttime+timeout);
        lease_sql_begin_date = start_timeStamp;
        lease_sql_end_date = stop_timeStamp;
        // Applied, start and last-renewal dates are all the same instant, the moment of insertion.
        lease_applied_on_date = lease_sql_begin_date;
        lease_last_renewal_date = lease_sql_begin_date;
        log.info("sql_begin_date = "+lease_sql_begin_date.toGMTString());
        log.info("sql_end_date = "+lease_sql_end_date.toGMTString());
      }
    } else {
        // A null flag is treated like a finite lease, so a timeout is required here too.
        timeout = (new Long(leaseTimeOut)).longValue();
        log.info("inserted lease end date = " + leaseTimeOut);
        long currenttime = System.currentTimeMillis();
        start_timeStamp = new Timestamp(currenttime);
        stop_timeStamp = new Timestamp(currenttime+timeout);
        lease_sql_begin_date = start_timeStamp;
        lease_sql_end_date = stop_timeStamp;
        lease_applied_on_date = lease_sql_begin_date;
        lease_last_renewal_date = lease_sql_begin_date;
        log.info("sql_begin_date = "+lease_sql_begin_date.toGMTString());
        log.info("sql_end_date = "+lease_sql_end_date.toGMTString());
    }

    // delete the previous lease if it is still there
    try {
      // Deleting first means that re-inserting an object key replaces its old row. Any failure of
      // the delete is swallowed, so the insert is still attempted.
      try {
         deleteObjectLease(object_key,connection);
      } catch (Exception ignore) {
      }
      statement = connection.prepareStatement(insertObjectLeaseSQL);
      // Indexes 1 to 6 follow the column order of the INSERT: key, applied, start, expiry, last
      // renewal, infinite flag.
      statement.setString(1, object_key);
      statement.setTimestamp(2, lease_applied_on_date);
      statement.setTimestamp(3, lease_sql_begin_date);
      statement.setTimestamp(4, lease_sql_end_date);
      statement.setTimestamp(5, lease_last_renewal_date);
      statement.setString(6, isInfinite);
      log.info("inserSQL = "+insertObjectLeaseSQL);
      log.info("insert into LEASE table:\n\n\t"+ insertObjectLeaseSQL+"\n\t OBJECT_KEY="+object_key+"\n\t LEASEAPPLIEDONDATE="+lease_applied_on_date+"\n\t LEASESTARTFROMDATE="+lease_sql_begin_date+"\n\t LEASEEXPIRATIONDATE="+lease_sql_end_date+"\n\t LEASELASTRENEWALDATE="+lease_last_renewal_date+"\n\t ISINFINITE="+isInfinite+"\n");
      statement.executeUpdate();
    } finally {
      try { statement.close(); } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /** obtain the leases stored for an object key.
   */
  public static Vector selectObjectLease(String object_key, Connection connection)
     throws SQLException {
    // Returns an empty Vector when no row has the key; otherwise it returns one Lease per row.
    log.info("LeaseTable.selectServiceLease => a record selection requested.");
    Vector results = new Vector();

    PreparedStatement statement = null;
    ResultSet resultSet = null;

    try {
      statement = connection.prepareStatement(selectObjectLeaseSQL);
      statement.setString(1, object_key);

      // object_key.toString() makes a null key fail here with NullPointerException, after
      // preparing but before executing.
      log.info("select from LEASE table:\n\n\t"+ selectObjectLeaseSQL+"\n\t OBJECT_KEY="+object_key.toString()+"\n");

      resultSet = statement.executeQuery();

      Lease lease = null;

      while( resultSet.next() ) {
        String isinfinite = resultSet.getString("ISINFINITE");
        String sd = null;
        Timestamp s_d = resultSet.getTimestamp("LEASESTARTFROMDATE");
        if( s_d != null ) {
          // A stored date becomes Timestamp.toString text such as "2020-01-01 10:00:00.0". A null
          // column, as for infinite leases, stays null.
          sd = new Timestamp(s_d.getTime()).toString();
        }
        String ed = null;
        Timestamp e_d = resultSet.getTimestamp("LEASEEXPIRATIONDATE");
        if( e_d != null ) {
          ed = new Timestamp(e_d.getTime()).toString();
        }
        // Only start date, expiry date and the infinite flag are copied. The applied and renewal
        // columns are selected but not set, and neither is the object key.
        lease = new Lease();
        lease.setLeaseStartDate(sd);
        lease.setLeaseExpirationDate(ed);
        lease.setIsInfinite(isinfinite);
        results.add(lease);
      }
    }  finally {
      // The result set is closed before the statement. Close errors are swallowed so they cannot
      // replace an exception from the query.
      try {
        try { if (resultSet != null) resultSet.close(); } catch (Exception ignore) {}
        if (statement != null) statement.close();
      } catch (Exception ignore) {
      }
    }
    return results;
  }

  /**
   * Removes every row for the key. A key with no row is not an error, since executeUpdate simply
   * affects zero rows.
   */
  public static void deleteObjectLease(String object_key, Connection connection)
     throws SQLException {
    log.info("LeaseTable.deleteServiceLease => a record deletion requested.");

    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(deleteObjectLeaseSQL);
      statement.setString(1, object_key.toString());
      log.info("delete from LEASE table:\n\n\t"+ deleteObjectLeaseSQL+"\n\t OBJECT_KEY="+object_key.toString()+"\n");
      statement.executeUpdate();
    } finally {
      try { statement.close(); } catch (Exception ignore) {
      }
    }
  }

	/**
	 * Same connection setup as the other data-access test driver: pooling switch, default JDBC
	 * properties, then test, with the connection closed in finally.
	 */
	public static void main(String[] args) throws Exception {
    Config.setStringProperty("juddi.useConnectionPool","true");

    Properties props = new Properties();

    String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
    String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
    String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
    String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";

    String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
    String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi";
    String DEFAULT_JDBC_USERNAME = "uddi_user";
    String DEFAULT_JDBC_PASSWORD = "changeIt";

    props.setProperty(JDBC_DRIVER_KEY,DEFAULT_JDBC_DRIVER);
    props.setProperty(JDBC_URL_KEY,DEFAULT_JDBC_URL);
    props.setProperty(JDBC_USERNAME_KEY,DEFAULT_JDBC_USERNAME);
    props.setProperty(JDBC_PASSWORD_KEY,DEFAULT_JDBC_PASSWORD);

		Connection conn = null;
		try {
			// create a connection for data access
			conn = ConnectionManager.aquireConnection(props);
			// run test scenario with a data access object.
			test(conn);
		}
		finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Initialises the UUID generator, inserts a finite lease for "key03" with a 90000000000 ms
	 * timeout, reads it back and logs its dates. All of this runs in one transaction that commits,
	 * or rolls back and rethrows on any exception.
	 */
	public static void test(Connection connection) throws Exception {
		Transaction txn = new Transaction();
    //init the uuid generator
		UUIDGenFactory.getUUIDGen();
		if (connection != null) {
			try {
        String authorizedUserID = "juddi";
				txn.begin(connection);

        String object_key = "key03";

        Lease lease = new Lease();
        lease.setIsInfinite("false");
        lease.setLeaseTimeOut("90000000000");
        lease.setObjectKey(object_key);

        // Insert and select share the connection and the open transaction, so the select sees the
        // new row before commit.
        LeaseTable.insertObjectLease(lease, connection);
        Vector results = LeaseTable.selectObjectLease(object_key, connection);
				for (Iterator iter = results.iterator(); iter.hasNext(); ) {
					Lease item = (Lease)iter.next();
          log.info("lease start date = "+item.getLeaseStartDate());
          log.info("lease expire date = "+item.getLeaseExpirationDate());
				}

				txn.commit();
			}
			catch (Exception ex) {
				try { txn.rollback(); } catch (SQLException sqlex) { sqlex.printStackTrace(); }
				throw ex;
			}

      }
	}

}
