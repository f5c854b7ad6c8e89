package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.data.EmployeeRepository;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormField;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
    TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
    androidx.core.app.a_2.c_2 {

  public static String incompleteWorksLabel = "Get incomplete works";
  public static String actionableWorksLabel = "Get actionable works";
  private TabLayout tabLayout;
  private PreferenceStore preferences;
  private FormRepository workRepository;
  private CustomerRepository customerLookup;
  private EntityLookup attachmentHelper;
  private EmployeeRepository employeeRepository;
  private AttributeDao entityTypeFilter;
  private InvitationDao invitationDao;
  private ProgressDialog progressDialog;
  private long localFormId;
  private boolean isEditable;
  private boolean initialized;
  private boolean captureLocationProof;
  // image media location to be used for storing images
  private String mediaPath;
  private boolean cameraCaptureRequested;
  private boolean employeeNameOnCapturedProof;
  private boolean timestampOnCapturedProof;
  // The field that the pending picker or capture result is written into.
  FormField currentField;
  // Together with allowFocusDate, gates the form reload after a pick, for locked and required
  // fields respectively.
  boolean allowFocusPick;
  boolean allowFocusDate;

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
    EffortApplication.setCurrentActivityName(null);
    super.onActivityResult(requestCode, resultCode, data);

    // handle compress medias
    final boolean compressMedias = preferences.getBoolean("compressMedias", false);

    // handle employee tracking type
    final int empTrackTypeId = preferences
        .getInt("empTrackTypeId", 2);

    // Only RESULT_OK results change field values. Any other result just revalidates the current
    // field, if there is one.
    if (resultCode == RESULT_OK) {
      // set default image orientation to portrait
      String orientation = "portrait";

      // check if orientation is added to intent
      if (data != null && data.hasExtra("orientation")) {
        orientation = data.getExtras().getString("orientation");
      }

      // The request code selects the handler. 3 and 4 handle a picked image, 12 and 13 a camera
      // capture, and 1, 5, 11 and 9 a customer, entity, employee or multi-entity pick. 7 handles a
      // location, 6 a barcode scan, and 2 and 31 close this screen with a result.
      switch (requestCode) {
        case 3:
          if (data != null && data.getData() != null) {
            FormField field = currentField;
            FieldValue fv = field.getFieldValue();
            // The value is marked dirty before the pick is checked. The early returns below
            // therefore leave it dirty, with whatever path and type were already set.
            fv.setDirty(true);
            fv.setLocal(false);
            fv.setCaption(orientation);

            Uri uri = data.getData();
            Cursor cursor;

            if (uri != null && "content".equals(uri.getScheme())) {
              cursor = this.getContentResolver().query(
                  uri, new String[]{MediaStore.Images.ImageColumns.DATA,
                      MediaStore.Images.ImageColumns.MIME_TYPE}, null, null, null
              );
              // Column 0 is the DATA path and column 1 the MIME type, in the order of the
              // projection above.
              cursor.moveToFirst();

              // can happen when picking non-local media files
              if (TextUtils.isEmpty(cursor.getString(0))) {
                Toast.makeText(
                    this,
                    "Could not get the local media path. Please pick another image, or use another image source.",
                    Toast.LENGTH_LONG
                ).show();

                cursor.close();
                return;
              }

              // With compression on, the file is copied into mediaPath and recorded as image/jpeg
              // whatever its source type, so the image check below always passes.
              if (compressMedias) {
                // copy the file to our location
                AppUtils.copyFileTo(this, cursor.getString(0), mediaPath);

                // add image to the path
                fv.setFilePath(mediaPath);
                fv.setMimeType("image/jpeg");

                AppUtils.compressImage(mediaPath, this);
              } else {
                fv.setFilePath(cursor.getString(0));
                fv.setMimeType(cursor.getString(1));
              }

              cursor.close();
            } else if (uri != null && "file".equals(uri.getScheme())) {
              if (compressMedias) {
                // copy the file to our location
                AppUtils.copyFileTo(this, uri.getPath(), mediaPath);

                // add image to the path
                fv.setFilePath(mediaPath);
                fv.setMimeType("image/jpeg");

                AppUtils.compressImage(mediaPath, this);
              } else {
                fv.setMimeType(data.getType());
                fv.setFilePath(uri.getPath());
              }
            } else {
              Toast.makeText(
                  this,
                  "The item you picked is not a valid image. Please pick another image.",
                  Toast.LENGTH_LONG
              ).show();

              return;
            }

            // A non-image type returns before validation and refresh. The path and type already
            // written to fv are kept.
            if (!fv.getMimeType().startsWith("image/")) {
              Toast.makeText(
                  this,
                  "The item you picked is not an image. Please pick an image.",
                  Toast.LENGTH_LONG
              ).show();

              return;
            }

            // Picked files are flagged uploaded and not local. Camera captures are flagged local,
            // with the uploaded flag set by empTrackTypeId.
            fv.setUploaded(true);
            // The size is read after any copy and compression, so it is the size of the file
            // actually recorded.
            fv.setFileSize(new File(fv.getFilePath()).length());
            fv.setThumbnail(null);

            validateField(currentField);
            // validateField runs before this null check. A field with no view and no error gets
            // the first refreshForm variant, and every other case gets the second.
            if (currentField != null && currentField.getView() == null && currentField.getError() == null) {
              refreshForm(false, true, RefreshSource.FromNormal, false);
            } else {
              refreshForm(true, false, RefreshSource.FromNormal, false);
            }
          }
          break;

        case 4:
          if (data != null && data.getData() != null) {
            FieldValue fv = currentField.getFieldValue();
            fv.setDirty(true);
            fv.setLocal(false);
            fv.setCaption(orientation);

            Uri uri = data.getData();

            // Unlike code 3, a pick here always keeps the original path and type and is never
            // compressed.
            if (uri != null && "content".equals(uri.getScheme())) {
              Cursor cursor = this.getContentResolver().query(
                  uri, new String[]{MediaStore.Images.ImageColumns.DATA,
                      MediaStore.Images.ImageColumns.MIME_TYPE}, null, null, null
              );
              cursor.moveToFirst();

              // can happen when picking non-local media files
              if (TextUtils.isEmpty(cursor.getString(0))) {
                Toast.makeText(
                    this,
                    "Could not get the local media path. Please pick another image, or use another image source.",
                    Toast.LENGTH_LONG
                ).show();

                cursor.close();
                return;
              }

              fv.setFilePath(cursor.getString(0));
              fv.setMimeType(cursor.getString(1));

              cursor.close();
            } else if (uri != null && "file".equals(uri.getScheme())) {
              fv.setMimeType(data.getType());
              fv.setFilePath(uri.getPath());
            } else {
              Toast.makeText(
                  this,
                  "The item you picked is not a valid image. Please pick another image.",
                  Toast.LENGTH_LONG
              ).show();

              return;
            }

            if (!fv.getMimeType().startsWith("image/")) {
              Toast.makeText(
                  this,
                  "The item you picked is not an image. Please pick an image.",
                  Toast.LENGTH_LONG
              ).show();

              return;
            }

            fv.setUploaded(true);
            fv.setFileSize(new File(fv.getFilePath()).length());
            fv.setThumbnail(null);

            validateField(currentField);
            if (currentField != null && currentField.getView() == null && currentField.getError() == null) {
              refreshForm(false, true, RefreshSource.FromNormal, false);
            } else {
              refreshForm(true, false, RefreshSource.FromNormal, false);
            }
          }
          break;

        case 12:
          // Clearing this flag lets SearchTextWatcher resume refreshing field values.
          cameraCaptureRequested = false;
          if (mediaPath != null) {
            AppUtils.scanMedia(mediaPath, this);

            if (compressMedias) {
              AppUtils.compressImage(mediaPath, this);
            }

            // Stamping runs after compression. If the bitmap cannot be loaded, the method returns
            // before the field value is touched.
            if (captureLocationProof || employeeNameOnCapturedProof || timestampOnCapturedProof) {
              // load the locally captured bitmap
              Bitmap bitmap = AppUtils
                  .loadBitmap(mediaPath, getApplicationContext());

              if (bitmap == null) {
                Toast.makeText(
                    AdvancedWorkSearchActivity.this, "Bitmap is null: " + mediaPath,
                    Toast.LENGTH_SHORT
                ).show();

                return;
              }

              AppUtils.saveStampedBitmap(bitmap, getApplicationContext(), mediaPath, false, null, 1, orientation);
            }

            FieldValue fv = currentField.getFieldValue();
            fv.setDirty(true);

            // Only tracking type 3 marks a capture as already uploaded. The default type 2 leaves
            // it not uploaded.
            if (empTrackTypeId == 3) {
              fv.setUploaded(true);
            } else {
              fv.setUploaded(false);
            }

            fv.setCaption(orientation);
            fv.setLocal(true);
            fv.setMimeType("image/jpeg");
            fv.setFilePath(mediaPath);
            fv.setThumbnail(null);
            // The size is read last, so it reflects compression and stamping.
            fv.setFileSize(new File(mediaPath).length());

            validateField(currentField);
            if (currentField != null && currentField.getView() == null && currentField.getError() == null) {
              refreshForm(false, true, RefreshSource.FromNormal, false);
            } else {
              refreshForm(true, false, RefreshSource.FromNormal, false);
            }
          }
          break;

        case 13:
          if (mediaPath != null) {
            if (compressMedias) {
              AppUtils.compressImage(mediaPath, this);
            }

            if (captureLocationProof || employeeNameOnCapturedProof || timestampOnCapturedProof) {
              // load the locally captured bitmap
              Bitmap bitmap = AppUtils
                  .loadBitmap(mediaPath, getApplicationContext());

              if (bitmap == null) {
                Toast.makeText(
                    AdvancedWorkSearchActivity.this, "Bitmap is null: " + mediaPath,
                    Toast.LENGTH_SHORT
                ).show();

                return;
              }

              // This path passes 4 to saveStampedBitmap where the code 12 path passes 1, and it
              // records the file as image/png.
              AppUtils.saveStampedBitmap(bitmap, getApplicationContext(), mediaPath, false, null, 4, orientation);
            }

            FieldValue fv = currentField.getFieldValue();
            fv.setDirty(true);

            if (empTrackTypeId == 3) {
              fv.setUploaded(true);
            } else {
              fv.setUploaded(false);
            }

            fv.setLocal(true);
            fv.setCaption(orientation);
            fv.setMimeType("image/png");
            fv.setFilePath(mediaPath);
            fv.setThumbnail(null);
            fv.setFileSize(new File(mediaPath).length());

            validateField(currentField);
            if (currentField != null && currentField.getView() == null && currentField.getError() == null) {
              refreshForm(false, true, RefreshSource.FromNormal, false);
            } else {
              refreshForm(true, false, RefreshSource.FromNormal, false);
            }
          }
          break;

        case 1:
          // An id of 0, including a missing extra, clears the field. Otherwise the id is stored as
          // decimal text, e.g. 42 becomes "42".
          long localCustomerId = data.getLongExtra("localCustomerId", 0);

          if (localCustomerId != 0) {
            currentField.setValue(localCustomerId + "");

            if (currentField.getView() instanceof Button) {
              ((Button) currentField.getView())
                  .setText(customerLookup.getCustomerName(localCustomerId));

              validateField(currentField);
              /*
               * refresh the form if the field is required field,
               */
              if (allowFocusDate && currentField.isRequired()
                  || allowFocusPick && currentField.isLocked()) {
                loadFormAsync(RefreshSource.FromOnActivityResult);
              }
            }
          } else {
            currentField.setValue(null);
            currentField.setLocation(null);

            if (currentField.getView() instanceof Button) {
              ((Button) currentField.getView())
                  .setText("Pick a " + preferences
                      .getString("label_customer_singular", "Customer").toLowerCase());
            }

            validateField(currentField);
          }

          break;

        case 2:
          // Code 2 passes the child's result through unchanged. Code 31 returns only localFormId,
          // which defaults to 0.
          setResult(RESULT_OK, data);
          finish();
          break;

        case 31:
          // This local variable shadows the field of the same name.
          long localFormId = data.getLongExtra("localFormId", 0);

          Intent returnIntent = new Intent();
          returnIntent.putExtra("localFormId", localFormId);

          setResult(RESULT_OK, returnIntent);
          finish();
          break;

        case 9:
          final ArrayList<String> localEntityIds = data
              .getStringArrayListExtra("localEntityIds");
          final ArrayList<String> memberEmployeesToDisplay = new ArrayList<String>();
          if (localEntityIds != null && localEntityIds.size() > 0) {
            for (int i = 0; i < localEntityIds.size(); i++) {
              memberEmployeesToDisplay.add(localEntityIds.get(i));
            }

            // The ids are joined with ", ", e.g. ["4", "9"] becomes "4, 9".
            final String StringendIds = TextUtils.join(", ", memberEmployeesToDisplay);

            currentField.setValue(StringendIds);

            // Validation and reload happen only for a LinearLayout view. The display is refreshed
            // either way. An empty or missing list always validates and reloads.
            if (currentField.getView() instanceof LinearLayout) {
              validateField(currentField);
              loadFormAsync(RefreshSource.FromOnActivityResult);
            }

            // update the display
            refreshFieldDisplay(currentField);
          } else {
            currentField.setValue(null);
            currentField.setLocation(null);

            validateField(currentField);
            loadFormAsync(RefreshSource.FromOnActivityResult);
          }
          break;

        case 5:
          long localEntityId = data.getLongExtra("localEntityId", 0);

          if (localEntityId != 0) {
            currentField.setValue(localEntityId + "");

            if (currentField.getView() instanceof Button) {
              ((Button) currentField.getView())
                  .setText(attachmentHelper.getEntityName(localEntityId));

              validateField(currentField);

              CustomerTag customerTag = attachmentHelper.getEntity(localEntityId);
              // this flag tells us whether the field value needs to update linked fields
              boolean linkedFieldPresent = entityTypeFilter.hasLinkedFields(customerTag.getTypeId());

              /*
               * refresh the form if the field is required field,
               */
              if (allowFocusDate && currentField.isRequired()
                  || allowFocusPick && currentField.isLocked() || linkedFieldPresent) {
                loadFormAsync(RefreshSource.FromOnActivityResult);
              }
            }

            // This runs for any view type, but only when an entity was picked.
            refreshFieldDisplay(currentField);
          } else {
            currentField.setValue(null);
            currentField.setLocation(null);

            if (currentField.getView() instanceof Button) {
              ((Button) currentField.getView())
                  .setText("Pick " + currentField.getLabel());
            }

            validateField(currentField);
          }

          break;

        case 11:
          long localEmployeeId = data.getLongExtra("localEmployeeId", 0);

          if (localEmployeeId != 0) {
            // update the resp field with the employee id
            currentField.setValue(localEmployeeId + "");

            if (currentField.getView() instanceof Button) {
              ((Button) currentField.getView())
                  .setText(employeeRepository.getEmployeeName(localEmployeeId));

              validateField(currentField);
              /*
               * refresh the form if the field is required field,
               */
              if (allowFocusDate && currentField.isRequired()
                  || allowFocusPick && currentField.isLocked()) {
                loadFormAsync(RefreshSource.FromOnActivityResult);
              }
            }
          } else {
            currentField.setValue(null);
            currentField.setLocation(null);

            // Unlike codes 1 and 5, clearing an employee pick validates only when the view is a
            // Button.
            if (currentField.getView() instanceof Button) {
              ((Button) currentField.getView())
                  .setText("Pick a Employee");

              validateField(currentField);
            }
          }

          break;

        case 7:
          String capturedLat = data.getStringExtra("latitude");
          String capturedLng = data.getStringExtra("longitude");

          // The location is stored as "lat,lng". If an extra is absent, string concatenation
          // writes "null" in its place.
          currentField.setLocation(capturedLat + "," + capturedLng);

          // The display is updated only when the first child of the view is an EditText. Otherwise
          // the location is stored without validation or reload.
          if (currentField.getView() instanceof LinearLayout
              && ((LinearLayout) currentField.getView())
              .getChildAt(0) instanceof EditText) {
            EditText locationEditText = (EditText) ((LinearLayout) currentField.getView())
                .getChildAt(0);

            locationEditText.setText(capturedLat + "," + capturedLng);
            validateField(currentField);

          /*
           * refresh the form if the field is required field,
           */
            if (allowFocusDate && currentField.isRequired()
                || allowFocusPick && currentField.isLocked()) {
              loadFormAsync(RefreshSource.FromOnActivityResult);
            }
          }
          break;
        case 6:
          if (resultCode == RESULT_OK) {
            // get the variable data from the barcode scan
            String scanContent = data.getStringExtra("SCAN_RESULT");

            // update the value of the field
            if (currentField.getView() instanceof EditText) {
              EditText fieldView = (EditText) currentField.getView();
              fieldView.setText(scanContent);
            }

            validateField(currentField);
          }
          break;

      }
    } else {
      // the result was not OK: revalidate the current field, if any
      if (currentField != null) {
        validateField(currentField);
      }
    }

    // This runs on every path except the early returns above.
    focusCurrentField();
  }

  public void onApproveWorkflowButtonClick(View view) {
    // Approve and cancel differ only in the code passed to showRemarksDialog.
    showRemarksDialog(1L);
  }

  @Override
  public void onBackPressed() {
    // This runs before the default back handling, while the activity is still open.
    removeMissingFiles();

    super.onBackPressed();
  }

  public void onCancelButtonClick(View view) {
    try {
      if (progressDialog != null) {
        progressDialog.cancel();
      }

      // The work is marked cancelled only after initialization and for a nonzero localFormId. Any
      // exception ends the method without notice.
      if (initialized && localFormId != 0) {
        final FormRecord2 work = workRepository.getWork(localFormId);
        if (work != null) {
          work.setCancelled(true);
          work.setCancelledAt(new Date());

          workRepository.saveWork(work, false, null);
        }
      }
    } catch (Exception exp) {
    }
  }

  public void onCancelWorkflowButtonClick(View view) {
    showRemarksDialog(3L);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.previousTabButton:
        // Previous and next never wrap. They stop at the first and last tab.
        if (tabLayout.getSelectedTabPosition() > 0) {
          tabLayout.v(tabLayout.getSelectedTabPosition() - 1).j();
        }
        break;

      case R.id.nextTabButton:
        if (tabLayout.getSelectedTabPosition() < tabLayout.getTabCount() - 1) {
          tabLayout.v(tabLayout.getSelectedTabPosition() + 1).j();
        }
        break;

      case R.id.refreshButton:
        loadFormAsync(RefreshSource.FromNormal);
        validateAllFields();
        break;
    }
  }

  // Tells the form reload what triggered it. This screen passes FromNormal and
  // FromOnActivityResult.
  enum RefreshSource {
    FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal,

    FromExpandCollapseIndividual,

    FromExpandCollapseAll;
  }

  /* refreshes the field values when text changes, unless a camera capture is pending */
  class SearchTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Only the code 12 camera result clears this flag.
      if (!cameraCaptureRequested) {
        refreshFieldValues(false);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  }

}
