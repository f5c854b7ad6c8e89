package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.CustomerCriteria;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField;
import java.util.ArrayList;
import java.util.List;

public class FormFragment extends Fragment
    implements View.OnFocusChangeListener,
    JobActions, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
    ActivityCompat.OnRequestPermissionsResultCallback {

  private DbHelper dataStore2;
  private long formId;
  private EntityLookup categoryStore;
  Context context;
  LinearLayout.LayoutParams rowLayoutParams;
  LinearLayout.LayoutParams itemLayoutParams;
  FormField selectedItem;
  enum RefreshSource {FromOnActivityResult, FromSectionAdd,
    FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll}


  /**
   * Builds the list of picked entities, each with an " X " remover, plus a button that opens the
   * multi-select entity picker.
   */
  void buildEntityPicker(FormField y2, LinearLayout
      rowContainer, int parentFilterType, int activatePickMode) {
    LinearLayout labelContainer = new LinearLayout(context);
    labelContainer.setOrientation(LinearLayout.VERTICAL);

    Button b = new Button(context);
    int sdk = Build.VERSION.SDK_INT;
    // setAllCaps needs API 14 or later.
    if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      b.setAllCaps(true);
    }

    // Resource 0 clears the button background.
    b.setBackgroundResource(0);
    String idLabelMappingList = y2.getSelectedIds();

    // Selected ids are kept as a bracketed, comma-separated list; for example "[12, 7]" becomes
    // the tokens "12" and " 7", each trimmed before use.
    if(!TextUtils.isEmpty(idLabelMappingList)) {
      idLabelMappingList = idLabelMappingList.replace("[", "");
      idLabelMappingList = idLabelMappingList.replace("]", "");
      idLabelMappingList = idLabelMappingList.trim();
      String[] idLabelMappingListTokens = idLabelMappingList.split(",");
      if (idLabelMappingListTokens != null && idLabelMappingListTokens.length > 0) {
        for (int i = 0; i < idLabelMappingListTokens.length; i++) {
          // A literal "null" token produces no row.
          if(idLabelMappingListTokens[i].equals("null")) {
            continue;
          }
          idLabelMappingListTokens[i] = idLabelMappingListTokens[i].trim();
          LinearLayout innerLayout = new LinearLayout(context);
          innerLayout.setOrientation(LinearLayout.HORIZONTAL);
          LinearLayout.LayoutParams innerLayoutParms = new LinearLayout.LayoutParams(0,
              LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
          innerLayoutParms.setMargins(0, 0, 0, 0);
          TextView tv = new TextView(context);
          tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
          tv.setPadding(0, 10, 0, 5);
          // parseLong throws NumberFormatException on any token that is not numeric.
          String displayVal = categoryStore.getEntityName(Long.parseLong(idLabelMappingListTokens[i]));
          tv.setText(displayVal);
          innerLayout.addView(tv, innerLayoutParms);
          innerLayoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
          innerLayoutParms.setMargins(6, 0, 0, 0);
          tv = new TextView(context);
          tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
          tv.setPadding(0, 10, 0, 5);
          tv.setText(" X ");
          tv.setTag(R.id.delete_list_item, idLabelMappingListTokens[i]);
          tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String value = (String)v.getTag(R.id.delete_list_item);
              // The list is read again at click time, so any removals made since the rows were
              // built are honoured.
              String idLabellMappingList = y2.getSelectedIds();
              if(!TextUtils.isEmpty(idLabellMappingList) && !TextUtils.isEmpty(value)) {
                String[] idLabellMappingListTokens = idLabellMappingList.split(",");
                y2.setSelectedIds(AppUtils.removeFromList(idLabellMappingListTokens, value));
              }
              // selectedItem is set before reloadForm so the reload can tell which field changed.
              selectedItem = y2;
              reloadForm(RefreshSource.FromNormal);
            }

          });
          innerLayout.addView(tv, innerLayoutParms);
          labelContainer.addView(innerLayout, itemLayoutParams);
          AppUtils.decorateListLayout(context, labelContainer);
        }
        // The grey background is applied only when there are ids to list.
        labelContainer.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
      }
    }
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedItem = y2;
        String[] idLabelMappingListTokens = null;
        // With nothing selected yet, the parent ids seed the picker. Each is mapped to its entity
        // id where resolveEntityId finds one, and kept unchanged otherwise.
        if (TextUtils.isEmpty(y2.getSelectedIds())) {
          if (!TextUtils.isEmpty(y2.getParentIds())) {
            String parentIds = y2.getParentIds();
            if(!TextUtils.isEmpty(parentIds)) {
              parentIds.replace(" ", "");
              idLabelMappingListTokens = parentIds.split(",");
              // map each parent id to its entity id where one is known
              for (int i = 0; i < idLabelMappingListTokens.length; i++) {
                idLabelMappingListTokens[i] = idLabelMappingListTokens[i].trim();
                Long excludedId = categoryStore.resolveEntityId(Long.parseLong(idLabelMappingListTokens[i]));
                if (excludedId != null) {
                  idLabelMappingListTokens[i] = "" + excludedId;
                }
              }
            }
          }
        }
        else {
          String selectedIds = y2.getSelectedIds();
          if (!TextUtils.isEmpty(selectedIds)) {
            // Spaces are stripped before splitting, so "4, 9" yields {"4","9"}.
            idLabelMappingListTokens = selectedIds.replaceAll(" ","").split(",");
          }
        }

        // Starts as an empty list so the extra is always present, even when no parent filter
        // applies.
        List<CustomerCriteria> customerFilterList = new ArrayList<CustomerCriteria>();
        if (parentFilterType == 1) {
          customerFilterList = resolveDisplayValues(y2, 1);
        }

        Intent i = new Intent(context, EntitiesForMultiListActivity.class);
        i.setAction("pick");
        i.putExtra("ids", idLabelMappingListTokens);
        i.putExtra("filteringCriterias", (ArrayList<CustomerCriteria>) customerFilterList);
        // The entity type id is stored as text and must parse as a long.
        i.putExtra("_id", Long.parseLong(y2.getEntityTypeId()));
        // Request code 9 marks an entity pick. The form picker uses 31.
        startActivityForResult(i, 9);
      }
    });

    rowContainer.addView(labelContainer, rowLayoutParams);
    rowContainer.addView(b, rowLayoutParams);

    // The field keeps both views so later refreshes can update them.
    y2.setValueLayout(labelContainer);
    y2.setPickButton(b);

    b.setText("Click to pick " + y2.getLabel());
  }

  public void openFormPicker(FormField y2, Long filterDebugId) {
    ArrayList<FilterCriteria> filteringCriterias = resolveLookupValues(y2, 1, null);
    Intent intent = FormsActivity.newIntent(
        context, filterDebugId, FormsActivity.LaunchMode.PICK, formId,
        null, null,
        filteringCriterias);
    startActivityForResult(intent, 31);
  }



}
