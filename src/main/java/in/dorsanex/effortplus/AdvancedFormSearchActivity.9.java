package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.Work;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedFormSearchActivity extends BaseActivity implements
		View.OnFocusChangeListener,

		android.app.TimePickerDialog.OnTimeSetListener, TabLayout.c_2,
		View.OnClickListener, android.app.DatePickerDialog.OnDateSetListener,
		androidx.core.app.a_2.c_2, ApiClientCallbacks {

	// Tells reload and render which event triggered the refresh.
	enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll,
	}

	private AttributeDao controlStore;
	private EntityLookup approvalStore;
	private FormRepository formRepository;
	private CustomerRepository customerRepository;
	private DateTimeFormatter dropdownLookup;
	private TabLayout tabLayout;

	private ProgressDialog progressDialog;
	private long formId;

	private PreferenceStore preferences;
	// The field whose picker, camera or gallery flow was last started; onActivityResult writes the
	// result into it.
	FormField pickerViewField;
	private String imagePath;

	private boolean hasCameraImage;
	private boolean busy;
	private boolean focusListenersEnabled;
	private boolean focusLocked;
	private boolean allowEditFields;

	private Work followUpWork;
	private long followUpWorkStatusId;

	private FollowUpJob followUpJob;
	private FollowUpJob stageJob;

	// Static, so it is shared by every instance of this activity.
	public static com.google.android.gms.common.api.f_2 googleApiClient;
	LocationRequest locationRequest;

	private boolean hasFieldMappingCriteriaEnabled;
	private boolean employeeNameOnProof;
	private boolean cancelOnDismiss;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		EffortApplication.setCurrentActivityName(null);
		super.onActivityResult(requestCode, resultCode, data);
		// Read once up front so every branch sees the same settings; the track type defaults to 2
		// when unset.
		final boolean compressMedias = preferences.getBoolean("compressMedias", false);
		int empTrackTypeId = preferences.getInt(
				"empTrackTypeId", 2);
		if (resultCode == RESULT_OK) {
			// Defaults to "portrait" unless the returned intent carries an "orientation" extra.
			String orientation = "portrait";
			if(data!=null && data.hasExtra("orientation")){
				orientation = data.getExtras().getString("orientation");
			}
			// The request code tells which picker or camera flow produced this result; each branch
			// writes into pickerViewField.
			switch (requestCode) {
			// customer picker
			case 1: {
				// An id of 0 means nothing was picked, so the field is cleared instead of set.
				final long customerId = data.getLongExtra("localCustomerId", 0);
				if (customerId != 0) {
					pickerViewField.setValue(customerId + "");
					if (pickerViewField.getFieldView() instanceof Button) {
						Button b = (Button) pickerViewField.getFieldView();
						b.setText(customerRepository.getCustomerName(customerId));
						validateField(pickerViewField);
						// Reload only when another field depends on this one: focus dependents
						// while focus listeners are on, or edit dependents while editing is
						// allowed.
						if ((focusListenersEnabled && pickerViewField
								.hasFocusDependents()) || allowEditFields && pickerViewField.hasEditDependents()) {
							reloadFormAsync(RefreshSource.FromOnActivityResult);
						}
					}
				} else {
					pickerViewField.setValue(null);
					if (pickerViewField.getFieldView() instanceof Button) {
						Button b = (Button) pickerViewField.getFieldView();
						// The prompt follows the configured customer label, lowercased, e.g.
						// "Customer" gives "Pick a customer".
						b.setText("Pick a "
								+ preferences.getString(
										"label_customer_singular", "Customer")
										.toLowerCase());
					}
					validateField(pickerViewField);
				}
				break;
			}
			// employee picker
			case 11: {
				final long employeeId = data.getLongExtra("localEmployeeId", 0);
				if (employeeId != 0) {
					pickerViewField.setValue(employeeId + "");
					if (pickerViewField.getFieldView() instanceof Button) {
						Button b = (Button) pickerViewField.getFieldView();
						b.setText(dropdownLookup.getEmployeeName(employeeId));
						validateField(pickerViewField);
						if ((focusListenersEnabled && pickerViewField
								.hasFocusDependents()) || allowEditFields && pickerViewField.hasEditDependents()) {
							reloadFormAsync(RefreshSource.FromOnActivityResult);
						}
					}
				} else {
					pickerViewField.setValue(null);
					if (pickerViewField.getFieldView() instanceof Button) {
						Button b = (Button) pickerViewField.getFieldView();
						b.setText("Pick a Employee");
						validateField(pickerViewField);
					}
				}
				break;
			}
			// entity picker
			case 5: {
				final long entityId = data.getLongExtra("localEntityId", 0);
				if (entityId != 0) {
					pickerViewField.setValue(entityId + "");
					if (pickerViewField.getFieldView() instanceof Button) {
						Button b = (Button) pickerViewField.getFieldView();
						b.setText(approvalStore.getEntityName(entityId));
						validateField(pickerViewField);
						CustomerTag customerTag = approvalStore.getEntity(entityId);
						// The picked entity's spec may itself have dependent fields, which also
						// forces a reload.
						boolean control = controlStore
							.hasDependents(customerTag.getSpecId());
						if ((focusListenersEnabled && pickerViewField
							.hasFocusDependents()) || allowEditFields && pickerViewField.hasEditDependents() || control) {
							reloadFormAsync(RefreshSource.FromOnActivityResult);
						}
					}
					// Runs whenever an id was picked, even if the field view is not a Button.
					onEntitySelected(pickerViewField);
				} else {
					pickerViewField.setValue(null);
					if (pickerViewField.getFieldView() instanceof Button) {
						Button b = (Button) pickerViewField.getFieldView();
						b.setText("Pick "
								+ pickerViewField.getLabel()
								);
					}
					validateField(pickerViewField);
				}
				break;
			}
			// multiple entity picker
			case 9: {
				ArrayList<String> approvalIds = data
						.getStringArrayListExtra("localEntityIds");
				ArrayList<String> approvalTags = new ArrayList<String>();
				if (approvalIds != null && approvalIds.size() > 0) {
					for (int i = 0; i < approvalIds.size(); i++) {
						approvalTags.add(approvalIds.get(i));
					}
					// Ids are stored as one comma-and-space list, e.g. ["4", "9"] becomes "4, 9".
					String approvalIdCsv = TextUtils.join(", ", approvalTags);
					pickerViewField.setValue(approvalIdCsv);
					if (pickerViewField.getFieldView() instanceof LinearLayout) {
						validateField(pickerViewField);
						reloadFormAsync(RefreshSource.FromOnActivityResult);
					}
					onEntitySelected(pickerViewField);
				} else {
					// An empty or missing selection clears the value but still reloads, so
					// dependents drop the old choice.
					pickerViewField.setValue(null);
					validateField(pickerViewField);
					reloadFormAsync(RefreshSource.FromOnActivityResult);
				}
				break;

			}
			// location picker
			case 7: {
				String lat = data.getStringExtra("latitude");
				String lng = data.getStringExtra("longitude");
				// Stored as "lat,lng", e.g. "12.97,77.59"; the text box is the first child of the
				// field's layout.
				pickerViewField.setLocationValue(lat + "," + lng);
				if (pickerViewField.getFieldView() instanceof LinearLayout) {
					LinearLayout l = (LinearLayout) pickerViewField
							.getFieldView();
					if (l.getChildAt(0) instanceof EditText) {
						EditText etLatLong = (EditText) l
								.getChildAt(0);
						etLatLong.setText(lat + "," + lng);
						validateField(pickerViewField);
						if ((focusListenersEnabled && pickerViewField
								.hasFocusDependents()) || allowEditFields && pickerViewField.hasEditDependents()) {
							reloadFormAsync(RefreshSource.FromOnActivityResult);
						}
					}
				}
				break;
			}
			// photo taken with the camera
			case 12: {
				// Unlocks focus handling that was held while the camera was open.
				focusLocked = false;
				if (imagePath != null) {
					// Registered before any compression, so the media store sees the file first.
					AppUtils.registerMediaFile(imagePath,
							this);
					if (compressMedias)
						AppUtils.compressImage(imagePath,
								this);
					// The image is stamped only when one of these three flags is set. If the
					// bitmap cannot be loaded, the method returns before the field is updated or
					// refocused.
					if (employeeNameOnProof || hasCameraImage || busy) {
						Bitmap compressedBitmap = AppUtils.loadBitmap(imagePath, getApplicationContext());
						if(compressedBitmap == null){
							Toast.makeText(this,"Bitmap is null: "+imagePath,Toast.LENGTH_SHORT).show();
							return;
						}
						AppUtils.stampImage(compressedBitmap, getApplicationContext(), imagePath, false, null, 1, orientation);
					}
					FieldValue imageValue = pickerViewField.getFieldValue();
					imageValue.setModified(true);
					// The media flag is set only for track type 3.
					if (empTrackTypeId == 3) {
						imageValue.setMediaFlag(true);
					} else {
						imageValue.setMediaFlag(false);
					}
					imageValue.setOrientation(orientation);
					imageValue.setFromCamera(true);
					imageValue.setMimeType("image/jpeg");
					imageValue.setLocalPath(imagePath);
					// The remote id is cleared because the value now refers to the new local file.
					imageValue.setRemoteId(null);
					imageValue.setFileSize(new File(imagePath).length());
					validateField(pickerViewField);
					// A field with neither a view nor a layout needs the other render mode;
					// otherwise the form is rendered with the first flag set.
					if (pickerViewField != null
							&& pickerViewField.getFieldView() == null
							&& pickerViewField.getLayout() == null) {
						renderForm(false, true, RefreshSource.FromNormal, false);
					} else {
						renderForm(true, false, RefreshSource.FromNormal, false);
					}
				}
				break;
			}
			// PNG image taken with the camera
			case 13: {
				if (imagePath != null) {
					if (compressMedias)
						AppUtils.compressImage(imagePath,
								this);
					if (employeeNameOnProof || hasCameraImage || busy) {
						Bitmap compressedBitmap = AppUtils.loadBitmap(imagePath, getApplicationContext());
						if(compressedBitmap == null){
							Toast.makeText(this,"Bitmap is null: "+imagePath,Toast.LENGTH_SHORT).show();
							return;
						}
						AppUtils.stampImage(compressedBitmap, getApplicationContext(), imagePath, false, null, 4, orientation);
					}
					FieldValue imageValue = pickerViewField.getFieldValue();
					imageValue.setModified(true);
					if (empTrackTypeId == 3) {
						imageValue.setMediaFlag(true);
					} else {
						imageValue.setMediaFlag(false);
					}
					imageValue.setFromCamera(true);
					imageValue.setOrientation(orientation);
					imageValue.setMimeType("image/png");
					imageValue.setLocalPath(imagePath);
					imageValue.setRemoteId(null);
					imageValue.setFileSize(new File(imagePath).length());
					validateField(pickerViewField);
					if (pickerViewField != null
							&& pickerViewField.getFieldView() == null
							&& pickerViewField.getLayout() == null) {
						renderForm(false, true, RefreshSource.FromNormal, false);
					} else {
						renderForm(true, false, RefreshSource.FromNormal, false);
					}
				}
				break;
			}
			// image picked from the gallery, copied and compressed when enabled
			case 3: {
				if (data != null
						&& data.getData() != null) {
					FieldValue attachmentValue = pickerViewField.getFieldValue();
					attachmentValue.setModified(true);
					attachmentValue.setFromCamera(false);
					attachmentValue.setOrientation(orientation);
					Uri attachmentUri = data.getData();
					// Only content and file URIs are accepted; any other scheme is rejected with a
					// toast.
					if (attachmentUri != null
							&& ContentResolver.SCHEME_CONTENT
									.equals(attachmentUri.getScheme())) {
						String[] filePathColumn = {
								MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.MIME_TYPE };
						Cursor cursor = getContentResolver().query(
								attachmentUri, filePathColumn, null, null, null);
						cursor.moveToFirst();
						// Column 0 is the file path and column 1 the mime type, as listed in
						// filePathColumn.
						if (TextUtils.isEmpty(cursor.getString(0))) {
							Toast.makeText(
									this,
									"Could not get the local media path. Please pick another image, or use another image source.",
									Toast.LENGTH_LONG).show();
							cursor.close();
							return;
						} else if (compressMedias) {
							AppUtils.copyImage(this, cursor.getString(0), imagePath);
							attachmentValue.setLocalPath(imagePath);
							attachmentValue.setMimeType("image/jpeg");
							AppUtils.compressImage(imagePath, this);
						} else {
							attachmentValue.setLocalPath(cursor.getString(0));
							attachmentValue.setMimeType(cursor.getString(1));
						}
						cursor.close();
					} else if (attachmentUri != null && "file".equals(attachmentUri.getScheme())) {
						if (compressMedias) {
							AppUtils.copyImage(this, attachmentUri.getPath(), imagePath);
							attachmentValue.setLocalPath(imagePath);
							attachmentValue.setMimeType("image/jpeg");
							AppUtils.compressImage(imagePath, this);
						} else {
							String mimeType = data.getType();
							attachmentValue.setMimeType(mimeType);
							attachmentValue.setLocalPath(attachmentUri.getPath());
						}
					} else {
						Toast.makeText(
								this,
								"The item you picked is not a valid image. Please pick another image.",
								Toast.LENGTH_LONG).show();
						return;
					}
					// The mime type is checked only after the path is resolved, because a file URI
					// takes its type from the intent.
					if (!attachmentValue.getMimeType().startsWith("image/")) {
						Toast.makeText(
								this,
								"The item you picked is not an image. Please pick an image.",
								Toast.LENGTH_LONG).show();
						return;
					}
					attachmentValue.setMediaFlag(true);
					attachmentValue.setFileSize(new File(attachmentValue.getLocalPath()).length());
					attachmentValue.setRemoteId(null);
					validateField(pickerViewField);
					if (pickerViewField != null
							&& pickerViewField.getFieldView() == null
							&& pickerViewField.getLayout() == null) {
						renderForm(false, true, RefreshSource.FromNormal, false);
					} else {
						renderForm(true, false, RefreshSource.FromNormal, false);
					}
				}
				break;
			}
			// image picked from the gallery
			case 4: {
				if (data != null
						&& data.getData() != null) {
					FieldValue attachmentValue = pickerViewField.getFieldValue();
					attachmentValue.setModified(true);
					attachmentValue.setFromCamera(false);
					attachmentValue.setOrientation(orientation);
					Uri attachmentUri = data.getData();
					if (attachmentUri != null
							&& ContentResolver.SCHEME_CONTENT
									.equals(attachmentUri.getScheme())) {
						String[] filePathColumn = {
								MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.MIME_TYPE };
						Cursor cursor = getContentResolver().query(
								attachmentUri, filePathColumn, null, null, null);
						cursor.moveToFirst();
						if (TextUtils.isEmpty(cursor.getString(0))) {
							Toast.makeText(
									this,
									"Could not get the local media path. Please pick another image, or use another image source.",
									Toast.LENGTH_LONG).show();
							cursor.close();
							return;
						} else {
							attachmentValue.setLocalPath(cursor.getString(0));
							attachmentValue.setMimeType(cursor.getString(1));
						}
						cursor.close();
					} else if (attachmentUri != null && "file".equals(attachmentUri.getScheme())) {
						String mimeType = data.getType();
						attachmentValue.setMimeType(mimeType);
						attachmentValue.setLocalPath(attachmentUri.getPath());
					} else {
						Toast.makeText(
								this,
								"The item you picked is not a valid image. Please pick another image.",
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!attachmentValue.getMimeType().startsWith("image/")) {
						Toast.makeText(
								this,
								"The item you picked is not an image. Please pick an image.",
								Toast.LENGTH_LONG).show();
						return;
					}
					attachmentValue.setMediaFlag(true);
					attachmentValue.setFileSize(new File(attachmentValue.getLocalPath()).length());
					attachmentValue.setRemoteId(null);
					validateField(pickerViewField);
					if (pickerViewField != null
							&& pickerViewField.getFieldView() == null
							&& pickerViewField.getLayout() == null) {
						renderForm(false, true, RefreshSource.FromNormal, false);
					} else {
						renderForm(true, false, RefreshSource.FromNormal, false);
					}
				}
				break;
			}
			// barcode scan
			case 6: {
				if (resultCode == RESULT_OK) {
					String barcodeValue = data.getStringExtra("SCAN_RESULT");
					if (pickerViewField.getFieldView() instanceof EditText) {
						EditText etBarcodeValue = (EditText) pickerViewField
								.getFieldView();
						etBarcodeValue.setText(barcodeValue);
					}
					validateField(pickerViewField);
				}
				break;
			}
			case 14: {
				// followUpJob is taken from the result either way. Only a created job restores the
				// form; otherwise the current record is saved as a draft.
				boolean created = data.getBooleanExtra("created", false);
				followUpJob = (FollowUpJob) data.getSerializableExtra("followUpJob");
				if (created) {
					restoreFormFromIntent(data);
				} else {
					saveDraftRecord();
				}
				break;
			}
			case 15: {
				// The status id defaults to 0 when absent.
				boolean created = data.getBooleanExtra("created", false);
				followUpWork = (Work) data
						.getSerializableExtra("followUpWork");
				followUpWorkStatusId = data.getLongExtra("followUpWorkStatusId", 0);
				if (created) {
					restoreFormForEdit(data);
				} else {
					saveRecordState();
				}
				break;
			}
			// form picked, handed back to the caller
			case 31: {
				// The chosen form id is passed straight back to this activity's caller, 0 if none
				// was returned.
				long fetchedFormId = data.getLongExtra("localFormId", 0);
				Intent intent = new Intent();
				intent.putExtra("localFormId", fetchedFormId);
				setResult(RESULT_OK, intent);
				finish();
			}

			}
		} else {
			// On a cancelled or failed result, the field is only revalidated so its error state
			// stays current.
			if (pickerViewField != null) {
				validateField(pickerViewField);
			}
		}
		// Runs after every handled result except the branches that return early.
		focusCurrentField();
	}

	public void onApproveWorkflowButtonClick(View button) {
		// Approve passes remarks code 1 and cancel passes code 3.
		showRemarksDialog(1L);
	}

	@Override
	public void onBackPressed() {
		// Runs before the default back handling finishes the activity.
		checkMissingFilesAndFinish();
		super.onBackPressed();
	}

	public void onCancelButtonClick(View button) {
		try {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			// The stored record is marked discarded only when cancelOnDismiss is set and a record
			// exists (formId not 0). Any exception here is dropped, so the click handler never
			// throws.
			if (cancelOnDismiss && formId != 0) {
				FormRecord2 atomicFormRecord = formRepository.getFormRecord(formId);
				if (atomicFormRecord != null) {
					atomicFormRecord.setDiscarded(true);
					atomicFormRecord.setModifiedTime(new Date());
					formRepository.updateFormRecord(atomicFormRecord, false, null);
				}
			}
		} catch (final Exception e) {
		}
	}

	public void onCancelWorkflowButtonClick(View button) {
		showRemarksDialog(3L);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previousTabButton: {
			// Index checks keep navigation inside 0..tabCount-1; at either end the button does
			// nothing.
			if (tabLayout.getSelectedTabPosition() > 0) {
				tabLayout.v(
								tabLayout.getSelectedTabPosition() - 1)
						.j();
			}
			break;
		}
		case R.id.nextTabButton: {
			if (tabLayout.getSelectedTabPosition() < tabLayout
					.getTabCount() - 1) {
				tabLayout.v(
						tabLayout.getSelectedTabPosition() + 1).j();
			}
			break;
		}
		case R.id.refreshButton: {
			// The reload is started first, and all fields are validated right after it is queued.
			reloadFormAsync(RefreshSource.FromNormal);
			validateAllFields();
			break;
		}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Checks the device location settings against locationRequest; the outcome comes back to
		// this activity as the result callback.
		LocationSettingsRequest.a_2 builder = new LocationSettingsRequest.
			a_2();
		builder.a(locationRequest);
		builder.c(true);
		com.google.android.gms.location.e_2.e
			.a(
				googleApiClient, builder.b())
			.setResultCallback(this);
	}

}
