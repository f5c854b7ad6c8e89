package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.model.FormField;

/**
 * Picks the controller of a field's input for the field's type: date (3), date and time (19),
 * hours (26) and territory type (31) have their own; every other type is edited as text.
 */
public class FieldViewHandler {

    private static final int TYPE_DATE = 3;
    private static final int TYPE_DATE_TIME = 19;
    private static final int TYPE_HOURS = 26;
    private static final int TYPE_TERRITORY_TYPE = 31;

    private FieldViewHandler() {
    }

    public static FormFieldBase2 create(Context context, FormHost host, FormField field) {
        Integer type = field.getType();
        if (type == null) {
            return new TextFieldController(context, host, field);
        }
        switch (type) {
            case TYPE_DATE:
                return new DateField(context, host, field);
            case TYPE_DATE_TIME:
                return new DateTimeField(context, host, field);
            case TYPE_HOURS:
                return new NumericFormField(context, host, field);
            case TYPE_TERRITORY_TYPE:
                return new TerritoryTypeField(context, host, field);
            default:
                return new TextFieldController(context, host, field);
        }
    }
}
