/*
 * Declares the operations a record-editing form must provide. It reports the selected id and
 * whether it is active, and switches modes. It inserts through a given write session and resolves
 * ids through a given read session. Updates, removals, commits, changes and links all pass a
 * record id together with a previous id. It can report pending changes, handle menu items, reset,
 * and redraw a changed position.
 */
package in.dorsanex.effortplus.x3;

import android.view.MenuItem;

import in.dorsanex.effortplus.DbSession;

public interface JobActions {
  Long getSelectedId();

  boolean isActive();

  void setMode(int mode);

  void saveEntry(Long id, Long previousId, boolean dirty, boolean delete, boolean notify,
      boolean scroll);

  Long insertRecord(DbSession writeSession, boolean saveItem, boolean notify);

  void updateRecord(Long id, Long previousId, boolean dirty, boolean delete,
      boolean forceApproveApprovedItem, long longTime, Long creationTime);

  void removeRecord(Long id, Long previousId, boolean dirty, boolean delete, boolean forceDelete);

  void handleItemAction(Long resolvedId, MenuItem item);

  void commitRecord(Long id, Long previousId, boolean dirty, boolean delete, boolean scroll,
     long time, Long creationTime, long markerIntimeInMillis);

  boolean hasPendingChanges();

  void handleMenuItem(MenuItem item);

  void applyChange(Long id, Long previousId, boolean delete, boolean notify, Long time,
      Long creationTime, boolean forceApproveApprovedItem);

  void reset();

  Long resolveId(DbSession readSession, boolean dirty);

  public void linkRecords(Long id, Long previousId, boolean delete, Long creationTime);

  /** Redraws the form after the record at the given position changed. */
  void refresh(int position);
}
