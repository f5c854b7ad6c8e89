package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Button;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository2;
import in.dorsanex.effortplus.y3.AlarmStore;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.CacheHelper;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FileAnswerDb;
import in.dorsanex.effortplus.y3.FieldOptions;
import in.dorsanex.effortplus.y3.FollowUpJobStore;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.y3.ReportHelper;
import in.dorsanex.effortplus.y3.WorkStatusStore;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.ActionSpec2;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.DataSource;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.LookupRecord;
import in.dorsanex.effortplus.model.PendingItem;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends BaseActivity implements
		FormHost, TabLayout.c_2,
		CriteriaResultListener {
	private long formSpecId;
	private String formKey;
	private ConcurrentHashMap<Long, ChildEntry> formCache2;
	private SQLiteDatabase database;
	private FormEntryRecord formDetailsHelper;
	private ActionSpecDao fieldValueStore;
	private Context context;
	private Long localFormId;
	private Long localWorkId;
	private Long customerId2;
	private Long jobId;
	private FollowUpJob editContext;
	private Long editModeId;
	private Long actionSpecId;
	private FormHost.FormType actionMode;
	private DataSource activeFilter;
	private ReportHelper formDataService;
	public static String signInValue;
	private FormSpecRepository formSpecRepository;
	private EntityLookup actionService;
	private FormLookup formStore;
	private CacheHelper cacheHelper;
	private boolean fromRoutePlan;
	private boolean isPrinted;
	private ProjectStore entityStore;
	private FormRepository formRepository;
	private ContractStore stockCalculator;

	private boolean isEditingDraft = false;
	private boolean hasEditedExistingForm = false;
	private Button nextTabButton;
	private Button previousTabButton;
	private boolean hasEditPermission = false;
	private ArrayList<FieldMapping> pendingFields = null;
	private AlertDialog alertDialog;
	private boolean isSyncing;
	private HashMap<Integer, Long> fieldSpecIdByType;
	private HashMap<Integer, Long> productLinkedIds;
	private HashMap<Integer, Long> fieldIdMap2;

	 HashMap<Long, Long> idRemap;

	Map<String, String> ocrResponse;

	/**
	 * Receives the sync-finished broadcast and closes the waiting dialog if it is still showing.
	 * The field is cleared afterwards, so a repeated broadcast does nothing, and any exception is
	 * swallowed.
	 */
	class SyncDoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())) {
					if (syncWaitDialog != null && syncWaitDialog.isShowing()) {
						syncWaitDialog.dismiss();
						syncWaitDialog = null;
					}
				}
			} catch (Exception ignored) {

			}
		}
	}

	/**
	 * Builds one FormEntity per field spec of formSpecId and writes it with o2(database). Every
	 * setter call must come before that write, or its value is not stored.
	 */
	private void loadFormItems() {
		FileAnswerDb fileAnswerDb = FileAnswerDb.g(this.getApplicationContext());
		AttachmentStore6 attachmentStore = AttachmentStore6.t(this.getApplicationContext());
		ActionRecordRepository actionRecordRepository = ActionRecordRepository.E(this.getApplicationContext());
		PreferenceStore preferenceStore = PreferenceStore.j(this.getApplicationContext());
		FieldOptions fieldOptions = FieldOptions.d(this.getApplicationContext());
		WorkStatusStore workStatusStore = WorkStatusStore.h(this.getApplicationContext());
		String signInFormUniqueId = preferenceStore.v("signInFormSpecUniqueId", "");
		String signOutFormUniqueId = preferenceStore.v("signOutFormSpecUniqueId", "");

		formSpecRepository.E(signInFormUniqueId);
		String signOutSpecId = formSpecRepository.F(signOutFormUniqueId);
		ActionSpecDao actionSpecDao = ActionSpecDao.H(this.getApplicationContext());
		List fieldSpecs = actionRecordRepository.u(this.formSpecId, false, false);

		// Pending sign-out fields are loaded only in sign-out mode, and only when formKey matches
		// the stored sign-out unique id, ignoring case.
		if (actionMode == FormType.FILL_SIGN_OUT_FORM && formKey.equalsIgnoreCase(signOutFormUniqueId)) {
			pendingFields = fieldOptions.c(signOutSpecId, workStatusStore.e());
		}

		// activeFilter is refreshed only when a sign-in value is present.
		if (!TextUtils.isEmpty(signInValue)) {
			activeFilter = cacheHelper.c();
		}

		idRemap = fileAnswerDb.a(actionRecordRepository.q(formSpecId), formSpecId);

		boolean hasRemappedField = false;
		Iterator fieldSpecIterator = fieldSpecs.iterator();

		while (fieldSpecIterator.hasNext()) {
			FieldSpec fieldSpec = (FieldSpec) fieldSpecIterator.next();
			FormEntity formEntity = new FormEntity();
			if (activeFilter.b() != null && fieldSpec.Y().equalsIgnoreCase(activeFilter.b())) {
				formEntity.e3(signInValue);
			}

			// A positive o() makes the entity type 4 and derives K2 from a database lookup. A null
			// or non-positive o() makes it type 1.
			if (fieldSpec.o() != null && fieldSpec.o() > 0L) {
				formEntity.Q2(4);
				formEntity.O2(fieldSpec.o());
				formEntity.K2(FormEntity.U(database, formEntity.T()));
			} else {
				formEntity.Q2(1);
			}

			// A field whose id is in idRemap is flagged, and a FieldValue carrying the remapped id
			// is stored. Any such field makes the edit-mode canSubmit() call at the end possible.
			if (idRemap.containsKey(fieldSpec.v())) {
				hasRemappedField = true;
				formEntity.l3(Boolean.TRUE);
				FieldValue fieldValue = new FieldValue();
				fieldValue.C(123L);
				fieldValue.w(fieldSpec.v());
				fieldValue.F(idRemap.get(fieldSpec.v()));
				fieldValue.x(fieldSpec.Y());
				fieldValue.v(Boolean.TRUE);
				attachmentStore.S(fieldValue);
			}

			formEntity.I2(fieldSpec.v());
			formEntity.J2(fieldSpec.Y());
			formEntity.k3(fieldSpec.T());
			formEntity.n3(fieldSpec.W());

			// removeField runs after the id, key and type fields are set and before the remaining
			// spec values are copied.
			removeField(formEntity);

			formEntity.U2(fieldSpec.w0());
			formEntity.z2(this, formSpecId);
			formEntity.B2(fieldSpec.j());
			// Entities with n1() of 23 always get w2 TRUE, whatever the spec's i0() says.
			if (formEntity.n1().intValue() == 23) {
				formEntity.w2(Boolean.TRUE);
			} else {
				formEntity.w2(fieldSpec.i0());
			}

			formEntity.y2(fieldSpec.j0());
			formEntity.M2(fieldSpec.m0());
			formEntity.N2(fieldSpec.s());
			formEntity.L2(fieldSpec.q());
			// In edit mode, specs with g0() set are forced to q3(false).
			if (this.isInEditMode() && fieldSpec.g0()) {
				formEntity.q3(false);
			} else {
				formEntity.q3(fieldSpec.x0());
			}

			formEntity.E2(fieldSpec.l0());
			formEntity.X2(fieldSpec.K());
			formEntity.d3(fieldSpec.v0());
			focusField(formEntity);

			formEntity.c3(fieldSpec.u0());

			// The lookup's b() value is preferred, and c() is used only when b() is null or empty.
			LookupRecord lookup = formDataService.b(
					formKey, fieldSpec.Y(), workStatusStore.e());
			if (lookup != null) {
				String value = lookup.b();
				if (TextUtils.isEmpty(value)) {
					value = lookup.c();
				}
				formEntity.x2(value);
			}

			// OCR values are applied only to entities with n1() of 1 or 2, matched by
			// fieldSpec.B().
			if (ocrResponse != null && !ocrResponse.isEmpty()) {
				if (formEntity.n1() == 1 || formEntity.n1() == 2) {
					if (ocrResponse.containsKey(fieldSpec.B())) {
						formEntity.e3(ocrResponse.get(fieldSpec.B()));
					}
				}
			}

			if (this.isInEditMode() && this.editContext != null) {
				formEntity.y3(this, this.editContext, fieldSpec.W());
			}

			// In edit mode, types 4 and 5 take the spec default N(), unless it is empty or "-1".
			// They take it only when no value is saved for this field under localFormId, or when
			// there is no localFormId.
			if (this.isInEditMode() && (formEntity.n1() == 4 || formEntity.n1() == 5) && !TextUtils.isEmpty(fieldSpec.N()) && !TextUtils.equals("-1", fieldSpec.N())) {
				if (localFormId == null) {
					formEntity.e3(fieldSpec.N());
				} else if (actionSpecDao.r(localFormId, fieldSpec.Y()) == null) {
					formEntity.e3(fieldSpec.N());
				}
			}

			if (this.localFormId != null && this.customerId2 != null && actionMode == FormType.FILL_ACTIVITY_FORM && this.isInEditMode() &&
					fieldSpec.W() == 7 && !fieldSpec.b() && editContext == null) {
				formEntity.E2(false);
			}

			// Value sources in priority order: the saved local form, then the customer id for
			// type-7 fields in customer or activity modes, then the record under editModeId.
			if (this.localFormId != null) {
				formEntity.v3(this, actionSpecDao.r(localFormId, fieldSpec.Y()));
				if (fieldSpec.W() == 7 && !fieldSpec.b() && fromRoutePlan) {
					formEntity.E2(false);
				}
			} else if (this.isInEditMode() && (fieldSpec.W() == 7 && !fieldSpec.b()) && this.customerId2 != null && (actionMode == FormType.FILL_CUSTOMER_FORM || actionMode == FormType.FILL_ACTIVITY_FORM || actionMode == FormType.OPEN_CUSTOMER_HISTORY_FORM)) {
				formEntity.S2(String.valueOf(customerId2));
				if (editContext == null) {
					formEntity.E2(false);
				}
			} else if (this.isInEditMode() && (editModeId != null)) {
				formEntity.v3(this, actionSpecDao.r(editModeId, fieldSpec.Y()));
			}

			if (this.isInEditMode() && this.actionSpecId != null && this.localWorkId != null) {
				formEntity.B3(this, this.isEditingDraft);
			} else if (this.isInEditMode() && !TextUtils.isEmpty(signOutSpecId)) {
				if (pendingFields != null && pendingFields.size() > 0) {
					String fieldKey = fieldSpec.Y();
					formEntity.A3(this, pendingFields, fieldKey, this.formDetailsHelper);
				}
			}

			if (this.isInEditMode() && fieldSpec.W() == 32 && this.jobId != null) {
				formEntity.S2(String.valueOf(jobId));
				if (editContext == null) {
					formEntity.E2(false);
				}
			}

			// For type-1 fields with n0() set, the saved value is kept, or a fresh random UUID is
			// generated for a new form. Either way the field gets E2(false).
			if (fieldSpec.W() == 1 && fieldSpec.n0()) {
				if (localFormId != null) {
					formEntity.v3(this, actionSpecDao.r(localFormId, fieldSpec.Y()));
				} else {
					formEntity.e3(UUID.randomUUID().toString());
				}
				formEntity.E2(false);
			}

			this.linkElement(fieldSpec, formEntity, this);
			formEntity.v2(this, this.formSpecId);
			formEntity.R2(fieldSpec.C());
			formEntity.H2(fieldSpec.m());
			formEntity.a3(fieldSpec.L());
			formEntity.o2(this.database);
			hideField(formEntity);
		}

		if (this.isInEditMode() && AppUtils.s9(this.context) && hasRemappedField) {
			this.canSubmit();
		}
	}



	/**
	 * For every entity returned by e1, writes the template once if any of its field names appears
	 * as "<name>" in the template. tg ends up holding only the last token from Vb, stripped of its
	 * first and last character; if Vb returns nothing it stays "" and only the template itself is
	 * checked. The break keeps one entity from being written twice.
	 */
	private void writeDependentForms(String name, String template, ByteArrayOutputStream outputStream, boolean checkSign) throws IOException {
		Iterator entityIterator = FormEntity.e1(this.database).iterator();

		while (entityIterator.hasNext()) {
			FormEntity formEntity = (FormEntity) entityIterator.next();
			List<String> fieldNames = FormEntity.J0(this.database, formEntity.c1());
			String tg = "";
			List<String> strArray = AppUtils.Vb(template);
			Iterator targetIterator = strArray.iterator();

			while (targetIterator.hasNext()) {
				String target = (String) targetIterator.next();
				tg = target.substring(1, target.length() - 1);
			}

			Iterator nameIterator = fieldNames.iterator();

			while (nameIterator.hasNext()) {
				String value = (String) nameIterator.next();
				if (tg.contains("<" + value + ">") || template.contains("<" + value + ">")) {
					this.writeFormTemplate(name, template, outputStream, formEntity.c1(), checkSign);
					break;
				}
			}
		}

	}




	/**
	 * Converts item.c() into another unit and stores the result in the item as a string. A factor
	 * from the true-flag lookup divides the quantity (10 with factor 5 gives "2.0"). Otherwise a
	 * factor from the false-flag lookup multiplies it (10 with factor 5 gives "50.0"). With no
	 * factor at all, the name from C(itemId) is appended to stringBuilder and false is returned.
	 * Non-numeric values throw NumberFormatException.
	 */
	private boolean convertItemQuantity(boolean isLinkedProduct, DiscountItem item, String product, StringBuilder stringBuilder) {
		String itemId = this.stockCalculator.I(
				Long.parseLong(item.b()), isLinkedProduct ? EffortProvider.CustomerColumns.CHECK_IN_FORMAT_ID : EffortProvider.CustomerColumns.INVOICE_FORMAT_ID).i();
		String conversion;
		if (isLinkedProduct) {
			conversion = this.stockCalculator.l(itemId, item.d(), product, true);
		} else {
			conversion = this.stockCalculator.c0(itemId, item.d(), product, true);
		}

		if (conversion == null) {
			if (isLinkedProduct) {
				conversion = this.stockCalculator.l(itemId, item.d(), product, false);
			} else {
				conversion = this.stockCalculator.c0(itemId, item.d(), product, false);
			}

			if (conversion != null) {
				item.i("" + Double.parseDouble(item.c()) * Double.parseDouble(conversion));
				return true;
			} else {
				stringBuilder.append(this.actionService.C(Long.parseLong(itemId)));
				return false;
			}
		} else {
			item.i("" + Double.parseDouble(item.c()) / Double.parseDouble(conversion));
			return true;
		}
	}



	/**
	 * True only when a follow-up spec exists for formKey and its form entity exists with B1() set.
	 */
	private boolean hasFollowUpForm() {
		boolean hasForm = false;
		FollowUpJobStore followUpJobStore = FollowUpJobStore.b(this.getApplicationContext());
		boolean hasForm2 = followUpJobStore.c(this.formKey);
		if (!hasForm2) {
			return false;
		} else {
			FormSpec formSpec = followUpJobStore.a(this.formKey);
			if (formSpec == null) {
				return false;
			} else {
				FormEntity formEntity = FormEntity.l0(this.database, formSpec.c(), null);
				if (formEntity != null && formEntity.B1()) {
					hasForm = true;
				}

				return hasForm;
			}
		}
	}

	private boolean hasFormStatus() {
		// In edit mode without edit permission this is always false. Otherwise it is true when
		// C(formSpecId) returns a non-empty value.
		return this.isInEditMode() && !this.hasEditPermission ? false : !TextUtils.isEmpty(this.formSpecRepository.C(this.formSpecId));
	}

	private void loadAllData() {
		this.createNewForm();
		this.addFormParts();
		this.loadSpecialFormItems();
		this.loadFormItems();
		this.addFormItems();
	}

	/**
	 * Reserves quantity against stock, keeping running totals per field spec id in fieldValue. A
	 * null stockFormId, or no type-5 fields, skips the check and returns true. Only the first key
	 * of stockQuantities is examined. The three map fields are overwritten on every call.
	 */
	private boolean checkStockForItem(Long stockFormId, boolean isLinkedProduct, String columnName, String quantity, String productName, HashMap<Long, Double> fieldValue, StringBuilder fieldValue1) {
		boolean isStockAvailable = true;
		EffortApplication.logToDbIfEnabled("formSpecId", "" + this.formSpecId);
		if (stockFormId == null) {
			return true;
		} else {
			this.fieldSpecIdByType = this.formStore.f(stockFormId, 5);
			if (this.fieldSpecIdByType.size() <= 0) {
				return true;
			} else {
				HashMap<Long, Double> stockQuantities = this.stockCalculator.d(stockFormId, this.fieldSpecIdByType, columnName, productName, this.formKey);
				double isNoStockAvailable = 0.0D;
				Double quantityValue = Double.parseDouble(quantity);
				String PP_Name = this.formStore.h(this.formKey);
				Long A_Id = this.formStore.d(this.formSpecId, PP_Name);
				// A missing A_Id becomes 0, and an empty m() leaves itemIdColumn at 0.
				if (A_Id == null) {
					A_Id = 0L;
				}

				this.productLinkedIds = this.formStore.f(A_Id, 3);
				String productNameColumn = this.stockCalculator.g0(this.productLinkedIds, isLinkedProduct, columnName);
				Long itemIdColumn = 0L;
				String itemIdColumnStr = this.formStore.m(this.formKey);
				if (!TextUtils.isEmpty(itemIdColumnStr)) {
					itemIdColumn = Long.parseLong(itemIdColumnStr);
				}

				this.fieldIdMap2 = this.formStore.f(itemIdColumn, 7);
				List<String> convFactorNameList = this.stockCalculator.Q(itemIdColumn, this.fieldIdMap2, productNameColumn, productName, true);
				EffortApplication.logToDbIfEnabled("ProductFromPP", productNameColumn);
				if (stockQuantities != null && stockQuantities.size() > 0) {
					EffortApplication.logToDbIfEnabled("StockQuan from same unit ", stockQuantities.toString());
					Iterator keyIterator = stockQuantities.keySet().iterator();
					if (keyIterator.hasNext()) {
						Long fieldSpecId = (Long) keyIterator.next();
						isNoStockAvailable = stockQuantities.get(fieldSpecId);
						if (fieldValue.containsKey(fieldSpecId)) {
							isNoStockAvailable -= fieldValue.get(fieldSpecId);
						}

						// Available stock is the stock minus what this id already holds in
						// fieldValue. Example: stock 8, held 3, request 4 gives 5 available, so
						// the total becomes 7.
						if (isNoStockAvailable >= quantityValue) {
							if (fieldValue.containsKey(fieldSpecId)) {
								Double q1 = fieldValue.get(fieldSpecId);
								q1 += quantityValue;
								fieldValue.put(fieldSpecId, q1);
							} else {
								fieldValue.put(fieldSpecId, quantityValue);
							}

							EffortApplication.logToDbIfEnabled("Sufficient Stock available ", fieldSpecId + "," + fieldValue);
							return true;
						}

						// When short, the whole stock of this unit is reserved and the rest is
						// taken from other units. Example: stock 8, held 3, request 10 leaves 5
						// available; the hold becomes 8 and quantityLeft is 10 - 5 = 5. With no
						// unit mappings the request is accepted as is.
						if (this.fieldIdMap2.size() > 0 && this.productLinkedIds.size() > 0) {
							double availStock = stockQuantities.get(fieldSpecId);
							fieldValue.put(fieldSpecId, stockQuantities.get(fieldSpecId));
							EffortApplication.logToDbIfEnabled("Deducting stock from same unit first ,Quantity", isNoStockAvailable + "");
							double quantityLeft = quantityValue - isNoStockAvailable;
							isStockAvailable = this.deductStockFromUoms(stockFormId, this.fieldSpecIdByType, itemIdColumn, this.fieldIdMap2, this.productLinkedIds, isLinkedProduct, columnName, productName, fieldValue, fieldValue1, availStock, quantityLeft, quantityValue, productNameColumn, convFactorNameList);
							return isStockAvailable;
						}

						return true;
					}
				}

				// With no same-unit stock, the full quantity is taken from other units, with 0
				// available.
				return this.deductStockFromUoms(stockFormId, this.fieldSpecIdByType, itemIdColumn, this.fieldIdMap2, this.productLinkedIds, isLinkedProduct, columnName, productName, fieldValue, fieldValue1, isNoStockAvailable, quantityValue, quantityValue, productNameColumn, convFactorNameList);
			}
		}
	}






	/**
	 * True only when an action spec exists for formKey and its form entity exists with B1() set.
	 */
	private boolean hasActionSpecForm() {
		ActionSpecRepository2 actionSpecRepository = ActionSpecRepository2.d(this.getApplicationContext());
		boolean hasForm = actionSpecRepository.f(this.formKey);
		if (!hasForm) {
			return false;
		} else {
			ActionSpec2 actionSpec = actionSpecRepository.c(this.formKey);
			if (actionSpec == null) {
				return false;
			} else {
				FormEntity formEntity = FormEntity.l0(this.database, actionSpec.b(), null);
				boolean hasFormEntity = false;
				if (formEntity != null && formEntity.B1()) {
					hasFormEntity = true;
				}

				return hasFormEntity;
			}
		}
	}

	private boolean isReadyToSave() {
		return !this.canSubmit2() ? false : this.canProceedWith(false);
	}

	/**
	 * Adds one type-3 entity per reminder record of formSpecId, with G2 true and A2 false.
	 */
	private void loadSpecialFormItems() {
		AlarmStore alarmStore = AlarmStore.b(this.getApplicationContext());
		List reminderRecords = alarmStore.a(this.formSpecId);
		Iterator recordIterator = reminderRecords.iterator();

		while (recordIterator.hasNext()) {
			PendingItem reminderRecord = (PendingItem) recordIterator.next();
			FormEntity formEntity = new FormEntity();
			formEntity.Q2(3);
			formEntity.C2(reminderRecord.e());
			formEntity.O2(reminderRecord.g());
			formEntity.X2(reminderRecord.h());
			formEntity.B2(reminderRecord.b());
			formEntity.G2(true);
			formEntity.A2(false);
			formEntity.o2(this.database);
		}

	}

	/**
	 * <-100> and <-101> are replaced by their values, or removed when empty. <-102> uses e(),
	 * falling back to r(), and <-103> uses v(), falling back to t(). When both values are null,
	 * the token is left in the template.
	 */
	private String fillPlaceholders(String template, FormRecord2 record) {
		if(!TextUtils.isEmpty(record.l())){
			template = template.replace("<-100>", record.l());
		}else{
			template = template.replace("<-100>", "");
		}
		if(!TextUtils.isEmpty(record.w())){
			template = template.replace("<-101>", record.w());
		}else{
			template = template.replace("<-101>", "");
		}
		if(record.e() != null){
			template = template.replace("<-102>", AppUtils.f5(this).format(record.e()));
		}else{
			if(record.r() != null) {
				template = template.replace("<-102>", AppUtils.f5(this).format(record.r()));
			}
		}
		if(record.v() != null){
			template = template.replace("<-103>", AppUtils.f5(this).format(record.v()));
		}else{
			if(record.t() != null) {
				template = template.replace("<-103>", AppUtils.f5(this).format(record.t()));
			}
		}

		return template;
	}





	/**
	 * Same reservation rule as checkStockForItem, keyed by customer and label, but a shortfall
	 * always goes to deductStock. For relations, conversion names come from k() instead of R().
	 */
	private boolean checkStockForUnit(boolean isRelation, String customer, String quantityStr, String label, HashMap<Long, Double> unitMap, StringBuilder fieldValue1) {
		EffortApplication.logToDbIfEnabled("formSpecId", "" + this.formSpecId);
		HashMap<Long, Double> stockQuantities = this.stockCalculator.e(customer, label, formKey);
		boolean isStockAvailable;
		double isNoStockAvailable = 0.0D;
		Double quantityValue = Double.parseDouble(quantityStr);
		String productName = this.stockCalculator.h0(isRelation, customer);
		List<String> units = this.stockCalculator.R(productName, label, true);
		List<String> convFactorNameList = units;
		if (isRelation) {
			convFactorNameList = this.stockCalculator.k(productName, label, true);
		}

		EffortApplication.logToDbIfEnabled("ProductFromPP", productName);
		if (stockQuantities != null && stockQuantities.size() > 0) {
			EffortApplication.logToDbIfEnabled("StockQuan from same unit ", stockQuantities.toString());
			Iterator keyIterator = stockQuantities.keySet().iterator();
			if (keyIterator.hasNext()) {
				Long fieldSpecId = (Long) keyIterator.next();
				isNoStockAvailable = stockQuantities.get(fieldSpecId);
				if (unitMap.containsKey(fieldSpecId)) {
					isNoStockAvailable -= unitMap.get(fieldSpecId);
				}

				if (isNoStockAvailable >= quantityValue) {
					if (unitMap.containsKey(fieldSpecId)) {
						Double q1 = unitMap.get(fieldSpecId);
						q1 += quantityValue;
						unitMap.put(fieldSpecId, q1);
					} else {
						unitMap.put(fieldSpecId, quantityValue);
					}

					EffortApplication.logToDbIfEnabled("Sufficient Stock available ", fieldSpecId + "," + unitMap);
					isStockAvailable = true;
				} else {
					double availStock = stockQuantities.get(fieldSpecId);
					unitMap.put(fieldSpecId, stockQuantities.get(fieldSpecId));
					EffortApplication.logToDbIfEnabled("Deducting stock from same unit first ,Quantity", isNoStockAvailable + "");
					double quantityLeft = quantityValue - isNoStockAvailable;
					isStockAvailable = this.deductStock(isRelation, customer, label, unitMap, fieldValue1, availStock, quantityLeft, quantityValue, productName, convFactorNameList);
				}

				return isStockAvailable;
			}
		}

		return this.deductStock(isRelation, customer, label, unitMap, fieldValue1, isNoStockAvailable, quantityValue, quantityValue, productName, convFactorNameList);
	}

	private boolean isStockCheckRequired() {
		// Editing an existing form never rechecks stock, and neither do the listed form types. The
		// store lookups at the end run only when every earlier condition holds.
		if (hasEditedExistingForm) {
			return false;
		} else {
			return actionMode != FormType.FILL_SIGN_IN_FORM
					&& actionMode != FormType.FILL_SIGN_OUT_FORM
					&& actionMode != FormType.FILL_WORK_REJECTION_FORM
					&& actionMode != FormType.FILL_WORK_ACTION_REJECTION_FORM
					&& actionMode != FormType.FILL_WORK_ATTACHMENT_FORM
					&& actionMode != FormType.FILL_ACTION_FORM
					&& actionMode != FormType.FILL_ACTIVITY_FORM
					&& actionMode != FormType.FILL_CUSTOMER_FORM
					&& actionMode != FormType.FILL_CHECK_IN_FORM  &&
					    !this.canSubmitForm() &&
					    !this.hasActionSpecForm() &&
					    !this.hasFollowUpForm();
		}
	}

	private boolean isPendingCheckout() {
		if (this.canSubmit2()) {
			return !this.canProceedWith(true);
		} else {
			return false;
		}
	}

	/**
	 * Only option entries whose id (index 0) is in the allowed group ids are applied, using the
	 * value at index 1.
	 */
	private void applyFieldValues(ColumnConfig config, boolean resetIds) {
		long formId = this.insertRecord(config);
		long generatedId = this.saveRecord(config);
		List<String> allowed = this.getGroupIds(config);
		List<String[]> fields = this.loadGroupOptions(config);
		Iterator fieldIterator = fields.iterator();

		while(fieldIterator.hasNext()) {
			String[] fieldEntry = (String[])fieldIterator.next();
			if (allowed.contains(fieldEntry[0])) {
				FormEntity.h(this, config, fieldEntry[1], fieldEntry[0], formId, generatedId, resetIds);
			}
		}

	}

	private void openWorkflowDetails() {
		ApprovalRecord2 record = this.getCurrentRecord();
		// Without a current approval record, nothing is opened.
		if (record == null) {
			return;
		}
		Intent intent = new Intent(this, WorkFlowDetailsActivity.class);
		intent.putExtra("localFormId", this.localFormId);
		intent.putExtra("workflowName", this.formSpecRepository.v(this.formRepository.B(this.localFormId)));
		intent.putExtra("formIdentifier", "");
		// The stage is shown as "o(r)", for example "Review(2)".
		intent.putExtra("stageName", record.o() + "(" + record.r() + ")");
		this.startActivity(intent);

	}

	public class DownloadProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared ignoring case, and broadcasts without a percentage extra are
			// ignored. A missing fieldSpecId extra reads as 0.
			if (intent.getAction().equalsIgnoreCase("download_progress")) {
				if (intent.hasExtra("percentage")) {
					updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
				}
			}
		}
	}

}
