package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * Renders a form record as read-only views inside a LinearLayout, choosing the widgets by the
 * numeric field type.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private EntityLookup categoryStore;
    in.dorsanex.effortplus.y3.CustomerRepository apiStore;
    private AttachmentStore6 attachmentStore3;
    LinearLayout.LayoutParams itemLayoutParams;
    int columnCounter = 0;
    Context context;
    Context appContext;
    private long createdTime;

    private boolean hasPendingSubmission;

    /**
     * Attachment values whose download was requested from this screen, keyed by FieldValue id.
     */
    private HashMap<Long, FieldValue> pendingDownloads = new HashMap<>();
    private boolean dirty;
    private boolean captureRequested;
    private String overrideText = "";

    boolean allowEdit;
    @Override
    public void commitRecord(final Long formId, final Long recordId, final boolean allowViewData, final boolean allowAddData, final boolean allowEdit, final long createdTime, final Long loggedinUserId, final long jobId) {
        this.createdTime = jobId;
        loadFormData(formId, recordId, allowViewData, allowAddData, allowEdit, createdTime, loggedinUserId);
    }

    /**
     * Adds the label and value views for one field to linearLayout. context and itemLayoutParams
     * must already be set. Type 30 needs apiStore and type 17 needs categoryStore. Unlisted types
     * fall to the default branch.
     */
    public void addFormField(final FormField formField, LinearLayout linearLayout, final FieldValue fieldValue, final String value) {
        TextView labelView = null;
        // Only section headers (type 29) get no label, and their case never reads labelView. Every
        // other case gets a label, so bindWorkLink always receives one.
        if (formField.getType() != 29) {
            labelView = createLabelView(context, formField, linearLayout, false);
        }
        // The default branch is listed first but still runs only for types that match no case. The
        // break at its end keeps it from falling into case 28.
        switch (formField.getType()) {
            default:
                TextView valueView = new TextView(context);
                // This two-argument setTextAppearance is the older overload that takes a Context.
                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                final String color = formField.getColor();
                formField.setValueView(valueView);
                View attri = formField.getAttributeView();
                if (color != null) {
                    // The colour is stored without a leading '#', for example "FF0000" becomes
                    // "#FF0000". Color.parseColor throws IllegalArgumentException on a malformed
                    // value. When a colour is set, getAttributeView must return a view.
                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                    attri.setBackgroundColor(Color.parseColor("#" + color));
                }
                bindWorkLink(this.context, formField, labelView, valueView);
                // Type 19 holds a date string. It is parsed with DateUtils2 and shown in the app's
                // date format.
                if (formField.getType() == 19) {
                    if (TextUtils.isEmpty(value)) {
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    } else {
                        Date date = DateUtils2.parseDate(value);
                        valueView.setText(AppUtils.getDateFormat(context.getApplicationContext()).format(date));
                    }
                } else {
                    // An empty or null value shows a gray "No Data" at 16sp.
                    if (TextUtils.isEmpty(value)) {
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    } else {
                        valueView.setText(value);
                    }
                }

                if (color != null){
                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                    attri.setBackgroundColor(Color.parseColor("#" + color));
                }
                // setTextIsSelectable exists only from API 11.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    valueView.setTextIsSelectable(true);
                }
                linearLayout.addView(valueView, itemLayoutParams);
                break;

            case 28:
                TextView valueView3 = new TextView(context);
                valueView3.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView3.setTextColor(context.getResources().getColor(R.color.form_view_label_color));
                valueView3.setText(value);
                linearLayout.addView(valueView3, itemLayoutParams);
                break;

            case 29:
                TextView valueView1 = new TextView(context);
                valueView1.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView1.setTextColor(Color.BLACK);
                valueView1.setTypeface(Typeface.DEFAULT_BOLD);
                // The host context must be a BaseActivity here, or the cast throws
                // ClassCastException.
                valueView1.setBackgroundColor(((BaseActivity)context).getPrimaryColor());
                // The header shows the field label itself in place of a value.
                valueView1.setText(formField.getLabel());
                // Headers use weighted layout params rather than itemLayoutParams.
                linearLayout.addView(valueView1, createWeightedLayoutParams());

                break;

            case 30:
                String jobids = formField.getSelectedIds();
                if(!TextUtils.isEmpty(jobids)) {
                    // Ids are comma separated and trimmed, so "12, 15" gives 12 and 15.
                    // String.split drops trailing empty entries, so "12," gives only 12. An inner
                    // empty entry such as "12,,15" makes Long.parseLong throw
                    // NumberFormatException.
                    String[] strIds = jobids.split(",");
                    String[] linkedJobs = new String[strIds.length];
                    for(int i = 0; i < strIds.length; i++) {
                        strIds[i] = strIds[i].trim();
                        linkedJobs[i] = apiStore.getName(Long.parseLong(strIds[i]));
                        valueView = new TextView(context);
                        valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                        // This uses the fragment's own resources, which needs the fragment to be
                        // attached.
                        valueView.setTextColor(getResources().getColor(R.color.form_view_value_color));
                        valueView.setText(linkedJobs[i]);
                        // The trimmed id string is kept as the view tag.
                        valueView.setTag(strIds[i]);
                        String color1 = formField.getColor();
                        // This runs on every pass, so the field ends up holding the view of the
                        // last id.
                        formField.setValueView(valueView);
                        View attri1 = formField.getAttributeView();
                        if (color1 != null) {
                            valueView.setBackgroundColor(Color.parseColor("#" + color1));
                            attri1.setBackgroundColor(Color.parseColor("#" + color1));
                        }
                        bindWorkLink(this.context, formField, labelView, valueView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            valueView.setTextIsSelectable(true);
                        }
                        linearLayout.addView(valueView, itemLayoutParams);
                    }

                } else {
                    valueView = new TextView(context);
                    valueView.setText("No Data");
                    valueView.setTextSize(16);
                    linearLayout.addView(valueView,itemLayoutParams);
                }
                break;
            case 17:
                String ids = formField.getSelectedIds();
                LinearLayout linearLayout1 = new LinearLayout(context);
                // Category names are stacked in their own vertical container so they sit together
                // under one label.
                linearLayout1.setOrientation(LinearLayout.VERTICAL);
                if(!TextUtils.isEmpty(ids)) {
                    String[] strIds = ids.split(",");
                    String[] categories = new String[strIds.length];
                    for(int i = 0; i < strIds.length; i++) {
                        strIds[i] = strIds[i].trim();
                        categories[i] = categoryStore.getName(Long.parseLong(strIds[i]));
                        valueView = new TextView(context);
                        valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                        valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                        valueView.setText(categories[i]);
                        valueView.setTag(strIds[i]);
                        String color1 = formField.getColor();
                        // Each pass overwrites the value view. After the loop the wrapping layout
                        // replaces it.
                        formField.setValueView(valueView);
                        View attri1 = formField.getAttributeView();
                        if (color1 != null) {
                            valueView.setBackgroundColor(Color.parseColor("#" + color1));
                            attri1.setBackgroundColor(Color.parseColor("#" + color1));
                        }
                        bindWorkLink(this.context, formField, labelView, valueView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            valueView.setTextIsSelectable(true);
                        }
                        linearLayout1.addView(valueView, itemLayoutParams);
                    }
                    linearLayout.addView(linearLayout1,itemLayoutParams);
                    // For categories the value view is the vertical container holding one row per
                    // id, not a single TextView.
                    formField.setValueView(linearLayout1);
                } else {
                    valueView = new TextView(context);
                    valueView.setText("No Data");
                    valueView.setTextSize(16);
                    linearLayout.addView(valueView,itemLayoutParams);
                }

                break;

            case 15:
                TextView valueView4 = new TextView(context);
                valueView4.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView4.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                String color2 = formField.getColor();
                formField.setValueView(valueView4);
                View attri2 = formField.getAttributeView();
                if (color2 != null) {
                    valueView4.setBackgroundColor(Color.parseColor("#" + color2));
                    attri2.setBackgroundColor(Color.parseColor("#" + color2));
                }
                // The override text replaces the value only when a submission is pending, the
                // field has a linked value and the override is non-empty. In that case no work
                // link is bound.
                if (hasPendingSubmission && formField.getLinkedValue() != null && !TextUtils.isEmpty(overrideText)) {
                    valueView4.setText(overrideText);
                } else {
                    bindWorkLink(this.context, formField, labelView, valueView4);
                    // A null value leaves the view empty rather than showing "No Data".
                    valueView4.setText(value);
                }
                linearLayout.addView(valueView4, itemLayoutParams);
                break;

            case 12:
            case 13:
                // The attachment types (12, 13, 22, 27, 33) require a non-null fieldValue. No
                // other case touches it.
                if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(AppUtils.decodeThumbnail(fieldValue.getLocalPath(), context));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.logEvent("actionClick", "viewImage", "From form fragment",
                                    ImageViewLauncher.class.getSimpleName());
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            File file = new File(fieldValue.getLocalPath());
                            Uri fileUri;
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                fileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            } else {
                                fileUri = Uri.fromFile(file);
                            }
                            intent.setDataAndType(fileUri, fieldValue.getMimeType());
                            startActivity(intent);
                        }
                    });
                    linearLayout.addView(imageView,itemLayoutParams);
                }
                // The download button is added only when the action text differs from "Tap to
                // view" and a remote URL exists. The comparison is an exact string match.
                String text = fieldValue.getActionText(context);
                if(!"Tap to view".equals(text) && fieldValue.getRemoteUrl() != null) {
                    Button button = new Button(context);
                    // setAllCaps exists only from API 14.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    // Clearing the background resource removes the default button frame. A field
                    // colour set below then replaces it.
                    button.setBackgroundResource(0);
                    button.setText(text);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checked again at click time because the value may have changed since
                            // the button was built.
                            if(fieldValue.getRemoteUrl() != null) {
                                // Each tap clears the transfer state and flips the download
                                // request. A null flag becomes true and any set flag is inverted,
                                // so a second tap withdraws the request. The changed value is
                                // written to attachmentStore3 before startFileTransfer is called.
                                fieldValue.setTransferState(null);
                                AppUtils.startTransferService(context.getApplicationContext());
                                if(fieldValue.isDownloadRequested() == null) {
                                    fieldValue.setDownloadRequested(true);
                                } else {
                                    fieldValue.setDownloadRequested(!fieldValue.isDownloadRequested());
                                }

                                attachmentStore3.update(fieldValue);
                                startFileTransfer();
                                // Remember the value so its download can be tracked
                                if (!pendingDownloads.containsKey(fieldValue.getId())) {
                                    // Keyed by FieldValue id, so repeated taps on the same value
                                    // keep the first stored instance rather than replacing it.
                                    pendingDownloads.put(fieldValue.getId(), fieldValue);
                                }
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }

                break;

            case 22:
                // The play button appears only when the file is on disk, not merely when a path is
                // recorded.
                if(!TextUtils.isEmpty(fieldValue.getLocalPath()) && AppUtils.fileExists(fieldValue.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    final String color1 = formField.getColor();
                    formField.setValueView(button);
                    View attri1 = formField.getAttributeView();
                    if (color1 != null) {
                        button.setBackgroundColor(Color.parseColor("#" + color1));
                        attri1.setBackgroundColor(Color.parseColor("#" + color1));
                    }
                    button.setText(context.getResources().getString(R.string.play_audio_form));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.logEvent(
                                    "actionClick",
                                    "audioPlay",
                                    "From form fragment",
                                    AudioPlayLauncher.class.getSimpleName()
                            );

                            if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(fieldValue.getLocalPath());
                                Uri fileUri;
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    fileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, fieldValue.getMimeType());
                                startActivity(intent);

                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                String text1 = fieldValue.getActionText(context);
                if(!"Tap to view".equals(text1) && fieldValue.getRemoteUrl() != null) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    button.setText(text1);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(fieldValue.getRemoteUrl() != null) {
                                fieldValue.setTransferState(null);
                                AppUtils.startTransferService(context.getApplicationContext());
                                if(fieldValue.isDownloadRequested() == null) {
                                    fieldValue.setDownloadRequested(true);
                                } else {
                                    fieldValue.setDownloadRequested(!fieldValue.isDownloadRequested());
                                }

                                attachmentStore3.update(fieldValue);
                                startFileTransfer();
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                break;

            case 27:
                if(!TextUtils.isEmpty(fieldValue.getLocalPath()) && AppUtils.fileExists(fieldValue.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    final String color1 = formField.getColor();
                    formField.setValueView(button);
                    View attri1 = formField.getAttributeView();
                    if (color1 != null) {
                        button.setBackgroundColor(Color.parseColor("#" + color1));
                        attri1.setBackgroundColor(Color.parseColor("#" + color1));
                    }
                    button.setText(context.getResources().getString(R.string.play_video_form));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.logEvent(
                                    "actionClick",
                                    "videoPlay",
                                    "From form fragment",
                                    VideoPlayLauncher.class.getSimpleName()
                            );

                            if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(fieldValue.getLocalPath());
                                Uri fileUri;
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    fileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, fieldValue.getMimeType());
                                startActivity(intent);

                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                String text2 = fieldValue.getActionText(context);
                if(!"Tap to view".equals(text2) && fieldValue.getRemoteUrl() != null) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    button.setText(text2);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(fieldValue.getRemoteUrl() != null) {
                                fieldValue.setTransferState(null);
                                AppUtils.startTransferService(context.getApplicationContext());
                                if(fieldValue.isDownloadRequested() == null) {
                                    fieldValue.setDownloadRequested(true);
                                } else {
                                    fieldValue.setDownloadRequested(!fieldValue.isDownloadRequested());
                                }

                                attachmentStore3.update(fieldValue);
                                startFileTransfer();
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                break;

            case 33:
                if(!TextUtils.isEmpty(fieldValue.getLocalPath()) && AppUtils.fileExists(fieldValue.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    final String color1 = formField.getColor();
                    formField.setValueView(button);
                    View attri1 = formField.getAttributeView();
                    if (color1 != null) {
                        button.setBackgroundColor(Color.parseColor("#" + color1));
                        attri1.setBackgroundColor(Color.parseColor("#" + color1));
                    }
                    button.setText(context.getResources().getString(R.string.view));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(fieldValue.getLocalPath());
                                Uri fileUri;
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    fileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, fieldValue.getMimeType());

                                // startActivity throws ActivityNotFoundException when nothing can
                                // handle the Uri and mime type. Here a toast is shown instead.
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(context, "Oops! No app found to view document.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                String text3 = fieldValue.getActionText(context);
                if(!"Tap to view".equals(text3) && fieldValue.getRemoteUrl() != null) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    button.setText(text3);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(fieldValue.getRemoteUrl() != null) {
                                fieldValue.setTransferState(null);
                                AppUtils.startTransferService(context.getApplicationContext());
                                if(fieldValue.isDownloadRequested() == null) {
                                    fieldValue.setDownloadRequested(true);
                                } else {
                                    fieldValue.setDownloadRequested(!fieldValue.isDownloadRequested());
                                }

                                attachmentStore3.update(fieldValue);
                                startFileTransfer();
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                break;

            case 35:
                RelativeLayout relativeLayout = new RelativeLayout(context);
                RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                TextView valueView2 = new TextView(context);
                valueView2.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView2.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                // The rich text preview is fixed at six lines. The help icon opens the full text.
                valueView2.setMinLines(6);
                valueView2.setMaxLines(6);
                formField.setValueView(valueView2);
                valueView2.setPadding(5,5,5,5);
                // Context.getDrawable needs API 21.
                valueView2.setBackground(context.getDrawable(R.drawable.rtf_edittext_background));
                bindWorkLink(this.context, formField, labelView, valueView2);
                if (TextUtils.isEmpty(value)) {
                    valueView2.setText("No Data");
                    valueView2.setTextColor(Color.GRAY);
                    valueView2.setTextSize(16);
                } else {
                    if(value != null) {
                        // Html.fromHtml treats a plain newline as whitespace, so line breaks are
                        // turned into tags first. For example "a\nb" becomes "a<br/>b" and shows
                        // on two lines.
                        String dataWithLineBreak = value.replaceAll("\n","<br/>");
                        valueView2.setText(Html.fromHtml(dataWithLineBreak));
                    }
                }

                ImageView helpIcon = new ImageView(context);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.show_help_text_icon);
                icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                helpIcon.setImageDrawable(context.getDrawable(R.drawable.show_help_text_icon));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                helpIcon.setLayoutParams(layoutParams);
                helpIcon.setPadding(5,5,5,5);
                // The text is centred, and the icon is added after it so it draws above the text
                // at the right edge.
                relativeLayout.addView(valueView2, relLayoutParams);
                relativeLayout.addView(helpIcon);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    valueView2.setTextIsSelectable(true);
                }
                helpIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null value shows a toast. An empty but non-null value still opens the
                        // dialog even though the field shows "No Data".
                        if (value != null) {
                            showRichTextDialog(formField.getLabel(), value);
                        } else {
                            Toast.makeText(appContext, "No Data", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                linearLayout.addView(relativeLayout, itemLayoutParams);
        }
        // Decoration runs for every type, including fields that added only a "No Data" placeholder
        // or nothing at all.
        AppUtils.decorateField(context, formField, linearLayout);
    }


}
