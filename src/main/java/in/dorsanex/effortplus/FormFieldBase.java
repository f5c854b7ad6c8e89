package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import in.dorsanex.effortplus.model.FormField;

/**
 * Controller of one field's row in a form: the row holds the field's label and its input, which
 * the FormFieldBase2 controller that FieldViewHandler picks for the field's type builds. This
 * class adds the row to its parent layout, shows or hides it, reads the input back into the
 * field, and runs the subclass's validation and saving. The row is found again by the field's
 * view id, so a new controller can be made for a field at any time.
 */
public abstract class FormFieldBase {

    protected final Context context;
    protected final FormHost host;
    protected final LinearLayout parentView;
    protected final FormField field;

    protected FormFieldBase(Context context, FormHost host, LinearLayout parentView, FormField field) {
        this.context = context;
        this.host = host;
        this.parentView = parentView;
        this.field = field;
    }

    /**
     * Builds the field's row. The returned view, or a view inside it, carries the field's view id.
     * May return null when the field shows nothing.
     */
    public abstract View buildView();

    /**
     * Checks the field's value, records the error on the field and reports it as the state asks.
     */
    protected abstract boolean validate(ValidationState state);

    /**
     * Brings the row's visibility in line with the field and refreshes the input when visible.
     */
    protected abstract void updateVisibility();

    /**
     * Re-applies the input's value and style, then the row's visibility (a user-driven refresh).
     */
    protected abstract void refreshVisibility();

    protected abstract void saveField(DbSession session, long actionId, Integer changeSetId);

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onFieldClick(View view) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The field's row on screen, or null while it has not been built.
     */
    public View getRootView() {
        if (parentView == null) {
            return null;
        }
        return parentView.findViewById(field.getViewId());
    }

    public boolean isHidden() {
        return !field.isVisible(host);
    }

    /**
     * Builds the row and adds it to the parent the first time; then makes it visible, unless
     * building it found the field hidden (its rules are checked as its input is made).
     */
    public void show() {
        View rootView = getRootView();
        if (rootView == null) {
            View row = buildView();
            if (row == null || parentView == null) {
                return;
            }
            parentView.addView(row);
            rootView = getRootView();
        }
        if (rootView != null) {
            rootView.setVisibility(isHidden() ? View.GONE : View.VISIBLE);
        }
    }

    public void hide() {
        View rootView = getRootView();
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        refreshVisibility();
    }

    /**
     * True when the view is the field's row or lies inside it.
     */
    public boolean ownsView(View view) {
        View rootView = getRootView();
        if (rootView == null || view == null) {
            return false;
        }
        View current = view;
        while (current != null) {
            if (current == rootView) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Reads what the input shows into the field and stores the field.
     */
    public void updateFromView() {
        View rootView = getRootView();
        if (rootView == null) {
            return;
        }
        FieldViewHandler.create(context, host, field).refreshView(rootView.findViewWithTag("input"));
        field.save(host.getDatabase());
    }

    public void handleClick(View view) {
        onFieldClick(view);
    }

    /**
     * Validates the field as the state asks and refreshes its row to show the outcome.
     */
    public void apply(ValidationState state) {
        validate(state);
        refreshVisibility();
    }

    public void save(DbSession session, long actionId, Integer changeSetId) {
        saveField(session, actionId, changeSetId);
    }
}
