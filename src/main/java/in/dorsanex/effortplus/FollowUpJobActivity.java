package in.dorsanex.effortplus;

import android.content.Intent;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.FollowUpJob;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates the follow-up job of a saved form (request code 14 of the advanced form screens). The
 * job starts from the extras the form's follow-up configuration picked: "jobType", "customer"
 * (local customer id), "date" (the date field's display text), "title", "description"; the user
 * edits it as in JobActivity. The job is stored as temporary and returned as "created" and
 * "followUpJob", with the caller's "form" and "canFormWorkFlowStatus" handed back; the caller
 * makes it permanent once its own form is saved.
 */
public class FollowUpJobActivity extends JobActivity {

    @Override
    protected FollowUpJob loadJob() {
        Intent intent = getIntent();
        FollowUpJob followUpJob = new FollowUpJob();
        if (intent.hasExtra("jobType")) {
            followUpJob.setJobTypeId(intent.getLongExtra("jobType", 0L));
        }
        if (intent.hasExtra("customer")) {
            followUpJob.setCustomerId(intent.getLongExtra("customer", 0L));
        }
        followUpJob.setTitle(intent.getStringExtra("title"));
        followUpJob.setDescription(intent.getStringExtra("description"));
        followUpJob.setStartTime(parseDate(intent.getStringExtra("date")));
        return followUpJob;
    }

    /** The date field's text as the form shows it (date and time, or date only), else stored text. */
    private Date parseDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        for (SimpleDateFormat format : new SimpleDateFormat[] {AppUtils.getDateTimeFormat(getApplicationContext()),
                AppUtils.getDateFormat(getApplicationContext())}) {
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return DateUtils2.parseDateTime(text);
    }

    @Override
    protected boolean isTemporary() {
        return true;
    }

    @Override
    protected void onJobSaved() {
        Intent result = new Intent();
        result.putExtra("created", true);
        result.putExtra("followUpJob", job);
        result.putExtra("form", getIntent().getSerializableExtra("form"));
        result.putExtra("canFormWorkFlowStatus", getIntent().getBooleanExtra("canFormWorkFlowStatus", false));
        setResult(RESULT_OK, result);
        finish();
    }
}
