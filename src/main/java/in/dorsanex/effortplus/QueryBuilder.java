package in.dorsanex.effortplus;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

/**
 * SQLiteQueryBuilder that runs its query on a {@link DbSession}: set the tables (a join may be
 * given whole) and DISTINCT, then query.
 */
public class QueryBuilder extends SQLiteQueryBuilder {

    public Cursor query(DbSession session, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        return query(session.getDatabase(), columns, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
