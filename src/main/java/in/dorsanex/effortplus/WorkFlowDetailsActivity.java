package in.dorsanex.effortplus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * The workflow status of a form (menu viewWorkflowStatus of the form screens): the extras
 * "workflowName", "formIdentifier" and "stageName" head the screen, and the form's approval
 * history (extra "localFormId") is listed below by WorkFlowHistoryFragment, which the layout holds
 * and which reads the form id back through getLocalFormId().
 */
public class WorkFlowDetailsActivity extends BaseActivity {

    private long localFormId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the layout inflates the history fragment, which asks for it.
        localFormId = getIntent().getLongExtra("localFormId", 0L);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_flow_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.work_flow_details_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(getSupportActionBar());

        showText(R.id.workflowNameText, getIntent().getStringExtra("workflowName"));
        showText(R.id.formIdentifierText, getIntent().getStringExtra("formIdentifier"));
        showText(R.id.stageNameText, getIntent().getStringExtra("stageName"));
    }

    private void showText(int viewId, String text) {
        TextView view = findViewById(viewId);
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    /** The local id of the form whose history is shown. */
    public long getLocalFormId() {
        return localFormId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
