package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;

import java.io.File;

/**
 * A document field (type 33): the button opens a chooser of ACTION_GET_CONTENT for the office,
 * text, PDF and archive types FormFragment.pickDocument offers; the picked content is copied into
 * the app's files as "doc-&lt;id&gt;.&lt;subtype&gt;", as FormFragment keeps it, with its MIME type.
 */
public class DocumentField extends PhotoField {

    public DocumentField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    @Override
    protected String getPrompt() {
        return "Pick document";
    }

    /** AdvancedFormActivity reads a type 33 button's tag (its download button's is "download_button"). */
    @Override
    public View createView() {
        View view = super.createView();
        view.setTag("pick_button");
        return view;
    }

    @Override
    public void onFieldClick(View view) {
        AppUtils.prepareStorage(context.getApplicationContext());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, FormFragment.DOCUMENT_MIME_TYPES);
        ((Activity) context).startActivityForResult(Intent.createChooser(intent, "Pick document from"), field.getViewId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        String mimeType = uri == null ? null : context.getContentResolver().getType(uri);
        if (mimeType == null) {
            return;
        }
        String path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/doc-"
                + AppUtils.generateFileId() + "." + mimeType.split("/")[1];
        File file = new File(path);
        if (!AppUtils.copyUriToFile(context, uri, path) || file.length() == 0) {
            return;
        }
        FieldValue value = field.getAttachment() != null ? field.getAttachment() : new FieldValue();
        value.setDirty(true);
        value.setMimeType(mimeType);
        value.setLocalPath(path);
        value.setFileSize(file.length());
        field.setAttachment(value);
        setValue(file.getName());
        field.save(host.getDatabase());
    }
}
