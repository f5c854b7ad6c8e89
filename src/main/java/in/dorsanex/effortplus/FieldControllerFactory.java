package in.dorsanex.effortplus;

import android.content.Context;
import android.widget.LinearLayout;

import in.dorsanex.effortplus.model.FormField;

/**
 * Makes the controller of a field's row. Every field type shares one row controller,
 * FormFieldHelper; the type-specific input inside the row comes from FieldViewHandler.
 */
public class FieldControllerFactory {

    private FieldControllerFactory() {
    }

    /**
     * The container is the layout that holds, or will hold, the field's row.
     */
    public static FormFieldBase create(Context context, FormHost host, LinearLayout container, FormField field) {
        return new FormFieldHelper(context, host, container, field);
    }
}
