package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.db.ActionAssignmentRepository;
import in.dorsanex.effortplus.db.ActionStore;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.CustomerStore;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.db.HistoryHelper;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.db.ListItemStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore2;
import in.dorsanex.effortplus.db.ProcedureStore;
import in.dorsanex.effortplus.db.ResultFieldStore;
import in.dorsanex.effortplus.db.UrlParamStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.db.WorkSharingStore;
import in.dorsanex.effortplus.db.WorkStatusHistoryRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.db.WorkTypeStore;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.ResultField;
import in.dorsanex.effortplus.model.UrlParam;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
		TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
		androidx.core.app.a_2.c_2 {

	public static String incompleteWorksLabel = "Get incomplete works";
	public static String actionableWorksLabel = "Get actionable works";

	public enum SaveTiming {
		AfterSaveButtonClick, BeforeSaveButtonClick
	};

	enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
	};

	// These are local ids of works that this search stored for the first time.
	Set<Long> selectedIds = new HashSet<Long>();
	boolean autoSearch = true;


	class SearchTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Skipped while a camera capture is pending, so the form is not refreshed during that
			// capture. Otherwise every keystroke triggers a refresh.
			if (!cameraCaptureRequested) {
				refreshFieldValues(false);
			}
		}
	}


	LinearLayout.LayoutParams fieldLayoutParams;
	LinearLayout.LayoutParams buttonLayoutParams;

	int fieldCount = 0;
	int countryFieldCount = 0;

	private Integer ACTION_VIEW_MEDIA = 1;
	private Integer ACTION_DELETE_MEDIA = 2;
	private Integer ACTION_CAPTURE_MEDIA = 3;
	private Integer ACTION_PICK_MEDIA = 4;

	Context appContext;
	private boolean restoringState;
	ArrayList<WorkFilter> filteredWorkItems;
	private HashMap<Long, List<ChildEntry>> sectionEntries;
	String workTypeName;
	private ActionStore actionStore;
	private String pendingValue;
	private ProcedureStore procedureStore;
	boolean isFetching;
	private UrlParamStore parameterStore;
	private ResultFieldStore fieldStore;
	boolean fieldsModified;
	private boolean fromSavedState;
	private boolean permissionRequested;
	private long pickedTime;
	private Button searchButton;
	private long currentWorkId;
	AlertDialog alertDialog;
	private ArrayList<FormField> formFields;
	Context context;
	SaveTiming saveTiming;
	private PreferenceStore preferences;
	private long pickedDate;
	private WorkRepository jobStore;
	private WorkStatusRepository formStore;
	private WorkTypeStore onlineWorkHelper;
	private WorkStatusHistoryRepository attributeStore;
	private CatalogLookup catalogLookup;
	private WorkSharingStore settingsHelper;
	private EntityLookup entityLookup;
	private ActionAssignmentRepository assignmentStore;
	private ContactStore contactStore;
	private InvitationDao formStateStore;
	AttachmentStore attachmentStore;
	private ChoiceLookup choiceLookup;
	private ListItemStore listItemStore;
	private CustomerStore customerStore;
	private boolean tabsReady;
	private SimpleDateFormat dateFormat;
	private boolean dialogShown;
	private AlertStore alertStore;
	FormField selectedField;
	private DataSync dataSync;
	private FormSpec formSpec;

	void renderMultiPickList(FormField field, int mode, String value) {
		LinearLayout layout = (LinearLayout) field.getFieldView();
		if (layout != null) {
			layout.removeAllViews();
		}
		String idList = field.getSelectedIds();
		if (!TextUtils.isEmpty(idList)) {
			// Accepts ids stored as "[4, 7]" or "4,7"; either gives rows for items 4 and 7. Every
			// entry must parse as a long, or Long.parseLong throws.
			String[] ids = idList.replace("[", "").replace("]", "").trim().split(",");
			if (ids != null && ids.length > 0) {
				for (int i = 0; i < ids.length; i++) {
					ids[i] = ids[i].trim();
					LinearLayout rowLayout = new LinearLayout(this);
					// 0 is LinearLayout.HORIZONTAL, which puts the name and its delete control on
					// one row.
					rowLayout.setOrientation(0);
					// Width 0 with weight 1 lets the name take the space left after the
					// fixed-width " X " control; -2 is WRAP_CONTENT.
					LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
					nameParams.leftMargin = 0;
					nameParams.rightMargin = 0;
					nameParams.topMargin = 0;
					nameParams.bottomMargin = 0;
					TextView nameView = new TextView(this);
					nameView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					nameView.setPadding(0, 10, 0, 5);
					nameView.setText(listItemStore.getName(Long.parseLong(ids[i])));
					rowLayout.addView(nameView, nameParams);
					LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-2, -2);
					deleteParams.leftMargin = 6;
					deleteParams.rightMargin = 0;
					deleteParams.topMargin = 0;
					deleteParams.bottomMargin = 0;
					TextView deleteView = new TextView(this);
					deleteView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					deleteView.setPadding(0, 10, 0, 5);
					deleteView.setText(" X ");
					deleteView.setTag(R.id.delete_list_item, ids[i]);
					deleteView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View clickedView) {
							String tag = (String) clickedView.getTag(R.id.delete_list_item);
							String currentIds = field.getSelectedIds();
							if (!TextUtils.isEmpty(currentIds) && !TextUtils.isEmpty(tag)) {
								String[] items = currentIds.split(",");
								field.setSelectedIds(AppUtils.removeItem(items, tag));
							}
							AdvancedWorkSearchActivity.this.selectedField = field;
							// Rebuilds the form so that the removed id disappears and the field is
							// rendered again from its updated ids.
							AdvancedWorkSearchActivity.this.refreshForm(RefreshSource.FromNormal);
						}
					});
					// The same lock rule is used for every field type: disable when editable is 0,
					// read-only is 1, or mode is 2. A null flag counts as unlocked.
					if (field.getEditable() != null && field.getEditable().intValue() == 0
							|| field.getReadOnly() != null && field.getReadOnly().intValue() == 1 || mode == 2) {
						nameView.setEnabled(false);
						deleteView.setEnabled(false);
					} else {
						nameView.setEnabled(true);
						deleteView.setEnabled(true);
					}
					rowLayout.addView(deleteView, deleteParams);
					layout.addView(rowLayout, fieldLayoutParams);
					AppUtils.styleLayout(this, layout);
				}
				layout.setBackgroundColor(getResources().getColor(R.color.light_grey));
			}
		}
		Button button = (Button) field.getActionButton();
		if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
				|| field.getReadOnly() != null && field.getReadOnly().intValue() == 1) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}
		button.setTextColor(field.getTextColor());
	}

	void addSpinnerField(FormField field, LinearLayout layout) {
		Spinner spinner = new Spinner(this);
		layout.addView(spinner, buttonLayoutParams);
		field.setFieldView(spinner);
		setupSpinner(spinner, field);
		AppUtils.decorateSpinner(layout, spinner, appContext);
	}

	void updateMediaField(FormField field, int mode) {
		LinearLayout layout = (LinearLayout) field.getFieldView();
		MediaValue media = field.getMediaValue();
		LinearLayout editControlsLayout = (LinearLayout) layout.findViewById(R.id.edit_controls_layout);
		Button viewButton = (Button) layout.findViewById(R.id.view_button);
		Button deleteButton = (Button) layout.findViewById(R.id.delete_button);
		Button captureButton = (Button) layout.findViewById(R.id.capture_button);
		Button pickButton = (Button) layout.findViewById(R.id.pick_button);
		if (TextUtils.isEmpty(media.getLocalPath()) && media.getRemoteId() == null) {
			// 8 is View.GONE. View and delete controls show only once there is a local file or a
			// remote id.
			editControlsLayout.setVisibility(8);
		} else {
			// Viewing needs a local file, so a value that exists only remotely stays listed but
			// cannot be opened.
			viewButton.setEnabled(!TextUtils.isEmpty(media.getLocalPath()));
			if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
					|| field.getReadOnly() != null && field.getReadOnly().intValue() == 1) {
				deleteButton.setEnabled(false);
			} else {
				deleteButton.setEnabled(true);
			}
			// 0 is View.VISIBLE.
			editControlsLayout.setVisibility(0);
		}
		if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
				|| field.getReadOnly() != null && field.getReadOnly().intValue() == 1) {
			captureButton.setEnabled(false);
			pickButton.setEnabled(false);
		} else {
			captureButton.setEnabled(true);
			pickButton.setEnabled(true);
		}
		// The gallery preference overrides the lock rule and can only disable picking, never
		// enable it.
		if (!preferences.getBoolean("pickFromGallary", true)) {
			pickButton.setEnabled(false);
		}
		viewButton.setTextColor(field.getTextColor());
		deleteButton.setTextColor(field.getTextColor());
		captureButton.setTextColor(field.getTextColor());
		pickButton.setTextColor(field.getTextColor());
		// Re-attach the pending media action of the selected field to its freshly created button
		FormField pendingField = this.selectedField;
		if (pendingField != null && field.equals(pendingField) && this.selectedField.getActionButton() != null
				&& this.selectedField.getPendingAction() != null) {
			if (this.selectedField.getPendingAction() == ACTION_VIEW_MEDIA) {
				this.selectedField.setActionButton(viewButton);
				field.setActionButton(viewButton);
			} else if (this.selectedField.getPendingAction() == ACTION_DELETE_MEDIA) {
				this.selectedField.setActionButton(deleteButton);
				field.setActionButton(deleteButton);
			} else if (this.selectedField.getPendingAction() == ACTION_CAPTURE_MEDIA) {
				this.selectedField.setActionButton(captureButton);
				field.setActionButton(captureButton);
			} else if (this.selectedField.getPendingAction() == ACTION_PICK_MEDIA) {
				this.selectedField.setActionButton(pickButton);
				field.setActionButton(pickButton);
			}
			// Runs after the rebinding so the pending action targets the button that is now on
			// screen.
			handlePendingMediaAction();
		}
	}

	void updateSpinnerField(FormField field, int mode, String value, int listType) {
		fieldCount++;
		if (mode == 1) {
			countryFieldCount++;
		}
		Spinner spinner = (Spinner) field.getFieldView();
		List list;
		if (listType == 1) {
			list = entityLookup.getNames(field.getListId());
			// Index 0 is a placeholder, so selection 0 means no value. Real entries are shifted by
			// one.
			list.add(0, "Pick a value");
		} else {
			list = choiceLookup.getValues(field.getListId());
			list.add(0, "Pick a value");
		}
		ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (TextUtils.isEmpty(field.getValue())) {
			spinner.setSelection(0);
		} else {
			spinner.setSelection(AppUtils.indexOf(list, value));
		}
		if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
				|| field.getReadOnly() != null && field.getReadOnly().intValue() == 1) {
			spinner.setEnabled(false);
		} else {
			spinner.setEnabled(true);
		}
		// The selected view is null until the spinner has been laid out, so the colour is applied
		// only when it exists.
		if (spinner.getSelectedView() != null) {
			((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());
		}
	}

	void updateTimeField(FormField field, int mode, String value) {
		Button button = (Button) field.getFieldView();
		if (TextUtils.isEmpty(value)) {
			button.setText(R.string.pick_time);
		} else {
			button.setText(value);
		}
		if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
				|| field.getReadOnly() != null && field.getReadOnly().intValue() == 1) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}
		updateFieldAppearance(field);
	}

	private void onSearchReset() {
	}

	// This is the content type of the JSON body posted by the work search.
	public static final h.u jsonMediaType = h.u.c("application/json; charset=utf-8");

	private class FetchWorksTask extends AsyncTask<String, Integer, Long> {

		private List<Work> works = new ArrayList<Work>();


		private boolean markRelevant = false;

		FetchWorksTask() {
		}

		protected Long doInBackground(String... urls) {
			preferences = PreferenceStore.getInstance(AdvancedWorkSearchActivity.this.context);
			try {
				// Published before the request, so the filters are exposed even when the search
				// fails.
				WorksFragment.advancedSearchResults = filteredWorkItems;
				markRelevant = onlineWorkHelper.getWorkType(currentWorkId).isRelevanceMarkingEnabled();
				String postData = AppUtils.buildSearchJson(filteredWorkItems, getApplicationContext());
				String urlStr = buildSearchUrl();
				
				PreferenceStore2 pref = PreferenceStore2.getInstance(getApplicationContext());
				pref.putString("work_search_url", urlStr);
			
				h.v client = AppUtils.getHttpClient(getApplicationContext());
				h.y.b_2 builder = new h.y.b_2();
				
				String responseRawText = null;
				h.z body = null;
				
				// The signature is computed over the POST body and added only after the unsigned
				// URL has been stored under "work_search_url".
				urlStr = AppUtils.appendSignature(urlStr, postData);
				body = h.z.d(jsonMediaType, postData);
				
				builder.l(body);
				builder.n(urlStr);
				
				responseRawText = client.t(builder.g()).a().q().h();
				Log.w("AdvWorkSrchActivity", "response "+ responseRawText);
				
				pref.putString("fetch_searched_works_response_json",responseRawText);

				JSONTokener tokener = new JSONTokener(responseRawText);
				Object obj = tokener.nextValue();

				boolean jsonLoaded = (obj instanceof JSONObject);
				JSONObject jObject = (JSONObject) obj;

				FormJsonParser formParser = new FormJsonParser(getApplicationContext());
				
				// The response must contain a "forms" key, because JSONObject.get throws when the
				// key is absent. The throwable handler would then skip every work and assignment
				// below.
				Object formObject = jObject.get("forms");
				if (formObject instanceof  JSONObject) {
					formParser.parseForms(responseRawText, true);
				}
				AppUtils.parseWorks(AppUtils.optJsonArray(jObject, "works"), works, getApplicationContext());

				// Cleared before parsing so the list holds only local ids from this response. If
				// the request or JSON parsing fails before this point, the previous list is left
				// as it was.
				WorksActivity.downloadableWorkIds.clear();

				for (Work work : works) {
					// Appends the current employee to the comma-separated list only when the work
					// type enables relevance marking. For example, "12" becomes "12,34" for
					// employee 34, and an empty list becomes "34".
					if ((markRelevant) && (work.isRelevant())) {
						if (TextUtils.isEmpty(work.getRelevantEmployees())) {
							work.setRelevantEmployees(String.valueOf(preferences.getEmployeeId()));
						}
						else {
							work.setRelevantEmployees(work.getRelevantEmployees() + "," + preferences.getEmployeeId());
						}
					}
					// This is set by the first work in the response; an empty "works" array leaves
					// the flag unchanged.
					if (!WorksActivity.hasNewWorks) {
						WorksActivity.hasNewWorks = true;
					}
					if (!jobStore.workExists(work.getRemoteId())) {
						
						if (work.getActionable() == null) {
							work.setActionable(true);
						}
						
						// Works first stored through this search are always marked actionable,
						// transient and from advanced search, whatever the server sent.
						work.setActionable(true);
						work.setFromAdvancedSearch(true);
						work.setTransient(true);
						jobStore.saveWork(work, null, false);
						// Both new and already stored works go into the list by local id, looked
						// up through the remote id after any save.
						WorksActivity.downloadableWorkIds.add(jobStore.getLocalWorkId(work.getRemoteId()));
						// Only works first stored by this search are collected here. Works that
						// already existed locally are never passed to deleteSelectedWorks.
						selectedIds.add(work.getLocalId());
					} else {
						WorksActivity.downloadableWorkIds.add(jobStore.getLocalWorkId(work.getRemoteId()));
						if (jobStore.getWork(work.getRemoteId()).getActionable() == null) {
							work.setActionable(true);
						}
					}

				}
				// The same sync start time is passed to both the assignment saver and the
				// invitation saver.
				String syncStartTime = preferences.getString("sqlSyncStartTime");

				// Create work action assignments from JSON

				JSONArray jArray = AppUtils.optJsonArray(jObject,  "workActionAssignments");

				AppUtils.saveWorkActionAssignments(jArray, appContext, assignmentStore, syncStartTime);
				jArray = AppUtils.optJsonArray(jObject,  "workStatus");

				AppUtils.saveWorkStatuses(jArray, getApplicationContext(), formStore, null);
				HistoryHelper historyHelper = HistoryHelper.getInstance(getApplicationContext());
				jArray = AppUtils.optJsonArray(jObject, "workStatusHistories");
				AppUtils.saveWorkStatusHistories(jArray, getApplicationContext(), attributeStore, historyHelper);

				jArray = AppUtils.optJsonArray(jObject, "workSharingMappings");
				AppUtils.saveWorkSharingMappings(jArray, appContext, settingsHelper);

				jArray = AppUtils.optJsonArray(jObject, "workActionInvitations");
				AppUtils.saveWorkActionInvitations(jArray, appContext, formStateStore, syncStartTime);


			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Throwable th) {
				EffortApplication.logToDbIfEnabled("AdvWorkSrchActivity",
						"Caught throwable: " + th.toString());
				Log.e("AdvWorkSrchActivity", "Caught throwable: " + th.toString(), th);
			}finally{
				// This runs after a successful parse and after any caught failure, so works saved
				// before a failure are still handed to deleteSelectedWorks. Returning from finally
				// means doInBackground always yields null, and onPostExecute then closes the
				// screen with RESULT_OK even when the search failed.
				if (deleteSelectedWorks(selectedIds)) {
					Log.d("AdvWorkSrchActivity", "Work Actionable and Relevant flag update completed for all works, which are present in the response");
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// The data intent is empty; results reach the caller only through the static fields
			// filled in doInBackground.
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			dismissDialog();
			finish();
		}
	}

	private class FormDataFetchTask extends AsyncTask<Void, Void, Void> {

		private FormField currentField = null;
		private JSONObject formJson = null;
		h.v httpClient = null;
		boolean shouldUpdate = true;;
		private Attachment workAction;
		private int sectionIndex;
		private boolean forceRefresh;


		public FormDataFetchTask(Attachment action, int index, boolean shouldForceRefresh){
			workAction = action;	
			sectionIndex = index;
			forceRefresh = shouldForceRefresh;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				procedureStore.getProcedure(workAction.getId());
				List<UrlParam> procParams = parameterStore.getParams(workAction.getId());

				Uri.Builder builder =  Uri.parse(workAction.getUrl()).buildUpon();
				if ((procParams != null) && (procParams.size() > 0)) {
					for (UrlParam param : procParams) {
						if(param.isStatic()){
							builder.appendQueryParameter(param.getName(), param.getValue());
						}else{
							// currentField keeps the last matched field-bound parameter. The
							// duplicate-URL check below uses only that field, and with only static
							// parameters it stays null, so the request is always sent.
							currentField = findField(param.getFieldKey(), workAction.getFormId(), sectionIndex);
							if (currentField != null) {
								String value = getDisplayValue(currentField);
								// A required field with no value stops the fetch. formJson stays
								// null and shouldUpdate stays true, so onPostExecute writes ""
								// into every mapped result field. A network failure clears those
								// fields the same way.
								if (TextUtils.isEmpty(value) && currentField.isRequired()) {
									return null;
								}
								// Optional empty values are left out of the query string instead
								// of being sent empty.
								if (!TextUtils.isEmpty(value)) {
									builder.appendQueryParameter(param.getName(), value);
								}
							}
						}
					}
				}
				String requestUrl = builder.build().toString();

				/*
				 * If the current field already fetched this same URL,
				 * the data is not fetched again unless a refresh is forced.
				 */
				if ((currentField != null) && (currentField.getFetchedUrl() != null) 
						&& !forceRefresh
						&& (requestUrl.equalsIgnoreCase(currentField.getFetchedUrl()))) {
					shouldUpdate = false;
					return null;
				}

				if (currentField != null) {
					// The URL is recorded before the request is sent. A later call with the same
					// URL is skipped even if this request fails, unless forceRefresh is set.
					currentField.setFetchedUrl(requestUrl);
				}

				if (requestUrl == null) {
					return null;
				}
				// The signature covers the full URL including its query, so it must be computed
				// before the "signature" parameter itself is appended.
				String sign = UrlSigner.sign(requestUrl, "", "URL_SIGNING_KEY_PLACEHOLDER");
				h.s.b_2 urlBuilder = h.s.t(requestUrl).r();
				urlBuilder.a("signature", sign);

				requestUrl = urlBuilder.b().toString();
				httpClient = AppUtils.getHttpClient(getApplicationContext());
				h.y.b_2 builder11 = new h.y.b_2();
				builder11.n(requestUrl);

				String responseRawText = null;
				h.y builder1 = builder11.g();
				responseRawText = httpClient.t(builder1).a().q().h();


				JSONTokener tokener = new JSONTokener(responseRawText);
				formJson = (JSONObject) tokener.nextValue();

			} catch (MalformedURLException e) {
			} catch (IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
					}});
			}
			catch(Exception e){
				
			}finally {
				if (httpClient != null) {}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try{
				List<ResultField> fieldDataCollection = fieldStore.getResultFields(workAction.getId());
				if ((fieldDataCollection != null) && (fieldDataCollection.size() > 0)) {
					for (ResultField fieldData : fieldDataCollection) {
						String key = fieldData.getJsonKey();
						Object value = null;
						String stringValue;
						if (formJson != null) {
							value = AppUtils.optJsonValue(formJson, key);
						}
						stringValue = "";
						if (value != null) {
							stringValue = value.toString();
						}

						// When false, the URL matched the last fetch and the existing field values
						// are kept.
						if (shouldUpdate) {
							setFieldValue(fieldData.getFieldKey(), stringValue, workAction.getFormId(), sectionIndex);
						}
					}
				}
			}catch(Exception e){}
			// Exceptions in the loop are swallowed so that the progress state is always cleared.
			isFetching = false;
			updateProgress();
		};

		@Override
		protected void onPreExecute() {
			isFetching = true;
			updateProgress();
			shouldUpdate = true; 
			super.onPreExecute();
		}
	}
}
