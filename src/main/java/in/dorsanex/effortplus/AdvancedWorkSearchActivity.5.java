package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FieldRule;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {

	Context context;
	private LinearLayout contentLayout;
	private Button cancelButton;
	private boolean initialized;
	private Button previousTabButton;
	private Button nextTabButton;
	boolean autoSearch = true;
	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat shortTimeFormat;
	private boolean cameraCaptureRequested;
	private AccessRepository attributeStore;
	private long localFormId;
	private in.dorsanex.effortplus.y3.AttachmentStore6 appSettings;
	private InvitationDao formStateStore;
	private in.dorsanex.effortplus.y3.DependencyResolver fieldValidator;
	private Integer ACTION_CAPTURE_MEDIA = 3;
	private Integer ACTION_PICK_MEDIA = 4;

	private List<FormSection> fieldGroups;
	private TabLayout tabLayout;

	private in.dorsanex.effortplus.y3.EntityLookup attachmentHelper;
	private RefreshThread refreshThread;
	int activeIndex;

	AlertStore alertStore;
	Handler uiHandler;
	SaveTiming saveTiming;
	private boolean refreshing;
	private boolean showDynamicValuesEditPage;
	private HashMap<String, Double> fieldTotals = new HashMap<>();

	private boolean globalSearchEnabled;
	private HashMap<Long, List<ChildEntry>> answersByGroup;
	private boolean editMode;
	FormField currentField;
	private LinearLayout acceptRejectLayout;
	private LinearLayout rejectResubmitLayout;
	private LinearLayout cancelButtonsLayout;
	private String approvalNote;
	private boolean isEditable;
	private ArrayList<FormField> currentFields;
	private ArrayList<FormField> originalFields;
	private List<in.dorsanex.effortplus.model.FieldSpec> formEntries;
	private in.dorsanex.effortplus.model.FollowUpJob formDetails;
	private ArrayList<in.dorsanex.effortplus.model.FieldValue2> workItems;
	int fieldCount = 0;
	int countryFieldCount = 0;
	LinearLayout.LayoutParams buttonLayoutParams;
	FormField actionableFilter;
	private FormField currentSection;
	public static String incompleteWorksLabel = "Get incomplete works";
	public static String actionableWorksLabel = "Get actionable works";
	private int currentTabPosition = -1;
	private View focusedView2;


	// Rebuilds or rebinds the form. In edit mode each applicable field gets an input control;
	// otherwise only fields with a value are shown, read-only. reuseViews rebinds the layouts
	// already stored on each field, and clearExisting empties the container first. The flag below
	// stays true only while this method runs and is reset at its end.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void refreshForm(final boolean reuseViews, final boolean clearExisting, RefreshSource source, boolean refreshValues) {
		cameraCaptureRequested = true;
		fieldCount = 0;
		countryFieldCount = 0;
		if (autoSearch) {
			System.currentTimeMillis();
		}
		if (editMode) {
			if (clearExisting) {
				for (FormField field : currentFields) {
					if (field instanceof SectionField) {
						SectionField sectionField = (SectionField) field;
						for (int key : sectionField.getChildren().keySet()) {
							for (SectionField childField : sectionField.getChildren().get(key)) {
								if (childField.needsResolve()) {
									resolveDependencies(childField);
								}
							}
						}
					} else {
						if (field.needsResolve()) {
							resolveDependencies(field);
						}
					}
				}

			}
			refreshFieldValues(refreshValues);
			cancelButton.setVisibility(View.GONE);
		}
		LinearLayout formLinearLayout = (LinearLayout) findViewById(R.id.formLinearLayout);
		if (clearExisting) {
			formLinearLayout.removeAllViews();
		}
		for (FormField field : currentFields) {
			System.currentTimeMillis();
			// A dependency state of 0 forces the label to be visible, even if the field is then
			// skipped.
			if (field.getDependencyState() != null && field.getDependencyState() == 0) {
				field.setLabelVisible(true);
			}

			// Fields hidden this way, and non-applicable ones below, are skipped but marked
			// control-visible. A null applicability counts as not applicable.
			if (field.getHideFlag() != null && field.getHideFlag() == 0) {
				field.setControlVisible(true);
				continue;
			}
			if (field.isApplicable() == null || !field.isApplicable()) {
				field.setControlVisible(true);
				continue;
			} else {
				// entries of current tab
				if (tabLayout.getVisibility() == View.VISIBLE && tabLayout.getTabCount() > 0) {
					FormSection currentTab = (FormSection) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
					if (!AppUtils.matchesTab(field.getTabKey(), currentTab.getKey())) {
						continue;
					}
				}
			}
			String currentValue = null;
			if (!(field instanceof SectionField)) {
				currentValue = getDisplayValue(field);
			}

			if (editMode) {
				if (field instanceof SectionField) {
				} else {
					List<FieldRule> fieldRules = null;
					if (field.hasRules()) {
						fieldRules = field.getRules();
					}
					LinearLayout fieldLinearLayout;
					if (reuseViews) {
						fieldLinearLayout = (LinearLayout) field.getLayout();
					} else {
						fieldLinearLayout = new LinearLayout(this);
						fieldLinearLayout.setOrientation(LinearLayout.VERTICAL);
					}
					field.setLayout(fieldLinearLayout);
					// when reusing views, only fields that may have changed are refreshed
					if (reuseViews) {
						// When reusing views, only these fields are rebound: read-only ones, ones
						// with rules, locked type 14, type 7, and types 12, 13 and 17 when they
						// are currentField. For example, an editable text field without rules is
						// skipped, so what the user typed is not overwritten.
						if ((field.getReadOnly() == null ? true : !field.getReadOnly()) && !field.hasRules()
								&& (field.getFieldType() != 14 || !field.isLocked())
								&& (field.getFieldType() != 12 && field.getFieldType() != 13 && field.getFieldType() != 17
								|| currentField == null || !currentField.equals(field))
								&& field.getFieldType() != 7) {
							continue;
						}
					}
					int action = 0;
					if (field.hasRules() && fieldRules != null && !fieldRules.isEmpty()) {
						// The starting value depends only on the first rule's type: false for OR,
						// true for AND. In a mixed list [type 0 false, type 1 true], false||false
						// gives false, then false&&true gives false.
						boolean allRulesPassed = false;
						if (fieldRules.get(0).getRuleType() == 0) {
							allRulesPassed = false;
						} else {
							allRulesPassed = true;
						}
						// rule type 0 combines with OR, any other type with AND
						for (FieldRule fieldRule : fieldRules) {
							// A rule whose source field cannot be found is ignored. If every
							// source in an AND list is missing, the result stays true and the
							// action is applied.
							FormField ruleFilterField = findFieldInGroup(fieldRule.getSourceFieldKey(), null);
							if (ruleFilterField != null) {
								boolean ruleSatisfied = false;
								// A rule is skipped only when it is active and its source field is
								// not enabled for the form.
								if (!fieldRule.isActive() || ruleFilterField.isEnabledForForm()) {
									ruleSatisfied = AppUtils.ruleMatches(ruleFilterField, fieldRule);
								} else {
									continue;
								}
								if (fieldRule.getRuleType() == 0) {
									allRulesPassed = allRulesPassed || ruleSatisfied;
								} else {
									allRulesPassed = allRulesPassed && ruleSatisfied;
								}
							}
						}
						if (allRulesPassed) {
							// The action always comes from the first rule, whichever rule decided
							// the result.
							action = fieldRules.get(0).getAction();
						}
						// Action 1 hides the field and clears its selection and attachment
						// details. currentValue becomes "" so the binder below shows it empty.
						if (action == 1) {
							field.setSelectedValue(null);
							field.setSelectedLabel(null);
							FieldValue fieldValue = field.getFieldValue();
							if (fieldValue != null) {
								fieldValue.setFileName(null);
								fieldValue.setRemoteId(null);
								fieldValue.setChecksum(null);
								fieldValue.setThumbnailPath(null);
							}
							field.setSelectedLabel(null);
							field.setSelectedValue(null);
							currentValue = "";
							fieldLinearLayout.setVisibility(View.GONE);
							field.setControlVisible(false);
						} else {
							fieldLinearLayout.setVisibility(View.VISIBLE);
							field.setControlVisible(true);
						}
						// Action 2 hides only the label. Every other action, including 0, shows it
						// again.
						if (action == 2) {
							field.setLabelVisible(false);
						} else {
							field.setLabelVisible(true);
						}
					} else {
						field.setControlVisible(true);
						field.setLabelVisible(true);
						fieldLinearLayout.setVisibility(View.VISIBLE);
					}
					if (!reuseViews) {
						if (field.getFieldType() != 10 && field.getFieldType() != 9 && field.getFieldType() != 1 && field.getFieldType() != 28 && field.getFieldType() != 2 && field.getFieldType() != 16 && field.getFieldType() != 8) {
							addLabel(this, field, fieldLinearLayout, true);
						}
					}
					// The control is created only when the layout is new. The value binding runs
					// on every refresh, so reused controls pick up changed values.
					switch (field.getFieldType()) {
						case 3:
							if (!reuseViews) {
								addPickerButton(field, fieldLinearLayout);
							}
							bindCustomerPicker(field, action, currentValue);
							break;
						case 4:
							if (!reuseViews) {
								addSpinnerField3(field, fieldLinearLayout);
							}
							setupYesNoSpinner(field, action, currentValue);
							break;
						case 5:
							if (!reuseViews) {
								addSpinnerField(field, fieldLinearLayout);
							}
							bindCustomerTypeSpinner(field, action, currentValue, 1);
							break;
						case 6:
							if (!reuseViews) {
								addMultiSelectButton(field, fieldLinearLayout, 1);
							}
							bindMultiPickButton(field, action, currentValue);
							break;

						case 7:
							if (!reuseViews) {
								addDateTimeButtons(field, fieldLinearLayout);
							}
							bindDateTimeButtons(field, action, currentValue);
							break;

						case 11:
							if (!reuseViews) {
								addReassignmentButton(field, fieldLinearLayout);
							}
							setEmployeePickerValue(field, action, currentValue);
							break;

						case 12:
							if (!reuseViews) {
								addImageControls(field, fieldLinearLayout);
							}
							bindMediaButtons(field, action);
							break;

						case 13:
							if (!reuseViews) {
								addImageControls2(field, fieldLinearLayout);
							}
							updateAttachmentButtons(field, action);
							break;

						case 14:
							if (!reuseViews) {
								addEntityPickerButton(field, fieldLinearLayout, 1, currentTabPosition);
							}
							bindPickListButton(field, action, currentValue, 1, currentTabPosition);
							break;

						case 15:
							if (!reuseViews) {
								addDatePickerButton2(field, fieldLinearLayout);
							}
							populateTimeButton(field, action, currentValue);
							break;

						case 17:
							if (!reuseViews) {
								addEntityPickerList(field, fieldLinearLayout);
							}
							renderSelectedItems(field, action, currentValue);
							break;

						case 18:
							if (!reuseViews) {
								addLocationPicker(field, fieldLinearLayout);
							}
							bindLocationField(field, action, currentValue);
							break;

						case 19:
							if (!reuseViews) {
								addDatePickerButton(field, fieldLinearLayout);
							}
							bindDateButton(field, action, currentValue);
							break;

						case 20:
							if (!reuseViews) {
								addSpinnerField2(field, fieldLinearLayout);
							}
							populateSpinner(field, action, currentValue, 1);
							break;

						case 24:
							if (!reuseViews) {
								addDropdownField(field, fieldLinearLayout);
							}
							populateCountrySpinner(field, action, currentValue, 1);
							break;

						case 25:
							if (!reuseViews) {
								addPickerButton2(field, fieldLinearLayout);
							}
							bindFormPickButton(field, action, currentValue);
							break;

						default:
							if (!reuseViews) {
								addTextField(field, fieldLinearLayout);
							}
							setTextFieldValue(field, action, currentValue);
							break;
					}
					if (!reuseViews) {
						if (field.getFieldType() != 25 && field.getFieldType() != 17 && field.getFieldType() != 12 && field.getFieldType() != 13 && field.getFieldType() != 6 && field.getFieldType() != 18) {
							AppUtils.addFieldExtras(this, field, fieldLinearLayout);
						}
					}

					// Reused layouts are already in formLinearLayout and are not added again.
					if (!reuseViews) {
						formLinearLayout.addView(fieldLinearLayout);
					}
				}
			} else {
				if (field instanceof SectionField) {

				} else {
					FieldValue mediaValue = null;
					// In read-only mode, an empty text value hides the field. Media types (12, 13)
					// are shown only when the stored value has a local path or a remote id other
					// than -1.
					if (field.getFieldType() != 12 && field.getFieldType() != 13) {
						if (TextUtils.isEmpty(currentValue)) {
							continue;
						}
					} else {
						mediaValue = appSettings.findFieldValue(field.getFormId(), field.getItemId());
						if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getLocalPath()) || (mediaValue.getRemoteId() != null && mediaValue.getRemoteId() != -1))) {

						} else {
							continue;
						}
					}

					TextView labelTextView = addLabel(this, field, formLinearLayout, false);
					if (field.getFieldType() == 12 || field.getFieldType() == 13) {

						// The check above guarantees this is non-null.
						final FieldValue fieldValue = mediaValue;
						if (!TextUtils.isEmpty(fieldValue.getLocalPath())) {

							ImageView imageView = new ImageView(this);
							imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageView.setAdjustViewBounds(true);
							imageView.setImageBitmap(AppUtils.loadBitmap(fieldValue.getLocalPath(), this));
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {

									AppUtils.logAction("actionClick", "viewImage", "From advanced form search", getClass().getSimpleName());

									Intent intent = new Intent();
									intent.setAction(android.content.Intent.ACTION_VIEW);
									File file = new File(fieldValue.getLocalPath());
									Uri fileUri;

									if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
										fileUri = FileProvider.getUriForFile(AdvancedWorkSearchActivity.this, "in.dorsanex.effortplus.fileprovider", file);
										intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
									} else {
										fileUri = Uri.fromFile(file);
									}

									intent.setDataAndType(fileUri, fieldValue.getMimeType());
									startActivity(intent);
								}
							});
							formLinearLayout.addView(imageView, buttonLayoutParams);
						}
						String text = fieldValue.describe(this);
						// The media button appears only when the value has a remote id and its
						// description is not "Tap to view".
						if (!"Tap to view".equals(text) && fieldValue.getRemoteId() != null) {
							Button button = new Button(this);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								button.setAllCaps(true);
							}
							button.setText(text);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {

									AppUtils.logAction("actionClick", "viewMedia", "From advanced form search", getClass().getSimpleName());

									// A click clears the remote id, toggles the opened flag (null
									// becomes true), saves the value and restarts sync.
									if (fieldValue.getRemoteId() != null) {
										fieldValue.setRemoteId(null);
										if (fieldValue.isOpened() == null) {
											fieldValue.setOpened(true);
										} else {
											fieldValue.setOpened(!(fieldValue.isOpened()));
										}
										appSettings.saveFieldValue(fieldValue);
										restartSyncIfNeeded();
									}

								}
							});
							formLinearLayout.addView(button, buttonLayoutParams);
						}
					} else if (field.getFieldType() == 17) {
						// Ids are comma-separated and trimmed before parsing. "12, 15" becomes 12
						// and 15, but an empty segment such as "12,,15" makes Long.parseLong
						// throw.
						String content = field.getSelectedIds();
						if (!TextUtils.isEmpty(content)) {
							String[] selectedIds = content.split(",");
							String[] valuesList = new String[selectedIds.length];
							for (int i = 0; i < selectedIds.length; i++) {
								selectedIds[i] = selectedIds[i].trim();
								valuesList[i] = attachmentHelper.getNameById(Long.parseLong(selectedIds[i]));

								TextView textView = new TextView(this);
								textView.setTextAppearance(this, android.R.style.TextAppearance_Small);
								textView.setText(valuesList[i]);
								textView.setTag(selectedIds[i]);
								bindClickableField(this, field, labelTextView, textView);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									textView.setTextIsSelectable(true);
								}
								formLinearLayout.addView(textView, buttonLayoutParams);
							}
						}
					} else {
						switch (field.getFieldType()) {
							case 28:
								TextView labelTextView1 = new TextView(this);
								labelTextView1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
								labelTextView1.setTextColor(getResources().getColor(R.color.form_view_label_color));
								labelTextView1.setText(currentValue);
								formLinearLayout.addView(labelTextView1, buttonLayoutParams);
								break;

							default:
								TextView valueTextView = new TextView(this);
								valueTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
								bindClickableField(this, field, labelTextView, valueTextView);
								// Type 19 values are parsed and reformatted in the device date
								// format.
								if (field.getFieldType() == 19) {
									Date date = in.dorsanex.common.DateUtils2.parseDate(currentValue);
									valueTextView.setText(AppUtils.getDateFormat(getApplicationContext()).format(date));
								} else {
									valueTextView.setText(currentValue);
								}
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									valueTextView.setTextIsSelectable(true);
								}
								formLinearLayout.addView(valueTextView, buttonLayoutParams);
								break;


						}
					}

					AppUtils.addFieldExtras(this, field, formLinearLayout);
				}
			}

		}
		// The two yes/no filters are new FormField objects on every refresh and are placed after
		// all form fields, with the footer between them. Their controls are built only when views
		// are not reused.
		LinearLayout actionableWorksLayout = new LinearLayout(this);
		actionableWorksLayout.setOrientation(LinearLayout.VERTICAL);

		actionableFilter = new FormField();
		actionableFilter.setTitle(actionableWorksLabel);
		actionableFilter.setDefaultVisible(true);
		actionableFilter.setSectionType(4);

		if (!reuseViews) {
			addLabel(this, actionableFilter, actionableWorksLayout, true);
			addSpinnerField3(actionableFilter, actionableWorksLayout);
			setupYesNoOnlySpinner(actionableFilter, 0, null);
		}
		formLinearLayout.addView(actionableWorksLayout);

		AppUtils.addFooter(this, formLinearLayout);

		LinearLayout incompleteWorksLayout = new LinearLayout(this);
		incompleteWorksLayout.setOrientation(LinearLayout.VERTICAL);


		currentSection = new FormField();
		currentSection.setTitle(incompleteWorksLabel);
		currentSection.setDefaultVisible(true);
		currentSection.setSectionType(4);

		if (!reuseViews) {
			addLabel(this, currentSection, incompleteWorksLayout, true);
			addSpinnerField3(currentSection, incompleteWorksLayout);
			setupYesNoOnlySpinner(currentSection, 0, null);
		}
		formLinearLayout.addView(incompleteWorksLayout);

		if (autoSearch) {
			System.currentTimeMillis();
		}
		cameraCaptureRequested = false;
		// Values are refreshed a second time now that the controls exist, and then focus is
		// restored.
		if (editMode) {
			refreshFieldValues(refreshValues);
			focusCurrentField();
		}
		// Previous/next buttons and tabs appear only when there is more than one tab and more than
		// one field group. The first tab disables previous and the last tab disables next.
		if (tabLayout.getTabCount() > 1) {
			FormSection currentTab = (FormSection) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
			if (fieldGroups != null && fieldGroups.size() > 1) {
				previousTabButton.setVisibility(View.VISIBLE);
				nextTabButton.setVisibility(View.VISIBLE);
				tabLayout.setVisibility(View.VISIBLE);
			} else {
				previousTabButton.setVisibility(View.GONE);
				nextTabButton.setVisibility(View.GONE);
				tabLayout.setVisibility(View.GONE);
			}
			if (fieldGroups != null && currentTab != null) {
				if (currentTab.getPosition() == 0 && fieldGroups.size() > 1) {
					previousTabButton.setEnabled(false);
					nextTabButton.setEnabled(true);
				} else if (currentTab.getPosition() == fieldGroups.size() - 1  && fieldGroups.size() > 1) {
					previousTabButton.setEnabled(true);
					nextTabButton.setEnabled(false);
				} else {
					previousTabButton.setVisibility(View.VISIBLE);
					nextTabButton.setVisibility(View.VISIBLE);
					previousTabButton.setEnabled(true);
					nextTabButton.setEnabled(true);
				}
			}
		} else {
			previousTabButton.setVisibility(View.GONE);
			nextTabButton.setVisibility(View.GONE);
			tabLayout.setVisibility(View.GONE);
		}

	}

	void loadFormAsync(final RefreshSource source) {

		showProgressMessage(getString(R.string.loading));
		// The Thread object is only used as a Runnable. The handler runs it on its own looper
		// after 250 ms; no new thread is started. Because refreshForm is called with reuseViews
		// true, it depends on the existing field layouts still being attached.
		uiHandler.postDelayed(new Thread(new Runnable() {
			@Override
			public void run() {
				refreshForm(true, false, source, false);
				dismissDialog();
				refreshing = false;
				activeIndex = -1;
			}

		}), 250);

	}


	enum RefreshSource {

		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll;

	}


	// viewId selects the workflow action: 1 approve, -1 reject, 2 resubmit, 3 cancel. Any other id
	// only stores the note. The dialog cannot be dismissed by touching outside it.
	void showRemarksDialog(long viewId) {
		approvalNote = "";
		final long actionViewId = viewId;

		final EditText input = new EditText(this);
		AppUtils.applyEditTextStyle(input, getApplicationContext());

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Remarks").setMessage(R.string.workflow_remarks_label).setView(input).setPositiveButton(R.string.workflow_remarks_submit_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				approvalNote = input.getText().toString();
				if (actionViewId == 1) {
					recordApproval(approvalNote);
				} else if (actionViewId == -1) {
					recordRejection(approvalNote);
				} else if (actionViewId == 2) {
					recordResubmission(approvalNote);
				} else if (actionViewId == 3) {
					recordCancellation(approvalNote);
				}
			}
		}).setNegativeButton(R.string.workflow_remarks_cancel_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}


	// The view tag holds a field whose key is used to look up the live instance. For section
	// fields the lookup is limited to the selected key. A view without a tag returns null.
	FormField getFieldFromView(View view) {
		FormField field = (FormField) view.getTag();
		if (field != null) {
			Integer groupIndex = null;
			if (field instanceof SectionField) {
				groupIndex = ((SectionField)field).getSelectedKey();
			}
			field = findFieldInGroup(field.getFieldKey(), groupIndex);
		}
		return field;
	}


	void validateField(FormField field) {

		// The third argument says whether save has already been clicked.
		EffortApplication.ValidationResult result = computeValidation(field, false, saveTiming == SaveTiming.AfterSaveButtonClick);
		applyValidationColor(result, field);
	}

	void onFieldChanged(FormField field) {
		refreshFieldValues(false);
		updateFormState();
	}

	// Selecting a tab rebuilds the whole form (new views, container cleared) and then refreshes
	// the values.
	@Override
	public void U0(TabLayout.Tab tab) {
		refreshForm(false, true, RefreshSource.FromNormal, false);
		refreshFieldValues(false);
	}

	// Invalid turns the text red and both valid results turn it black. Any other result leaves the
	// color unchanged, but it is still reapplied.
	void applyValidationColor(EffortApplication.ValidationResult result, FormField field) {
		if (result == EffortApplication.ValidationResult.ValidWithData) {
			field.setTextColor(getResources().getColor(R.color.black));
		} else if (result == EffortApplication.ValidationResult.ValidWithoutData) {
			field.setTextColor(getResources().getColor(R.color.black));
		} else if (result == EffortApplication.ValidationResult.Invalid) {
			field.setTextColor(getResources().getColor(R.color.red));
		}
		applyTextColor(field);
	}


	public enum SaveTiming {AfterSaveButtonClick, BeforeSaveButtonClick}

	void updateWorkflowButtons() {
		// Workflow buttons appear only for action_open_workflow_form with showWorkFlowButtons
		// true. Priority is cancel, then approve, then resubmit, and only one row is shown.
		if ("action_open_workflow_form".equals(getIntent().getAction()) && getIntent().getExtras() != null && getIntent().getExtras().containsKey("showWorkFlowButtons") && getIntent().getExtras().getBoolean("showWorkFlowButtons")) {
			contentLayout.setVisibility(View.VISIBLE);
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowCancelButton") && getIntent().getExtras().getBoolean("canShowCancelButton")) {
				cancelButtonsLayout.setVisibility(View.VISIBLE);
				rejectResubmitLayout.setVisibility(View.GONE);
				acceptRejectLayout.setVisibility(View.GONE);
			} else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowApproveButton") && getIntent().getExtras().getBoolean("canShowApproveButton")) {
				cancelButtonsLayout.setVisibility(View.GONE);
				rejectResubmitLayout.setVisibility(View.GONE);
				acceptRejectLayout.setVisibility(View.VISIBLE);
			} else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowResubmitButton") && getIntent().getExtras().getBoolean("canShowResubmitButton")) {
				cancelButtonsLayout.setVisibility(View.GONE);
				rejectResubmitLayout.setVisibility(View.VISIBLE);
				acceptRejectLayout.setVisibility(View.GONE);
			} else {
				cancelButtonsLayout.setVisibility(View.GONE);
				rejectResubmitLayout.setVisibility(View.GONE);
				acceptRejectLayout.setVisibility(View.GONE);
			}
		} else {
			contentLayout.setVisibility(View.GONE);
		}
		// This runs last, so a lock or a completed action hides the buttons whatever was decided
		// above.
		if (AppUtils.isWorkActionLocked(getApplicationContext()) || (getIntent().getExtras() != null && getIntent().getExtras().containsKey("workActionPerformed") && getIntent().getExtras().getBoolean("workActionPerformed"))) {
			contentLayout.setVisibility(View.GONE);
		}
	}
}
