/*
 * Reads and writes rows of the customer_status table through the app's shared read and write
 * sessions, matching each row by its local assigned route id and customer id. save picks update or
 * insert. It first checks existsFor, then looks up the row's local id with findByRouteAndCustomer,
 * and it can fill in a missing route id from the remote id beforehand. Deletion calls
 * LocationDao.deleteById with the status id before removing the status row, and deleteByRouteId
 * does this for every row of a route. findDirtyBefore joins locations to select dirty statuses
 * whose location is finalized or absent.
 */
package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.QueryBuilder;
import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerStatusDao {
  private Context context;
  /**
   * The singleton is created lazily; the Context passed on the first call is kept, and later
   * Context arguments are ignored.
   */
  private static CustomerStatusDao instance;

  private CustomerStatusDao(Context context) {
    this.context = context;
  }

  public static CustomerStatusDao getInstance(Context context) {
    if (instance == null) {
      instance = new CustomerStatusDao(context);
    }
    return instance;
  }

  /**
   * Runs a DISTINCT query over customer_status left-joined with locations whose for_id is the
   * status id and whose purpose is 8. Only customer_status columns are returned, but where clauses
   * may filter on locations columns. The caller must close the returned cursor.
   */
  private Cursor queryCustomerStatus(String where_clause, String where_args[], String sort_order) {
    DbSession dbSession = AppComponents.getInstance(context).readSession();
    QueryBuilder queryBuilder = new QueryBuilder();
    queryBuilder.setTables("customer_status LEFT JOIN locations ON customer_status._id = locations.for_id AND locations.purpose = 8");

    String columns[] = new String[EffortProvider.CustomerStatuses.ALL_COLUMNS.length];

    // qualify each column with its table, since locations is joined in
    for (int i = 0; i < EffortProvider.CustomerStatuses.ALL_COLUMNS.length; i++) {
      columns[i] = "customer_status." + EffortProvider.CustomerStatuses.ALL_COLUMNS[i];
    }

    // DISTINCT collapses the duplicate rows that appear when several matching locations join to
    // one status, because only status columns are selected.
    queryBuilder.setDistinct(true);
    return queryBuilder.query(dbSession, columns, where_clause, where_args, null, null, sort_order);
  }

  public synchronized void deleteById(long id) {
    DbSession dbSession = AppComponents.getInstance(context).writeSession();
    LocationDao locationDao = LocationDao.getInstance(context);

    locationDao.deleteById(id);
    dbSession.delete("customer_status", "_id = " + id, null);
  }

  /**
   * A null routeId is written into the clause as "= null", which matches no rows, so nothing is
   * deleted.
   */
  public synchronized void deleteByRouteId(Long routeId) {
    DbSession dbSession = AppComponents.getInstance(context).writeSession();

    Cursor customerStatusCursor = null;

    try {
      customerStatusCursor =
              dbSession.query("customer_status", new String[] { "_id" },
                      "local_assigned_route_id = " + routeId, null, null, null, null);

      // delete every customer status of the route
      while (customerStatusCursor.moveToNext()) {
        // deleteById is synchronized on this same instance, so this nested call re-enters the lock
        // that is already held.
        deleteById(customerStatusCursor.getLong(0));
      }
    } finally {
      if (customerStatusCursor != null) {
        customerStatusCursor.close();
      }
    }
  }

  /**
   * Note that customerId comes first and routeId second. Returns the first matching row read into
   * a CustomerStatus, or null when none matches.
   */
  public CustomerStatus findByRouteAndCustomer(Long customerId, long routeId) {
    DbSession dbSession = AppComponents.getInstance(context).readSession();
    CustomerStatus customerStatus = null;

    Cursor customerStatusCursor = null;
    try {
      customerStatusCursor = dbSession.query("customer_status", EffortProvider.CustomerStatuses.ALL_COLUMNS,
          "local_assigned_route_id = " + routeId + " AND customer_id = " + customerId, null, null, null,
          null);
      if (customerStatusCursor.moveToNext()) {
        customerStatus = new CustomerStatus();
        customerStatus.readFrom(customerStatusCursor);
      }
    } finally {
      if (customerStatusCursor != null) {
        customerStatusCursor.close();
      }
    }

    return customerStatus;
  }

  /**
   * Returns null without querying when the status or either key is null, and also returns null
   * when no row matches or the stored _id is NULL.
   */
  public Long findId(CustomerStatus customerStatus) {
    DbSession dbSession = AppComponents.getInstance(context).readSession();

    Cursor customerStatusCursor = null;
    if (customerStatus == null || customerStatus.getAssignedRouteId() == null
        || customerStatus.getCustomerId() == null) {
      return null;
    }

    try {
      String sql =
          "SELECT _id FROM customer_status WHERE local_assigned_route_id = "
              + customerStatus.getAssignedRouteId()
              + " AND customer_id = "
              + customerStatus.getCustomerId();

      customerStatusCursor = dbSession.rawQuery(sql, null);
      if (customerStatusCursor.moveToNext() && !customerStatusCursor.isNull(0)) {
        return customerStatusCursor.getLong(0);
      }
    } finally {
      if (customerStatusCursor != null) {
        customerStatusCursor.close();
      }
    }

    return null;
  }

  /**
   * A row counts as completed only when its status column holds the text 'true'; an unknown route
   * gives 0.
   */
  public int countCompletedByRoute(Long routeId) {
    int completedOutlets = 0;
    DbSession dbSession = AppComponents.getInstance(context).readSession();
    Cursor customerStatusesCursor = null;
    try {
      customerStatusesCursor =
          dbSession.rawQuery(
              "SELECT COUNT(_id) FROM customer_status WHERE local_assigned_route_id=" + routeId
                  + " AND status = 'true'", null);

      // COUNT always yields exactly one row, so the move lands on it without checking.
      customerStatusesCursor.moveToNext();
      completedOutlets = customerStatusesCursor.getInt(0);
    } finally {
      if (customerStatusesCursor != null) {
        customerStatusesCursor.close();
      }
    }
    return completedOutlets;
  }

  /**
   * A status qualifies when it is dirty and changed at or before dateTime. Any joined location
   * must also have been created at or before dateTime and have location_finalized 'true' or NULL.
   * dateTime is bound as text to both placeholders. Returns null rather than an empty list when
   * nothing matches.
   */
  public List<CustomerStatus> findDirtyBefore(String dateTime) {
    List<CustomerStatus> customerStatusList = null;
    Cursor cursor = null;
   try {
	   cursor =
          queryCustomerStatus(
              "customer_status.dirty = 'true' AND customer_status.status_change_time<=?"
                  + " AND ((locations.local_creation_time <=?"
                  + " OR locations.local_creation_time IS NULL )  AND"
                  + " (location_finalized = 'true' OR location_finalized IS NULL))",
              new String[] { dateTime, dateTime }, null);

      // The list exists only when rows exist; with zero rows the loop below never runs, so the
      // null list is never touched.
      if (cursor.getCount() > 0) {
          customerStatusList = new ArrayList<CustomerStatus>(cursor.getCount());
      }
      while (cursor.moveToNext()) {
        CustomerStatus customerStatus = new CustomerStatus();
        customerStatus.readFrom(cursor);
        customerStatusList.add(customerStatus);
      }
    } finally {
        if (cursor != null) {
            cursor.close();
        }
    }
    return customerStatusList;
  }

  /**
   * Any matching row counts, so duplicate route and customer pairs still return true, while
   * findByRouteAndCustomer reads only the first of them.
   */
  public boolean existsFor(Long routeId, long customerId) {
    DbSession dbSession = AppComponents.getInstance(context).readSession();

    Cursor customerStatusCursor = null;
    try {
      customerStatusCursor = dbSession.query("customer_status", EffortProvider.CustomerStatuses.ALL_COLUMNS,
          "local_assigned_route_id = " + routeId + " AND customer_id = " + customerId, null, null, null,
          null);

      if (customerStatusCursor.getCount() > 0) {
        return true;
      }

      return false;
    } finally {
      if (customerStatusCursor != null) {
        customerStatusCursor.close();
      }
    }
  }

  /**
   * Returns the rows written: the update count, or 1 after an insert. With a non-empty
   * triggerTime, the update applies only when the stored local_modification_time is earlier than
   * it, so a newer local change is left alone and 0 is returned.
   */
  public synchronized int save(CustomerStatus customerStatus, String triggerTime) {
    DbSession dbSession = AppComponents.getInstance(context).writeSession();

    String triggerWhere = "";
    String[] triggerArgs = null;
    if (!TextUtils.isEmpty(triggerTime)) {
      triggerWhere = " AND local_modification_time < ?";
      triggerArgs = new String[] { triggerTime };
    }
    int updatedRows = 0;

    // A status carrying a remote id but no route id gets its route id from
    // AssignedRouteDao.getLocalId, called with the status's remote id.
    if (customerStatus.getRemoteId() != null && customerStatus.getAssignedRouteId() == null) {
      customerStatus.setAssignedRouteId(AssignedRouteDao.getInstance(context).getLocalId(customerStatus
          .getRemoteId()));
    }

    // update the existing row for this route and customer, else insert a new one
    if (customerStatus.getAssignedRouteId() != null
        && existsFor(customerStatus.getAssignedRouteId(), customerStatus.getCustomerId())) {
      // This uses the same filter that existsFor just confirmed, so a row is found; the update
      // then targets that row by _id.
      Long localId = findByRouteAndCustomer(customerStatus.getCustomerId(), customerStatus.getAssignedRouteId()).getId();
      customerStatus.setId(localId);
      customerStatus.setLocalModificationTime(new Date());
      updatedRows =
          dbSession.update("customer_status", customerStatus.toContentValues(null), "_id = "
              + customerStatus.getId() + triggerWhere, triggerArgs);
      // The id is read back by route and customer, which replaces the id set above with whatever
      // row now holds that pair.
      customerStatus.setId(findId(customerStatus));
    } else {
      // This branch is also reached when the route id is still null, so such a status is always
      // inserted instead of matched; the new row id becomes its id.
      customerStatus.setLocalModificationTime(new Date());
      long customerStatusId =
          dbSession.insert("customer_status", null, customerStatus.toContentValues(null));
      customerStatus.setId(customerStatusId);
      updatedRows = 1;
    }

    return updatedRows;

  }
}
