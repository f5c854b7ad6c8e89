package dayplan.customers;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a Cursor, as CursorAdapter is for list views: row i of
 * the cursor is item i, and a row's {@code _id} column is its item id. Subclasses bind one row in
 * {@link #onBindViewHolder(RecyclerView.ViewHolder, Cursor)} with the cursor already moved to it.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected final Context context;
    private Cursor cursor;
    private int idColumn = -1;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        setHasStableIds(true);
        swapCursor(cursor);
    }

    /**
     * Binds the row the cursor stands on to the holder.
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return;
        }
        onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        if (idColumn >= 0 && cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return position;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Shows the rows of the new cursor (none for null) and returns the old one without closing
     * it, as a loader owns the cursors it delivers.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        idColumn = newCursor == null ? -1 : newCursor.getColumnIndex("_id");
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Shows the rows of the new cursor and closes the old one.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor oldCursor = swapCursor(newCursor);
        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }
}
