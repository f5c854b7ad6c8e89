package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.CalendarPickerDialog;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.AttachmentStore2;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerStore;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.DraftRepository;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.JobStateStore;
import in.dorsanex.effortplus.y3.LocationRequestStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore2;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.y3.SyncStatusStore;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.CustomerCriteria;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormEntry;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.ResultField;
import in.dorsanex.effortplus.model.UrlParam;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class AdvancedFormSearchActivity extends BaseActivity
		implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2, ApiClientCallbacks {

	static enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
	}

	// Refreshes the form values first so that the criteria read what is currently entered. Returns
	// null when no criteria exist for this field spec and mode. Criteria with an empty label are
	// left untouched.
	protected List<CustomerCriteria> loadFieldValues(FormField pField, int mode, Integer pSelection)
	{
		refreshFormValues(false);
		List<CustomerCriteria> criteria =  attachmentHelper.getCriteria(formId2, pField.getSpecId(), mode);
		if(criteria != null)
		{
			for (CustomerCriteria crit : criteria) {
				if(TextUtils.isEmpty(crit.getFieldLabel()) == false)
				{
						String value = null;
						FormField item = findItemByLabel(crit.getFieldLabel(),pSelection);
						if(item != null)
						{
							int type = item.getType();

							// Resolve the criterion value according to the type of the referenced field.
							switch (type) {

							default:
								value= getDisplayValue(item);
								break;
							case 3:
							case 4:
								value =  item.getText();
								break;
							case 15:
								if(TextUtils.isEmpty(item.getValue()) == false){
									// The field value must hold a numeric id; anything else throws
									// NumberFormatException out of this method.
									value = "" + dropdownLookup.getLabel(Long.parseLong(item.getValue()));
								}
								break;
							case 11:
								value =  item.getText();
								break;
							case 7:
								if(TextUtils.isEmpty(item.getValue()) == false){
									value = "" + customerRepository.getName(Long.parseLong(item.getValue()));
								}
								break;
							case 14:
								// The name lookup is used only when the attribute is type 14 and
								// at least one of the local or remote field specs is also type 14.
								// Otherwise the plain display value is used. The attribute must
								// exist, because its type is read directly.
								Attribute attr = AttributeDao.getInstance(getApplicationContext()).getAttribute(crit.getAttributeId());
								FieldSpec local = ActionRecordRepository.getInstance(getApplicationContext()).getFieldSpec(crit.getFieldSpecId());
								FieldSpec remote = AlertStore.getInstance(getApplicationContext()).getFieldSpec(crit.getFieldSpecId());
								if(TextUtils.isEmpty(item.getValue()) == false &&
										attr.getType() == 14 && ((local != null && local.getType() == 14) || (remote != null && remote.getType() == 14)))
									value =  "" + approvalStore.getName(Long.parseLong(item.getValue()));
								else
									value = getDisplayValue(item);
								break;

							}
						}

						// This runs even when no field matched or the field was empty, so the
						// criterion's value is overwritten with null in those cases.
						crit.setValue(value);
					}

				}
		}
		return criteria;

	}

	private void clearState() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) { }
	@Override
	public void onConnectionSuspended(int cause) { }

	private boolean isFormLocked;
	private boolean isDirty;
	boolean isLoading;
	private boolean isDataReady;
	private boolean hasPendingChanges;
	private boolean autoSelectEnabled;
	private boolean isDirty2;
	private boolean hasFieldMappingCriteriaEnabled;
	private boolean isReadOnly;
	boolean isFirstLoad = true;
	private View rootView;
	private CustomerStore fieldMappingRepository;
	private AttachmentStore6 attachmentManager2;
	private AttachmentStore attachmentHelper;
	private CustomerRepository customerRepository;
	private DateTimeFormatter dropdownLookup;
	private PreferenceStore preferences;
	AlertDialog yesNoOptions;
	private JobStateStore customerHelper;
	private Button nextTabButton;
	private AttachmentStore2 actionHandler;
	private AttributeDao controlStore;
	private AttachmentStore3 attachmentStore;
	private CalendarPickerDialog dialogHelper;
	private EntityLookup approvalStore;
	private SectionStore attachmentStore2;
	private FormSpecRepository accessChecker;
	private SyncStatusStore fieldValues;
	private DraftRepository eventHelper;
	private FormSettings formSettings;
	private String imagePath;
	int currentLocationIndex;
	public static com.google.android.gms.common.api.f_2 googleApiClient;
	private Integer defaultSelection = 1;
	private FollowUpJob stageJob;
	private ProgressDialog progressDialog;
	private long actionSpecId;
	private long formId;
	private long formId2;
	private LocationRequestStore locationTracker;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	Context context;
	private String currentTitle;
	public boolean commitInProgress = false;
	private boolean processingOnlineForm;
	private TextView statusText;
	private FormRepository formRepository;
	private List<FormEntry> formEntries;


	// Commits the remote record with the given action and saves both the URL and the raw response
	// in PreferenceStore2. Only actions 1 and 0 produce a message after the commit.
	private class FormCommitTask extends AsyncTask<Void, Void, Void> {

		boolean failed = false;
		boolean errored = false;
		boolean committed = false;
		private long recordId;
		private int action;
		private AlertDialog dialog = null;

		public FormCommitTask(long pRecordId, int pAction) {
			recordId = pRecordId;
			action = pAction;
		}

		@Override
		protected Void doInBackground(Void... Void) {
			preferences = PreferenceStore.getInstance(getApplicationContext());
			try {

			String commitUrl = null;
			 commitUrl =  buildCommitUrl(recordId, action);

			 // A null URL returns without setting any flag, so onPostExecute follows the
			 // not-committed path and finishes the activity.
			 if(commitUrl == null)
				 return null;
			  commitUrl = AppUtils.prepareUrl(commitUrl, "");
			  PreferenceStore2 settings = PreferenceStore2.getInstance(getApplicationContext());
			  settings.putString("forms_commit_url", commitUrl);
			  h.v client = AppUtils.getHttpClient(getApplicationContext());

				h.y.b_2 requestBuilder = new h.y.b_2();
				requestBuilder.n(commitUrl);
				h.y request = requestBuilder.g();
				String responseString = client.t(request).a().q().h();
				settings.putString("forms_commit_response", responseString);



				Object parsed = new JSONTokener(responseString).nextValue();
				if (parsed instanceof JSONObject){
					JSONObject json_ = (JSONObject) parsed;
					// The key must match the server's spelling "commited". If it is absent,
					// committed stays false.
					if (json_.has("commited")){
						committed = json_.getBoolean("commited");
					}

				}
				else {
					// A non-object response does not set failed, so it is still handled as not
					// committed.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
						}
					});

				}

			} catch (MalformedURLException e1) {
				errored = true;
				failed = true;

			}
			catch (IOException e) {
				errored = true;
				failed = true;
				  runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(getApplicationContext(),
								"Fetch failed due to network error.",
								Toast.LENGTH_LONG).show();

					}
				});

			} catch (JSONException e) {
				errored = true;
				failed = true;

			} catch (Exception e) {
				errored = true;
				failed = true;

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void pVoid) {
			super.onPostExecute(pVoid);
			try {
				// This is cleared first so that a later upload or sync broadcast can start another
				// commit.
				commitInProgress = false;
			if (dialog != null && dialog.isShowing())
				dialog.cancel();



			// On failure the local record is not changed. The user is offered a retry for the same
			// remote id.
			if (failed || errored) {
				showRetryDialog(recordId);
			} else {
				// The record is looked up by the local formId, not by the remote id the task
				// carries.
				FormRecord2 record = formRepository.getRecord(
						formId);

				if (committed) {

					formRepository.setServerCommitted(record.getLocalId(),
								true);
					record.setErrored(false);
					record.setSubmitted(true);

					if (action == 1) {

						finishWithResult(record, isFormLocked, isDirty, isDataReady, hasPendingChanges);
					} else if (action == 0) {

						finishWithResult(record, isFormLocked, isDirty, isDataReady, hasPendingChanges);
						Toast.makeText(getApplicationContext(),
								"Already commited at server can not cancel at this time.",
								Toast.LENGTH_SHORT).show();
					}
				} else {

					formRepository.setServerCommitted(record.getLocalId(),
								false);

					if (action == 1)
						Toast.makeText(getApplicationContext(),
								"not commited at server.", Toast.LENGTH_SHORT)
								.show();
					else if (action == 0)
						Toast.makeText(getApplicationContext(),
								"Deleted from server", Toast.LENGTH_SHORT).show();

					finish();
				}
			}
			} catch (Exception e) {}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// This non-cancelable dialog blocks the screen until onPostExecute closes it.
				dialog = ProgressDialog.show(AdvancedFormSearchActivity.this, "", "", true);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage("Commiting...");
			} catch (Exception e) {}
		}
	}

	// Builds the request from the form's URL parameters. Static ones are sent as configured; the
	// rest take their values from form fields in the same section. The result keys are then copied
	// into the mapped fields.
	private class FormFetchTask extends AsyncTask<Void, Void, Void> {

		private Attachment form;
		private int mode;
		private boolean forceRefresh;
		private FormField currentField = null;
		private JSONObject response = null;
		h.v client = null;
		boolean applyValues = true;
		public FormFetchTask(Attachment pForm, int pMode, boolean pForceRefresh) {
			form = pForm;
			mode = pMode;
			forceRefresh = pForceRefresh;
		}

		@Override
		protected void onPreExecute() {
			isLoading = true;
			s1();
			applyValues = true;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String value;

				fieldMappingRepository.getMappings(form.getId());
				List<UrlParam> queryString = actionHandler.getUrlParams(form.getId());
	    Uri.Builder builder = Uri.parse(form.getUrl()).buildUpon();

	    if(queryString != null && queryString.size() > 0)
		{
			for (UrlParam field : queryString) {

				if(field.isStatic())
				{
		        	builder.appendQueryParameter(field.getName(), field.getValue());
				}
				else
				{
					// Only the last matched dynamic field is kept, and its lastUrl is used to skip
					// repeated fetches.
					currentField = findItemByNameAndSection(field.getFieldName(), form.getSectionId(), mode);
					if(currentField != null)
					{
						value = getDisplayValue(currentField);
						// Returning here leaves response null, so onPostExecute writes "" into
						// every mapped result field.
						if(TextUtils.isEmpty(value) && currentField.isRequired())
							return null;

						if(value != null && TextUtils.isEmpty(value) == false)
		        			builder.appendQueryParameter(field.getName(), value);
					}
				}
			}

		}


					String commitUrl = null;

					commitUrl = builder.build().toString();

					// The same URL was already fetched for this field, so skip the request.
					if (currentField != null && currentField.getLastUrl() != null && forceRefresh == false && commitUrl.equalsIgnoreCase(currentField.getLastUrl())) {
						applyValues = false;
						return null;
					}

			// The URL is recorded before the request is made, so a later non-forced fetch of the
			// same URL is skipped whether or not this one succeeded.
			if (currentField != null)
				currentField.setLastUrl(commitUrl);

			if (commitUrl == null)
				return null;

			client = AppUtils.getHttpClient(getApplicationContext());
					h.y.b_2 requestBuilder = new h.y.b_2();
					requestBuilder.n(commitUrl);
					h.y request = requestBuilder.g();
					String responseString = client.t(request).a()
							.q().h();
					Object parsed = new JSONTokener(responseString).nextValue();
					// A response that is not a JSON object throws here and is swallowed below,
					// which leaves response null.
					response = (JSONObject) parsed;

			} catch (MalformedURLException e1) {

			}

		catch (IOException e) {

			runOnUiThread(new Runnable() {

				public void run() {
					Toast.makeText(getApplicationContext(),
							"Fetch failed due to network error.",
							Toast.LENGTH_LONG).show();

				}
			});

		}

		catch (Exception e) {

		}
			return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);
		Object value = null;
		String fieldName = null;
		String fieldValue = null;
							List<ResultField> rec;
							try {
								rec = attachmentStore.getResultFields(form.getId());

								if (rec != null) {

									if (rec.size() > 0) {
										for (ResultField fr : rec) {

											fieldName = null;
											fieldValue = null;
											fieldName = fr.getKey();

											value = null;
											if (response != null)
												value = AppUtils.getJsonValue(
														response, fieldName);

												// A missing key or a null response gives "", which
												// clears the target field.
												fieldValue = value != null ? value
														.toString() : "";

												if (applyValues)
													setFieldValues(fr.getFieldName(),
															fieldValue,form.getSectionId(), mode);

												}
										}

									}
								}catch (Exception e) {
								}

					isLoading = false;
					s1();



	}

	}

	// Reacts to upload, location and sync broadcasts for online forms only. Action names are
	// compared ignoring case.
	public class UploadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (accessChecker.isOnlineForm(formId2) == false)
					return;
			// Both counts add the two attachment stores. With 2 files from the true count and 5
			// from the false count, the status reads "Uploading files 3 of 5".
			long pendingFilesCount = attachmentManager2
					.countFiles(
							formId, false)
					+ attachmentStore2.countFiles(
					formId, false);
			long completedFilesCount = attachmentManager2
					.countFiles(
							formId, true) + attachmentStore2.countFiles(
					formId, true);

			String action = intent.getAction();
				if (action
						.equalsIgnoreCase("in.dorsanex.effortplus.MEDIA_UPLOAD_START")) {
					statusText.setText("Uploading files "
							+ (completedFilesCount + 1) + " of "
							+ pendingFilesCount);

				} else if (action.equalsIgnoreCase("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR")) {
					// Errors are handled only when the intent carries an "error" extra. The record
					// is then marked errored and saved.
					if (intent.hasExtra("error")) {

							FormRecord2 record = formRepository
								.getRecord(formId);

						if (record != null) {
							record.setErrored(true);
							record.setModifiedTime(new Date());
								formRepository.save(record, false, null);
						}
						String error = intent.getStringExtra("error");
						Toast.makeText(getApplicationContext(), "" + error,
								Toast.LENGTH_SHORT).show();



						if(yesNoOptions != null && yesNoOptions.isShowing())
							yesNoOptions.cancel();
					}

				} else if (action
						.equalsIgnoreCase("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE")
						|| action.equalsIgnoreCase("in.dorsanex.effortplus.LOCATION_FINALIZED")
						|| action
								.equalsIgnoreCase("in.dorsanex.effortplus.FILE_EDIT_FINALIZED")
						|| action
								.equalsIgnoreCase("in.dorsanex.effortplus.LOCATION_TIMED_OUT")) {

					if(action
							.equalsIgnoreCase("in.dorsanex.effortplus.LOCATION_TIMED_OUT"))
					{
						locationTracker.onLocationTimedOut(formId);
					}

					// The processing message appears only when the two counts are equal.
					if (action
							.equalsIgnoreCase("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE")
							&& pendingFilesCount == completedFilesCount)
						statusText.setText("Processing please wait...");

						FormRecord2 record = formRepository
								.getRecord(formId);

					// A commit starts only when the record has a remote id and committed is
					// explicitly false. A null committed value goes to the sync branch.
					if (record != null && record.getRemoteId() != null
							&& record.getCommitted() != null
							&& record.getCommitted() == false) {
						// This guard keeps repeated broadcasts from starting parallel commit
						// tasks. FormCommitTask.onPostExecute clears it.
						if (commitInProgress == false) {
						commitInProgress = true;
						if (progressDialog != null)
							progressDialog.cancel();

						new FormCommitTask(record.getRemoteId(), 1)
								.execute();

							// Once the commit has started, the location timeout alarm is cancelled
							// so that no timeout broadcast follows.
							AppUtils.cancelAlarm(
									"in.dorsanex.effortplus.LOCATION_TIMED_OUT", 0, getApplicationContext());

						}

					}
					else
					{
						if(formRepository.isReadyToSubmit(formId))
							AppUtils.triggerSync(AdvancedFormSearchActivity.this.context, "AdvFormSearchActWhenOnlineFormReadyToSubmit");
					}
				} else if (action.equalsIgnoreCase("in.dorsanex.effortplus.SYNC_DONE") && processingOnlineForm) {
						FormRecord2 record = formRepository
								.getRecord(formId);

					if (record != null && record.getRemoteId() != null
							&& record.getCommitted() != null
							&& record.getCommitted() == false && commitInProgress == false) {
						commitInProgress = true;
						if (progressDialog != null)
							progressDialog.cancel();

						new FormCommitTask(record.getRemoteId(), 1)
								.execute();



					}
				}
			} catch (Exception e) {

			}

		}

	}
}
