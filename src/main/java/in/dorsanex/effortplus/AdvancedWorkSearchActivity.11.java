package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.CalendarPickerDialog;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.CustomerCriteria;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.WorkItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is itself the focus, click, tab, date and time listener for the views it builds.
 */
@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class AdvancedWorkSearchActivity extends BaseActivity implements
		View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener,
		TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
		androidx.core.app.a_2.c_2 {
	public static String incompleteWorksLabel = "Get incomplete works";
	public static String actionableWorksLabel = "Get actionable works";
	Context context;
	private ArrayList<WorkItem> workItems;
	private List<ColumnConfig> formItems;
	private HashMap<Long, List<ChildEntry>> answersByGroup;
	private TextView titleView;
	private DependencyResolver fieldValidator;
	private String searchQuery;
	int activeIndex;
	boolean allowFocusPick;
	boolean allowFocusDate;
	private boolean refreshPending;
	private long localFormId;
	private long remoteFormId;
	// Filter results keyed by field identifier, or by identifier and section instance for section
	// fields.
	HashMap<String, FilterResult> cachedFilteringResults;
	LinearLayout.LayoutParams buttonLayoutParams;
	LinearLayout.LayoutParams fieldLayoutParams;

	Context appContext;

	private PreferenceStore preferences;
	private AccessRepository accessRepository;
	private CatalogLookup choiceMapper;
	private InvitationDao formStateStore;
	private ChoiceLookup dropdownStore;
	private EntityLookup attachmentHelper;
	private CalendarPickerDialog datePickerDialog;
	private boolean isEditable;
	FormField currentField;
	private String[] yesNoOptions = { "Yes", "No" };
	// Focus action codes recording which button on a field was used last.
	private Integer ACTION_VIEW_MEDIA = 1;
	private Integer ACTION_DELETE_MEDIA = 2;
	private Integer ACTION_CAPTURE_MEDIA = 3;
	private Integer ACTION_PICK_MEDIA = 4;

	// Reason passed with each form reload.
	enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
	}

	void bindPickListButton(FormField dorsanexFields, int tValues, String value, int formStatus,
							int formId) {
		Button pickButton = (Button) dorsanexFields.getValueView();
		String filter = null;
		// A hidden field loses its value and display value so that no stale selection is shown or
		// kept.
		if (!dorsanexFields.isVisible()) {
			dorsanexFields.setValue(null);
			dorsanexFields.setDisplayValue(null);
			value = "";
		} else {
			List<String> items = new ArrayList<String>();
			if (formStatus == 1) {
				ArrayList<CustomerCriteria> criteria = (ArrayList<CustomerCriteria>) loadFormValues(
						dorsanexFields, 1, null);
				filter = attachmentHelper.buildFilter(criteria, "",
						Long.parseLong(dorsanexFields.getEntitySpecId()));
				FilterResult filterResult2 = cachedFilteringResults
						.get(dorsanexFields.getIdentifier());
				// A cached result is dropped when the field's current value fails isWithinAnyLimit
				// against the cached ids. The value must parse as a long here, or
				// NumberFormatException is thrown.
				if (!TextUtils.isEmpty(dorsanexFields.getValue())
						&& filterResult2 != null
						&& !isWithinAnyLimit(filterResult2.getIds(),
						Long.parseLong(dorsanexFields.getValue()))) {
					filterResult2 = null;
				}
				// A cached result is refetched when there is none or when its filter differs from
				// the freshly built one, ignoring case. The result is then stored back under the
				// same key, so the next bind can reuse it while the criteria stay unchanged.
				if (filterResult2 == null
						|| (filterResult2 != null && !filter
						.equalsIgnoreCase(filterResult2.getFilter()))) {
					filterResult2 = attachmentHelper
							.getFilterResult(filter, Long.parseLong(dorsanexFields
									.getEntitySpecId()));
				}
				filterResult2.setKey(dorsanexFields.getIdentifier());
				cachedFilteringResults.put(dorsanexFields.getIdentifier(), filterResult2);
				items = filterResult2.getIds();
			} else if (formStatus == 2) {
				// Section fields are cached per section instance
				String cacheKey = null;
				// The key is the identifier plus the section instance in brackets, e.g. "f12[3]"
				// for instance 3. A field with neither a value nor a default shares the key
				// "f12[-1]", and only then is the SectionField cast skipped.
				if (dorsanexFields.getValue() == null
						&& dorsanexFields.getDefaultValue() == null) {
					cacheKey = dorsanexFields.getIdentifier() + "["
							+ -1 + "]";
				} else {
					cacheKey = dorsanexFields.getIdentifier() + "["
							+ ((SectionField) dorsanexFields).getInstanceId() + "]";
				}

				ArrayList<CustomerCriteria> criteria = (ArrayList<CustomerCriteria>) loadFormValues(
						dorsanexFields, 2, formId);

				filter = attachmentHelper.buildFilter(criteria, "",
						Long.parseLong(dorsanexFields.getEntitySpecId()));

				FilterResult filterResult2 = cachedFilteringResults
						.get(cacheKey);
				if (!TextUtils.isEmpty(dorsanexFields.getValue())
						&& filterResult2 != null
						&& !isWithinAnyLimit(filterResult2.getIds(),
						Long.parseLong(dorsanexFields.getValue()))) {
					filterResult2 = null;
				}
				if (filterResult2 == null
						|| (filterResult2 != null && !filter
						.equalsIgnoreCase(filterResult2.getFilter()))) {
					filterResult2 = attachmentHelper
							.getFilterResult(filter, Long.parseLong(dorsanexFields
									.getEntitySpecId()));
				}
				filterResult2.setKey(cacheKey);
				cachedFilteringResults.put(cacheKey, filterResult2);
				items = filterResult2.getIds();
			}
			// The value is cleared only when there is no list or more than one candidate and the
			// value is not among them. A single-candidate list keeps whatever value is set. For a
			// formStatus other than 1 or 2, items stays empty, so nothing is cleared.
			if (items == null || items.size() > 1) {
				int idx = AppUtils.indexOfId(items,
						dorsanexFields.getValue());
				if (idx == -1) {
					dorsanexFields.setValue(null);
					dorsanexFields.setDisplayValue(null);
					value = "";
				}
			}
		}

		if (TextUtils.isEmpty(value)) {
			pickButton.setText("Pick " + dorsanexFields.getLabel());
		} else {
			pickButton.setText(value);
		}

		// A null editable or readOnly counts as allowed. The button is disabled only for editable
		// 0, readOnly 1 or tValues 2.
		if ((dorsanexFields.getEditable() != null && dorsanexFields.getEditable() == 0)
				|| tValues == 2
				|| (dorsanexFields.getReadOnly() != null && dorsanexFields
				.getReadOnly() == 1)) {
			pickButton.setEnabled(false);
		} else {
			pickButton.setEnabled(true);
		}
		pickButton.setTextColor(dorsanexFields.getTextColor());
	}

	void addMultiSelectButton(final FormField question, LinearLayout questionLayout,
							  int formStatus) {
		Button wView = new Button(this);
		// setAllCaps exists only from API 14.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			wView.setAllCaps(true);
		}
		wView.setBackgroundResource(0);
		wView.setTextColor(getPrimaryColor());
		List<String> availableChoices = new ArrayList<String>();
		// formStatus 1 reads names from choiceMapper and 2 from dropdownStore, whatever
		// getRequired returns. Any other status leaves no choices.
		if (formStatus == 1) {
			if (question.getRequired()) {
				availableChoices = choiceMapper
						.getNames(question.getChoiceListId());
			} else {
				availableChoices = choiceMapper
						.getNames(question.getChoiceListId());
			}
		} else if (formStatus == 2) {
			if (question.getRequired()) {
				availableChoices = dropdownStore
						.getNames(question.getChoiceListId());
			} else {
				availableChoices = dropdownStore
						.getNames(question.getChoiceListId());
			}
		}
		int numberOfChoices = availableChoices.size();
		String choices[] = availableChoices.toArray(new String[availableChoices
				.size()]);
		boolean selections[] = new boolean[numberOfChoices];
		String defaultValue = question.getDefaultValue();
		if (!TextUtils.isEmpty(defaultValue)) {
			String value = defaultValue;
			if (!TextUtils.isEmpty(value)) {
				value = value.replace(" ", "");
				if (!TextUtils.isEmpty(value)) {
					// Spaces are stripped before splitting, so "3, 7" becomes ids 3 and 7. Each id
					// is turned into a name and preselected if present. With duplicate names only
					// the first match is checked.
					String s[] = value.split(",");
					if (s != null) {
						for (int ii = 0; ii < s.length; ii++) {
							s[ii] = s[ii].trim();
							if (formStatus == 1) {
								s[ii] = choiceMapper
										.getName(
												Long.parseLong(s[ii]));
							} else if (formStatus == 2) {
								s[ii] = dropdownStore
										.getName(Long.parseLong(s[ii]));
							}
							if (availableChoices.contains(s[ii])) {
								int idx = availableChoices.indexOf(s[ii]);
								selections[idx] = true;
							}
						}
					}
				}
			}
		}
		ChoicePickerClickListener handler = new ChoicePickerClickListener(
				this, question, choices, selections, wView);
		wView.setOnClickListener(handler);
		questionLayout.addView(wView, fieldLayoutParams);
		question.setValueView(wView);
		AppUtils.styleFieldView(questionLayout, wView, context);
	}

	void bindFormPickButton(FormField dorsanexFields, int tValues, String value) {
		Button pickFormButton = (Button) dorsanexFields.getValueView();
		if (TextUtils.isEmpty(value)) {
			// With the default label this reads "Pick a form". The preference text is lowercased.
			String lblTxt = "Pick a " + preferences.getString("label_form_singular", "Form").toLowerCase();
			pickFormButton.setText(lblTxt);
		} else {
			pickFormButton.setText(value);
		}

		if ((dorsanexFields.getEditable() != null && dorsanexFields.getEditable() == 0)
				|| tValues == 2
				|| (dorsanexFields.getReadOnly() != null && dorsanexFields
				.getReadOnly() == 1)) {
			pickFormButton.setEnabled(false);
		} else {
			pickFormButton.setEnabled(true);
		}
		pickFormButton.setTextColor(dorsanexFields.getTextColor());
	}

	void addEntityPickerList(final FormField dorsanexFields,
							 LinearLayout questionLayout) {
		LinearLayout pickedEntitiesLayout = new LinearLayout(this);
		pickedEntitiesLayout.setOrientation(LinearLayout.VERTICAL);
		Button wView = new Button(this);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			wView.setAllCaps(true);
		}
		wView.setBackgroundResource(0);
		String lookupValue = dorsanexFields.getValue();
		if (!TextUtils.isEmpty(lookupValue)) {
			String value = lookupValue;
			// The stored value may be a bracketed list such as "[12, 45]". It becomes the ids "12"
			// and "45", each shown as a row with its display name and an X to remove it.
			value = value.replace("[", "");
			value = value.replace("]", "");
			value = value.trim();
			String s[] = value.split(",");
			if (s != null && s.length > 0) {
				for (int ii = 0; ii < s.length; ii++) {

					s[ii] = s[ii].trim();
					LinearLayout horizontalPickedEntityLayout = new LinearLayout(
							this);
					horizontalPickedEntityLayout
							.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					fieldLayoutParams.leftMargin = 0;
					fieldLayoutParams.rightMargin = 0;
					fieldLayoutParams.topMargin = 0;
					fieldLayoutParams.bottomMargin = 0;
					TextView displayNameTextView = new TextView(this);

					displayNameTextView.setTextAppearance(this,
							android.R.style.TextAppearance_Medium);
					displayNameTextView.setPadding(0, 10, 0, 5);
					displayNameTextView.setText(attachmentHelper
							.getDisplayName(Long
									.parseLong(s[ii])));
					horizontalPickedEntityLayout.addView(displayNameTextView,

							fieldLayoutParams);
					LinearLayout.LayoutParams deleteFieldLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					deleteFieldLayoutParams.leftMargin = 6;
					deleteFieldLayoutParams.rightMargin = 0;
					deleteFieldLayoutParams.topMargin = 0;
					deleteFieldLayoutParams.bottomMargin = 0;
					TextView deleteTextView = new TextView(this);
					deleteTextView.setTextAppearance(this,
							android.R.style.TextAppearance_Medium);
					deleteTextView.setPadding(0, 10, 0, 5);
					deleteTextView.setText(" X ");
					deleteTextView.setTag(R.id.delete_list_item, s[ii]);
					deleteTextView
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The id to remove travels in the view tag. After removal the
									// form is reloaded, so the rows are rebuilt from the new
									// value.
									String idToDelete = (String) v
											.getTag(R.id.delete_list_item);
									String idList = dorsanexFields.getValue();
									if (!TextUtils.isEmpty(idList)
											&& !TextUtils
											.isEmpty(idToDelete)) {
										String ids[] = idList.split(",");
										idList = AppUtils.removeId(
												ids, idToDelete);
										dorsanexFields.setValue(idList);
									}
									currentField = dorsanexFields;
									loadFormAsync(RefreshSource.FromNormal);
								}
							});
					horizontalPickedEntityLayout.addView(deleteTextView,
							deleteFieldLayoutParams);
					pickedEntitiesLayout.addView(
							horizontalPickedEntityLayout, buttonLayoutParams);
					AppUtils.stylePickedList(this, pickedEntitiesLayout);
				}
				pickedEntitiesLayout.setBackgroundColor(getResources()
						.getColor(R.color.light_grey));
			}
		}
		wView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				currentField = dorsanexFields;
				resetFormState(dorsanexFields);
				String ids[] = null;
				// The current value takes precedence. The default is used only when the value is
				// empty, and with neither, ids stays null.
				if (!TextUtils.isEmpty(dorsanexFields.getValue())) {
					String lookupValue = dorsanexFields.getValue();
					if (!TextUtils.isEmpty(lookupValue)) {
						ids = lookupValue.replaceAll(" ", "").split(",");
					}
				} else if (!TextUtils
						.isEmpty(dorsanexFields.getDefaultValue())) {
					String lookupValue = dorsanexFields.getDefaultValue();
					if (!TextUtils.isEmpty(lookupValue)) {
						lookupValue.replace(" ", "");
						// Default ids are mapped to local ids. An id with no local match is passed
						// on unchanged.
						ids = lookupValue.split(",");
						// Default values hold ids that are mapped to their local ids
						for (int ii = 0; ii < ids.length; ii++) {

							ids[ii] = ids[ii].trim();
							Long memId = attachmentHelper
									.getLocalId(
											Long.parseLong(ids[ii]));
							if (memId != null) {
								ids[ii] = "" + memId;
							}
						}
					}
				}
				Intent i = new Intent(AdvancedWorkSearchActivity.this,
						EntitiesForMultiListActivity.class);
				i.setAction("pick");
				i.putExtra("ids", ids);
				i.putExtra("_id", Long
						.parseLong(dorsanexFields.getEntitySpecId()));
				startActivityForResult(i, 9);
			}
		});
		questionLayout.addView(pickedEntitiesLayout, fieldLayoutParams);
		questionLayout.addView(wView, fieldLayoutParams);
		// The picked-list layout is the value view while the pick button takes focus, so the
		// rebinding code sees the list and focus goes to the button.
		dorsanexFields.setValueView(pickedEntitiesLayout);
		dorsanexFields.setBaseTextColor(getPrimaryColor());
		dorsanexFields.setFocusView(wView);
		String displayName = dorsanexFields.getLabel();
		wView.setText("Click to pick " + displayName);
	}

	void bindMediaButtons(FormField dorsanexFields, int tValue) {
		LinearLayout layout = (LinearLayout) dorsanexFields.getValueView();
		FieldValue mediaAnswer = dorsanexFields.getMedia();

		LinearLayout editControlsLayout = (LinearLayout) layout
				.findViewById(R.id.edit_controls_layout);

		Button viewButton = (Button) layout.findViewById(R.id.view_button);
		Button deleteButton = (Button) layout.findViewById(R.id.delete_button);
		Button captureButton = (Button) layout.findViewById(R.id.capture_button);
		Button pickBtn = (Button) layout.findViewById(R.id.pick_button);

		// Edit controls show only when there is a local path or a media id. Viewing needs a local
		// file, so media known only by id cannot be viewed.
		if (mediaAnswer == null
				|| (TextUtils.isEmpty(mediaAnswer.getLocalPath()) && mediaAnswer
				.getMediaId() == null)) {
			editControlsLayout.setVisibility(View.GONE);
		} else {
			editControlsLayout.setVisibility(View.VISIBLE);

			viewButton.setEnabled(!TextUtils.isEmpty(mediaAnswer
					.getLocalPath()));

			if ((dorsanexFields.getEditable() != null && dorsanexFields
					.getEditable() == 0)
					|| tValue == 2
					|| (dorsanexFields.getReadOnly() != null && (dorsanexFields
					.getReadOnly() == 1))) {
				deleteButton.setEnabled(false);
			} else {
				deleteButton.setEnabled(true);
			}
			editControlsLayout.setVisibility(View.VISIBLE);
		}

		if ((dorsanexFields.getEditable() != null && dorsanexFields
				.getEditable() == 0)
				|| tValue == 2
				|| (dorsanexFields.getReadOnly() != null && dorsanexFields
				.getReadOnly() == 1)) {
			captureButton.setEnabled(false);
			pickBtn.setEnabled(false);
		} else {
			captureButton.setEnabled(true);
			pickBtn.setEnabled(true);
		}
		// The gallery preference only ever disables pick; the default true leaves the editability
		// rule in charge.
		if (!preferences.getBoolean("pickFromGallary", true)) {
			pickBtn.setEnabled(false);
		}
		viewButton.setTextColor(dorsanexFields.getTextColor());
		deleteButton.setTextColor(dorsanexFields.getTextColor());
		captureButton.setTextColor(dorsanexFields.getTextColor());
		pickBtn.setTextColor(dorsanexFields.getTextColor());

		// Restore focus to the button that was last used on this field
		if (currentField != null && dorsanexFields.equals(currentField)) {
			if (currentField.getFocusView() != null
					&& currentField.getFocusAction() != null) {
				if (currentField.getFocusAction() == ACTION_VIEW_MEDIA) {
					currentField.setFocusView(viewButton);
					dorsanexFields.setFocusView(viewButton);
				} else if (currentField.getFocusAction() == ACTION_DELETE_MEDIA) {
					currentField.setFocusView(deleteButton);
					dorsanexFields.setFocusView(deleteButton);
				} else if (currentField.getFocusAction() == ACTION_CAPTURE_MEDIA) {
					currentField.setFocusView(captureButton);
					dorsanexFields.setFocusView(captureButton);
				} else if (currentField.getFocusAction() == ACTION_PICK_MEDIA) {
					currentField.setFocusView(pickBtn);
					dorsanexFields.setFocusView(pickBtn);
				}
				focusCurrentField();
			}
		}

	}

	void addImageControls(final FormField dorsanexFields,
						  LinearLayout questionLayout) {
		LinearLayout imageControlsLayout = new LinearLayout(this);
		imageControlsLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout mainImageControlsLayout = new LinearLayout(this);
		mainImageControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button viewBtn = new Button(this);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			viewBtn.setAllCaps(true);
		}
		viewBtn.setBackgroundResource(0);
		viewBtn.setText(R.string.view_image_or_signature_form);
		viewBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dorsanexFields.setFocusAction(ACTION_VIEW_MEDIA);
				dorsanexFields.setFocusView(viewBtn);
				currentField = dorsanexFields;
				focusCurrentField();
				resetFormState(dorsanexFields);
				FieldValue existingAnswer = dorsanexFields.getMedia();
				if (!TextUtils.isEmpty(existingAnswer.getLocalPath())) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri photoURI = null;
					File file = new File(existingAnswer.getLocalPath());
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
						photoURI = FileProvider.getUriForFile(
								AdvancedWorkSearchActivity.this,
								"in.dorsanex.effortplus.fileprovider", file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						photoURI = Uri.fromFile(file);
					}
					intent.setDataAndType(photoURI, existingAnswer.getMimeType());
					startActivity(intent);
				}
			}
		});
		// These ids let bindMediaButtons find the buttons and the edit row with findViewById.
		// Changing them breaks that lookup.
		viewBtn.setId(R.id.view_button);
		mainImageControlsLayout.addView(viewBtn, newButtonParams());

		Button deleteButton = new Button(this);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			deleteButton.setAllCaps(true);
		}
		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dorsanexFields.setFocusAction(ACTION_DELETE_MEDIA);
				dorsanexFields.setFocusView(deleteButton);
				currentField = dorsanexFields;
				FieldValue existingAnswer = dorsanexFields.getMedia();
				String path = existingAnswer.getLocalPath();
				// The answer is cleared and the form refreshed before the file is touched, so the
				// field shows empty even if the delete then fails.
				existingAnswer.setLocalPath(null);
				existingAnswer.setMediaId(null);
				refreshForm(true, false, RefreshSource.FromNormal, false);
				// Only files inside the app's media directory are removed
				if (!TextUtils.isEmpty(path) && path.startsWith(AppUtils.getMediaDirectory())) {
					// A file still reported in use by isInUse is kept, and resetFormState is
					// skipped on this path.
					if (isInUse(path)) {
						return;
					}
					File f = new File(path);
					if (f.delete()) {
						Toast.makeText(AdvancedWorkSearchActivity.this, "Deleted " + path,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AdvancedWorkSearchActivity.this,
								"Could not delete " + path, Toast.LENGTH_LONG)
								.show();
					}
				}
				resetFormState(dorsanexFields);
			}
		});

		deleteButton.setId(R.id.delete_button);
		mainImageControlsLayout.addView(deleteButton, newButtonParams());
		mainImageControlsLayout.setId(R.id.edit_controls_layout);
		imageControlsLayout.addView(mainImageControlsLayout, fieldLayoutParams);

		LinearLayout captureControlsLayout = new LinearLayout(this);

		captureControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

		Button captureButton = new Button(this);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			captureButton.setAllCaps(true);
		}
		captureButton.setBackgroundResource(0);
		captureButton.setText(R.string.capture_image_or_signature_form);
		captureButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dorsanexFields.setFocusAction(ACTION_CAPTURE_MEDIA);
				dorsanexFields.setFocusView(captureButton);
				currentField = dorsanexFields;
				resetFormState(dorsanexFields);
				captureSignature(13);
			}
		});
		captureButton.setId(R.id.capture_button);
		captureControlsLayout.addView(captureButton, newButtonParams());

		Button pickButton = new Button(this);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			pickButton.setAllCaps(true);
		}
		pickButton.setBackgroundResource(0);
		pickButton.setText(R.string.pick_image_or_signature_form);
		pickButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				dorsanexFields.setFocusAction(ACTION_PICK_MEDIA);
				dorsanexFields.setFocusView(pickButton);
				currentField = dorsanexFields;
				resetFormState(dorsanexFields);
				pickSignatureImage(4);
			}
		});
		pickButton.setId(R.id.pick_button);
		captureControlsLayout.addView(pickButton, newButtonParams());
		imageControlsLayout.addView(captureControlsLayout, fieldLayoutParams);
		questionLayout.addView(imageControlsLayout, fieldLayoutParams);
		dorsanexFields.setValueView(imageControlsLayout);
		dorsanexFields.setBaseTextColor(getPrimaryColor());
	}

	void bindLocationField(FormField dorsanexFields, int tValue,
			String displayValue) {
		LinearLayout layout = (LinearLayout) dorsanexFields.getValueView();
		EditText type = (EditText) layout
				.findViewById(R.id.pick_location_edittext);
		if (dorsanexFields.getRequired()) {
			type.setHint("Required");
		} else {
			type.setHint("Optional");
		}
		type.setText(displayValue);

		Button plbtn = (Button) layout
				.findViewById(R.id.pick_location_button);
		if ((dorsanexFields.getEditable() != null && dorsanexFields
				.getEditable() == 0)
				|| tValue == 2
				|| (dorsanexFields.getReadOnly() != null && dorsanexFields
				.getReadOnly() == 1)) {
			type.setEnabled(false);
			plbtn.setEnabled(false);
		} else {
			type.setEnabled(true);
			plbtn.setEnabled(true);
		}
		applyTextColor(dorsanexFields);
		type.setTextColor(dorsanexFields.getTextColor());
		if (currentField != null && dorsanexFields.equals(currentField)) {
			if (currentField.getFocusView() != null
					&& currentField.getFocusAction() != null) {
				// Location fields reuse the media action codes: ACTION_VIEW_MEDIA means the text
				// box and ACTION_PICK_MEDIA means the pick button.
				if (currentField.getFocusAction() == ACTION_VIEW_MEDIA) {
					currentField.setFocusView(type);
					dorsanexFields.setFocusView(type);
				} else if (currentField.getFocusAction() == ACTION_PICK_MEDIA) {
					currentField.setFocusView(plbtn);
					dorsanexFields.setFocusView(plbtn);
				}
				focusCurrentField();
			}
		}
	}

	void addSpinnerField(final FormField dorsanexFields,
						 LinearLayout questionLayout) {
		Spinner qn3 = new Spinner(this);
		// The spinner is attached and set as the value view before its selection is bound.
		questionLayout.addView(qn3, fieldLayoutParams);
		dorsanexFields.setValueView(qn3);
		bindSpinnerSelection(qn3, dorsanexFields);
		AppUtils.styleFieldView(questionLayout, qn3, context);
	}

	void bindMultiPickButton(FormField dorsanexFields, int tValue,
			String displayValue) {
		Button pickButton = (Button) dorsanexFields.getValueView();
		if (TextUtils.isEmpty(displayValue)) {
			pickButton.setText("Pick " + dorsanexFields.getLabel() + "(s)");
		} else {
			pickButton.setText(displayValue);
		}
		if ((dorsanexFields.getEditable() != null && dorsanexFields
				.getEditable() == 0)
				|| tValue == 2
				|| (dorsanexFields.getReadOnly() != null && dorsanexFields
				.getReadOnly() == 1)) {
			pickButton.setEnabled(false);
		} else {
			pickButton.setEnabled(true);
		}
		applyTextColor(dorsanexFields);
	}

	void addDatePickerButton(final FormField dorsanexFields,
							 LinearLayout questionLayout) {
		Button wView = new Button(this);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			wView.setAllCaps(true);
		}
		wView.setBackgroundResource(0);
		wView.setTextColor(getPrimaryColor());
		wView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				currentField = dorsanexFields;
				resetFormState(dorsanexFields);
				Calendar cal = Calendar.getInstance();
				Date dt = defaultDate();
				cal.setTime(dt);
				String defaultValue = dorsanexFields.getDefaultValue();
				// Default value is stored as "HH:mm"
				if (!TextUtils
						.isEmpty(defaultValue)) {
					String value = defaultValue;
					// The fixed offsets need at least five characters with two-digit parts:
					// "09:30" gives hour 9 and minute 30. A shorter string throws
					// StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
					int hour = Integer.parseInt(value.substring(0, 2));
					int minute = Integer.parseInt(value.substring(3, 5));
					dt = AppUtils.toTime(hour, minute);
					cal.setTime(dt);
				}
				datePickerDialog = new CalendarPickerDialog(0,
						AdvancedWorkSearchActivity.this,
						AdvancedWorkSearchActivity.this, cal);
				datePickerDialog.show();
			}
		});
		// The focus listener is attached only when the matching flag and the field both allow
		// focus picking.
		if ((allowFocusDate && dorsanexFields.isDateFocusable())
				|| (allowFocusPick && dorsanexFields.isPickFocusable())) {
			wView.setOnFocusChangeListener(this);
		}
		questionLayout.addView(wView, fieldLayoutParams);
		dorsanexFields.setValueView(wView);
		AppUtils.styleFieldView(questionLayout, wView, context);
	}

}
