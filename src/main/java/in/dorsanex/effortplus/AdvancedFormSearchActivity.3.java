package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils;
import in.dorsanex.common.DialogHelper;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DraftRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.dao.FormAttachmentStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.dao.WorkflowStatusStore;
import in.dorsanex.effortplus.model.AttachmentField;
import in.dorsanex.effortplus.model.AutoSelectRule;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord;
import in.dorsanex.effortplus.model.SearchField;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.WorkflowStatus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class AdvancedFormSearchActivity extends BaseActivity implements
		View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener,
		TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
		androidx.core.app.a_2.c_2,
		ApiClientCallbacks {

	public static com.google.android.gms.common.api.f_2 googleApiClient;

	public enum SaveButtonTiming
	{
		AfterSaveButtonClick,
		BeforeSaveButtonClick
	}

	enum RefreshSource { FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll }

	private long formId;
	private long formSpecId;
	private String formTitle;
	private ArrayList<FormField> currentFields;
	private ArrayList<FormField> originalFields;
	private ArrayList<AutoSelectRule> autoSelectRules = null;
	private EnumLookup choiceLookup;
	SaveButtonTiming saveTiming;
	AlertDialog yesNoOptions;
	HashMap<String, FilterResult> cachedFilteringResults;
	private CatalogLookup catalogLookup;
	private FormSpecRepository formSpecRepository;
	private DraftRepository draftRepository;
	private FormRepository formRepository;
	private ArrayList<FilterCriteria> filteringCriterias;
	Context context;
	boolean formValid = true;
	private PreferenceStore preferences;
	private View rootView;
	private FormAttachmentStore formAttachmentStore;
	private SectionStore sectionAttachmentStore;
	WorkflowStatusStore workflowStatusStore;
	private DialogHelper dialogHelper;
	private int jobStateId;
	private long actionSpecId;
	private boolean hasFieldMappingCriteriaEnabled;
	private boolean busy;

	private boolean validateValue(FormField field, String value) {
		switch (field.getType()) {
		case 2:
		case 16:
			// number fields
			return AppUtils.validateNumber(value, field.isRequired()) != EffortApplication.ValidationResult.Invalid;
		case 3:
			// date and time
			try {
				AppUtils.getDateTimeFormat(this).format(AppUtils.parseDateTime(value));
				return true;
			} catch (ParseException e1) {
				return false;
			}
		case 8:
			// e-mail
			return AppUtils.validateEmail(value, field.isRequired()) != EffortApplication.ValidationResult.Invalid;
		case 11:
			// time as "hh:mm"
			try {
				// The value must hold two-digit hours at positions 0–1 and minutes at 3–4, so
				// "09:30" gives 9 and 30. A shorter or non-numeric value throws an exception other
				// than the one caught here, and it propagates to the caller.
				AppUtils.getTimeFormat(this).format(AppUtils.createTime(Integer.parseInt(value
						.substring(0, 2)), Integer.parseInt(value.substring(
						3, 5))));
				return true;
			} catch (ParseException e2) {
				return false;
			}
		case 19:
			// date
			try {
				AppUtils.getDateFormat(this).format(DateUtils.parseDate(value));
				return true;
			} catch (ParseException e) {
				return false;
			}
		default:
			// Types with no rule above always pass.
			return true;
		}
	}

	private void updateFormVisibility() {
		FormRecord formInstance = formRepository.getForm(formId);
		// Only a record marked as a draft gets the delete dialog. A missing record or a null draft
		// flag goes straight to the file check and finish.
		if (formInstance!=null && formInstance.isDraft()!=null && formInstance.isDraft()) {
			showDraftDeleteDialog();
		}
		else {
			checkMissingFilesAndFinish();
		}
	}

	final void validateAllFields() {
		// save is true only when the button timing is AfterSaveButtonClick.
		boolean save = saveTiming==SaveButtonTiming.AfterSaveButtonClick
				? true : false;
		// Section fields are validated row by row, one inner field at a time. formValid is only
		// ever cleared here, never set back to true.
		for (FormField field : currentFields) {
			if (field instanceof SectionField) {
				SectionField fieldAsSectionField = (SectionField)field;
				for (int key : fieldAsSectionField.getRows().keySet()) {
					for (SectionField innerField: fieldAsSectionField.getRows().get(key)) {
						EffortApplication.ValidationResult validationResult = validateField(innerField, false, save);
						if (validationResult == EffortApplication.ValidationResult.Invalid) {
							formValid = false;
						}
						setFieldValidity(validationResult, innerField);
					}
				}
			}
			else {
				EffortApplication.ValidationResult validationResult = validateField(field, false, save);
				if (validationResult == EffortApplication.ValidationResult.Invalid) {
					formValid = false;
				}
				setFieldValidity(validationResult, field);
			}
		}
	}

	public static void bindLinkStyle(final Context context, FormField field,
			TextView fieldNameView, TextView fieldValue) {
		switch (field.getType()) {
			case 10:
				fieldValue.setAutoLinkMask(Linkify.WEB_URLS);
				break;
			case 9:
				fieldValue.setAutoLinkMask(Linkify.PHONE_NUMBERS);
				break;
			case 8:
				fieldValue.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
				break;
			case 25:
				// linked form
				if (!TextUtils.isEmpty(field.getLocalValue())) {
					// The local value must be a numeric id; Long.parseLong throws on anything
					// else.
					final long localFormId = Long.parseLong(field.getLocalValue());
					// 0xFF0000EE is an opaque blue in ARGB, paired with an underline so the value
					// looks like a link.
					fieldValue.setTextColor(0xFF0000EE);
					fieldValue.setPaintFlags(fieldValue.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
					View.OnClickListener onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.trackEvent(
									"actionClick",
									"viewform",
									"From advanced form search",
									getClass().getSimpleName());
							long local_form_spec_id = FormRepository.getInstance(
									context).getFormSpecId(localFormId);
							Intent formIntent = new Intent(context,
									AdvancedFormSearchActivity.class);
							formIntent.putExtra("_id", localFormId);
							formIntent.putExtra("form_spec_id", local_form_spec_id);
							context.startActivity(formIntent);
						}
					};
					fieldValue.setOnClickListener(onClickListener);
					fieldNameView.setOnClickListener(onClickListener);
				}
				break;
			case 17:
				// entity id is kept in the view's tag
				if (!TextUtils.isEmpty(fieldValue.getTag().toString())) {
					final long localFormId = Long.parseLong(fieldValue.getTag()
							.toString());
					fieldValue.setTextColor(0xFF0000EE);
					fieldValue.setPaintFlags(fieldValue.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
					fieldValue.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.trackEvent(
									"actionClick",
									"entityView",
									"From advanced form search",
									getClass().getSimpleName());
							Intent formIntent = new Intent(context,
									EntityActivity.class);
							formIntent.putExtra("_id", localFormId);
							context.startActivity(formIntent);
						}
					});
				}
				break;
			case 7:
				// customer
				if (!TextUtils.isEmpty(field.getLocalValue())) {
					final long customerId = Long.parseLong(field.getLocalValue());
					// Only customers the user may view become links; others are shown in plain
					// black and get no click handler.
					if (AppUtils.canViewCustomer(PreferenceStore.getInstance(context
							.getApplicationContext()), CustomerRepository.getInstance(
							context.getApplicationContext()), customerId)) {
						fieldValue.setTextColor(0xFF0000EE);
						fieldValue.setPaintFlags(fieldValue.getPaintFlags()
								| Paint.UNDERLINE_TEXT_FLAG);
						View.OnClickListener onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppUtils.trackEvent(
										"actionClick",
										"viewCustomer",
										"From advanced form search",
										getClass().getSimpleName());
								Intent customerIntent = new Intent(context,
										CustomerActivity.class);
								customerIntent.putExtra("_id", customerId);
								context.startActivity(customerIntent);
							}
						};
						fieldValue.setOnClickListener(onClickListener);
						fieldNameView.setOnClickListener(onClickListener);
					} else {
						fieldValue.setTextColor(Color.BLACK);
					}
				}
				break;
			case 14:
				// entity
				if (!TextUtils.isEmpty(field.getLocalValue())) {
					final long entityId = Long.parseLong(field.getLocalValue());
					fieldValue.setTextColor(0xFF0000EE);
					fieldValue.setPaintFlags(fieldValue.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
					View.OnClickListener onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.trackEvent(
									"actionClick",
									"entityView",
									"From advanced form search",
									getClass().getSimpleName());
							Intent customerIntent = new Intent(context,
									EntityActivity.class);
							customerIntent.putExtra("_id", entityId);
							context.startActivity(customerIntent);
						}
					};
					fieldValue.setOnClickListener(onClickListener);
					fieldNameView.setOnClickListener(onClickListener);
				}
				break;
			case 15:
				// employee
				if (!TextUtils.isEmpty(field.getLocalValue())) {
					final long employeeId = Long.parseLong(field.getLocalValue());
					fieldValue.setTextColor(0xFF0000EE);
					fieldValue.setPaintFlags(fieldValue.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
					View.OnClickListener onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.trackEvent(
									"actionClick",
									"viewEmployee",
									"From advanced form search",
									getClass().getSimpleName());
							Intent customerIntent = new Intent(context,
									EmployeeActivity.class);
							customerIntent.putExtra("_id", employeeId);
							context.startActivity(customerIntent);
						}
					};
					fieldValue.setOnClickListener(onClickListener);
					fieldNameView.setOnClickListener(onClickListener);
				}
				break;
			default:
				break;
		}
	}

	private void openWorkflowDetails()
	{
		Intent intent= new Intent(AdvancedFormSearchActivity.this,
				WorkFlowDetailsActivity.class);
		WorkflowStatus record = workflowStatusStore.getLatestStatus(formId);
		// With no workflow status recorded, nothing is opened.
		if(record == null)
			return;
		formRepository.getFormSpecId(formId);
		formSpecRepository.getWorkflowName(formRepository.getFormSpecId(formId));
		intent.putExtra("localFormId", formId);
		intent.putExtra("workflowName", formSpecRepository.getWorkflowName(formRepository.getFormSpecId(Long.valueOf(formId))));
		intent.putExtra("formIdentifier", "");
		// The stage name and status name are combined as "S(T)".
		intent.putExtra("stageName", record.getStageName() + "("+ record.getStatusName()+ ")");
		startActivity(intent);
	}

	private void submitSearch() {
		renderForm(true, false, RefreshSource.FromNormal,false);
		refreshFormValues(false);
		ArrayList<SearchField> searchFields = new ArrayList<SearchField>();
		String criteria = "";
		// Only searchable fields that have a value or a local value are turned into search fields.
		// criteria collects a readable "Label: value; " summary for the results screen.
		for (FormField field : currentFields) {
			if (field.isSearchable()
					&& (!TextUtils.isEmpty(field.getValue()) || !TextUtils
							.isEmpty(field.getLocalValue()))) {
				SearchField searchField = new SearchField();
				int type = field.getType();
				searchField.setFieldId(field.getFieldId());
				searchField.setFieldSpecId(field.getFieldSpecId());
				searchField.setLocalFormId(formId);
				searchField.setLocalValue(field.getLocalValue());
				searchField.setValue(field.getValue());
				searchField.setTypeExtra(field.getTypeExtra());
				searchField.setType(field.getType());
				// For the picked-record types, the value sent is the server id when one is known;
				// otherwise the field's own value is kept. For other types with a local value, the
				// field is still searched but adds no text to the criteria.
				if (!TextUtils.isEmpty(field.getLocalValue())) {
					// search by server ids of the picked records
					if (type == 7) {
						CustomerRepository customersStore = CustomerRepository
								.getInstance(context);
						Long serverId = customersStore
								.getServerId(Long.parseLong(field.getLocalValue()));
						if (serverId != null) {
							searchField.setValue("" + serverId);
						}
						String customerName = customersStore.getName(Long.parseLong(field.getLocalValue()));
						criteria += field.getLabel() + ": " + customerName+"; ";
					} else if (type == 14) {
						EntityLookup entityManager = EntityLookup
								.getInstance(context);
						Long serverId = entityManager
								.getServerId(Long.parseLong(field.getLocalValue()));
						if (serverId != null) {
							searchField.setValue("" + serverId);
						}
						String customerName = entityManager.getName(Long.parseLong(field.getLocalValue()));
						criteria += field.getLabel() + ": " + customerName+"; ";
					} else if (type == 15) {
						EmployeeRepository employeeManager = EmployeeRepository
								.getInstance(context);
						Long serverId = employeeManager
								.getServerId(Long.parseLong(field.getLocalValue()));
						if (serverId != null) {
							searchField.setValue("" + serverId);
						}
						String customerName = employeeManager.getName(Long.parseLong(field.getLocalValue()));
						criteria += field.getLabel() + ": " + customerName+"; ";
					}
				} else {
					if (field.getType() == 24 && !TextUtils.isEmpty(field.getValue())) {
						String choiceValue = choiceLookup
								.getChoiceName(Integer.parseInt(field.getValue()));
						criteria += field.getLabel() + ": " + choiceValue+"; ";
					}
					else if (field.getType() == 5 && !TextUtils.isEmpty(field.getValue())) {
						String customerName = catalogLookup.getName(Long.parseLong(field.getValue()));
						criteria += field.getLabel() + ": " + customerName+"; ";
						// The choice server id is looked up by display name together with
						// typeExtra.
						searchField.setChoiceServerId(catalogLookup.getServerId(customerName, field.getTypeExtra()));
					}
					else if (field.getType() == 4 && !TextUtils.isEmpty(field.getValue())) {
						String displayValue = Boolean.parseBoolean(field.getValue()) ? "Yes" : "No";
						criteria += field.getLabel() + ": " + displayValue+"; ";
					}
					else if (field.getType() == 19 && !TextUtils.isEmpty(field.getValue())) {
						Date dateTime = DateUtils.parseDate(field.getValue());
						String displayValue = AppUtils.getDateFormat(getApplicationContext()).format(dateTime);
						criteria += field.getLabel() + ": " + displayValue +
								"; ";
						// drop the last ":"-separated part of the value
						String[] parts = field.getValue().split(":");
						// This keeps everything before the last ":" part. For example, "a:b:c"
						// becomes "a:b", and a value with no ":" becomes "".
						String serverId = "";
						if (parts != null) {
							for (int i=0; i<parts.length; i++) {
								if (i != parts.length-1) {
									serverId = serverId + (TextUtils.isEmpty(serverId) ? "" : ":") + parts[i];
								}
							}
						}
						searchField.setValue(serverId);
					}
					else {
						criteria += field.getLabel() + ": " + field.getValue()+"; ";
					}
				}
				searchFields.add(searchField);
			}
		}
		// With no criteria entered, no search is started.
		if (searchFields.size() <= 0) {
			Toast.makeText(getApplicationContext(), "Please enter search criteria", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle extras = new Bundle();
		extras.putSerializable("fields", searchFields);
		// The "pick" action expects a result back under request code 100; any other action only
		// opens the results for viewing.
		if ("pick".equals(getIntent().getAction())) {
			startActivityForResult(
					FormsSearchResultsActivity
							.createIntent(
									this,
									FormsSearchResultsActivity.SearchMode.PICK,
									3,
									formSpecId, null, null,
									criteria, extras, filteringCriterias),
					100);
		} else {
			startActivity(FormsSearchResultsActivity
					.createIntent(
							this,
							FormsSearchResultsActivity.SearchMode.VIEW,
							3,
							formSpecId, null, null, criteria,
							extras, filteringCriterias));
		}
	}

	private void printForm() {
		String templateBody = formSpecRepository
				.getPrintTemplate(formSpecId);
		if (TextUtils.isEmpty(templateBody)) {
			Toast.makeText(
					this,
					"Cannot print because mobile print template is empty. Please specify it in the web panel.",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(preferences.getString("printerName"))) {
			Toast.makeText(
					this,
					"Please try again after choosing a printer in the Settings screen.",
					Toast.LENGTH_LONG).show();
			return;
		}
		// fill the fixed placeholders of the form record
		FormRecord formInstanceRecord = formRepository.getForm(formId);
		// The fixed placeholders <-100> to <-103> receive the form identifier, the creator's name,
		// the created date and the modified date. Each date falls back to its local time; if both
		// are null, that placeholder stays in the text.
		if (!TextUtils.isEmpty(formInstanceRecord.getFormIdentifier())) {
			templateBody = templateBody.replace("<-100>",
					formInstanceRecord.getFormIdentifier());
		} else {
			templateBody = templateBody.replace("<-100>", "");
		}
		if (!TextUtils.isEmpty(formInstanceRecord.getCreatedByName())) {
			templateBody = templateBody.replace("<-101>",
					formInstanceRecord.getCreatedByName());
		} else {
			templateBody = templateBody.replace("<-101>", "");
		}
		if (formInstanceRecord.getCreatedTime() != null) {
			templateBody = templateBody.replace(
					"<-102>",
					AppUtils.getDateFormat(this).format(
							formInstanceRecord.getCreatedTime()));
		} else if (formInstanceRecord.getLocalCreationTime() != null) {
			templateBody = templateBody.replace(
					"<-102>",
					AppUtils.getDateFormat(this).format(
							formInstanceRecord.getLocalCreationTime()));
		}
		if (formInstanceRecord.getModifiedTime() != null) {
			templateBody = templateBody.replace(
					"<-103>",
					AppUtils.getDateFormat(this).format(
							formInstanceRecord.getModifiedTime()));
		} else if (formInstanceRecord.getLocalModificationTime() != null) {
			templateBody = templateBody.replace(
					"<-103>",
					AppUtils.getDateFormat(this).format(
							formInstanceRecord.getLocalModificationTime()));
		}
		// Field placeholders are "<identifier>", and every occurrence is replaced. Fields without
		// an identifier are skipped, and a null print result removes the placeholder.
		for (FormField field : currentFields) {
			if (!TextUtils.isEmpty(field.getIdentifier())) {
				String printBody = print(field);
				if (printBody == null) {
					printBody = "";
				} else if (field.getType() == 2
						|| field.getType() == 16) {
					printBody = "{number}," + printBody;
				}
				templateBody = templateBody.replace(
						"<" + field.getIdentifier() + ">", printBody);
			}
		}
		// Template lines between a "<section>" line and a "</section>" line are collected and
		// expanded once per section row. All other lines are written straight away. A marker
		// counts only when it is alone on its line, after trimming.
		StringBuffer sectionString = null;
		BufferedReader reader = new BufferedReader(new StringReader(
				templateBody));
		String line;
		boolean isInsideSection = false;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			while ((line = reader.readLine()) != null) {
				String trimmedLine = line.trim();
				if ("<section>".equals(trimmedLine)) {
					isInsideSection = true;
					sectionString = new StringBuffer();
				} else if ("</section>".equals(trimmedLine)) {
					isInsideSection = false;
					writeSectionLines(sectionString.toString(), stream);
				} else {
					if (isInsideSection) {
						sectionString.append(trimmedLine);
						sectionString.append("\n");
					} else {
						writePrintLine(trimmedLine, stream);
					}
				}
			}
			// Every piece of text went through getBytes(), so the content uses the platform
			// default charset.
			byte[] content = stream.toByteArray();
			Intent intent = new Intent(this, EvolutePrintActivity.class);
			intent.putExtra("title", formTitle);
			intent.putExtra("content", content);
			startActivity(intent);
		} catch (IOException e) {
			Toast.makeText(this, "Could not print form.", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void writePrintLine(String line, ByteArrayOutputStream stream)
			throws IOException {
		// A column width of 12 is used when no width preference is set.
		int columnWidth = preferences.getInt("printerColumnWidth",
				12);
		// "label | value" lines are printed as aligned columns
		String[] parts = line.split("\\|");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		// Only the text after each "|" split is trimmed; a line with no "|" is written whole.
		if (parts.length == 1) {
			stream.write(line.getBytes());
		} else {

			// A label longer than the column width goes on a line of its own, and the value
			// continues on the next line after the same number of spaces, so values stay aligned
			// with the shorter labels.
			if (parts[0].trim().length() > columnWidth) {
				stream.write(parts[0].getBytes());
				stream.write("\n".getBytes());
				stream.write(String
						.format(Locale.US, "%-" + columnWidth + "s", "")
						.getBytes());
			} else {
				stream.write(String.format(Locale.US, "%-" + columnWidth + "s",
						parts[0]).getBytes());
			}
			stream.write(" : ".getBytes());
			// The "{number}," prefix added by printForm and writeSectionLines marks numeric
			// values. With a width of 12, "{number},5" prints as "        5.00" (right-aligned,
			// two decimals). If the text after the first comma does not parse as a number, it is
			// written as it stands.
			if (parts[1].contains("{number},")) {
				String result = parts[1].split(",")[1];
				Double value;
				try {
					value = Double.parseDouble(result);
				} catch (NumberFormatException e) {
					value = null;
				}
				if (value != null) {
					stream.write(String.format(Locale.US, "%" + columnWidth
							+ ".2f", value).getBytes());
				} else {
					stream.write(result.getBytes());
				}
			} else {
				stream.write(parts[1].getBytes());
			}
		}
		stream.write("\n".getBytes());
	}

	private void writeSectionLines(String sectionString,
			ByteArrayOutputStream stream) throws IOException {
		// Every section field with rows is applied to the same section template, so one template
		// block can print the rows of several sections.
		for (FormField field : currentFields) {
			if (field instanceof SectionField) {
				SectionField fieldAsSectionField = (SectionField) field;
				if (fieldAsSectionField.getRows().size() <= 0) {
					continue;
				}
				// the section template is printed once per row
				for (int rowNo: fieldAsSectionField.getRows().keySet()) {
					// Each row starts from the unexpanded template, so values from one row never
					// carry into the next.
					String currentString = sectionString;
					for (SectionField innerField : fieldAsSectionField.getRows().get(rowNo)) {
						if (!TextUtils.isEmpty(innerField.getIdentifier())) {
							String printBody = print(innerField);
							if (printBody == null) {
								printBody = "";
							} else if (innerField.getType() == 2
									|| innerField.getType() == 16) {
								printBody = "{number}," + printBody;
							}
							currentString = currentString.replace("<"
									+ innerField.getIdentifier() + ">", printBody);
						}
					}
					// A row is printed only if at least one placeholder changed the template text;
					// otherwise the row produces no output.
					if (!currentString.equals(sectionString)) {
						BufferedReader reader = new BufferedReader(
								new StringReader(currentString));
						String line;
						while ((line = reader.readLine()) != null) {
							writePrintLine(line, stream);
						}
					}
				}
			}
		}
	}

	final void clearFieldValue(long fieldToCleat, long parentEnum) {
		for (FormField field : currentFields) {
			if (field instanceof SectionField) {
				SectionField fieldAsSectionField = (SectionField) field;
				// Only sections whose sectionSpecId equals parentEnum are touched; matching inner
				// fields are cleared in every row, and top-level fields are left alone.
				if (fieldAsSectionField.getSectionSpecId() != parentEnum) {
					continue;
				}
				if (fieldAsSectionField.getRows() != null
						&& fieldAsSectionField.getRows().keySet() != null
						&& fieldAsSectionField.getRows().keySet().size() > 0) {
					for (int index : fieldAsSectionField.getRows().keySet()) {
						List<SectionField> list = fieldAsSectionField.getRows()
								.get(index);
						if (list != null && list.size() > 0) {
							for (int j = 0; j < list.size(); j++) {
								SectionField innerField = list.get(j);
								if (innerField.getFieldId() == fieldToCleat) {
									innerField.setValue(null);
								}
							}
						}
					}
				}
			}
		}
	}

	private void checkMissingFilesAndFinish() {
		// drop attachment records whose local file is gone and was never uploaded
		for (FormField field : originalFields) {
			if (field instanceof SectionField) {
				SectionField fieldAsSectionField = (SectionField) field;
				for (int index : fieldAsSectionField.getRows().keySet()) {
					List<SectionField> list = fieldAsSectionField.getRows().get(
							index);
					for (SectionField innerField : list) {
						if (innerField.getType() == 12
								|| innerField.getType() == 13) {
							FieldValue attachmentField = (AttachmentField) innerField
									.getAttachment();
							if (attachmentField != null
									&& !TextUtils.isEmpty(attachmentField
											.getLocalPath())
									&& !new File(attachmentField.getLocalPath())
											.exists()
									&& (attachmentField.getMediaId() == null || attachmentField
											.getMediaId() == -1L)) {
								sectionAttachmentStore.deleteAttachment(
										innerField.getFieldId(),
										innerField.getLocalFormId(),
										index, false);
							}
						}
					}
				}
			} else {
				if (field.getType() == 12
						|| field.getType() == 13) {
					FieldValue attachmentField = field
							.getAttachment();
					if (attachmentField != null
							&& !TextUtils.isEmpty(attachmentField.getLocalPath())
							&& !new File(attachmentField.getLocalPath()).exists()
							&& (attachmentField.getMediaId() == null || attachmentField
									.getMediaId() == -1L)) {
						formAttachmentStore.deleteAttachment(field
								.getFieldId(), field.getLocalFormId(), false);
					}
				}
			}
		}
		// The activity finishes whether or not any attachment was removed.
		finish();
	}

	private void dismissDialog() {
		// Errors from dismiss are swallowed, and the reference is cleared only after a dismiss
		// that succeeds.
		try {
			if (yesNoOptions != null) {
				yesNoOptions.dismiss();
				yesNoOptions = null;
			}
		} catch (Exception e) {
			// do nothing.
		}
	}

	private EffortApplication.ValidationResult validateField(FormField field, boolean save, boolean validateSection) {
		return EffortApplication.ValidationResult.ValidWithData;
	}

	private String buildCommitUrl(long onlineFormId, int commitOrRollback) {
		Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
				.appendEncodedPath("service/onlineForm/commit/" + onlineFormId);
		AppUtils.appendCommonParams(getApplicationContext(), builder, true);
		builder.appendQueryParameter("empId", preferences.getString("employeeId"));
		builder.appendQueryParameter("commitOrRollback", "" + commitOrRollback);
		return builder.build().toString();
	}
}
