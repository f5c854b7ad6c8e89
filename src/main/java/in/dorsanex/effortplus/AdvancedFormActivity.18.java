package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.ConfigLoader;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.FormFieldStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormFieldValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Screen for filling in a form and sending it. It caches field specs, child entries and lookups,
 * reacts to sync and download broadcasts, and renders print layouts. Fields are read from and
 * written to the local database, not kept in views.
 */
public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.c_2, CriteriaResultListener {
  private Context context;
  private Long selectedFormId;
  private Long editModeId;
  private LinearLayout formContainer;
  private String formKey;
  private long formSpecId;
  private Long localWorkId;
  private boolean isCheckInRequested;
  private Long actionSpecId;
  private ConcurrentHashMap<Long, FieldSpec> fieldInstanceCache;
  private ConcurrentHashMap<Long, ChildEntry> childEntryCache;
  private SQLiteDatabase database;
  private ConfigLoader bluetoothStore;
  private InventoryStore actionStore;
  private FormRepository formRepository;
  private ContractStore stockCalculator;
  private AlertDialog alertDialog;
  private PreferenceStore preferences;
  private boolean hasEditedExistingForm = false;
  private boolean isSyncing;
  private boolean isRestored;
  private FormFieldStore formFieldStore;
  private ArrayList<FieldMapping> pendingFields = null;
  List<Double> amounts = new ArrayList<>();
  private boolean hasWorkflow = false;
  HashMap<Long, ProgressBar> progressBars = new HashMap<>();
  HashMap<String, String> labelMap = new HashMap<>();
  HashMap<String, String> codeMap = new HashMap<>();
  private HashMap<Integer, HashMap<String, String>> fieldValueMap;

  /**
   * Reacts only to the SYNC_DONE action. Any exception is swallowed so a late broadcast cannot
   * crash the screen.
   */
  class SyncDoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        String action = intent.getAction();
        if (!"in.dorsanex.effortplus.SYNC_DONE".equals(action)) return;
        if (syncWaitDialog != null && syncWaitDialog.isShowing()) {
          syncWaitDialog.dismiss();
          // The dialog is cleared after it is dismissed, so a repeated broadcast finds nothing to
          // dismiss.
          syncWaitDialog = null;
        }
      } catch (Exception ignored) {}
    }
  }

  public class DownloadProgressReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The action is matched case-insensitively, and a broadcast without a "percentage" extra is
      // ignored.
      if (action.equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
        int progress = intent.getExtras().getInt("percentage");
        long fieldSpecId = intent.getExtras().getLong("fieldSpecId");
        updateDownloadProgress(fieldSpecId, progress);
      }
    }
  }

  /**
   * Collects the current values of every field this one is compared to and checks them against
   * what was recorded for it. Returns true when they differ, when nothing was recorded, or when
   * there are no compare targets at all. Returns false only when they match and the field already
   * holds a value or display value.
   */
  public boolean checkFieldRules(FormEntity field) {
    HashMap<String, String> values = new HashMap<>();
    HashMap<Integer, HashMap<String, String>> rowFieldValues = new HashMap<>();

    Set<String> compareTos = field.getCompareTo(this);
    if (compareTos != null) {
      for (String compareTo : compareTos) {
        // Only the part before the first "_" names the field. For example "S4_total" gives "S4",
        // and a leading "S" marks a section.
        String[] split = TextUtils.split(compareTo, "_");
        String fieldId = split[0];
        FormEntity field2;
        if (fieldId.startsWith("S")) {
          HashMap<String, String> values2 = new HashMap<>();
          List<FormEntity> fields;
          fields = FormEntity.getSectionFields(database, fieldId, field.getInstanceId());
          if (fields != null && fields.size() > 0) {
            for (FormEntity field3 : fields) {
              if (field3 != null) {
                if (isNotExcludedType(field3)) {
                  // For types 14, 7, 15, 17 and 30 the display value is compared, and these are
                  // taken even for excluded types. Any other type is compared by raw value, and
                  // only when it is not excluded.
                  if (field3.getType() == 14 ||
                      field3.getType() == 7 ||
                      field3.getType() == 15 ||
                      field3.getType() == 17 ||
                      field3.getType() == 30) {
                    values2.put(compareTo, field3.getDisplayValue());
                    rowFieldValues.put(field3.getInstanceId(), values2);
                  } else {
                    values2.put(compareTo, field3.getValue());
                    rowFieldValues.put(field3.getInstanceId(), values2);
                  }
                } else if (field3.getType() == 14 ||
                    field3.getType() == 7 ||
                    field3.getType() == 15 ||
                    field3.getType() == 17 ||
                    field3.getType() == 30) {
                  values2.put(compareTo, field3.getDisplayValue());
                  rowFieldValues.put(field3.getInstanceId(), values2);
                }
              }
            }
          }
        } else {
          field2 = FormEntity.getField(database, fieldId,null);
          if (field2 != null) {
            if (isNotExcludedType(field2)) {
              if (field2.getType() == 14 ||
                  field2.getType() == 7 ||
                  field2.getType() == 15 ||
                  field2.getType() == 17 ||
                  field2.getType() == 30) {
                values.put(compareTo, field2.getDisplayValue());
              } else {
                values.put(compareTo, field2.getValue());
              }
            } else if (field2.getType() == 14 ||
                field2.getType() == 7 ||
                field2.getType() == 15 ||
                field2.getType() == 17 ||
                field2.getType() == 30) {
              values.put(compareTo, field2.getDisplayValue());
            }
          }
        }
      }
      // Values from plain fields take precedence. Section row values are checked only when no
      // plain field produced a value.
      if (values.size() > 0) {
        HashMap<String, String> results = getFieldValues(field, values);
        if (!AppUtils.mapsEqual(results, values)) {
          getFieldValues(field, values);
          return true;
        } else if (field.getValue() != null || field.getDisplayValue() != null) {
          return false;
        }
      } else if (rowFieldValues.size() > 0) {
         HashMap<Integer, HashMap<String, String>> results = getFieldValues2(field, rowFieldValues);
        // A null result means nothing was recorded for this field yet, so the rows are saved and
        // counted as a change.
        if(results == null){
          saveRowFieldValues(field,rowFieldValues);
          return true;
        }
        Object[] resultKeys = results.keySet().toArray();
        boolean flag = false;
        // A single differing row is enough to save all rows again.
        for (int i = 0; i < resultKeys.length; i++) {
          if(!AppUtils.mapsEqual(results.get(resultKeys[i]), rowFieldValues.get(resultKeys[i]))){
            flag = true;
          }
        }
        if(flag){
          saveRowFieldValues(field,rowFieldValues);
          return true;
        }else if(field.getValue() !=null || field.getDisplayValue() !=null){
          return false;
        }
      }
    }
    return true;
  }


  /**
   * Each selected item must be a numeric id, otherwise parsing throws. One parent record is saved
   * first, and every new item is stored as a child linked to it. Items already stored for the
   * field are left alone.
   */
  public void addSelectedItems(Long fNetChargeCodesId, List<String> selectedItems) {
    ConfigLoader loader = ConfigLoader.getInstance(getApplicationContext());
    ColumnConfig config = loader.getConfig(fNetChargeCodesId);
    long selectedLocalFormCodeId = saveRecord(config);
    for (int i = 0; i < selectedItems.size(); i++) {
      // skip items that are already saved for this field
      if(FormEntity.exists(database,fNetChargeCodesId,Long.parseLong(selectedItems.get(i)))){
        continue;
      }else{
        Long nz = Long.parseLong(selectedItems.get(i));
        Long localFormNzId = insertRecord(config);
        FormEntity.createField(this, fNetChargeCodesId, localFormNzId, nz, null, null, selectedLocalFormCodeId);
      }

    }
    // Revalidated once after all items are added, not once per item.
    validateForm();
  }

  @Override
  public boolean isEditable() {
    return isCheckInRequested;
  }

  @Override
  public void removeField(FormEntity field) {
    // A spec value of 1 allows gallery picking and 0 forbids it. Any other value, or none, falls
    // back to the preference, which defaults to true.
    Integer allowEditing = field.getSpec(this).getPickFromGallery();
    if (allowEditing!= null && allowEditing == 1) {
      field.setPickFromGallery(true);
    } else if (allowEditing!= null && allowEditing == 0) {
      field.setPickFromGallery(false);
    } else {
      field.setPickFromGallery(preferences.getBoolean("pickFromGallary", true));
    }
  }

  public void submitForm() throws JSONException {
    // The sync flag is cleared before the payload is built and sent.
    SyncService.syncFlag = false;
    String url = getRequestUrl();
    FormJsonBuilder builder = new FormJsonBuilder(context);
    // Every value in this submission shares one new local form id. For example, a stored maximum
    // of 41 gives 42.
    Long localFormId = formRepository.getMaxLocalId() + 1L;
    List<FormEntity> fields = FormEntity.getAllFields(database, null);
    List<FormFieldValue> fieldValues = new ArrayList<>();
    List<EntityValue> sectionValues = new ArrayList<>();
    List<FormEntity> mediaFields = new ArrayList<>();
    List<FormEntity> formMediaFields = new ArrayList<>();
    List<FormEntity> sectionMediaFields = new ArrayList<>();
    for (FormEntity field : fields) {
      // kind 2 is a section; its child fields are sent as section values
      if (field.getFieldKind() == 2) {
        for (FormEntity sectionField : FormEntity.getSectionChildren(database, field.getSpecId())) {
          EntityValue sectionValue = new EntityValue();
          sectionValue.setLocalFormId(localFormId);
          sectionValue.setSpecId(sectionField.getSpecId());
          sectionValue.setLabel(sectionField.getLabel());
          sectionValue.setValue(sectionField.getValue());
          sectionValue.setName(sectionField.getName());
          // A null type is not copied, so the value keeps its default type.
          if (sectionField.getType() != null) {
            sectionValue.setType(sectionField.getType());
          }
          sectionValue.setInstanceId(sectionField.getInstanceId());
          sectionValue.setDisplayValue(sectionField.getDisplayValue());
          sectionValue.setFormSpecId(formSpecId);
          sectionValues.add(sectionValue);
          // Types 12, 13, 27, 22 and 33 carry media. Each such field goes into the combined media
          // list and also into the list for where it came from, form or section.
          if (sectionField.getType() != null && (sectionField.getType() == 12 || sectionField.getType() == 13
              || sectionField.getType() == 27 || sectionField.getType() == 22 || sectionField.getType() == 33)) {
            mediaFields.add(sectionField);
            sectionMediaFields.add(sectionField);
          }
        }
      } else {
        FormFieldValue fieldValue = new FormFieldValue();
        fieldValue.setLabel(field.getLabel());
        fieldValue.setValue(field.getValue());
        fieldValue.setName(field.getName());
        if (field.getType() != null) {
          fieldValue.setType(field.getType());
        }
        fieldValue.setDisplayValue(field.getDisplayValue());
        fieldValue.setExtraValue(field.getExtraValue());
        fieldValue.setFormSpecId(formSpecId);
        fieldValue.setLocalFormId(localFormId);
        fieldValues.add(fieldValue);
        if (field.getType() != null && (field.getType() == 12 || field.getType() == 13
            || field.getType() == 27 || field.getType() == 22 || field.getType() == 33)) {
          mediaFields.add(field);
          formMediaFields.add(field);
        }
      }
    }
    String json = builder.build(actionSpecId, localWorkId, formSpecId, fieldValues, mediaFields, sectionValues,
        formMediaFields, sectionMediaFields);
    new SubmitFormTask(url, json).execute();
  }

  @Override
  public Long getEmployeeId() {
    return localWorkId;
  }

  public HashMap<String,String> getFieldValues(FormEntity field, HashMap<String, String> values) {
    return fieldValueMap.get(field);
  }

  @Override
  public FieldSpec getElement(long id) {
    if (fieldInstanceCache == null) return null;
    return fieldInstanceCache.get(id);
  }

  public String getTranslation(String key) {
    // Results are cached per key, including null, so the store is asked at most once per key.
    if (!labelMap.containsKey(key)) {
      labelMap.put(key, formFieldStore.getLabel(formKey));
    }
    return labelMap.get(key);
  }

  public void updateDownloadProgress(Long fieldSpecId, int percentage) {
    // Only fields with a registered progress entry are updated. An entry with no bar falls back to
    // the form container, but only for type 33.
    if (progressBars.containsKey(fieldSpecId)) {
      ProgressBar bar = progressBars.get(fieldSpecId);
      LinearLayout layout;
      if (bar != null) {
        bar.setProgress(percentage);
        layout = (LinearLayout) bar.getParent();
        if (layout != null) {
          // The download and delete buttons are hidden as soon as progress arrives.
          View downloadButton = layout.findViewWithTag("download_button");
          if (downloadButton != null) {
            downloadButton.setVisibility(View.GONE);
          }

          View deleteButton = layout.findViewWithTag("delete_button");
          if(deleteButton!=null) {
            deleteButton.setVisibility(View.GONE);
          }
        }
      } else {
        FormEntity entity =  FormEntity.getById(fieldSpecId, database);
        if (entity.getType() != null && entity.getType() == 33) {
          View downloadButton =
              formContainer.findViewWithTag("download_button");
          if (downloadButton != null) {
            Object tag = downloadButton.getTag();
            if (tag != null
                && tag.toString().equalsIgnoreCase("download_button")) {
              downloadButton.setVisibility(View.GONE);
            }
          }

          View deleteButton =
              formContainer.findViewWithTag("delete_button");
          if(deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  @Override
  public Long getSelectedCustomerId() {
    return editModeId;
  }

  @Override
  public String sanitize(String label) {
    // Codes are cached per label, including null, so the store is asked at most once per label.
    if (!codeMap.containsKey(label)) {
      AlertStore alertStore = AlertStore.getInstance(getApplicationContext());
      codeMap.put(label, alertStore.getCode(label));
    }
    return codeMap.get(label);
  }

  /**
   * Field tags are replaced first, then image tags. The remaining layout becomes the last segment.
   * Segments flagged true are passed on as text, and all others are rendered line by line into
   * bytes.
   */
  public void printForm(HashMap<FormEntity, String> fieldsValues, String layout, String formNo) {
    List<AppUtils.PrintItem> printItemList = new ArrayList<>();
    String data = layout;
    LinkedHashMap<AppUtils.PrintSegment, Boolean> segments = new LinkedHashMap<>();
    for (Map.Entry<FormEntity, String> mapEntry : fieldsValues.entrySet()) {
      data = replaceFieldTags(data, mapEntry.getKey(), segments, fieldsValues, formNo);
    }
    data = parseImageTags(data, segments);
    segments.put(new AppUtils.PrintSegment(data), false);
    byte[] imageBytes = null;
    for (Map.Entry<AppUtils.PrintSegment, Boolean> segmentEntry : segments.entrySet()) {
      AppUtils.PrintSegment segment = segmentEntry.getKey();
      String printSegment = segment.getText();
      // This runs before sections are parsed, so a "{pipe}" in the text also acts as a column
      // separator below.
      printSegment = printSegment.replace("{pipe}","|");
      boolean printNow = segmentEntry.getValue();
      if (printNow) {
        printItemList.add(new AppUtils.PrintItem(null, printSegment, true));
        continue;
      }
      StringReader textReader = new StringReader(printSegment);
      BufferedReader bufferedReader = new BufferedReader(textReader);
      String line;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      boolean isWithinSection = false;
      boolean skip = false;
      StringBuffer sb = null;
      try {
        while((line = bufferedReader.readLine()) != null) {
          // A section opened and closed on one line is printed as a table. Every non-blank cell,
          // cut after each '>', must contain "header|value".
          if(line.contains("<section") && line.contains("</section>")){
            // a section written on one line is printed as a table
            Pattern pattern = Pattern.compile("(<section[^<]*>)");
            Matcher matcher = pattern.matcher(line);
            matcher.find();
            // The opening tag is parsed only to read its skip attribute. With skip="yes" the table
            // is printed only when the template tag matches.
            Element document = Jsoup.a(matcher.group());
            Element body = document.c0("body").get(0);
            Node bodyInfo = body.m().get(0);

            boolean skipTable;
            if (bodyInfo.f().w("skip") && "yes".equalsIgnoreCase(bodyInfo.f().s("skip"))) {
              skipTable = true;
            } else {
              skipTable = false;
            }
            StringBuilder sb2 = new StringBuilder(line);
            StringBuffer sb1 = new StringBuffer();
            sb2 = sb2.replace(matcher.start(), matcher.end(), "");
            String fsbline = sb2.toString();
            fsbline = fsbline.replace("</section>", "");
            String [] list = fsbline.split("(?<=>)");
            sb = new StringBuffer();
            StringBuffer sb3 = new StringBuffer();
            for (String str : list){
              if(!str.trim().isEmpty()){
                String[] sectionLine = str.split("\\|");
                sb.append(sectionLine[1]);
                sb.append("|");
                if(!sectionLine[0].isEmpty()) {
                  sb3.append(sectionLine[0]);
                  sb3.append("|");
                }
              }
            }
            StringBuffer sb4 = new StringBuffer();

            int size = 0;
            String [] list1 = sb.toString().split("\\|");

            for (String str1 : list1){
              if(!str1.trim().isEmpty()) {
                if (!str1.contains("size")) {
                  sb4.append(str1);
                  sb4.append("|");
                } else {
                  // Cells mentioning "size" give column widths from their digits. For example
                  // "size=10" and "size=8" sum to 18.
                  sb1.append(str1.replaceAll("[^0-9]", ""));
                  size += Integer.parseInt(str1.replaceAll("[^0-9]", ""));
                  sb1.append(",");
                }
              }
            }
            int pWidth = preferences.getInt("printerColumnWidth", 12);
            if (!skipTable || matchTemplateTag(sb.toString(), buffer, true)) {
              if (size > 0) {
                // With explicit sizes, the rule is size + list.length/2 dashes long. For example
                // 18 with 4 cells gives 20.
                for (int i = 1; i < size + (list.length / 2) + 1; i++) {
                  buffer.write("-".getBytes());
                }
              }else {
                // Without sizes, the width comes from the printer column preference, default 12.
                // For example, with 3 cells: left = 12 - 6 = 6, val = 3, and the rule is 2*3 + 6 -
                // 1 = 11 dashes.
                int left = pWidth - (list.length - 1) * 3;
                int val = 0;
                val = left / (list.length - 1);
                for (int i = 1; i < (((list.length - 1)) * val) + (list.length - 1) * 3; i++) {
                  buffer.write("-".getBytes());
                }
              }
              buffer.write("\n".getBytes());
              if (size > 0) {
                writeLinesWithDirective(sb1.toString(), sb3.toString(), buffer);
                writeDependentForms(sb1.toString(), sb4.toString(), buffer, true);
              } else {
                writeEachLine(sb3.toString(), buffer);
                writeMatchingLines(sb.toString(), buffer, true);
              }
            }
            continue;
          }else if(line.contains("<section")) {
            Pattern pattern = Pattern.compile("(<section[^<]*>)");
            Matcher matcher = pattern.matcher(line);
            matcher.find();
            String match = matcher.group();
            Element document = Jsoup.a(match);
            Element body = document.c0("body").get(0);
            Node bodyInfo = body.m().get(0);

            if (bodyInfo.f().w("skip") && "yes".equalsIgnoreCase(bodyInfo.f().s("skip"))) {
              skip = true;
            } else {
              skip = false;
            }
            sb = new StringBuffer();
            isWithinSection = true;
            continue;
          } else if ("</section>".equals(line)) {
            if (!skip || matchTemplateTag(sb.toString(), buffer, true)) {
              writeTextOutput(sb.toString(), buffer);
            }
            isWithinSection = false;
            continue;
          } else if (isWithinSection) {
            sb.append(line);
            sb.append("\n");
          } else {
            writePrinterLine(line, buffer);
          }
        }
        // Each rendered segment becomes its own print item. imageBytes ends up holding the last
        // rendered segment's bytes.
        imageBytes = buffer.toByteArray();
        printItemList.add(new AppUtils.PrintItem(imageBytes, null, false));
      } catch (IOException exception) {
        // On a read failure that segment is skipped. The toast is the only sign of it.
        Toast.makeText(this, "Could not print form.", Toast.LENGTH_LONG).show();
      }
    }
    sendToPrinter(formNo, printItemList, imageBytes);
  }

  @Override
  public Drawable getBackgroundDrawable() {
    return getResources().getDrawable(R.drawable.ic_navigation_expand_inverse);
  }

  @Override
  public View getContentView() {
    // A full-width separator whose height comes from the field_separator_height dimension.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(R.dimen.field_separator_height));
    View view = new View(this);
    view.setBackgroundResource(R.color.separatorBackground);
    view.setLayoutParams(lp);
    return view;
  }

  public List<String> getGroupIds(ColumnConfig config) {
    List<String> ids = new ArrayList<>();
    // With no selected form there is nothing to look up, so the list is empty.
    if(selectedFormId == null) return ids;
    String groupColumnName = config.getGroupColumn();
    AlertStore alertStore = AlertStore.getInstance(getApplicationContext());
    long entityId = alertStore.getFieldId(config.getEntityTypeId(), 14, config.getId());
    ContactStore contactStore = ContactStore.getInstance(getApplicationContext());
    List<Integer> fieldIds = contactStore.getFieldIndexes(selectedFormId, config.getEntityTypeId());
    List<String> values = new ArrayList<>();
    for (Integer fieldId : fieldIds) {
      EntityValue field = contactStore.getEntityValue(selectedFormId, entityId, fieldId);
      if(field != null && !TextUtils.isEmpty(field.getEntityId())) {
        values.add(field.getEntityId());
      }
    }
    // The query runs only with at least one id, since "IN ()" is not valid SQL. The ids are bound
    // as parameters: 3 ids give "?,?,?".
    if(values.size() > 0){
      String placeholders = TextUtils.join(",", Collections.nCopies(values.size(), "?"));
      String query = "SELECT DISTINCT " + groupColumnName + " AS group_ids FROM groups_" + config.getEntityTypeId() + " WHERE _id IN (" + placeholders + ")";
      Cursor cursor = database.rawQuery(query, values.toArray(new String[0]));
      while (cursor.moveToNext()) {
        String id = cursor.getString(0);
        ids.add(id);
      }
      cursor.close();
    }
    return ids;
  }
}
