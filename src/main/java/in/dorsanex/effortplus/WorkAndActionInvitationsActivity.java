/*
 * Lists pending work invitations and action invitations from a CursorLoader over the
 * work-invitations provider URI, and lets the user accept or reject them through a confirmation
 * dialog. onCreate reads the optional work spec id, builds the adapter and starts loader 0, and
 * onLoadFinished hands each result cursor to the adapter and toggles the empty-state view. Binding
 * a row looks up its Work, gathers the work's full and partial action invitations, and wires the
 * accept and reject buttons to showInvitationDialog with matching titles. On OK the dialog updates
 * either the work's own invitation or each checked action invitation, requests a sync and restarts
 * the loader so the list is queried again. The startWorkMandatory and working flags, reread on
 * every resume, block the dialog and the work details screen until work is started.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.db.ActionInvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.ActionInvitation;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the works and action invitations of the user and lets the user
 * accept or reject them.
 *
 * @see BaseActivity
 */
public class WorkAndActionInvitationsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Rebuilt on each onCreateLoader call: a single element holding workSpecId as a string when it
     * is non-zero, otherwise null.
     */
    private String[] selectionArgs;
    private RecyclerView recyclerView;
    private TextView noInvitationView;
    private WorkSpecRepository workSpecRepository;
    private FormRepository formRepository;
    private WorkRepository workRepository;
    /**
     * Taken from the saved state when the activity is recreated, else from the launching intent's
     * "work_spec_id" extra; 0 means none was given.
     */
    private long workSpecId;
    private WorkInvitationAdapter adapter;
    private ActionInvitationDao invitationRepository;
    private ActionSpecRepository actionSpecRepository;
    private PreferenceStore preferenceManager;
    /**
     * Ids of the action invitations checked in the open dialog. showInvitationDialog replaces it
     * with a new list each time it builds checkboxes, and the checkbox listeners add or remove ids
     * as boxes change.
     */
    List<Long> selectedInvitationIds;

    private Toolbar toolbar;
    /**
     * Both flags are read from preferences in onCreate and again in onResume. While start work is mandatory and
     * the user is not working, the dialogs and the work details stay closed.
     */
    boolean startWorkMandatory;
    boolean working;

    /**
     * Builds a non-cancelable-by-outside-touch dialog with the given title and, when invitations
     * is non-empty, one checkbox per invitation. On OK the work's own pending invitation (state 1)
     * takes precedence over the checkboxes; otherwise each checked action invitation is accepted
     * or rejected according to the accept flag. Shows only a toast and returns when start work is
     * mandatory and the user is not working.
     */
    private void showInvitationDialog(final Work work, final List<ActionInvitation> invitations, final String title, final boolean accept) {
        if (startWorkMandatory && !working) {
            Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(WorkAndActionInvitationsActivity.this).create();
        LayoutInflater li = LayoutInflater.from(WorkAndActionInvitationsActivity.this);
        final ScrollView view = (ScrollView) li.inflate(R.layout.custom_dialog_for_work_invitations, null);
        TextView dialogTitleView = view.findViewById(R.id.dialogTitle);
        dialogTitleView.setText(title);
        Button okButton = view.findViewById(R.id.okButton);

        if (invitations != null && invitations.size() > 0) {

            LinearLayout wrapperLayout = view.findViewById(R.id.action_invitations_layout);
            // A fresh list per dialog keeps selections from an earlier dialog out; it starts with
            // every id because every checkbox starts checked.
            selectedInvitationIds = new ArrayList<>();
            for (ActionInvitation invitation : invitations) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 0, 0, 0);
                CheckBox checkBox = new CheckBox(WorkAndActionInvitationsActivity.this);
                // The checkbox label is the name of the action spec that the invitation points to.
                String actionName = actionSpecRepository.getActionSpec(invitation.getActionSpecId()).getName();
                checkBox.setText(actionName);
                checkBox.setChecked(true);
                selectedInvitationIds.add(invitation.getId());
                // The tag carries the invitation id so the listener knows which id to add or
                // remove without a per-box variable.
                checkBox.setTag(invitation.getId());
                checkBox.setLayoutParams(params);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        Long invitationId = (Long) compoundButton.getTag();
                        if (isChecked) {
                            selectedInvitationIds.add(invitationId);
                        } else {
                            // invitationId is a Long, so List.remove(Object) runs and removes the
                            // id by value rather than by index.
                            selectedInvitationIds.remove(invitationId);
                        }
                    }
                });
                wrapperLayout.addView(checkBox);
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (accept) {
                    // A pending work invitation is answered as a whole: accepting sets
                    // invitationAccepted to 1, stamps the response time and marks the work dirty
                    // before saving, and the checkbox selection is not used.
                    if (work != null && work.getInvitationState() != null && work.getInvitationState() == 1) {
                        work.setInvitationAccepted(1);
                        work.setInvitationResponseTime(new Date());
                        work.setDirty(true);
                        workRepository.saveWork(work, null, false);
                    } else if (invitations != null && invitations.size() > 0) {
                        if (selectedInvitationIds != null && selectedInvitationIds.size() > 0) {
                            for (Long invitationId : selectedInvitationIds) {
                                ActionInvitation invitation = invitationRepository.getInvitation(invitationId);
                                if (invitation != null) {
                                    // Each checked invitation is stamped with the employee id from
                                    // preferences (0 when unset), marked accepted with a response
                                    // time, and flagged dirty before it is saved.
                                    invitation.setEmployeeId(preferenceManager.getLong("employeeId", 0l));
                                    invitation.setAccepted(true);
                                    invitation.setResponseTime(new Date());
                                    invitation.setDirty(true);
                                    invitationRepository.saveInvitation(invitation, null);

                                    // This list shadows the outer invitations parameter; the
                                    // work's invitations are reread after each save and passed to
                                    // updateInvitations for the same work local id, once per
                                    // checked invitation.
                                    List<ActionInvitation> invitations = invitationRepository.getInvitations(work.getLocalId());
                                    invitationRepository.updateInvitations(invitations, work.getLocalId());
                                } else {
                                    Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }
                } else {
                    if (work != null && work.getInvitationState() != null && work.getInvitationState() == 1) {
                        // Rejecting the work's own invitation stores -1, where accepting stores 1.
                        work.setInvitationAccepted(-1);
                        work.setInvitationResponseTime(new Date());
                        work.setDirty(true);
                        workRepository.saveWork(work, null, false);
                    } else if (invitations != null && invitations.size() > 0) {
                        if (selectedInvitationIds != null && selectedInvitationIds.size() > 0) {
                            for (Long invitationId : selectedInvitationIds) {
                                ActionInvitation invitation = invitationRepository.getInvitation(invitationId);
                                if (invitation != null) {
                                    invitation.setEmployeeId(preferenceManager.getLong("employeeId", 0l));
                                    // A rejected action invitation is also made inactive; an
                                    // accepted one keeps its active state.
                                    invitation.setRejected(true);
                                    invitation.setActive(false);
                                    invitation.setResponseTime(new Date());
                                    invitation.setDirty(true);
                                    invitationRepository.saveInvitation(invitation, null);

                                    List<ActionInvitation> invitations = invitationRepository.getInvitations(work.getLocalId());
                                    invitationRepository.updateInvitations(invitations, work.getLocalId());
                                } else {
                                    Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }
                }
                // Runs after either branch: a sync is requested now and scheduled, and loader 0 is
                // restarted so the list is requeried with the new state before the dialog closes.
                AppUtils.requestSync(WorkAndActionInvitationsActivity.this,"WorkActionInvitationActUponOk");
                AppUtils.scheduleSync(getApplicationContext());
                getSupportLoaderManager().restartLoader(0, null, WorkAndActionInvitationsActivity.this);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        // Touches outside the dialog do not close it; the OK handler is the path that dismisses it
        // here.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * show no invitation message if activity don't contain any invitation row
     * <p>
     * set invitation list if activity contain invitation rows
     * </p>
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                    Cursor cursor) {
        if (cursor.getCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            noInvitationView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noInvitationView.setVisibility(View.GONE);
        }
        if (adapter != null) {
            // swapCursor notifies the list of the new data and then closes the cursor the adapter
            // held before.
            adapter.swapCursor(cursor);
        }
    }

    /**
     * Nothing is cleared here, so the adapter keeps its current cursor when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_and_action_invitations);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setTitle("Work and action invitations");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        /*
         * get repository
         */
        workSpecRepository = WorkSpecRepository.getInstance(getApplicationContext());
        formRepository = FormRepository.getInstance(getApplicationContext());
        invitationRepository = ActionInvitationDao.getInstance(getApplicationContext());
        actionSpecRepository = ActionSpecRepository.getInstance(getApplicationContext());
        workRepository = WorkRepository.getInstance(getApplicationContext());
        preferenceManager = PreferenceStore.getInstance(getApplicationContext());
        // The saved state is preferred so a recreated activity keeps the work spec id it was
        // started with.
        if (savedInstanceState != null) {
            workSpecId = savedInstanceState.getLong("work_spec_id", 0l);
        } else {
            workSpecId = getIntent().getLongExtra("work_spec_id", 0l);
        }


        recyclerView = findViewById(R.id.recycler_view);
        noInvitationView = findViewById(R.id.noInvitation);
        adapter = new WorkInvitationAdapter();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // Both flags are read before the first load so rows bound from the first cursor already
        // see them.
        startWorkMandatory = preferenceManager.getBoolean("startWorkMandatoryForActivities", false);
        working = preferenceManager.getBoolean("working", false);
        // Loader id 0 is the only loader; onResume and the dialog's OK handler restart this same
        // id.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Cleared on every call so a work spec id from an earlier load does not carry over.
        selectionArgs = null;

        if (workSpecId != 0) {
            selectionArgs = new String[]{String.valueOf(workSpecId)};
        }
        // The selection is stored in a static field of WorksFragment. It matches works whose own
        // invitation is pending (state 1, is_invitation 'true', not yet answered) or that have
        // fewer accepted than active action invitations; since SQL AND binds tighter than OR, the
        // actionable and not-completed conditions apply only to that second group. Boolean columns
        // are compared as the strings 'true' and 'false'.
        WorksFragment.selection = "(invitation_state = 1 AND is_invitation = 'true' AND invitation_accepted = 0) OR (accepted_action_invitations < active_action_invitations) AND is_actionable_to_show_work_invitation = 'true' AND completed = 'false'";
        // bindCursor reads columns of this projection by position: 0 as the work local id, 1 as
        // the argument to getFormName, 2 as the work spec id, and 11 and 13 as the start and end
        // time strings, so the column order must stay fixed.
        return new CursorLoader(getApplicationContext(),
                EffortProvider.WorkInvitations.CONTENT_URI,
                EffortProvider.Works.ALL_COLUMNS,
                WorksFragment.selection,
                selectionArgs,
                null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the invited works of the loader's cursor.
     */
    private class WorkInvitationAdapter extends RecyclerView.Adapter<InvitationViewHolder> {

        /**
         * Null until the first load finishes, in which case the list reports zero items.
         */
        private Cursor cursor;


        public WorkInvitationAdapter() {

        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        public void swapCursor(Cursor newCursor) {
            Cursor oldCursor = cursor;
            cursor = newCursor;
            this.notifyDataSetChanged();
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable t) {

                }
            }

        }


        @Override
        public void onBindViewHolder(InvitationViewHolder holder,
                                     int position) {
            if (cursor == null) {
                return;
            }
            // A closed cursor is skipped and the holder keeps whatever it showed before.
            if (!cursor.isClosed()) {
                boolean moveToPosition = cursor.moveToPosition(position);
                if (moveToPosition) {
                    holder.bindCursor(cursor);
                }
            }

        }

        @Override
        public InvitationViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
            LayoutInflater layoutInflater = LayoutInflater
                    .from(WorkAndActionInvitationsActivity.this);
            // The row is inflated without attaching it, since RecyclerView adds the view to the
            // parent itself.
            View view = layoutInflater.inflate(R.layout.list_item_work_invitation, parent,
                    false);
            InvitationViewHolder viewHolder = new InvitationViewHolder(view);
            return viewHolder;
        }


    }

    private class InvitationViewHolder extends RecyclerView.ViewHolder {

        private View cardView;
        private TextView workNameView;
        private TextView workSpecView;
        private TextView durationView;
        private TextView elapsedTimeView;
        private Button acceptButton;
        private Button rejectButton;


        public InvitationViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            workNameView = (TextView) itemView
                    .findViewById(R.id.workNameTextView);
            workSpecView = (TextView) itemView
                    .findViewById(R.id.workSpecTextView);
            durationView = (TextView) itemView
                    .findViewById(R.id.durationTextView);
            elapsedTimeView = (TextView) itemView
                    .findViewById(R.id.elapsedTimeTextView);
            acceptButton = itemView.findViewById(R.id.accept_button);
            rejectButton = itemView.findViewById(R.id.reject_button);

            setButtonTextTheme(rejectButton);
            setButtonTextTheme(acceptButton);

        }

        public void bindCursor(Cursor cursor) {

            if (cursor != null && !cursor.isClosed()) {

                // Column 0 is the work local id; when the repository has no such work the whole
                // card is hidden and nothing else is bound.
                final Long _id = cursor.getLong(0);
                final Work work=workRepository.getWork(_id);
                if (workRepository.getWork(_id) == null){
                    cardView.setVisibility(View.GONE);
                    return;
                }
                cardView.setVisibility(View.VISIBLE);

                /* set _id to card view */
                cardView.setTag(_id);
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.logEvent("actionClick", "viewWork", "From works", getClass().getSimpleName());

                        // The condition reduces to not mandatory or working: with start work
                        // mandatory and working false the toast shows instead of the details
                        // screen.
                        if (!startWorkMandatory || startWorkMandatory && working) {
                            // Checked again at click time because the work can be removed after
                            // the row was bound.
                            if (workRepository.getWork(work.getLocalId()) != null) {
                                /* open work details */
                                Intent workDetailsIntent = new Intent(WorkAndActionInvitationsActivity.this, WorkActivity.class);
                                // The details screen opens in view mode for this work and its work
                                // spec.
                                workDetailsIntent.putExtra("editMode", false);
                                workDetailsIntent.putExtra("workSpecId", work.getWorkSpecId());
                                workDetailsIntent.putExtra("_id", _id);
                                startActivity(workDetailsIntent);
                            }else {
                                Toast.makeText(getApplicationContext(),"Some one rejected or accepted the work So you can't perform",Toast.LENGTH_SHORT).show();

                            }
                        } else if (startWorkMandatory && !working) {
                            Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                if (workNameView != null) {
                    // The card title is the form name for cursor column 1, set only when that name
                    // is non-empty.
                    String workPlaceText = formRepository
                            .getFormName(cursor.getLong(1));
                    if (!TextUtils.isEmpty(workPlaceText)) {
                        workNameView.setText(workPlaceText);
                    }
                }
                if (workSpecView != null) {
                    workSpecView
                            .setText(workSpecRepository.getWorkSpec(cursor.getLong(2)).getName());
                }

                if (durationView != null) {
                    // Columns 11 and 13 hold the start and end times as strings, parsed with
                    // DateUtils2.parseDateTime when present.
                    String startTimeText = cursor.getString(11);
                    String endTimeText = cursor.getString(13);
                    Date endTime = null;
                    Date startTime = null;

                    if (!TextUtils.isEmpty(endTimeText)) {
                        endTime = DateUtils2.parseDateTime(endTimeText);

                    }
                    if (!TextUtils.isEmpty(startTimeText)) {
                        startTime = DateUtils2.parseDateTime(startTimeText);
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");


                    // The duration line is shown only when both a start and an end time exist;
                    // otherwise it is hidden.
                    if (!TextUtils.isEmpty(startTimeText)) {
                        if (!TextUtils.isEmpty(endTimeText)) {
                            durationView.setVisibility(View.VISIBLE);
                            // 86 400 000 ms is one day. Spans of up to a day show one date and two
                            // times, as "yyyy-MM-dd HH:mm - HH:mm"; longer spans show the full
                            // date and time at both ends.
                            if (endTime.getTime() - startTime.getTime() <= 86400000L) {
                                String formattedStartDate = null;
                                String formattedStartTime = null;
                                String formattedEndTime = null;

                                if (startTime != null) {
                                    formattedStartDate = dateFormatter.format(startTime);
                                    formattedStartTime = timeFormatter.format(startTime);
                                }
                                if (endTime != null) {
                                    formattedEndTime = timeFormatter.format(endTime);
                                }
                                durationView.setText(formattedStartDate + " "
                                        + formattedStartTime + " - "
                                        + formattedEndTime);
                            } else if (endTime.getTime() - startTime.getTime() > 86400000L) {
                                String formattedStartTime = null;
                                String formattedEndTime = null;

                                if (startTime != null) {

                                    formattedStartTime = formatter.format(startTime);
                                }
                                if (endTime != null) {
                                    formattedEndTime = formatter.format(endTime);
                                }
                                durationView.setText(formattedStartTime + " - "
                                        + formattedEndTime);
                            }
                        } else {
                            // Hidden and cleared when only the start time is present.
                            durationView.setVisibility(View.GONE);
                            durationView.setText("");
                        }
                    } else {
                        durationView.setVisibility(View.GONE);
                    }

                }

                // Full invitations for the work come first, followed by partial ones filtered by
                // the allowed-actions string from AppUtils; partial ones are fetched only when
                // that string is non-empty.
                List<ActionInvitation> activityFullInvitations = invitationRepository.getFullInvitations(_id);
                String userAllowed = AppUtils.getAllowedActions(getApplicationContext(), _id,
                        workRepository.getWork(_id));
                List<ActionInvitation> activityPartialInvitations = null;
                if (!TextUtils.isEmpty(userAllowed)) {
                    activityPartialInvitations = invitationRepository
                            .getPartialInvitations(_id, userAllowed);
                }

                final List<ActionInvitation> invitations = new ArrayList<ActionInvitation>();

                if (activityFullInvitations != null
                        && activityFullInvitations.size() > 0) {
                    invitations.addAll(activityFullInvitations);
                }

                if (activityPartialInvitations != null
                        && activityPartialInvitations.size() > 0) {
                    invitations.addAll(activityPartialInvitations);
                }
                // Pending means the work's own invitation is in state 1, or there are no action
                // invitations at all; it picks the dialog titles and which invitation time the
                // waiting label uses.
                boolean isWorkpending = false;

                if (work!= null && work.getInvitationState() != null && work.getInvitationState() == 1) {
                    isWorkpending = true;
                } else if (invitations.size() <= 0) {
                    isWorkpending = true;
                }
                if (elapsedTimeView != null) {
                    Date compareDate = null;
                    elapsedTimeView.setText("");

                    if (isWorkpending) {
                        // A pending work uses the work's invitation time; otherwise the first
                        // combined invitation's time is used, which is a full invitation when any
                        // exist.
                        compareDate = work.getInvitationTime();
                    } else if (invitations != null && invitations.size() > 0) {
                        compareDate = invitations.get(0).getInvitationTime();
                    }

                    if (compareDate != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm");
                        String date = formatter.format(compareDate);

                        if (!TextUtils.isEmpty(date)) {
                            // Invitations after the start of today show the time waited, and older
                            // ones show "Waiting since" with the date. For example, 5 400 000 ms
                            // gives 1 hour and (5 400 000 % 3 600 000) / 60 000 = 30 minutes,
                            // shown as "Waiting for 1 hrs 30 mins". At 60 000 ms or less neither
                            // part is set and the view text stays empty.
                            if (compareDate.after(DateUtils2.parseDateTime(DateUtils2.getTodayDateString()))) {
                                Long diffMillis = System.currentTimeMillis() - compareDate.getTime();
                                Long hours=null;
                                Long minutes=null;
                                if (diffMillis>=3600000L){
                                    hours = diffMillis / 3600000L;
                                }
                                if (diffMillis>60000L){
                                    if(diffMillis > 60000L) {
                                        minutes = (diffMillis % 3600000L) / 60000L;
                                    }else {
                                        minutes = diffMillis / 60000L;
                                    }
                                }
                                String formattedDate = "";
                                formattedDate += hours == null ? "" : hours + " hrs ";
                                formattedDate += minutes == null ? "" : minutes + " mins";
                                if (!TextUtils.isEmpty(formattedDate)) {
                                    elapsedTimeView.setText("Waiting for " + formattedDate);
                                }
                            } else {
                                elapsedTimeView.setText("Waiting since " + date);

                            }
                        }
                    }
                }
                // The plural title is chosen when more than one action invitation is listed, e.g.
                // two invitations give "Invitations?".
                String title = "";
                if (isWorkpending) {
                   title = "Are you sure you want to accept this Invitation?";
                } else {
                    title ="Are you sure you want to accept the following action"
                            + (invitations.size() > 1 ? " Invitations?" : " Invitation?");
                }

                final String acceptDialogTitle = title;

                // Both buttons recheck that the work still exists at click time and pass the same
                // invitations list, differing only in title and accept flag.
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (workRepository.getWork(work.getLocalId()) != null) {
                            showInvitationDialog(work, invitations, acceptDialogTitle, true);
                        } else {
                            Toast.makeText(getApplicationContext(), "Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
                        }
                    }
                });


                if (isWorkpending) {
                    title = "Are you sure you want to reject this Invitation?";
                } else {
                    title ="Are you sure you want to reject the following action"
                            + (invitations.size() > 1 ? " Invitations?" : " Invitation?");
                }

                final String rejectDialogTitle = title;


                rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (workRepository.getWork(work.getLocalId()) != null) {
                            showInvitationDialog(work, invitations, rejectDialogTitle, false);
                        } else {
                            Toast.makeText(getApplicationContext(), "Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                if (work.getRejectAllowed() == null || work.getRejectAllowed() == true) {
                    rejectButton.setVisibility(View.VISIBLE);
                } else {
                    rejectButton.setVisibility(View.GONE);
                }

                // The reject button is shown only when both the work and the work spec in cursor
                // column 2 allow rejection. Unboxing assigned requires
                // isRejectAllowed to return non-null.
                Boolean assigned= workSpecRepository.canRejectInvitation(cursor.getLong(2));
                if(assigned && (work.getRejectAllowed() == null || work.getRejectAllowed() == true)) {
                    rejectButton.setVisibility(View.VISIBLE);
                }
                else{
                    rejectButton.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are reread here so a change made while this screen was paused takes effect
        // for the next click.
        startWorkMandatory = preferenceManager.getBoolean("startWorkMandatoryForActivities", false);
        working = preferenceManager.getBoolean("working", false);
        // Requeries the invitations on every return to the screen.
        getSupportLoaderManager().restartLoader(0, null, this);
        AppUtils.onActivityResumed(this);
        AppUtils.refreshBackgroundServices(getApplicationContext());
        AppUtils.refreshBackgroundServices(getApplicationContext());

        EffortApplication.activityResumed();
    }

}
