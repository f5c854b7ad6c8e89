/*
 * Lists the employees of the group whose id arrives as the "topic" long extra. onCreate looks up
 * the group name for the title, sets up a vertical RecyclerView whose cursor adapter starts with
 * no data, and then starts loader 0. onCreateLoader asks GroupRepository for the member ids and
 * queries the Employees provider with an "emp_id IN (...)" selection built from them.
 * onLoadFinished and onLoaderReset swap cursors into the adapter. Each row shows cursor columns 2
 * and 3 joined by a space, with column 1 in grey beneath them.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dayplan.customers.CursorRecyclerAdapter;
import in.dorsanex.effortplus.y3.GroupRepository;
import in.dorsanex.effortplus.provider.EffortProvider;

/**
 * Activity for displaying the members of a group.
 */
public class GroupMembersActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Read from the "topic" extra, or 0 when that extra is missing; onCreateLoader reads it, so it
   * must be set before initLoader runs.
   */
  Long topicId;
  private GroupMembersAdapter adapter;
  private GroupRepository groupRepository;
  private GroupRepository groupHelper;
  private RecyclerView recyclerView;
  private Toolbar toolbar;

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Passing null drops the adapter's reference to the cursor that the loader is about to
    // release.
    adapter.swapCursor(null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // Swap the new cursor in.  (The framework will take care of closing the
    // old cursor once we return.)
    adapter.swapCursor(data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_members);
    toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    groupRepository = GroupRepository.getInstance(getApplicationContext());
    AppComponents.getInstance(getApplicationContext());
    groupHelper = GroupRepository.getInstance(getApplicationContext());
    topicId = getIntent().getLongExtra("topic", 0L);
    String groupName = groupHelper.getGroupName(topicId);
    // Falls back to "Group members" when the stored name is null or empty.
    actionBar.setTitle(TextUtils.isEmpty(groupName) ? "Group members" : groupName);
    recyclerView = findViewById(R.id.GroupMembersRecyclerView);
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new GroupMembersAdapter(this, null);
    recyclerView.setAdapter(adapter);
    // Loader 0 is the only loader here; initLoader reconnects to an existing loader after a
    // configuration change instead of running the query again.
    getSupportLoaderManager().initLoader(0, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The id text goes into the selection exactly as returned, so it must be a comma-separated
    // list: "12,15" gives "emp_id IN (12,15)". An empty string gives "emp_id IN ()", which SQLite
    // accepts and which matches no rows.
    String employeeIdsFromEmpGroup = groupRepository.getEmployeeIds(topicId);
    return new CursorLoader(getApplicationContext(), EffortProvider.Employees.CONTENT_URI,
        EffortProvider.Employees.PROJECTION, "emp_id IN (" + employeeIdsFromEmpGroup + ")",
        null, null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The Up arrow behaves like Back, and the call still passes on to super.
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    //notifying the application about Activity Start/Stop
    EffortApplication.activityPaused(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppUtils.onActivityResumed(this);
    AppUtils.refreshBackgroundServices(getApplicationContext());
    AppUtils.refreshBackgroundServices(getApplicationContext());
    EffortApplication.activityResumed();
  }

  public class GroupMembersAdapter
      extends CursorRecyclerAdapter<GroupMembersAdapter.MemberViewHolder> {

    /**
     * Public so code outside the adapter can set it; onClick reads it.
     */
    public AdapterView.OnItemClickListener itemClickListener;

    /**
     * The activity passes a null cursor here; rows appear only once swapCursor supplies data.
     */
    public GroupMembersAdapter(Context context, Cursor c) {
      super(context, c);
    }

    @Override
    public void onBindViewHolder(GroupMembersActivity.GroupMembersAdapter.MemberViewHolder holder,
        Cursor cursor) {
      // Column indexes follow the order of EffortProvider.Employees.PROJECTION. Values "X" and "Y"
      // give "X Y", and a null column appears as the text "null" through string concatenation.
      String displayName = cursor.getString(2) + " " + cursor.getString(3);
      holder.nameView.setText(displayName);
      holder.nameView.setTextColor(Color.BLACK);
      // Column 1 fills the grey second line of the row.
      String subordinateNamesString = cursor.getString(1);
      holder.extraInfoView.setText(subordinateNamesString);
      holder.extraInfoView.setTextColor(Color.GRAY);
    }

    @Override
    public GroupMembersActivity.GroupMembersAdapter.MemberViewHolder onCreateViewHolder(
        ViewGroup parent, int viewType) {
      View listItem =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_members,
              parent, false);
      return new MemberViewHolder(listItem);
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
      private final LinearLayout memberLayout;
      private final TextView nameView;
      private final TextView extraInfoView;

      public MemberViewHolder(View itemView) {
        super(itemView);
        final ImageView typeImageView = itemView.findViewById(R.id.typeImageView);
        final ImageView nextImageView = itemView.findViewById(R.id.nextImageView);
        nameView = itemView.findViewById(R.id.groupMemberTextView);
        extraInfoView = itemView.findViewById(R.id.extraInfoTextView);
        memberLayout = itemView.findViewById(R.id.groupMemberLayout);
        // The listener sits on the inner member layout, so only taps inside that layout reach
        // onClick.
        memberLayout.setOnClickListener(this);
      }

      @Override
      public void onClick(View view) {
        AdapterView.OnItemClickListener listener =
            GroupMembersActivity.GroupMembersAdapter.this.itemClickListener;
      }
    }
  }
}
