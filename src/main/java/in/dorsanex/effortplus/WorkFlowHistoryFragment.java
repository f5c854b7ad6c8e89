/*
 * Lists the workflow history of the form shown by its WorkFlowDetailsActivity. onCreateView sets
 * up the RecyclerView and starts loader 0, whose CursorLoader queries the provider's
 * WorkFlowHistory rows for the activity's local form id with a status other than 0.
 * onHistoryChanged restarts that same loader. Each finished cursor replaces and closes the
 * adapter's old one, and the empty view appears when there are no rows. Each row shows who acted
 * and when, with labels chosen by the entry's status, followed by its remarks.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.HistoryEntry;

import java.text.SimpleDateFormat;

/**
 * Displays list to view history of the work flow.
 */
public class WorkFlowHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, HistoryListener {

	private HistoryAdapter adapter;
	private Context appContext;
	private TextView emptyView;
	/**
	 * Set in onCreateView; onHistoryChanged skips the restart while it is still null, that is
	 * before the view exists.
	 */
	private WorkFlowDetailsActivity activity;
	private RecyclerView recyclerView;
	/**
	 * Date-and-time format from AppUtils, used for both action and submission times in each row.
	 */
	private SimpleDateFormat dateFormat;

	private void setEmptyVisible(boolean emptyVisible) {
		if (emptyVisible) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host to be WorkFlowDetailsActivity, whose getLocalFormId feeds the
		// loader query.
		activity = (WorkFlowDetailsActivity) getActivity();
		appContext = activity.getApplicationContext();
		View rootView = inflater.inflate(R.layout.fragment_work_flow_detail_history, container, false);
		emptyView = rootView.findViewById(android.R.id.empty);
		dateFormat = AppUtils.getDateTimeFormat(appContext);
		adapter = new HistoryAdapter();
		recyclerView = rootView.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setAdapter(adapter);
		// Loader id 0 and these callbacks are shared with onHistoryChanged.
		LoaderManager.getInstance(this).initLoader(0, null, this);
		return rootView;
	}

	@Override
	public void onHistoryChanged() {
		if (activity != null) {
			// Restarting discards the current load and calls onCreateLoader again, so the list
			// reflects the current rows.
			LoaderManager.getInstance(this).restartLoader(0, null, this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A reset passes null, so the adapter closes its cursor, shows zero rows and reveals the
		// empty view.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// The empty text switches from the loading message to the no-history message on every
		// finish; swapCursor decides whether it is visible.
		emptyView.setText(getResources().getString(R.string.no_work_flow_history));
		adapter.swapCursor(data);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
		// The selection arguments are the local form id as a string and "0", so status-0 rows are
		// left out; a null sort order leaves row order to the provider.
		return new CursorLoader(appContext, EffortProvider.WorkFlowHistory.CONTENT_URI, EffortProvider.WorkFlowHistory.ALL_COLUMNS, "local_form_id = ? AND status != ?", new String[]{activity.getLocalFormId() + "", "0"}, null);
	}

	private class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {

		private Cursor cursor;

		public HistoryAdapter() {
		}

		@Override
		public int getItemCount() {
			// With no cursor yet, the list has zero rows.
			return cursor == null ? 0 : cursor.getCount();
		}

		public void swapCursor(Cursor data) {
			Cursor oldCursor = cursor;
			cursor = data;
			// The new cursor is in place and the list notified before the old one is closed, so
			// later binds never read the closed cursor; close errors are ignored.
			notifyDataSetChanged();
			setEmptyVisible(cursor == null || cursor.getCount() == 0);
			if (oldCursor != null) {
				try {
					oldCursor.close();
				} catch (Throwable t) {
				}
			}
		}

		@Override
		public void onBindViewHolder(HistoryViewHolder holder, int position) {
			if (cursor == null) {
				return;
			}
			// A closed cursor or an unreachable position leaves the holder's previous content in
			// place.
			if (cursor.isClosed() || !cursor.moveToPosition(position)) {
				return;
			}
			HistoryEntry historyEntry = new HistoryEntry();
			historyEntry.load(cursor);
			holder.bindEntry(historyEntry);
		}

		@Override
		public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(activity).inflate(R.layout.list_item_work_flow_details, parent, false);
			return new HistoryViewHolder(v);
		}
	}

	private class HistoryViewHolder extends RecyclerView.ViewHolder {

		private TextView approvedByView;
		private TextView approvedOnView;
		private TextView remarksView;

		public HistoryViewHolder(View itemView) {
			super(itemView);
			approvedByView = itemView.findViewById(R.id.approvedByTextView);
			approvedOnView = itemView.findViewById(R.id.approvedOnTextView);
			remarksView = itemView.findViewById(R.id.remarksTextView);
		}

		public void bindEntry(HistoryEntry historyEntry) {
			if (historyEntry == null) {
				return;
			}
			// The label follows the status: 1 approved, 3 cancelled, -1 rejected, 2 resubmitted, 0
			// submitted; any other status leaves the label empty, so only the name shows.
			long entryStatus = historyEntry.getStatus();
			String approvedBy = "";
			if (historyEntry.getActionBy() != null) {
				approvedBy = historyEntry.getActionBy();
			}

			String approvedText = "";

			if (entryStatus == 1L) {
				approvedText = "Approved by: ";
			} else if (entryStatus == 3L) {
				approvedText = "Cancelled by: ";
			} else if (entryStatus == -1L) {
				approvedText = "Rejected by: ";
			} else if (entryStatus == 2L) {
				approvedText = "Resubmitted by: ";
			} else if (entryStatus == 0L) {
				approvedText = "Submitted by: ";
				// For status 0 the name becomes the submitter plus id, so submitter S with id 42
				// shows "Submitted by: S(42)".
				approvedBy = historyEntry.getSubmittedBy() + "(" + historyEntry.getSubmitterId() + ")";
			}

			// A system rejection or cancellation message, matched ignoring case, replaces the
			// actor name whatever the status.
			if (!TextUtils.isEmpty(historyEntry.getStatusMessage()) &&
					(historyEntry.getStatusMessage().equalsIgnoreCase("Rejected by the system")
							|| historyEntry.getStatusMessage().equalsIgnoreCase("Cancelled by the system"))) {
				approvedBy = historyEntry.getStatusMessage();
			}

			approvedByView.setText(approvedText + approvedBy);

			String approvedOn = "";

			if (historyEntry.getActionTime() != null) {

				// A missing action time leaves the time text empty, so only the label shows.
				approvedOn = dateFormat.format(historyEntry.getActionTime());
			}

			if (entryStatus == 1L) {
				approvedText = "Approved on: ";
			} else if (entryStatus == 3L) {
				approvedText = "Cancelled on: ";
			} else if (entryStatus == -1L) {
				approvedText = "Rejected on: ";
			} else if (entryStatus == 2L) {
				approvedText = "Resubmitted on: ";
			} else if (entryStatus == 0L) {
				approvedText = "Submitted on: ";
				// For status 0 the submission time is shown instead of the action time.
				approvedOn = dateFormat.format(historyEntry.getSubmittedTime());
			}
			approvedOnView.setText(approvedText + approvedOn);
			remarksView.setText(historyEntry.getRemarks());
		}
	}

}
