package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.db.FieldOptionsDb;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;

import java.util.List;

/**
 * A list field (type 5): a spinner over the field's options (those of its list when it has one),
 * as FieldOptionsDb keeps them. The value is the picked option's id, as FormFragment stores it.
 */
public class ListField extends SelectionField {

    public ListField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    private Long getOwnerId() {
        FieldSpec spec = field.getSpec(host);
        return spec.getListId() != null ? spec.getListId() : spec.getFieldSpecId();
    }

    @Override
    protected List<String> getOptions() {
        FieldSpec spec = field.getSpec(host);
        return FieldOptionsDb.getInstance(host.getApplicationContext()).getOptions(spec.getFieldSpecId(), spec.getListId());
    }

    /**
     * The name of the option the value names; null for no value. A value that is not an option
     * id makes Long.parseLong throw NumberFormatException.
     */
    @Override
    public String getDisplayValue() {
        if (field.isValueEmpty()) {
            return null;
        }
        return FieldOptionsDb.getInstance(host.getApplicationContext()).getOptionValue(Long.parseLong(field.getValue()));
    }

    @Override
    protected String lookupTerritoryName(String option) {
        Long optionId = FieldOptionsDb.getInstance(host.getApplicationContext()).getOptionId(getOwnerId(), option);
        return optionId == null ? null : String.valueOf(optionId);
    }
}
