package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.dao.ApprovalStore;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.dao.CustomerStore;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.dao.FormDataHelper;
import in.dorsanex.effortplus.y3.FormFieldStore;
import in.dorsanex.effortplus.y3.FormFilterDao;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.y3.ReportHelper;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormRecord;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends BaseActivity
		implements FormHost, TabLayout.c_2, CriteriaResultListener {
	private FormLookup formStore;
	private ProjectStore entityStore;
	private long formSpecId;
	private String formKey;
	private SQLiteDatabase database;
	private DbSession backgroundTask;
	private Long localFormId;
	private boolean isDraft;
	private boolean actionInSameForm;
	private Long localActionId;
	private Long localWorkId;
	private Long localAssignedRouteId;
	private Long branchId;
	private FormRecord formRecord;
	private int pageCount;
	private Context context;
	private Long jobId;
	private Long localEntityId;
	private boolean showTitle;
	private Long actionSpecId;
	private Boolean cardViewStyle;
	private boolean qrScanNeeded;
	private boolean hideFormSubmit;
	private boolean formDirty;
	private boolean isApprovalPending;
	private LinearLayout formContainer;
	private boolean readOnly;
	private String actionLabel;
	private PreferenceStore preferences;
	private FormSpecRepository formSpecRepository;
	private ConcurrentHashMap<Long, ColumnConfig> fieldSpecCache;
	private ConcurrentHashMap<Long, FieldSpec> fieldInstanceCache;
	private ConcurrentHashMap<Long, ChildEntry> childEntryCache;
	private InventoryStore actionStore;
	private ReportHelper formDataService;
	private FormDataHelper fetchFormDataHelper;
	private ContractStore stockCalculator;
	private FormFieldStore formFieldStore;
	private EntityLookup actionService;
	CriteriaResultListener criteriaResultListener;
	private boolean formChanged = false;
	private boolean formSubmitted = false;
	private boolean fetchFormDataFinished = false;
	List<Double> amounts = new ArrayList<>();
	private boolean isFromApproval = false;
	HashMap<String, String> formulaCache = new HashMap<>();
	HashMap<String, String> fieldValueStrCache = new HashMap<>();

	public class DownloadProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "download_progress" broadcasts that carry a percentage update the field's
			// progress.
			if (intent.getAction().equalsIgnoreCase("download_progress") && intent
					.hasExtra("percentage")) {
				updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
						intent.getExtras().getInt("percentage"));
			}
		}
	}

	private void applyQuantityDeduction
			(DbSession helper, HashMap<Long, Double> quantityDeductionMap) {

		// For the form with this key, the transfer final quantity column is used instead.
		long FINAL_QUANTITY = EffortProvider.CustomerColumns.FINAL_QUANTITY_ID;

		if (formKey.equals("0c42b130-da25-4e13-8f78-d40f5487a245")) {
			FINAL_QUANTITY =
					EffortProvider.CustomerColumns.TRANSFER_FINAL_QUANTITY_ID.longValue();
		}

		if (quantityDeductionMap != null && quantityDeductionMap
				.size() > 0) {
			if (preferences.getBoolean("enableLogs", false)) {
				preferences.putString
						("dbLoggingEnabled", "true");
			}

			for (Long localentityId : quantityDeductionMap.keySet()) {
				AttributeValue formValue = stockCalculator.getAttributeValue
						(helper, localentityId, FINAL_QUANTITY);

				// Entities with no stored final quantity are skipped, and their entity is not
				// marked dirty.
				if (formValue != null) {

					EffortApplication.logToDbIfEnabled("ActualQuan", formValue.getValue());
					EffortApplication.logToDbIfEnabled("QuantityDeduction", quantityDeductionMap.get(localentityId) + "");
					EffortApplication.logToDbIfEnabled("QuantityFieldBeforeUpdate", formValue + "");

					// The deduction is applied to the stored final quantity and written back with
					// two decimals. For example, "12.50" minus 3.0 becomes "9.50".
					formValue.setValue(String.format("%.2f", Double
							.valueOf
									(formValue.getValue()) - quantityDeductionMap.get(localentityId)));
					AppUtils.saveAttributeValue(helper, formValue,
							getApplicationContext());
					EffortApplication.logToDbIfEnabled("QuantityFieldAfterUpdate", stockCalculator.getValue(helper, formValue.getId(), FINAL_QUANTITY) + "");

					CustomerTag customerTag = actionService
							.getEntity(helper, localentityId);
					if (customerTag != null) {
						// The entity is marked dirty and saved so that the changed quantity goes
						// out with it.
						customerTag
								.setDirty(true);
						EffortApplication.logToDbIfEnabled("MakingEntityDirty", customerTag + "");

						actionService.save
								(customerTag,
										helper, null);
					}
				}
			}
		}

		// Database logging is switched back off whenever enableLogs is set, even when the map was
		// empty and logging was never switched on here.
		if (preferences.getBoolean("enableLogs", false)) {
			preferences.putString
					("dbLoggingEnabled", "false");
		}
	}

	@Override
	public void refreshForm() {
		if (fieldSpecCache != null)
			fieldSpecCache.clear();

	}

	@Override
	public boolean isSaving() {
		return isApprovalPending;
	}

	@Override
	public View findViewFor(FormEntity form) {
		// A field's input is the view tagged "input" inside its container. The result is null when
		// the container is not in the layout.
		View layoutForPageElementOfThisField =
				formContainer.findViewById(form.getViewId());
		if (layoutForPageElementOfThisField != null) {
			View result =
					layoutForPageElementOfThisField
							.findViewWithTag("input");
			return result;
		}
		return null;
	}

	@Override
	public Long getLocalFormId() {
		return localFormId;
	}

	public void addSupplementaryItems(Long plId, List<Long> seIds, HashMap<Integer, String> fieldsFilledFromSe) {
		String crudMasterGlobalId = formStore.getCrudMasterGlobalId(formKey);
		Long ACTION_SIMPLE_INVENTORY_LOOKUP_FIELDSPECID = formStore
				.getFieldSpecId(formSpecId,
						crudMasterGlobalId);
		// Without a lookup field spec for this form's crud master there is nothing to fill.
		if (ACTION_SIMPLE_INVENTORY_LOOKUP_FIELDSPECID == null) {
			return;
		}
		String itemsGlobalId = "";
		Long itemsId = 0L;
		// When no fields were filled, the global id stays "" and the spec id stays 0. Otherwise
		// the global id is read from key 4.
		if (fieldsFilledFromSe.size() > 0 && ACTION_SIMPLE_INVENTORY_LOOKUP_FIELDSPECID != null) {
			itemsGlobalId = fieldsFilledFromSe.get(4);
			itemsId = ACTION_SIMPLE_INVENTORY_LOOKUP_FIELDSPECID;
		}

		FormEntity elementRoot = FormEntity
						.getElement(database,
								FormEntity.getElementId
										(database,
												plId));

		List<FormEntity> se1Children = FormEntity
				.getChildElements(database, getIdByName(itemsGlobalId));

		// Existing children are removed before one element is added per id, so calling this again
		// replaces the earlier items instead of appending to them.
		for (FormEntity se1Child : se1Children) {
			removeChildFields(se1Child);
		}
		for (int i = 0; i < seIds.size(); i++) {
			FormEntity.addElement(this, elementRoot.getSpecId(), itemsId, null, null, null, null);
			elementRoot.setType(14);
			elementRoot.setChanged(true);
			elementRoot.setDirty(true);
			elementRoot.setValue(null);
			elementRoot.save(database);
		}

		List<Integer> activeFieldIds = new ArrayList<>();

		List<FormEntity> activeFormElements =
				FormEntity
						.getActiveElements(database,
								plId, true);
		for (FormEntity activeFormElement : activeFormElements) {
			activeFieldIds.add(activeFormElement.getViewId());
		}
		// Comma-joined view ids of the active elements, for example "12,15,18". The value is ""
		// when none are active.
		String activeFieldIdsAsString = "";
		if (activeFieldIds.size() > 0)
			activeFieldIdsAsString = TextUtils.join(",", activeFieldIds);

		List<FormEntity> formElements = FormEntity
				.getLookupElements(
						database,
						plId,
						itemsGlobalId,
						activeFieldIdsAsString);

		// The i-th lookup element gets the i-th supplementary id, so there must be at least as
		// many ids as lookup elements. Each id is passed through the controller's onActivityResult
		// with RESULT_OK, the same path a returned pick takes.
		for (int i = 0; i < formElements.size(); i++) {
			FormEntity outerMostElement = formElements.get(i);
			FormFieldBase elementController = FieldControllerFactory
					.create(this, this, formContainer,
							outerMostElement);
			Intent dataIntentForResult = new Intent();
			dataIntentForResult.putExtra("disableSupplementaryItem", true);
			dataIntentForResult.putExtra("localEntityId", seIds.get(i));
			elementController.onActivityResult(outerMostElement.getViewId(),
					Activity.RESULT_OK, dataIntentForResult);

		}

		validateForm();
	}

	@Override
	public String formatValue(String previousName, String recipientValue) {
		String cacheKey = recipientValue + "_" + previousName;

		// Results are memoized for the life of the activity under "value_name". Because
		// containsKey is checked, a null result is also cached and returned without calling the
		// store again.
		if (!fieldValueStrCache.containsKey(cacheKey)) {
			String formattedValue = stockCalculator.getFieldValue(previousName, recipientValue);
			fieldValueStrCache.put(cacheKey, formattedValue);
		}

		return fieldValueStrCache.get(cacheKey);
	}

	public void addSupplementaryEntries(Long plId, List<Long> seIds) {
		Long entitySpecId = EffortProvider.CustomerColumns.SUPPLEMENTARY_ENTITY_SPEC_ID;
		String crudMasterGlobalId = "";
		// Each known form key maps to its own crud master id, and the last one also uses the
		// alternate entity spec. Any other form keeps "" and the default spec.
		if (formKey.equals("26cd8927-42b0-4389-8ee2-51536dd43cb8")) {
			crudMasterGlobalId = "030139c8-ec45-49d1-991d-17ec4ada51db";
		} else if (formKey.equals("0c42b130-da25-4e13-8f78-d40f5487a245")) {
			crudMasterGlobalId = "21122eb2-8f55-4167-bf2d-d50596e05354";
		} else if (formKey
				.equals("44c07860-1872-400b-86f2-d5486e7a3bf2")) {
			crudMasterGlobalId = "cad41e73-3709-431d-8785-cab7f6b0c9ee";
			entitySpecId = EffortProvider.CustomerColumns.ALTERNATE_SUPPLEMENTARY_ENTITY_SPEC_ID;
		}

		FormEntity alElement = FormEntity
						.getElement(database,
								FormEntity.getElementId
										(database, plId));

		List<FormEntity> se1Children = FormEntity
				.getChildElements(database, getIdByName(crudMasterGlobalId));

		for (FormEntity se1Child : se1Children) {
			removeChildFields(se1Child);
		}
		for (int i = 0; i < seIds.size(); i++) {
			FormEntity.addElement(this, alElement.getSpecId(), entitySpecId, null, null, null, null);
			alElement.setType(14);
			alElement.setChanged(true);
			alElement.setDirty(true);
			alElement.setValue(null);
			alElement.save(database);
		}

		List<Integer> activeFieldIds = new ArrayList<>();

		List<FormEntity> activeFormElements =
				FormEntity
						.getActiveElements(database,
								plId, true);
		for (FormEntity activeFormElement : activeFormElements) {
			activeFieldIds.add(activeFormElement.getViewId());
		}
		String activeFieldIdsAsString = "";
		if (activeFieldIds.size() > 0)
			activeFieldIdsAsString = TextUtils.join(",", activeFieldIds);

		List<FormEntity> activeLookupEntity = FormEntity
				.getLookupElements(
						database,
						plId,
						crudMasterGlobalId,
						activeFieldIdsAsString);

		// As with the items, the i-th active lookup element is filled from the i-th id.
		for (int i = 0; i < activeLookupEntity.size(); i++) {
			FormEntity outerMostElement = activeLookupEntity.get(i);
			FormFieldBase elementController = FieldControllerFactory
					.create(this, this, formContainer,
							outerMostElement);
			Intent dataIntentForResult = new Intent();
			dataIntentForResult.putExtra("disableSupplementaryItem", true);
			dataIntentForResult.putExtra("localEntityId", seIds.get(i));
			elementController.onActivityResult(outerMostElement.getViewId(),
					Activity.RESULT_OK, dataIntentForResult);

		}

		validateForm();
	}

	void approveForm(String comment) {

		ApprovalStore repo = ApprovalStore.getInstance(getApplicationContext());
		ApprovalRecord record = repo.getApproval(localFormId);
		// Status 1 goes with the approval message. The record is saved dirty with sync status 0,
		// and a sync is requested before the screen closes.
		record.setStatus(1L);
		record.setMessage("Your Approval is Recorded." + " Waiting for sync to confirm.");
		record.setSyncStatus(0L);
		record.setDirty(true);
		record.setComment(comment);
		repo.save(record, null);
		AppUtils.requestSync(getApplicationContext(), "ApproveFormInAdvFormAct");
		finish();
	}

	@Override
	public String buildLookupUrl(
			String prevValue,
			String mailCharacterSet,
			Integer encryption,
			Integer fieldSpecId,
			String senderIdentity
	) {
		String cacheKey = mailCharacterSet + "_" + encryption + "_" + prevValue + "_" + fieldSpecId + "_" + senderIdentity;

		// The cache is keyed on all five arguments, so a repeated call does not reach the store. A
		// null result is cached too.
		if (!formulaCache.containsKey(cacheKey)) {
			String transformedValue = formFieldStore.getLookupValue(
					prevValue,
					mailCharacterSet,
					encryption,
					fieldSpecId,
					senderIdentity
			);
			formulaCache.put(cacheKey, transformedValue);
		}

		return formulaCache.get(cacheKey);
	}

	@Override
	public Drawable getIconDrawable() {
		return getResources().getDrawable(
				R.drawable.ic_content_remove_inverse);
	}

	@Override
	public long insertRecord(ColumnConfig v1) {
		long resultColumnsId = Long.parseLong(v1.getId());
		return resultColumnsId;
	}

	@Override
	public ArrayList<FilterCriteria> getFieldsFor(FormEntity element) {
		FormFilterDao filterDao = FormFilterDao.getInstance(getApplicationContext());
		// 1 filters a form field, 2 a table column
		int filterType = element.getRowId() == null ? 1 : 2;
		ArrayList<FilterCriteria> filterCriteriaList =
				filterDao.getFilters(formSpecId, element.getFieldSpecId(), filterType);

		if (filterCriteriaList != null) {
			for (FilterCriteria filterCriteria : filterCriteriaList) {
				if (TextUtils.isEmpty(filterCriteria.getFieldIdentifier())) {
					continue;
				}
				FormEntity targetFormElement = FormEntity.findByIdentifier(
						database, filterCriteria.getFieldIdentifier(), element.getRowId());
				// A filter whose target field is not on the form has its label cleared. A filter
				// with an empty identifier keeps the label it had.
				if (targetFormElement == null) {
					filterCriteria.setLabel(null);
					continue;
				}
				String labelValue = null;
				// Types 3, 4, 11 and 19 use the display value. Types 7, 15 and 14 look the stored
				// id up by name. Appending "" turns a null name into the text "null".
				switch (targetFormElement.getType()) {
					case 3:
					case 4:
					case 11:
					case 19:
						labelValue = targetFormElement.getDisplayValue();
						break;
					case 7:
						if (!TextUtils.isEmpty(targetFormElement.getValueId())) {
							labelValue = CustomerStore.getInstance(getApplicationContext())
									.getName(Long.parseLong(targetFormElement.getValueId())) + "";
						}
						break;
					case 15:
						if (!TextUtils.isEmpty(targetFormElement.getValueId())) {
							labelValue = DateTimeFormatter.getInstance(getApplicationContext())
									.getName(Long.parseLong(targetFormElement.getValueId())) + "";
						}
						break;
					case 14:
						if (!TextUtils.isEmpty(targetFormElement.getValueId())) {
							labelValue = EntityLookup.getInstance(getApplicationContext())
									.getName(Long.parseLong(targetFormElement.getValueId())) + "";
						}
						break;
					case 25:
						ActionRecordRepository repo =
								ActionRecordRepository.getInstance(getApplicationContext());
						FieldSpec targetField = repo
								.getFieldSpec(filterCriteria.getTargetFieldId());
						FieldSpec targetValueFieldInstance =
								repo.getColumnSpec(filterCriteria.getValueFieldId());
						FieldSpec targetValueFieldInstance2 =
								AlertStore.getInstance(getApplicationContext())
										.getColumnSpec(filterCriteria.getValueFieldId());
						// A name is looked up only when the target field and the value column are
						// both type 25. Otherwise the raw value is used.
						if (!TextUtils.isEmpty(targetFormElement.getValueId())
								&& targetField.getType().intValue() == 25
								&& ((targetValueFieldInstance != null
								&& targetValueFieldInstance
								.getType().intValue() == 25)
								|| (targetValueFieldInstance2 != null
								&& targetValueFieldInstance2
								.getType().intValue() == 25))) {
							labelValue = FormRepository
									.getInstance(getApplicationContext()).getName(Long.valueOf(
											Long.parseLong(targetFormElement.getValueId()))) + "";
						} else {
							labelValue = targetFormElement.getValue();
						}
						break;
					default:
						labelValue = targetFormElement.getValue();
						break;
				}
				filterCriteria.setLabel(labelValue);
			}
		}

		return filterCriteriaList;
	}

	/**
	 * Replaces every {@code <identifier>} in the template with the value of the form element
	 * that has that identifier.
	 */
	public String fillPlaceholders(String template, String printerName,
								   DateTimeFormatter dateTimeFormatter, EntityLookup entityLookup) {
		for (FormEntity element : FormEntity.getAllElements(database)) {
			if (!TextUtils.isEmpty(element.getIdentifier())) {
				String value = element.getValue();
				// Type 15 and type 14 show the resolved name of the stored id. Type 19 is reparsed
				// and shown in the app's date-time format.
				if (element.getType().intValue() == 15) {
					if (!TextUtils.isEmpty(element.getValueId())) {
						value = dateTimeFormatter.getDisplayName(Long.parseLong(element.getValueId()));
					}
				} else if (element.getType().intValue() == 14) {
					if (!TextUtils.isEmpty(element.getValueId())) {
						value = entityLookup.getDisplayName(Long.parseLong(element.getValueId()));
					}
				} else if (element.getType().intValue() == 19 && !TextUtils.isEmpty(element.getDisplayValue())) {
					value = AppUtils.getDateTimeFormat(context).format(DateUtils.parse(element.getDisplayValue()));
				}
				// A null value becomes "", and the number prefix is not added to it. Number fields
				// of type 2 and 16 get "{number}," in front unless the printer name matches the
				// literal. For example, "<F1>" with value "40" becomes "{number},40".
				if (value == null) {
					value = "";
				} else if ((element.getType().intValue() == 2 || element.getType().intValue() == 16)
						&& !"Rongta".equalsIgnoreCase(printerName)) {
					value = "{number}," + value;
				}
				template = template.replace("<" + element.getIdentifier() + ">", value);
			}
		}
		return template;
	}

	@Override
	public void notifyFormChanged() {
		List<FormEntity> elementList =
				FormEntity
						.getFieldElements(database);
		for (FormEntity element : elementList) {
			FormFieldView fieldController = FieldViewHandler.create
					(this, this, element);
			View view = findViewFor(element);
			// Only fields whose view is on screen and reports a change are refreshed.
			if (view != null && fieldController.hasChanged(view)) {
				refreshField(element);
			}
		}
	}

	@Override
	public void I0(TabLayout.Tab v1) {
		// Hides the soft keyboard for whichever view in the form has focus before the navigation
		// buttons are updated.
		View view = findViewById(R
				.id.formLinearLayout).findFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService
					(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		updateNavigationButtons();
	}

	@Override
	public void setViewEnabled(View view, boolean senderActive) {
		if (view == null) return;
		view.setEnabled(senderActive);
	}

	void resubmitForm(String comment, boolean startNewResubmitForm) {

		ApprovalStore repo = ApprovalStore.getInstance(getApplicationContext());
		ApprovalRecord record = repo.getApproval(localFormId);
		// Status 2 goes with resubmission. When asked, the same intent is started again after
		// finishing.
		record.setStatus(2L);
		record.setMessage("Your Resubmission is Recorded." + " Waiting " +
				"for sync to confirm.");
		record.setSyncStatus(0L);
		record.setDirty(true);
		record.setComment(comment);
		repo.save(record, null);
		AppUtils.requestSync(getApplicationContext(), "ResubmitFormInAdvFormAct");
		if (startNewResubmitForm) {
			Intent resubmitIntent = getIntent();
			finish();
			startActivity(resubmitIntent);
		} else
			finish();
	}

	@Override
	public void updateRecord(long formDataColumnsId, ColumnConfig column) {
		if (fieldSpecCache == null) {
			fieldSpecCache = new ConcurrentHashMap<>();
		}
		fieldSpecCache.put(formDataColumnsId, column);
	}

	void rejectForm(String comment) {

		ApprovalStore repo = ApprovalStore.getInstance(getApplicationContext());
		ApprovalRecord record = repo.getApproval(localFormId);
		// Status -1 goes with rejection, saved and synced the same way as an approval.
		record.setStatus(-1L);
		record.setMessage("Your Rejection is Recorded." + " Waiting " + "for " + "sync to confirm.");
		record.setSyncStatus(0L);
		record.setDirty(true);
		record.setComment(comment);
		repo.save(record, null);
		AppUtils.requestSync(getApplicationContext(), "RejectFormInAdvFormAct");
		finish();
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public ColumnConfig loadRecord(long t) {
		// Returns null until updateRecord has created the cache. refreshForm empties it again.
		if (fieldSpecCache == null) {
			return null;
		}
		return fieldSpecCache.get(t);
	}

	@Override
	public void bindElement(long t, FieldSpec fieldInstance) {
		if (fieldInstanceCache == null) {
			fieldInstanceCache = new ConcurrentHashMap<>();
		}
		fieldInstanceCache.put(t, fieldInstance);
	}

	@Override
	public String getTitleText() {
		return actionLabel;
	}

	@Override
	public long saveRecord(ColumnConfig v1) {
		AlertStore alertDaoHelper = AlertStore.getInstance(getApplicationContext());
		// The local id is resolved with type 14.
		long localentityId = alertDaoHelper.getLocalId(
				v1.getSpecId(),
				14,
				v1.getId()
		);
		return localentityId;
	}

	void cancelForm(String comment) {

		ApprovalStore repo = ApprovalStore.getInstance(getApplicationContext());
		ApprovalRecord record = repo.getApproval(localFormId);
		// Status 3 goes with cancellation, saved and synced the same way as an approval.
		record.setStatus(3L);
		record.setMessage("Your Cancellation is Recorded." + " Waiting " + "for sync to confirm.");
		record.setSyncStatus(0L);
		record.setDirty(true);
		record.setComment(comment);
		repo.save(record, null);
		AppUtils.requestSync(getApplicationContext(), "CancelFormInAdvFormAct");
		finish();
	}

	@Override
	public void showData() {
		// Nothing is drawn until the form data has been fetched.
		if (!fetchFormDataFinished) {
			Log.w("AdvancedFormActivity", "showData before mFetchFormDataFinished");
			return;
		}
		List<FormEntity> pageElements = FormEntity
				.getPageElements(database);
		pageCount = pageElements.size();
		for (FormEntity outerMostElementTraverser : pageElements) {
			LinearLayout pageLayout = (LinearLayout) formContainer
					.findViewById(outerMostElementTraverser.getViewId());
			// Page layouts are reused by view id, so calling this again does not add duplicate
			// pages.
			if (pageLayout == null) {
				pageLayout = new LinearLayout(this);
				pageLayout.setOrientation(LinearLayout.VERTICAL);
				pageLayout.setId(outerMostElementTraverser.getViewId());
				outerMostElementTraverser.attachView(pageLayout, "page");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (!cardViewStyle) {
						// 2 is LinearLayout.SHOW_DIVIDER_MIDDLE. Dividers are only drawn outside
						// the card view style.
						pageLayout.setShowDividers(2);
						pageLayout.setDividerDrawable(getCheckIcon());
					}
				}
				formContainer.addView(pageLayout);
			}
			renderFieldsInto(outerMostElementTraverser, pageLayout);
			// With more than one page, only the page whose id matches the selected tab's section
			// stays visible.
			if (pageElements.size() > 1) {
				TabLayout tabLayout = (TabLayout) findViewById(
						R.id.tabs);
				FormSection formSection = (FormSection) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
				if (
						outerMostElementTraverser.getPageId() == formSection.getPageId()) {
					pageLayout.setVisibility(View.VISIBLE);
				} else {
					pageLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void applyFieldRules(FormEntity formElement) {
		FormEntity dependOnElement;
		PreferenceReader preferenceReader = PreferenceReader.getInstance(getApplicationContext());
		List<FieldRule> fieldRuleList;
		// Spec type 2 looks up rules by spec id. Every other type looks them up by field spec id.
		if (formElement
				.getSpecType() == 2) {
			fieldRuleList = preferenceReader
					.getRules(formSpecId, formElement.getSpecId(),
							formElement.getConditionType());
		} else {
			fieldRuleList =
					preferenceReader
							.getRules(formSpecId,
									formElement.getFieldSpecId(),
									formElement.getConditionType());
		}
		if (fieldRuleList == null) return;
		// Condition 0 joins the rules with OR, any other value with AND
		boolean validData = (fieldRuleList
				.get(0).getCondition().intValue() == 0) ? false :
				true;
		for (FieldRule rule : fieldRuleList) {
			String dependOnFieldName = rule.getDependencyIdentifier();
			// Identifiers starting with "F" are looked up with no row. Any other identifier is
			// looked up in the same row as this element.
			if (dependOnFieldName.startsWith("F")) {
				dependOnElement = FormEntity
						.findByIdentifier(database,
								dependOnFieldName, null);
			} else {
				dependOnElement = FormEntity
						.findByIdentifier(database,
								dependOnFieldName,
								formElement.getRowId());
			}
			// A rule is skipped, leaving the result as it was, when its dependency element is
			// missing or is hidden while the rule requires it to be visible.
			if (dependOnElement != null && !(rule.isVisibilityRequired() && !dependOnElement
					.isVisible(this))) {
				boolean criteriaMatched = evaluateRule(dependOnElement, rule, null);
				if (rule.getCondition().intValue() == 0) {
					if (!validData) {
						if (criteriaMatched) {
							validData = true;
						}
					} else {
						validData = true;
					}
				} else {
					if (validData) {
						if (criteriaMatched) {
							validData = true;
						} else {
							validData = false;
						}
					} else {
						validData = false;
					}
				}
			}
		}
		// Flag 2 hides the element and flag 1 makes it read-only when the rules fail. Flag 3 makes
		// it mandatory when they pass. The element is saved even if no flag applies.
		if (AppUtils.hasFlag(formElement.getRuleActions(), 2)) {
			formElement.setHidden(!validData);
		}
		if (AppUtils.hasFlag(formElement.getRuleActions(), 1)) {
			formElement.setReadOnly(!validData);
		}
		if (AppUtils.hasFlag(formElement.getRuleActions(), 3)) {
			formElement.setMandatory(validData);
		}
		formElement.save(database);
	}

	public void editForm() {
		launchEditForm(getIntent());
	}

	public void launchEditForm(Intent returnIntent2) {
		returnIntent2.putExtra("mode", FormHost.FormMode.EDIT);
		returnIntent2.putExtra("is_from_Approval", isFromApproval);
		Long loadedFormSpecId = returnIntent2.getLongExtra("formSpecId", 0);
		if (loadedFormSpecId != null) {
			loadedFormSpecId = formSpecRepository.resolveFormSpecId(loadedFormSpecId);
			returnIntent2.putExtra("formSpecId", loadedFormSpecId);
		}
		// An action form hands result code 1 and its ids back to the caller to relaunch. Any other
		// form restarts this activity in edit mode from the same intent.
		boolean needToLaunchFormAgainWithEditAction = returnIntent2
				.hasExtra("action_mode") && (FormHost.FormType) returnIntent2.
				getSerializableExtra("action_mode") == FormHost.FormType.OPEN_ACTION_FORM;
		if (needToLaunchFormAgainWithEditAction) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("NeedToLaunchFormAgainWithEditAction", true);
			returnIntent.putExtra("formSpecId", loadedFormSpecId);
			returnIntent.putExtra("localWorkId", localWorkId);
			returnIntent.putExtra("action_spec_id", actionSpecId);
			returnIntent.putExtra("localFormId", localFormId);
			setResult(1, returnIntent);
			finish();
		} else {
			if (localFormId != null) {
				returnIntent2.putExtra("localFormId", localFormId);
			}
			returnIntent2.putExtra("action_mode", FormHost.FormType.EDIT_FORM);
			finish();
			startActivity(returnIntent2);
		}
	}

	@Override
	public Long getLocalEntityId() {
		return localEntityId;
	}

	@Override
	public void validateForm() {
		// Changed fields are checked only in edit mode. Loading runs in every mode.
		if (isInEditMode()) {
			notifyFormChanged();
		}
		showLoadingThenLoad();
	}

	@Override
	public Drawable getErrorIcon() {
		return getResources().getDrawable(R.drawable.horizontal);
	}
}
