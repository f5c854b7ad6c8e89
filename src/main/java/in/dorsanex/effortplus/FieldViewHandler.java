package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.model.FormField;

/**
 * Picks the controller of a field's input for the field's type: date (3), date and time (19),
 * hours (26), territory type (31), list (5), photo (12), signature (13), audio (22), video (27),
 * document (33), customer (7) and employee (15) have their own; every other type is edited as text.
 */
public class FieldViewHandler {

    private static final int TYPE_DATE = 3;
    private static final int TYPE_DATE_TIME = 19;
    private static final int TYPE_HOURS = 26;
    private static final int TYPE_TERRITORY_TYPE = 31;
    private static final int TYPE_LIST = 5;
    private static final int TYPE_CUSTOMER = 7;
    private static final int TYPE_PHOTO = 12;
    private static final int TYPE_SIGNATURE = 13;
    private static final int TYPE_EMPLOYEE = 15;
    private static final int TYPE_AUDIO = 22;
    private static final int TYPE_VIDEO = 27;
    private static final int TYPE_DOCUMENT = 33;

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
            case TYPE_LIST:
                return new ListField(context, host, field);
            case TYPE_PHOTO:
                return new PhotoField(context, host, field);
            case TYPE_SIGNATURE:
                return new SignatureField(context, host, field);
            case TYPE_AUDIO:
                return new AudioField(context, host, field);
            case TYPE_VIDEO:
                return new VideoField(context, host, field);
            case TYPE_DOCUMENT:
                return new DocumentField(context, host, field);
            case TYPE_CUSTOMER:
            case TYPE_EMPLOYEE:
                return new PickerField(context, host, field);
            default:
                return new TextFieldController(context, host, field);
        }
    }
}
