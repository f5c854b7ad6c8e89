package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AlarmStore;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.AttachmentStore5;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.db.FieldNameStore;
import in.dorsanex.effortplus.y3.FieldStore;
import in.dorsanex.effortplus.y3.FormFilterDao;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.FormStore;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PermissionChecker;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.db.SectionStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.Attachment2;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSection2;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions, DatePickerDialog.OnDateSetListener, 
								TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {
		
	// Views
	private TextView titleView;
	private View rootView2;
	
	// flow attributes
	Context appContext;
	Context context;
	boolean allowEdit2;
	boolean allowEdit;
	ArrayList<Attachment2> attachments;
	ArrayList<FormSection2> downloadReceivers;	
		
	// pojos global

	private AttachmentStore3 linkStore;
	private AttachmentStore5 attachmentStore;
	private FormRepository recordStore;
	private FormSpecRepository definitionStore;
	private ActionRecordRepository dataStore;
	private FieldStore fieldStore;
	private InventoryStore inventoryStore;
	private AlarmStore alarmStore;
		
	// engines
	private PermissionChecker formFieldsRepo;
	private PreferenceReader contactStoreRef;
	private FormFilterDao accountStore;
	private PreferenceStore settings;
	
	// state
	private boolean editMode;
	private Long parentLocalId;
	private Long parentId;
	private Long currentWorkId2;
	private Long currentWorkId;
	private Long childId;
	private Long formTemplateId;
	private boolean hasPendingSubmission;
	
	private Long lastId;
	private ArrayList<FormField> originalFields;
	private ArrayList<FormField> currentFields;
	private ArrayList<FormField> previousFields;
	private ArrayList<FormField> pendingFields;
	
	boolean changed;
	
	private long fileId;
			
	private boolean initialized;

	private String formName;
	
	int expandCount = 0;
	
	private Integer pickAction = 4;
	
	private HashMap<Long, FieldValue> pendingDownloads = new HashMap<>();

	private List<FieldSpec> approvals;

	private boolean editMode2;

	Handler uiHandler;

	private FormStore formStore;

	private ProjectStore definitionStore2;

	private SectionStore attachmentStore2;

	boolean allowReassign2;

	private boolean forceRefresh2;

	private FieldNameStore fieldNameMap;

	private WorkRepository customerStore2;

	private AttachmentStore6 attachmentStore3;

	private long formId2;

	private String formLabel;

	private long entityId2;

	private boolean forceRefresh;

	private Long childId2;
	
	void addSectionView(final FormField field, LinearLayout parentLayout) {
		LinearLayout sectionWrapperLayout = new LinearLayout(context);
		sectionWrapperLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout childLayout = new LinearLayout(context);
		childLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout sectionLayout = new LinearLayout(context);
		sectionLayout.setGravity(Gravity.CENTER);
		
				
		LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The left margin is twice the label margin, e.g. 8 px becomes 16 px.
		sectionParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left) * 2;
		sectionParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
		sectionParams.topMargin = 0;
		sectionParams.bottomMargin = 0;
		sectionParams.gravity = Gravity.CENTER_VERTICAL;

		String name = attachmentStore2.getSectionName(field.getSectionId());
        TextView sectionNameView = new TextView(context);
        sectionNameView.setText(name);
        sectionNameView.setTextSize(20.0F);
        sectionNameView.setTextColor(context.getResources().getColor(R.color.black_text));
        // the button is configured but never added to a layout
        ImageButton expandIcon = new ImageButton(context);
        expandIcon.setBackgroundColor(Color.TRANSPARENT);
        expandIcon.setPadding(0, 0, 0, 0);
        expandIcon.setOnClickListener(new View.OnClickListener() {
                        
            @Override
            public void onClick(View v) {
                showBlockingAlert(getString(R.string.loading));
                
                // The 250 ms delay lets the loading alert show before the section is rebuilt. The
                // Thread is only used as a Runnable and runs on the handler's thread.
                uiHandler.postDelayed(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Every field of this section is marked expanded before one full refresh.
                        List<FormField> fields = (List<FormField>) (List) field.getSectionFieldsMap().get(field.getSectionId());
                        
                        for (FormField tmpField : fields) {
                            tmpField.setCollapsed(Boolean.FALSE);
                        }
                        
                        refreshForm(true, false, RefreshSource.FromExpandCollapseAll);
                        
                        dismissDialog();
                    }
                }), 250L);
            }
        });
        
        expandIcon.setId(R.id.expand_all_button);
        
        buildLabelView(context, field, sectionLayout, true, editMode);
        
        
        sectionLayout.addView(sectionNameView, sectionParams);
		childLayout.addView(sectionLayout);
		
		LinearLayout sectionsLayout2 = new LinearLayout(context);
		sectionsLayout2.setOrientation(LinearLayout.VERTICAL);
		sectionsLayout2.setId(R.id.sections_embedded_layout);
		
		childLayout.addView(sectionsLayout2);
		
		childLayout.setBackgroundResource(R.color.whole_section_background);
		
		AppUtils.prepareSectionLayout(context, field, sectionWrapperLayout);
		sectionWrapperLayout.addView(childLayout);

		parentLayout.addView(sectionWrapperLayout, createViewLayoutParamsTopMargin());
		
		// The wrapper is kept on the field so later refreshes can reach this section's layout.
		field.setSectionLayout(sectionWrapperLayout);
	}
	
	/**
	 * Returns false only when the referenced values match the stored formula values and the field
	 * already has a value or computed value. With no variables at all, the computed value mirrors
	 * the raw value, or "" when that is null.
	 */
	boolean resolveFormulas(FormField field) {
		String variableName = null;
		
		String formula = field.getFormula();
		Set<String> variables = null;
		boolean recalculate = true;

		// construct values map
		HashMap<String, String> values = new HashMap<String, String>();
		variables = parseVariables(formula);			
		if (variables != null) {					
			for (Iterator<String> it = variables.iterator(); it.hasNext();) {
				variableName = it.next();
				// Only the part before the first underscore is the field key, e.g. "price_2" looks
				// up "price" but is stored in the map as "price_2".
				FormField refField = findFieldByKey(TextUtils.split(variableName, "_")[0]);

				if (refField != null) {					
					if (isInputType(refField)) {
						// Type codes 14, 7, 32, 15, 17 and 30 use the computed value and other
						// input fields use the raw value. Non-input fields of other types add
						// nothing to the map.
						if (refField.getType().intValue() != 14 && refField.getType().intValue() != 7 
								&& refField.getType().intValue() != 32 && refField.getType().intValue() != 15
								&& refField.getType().intValue() != 17 && refField.getType().intValue() != 30) {
							values.put(variableName, refField.getValue());
						}
						else {
							values.put(variableName, refField.getComputedValue());
						}
					}
					else {
						if (refField.getType().intValue() == 14 || refField.getType().intValue() == 7 
								|| refField.getType().intValue() == 32 || refField.getType().intValue() == 15
								|| refField.getType().intValue() == 17 || refField.getType().intValue() == 30) {
							values.put(variableName, refField.getComputedValue());
						}
					}
				}				
			}
			
			HashMap<String, String> oldValues = field.getFormulaValues();
			// When the stored map and the new map are both empty, recalculate stays true.
			if ((oldValues != null && oldValues.size() == 0) && values.size() == 0) {
				//do nothing 
			}
			else {
				if (!AppUtils.mapsEqual(oldValues, values)) {
					field.setFormulaValues(values);
				}
				else {
					if (field.getValue() != null || field.getComputedValue() != null) {
						recalculate = false;
					}
				}
			}
		}
		else {
			if (field.getValue() != null) {
				String value = field.getValue();
				field.setComputedValue(value);
			}
			else {
				field.setComputedValue("");
			}
		}
		
		return recalculate;
	}

	// throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	class ByIdComparator implements Comparator<FormField> {

		@Override
		public int compare(FormField field, FormField field2) {
			long id1 = field.getId();
			long id2 = field2.getId();
			
			// Explicit comparison rather than subtraction, since a long difference cast to int can
			// overflow and flip the sign. Sorts ascending by id.
			if (id1 > id2) {
				return 1;
			}
			else if (id1 < id2) {
				return -1;
			}
			else {
				return 0;
			}
		}
		
	}
		
	private class CompressImageTask extends AsyncTask<Void, Void, Void> {
		
		String path;
		FormField field;
		Integer maxCompressImageSizeKB;
		
		CompressImageTask(String path, FormField field) {
			this.path = path;
			this.field = field;
			
			// in case of if it is image and compression can be done
			if (field.getCompressImage() != null && this.field.getCompressImage() && 
    				this.field.getMaxSizeKb() != null && this.field.getMaxSizeKb().intValue() > 0) {
    			// Limit is scaled by 1024, e.g. 200 becomes 204800. Above 2097151 the int product
    			// overflows to a negative number, and the check in doInBackground then skips
    			// compression.
    			this.maxCompressImageSizeKB = this.field.getMaxSizeKb().intValue() * 1024;
    		}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (maxCompressImageSizeKB != null 
					&& maxCompressImageSizeKB.intValue() > 0) {
				AppUtils.compressImage(context, path, maxCompressImageSizeKB);
			}
			
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	    	FieldValue fieldValue = field.getFieldValue();
	    	fieldValue.setFileSize(new File(fieldValue.getLocalPath()).length());
	    	fieldValue.setMediaId(null);
			// Fields without dependents or validation rules take the lighter refresh flags; all
			// others get the full rebuild.
			if (field != null && field.getDependentFields() == null && field.getValidationRules() == null) {
				refreshForm(false, true, RefreshSource.FromNormal);
			}
			else {
				refreshForm(true, false, RefreshSource.FromNormal);
			}	
	    }
	}
	
	private class ImageAttachTask extends AsyncTask<Void, Void, Void> {
		
		String path;
		FormField item;
		Integer maxCompressImageSizeKB;
		
		ImageAttachTask(String path, FormField item) {
			this.path = path;
			this.item = item;
			
			// in case of if it is image and compression can be done
			if (item.getCompressImage() != null && this.item.getCompressImage() && 
    				this.item.getMaxSizeKb() != null && this.item.getMaxSizeKb().intValue() > 0) {
    			this.maxCompressImageSizeKB = this.item.getMaxSizeKb().intValue() * 1024;
    		}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (maxCompressImageSizeKB != null 
					&& maxCompressImageSizeKB.intValue() > 0) {
				AppUtils.compressImage(context, path, maxCompressImageSizeKB);
			}
			
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result) { 
	    	FieldValue fieldValue = item.getFieldValue();
	    	fieldValue.setChanged(true);
	    	// The attached file is recorded as JPEG at its new path with a fresh size, and the
	    	// media id is cleared.
	    	fieldValue.setMimeType("image/jpeg");
	    	fieldValue.setLocalPath(path);
	    	fieldValue.setMediaId(null);
	    	fieldValue.setFileSize(new File(path).length());
			if (item != null && item.getDependentFields() == null && item.getValidationRules() == null) {
				refreshForm(false, true, RefreshSource.FromNormal);
			}
			else {
				refreshForm(true, false, RefreshSource.FromNormal);
			}		
	    }
	}
	
	public class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only in edit mode, for attachment ids this form is waiting on. Others are
			// ignored.
			if (intent.getAction().equalsIgnoreCase("download")) {
				if (editMode && intent.hasExtra("localId")) {
					Long attId = intent.getLongExtra("localId", 0L);
					FieldValue savedFd = pendingDownloads.get(attId);
					if (savedFd == null) {
						return;
					}
					
					FieldValue fd = attachmentStore3.findByLocalId(attId);
					// Path and MIME type are copied onto the FieldValue instance the form already
					// holds, so the refresh shows the downloaded file.
					savedFd.setLocalPath(fd.getLocalPath());
					savedFd.setMimeType(fd.getMimeType());
					
					refreshForm(true, false, RefreshSource.FromNormal);
				}
			}
		}
		
	}
		
	class LoadDataTask extends AsyncTask<Void, Void, Void> {
		
		Boolean forceOverwrite	= Boolean.FALSE;
			
		LoadDataTask(boolean forceOverwrite) {
			this.forceOverwrite = forceOverwrite;
		}
		
		@SuppressLint("UseSparseArrays")
		@Override
		protected Void doInBackground(Void... arg0) {
			// A form id of 0 means a new record. It is saved first as dirty and locally created
			// with no remote id, and formId2 takes its local id.
			if (formId2 == 0L) {
				editMode = true;
				Long linkedEntityId = definitionStore2.getLinkedEntityId(entityId2);
				if (linkedEntityId != null) {
					// A linked entity, when present, replaces the requested one for the new record
					// and for all permission and spec lookups below.
					entityId2 = linkedEntityId;
				}
				FormRecord2 form = new FormRecord2();
				form.setEntityId(entityId2);
				form.setDirty(Boolean.TRUE);
				form.setRemoteId(null);
				form.setLocalCreated(Boolean.TRUE);
				Date now = new Date();
				form.setCreatedAt(now);
				form.setModifiedAt(now);
				form.setLocalCreatedAt(now);
				form.setLocalModifiedAt(now);
				recordStore.save(form, false, null);
				formId2 = form.getLocalId();
			}
			else {
				FormRecord2 form = recordStore.getRecord(formId2);
				final String message = formLabel + " cannot be viewed/modified, as it no longer exists locally.";
				if (form == null) {
					// doInBackground runs off the UI thread, so the toast is posted to the
					// handler. Loading still continues after it.
					uiHandler.post(new Thread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, 
									message, 
									Toast.LENGTH_LONG).show();
						}
					}));
				}
			}
			
			if (fileId != 0L) {
				String remoteFilePath = recordStore.getRemoteId(fileId);
				if (!TextUtils.isEmpty(remoteFilePath)) {
					attachments = formStore.getAttachments(remoteFilePath);
				}
			}
			
			// parentLocalId must not be null here; 0 means there is no parent.
			if (parentLocalId.longValue() != 0L) {
				parentId = customerStore2.getFormId(parentLocalId);
				
				childId2 = customerStore2.getTemplateId(parentLocalId);
				formTemplateId = customerStore2.getTemplateId(currentWorkId2);
				// Sections are fetched only once the parent record has a remote id.
				if (!TextUtils.isEmpty(recordStore.getRemoteId(parentId))) {
					downloadReceivers = attachmentStore.getSections(childId2, formTemplateId);
				}
			}
			
			// A positive currentWorkId overrides the template id set in the parent block above.
			if (currentWorkId != null && currentWorkId > 0L) {
				formTemplateId = customerStore2.getTemplateId(currentWorkId);
				hasPendingSubmission = formFieldsRepo.hasPending(formTemplateId);
			}
			
			allowEdit2 = contactStoreRef.canEdit(entityId2);
			allowReassign2 = linkStore.canReassign(entityId2);
			forceRefresh2 = fieldNameMap.shouldRefresh(entityId2);
			allowEdit = accountStore.canModify(entityId2);
			approvals = dataStore.getFieldSpecs(entityId2, false, false);
			
			// Existing field lists survive a reload unless forceOverwrite is set. Original and
			// current lists come from the same specs, differing only in the boolean passed to
			// buildItems.
			if (originalFields == null || forceOverwrite) {
				originalFields = buildItems(approvals, true);
			}   
			
			if (currentFields == null || forceOverwrite) {
				currentFields = buildItems(approvals, false);
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// build the form fields	
			refreshForm(false, true, RefreshSource.FromNormal);
			
			// Transfers start only in view mode.
			if (!editMode) {
				startFileTransfer();
			}
			
			recordStore.updateOpenState(formId2, false);			
			
			dismissDialog();
		}

		LoadDataTask() {}
	}
	
	class NoOpTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}
		
	private class RefreshThread extends Thread {
		
		@Override
		public void run() {
			// Refreshes once a second. The loop ends on interrupt, when no transfer is pending, or
			// when sleep is interrupted; each exit refreshes once more. context must be an
			// Activity, because refreshes are posted through runOnUiThread.
			while(true) {				
				if (isInterrupted()) {
					if (context != null) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshForm(false, true, RefreshSource.FromNormal);	
							}
						});
					}
					break;
				}
				if (context != null) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshForm(false, true, RefreshSource.FromNormal);	
						}
					});
				}
				boolean isOnline = AppUtils.isOnline(appContext);
				
				// keep polling while transfers are still pending
				if (!attachmentStore3.transferPending(appContext, formId2, isOnline)) {
					if (context != null) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshForm(false, true, RefreshSource.FromNormal);	
							}
						});
					}
					break;
				}
				
				try {
					Thread.sleep(1000L);
				}
				catch (InterruptedException ie) { 
					if (context != null) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshForm(false, true, RefreshSource.FromNormal);	
							}
						});
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Tells refreshForm what triggered the rebuild.
	 */
	enum RefreshSource {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}
}
