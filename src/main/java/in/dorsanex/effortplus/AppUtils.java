package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.EffortApplication.ValidationResult;
import in.dorsanex.effortplus.data.EntityFieldRepository;
import in.dorsanex.effortplus.data.StockRepository;
import in.dorsanex.effortplus.db.ActionAssignmentRepository;
import in.dorsanex.effortplus.db.ActionInvitationDao;
import in.dorsanex.effortplus.db.EntitiesDb;
import in.dorsanex.effortplus.db.FieldRuleStore;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.db.WorkFormLinkDao;
import in.dorsanex.effortplus.db.WorkSharingStore;
import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.expression.EvalVisitor;
import in.dorsanex.effortplus.expression.ExpressionLexer;
import in.dorsanex.effortplus.expression.ExpressionParser;
import in.dorsanex.effortplus.model.ActionInvitation;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.ActionRowDto;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.ActionSpecCondition;
import in.dorsanex.effortplus.model.ActionStatus;
import in.dorsanex.effortplus.model.Anniversary;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomEntity;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.DayPlanEntry;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntityField;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.JobState;
import in.dorsanex.effortplus.model.LocationEvent;
import in.dorsanex.effortplus.model.NeighboringCell;
import in.dorsanex.effortplus.model.QuickLink;
import in.dorsanex.effortplus.model.QuickLinkParam;
import in.dorsanex.effortplus.model.StockEntry;
import in.dorsanex.effortplus.model.StockFieldSpec;
import in.dorsanex.effortplus.model.ValidationRule;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFormLink;
import in.dorsanex.effortplus.model.WorkRecord;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkStatus;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.store.AttachmentItemStore;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.x3.MessageSink;
import in.dorsanex.effortplus.y3.AccessControl;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRuleEvaluator;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.ApprovalRuleStore;
import in.dorsanex.effortplus.y3.CheckInDao;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerTagStore;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.EventRepository;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.JobStateStore;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.QuickLinkStore;
import in.dorsanex.effortplus.y3.RecordRepository;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusHistoryRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's shared helpers: conversions between model fields, database rows and server JSON,
 * date and number formats, the HTTP client and the parameters every server request carries,
 * network and device checks, and small view helpers the screens share.
 *
 * <p>Stored values follow the schema's conventions: booleans as the text 'true'/'false', dates as
 * DateUtils2 stores them ({@link DateUtils2#DATE_TIME_FORMAT}, sorts in time order). A form's
 * date field holds {@link DateUtils2#DATE_FORMAT} text, a time field {@link #TIME_FORMAT} text.
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";

    /** Time field values. */
    public static final String TIME_FORMAT = "HH:mm";

    /** A print template's variables: {@code <name>} tags. */
    private static final Pattern TEMPLATE_VARIABLE = Pattern.compile("<[^<>\\s/]+>");

    /** Posts work to the main thread (delayed check-ins, list refreshes). */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private static OkHttpClient httpClient;

    private static final String NOTIFICATION_CHANNEL = "effort_general";
    private static final int LOCATION_NOTIFICATION_ID = 0x7f000001;
    private static final int LOCATION_ERROR_NOTIFICATION_ID = 0x7f000002;
    private static final int PENDING_NOTIFICATION_ID = 0x7f000003;
    private static final int WORK_INVITATION_NOTIFICATION_ID = 0x7f000004;
    private static final int WORK_NOTIFICATION_ID = 0x7f000005;
    private static final int WORKS_NOTIFICATION_ID = 0x7f000006;
    private static final int REMINDER_NOTIFICATION_ID = 0x7f000007;
    /** The key of the request signatures (the same text AdvancedWorkSearchActivity passes to UrlSigner). */
    private static final String URL_SIGNING_KEY = "URL_SIGNING_KEY_PLACEHOLDER";
    private static final int REASSIGNMENT_NOTIFICATION_BASE = 0x7f001000;

    /** Device settings are warned about at most this often. */
    private static final long DEVICE_SETTINGS_WARNING_INTERVAL = TimeUnit.MINUTES.toMillis(10);
    private static long lastDeviceSettingsWarning;

    /** Screens the location prompt was shown on. */
    private static final Map<Activity, Boolean> locationPrompts = new WeakHashMap<>();

    /** Delayed in-app broadcasts not sent yet, by action and request code. */
    private static final Map<String, Runnable> pendingBroadcasts = new HashMap<>();

    private AppUtils() {
    }

    // ---- ContentValues (models' toContentValues). Null values are skipped, so a partial model
    // leaves the other columns of its row alone.

    public static void putString(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putLong(ContentValues values, String key, Long value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putInteger(ContentValues values, String key, Integer value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putDouble(ContentValues values, String key, Double value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /** Stored as the text 'true'/'false'. */
    public static void putBoolean(ContentValues values, String key, Boolean value) {
        if (value != null) {
            values.put(key, value.toString());
        }
    }

    /** Stored as DateUtils2 stores dates (read back with {@link DateUtils2#parseDateTime}). */
    public static void putDate(ContentValues values, String key, Date value) {
        if (value != null) {
            values.put(key, DateUtils2.formatDateTime(value));
        }
    }

    // ---- JSON (models' fromJson/toJson, server responses)

    private static boolean hasValue(JSONObject json, String key) {
        return json != null && key != null && json.has(key) && !json.isNull(key);
    }

    /** The value under key; null when absent or JSON null. */
    public static Object getJsonValue(JSONObject json, String key) {
        return hasValue(json, key) ? json.opt(key) : null;
    }

    public static String getJsonString(JSONObject json, String key) {
        return hasValue(json, key) ? json.opt(key).toString() : null;
    }

    /** A JSON number or numeric text; null when absent, JSON null or not a number. */
    public static Long getJsonLong(JSONObject json, String key) {
        Object value = getJsonValue(json, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    public static Integer getJsonInteger(JSONObject json, String key) {
        Long value = getJsonLong(json, key);
        return value == null ? null : value.intValue();
    }

    /** A JSON number or numeric text; null when absent, JSON null or not a number. */
    public static Double getJsonDouble(JSONObject json, String key) {
        Object value = getJsonValue(json, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A JSON boolean, the text "true"/"false" or a number (non-zero is true); null when absent. */
    public static Boolean getJsonBoolean(JSONObject json, String key) {
        Object value = getJsonValue(json, key);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return Boolean.parseBoolean(value.toString().trim());
    }

    /** Epoch milliseconds or date text (as DateUtils2 reads it); null when unreadable. */
    public static Date getJsonDate(JSONObject json, String key) {
        Object value = getJsonValue(json, key);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value == null ? null : DateUtils2.parseDateTime(value.toString());
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        Object value = getJsonValue(json, key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        Object value = getJsonValue(json, key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /** The local ids of an array of the server's ids, joined with commas; ids not stored here are left out. */
    public static String localIds(JSONArray remoteIds, Function<Long, Long> localIdOf) {
        List<String> localIds = new ArrayList<>();
        for (int i = 0; remoteIds != null && i < remoteIds.length(); i++) {
            Long localId = remoteIds.isNull(i) ? null : localIdOf.apply(remoteIds.optLong(i));
            if (localId != null) {
                localIds.add(String.valueOf(localId));
            }
        }
        return TextUtils.join(",", localIds);
    }

    private static void putJson(JSONObject json, String key, Object value) throws JSONException {
        json.put(key, value == null ? JSONObject.NULL : value);
    }

    /** Puts the value, JSON null for null. */
    public static void putJsonString(JSONObject json, String key, String value) throws JSONException {
        putJson(json, key, value);
    }

    public static void putJsonLong(JSONObject json, String key, Long value) throws JSONException {
        putJson(json, key, value);
    }

    public static void putJsonInteger(JSONObject json, String key, Integer value) throws JSONException {
        putJson(json, key, value);
    }

    /** As DateUtils2 stores dates, JSON null for null. */
    public static void putJsonDate(JSONObject json, String key, Date value) throws JSONException {
        putJson(json, key, DateUtils2.formatDateTime(value));
    }

    // ---- dates and times

    private static Date parse(String text, String format) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
        parser.setLenient(false);
        try {
            return parser.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** A date field's value ({@link DateUtils2#DATE_FORMAT}); null for null. */
    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat(DateUtils2.DATE_FORMAT, Locale.US).format(date);
    }

    /** A date field's value as its day (a date-time text also reads, as its day); null when unreadable. */
    public static Date parseDate(String text) {
        return getStartOfDay(DateUtils2.parseDateTime(text));
    }

    /** A time field's value ("HH:mm", seconds optional) as that time on 1 January 1970. */
    public static Date parseTimeOnly(String text) {
        Date date = parse(text, TIME_FORMAT + ":ss");
        return date != null ? date : parse(text, TIME_FORMAT);
    }

    /** Whether the text is a date-time value; a flagged check wants the stored form exactly. */
    public static boolean isValidDateTime(String text, boolean strict) {
        return strict ? parse(text, DateUtils2.DATE_TIME_FORMAT) != null : DateUtils2.parseDateTime(text) != null;
    }

    /** Whether the text is a time value; a flagged check wants hours and minutes only. */
    public static boolean isValidTime(String text, boolean strict) {
        return strict ? parse(text, TIME_FORMAT) != null && text.trim().matches("\\d+:\\d+")
                : parseTimeOnly(text) != null;
    }

    /** Midnight at the start of the date's day; null for null. */
    public static Date getStartOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Whole days the first date's day lies after the second's (negative when the first is earlier). */
    public static int getDaysBetween(Date from, Date to) {
        long start = getStartOfDay(from).getTime();
        long end = getStartOfDay(to).getTime();
        return (int) Math.round((start - end) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** Today at the given hour and minute (seconds zero). */
    public static Date toTimeOfDay(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Now as text usable in a file name, e.g. 20261216_153005. */
    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** How far the time is from now, e.g. "2 hrs 5 mins" or "15 mins ago". */
    public static String formatRelativeTime(Date time) {
        if (time == null) {
            return "";
        }
        long diff = time.getTime() - System.currentTimeMillis();
        long minutes = Math.abs(diff) / TimeUnit.MINUTES.toMillis(1);
        long hours = minutes / 60;
        minutes %= 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(hours == 1 ? " hr" : " hrs");
        }
        if (minutes > 0 || hours == 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(minutes).append(minutes == 1 ? " min" : " mins");
        }
        if (diff < 0) {
            text.append(" ago");
        }
        return text.toString();
    }

    /** A number of hours as a time value, 13.5 as "13:30"; null for null. */
    public static String formatTime(Double hours) {
        if (hours == null || hours.isNaN() || hours.isInfinite()) {
            return null;
        }
        long totalMinutes = Math.round(Math.abs(hours) * 60);
        return (hours < 0 ? "-" : "") + String.format(Locale.US, "%02d:%02d", totalMinutes / 60, totalMinutes % 60);
    }

    /** The date as shown to the user, e.g. 16-Dec-2026. */
    public static SimpleDateFormat getDateFormat(Context context) {
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
    }

    /** Times as shown to the user and as time fields store them (24-hour). */
    public static SimpleDateFormat getTimeFormat(Context context) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
    }

    /** Date and time as shown to the user. */
    public static SimpleDateFormat getDateTimeFormat(Context context) {
        return new SimpleDateFormat("dd-MMM-yyyy " + TIME_FORMAT, Locale.getDefault());
    }

    /** A date and time as shown to the user; "" for null. */
    public static String formatDateTime(Date date) {
        return date == null ? "" : getDateTimeFormat(null).format(date);
    }

    /** Numbers as shown to the user: grouped, up to six decimals. */
    public static NumberFormat getNumberFormat(Context context) {
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        format.setMaximumFractionDigits(6);
        return format;
    }

    // ---- values and lists

    /**
     * Whether two values are the same: both null, equal, or numbers of equal value (an Integer 3
     * equals a Long 3); a number and its decimal text are also the same.
     */
    public static boolean areEqual(Object first, Object second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first instanceof Number && second instanceof Number) {
            if (isWhole((Number) first) && isWhole((Number) second)) {
                return ((Number) first).longValue() == ((Number) second).longValue();
            }
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        if (first.equals(second)) {
            return true;
        }
        if (first instanceof Number || second instanceof Number) {
            return first.toString().trim().equals(second.toString().trim());
        }
        return false;
    }

    private static boolean isWhole(Number number) {
        return number instanceof Long || number instanceof Integer || number instanceof Short
                || number instanceof Byte;
    }

    /** Whether two maps hold the same entries; null and an empty map are the same. */
    public static boolean areMapsEqual(Map<?, ?> first, Map<?, ?> second) {
        if (first == null || first.isEmpty()) {
            return second == null || second.isEmpty();
        }
        return first.equals(second);
    }

    /** Whether two lists hold the same items, in any order; null and an empty list are the same. */
    public static boolean sameItems(List<?> first, List<?> second) {
        if (first == null || first.isEmpty()) {
            return second == null || second.isEmpty();
        }
        return second != null && first.size() == second.size() && first.containsAll(second)
                && second.containsAll(first);
    }

    /** Whether the text has a non-blank character. */
    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    /** A view's text, trimmed; "" when it has none. */
    public static String getText(TextView view) {
        if (view == null || view.getText() == null) {
            return "";
        }
        return view.getText().toString().trim();
    }

    /** The number typed in the box; null when empty or not a number. */
    public static Double doubleOf(EditText editText) {
        String text = getText(editText);
        try {
            return text.isEmpty() ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The text's number; 0 when empty or not a number. */
    public static double parseDouble(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the text is a number; a flagged check accepts whole numbers only. */
    public static boolean isNumber(String text, boolean wholeNumber) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        String value = text.trim();
        if (wholeNumber) {
            return value.matches("[-+]?\\d+");
        }
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Position of the value in the list (trimmed, case-sensitive); -1 when absent. */
    public static int indexOf(List<String> values, String value) {
        if (values == null || value == null) {
            return -1;
        }
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) != null && values.get(i).trim().equals(value.trim())) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(String[] values, String value) {
        return values == null ? -1 : indexOf(Arrays.asList(values), value);
    }

    /** The values without every copy of value, comma-separated. */
    public static String removeValue(String[] values, String value) {
        List<String> kept = new ArrayList<>();
        if (values != null) {
            for (String item : values) {
                if (item != null && !item.trim().isEmpty() && !item.trim().equals(value == null ? null : value.trim())) {
                    kept.add(item.trim());
                }
            }
        }
        return TextUtils.join(",", kept);
    }

    /** The {@code <name>} tags of a print template, brackets included, in order. */
    public static List<String> extractTemplateVariables(String template) {
        List<String> variables = new ArrayList<>();
        if (template == null) {
            return variables;
        }
        Matcher matcher = TEMPLATE_VARIABLE.matcher(template);
        while (matcher.find()) {
            variables.add(matcher.group());
        }
        return variables;
    }

    /** Whether any of the views is visible. */
    public static boolean anyVisible(View... views) {
        for (View view : views) {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** The non-blank parts joined with ", ". */
    public static String joinAddress(String... parts) {
        List<String> kept = new ArrayList<>();
        for (String part : parts) {
            if (hasText(part)) {
                kept.add(part.trim());
            }
        }
        return TextUtils.join(", ", kept);
    }

    /** A list title with its count, e.g. "Customers (12)". */
    public static String formatCountTitle(int count, String title) {
        return (title == null ? "" : title) + " (" + count + ")";
    }

    /** A new id for a file name, unique on this device. */
    public static String generateFileId() {
        return System.currentTimeMillis() + "-" + (int) (Math.random() * 10000);
    }

    /** The MIME type from a path's or URL's extension; null when unknown. */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (TextUtils.isEmpty(extension)) {
            int dot = path.lastIndexOf('.');
            extension = dot >= 0 ? path.substring(dot + 1) : null;
        }
        return extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Whether a formula over the given values holds: a true result or a non-zero number. A
     * formula that doesn't parse or evaluate does not hold.
     */
    public static boolean evaluateExpression(String expression, Map<String, String> values) {
        if (TextUtils.isEmpty(expression)) {
            return false;
        }
        try {
            ExpressionParser parser = new ExpressionParser(new CommonTokenStream(
                    new ExpressionLexer(CharStreams.fromString(expression))));
            Object result = new EvalVisitor(values, 0).visit(parser.parse());
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
            if (result instanceof Number) {
                return ((Number) result).doubleValue() != 0;
            }
            return result != null && Boolean.parseBoolean(result.toString());
        } catch (RuntimeException e) {
            Log.w(TAG, "formula " + expression, e);
            return false;
        }
    }

    // ---- work actions

    /**
     * What may be done with an action of a work now: hidden when the work's action list hides it,
     * read-only when the employee was given view access to it (action status access 1), disabled
     * when the company locked it.
     */
    public static ActionRestriction getActionRestriction(Context context, Long workLocalId, long workSpecId,
                                                         Long actionSpecId, Set<Long> hiddenActionSpecIds,
                                                         Set<Long> listedActionStatusIds) {
        ActionRestriction restriction = new ActionRestriction();
        if (hiddenActionSpecIds != null && actionSpecId != null && hiddenActionSpecIds.contains(actionSpecId)) {
            restriction.hide("This action is not available for this work.");
            return restriction;
        }
        ActionStatus status = workLocalId == null ? null
                : AccessRepository.getInstance(context).getActionStatus(workLocalId, actionSpecId);
        if (status != null && areEqual(status.getAccess(), 1)) {
            restriction.makeReadOnly("You can only view this action.");
        } else if (ActionSpecRepository.getInstance(context).isLocked(actionSpecId)) {
            restriction.disable("This action is locked.");
        }
        return restriction;
    }

    /**
     * As {@link #getActionRestriction} for the action that ends the work; it is also disabled
     * while another visible action of the work (with mandatoryOnly, a mandatory one) is not done.
     */
    public static ActionRestriction getEndActionRestriction(Context context, Long workLocalId, boolean mandatoryOnly,
                                                            long workSpecId, Long actionSpecId,
                                                            Set<Long> hiddenActionSpecIds,
                                                            Set<Long> listedActionStatusIds) {
        ActionRestriction restriction = getActionRestriction(context, workLocalId, workSpecId, actionSpecId,
                hiddenActionSpecIds, listedActionStatusIds);
        if (restriction.isRestricted() || workLocalId == null) {
            return restriction;
        }
        AccessRepository statuses = AccessRepository.getInstance(context);
        for (ActionSpec spec : ActionSpecRepository.getInstance(context).getActionSpecs(workSpecId)) {
            Long id = spec.getId();
            if (id == null || id.equals(actionSpecId) || spec.isFinalAction()
                    || (hiddenActionSpecIds != null && hiddenActionSpecIds.contains(id))
                    || (mandatoryOnly && !spec.isMandatory())) {
                continue;
            }
            ActionStatus status = statuses.getActionStatus(workLocalId, id);
            if (status == null || !Boolean.TRUE.equals(status.getCompleted())) {
                restriction.disable("Please complete " + spec.getName() + " first.");
                break;
            }
        }
        return restriction;
    }

    /** Whether the action spec is the one that ends its work. */
    public static boolean isFinalAction(Context context, Long actionId, Long actionSpecId) {
        ActionSpec spec = actionSpecId == null ? null : ActionSpecRepository.getInstance(context).getActionSpec(actionSpecId);
        return spec != null && spec.isFinalAction();
    }

    /**
     * Whether no further action can be taken on the work: it is finished (completed, closed,
     * cancelled, rejected) or locked, or the employee may only view its actions.
     */
    public static boolean isActionBlocked(Context context, AccessRepository access, Work work) {
        if (Boolean.TRUE.equals(work.isCompleted()) || Boolean.TRUE.equals(work.isClosed())
                || Boolean.TRUE.equals(work.isCancelled()) || Boolean.TRUE.equals(work.getRejected())
                || Boolean.TRUE.equals(work.isLocked())) {
            return true;
        }
        return work.getFormId() != null && access.isReadOnly(work.getFormId());
    }

    // ---- the form screen's workflow, discount and stock steps (AdvancedFormActivity)

    /**
     * Whether the employee may edit the form at its workflow stage: he is the one who must act
     * at the stage (assigneeId), the form awaits that action (status 0 submitted or 2
     * resubmitted), and now lies in the stage's time window (a missing bound is open).
     */
    public static boolean isActionEditable(Long actionId, Long userType, Long assigneeId, Date start, Date end,
            Long status, Long employeeId, Context context, Integer actionType) {
        if (assigneeId == null || !assigneeId.equals(employeeId)) {
            return false;
        }
        if (status == null || (status != 0L && status != 2L)) {
            return false;
        }
        Date now = new Date();
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    /**
     * The item ids (as numbers) of the discount rule rows that apply to the customer type: rows
     * without a type, or whose type is the type field's value or its shown label.
     */
    public static List<Long> filterRuleItems(Long formId, String formKey, String typeValue, String typeLabel,
            List<DiscountItem> items) {
        List<Long> ids = new ArrayList<>();
        for (DiscountItem item : items) {
            String type = item.getTypeId();
            if (TextUtils.isEmpty(type) || type.equals(typeValue) || type.equalsIgnoreCase(typeLabel)) {
                addItemId(ids, item);
            }
        }
        return ids;
    }

    /**
     * The item ids (as numbers) of the discount rows that apply to the customer: rows without a
     * customer, or of this customer.
     */
    public static List<Long> filterDiscountItems(String parentKey, String customerId, String label,
            List<DiscountItem> items) {
        List<Long> ids = new ArrayList<>();
        for (DiscountItem item : items) {
            String customer = item.getCustomerId();
            if (TextUtils.isEmpty(customer) || customer.equals(customerId)) {
                addItemId(ids, item);
            }
        }
        return ids;
    }

    /** Adds the item's id when it is a number (a row without one can't be kept by id). */
    private static void addItemId(List<Long> ids, DiscountItem item) {
        try {
            Long id = Long.valueOf(item.getItemId().trim());
            if (!ids.contains(id)) {
                ids.add(id);
            }
        } catch (NullPointerException | NumberFormatException e) {
            // not a number: left out
        }
    }

    /**
     * After a save: the form filled from a customer or custom entity (the extras the form was
     * started with) is recorded as filled for it (forms.entity_id), unless it names one already.
     */
    public static void applyPostSaveActions(Context context, DbSession session, FormRecord2 form, Intent intent,
            long formSpecId) {
        if (form == null || intent == null || form.getEntityId() != null) {
            return;
        }
        Long entityId = null;
        for (String extra : new String[] {"entity_id_for_form_fill_from_entities", "localCustomEntityId",
                "localCustomerId"}) {
            long id = intent.getLongExtra(extra, 0L);
            if (id > 0) {
                entityId = id;
                break;
            }
        }
        if (entityId != null) {
            form.setEntityId(entityId);
            FormRepository.getInstance(context).saveForm(session, form, false, null);
        }
    }

    /**
     * After a save: a form filled for a stage of a follow-up job (extra "stage_job") is recorded
     * for the job's entity (job_states), as the form search screen records it.
     */
    public static void applyPostSaveLinks(Context context, DbSession session, FormRecord2 form, Intent intent,
            long formSpecId) {
        if (form == null || form.getLocalId() == null || intent == null) {
            return;
        }
        Serializable extra = intent.getSerializableExtra("stage_job");
        if (extra instanceof FollowUpJob && ((FollowUpJob) extra).getEntityId() != null) {
            JobState state = new JobState();
            state.setLocalId(form.getLocalId());
            state.setEntityId(((FollowUpJob) extra).getEntityId());
            state.setActive(true);
            JobStateStore.getInstance(context).saveRecord(state);
        }
    }

    /**
     * The workflow a submission of the form goes into: the one a stored form is already in (its
     * work_flow_status row, so a resubmission stays in its flow), else the workflow the form key
     * is mapped to (accessSpecId), else the given one; only visible, not withdrawn workflows.
     */
    public static FormAccess getSpecForUser(DbSession session, FormSpecRepository specs, AccessControl accessControl,
            AccessControl formStore, String formKey, Long localFormId, long formSpecId, FormAccess formAccess,
            List<Long> versionIds, Long accessSpecId) {
        if (localFormId != null) {
            Long workflowId = null;
            try (Cursor cursor = session.rawQuery("SELECT work_flow_id FROM work_flow_status WHERE local_form_id = ?"
                    + " AND work_flow_id IS NOT NULL ORDER BY _id DESC LIMIT 1",
                    new String[] {String.valueOf(localFormId)})) {
                if (cursor.moveToFirst()) {
                    workflowId = cursor.getLong(0);
                }
            }
            FormAccess current = findWorkflow(session, workflowId);
            if (current != null) {
                return current;
            }
        }
        FormAccess mapped = findWorkflow(session, accessSpecId);
        return mapped != null ? mapped : formAccess;
    }

    private static FormAccess findWorkflow(DbSession session, Long workflowId) {
        if (workflowId == null) {
            return null;
        }
        try (Cursor cursor = session.rawQuery("SELECT * FROM work_flow_specs WHERE _id = ?"
                + " AND (visible IS NULL OR visible = 'true') AND (withdrawn IS NULL OR withdrawn = 'false')",
                new String[] {String.valueOf(workflowId)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            FormAccess access = new FormAccess();
            access.readFrom(cursor);
            return access;
        }
    }

    /**
     * The number after an update spec's operation: 1 adds the quantity, 2 subtracts it, 3 sets
     * it; null for no (or an unknown) operation.
     */
    private static Double applyOperation(Integer operation, double current, double quantity) {
        if (operation == null) {
            return null;
        }
        switch (operation) {
            case 1:
                return current + quantity;
            case 2:
                return current - quantity;
            case 3:
                return quantity;
            default:
                return null;
        }
    }

    /**
     * Applies the quantity to the item's stock row by the spec's operation. Without a stock row
     * there is nothing to change.
     */
    public static void updateStock(DbSession session, Double currentStock, Double quantity, StockEntry stock,
            StockFieldSpec spec, Context context) {
        if (stock == null || stock.getId() == null || spec == null) {
            return;
        }
        Double updated = applyOperation(spec.getOperation(), currentStock == null ? 0 : currentStock,
                quantity == null ? 0 : quantity);
        if (updated != null) {
            StockRepository.getInstance(context).updateQuantity(session, stock.getId(), updated);
        }
    }

    /**
     * Applies the quantity to the item's entity field (entity_fields) by the spec's operation and
     * notes the result in message. Without a stored value row there is nothing to change.
     */
    public static void updateListStock(DbSession session, Double entityQuantity, Double quantity, EntityField field,
            StockFieldSpec spec, Context context, Long localFormId, StringBuilder message, boolean isSubmit) {
        if (field == null || field.getId() == null || spec == null) {
            message.append("No entity field to update (form ").append(localFormId).append(")\n");
            return;
        }
        Double updated = applyOperation(spec.getOperation(), entityQuantity == null ? 0 : entityQuantity,
                quantity == null ? 0 : quantity);
        if (updated == null) {
            message.append("No update operation in ").append(spec).append("\n");
            return;
        }
        field.setValue(numberText(updated));
        session.update("entity_fields", field.toContentValues(null), "_id = ?",
                new String[] {String.valueOf(field.getId())});
        message.append("EntityField After Update: ").append(field).append(" (form ").append(localFormId)
                .append(isSubmit ? ", submit" : ", save").append(")\n");
        EffortApplication.logMessage(TAG, message.toString());
    }

    /**
     * Whether the items have enough for the quantities asked: each item's value of the spec's
     * entity field (a missing value counts 0) must be at least the quantity. With quantities
     * (summed per item, keyed by the item's id) each item is checked; else the one given
     * item's available and asked quantity. Shows which item falls short.
     */
    public static boolean validateListStock(Double available, Double quantity, Long entityId, StockFieldSpec spec,
            HashMap<String, Double> quantities, Context context, String formKey) {
        Map<String, Double> asked = new HashMap<>();
        Map<String, Double> held = new HashMap<>();
        if (quantities != null) {
            EntityFieldRepository fields = EntityFieldRepository.getInstance(context);
            for (Map.Entry<String, Double> entry : quantities.entrySet()) {
                EntityField field;
                try {
                    field = fields.getEntityField(Long.valueOf(entry.getKey()), spec.getEntityFieldUniqueId());
                } catch (NumberFormatException e) {
                    continue;
                }
                held.put(entry.getKey(), field == null || field.getValue() == null ? 0.0 : parseDouble(field.getValue()));
                asked.put(entry.getKey(), entry.getValue() == null ? 0.0 : entry.getValue());
            }
        } else {
            String key = String.valueOf(entityId);
            held.put(key, available == null ? 0.0 : available);
            asked.put(key, quantity == null ? 0.0 : quantity);
        }
        for (Map.Entry<String, Double> entry : asked.entrySet()) {
            double have = held.get(entry.getKey());
            if (entry.getValue() > have) {
                String name = null;
                try {
                    name = EntitiesDb.getInstance(context).getEntityName(Long.valueOf(entry.getKey()));
                } catch (NumberFormatException e) {
                    // no name: the id is shown
                }
                final String text = (name != null ? name : entry.getKey()) + ": only " + numberText(have)
                        + " available, " + numberText(entry.getValue()) + " asked";
                final Context appContext = context.getApplicationContext();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * After a form under an inventory or project lock is saved (inventoryLock: an inventory form
     * saved by an employee without access to its lock form; projectLock: a project form saved by
     * one with access; childForm: a form filled from a source inventory form): its row is marked
     * locked (forms.locked), so it stays as saved while the lock holds. values is the reusable row
     * written with. Without a lock kind or a local id nothing changes.
     */
    public static void saveFormEntry(DbSession session, PreferenceStore preferences, EmployeeRepository employees,
            InventoryStore inventoryStore, FormSpecRepository specs, InventoryStore projectStore, FieldRuleStore rules,
            ContentValues values, String formKey, Long localFormId, boolean inventoryLock, boolean projectLock,
            boolean childForm) {
        if (localFormId == null || !(inventoryLock || projectLock || childForm)) {
            return;
        }
        values.clear();
        putBoolean(values, "locked", true);
        session.update("forms", values, "_id = ?", new String[] {String.valueOf(localFormId)});
        Log.i(TAG, "form " + localFormId + " (" + formKey + ") locked after save: inventory " + inventoryLock
                + ", project " + projectLock + ", child " + childForm);
    }

    /** A number as stored in a text value: whole numbers without a fraction. */
    private static String numberText(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value) ? String.valueOf((long) value)
                : String.valueOf(value);
    }

    // ---- checking a field's value: empty is ValidWithoutData, or Invalid when required;
    // a value is ValidWithData when it is well formed, else Invalid.

    private static ValidationResult check(String value, boolean required, boolean wellFormed) {
        if (value == null || value.trim().isEmpty()) {
            return required ? ValidationResult.Invalid : ValidationResult.ValidWithoutData;
        }
        return wellFormed ? ValidationResult.ValidWithData : ValidationResult.Invalid;
    }

    /** Any value (a selected id, a text) counts as given unless it is null or blank. */
    public static ValidationResult checkRequired(Object value, boolean required) {
        return check(value == null ? null : value.toString(), required, true);
    }

    public static ValidationResult checkEmail(String value, boolean required) {
        return check(value, required, isValidEmail(value, true));
    }

    public static ValidationResult checkNumber(String value, boolean required) {
        return check(value, required, isNumber(value, false));
    }

    /** A date field's value ({@link DateUtils2#DATE_FORMAT}). */
    public static ValidationResult checkDate(String value, boolean required) {
        return check(value, required, parseDate(value) != null);
    }

    /** A date-time field's value (as DateUtils2 stores it). */
    public static ValidationResult checkDateTime(String value, boolean required) {
        return check(value, required, DateUtils2.parseDateTime(value) != null);
    }

    /** A time field's value ("HH:mm"). */
    public static ValidationResult checkTime(String value, boolean required) {
        return check(value, required, parseTimeOnly(value) != null);
    }

    /** A location field's value: "latitude,longitude" within the earth's ranges. */
    public static ValidationResult checkLocation(String value, boolean required) {
        boolean wellFormed = false;
        if (value != null) {
            String[] parts = value.split(",");
            if (parts.length == 2 && isNumber(parts[0], false) && isNumber(parts[1], false)) {
                double latitude = Double.parseDouble(parts[0].trim());
                double longitude = Double.parseDouble(parts[1].trim());
                wellFormed = Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
            }
        }
        return check(value, required, wellFormed);
    }

    /** A text field's value against the field's regular expression (none: any text). */
    public static ValidationResult checkPattern(String value, boolean required, String pattern) {
        boolean wellFormed = true;
        if (!TextUtils.isEmpty(pattern) && value != null) {
            try {
                wellFormed = value.matches(pattern);
            } catch (PatternSyntaxException e) {
                Log.w(TAG, "bad field pattern " + pattern, e);
            }
        }
        return check(value, required, wellFormed);
    }

    /**
     * Why a number is out of the field's limits, as text to follow the field's label (e.g. " should
     * be between 1 and 10."); null when it is within them, or empty, or not a number.
     */
    public static String getNumberRangeError(String value, boolean required, Number min, Number max) {
        if (!isNumber(value, false)) {
            return null;
        }
        double number = Double.parseDouble(value.trim());
        if ((min != null && number < min.doubleValue()) || (max != null && number > max.doubleValue())) {
            return rangeText(min, max, "");
        }
        return null;
    }

    /** Why a text's length is out of the field's limits, as text to follow the label; null when within. */
    public static String getLengthError(String value, boolean required, Number min, Number max) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        int length = value.length();
        if ((min != null && min.intValue() > 0 && length < min.intValue())
                || (max != null && max.intValue() > 0 && length > max.intValue())) {
            return rangeText(min != null && min.intValue() > 0 ? min : null,
                    max != null && max.intValue() > 0 ? max : null, " characters");
        }
        return null;
    }

    private static String rangeText(Number min, Number max, String unit) {
        String low = min == null ? null : getNumberFormat(null).format(min);
        String high = max == null ? null : getNumberFormat(null).format(max);
        if (low != null && high != null) {
            return " should be between " + low + " and " + high + unit + ".";
        }
        return low != null ? " should be at least " + low + unit + "." : " should be at most " + high + unit + ".";
    }

    // ---- HTTP

    /** The app's one HTTP client (shared connection pool); the server's answers can be slow. */
    public static synchronized OkHttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * The company server's base URL: the device setting {@code server_base_url} (SharedPreferences
     * "myPreferences", where a test or a run points the app at another server) when set, else the
     * string resource.
     */
    public static String getServerBaseUrl(Context context) {
        String url = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("server_base_url", "");
        return TextUtils.isEmpty(url) ? context.getString(R.string.server_base_url) : url;
    }

    /**
     * Adds the parameters every request to the company server carries: the device id
     * ({@code code}) and the app's {@code versionCode}; with withEmployee (every call but the one
     * made before login) also {@code employeeId}.
     */
    public static void appendCommonParameters(Context context, Uri.Builder builder, boolean withEmployee) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        builder.appendQueryParameter("code", preferences.getString("code", ""));
        builder.appendQueryParameter("versionCode", String.valueOf(getVersionCode(context)));
        if (withEmployee) {
            builder.appendQueryParameter("employeeId", preferences.getString("employeeId", ""));
        }
    }

    /** The request for a media file the company server keeps (service/media/download), as the employee. */
    public static Request mediaDownloadRequest(Context context, long mediaId) {
        Uri.Builder builder = Uri.parse(getServerBaseUrl(context)).buildUpon().appendEncodedPath("service/media/download/"
                + PreferenceStore.getInstance(context).getString("employeeId", "") + "/" + mediaId);
        appendCommonParameters(context, builder, true);
        return new Request.Builder().url(builder.build().toString()).build();
    }

    /**
     * The URL with its signature appended as the query parameter {@code signature}
     * (UrlSigner over the full URL and the request body; body "" for GETs).
     */
    public static String signUrl(String url, String body) {
        String signature = UrlSigner.sign(url, body, URL_SIGNING_KEY);
        return Uri.parse(url).buildUpon().appendQueryParameter("signature", signature).build().toString();
    }

    /**
     * The JSON body of the details requests (form and work details): who asks — the employee, the
     * employees under them and the device — so the server can answer with what they may see.
     */
    public static String buildRequestJson(Context context) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        JSONObject json = new JSONObject();
        try {
            putJsonLong(json, "employeeId", preferences.getLong("employeeId"));
            putJsonString(json, "employeeUnderIds", preferences.getString("employeeUnderId", ""));
            putJsonString(json, "code", preferences.getString("code", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** The ids of the form specs the employee can fill, comma-separated (for the server's form search). */
    public static String getFormSpecIds(Context context) {
        List<String> ids = new ArrayList<>();
        for (FormSpec spec : FormSpecRepository.getInstance(context).getFormSpecs(context)) {
            if (spec.getFormSpecId() != null) {
                ids.add(String.valueOf(spec.getFormSpecId()));
            }
        }
        return TextUtils.join(",", ids);
    }

    /** The local ids of the customers mapped to this employee, comma-separated ("" when none). */
    public static String getMappedCustomerIds(Context context) {
        Long employeeId = PreferenceStore.getInstance(context).getLong("employeeId");
        if (employeeId == null) {
            return "";
        }
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT _id FROM customers WHERE employee_id = ?", new String[] {String.valueOf(employeeId)})) {
            while (cursor.moveToNext()) {
                ids.add(String.valueOf(cursor.getLong(0)));
            }
        }
        return TextUtils.join(",", ids);
    }

    /** Whether the customers list is narrowed to some customer types (not every type is checked). */
    public static boolean isCustomerTypeFilterApplied(Context context) {
        EnumLookup types = EnumLookup.getInstance(context);
        int checked = types.getCheckedTypeCount();
        return checked > 0 && checked < types.getTypeIds().size();
    }

    /** Whether the customers list is narrowed to selected territories. */
    public static boolean isTerritoryFilterApplied(Context context) {
        return !TextUtils.isEmpty(TerritoryRepository.getInstance(context).getSelectedTerritoryIds());
    }

    /** Whether the customers list is narrowed to selected customer tags. */
    public static boolean isTagFilterApplied(Context context) {
        return !TextUtils.isEmpty(CustomerTagStore.getInstance(context).getSelectedTagIds());
    }

    /** Whether the employee may open this customer: viewing customers is allowed and it is on the device. */
    public static boolean canViewCustomer(PreferenceStore preferences, CustomerRepository customers, long customerId) {
        return preferences.getBoolean("viewCustomer", true) && customers.customerExists(customerId);
    }

    /**
     * Keeps a database file the server sent (an online submission's answer) where DatabaseImporter
     * imports it from; true when what arrived is an SQLite database.
     */
    public static boolean isValidDownload(Context context, Response response) {
        File file = DatabaseImporter.getDownloadFile(context);
        if (response.body() == null) {
            return false;
        }
        try (InputStream in = response.body().byteStream()) {
            copy(in, file.getAbsolutePath());
        } catch (IOException e) {
            Log.w(TAG, "download", e);
            return false;
        }
        byte[] header = new byte[16];
        try (InputStream in = new FileInputStream(file)) {
            return in.read(header) == header.length
                    && new String(header, StandardCharsets.US_ASCII).equals("SQLite format 3\u0000");
        } catch (IOException e) {
            return false;
        }
    }

    /** A device event (type: 2 the map was opened, 10/11 airplane mode on/off ...) of the employee, now to be queued. */
    public static LocationEvent createLocationEvent(Long employeeId, Long companyId, int type, Date eventTime) {
        LocationEvent event = new LocationEvent();
        event.setType(type);
        event.setEmployeeId(employeeId);
        event.setCompanyId(companyId);
        event.setEventTime(eventTime);
        return event;
    }

    // ---- storing what a server answer holds (search and details answers)

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    objects.add(json);
                }
            }
        }
        return objects;
    }

    /**
     * Stores the customers of an answer as the search answers store them (SearchResponseParser: a
     * customer with changes not yet synced keeps them). The flags and stores the callers pass along
     * are not needed for that.
     */
    public static void syncCustomers(JSONArray customers, CustomerRepository repository, Context context,
                                     boolean flag1, boolean flag2, CustomerTagStore tags, boolean flag3,
                                     Object extra, EventRepository events) {
        storeSearchAnswer(context, "customers", customers);
    }

    /** Stores the territories of an answer as the search answers store them. */
    public static void syncTerritories(JSONArray territories, Context context, TerritoryRepository repository) {
        storeSearchAnswer(context, "territories", territories);
    }

    /**
     * Stores the customers' dated events of an answer ("anniversaryEvents": customerId = the
     * customer's server id, eventTypeId, day, month, year): each replaces the customer's event of
     * that type, or is added.
     */
    public static void syncEvents(JSONArray events, Context context, EventRepository repository) {
        if (events == null) {
            return;
        }
        CustomerRepository customers = CustomerRepository.getInstance(context);
        for (int i = 0; i < events.length(); i++) {
            JSONObject json = events.optJSONObject(i);
            Long remoteCustomerId = json == null ? null : getJsonLong(json, "customerId");
            Long typeId = json == null ? null : getJsonLong(json, "eventTypeId");
            if (remoteCustomerId == null || typeId == null) {
                continue;
            }
            Long localCustomerId = customers.getLocalIdByRemoteId(remoteCustomerId);
            Anniversary event = new Anniversary();
            event.setCustomerId(localCustomerId == null ? null : String.valueOf(localCustomerId));
            event.setCustomerRemoteId(remoteCustomerId);
            event.setTypeId(typeId);
            event.setDay(getJsonInteger(json, "day"));
            event.setMonth(getJsonInteger(json, "month"));
            event.setYear(getJsonInteger(json, "year"));
            event.setDeleted(false);
            event.setDirty(false);
            if (repository.findEventTypeId(localCustomerId, remoteCustomerId, typeId) != null) {
                repository.update(event, null, localCustomerId, remoteCustomerId, typeId);
            } else {
                repository.insert(event, null);
            }
        }
    }

    private static void storeSearchAnswer(Context context, String key, JSONArray array) {
        if (array == null) {
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put(key, array);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        DbSession session = AppComponents.getInstance(context).writeSession();
        session.beginTransaction();
        try {
            new SearchResponseParser(context).store(session, answer);
            session.setTransactionSuccessful();
        } finally {
            session.endTransaction();
        }
    }

    /** The works of an answer, read (not stored) into the list. */
    public static void parseWorks(JSONArray works, List<Work> into, Context context) {
        for (JSONObject json : objects(works)) {
            Work work = Work.fromJson(json, context, false);
            if (work != null) {
                into.add(work);
            }
        }
    }

    /** Stores the work statuses of an answer. */
    public static void saveWorkStatuses(JSONArray statuses, Context context, WorkStatusRepository repository,
                                        DbSession session) {
        for (JSONObject json : objects(statuses)) {
            WorkStatus status = WorkStatus.fromJson(json, context);
            if (status != null) {
                if (session != null) {
                    repository.saveWorkStatus(session, status, null);
                } else {
                    repository.saveWorkStatus(status, null);
                }
            }
        }
    }

    /** Stores the action invitations of an answer. */
    public static void saveWorkActionInvitations(JSONArray invitations, Context context, ActionInvitationDao dao,
                                                 String syncStartTime) {
        for (JSONObject json : objects(invitations)) {
            ActionInvitation invitation = ActionInvitation.fromJson(json);
            if (invitation != null) {
                dao.saveInvitation(invitation, null);
            }
        }
    }

    /** Stores the work-form links of an answer. */
    public static void saveWorkFormMaps(JSONArray links, Context context, WorkFormLinkDao dao) {
        for (JSONObject json : objects(links)) {
            WorkFormLink link = WorkFormLink.fromJson(json);
            if (link != null) {
                dao.save(link);
            }
        }
    }

    /** Stores the action assignments of an answer (each by the server's work id). */
    public static void saveWorkActionAssignments(JSONArray assignments, Context context,
                                                 ActionAssignmentRepository repository, String syncStartTime) {
        for (JSONObject json : objects(assignments)) {
            repository.save(null, json);
        }
    }

    /** Stores the status histories of an answer (each by the server's work id). */
    public static void saveWorkStatusHistories(JSONArray histories, Context context,
                                               WorkStatusHistoryRepository repository, LocationDao locations) throws ParseException {
        for (JSONObject json : objects(histories)) {
            repository.save(null, json);
        }
    }

    /** Stores the work sharing mappings of an answer. */
    public static void saveWorkSharingMappings(JSONArray mappings, Context context, WorkSharingStore store) {
        for (JSONObject json : objects(mappings)) {
            store.save(null, json);
        }
    }

    /** The installed app's version code; 0 when unknown. */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return 0;
        }
    }

    // ---- network and device

    /** Whether a network connection is up. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the connection that is up is Wi-Fi. */
    @SuppressWarnings("deprecation")
    public static boolean isOnWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** A TelephonyManager network type as its name, e.g. "LTE". */
    public static String toNetworkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    /** The device id this app was provisioned with (setting {@code code}). */
    public static String getDeviceId(Context context) {
        return PreferenceStore.getInstance(context).getString("code", "");
    }

    public static String getDeviceModel(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The mobile signal's level, 0 (none) to 4 (great); -1 when unknown. */
    public static int getSignalLevel(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return -1;
        }
        try {
            SignalStrength strength = manager.getSignalStrength();
            return strength == null ? -1 : strength.getLevel();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Whether the text is an IMEI: 15 digits whose Luhn check digit fits. */
    public static boolean isValidImei(String imei) {
        if (imei == null || !imei.matches("\\d{15}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int digit = imei.charAt(i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0 && !imei.matches("0+");
    }

    /** Whether the text is an email address; empty text is valid unless required. */
    public static boolean isValidEmail(String email, boolean required) {
        if (email == null || email.trim().isEmpty()) {
            return !required;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** Whether the text is a phone number (7 to 15 digits, optional +); empty text is valid unless required. */
    public static boolean isValidPhoneNumber(String phone, boolean required) {
        if (phone == null || phone.trim().isEmpty()) {
            return !required;
        }
        return phone.trim().replaceAll("[\\s-]", "").matches("\\+?\\d{7,15}");
    }

    /** Whether the developer option "Don't keep activities" is on (the app's screens need it off). */
    public static boolean isDontKeepActivitiesEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    /** Whether a service of this app whose class name is (or ends with) the given name is running. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || serviceName == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            String className = info.service.getClassName();
            if (className.equals(serviceName) || className.endsWith("." + serviceName)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the activity (full class name) is on top of one of this app's tasks. */
    public static boolean isActivityRunning(Context context, String activityClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (info != null && info.topActivity != null
                    && info.topActivity.getClassName().equals(activityClassName)) {
                return true;
            }
        }
        return false;
    }

    /** The icon of the app's notifications. */
    public static int getAppIcon() {
        return R.drawable.ic_launcher_transparent;
    }

    // ---- what this build of the app offers

    /** A client-branded build (client logo on login, dashboard and notifications); not this one. */
    public static boolean isCustomBrand() {
        return false;
    }

    /** Whether the dashboard shows the transparent app logo instead of the layout's own. */
    public static boolean useTransparentLogo() {
        return false;
    }

    /** A build keeping its data in a second, secure database; this one has one database. */
    public static boolean isSecureDatabaseEnabled() {
        return false;
    }

    /** A build that is only the form app (discarding a form closes the app); not this one. */
    public static boolean isStandaloneFormApp(Context context) {
        return false;
    }

    /** A build that may not sync check-in online forms; not this one. */
    public static boolean isRestrictedBuild() {
        return false;
    }

    /** Forms record how long they were edited and auto-save as specified. */
    public static boolean isFormTimingSupported() {
        return true;
    }

    /** Screens refuse to run on a device with potentially dangerous apps (as the sync reports). */
    public static boolean isDangerousAppCheckEnabled() {
        return true;
    }

    /** Form descriptions shown in a web view may not run JavaScript. */
    public static boolean isJavaScriptBlocked() {
        return true;
    }

    /** The work filters offer re-evaluating the actionable works. */
    public static boolean isReEvaluateEnabled() {
        return true;
    }

    /** Runtime permissions don't exist before Android 6, so nothing is asked there. */
    public static boolean isPermissionCheckSkipped() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    // ---- settings

    /** A boolean setting ("true"/"false"; absent is false), e.g. an EffortProvider key constant. */
    public static boolean isSettingEnabled(String key, Context context) {
        return PreferenceStore.getInstance(context).getBoolean(key, false);
    }

    /** Whether the company enabled this module of the app (menu_entries.module_id, enabled 'true'). */
    public static boolean isFeatureEnabled(Context context, int moduleId) {
        try (Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT 1 FROM menu_entries WHERE module_id = ? AND enabled = 'true'",
                new String[] {String.valueOf(moduleId)})) {
            return cursor.moveToFirst();
        }
    }

    /** The app is read-only for this employee (setting {@code readOnlyMode}): nothing may be edited. */
    public static boolean isReadOnlyMode(Context context) {
        return PreferenceStore.getInstance(context).getBoolean("readOnlyMode", false);
    }

    /**
     * Whether work may be recorded now (a form completed, not just kept as a draft): unless the
     * company wants the day started first ({@code startWorkMandatoryForActivities}), always.
     */
    public static boolean isActivityAllowed(Context context) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        return !preferences.getBoolean("startWorkMandatoryForActivities", false) || preferences.getBoolean("working", false);
    }

    /** The employee is signed in for the day (setting {@code working}). */
    public static boolean isOnlineMode(Context context) {
        return PreferenceStore.getInstance(context).getBoolean("working", false);
    }

    /** Whether the sync shows its progress screen (setting {@code showSyncStatusDialog}). */
    public static boolean isSyncProgressRequired(Context context) {
        return PreferenceStore.getInstance(context).getBoolean("showSyncStatusDialog", false);
    }

    /** The sync frequency setting ({@code syncFrequency}), in minutes (0 when unset). */
    public static int getSyncFrequencyPreference(Context context) {
        return PreferenceStore.getInstance(context).getInt("syncFrequency", 0);
    }

    /** Whether the employee is tracked now: tracking is on and the employee is signed in. */
    public static boolean isTrackingEnabled(Context context) {
        return isSettingEnabled(EffortProvider.TRACKING_SETTING, context) && isOnlineMode(context);
    }

    /** The tracking setting as the settings provider (at that URI) holds it. */
    public static boolean isTrackingEnabled(Uri settingsUri, Context context) {
        try (Cursor cursor = context.getContentResolver().query(settingsUri, new String[] {"value"},
                "key = ?", new String[] {EffortProvider.TRACKING_SETTING}, null)) {
            return cursor != null && cursor.moveToFirst() && Boolean.parseBoolean(cursor.getString(0));
        }
    }

    /** Whether the sync provider at that URI counts records waiting to be uploaded. */
    public static boolean hasRecordsToSync(Uri syncUri, Context context) {
        try (Cursor cursor = context.getContentResolver().query(syncUri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /** How many records wait to be uploaded by the sync. */
    public static int getPendingSyncCount(Context context, boolean includeTracks) {
        try (Cursor cursor = context.getContentResolver().query(EffortProvider.SYNC_URI, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Whether records wait to be uploaded by the sync. */
    public static boolean hasPendingItems(Context context, boolean includeTracks) {
        return getPendingSyncCount(context, includeTracks) > 0;
    }

    /** Whether the user lets the app post notifications. */
    public static boolean canNotify(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // ---- permissions and storage

    public static boolean hasPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether every one of the permissions is granted. */
    public static boolean hasPermissions(String[] permissions, Context context) {
        for (String permission : permissions) {
            if (!hasPermission(permission, context)) {
                return false;
            }
        }
        return true;
    }

    /** A permission request's result: all granted (or, unflagged, any granted). */
    public static boolean arePermissionsGranted(int[] grantResults, String[] permissions, boolean all, Context context) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        boolean any = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                any = true;
            } else if (all) {
                return false;
            }
        }
        return any;
    }

    /** Logs what the user answered to a permission request. */
    public static void logPermissionResults(Context context, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Log.i(TAG, "permission " + permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED
                    ? " granted" : " denied"));
        }
    }

    /** The permissions a check-in needs: location (and the camera for a check-in photo). */
    public static boolean hasCheckInPermissions(Context context) {
        return isPermissionCheckSkipped() || hasPermissions(EffortProvider.PERMISSIONS, context);
    }

    /** Asks for the check-in permissions (request code 1). */
    public static void requestCheckInPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, EffortProvider.PERMISSIONS, 1);
    }

    /**
     * Whether the app may write its media files; before Android 10 that is the storage
     * permission, which a flagged call from an activity asks for when missing.
     */
    public static boolean hasStoragePermission(Context context, boolean request) {
        if (isPermissionCheckSkipped() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (hasPermissions(storage, context)) {
            return true;
        }
        if (request && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, storage, 1);
        }
        return false;
    }

    /** Whether shared storage is mounted for writing; flagged, the user is told when it isn't. */
    public static boolean isStorageAvailable(Context context, boolean tellUser) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted && tellUser) {
            Toast.makeText(context, "Storage is not available. Please check the device storage.",
                    Toast.LENGTH_LONG).show();
        }
        return mounted;
    }

    // ---- screens coming to the front

    /**
     * Registers the resumed screen as the app's current one (EffortApplication, cleared again by
     * activityPaused). A screen already registered under its name plus a suffix keeps that.
     */
    public static void onActivityResumed(Activity activity) {
        String name = activity.getClass().getName();
        String current = EffortApplication.getCurrentActivityName();
        if (current == null || !current.startsWith(name)) {
            EffortApplication.setCurrentActivityName(name);
        }
    }

    /** Registers the resumed screen under its name plus a suffix (one per form spec, say). */
    public static void onActivityResumed(Activity activity, String suffix) {
        EffortApplication.setCurrentActivityName(activity.getClass().getName() + (suffix == null ? "" : suffix));
    }

    /**
     * Warns once in a while when the device is set up so that records come out wrong: the date
     * and time not set automatically, or location services off while the employee is tracked.
     */
    public static void checkDeviceSettings(Context context) {
        long now = System.currentTimeMillis();
        if (now - lastDeviceSettingsWarning < DEVICE_SETTINGS_WARNING_INTERVAL) {
            return;
        }
        if (!isDateTimeCorrect(context)) {
            lastDeviceSettingsWarning = now;
            Toast.makeText(context, "Please set the device's date and time to automatic.", Toast.LENGTH_LONG).show();
        } else if (isTrackingEnabled(context) && !isLocationEnabled(context, false)) {
            lastDeviceSettingsWarning = now;
            showLocationNotification(context, context.getString(R.string.location_services_are_not_enabled_msg));
        }
    }

    /** Whether the device takes its date and time from the network. */
    public static boolean isDateTimeCorrect(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) != 0;
    }

    /** Whether any location provider (GPS or network) is on; flagged, the user is told when not. */
    public static boolean isLocationEnabled(Context context, boolean tellUser) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (!enabled && tellUser) {
            Toast.makeText(context, context.getString(R.string.location_services_are_not_enabled_msg), Toast.LENGTH_LONG).show();
        }
        return enabled;
    }

    /**
     * Makes sure the background work runs as the settings say: the sync alarm is armed (again),
     * which a reboot or an app update clears.
     */
    public static void refreshBackgroundServices(Context context) {
        scheduleSync(context);
    }

    // ---- logging

    /** Logs a user action (what was tapped, where, on which screen). */
    public static void logEvent(String category, String action, String label, String screen) {
        EffortApplication.logToDbIfEnabled("UserAction", category + ": " + action + " (" + label + ", " + screen + ")");
    }

    /** Logs that a screen was shown. */
    public static void logScreen(Context context, String screen) {
        EffortApplication.logToDbIfEnabled("ScreenView", screen);
    }

    /** Logs an error (a stack trace, say). */
    public static void logError(String error) {
        Log.e(TAG, error);
        EffortApplication.logToDbIfEnabled(TAG, error);
    }

    // ---- alarms and delayed broadcasts

    /** Arms the repeating alarm that lets SyncAlarmReceiver decide, every sync period, whether to sync. */
    public static void scheduleSync(Context context) {
        long period = EffortApplication.getSyncFrequency(getSyncFrequencyPreference(context));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent().setClassName(context, "in.dorsanex.effortplus.SyncAlarmReceiver");
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + period, period, pending);
    }

    /**
     * Readies the app's data provider (authority) for a screen that shows synced data: the sync
     * alarm is armed, and the provider's observers reload what they show.
     */
    public static void setupProvider(String authority, Context context) {
        scheduleSync(context);
        context.getContentResolver().notifyChange(Uri.parse("content://" + authority), null);
    }

    // ---- the sync (SyncService, a WorkManager worker)

    /** Starts a sync now, replacing one that waits: the provisioning run (init) or a full run. */
    public static void startSync(Context context, boolean override, boolean init, String syncSource) {
        SyncService.enqueue(context, new Data.Builder()
                .putBoolean(SyncService.KEY_OVERRIDE, override)
                .putBoolean(SyncService.KEY_INIT, init)
                .putString(SyncService.KEY_SYNC_SOURCE, syncSource)
                .build(), ExistingWorkPolicy.REPLACE);
    }

    /** Starts the provisioning sync that also authenticates the device. */
    public static void startAuthSync(Context context, boolean auth, String syncSource) {
        SyncService.enqueue(context, new Data.Builder()
                .putBoolean(SyncService.KEY_AUTH, auth)
                .putBoolean(SyncService.KEY_INIT, true)
                .putString(SyncService.KEY_SYNC_SOURCE, syncSource)
                .build(), ExistingWorkPolicy.REPLACE);
    }

    /** Asks for a sync (after local changes); a sync already waiting or running covers it. */
    public static void requestSync(Context context, String syncSource) {
        SyncService.enqueue(context, new Data.Builder()
                .putString(SyncService.KEY_SYNC_SOURCE, syncSource)
                .build(), ExistingWorkPolicy.KEEP);
    }

    /** As {@link #requestSync(Context, String)}, of a kind ("ManualSync" when the user asked). */
    public static void requestSync(Context context, String syncSource, String syncType) {
        SyncService.enqueue(context, new Data.Builder()
                .putString(SyncService.KEY_SYNC_SOURCE, syncSource)
                .putString(SyncService.KEY_SYNC_TYPE, syncType)
                .build(), ExistingWorkPolicy.KEEP);
    }

    /** Whether a sync is running now. */
    public static boolean isSyncInProgress(Context context) {
        return SyncService.isSyncRunning();
    }

    /** Sends the in-app broadcast LOCATION_TIMED_OUT after the delay (cancelled by cancelAlarm). */
    public static void scheduleTimeout(Context context, long delayMillis) {
        scheduleLocalBroadcast(context.getApplicationContext(), "in.dorsanex.effortplus.LOCATION_TIMED_OUT", 0, delayMillis);
    }

    private static void scheduleLocalBroadcast(final Context context, final String action, int requestCode, long delayMillis) {
        cancelAlarm(action, requestCode, context);
        Runnable send = new Runnable() {
            @Override
            public void run() {
                pendingBroadcasts.remove(action + "#" + requestCode);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
            }
        };
        pendingBroadcasts.put(action + "#" + requestCode, send);
        handler.postDelayed(send, delayMillis);
    }

    /** Cancels a delayed broadcast of this action and request code that hasn't gone out yet. */
    public static void cancelAlarm(String action, int requestCode, Context context) {
        Runnable pending = pendingBroadcasts.remove(action + "#" + requestCode);
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
    }

    // ---- notifications

    private static NotificationCompat.Builder notification(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(getAppIcon())
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && canNotify(context)) {
            manager.notify(id, builder.build());
        }
    }

    private static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    private static PendingIntent activityIntent(Context context, Intent intent) {
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The app's start, as the launcher opens it. */
    private static Intent launchIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return intent != null ? intent : new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
    }

    /** Location services are off: a notification that opens the location settings. */
    public static void showLocationNotification(Context context, String message) {
        notify(context, LOCATION_NOTIFICATION_ID, notification(context, context.getString(R.string.app_name), message)
                .setContentIntent(activityIntent(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))));
    }

    public static void clearLocationNotification(Context context) {
        cancelNotification(context, LOCATION_NOTIFICATION_ID);
    }

    /** The device keeps failing to give a location: a notification with what to try. */
    public static void showLocationErrorNotification(Context context, String message) {
        notify(context, LOCATION_ERROR_NOTIFICATION_ID, notification(context, "Location not captured", message)
                .setContentIntent(activityIntent(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))));
    }

    public static void cancelLocationErrorNotification(Context context) {
        cancelNotification(context, LOCATION_ERROR_NOTIFICATION_ID);
    }

    /** Records wait to be uploaded: a notification that opens the app. */
    public static void showPendingNotification(Context context, String title, String message) {
        notify(context, PENDING_NOTIFICATION_ID, notification(context, title, message.trim())
                .setContentIntent(activityIntent(context, launchIntent(context))));
    }

    /** Works wait for the employee's answer: a notification that opens the app. */
    public static void showWorkInvitationNotification(Context context) {
        notify(context, WORK_INVITATION_NOTIFICATION_ID, notification(context, "Work invitations",
                "You have pending work invitations.")
                .setContentIntent(activityIntent(context, launchIntent(context))));
    }

    /** Tells the employee that an action of a work was given to someone else. */
    public static void notifyReassignment(Context context, String actionLabel, String workLabel, String workName,
                                          long workSpecId) {
        String text = actionLabel + " of " + (workLabel == null ? "" : workLabel) + (workName == null ? "" : workName)
                + " has been reassigned.";
        notify(context, (int) (REASSIGNMENT_NOTIFICATION_BASE + workSpecId % 1000),
                notification(context, "Action reassigned", text)
                        .setContentIntent(activityIntent(context, launchIntent(context))));
    }

    /**
     * Performs one of the work spec's system actions (by its unique id) on the work by itself, as
     * WorkActivity.saveWorkProgress records an action done without a form: the work's status moves
     * to the action and the action is recorded as performed and completed, both to be synced.
     * actionName names it in the log.
     */
    public static void processAutoAction(Context context, String actionUniqueId, String actionName,
                                         Long localWorkId, long workSpecId) {
        if (actionUniqueId == null || !isSet(localWorkId)) {
            return;
        }
        ActionSpec spec = null;
        for (ActionSpec candidate : ActionSpecRepository.getInstance(context).getActionSpecs(workSpecId)) {
            if (actionUniqueId.equals(candidate.getUniqueId())) {
                spec = candidate;
                break;
            }
        }
        if (spec == null) {
            return;
        }
        WorkStatusRepository statuses = WorkStatusRepository.getInstance(context);
        DbSession session = AppComponents.getInstance(context).writeSession();
        Date now = new Date();
        session.beginTransaction();
        try {
            WorkStatus status = statuses.getWorkStatus(session, localWorkId);
            if (status == null) {
                status = new WorkStatus();
                status.setWorkSpecId(workSpecId);
                status.setLocalWorkId(localWorkId);
            }
            status.setActionSpecId(spec.getId());
            status.setActionName(spec.getName());
            status.setDirty(true);
            status.setModifiedTime(now);
            statuses.saveWorkStatus(session, status, null);

            ActionStatus performed = new ActionStatus();
            performed.setWorkSpecId(workSpecId);
            performed.setLocalWorkId(localWorkId);
            performed.setActionSpecId(spec.getId());
            performed.setCompleted(true);
            performed.setCompletedTime(now);
            performed.setFormAssociated(false);
            performed.setDirty(true);
            performed.setModifiedTime(now);
            AccessRepository.getInstance(context).save(session, performed);
            session.setTransactionSuccessful();
        } finally {
            session.endTransaction();
        }
        EffortApplication.logToDbIfEnabled("AppUtils", actionName + "performed by itself on work " + localWorkId);
    }

    /**
     * Copies a value an action's form recorded into the work with that code in the work spec: its
     * own form's value of the field with that key (unique id or identifier) takes it, when the form
     * holds that field.
     */
    public static void applyActionFieldValue(Context context, String fieldKey, String value, String workCode,
                                             long workSpecId) {
        if (fieldKey == null) {
            return;
        }
        Long localFormId = WorkRepository.getInstance(context).getFormIdByCode(workCode, workSpecId);
        FieldValueRepository values = FieldValueRepository.getInstance(context);
        FieldValue2 stored = localFormId == null ? null : values.getFieldValue(localFormId, fieldKey);
        if (stored == null || TextUtils.equals(stored.getValue(), value)) {
            return;
        }
        stored.setValue(value);
        stored.setDisplayValue(value);
        stored.setDirty(true);
        values.saveFieldValue(stored);
    }

    /** Removes the notification posted for a work (its id narrowed to int). */
    public static void cancelWorkNotification(int workId, Context context) {
        cancelNotification(context, workId);
    }

    /** While the employee is signed in, an ongoing notification says so; it goes when they sign out. */
    public static void updateWorkNotification(Context context) {
        if (!isOnlineMode(context)) {
            cancelNotification(context, WORK_NOTIFICATION_ID);
            return;
        }
        notify(context, WORK_NOTIFICATION_ID, notification(context, context.getString(R.string.app_name),
                "You are signed in for the day.")
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(activityIntent(context, launchIntent(context))));
    }

    /** Asks the app's home-screen widgets, if the user placed any, to redraw. */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo provider : manager.getInstalledProviders()) {
            if (provider.provider.getPackageName().equals(context.getPackageName())) {
                int[] ids = manager.getAppWidgetIds(provider.provider);
                if (ids.length > 0) {
                    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            .setComponent(provider.provider)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
                }
            }
        }
    }

    /** After the employee signed in or out: the work notification and the widgets follow. */
    public static void refreshWorkState() {
        EffortApplication application = EffortApplication.getInstance();
        if (application != null) {
            updateWorkNotification(application);
            updateWidgets(application);
        }
    }

    /** Forms changed on the device: the screens showing forms and the pending-sync count reload. */
    public static void notifyFormChanged(Context context) {
        context.getContentResolver().notifyChange(EffortProvider.Forms.CONTENT_URI, null);
        context.getContentResolver().notifyChange(EffortProvider.SYNC_URI, null);
    }

    // ---- media files: the app's folder in shared storage, named after the app

    /** The folder the app keeps its media in; files outside it are never deleted by the app. */
    public static String getMediaDirectoryPath() {
        EffortApplication application = EffortApplication.getInstance();
        String name = application != null ? application.getString(R.string.app_name) : "EFFORT Plus";
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name;
    }

    /** Makes sure the media folder exists before a file is captured, picked or downloaded into it. */
    public static void prepareStorage(Context context) {
        File directory = new File(getMediaDirectoryPath());
        if (!directory.exists() && !directory.mkdirs()) {
            Log.w(TAG, "could not create " + directory);
        }
    }

    private static String newMediaPath(String prefix, String extension) {
        return getMediaDirectoryPath() + "/" + prefix + getCurrentTimestamp() + "-" + generateFileId() + extension;
    }

    /** A new file for a camera picture. */
    public static String getImagePath(Context context) {
        return newMediaPath("img-", ".jpg");
    }

    /** A new file for a signature. */
    public static String getSignaturePath(Context context) {
        return newMediaPath("sign-", ".png");
    }

    public static String getAudioPath(Context context) {
        return newMediaPath("audio-", ".m4a");
    }

    public static String getVideoPath(Context context) {
        return newMediaPath("video-", ".mp4");
    }

    /** Where the downloaded update of the app is kept. */
    public static String getApkFilePath(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return (directory != null ? directory : context.getFilesDir()).getAbsolutePath() + "/effortplus.apk";
    }

    /** The company's screen background, as the sync stores it ("" when it hasn't). */
    public static String getBackgroundImagePath(Context context) {
        File file = new File(getMediaDirectoryPath() + "/theme_background.png");
        return file.exists() ? file.getAbsolutePath() : "";
    }

    /** Copies a file; false when it couldn't be read or written. */
    public static boolean copyFile(Context context, String sourcePath, String targetPath) {
        try (InputStream in = new FileInputStream(sourcePath)) {
            return copy(in, targetPath);
        } catch (IOException e) {
            Log.w(TAG, "copy " + sourcePath, e);
            return false;
        }
    }

    /** Copies what a content or file URI holds into a file; false when it couldn't. */
    public static boolean copyUriToFile(Context context, Uri uri, String targetPath) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null && copy(in, targetPath);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "copy " + uri, e);
            return false;
        }
    }

    private static boolean copy(InputStream in, String targetPath) throws IOException {
        File target = new File(targetPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        return true;
    }

    /** The file a URI stands for: its path for a file URI; for a content URI a copy in the media folder. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        String path = newMediaPath("file-", extension == null ? "" : "." + extension);
        return copyUriToFile(context, uri, path) ? path : null;
    }

    /** Tells the media store about a new file so gallery and file apps see it. */
    public static void registerMediaFile(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
    }

    /** A picture at most about 1280 pixels on its longer side; null when it can't be read. */
    public static Bitmap loadBitmap(String path, Context context) {
        return decodeSampled(path, 1280);
    }

    /** A small picture for a field's preview; null when it can't be read. */
    public static Bitmap loadThumbnail(String path, Context context) {
        return decodeSampled(path, 320);
    }

    private static Bitmap decodeSampled(String path, int maxSide) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** A camera picture's bytes as a bitmap. */
    public static Bitmap decodeBitmap(byte[] data, Context context) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Degrees to turn a picture from the camera so it stands as the screen shows it. */
    @SuppressWarnings("deprecation")
    public static int getCameraRotation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Shrinks a picture in place (JPEG, longer side at most 1280 pixels) to save space and upload time. */
    public static void compressImage(String path, Context context) {
        compressImage(context, path, null);
    }

    /** Shrinks a picture in place until it is at most maxKilobytes (null: only resized). */
    public static void compressImage(Context context, String path, Integer maxKilobytes) {
        Bitmap bitmap = loadBitmap(path, context);
        if (bitmap == null) {
            return;
        }
        int quality = 85;
        try {
            do {
                try (OutputStream out = new FileOutputStream(path)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                }
                quality -= 10;
            } while (maxKilobytes != null && maxKilobytes > 0 && new File(path).length() > maxKilobytes * 1024L
                    && quality > 10);
        } catch (IOException e) {
            Log.w(TAG, "compress " + path, e);
        }
    }

    /**
     * Writes a captured picture to the path with the capture time (and the employee's name, when
     * the company wants it) printed on it, turned as its EXIF orientation says. Format 4 is PNG,
     * anything else JPEG.
     */
    public static void stampImage(Bitmap bitmap, Context context, String path, boolean withLocation,
                                  Location location, int format, String orientation) {
        Bitmap upright = rotate(bitmap, orientation);
        Bitmap stamped = upright.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(stamped);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setTextSize(Math.max(16f, stamped.getWidth() / 30f));
        float line = paint.getTextSize() * 1.3f;
        float y = line;
        canvas.drawText(getDateTimeFormat(context).format(new Date()), line / 2, y, paint);
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        if (preferences.getBoolean("employeenameoncapturedproof", false)) {
            y += line;
            canvas.drawText(preferences.getString("employeeName", ""), line / 2, y, paint);
        }
        if (withLocation && location != null) {
            y += line;
            canvas.drawText(location.getLatitude() + ", " + location.getLongitude(), line / 2, y, paint);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            stamped.compress(format == 4 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "stamp " + path, e);
        }
    }

    private static Bitmap rotate(Bitmap bitmap, String exifOrientation) {
        int degrees;
        int orientation;
        try {
            orientation = exifOrientation == null ? 0 : Integer.parseInt(exifOrientation.trim());
        } catch (NumberFormatException e) {
            orientation = 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // ---- work actions: conditions, allowed actions, location

    /** The screens' request code for a current-location capture (extra "object" = the ActionResult). */
    private static final int REQUEST_CURRENT_LOCATION = 1001;

    /**
     * Whether a field's value meets a condition: conditionType 0 equals, 1 differs, 2 greater, 3
     * less, 4 at least, 5 at most (numbers when both sides are numbers, else the text or the shown
     * text, ignoring case); for date fields (types 3, 11, 19) 12 after, 13 before, 14 between
     * ("from,to"), 15 on, 16 not on, 25 on or before, 26 on or after; 21 is (the text or the shown
     * text, ignoring case), 22 isn't, 23 blank, 24 not blank. Anything else holds.
     */
    public static boolean evaluateCondition(String value, String displayValue, Integer fieldType,
                                            ActionSpecCondition condition) {
        return matchesValue(value, displayValue, fieldType, condition.getConditionType(), condition.getValue());
    }

    /** Whether the work's field value meets the reassignment rule's condition (as evaluateCondition). */
    public static boolean matchesCondition(FieldValue2 fieldValue, ActionRowDto rule) {
        return matchesValue(fieldValue.getValue(), fieldValue.getDisplayValue(), fieldValue.getType(),
                rule.getConditionType(), rule.getValue());
    }

    private static boolean matchesValue(String value, String displayValue, Integer fieldType, Integer operator,
                                        String expected) {
        int op = operator == null ? 0 : operator;
        switch (op) {
            case 21: return expected != null && (expected.equalsIgnoreCase(value) || expected.equalsIgnoreCase(displayValue));
            case 22: return expected == null || !(expected.equalsIgnoreCase(value) || expected.equalsIgnoreCase(displayValue));
            case 23: return TextUtils.isEmpty(value);
            case 24: return !TextUtils.isEmpty(value);
            default: break;
        }
        if (fieldType != null && (fieldType == 3 || fieldType == 11 || fieldType == 19) && op >= 12) {
            String[] bounds = expected == null ? new String[0] : expected.split(",");
            Date actual = parseConditionDate(value, fieldType);
            Date first = bounds.length > 0 ? parseConditionDate(bounds[0].trim(), fieldType) : null;
            if (actual == null || first == null) {
                return false;
            }
            int c = actual.compareTo(first);
            switch (op) {
                case 12: return c > 0;
                case 13: return c < 0;
                case 14:
                    Date last = bounds.length > 1 ? parseConditionDate(bounds[1].trim(), fieldType) : null;
                    return last != null && c >= 0 && actual.compareTo(last) <= 0;
                case 15: return c == 0;
                case 16: return c != 0;
                case 25: return c <= 0;
                case 26: return c >= 0;
                default: return true;
            }
        }
        if (op > 5) {
            return true;
        }
        Double number = parseNumber(value);
        Double other = parseNumber(expected);
        if (number != null && other != null) {
            int c = number.compareTo(other);
            switch (op) {
                case 1: return c != 0;
                case 2: return c > 0;
                case 3: return c < 0;
                case 4: return c >= 0;
                case 5: return c <= 0;
                default: return c == 0;
            }
        }
        boolean equal = expected != null && (expected.equalsIgnoreCase(value) || expected.equalsIgnoreCase(displayValue));
        switch (op) {
            case 0: return equal;
            case 1: return !equal;
            default: return false;
        }
    }

    private static Date parseConditionDate(String text, int fieldType) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return fieldType == 3 ? parseDate(text) : fieldType == 11 ? parseTimeOnly(text) : DateUtils2.parseDateTime(text);
    }

    private static Double parseNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whether finishing the action with this form ends the work: some work-end action of its spec
     * follows it and the form's values meet the conditions of that way (ApprovalRuleStore, folded
     * left to right: joinType 0 ORs, any other ANDs; a field without a value fails its condition).
     */
    public static boolean isWorkEndActionSatisfied(DbSession session, Context context, Long actionSpecId,
                                                   Long localFormId) {
        if (actionSpecId == null || localFormId == null) {
            return false;
        }
        ActionSpecRepository actionSpecs = ActionSpecRepository.getInstance(context);
        ActionSpec action = actionSpecs.getActionSpec(session, actionSpecId);
        if (action == null || action.getWorkSpecId() == null) {
            return false;
        }
        for (ActionSpec next : actionSpecs.getActionSpecs(session, action.getWorkSpecId())) {
            if (!next.isWorkEndAction()) {
                continue;
            }
            List<ActionSpecCondition> conditions = ApprovalRuleStore.getInstance(context)
                    .getConditions(session, actionSpecId, next.getId());
            if (conditions.isEmpty()) {
                continue;
            }
            boolean result = true;
            for (int i = 0; i < conditions.size(); i++) {
                ActionSpecCondition condition = conditions.get(i);
                FieldValue2 value = FieldValueRepository.getInstance(context)
                        .getFieldValue(session, localFormId, condition.getFieldSpecId());
                FieldSpec spec = FieldSpecStore.getInstance(context).getFieldSpec(condition.getFieldSpecId());
                boolean holds = value != null && evaluateCondition(value.getValue(), value.getDisplayValue(),
                        spec != null ? spec.getType() : value.getType(), condition);
                if (i == 0) {
                    result = holds;
                } else if (condition.getJoinType() != null && condition.getJoinType() == 0) {
                    result = result || holds;
                } else {
                    result = result && holds;
                }
            }
            if (result) {
                return true;
            }
        }
        return false;
    }

    /**
     * The actions the employee can take on the work now, as comma-separated action spec ids: the
     * ones that may follow its current action (every action of its spec when it has none yet).
     */
    public static String getAllowedActions(Context context, Long localWorkId, Work work) {
        if (work == null) {
            return "";
        }
        WorkStatus status = WorkStatusRepository.getInstance(context).getWorkStatus(localWorkId);
        List<ActionSpec> actions = status != null && status.getActionSpecId() != null
                ? ActionRuleEvaluator.getInstance(context).getNextActions(status.getActionSpecId(), localWorkId)
                : ActionSpecRepository.getInstance(context).getActionSpecs(work.getWorkSpecId());
        List<String> ids = new ArrayList<>();
        for (ActionSpec action : actions) {
            if (action.getId() != null) {
                ids.add(String.valueOf(action.getId()));
            }
        }
        return TextUtils.join(",", ids);
    }

    /**
     * Whether moving from the work's current action (statusActionSpecId; 0 when none) to the action
     * needs a location: either action is marked location-mandatory.
     */
    public static boolean isLocationRequiredForStatus(Context context, Long actionSpecId, long statusActionSpecId) {
        ActionSpecRepository actionSpecs = ActionSpecRepository.getInstance(context);
        ActionSpec action = actionSpecId == null ? null : actionSpecs.getActionSpec(actionSpecId);
        ActionSpec current = statusActionSpecId == 0 ? null : actionSpecs.getActionSpec(statusActionSpecId);
        return action != null && action.isLocationMandatory() || current != null && current.isLocationMandatory();
    }

    /**
     * Whether the device can give a location for a capture (LocationCaptureActivity's
     * currentAction): it has a location provider; a sign-in / sign-out (1, 2) also needs the
     * company to want its location (locServSignInOut not "0").
     */
    public static boolean isLocationSupported(Context context, int currentAction) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || manager.getAllProviders().isEmpty()) {
            return false;
        }
        return !(currentAction == 1 || currentAction == 2)
                || !"0".equals(PreferenceStore.getInstance(context).getString("locServSignInOut", "1"));
    }

    /**
     * Whether an action on the customer waits for the current location first
     * (enableProximityForActivities and no location yet): then the capture is started (the
     * activity's request 1001 gets the ActionResult back, for verifyCheckIn) and this says yes.
     */
    public static boolean isLocationCaptureRequired(Activity activity, Long customerId, Location location,
                                                    String action, CheckInContext checkInContext) {
        if (location != null || !PreferenceStore.getInstance(activity).getBoolean("enableProximityForActivities", false)) {
            return false;
        }
        ActionResult pending = new ActionResult();
        pending.setAction(action);
        pending.setEntityId(customerId);
        pending.setCheckInContext(checkInContext);
        Intent intent = new Intent(activity, CaptureCurrentLocationDialogActivity.class);
        intent.putExtra("object", pending);
        activity.startActivityForResult(intent, REQUEST_CURRENT_LOCATION);
        return true;
    }

    // ---- form fields

    /**
     * A number value with exactly that many decimals (half up; e.g. "12.345", 2 -> "12.35");
     * a value that isn't a number comes back as it is.
     */
    public static String formatDecimal(FormField field, int decimals, String value) {
        Double number = parseNumber(value);
        if (number == null || decimals < 0) {
            return value;
        }
        return new java.math.BigDecimal(value.trim()).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** Whether the media field's file still has to go to the server (not uploaded, no media id yet). */
    public static boolean hasMediaToUpload(FormField field) {
        FieldValue attachment = field.getAttachment();
        return attachment == null || attachment.getMediaId() == null && !Boolean.TRUE.equals(attachment.isUploaded());
    }

    /** Whether the media field of this spec is among the views with its file removed. */
    public static boolean isClearedInViews(Long fieldSpecId, List<FormField> views) {
        if (fieldSpecId == null || views == null) {
            return false;
        }
        for (FormField view : views) {
            if (fieldSpecId.equals(view.getFieldSpecId())) {
                FieldValue attachment = view.getAttachment();
                return TextUtils.isEmpty(view.getValue())
                        && (attachment == null || TextUtils.isEmpty(attachment.getLocalPath()));
            }
        }
        return false;
    }

    /** The text shown in parentheses after a field's label while it is filled: its hint; null when none. */
    public static String getFieldHint(FormField field) {
        return TextUtils.isEmpty(field.getHint()) ? null : field.getHint();
    }

    /** Whether the element's rule action is this one (1 read-only, 2 hidden, 3 mandatory when the rules fail / pass). */
    public static boolean hasFlag(Integer flags, int flag) {
        return flags != null && flags == flag;
    }

    /**
     * Whether the field's value meets the rule's condition, read by the field rules' own codes as
     * AdvancedFormActivity.evaluateRule reads them (text 1 is, 2 contains ...; numbers 6-11; dates
     * 12-16; 19/20 checked; lists 21-24), not evaluateCondition's; negated rules invert it.
     */
    public static boolean isRuleSatisfied(FormField field, FieldRule rule) {
        return isRuleSatisfied(field, rule, null);
    }

    /** isRuleSatisfied with fallbackValue standing for the value when there is no field. */
    public static boolean isRuleSatisfied(FormField field, FieldRule rule, String fallbackValue) {
        String value = field != null ? field.getValue() : fallbackValue;
        String displayValue = field != null ? field.getDisplayValue() : fallbackValue;
        Integer type = field != null ? field.getType() : Integer.valueOf(rule.getFieldType());
        boolean holds = field != null ? AdvancedFormActivity.evaluateRule(field, rule, fallbackValue)
                : matchesValue(value, displayValue, type, rule.getOperator(), rule.getComparisonValue());
        return rule.isNegated() != holds;
    }

    /**
     * Whether the number field's value compares with other as the rule's operator says (0 equal, 1
     * different, 2 greater, 3 less, 4 at least, 5 at most); an empty side or a text that isn't a
     * number passes.
     */
    public static boolean validateNumberRule(String other, FormField field, ValidationRule rule) {
        Double value = parseNumber(field.getValue());
        Double bound = parseNumber(other);
        if (value == null || bound == null || rule.getOperator() > 5) {
            return true;
        }
        return matchesValue(field.getValue(), null, null, rule.getOperator(), other);
    }

    /**
     * Whether the date, time or date-time field's value compares with from (and, for 14 between,
     * to) as the rule's operator says (12 after, 13 before, 15 on, 16 not on, 25 on or before, 26
     * on or after). literal: the bounds are the rule's own text, read strictly in the field's
     * format; else field values, read in any storage format. A side that can't be read passes.
     */
    public static boolean validateDateRule(String from, String to, FormField field, ValidationRule rule,
                                           boolean literal, Context context) {
        Integer type = field.getType();
        int fieldType = type == null ? 3 : type;
        Date value = parseConditionDate(field.getValue(), fieldType);
        Date first = literal ? parseConditionDate(from, fieldType) : parseAnyDate(from);
        if (value == null || first == null) {
            return true;
        }
        int c = value.compareTo(first);
        switch (rule.getOperator()) {
            case 12: return c > 0;
            case 13: return c < 0;
            case 14:
                Date last = literal ? parseConditionDate(to, fieldType) : parseAnyDate(to);
                return last == null || c >= 0 && value.compareTo(last) <= 0;
            case 15: return c == 0;
            case 16: return c != 0;
            case 25: return c <= 0;
            case 26: return c >= 0;
            default: return true;
        }
    }

    /**
     * The message of a validation rule the field's answer breaks, or null when the rule holds. The
     * rule compares the field with its left side: the rule's own value, else the value of the field
     * it names (by unique id) among fields; a date rule's right side (between) is found the same way.
     * Number fields (2, 16) use validateNumberRule, date and time fields (3, 11, 19) validateDateRule
     * (literal: a value the rule gives is read strictly in the field's format); other types, an
     * empty answer (value and displayValue) or a named field that is not on the form break nothing.
     */
    public static String evaluateValidation(FormField field, String displayValue, ValidationRule rule,
                                            List<FormField> fields, boolean literal, Context context) {
        if (field == null || rule == null || field.getType() == null
                || TextUtils.isEmpty(field.getValue()) && TextUtils.isEmpty(displayValue)) {
            return null;
        }
        String left = rule.getLeftValue() != null ? rule.getLeftValue() : findValue(fields, rule.getLeftField());
        if (left == null) {
            return null;
        }
        int type = field.getType();
        boolean holds = true;
        if (type == 2 || type == 16) {
            holds = validateNumberRule(left, field, rule);
        } else if (type == 3 || type == 11 || type == 19) {
            String right = rule.getRightValue() != null ? rule.getRightValue() : findValue(fields, rule.getRightField());
            holds = validateDateRule(left, right, field, rule, literal && rule.getLeftValue() != null, context);
        }
        if (holds) {
            return null;
        }
        return TextUtils.isEmpty(rule.getMessage()) ? "Validation failed" : rule.getMessage();
    }

    private static String findValue(List<FormField> fields, String key) {
        FormField other = findField(fields, key);
        return other == null ? null : other.getValue();
    }

    /** The field of the list whose unique id (else identifier) is key, or null. */
    private static FormField findField(List<FormField> fields, String key) {
        if (fields == null || TextUtils.isEmpty(key)) {
            return null;
        }
        for (FormField other : fields) {
            if (key.equals(other.getUniqueId())) {
                return other;
            }
        }
        for (FormField other : fields) {
            if (key.equals(other.getIdentifier())) {
                return other;
            }
        }
        return null;
    }

    /**
     * The colour (hex digits without '#', from the rule's target) a colour rule gives the field
     * when its condition holds, else null. The condition reads the field the rule names (unique id
     * or identifier, among fields), or the field itself when the rule names none. strict: a named
     * field that is not on the form gives no colour (else the field's own value is read).
     */
    public static String resolveColorCode(FormField field, FieldRule rule, List<FormField> fields, boolean strict,
                                          Context context) {
        FormField source = findField(fields, rule.getFieldKey());
        if (source == null) {
            if (strict && !TextUtils.isEmpty(rule.getFieldKey())) {
                return null;
            }
            source = field;
        }
        if (TextUtils.isEmpty(rule.getTarget()) || !isRuleSatisfied(source, rule)) {
            return null;
        }
        String color = rule.getTarget().trim();
        return color.startsWith("#") ? color.substring(1) : color;
    }

    /**
     * The message of a reference check the field's answer fails, else null: the answer (its value,
     * or displayValue when it holds none) is compared, by the rule's operator, with the value of
     * the field the rule reads (unique id or identifier, among fields); the message is the rule's
     * target. A referenced field that is not on the form fails the check when strict, else passes.
     */
    public static String evaluateChildRef(FormField field, String displayValue, FieldRule rule, List<FormField> fields,
                                          boolean strict, Context context) {
        String message = TextUtils.isEmpty(rule.getTarget()) ? "Validation failed" : rule.getTarget();
        FormField other = findField(fields, rule.getFieldKey());
        if (other == null) {
            return strict ? message : null;
        }
        String value = TextUtils.isEmpty(field.getValue()) ? displayValue : field.getValue();
        boolean holds = matchesValue(value, displayValue, field.getType(), rule.getOperator(), other.getValue());
        return rule.isNegated() != holds ? null : message;
    }

    private static Date parseAnyDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Date date = DateUtils2.parseDateTime(text);
        return date != null ? date : parseDate(text);
    }

    /** A thin line under the field, between it and the next one. */
    public static void addSeparator(Context context, FormField field, LinearLayout layout) {
        View line = new View(context);
        line.setBackgroundColor(Color.LTGRAY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, Math.round(context.getResources().getDisplayMetrics().density)));
        int margin = Math.round(4 * context.getResources().getDisplayMetrics().density);
        params.setMargins(0, margin, 0, margin);
        layout.addView(line, params);
    }

    /** Finishes the field's row: the reason its value was last found invalid, in red under it. */
    public static void decorateField(Context context, FormField field, LinearLayout layout) {
        if (TextUtils.isEmpty(field.getErrorMessage())) {
            return;
        }
        TextView error = new TextView(context);
        error.setText(field.getErrorMessage());
        error.setTextColor(Color.RED);
        error.setTextSize(12);
        layout.addView(error, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // ---- work services, reminders

    /** The works list: of the only work spec when there is one, else of all. */
    public static void openWorkSpecs(Activity activity) {
        List<WorkSpec> specs = WorkSpecRepository.getInstance(activity).getWorkSpecs();
        Intent intent = new Intent(activity, WorksActivity.class);
        intent.putExtra("_id", specs.size() == 1 && specs.get(0).getId() != null ? specs.get(0).getId().longValue() : 0L);
        activity.startActivity(intent);
    }

    private static final long WORKS_NOTIFICATION_INTERVAL = 3 * 60 * 60 * 1000L;

    /**
     * The reminder of the works the employee can act on (a notification opening them), and the
     * alarm (ActionableWorksNotificationReceiver) that brings it back in three hours; with
     * alarmOnly, just the alarm.
     */
    public static void scheduleWorksNotification(Context context, boolean alarmOnly) {
        if (!alarmOnly) {
            int count = 0;
            WorkRepository works = WorkRepository.getInstance(context);
            for (WorkSpec spec : WorkSpecRepository.getInstance(context).getWorkSpecs()) {
                count += works.getActionableWorks(spec.getId()).size();
            }
            if (count > 0) {
                Intent open = new Intent(context, WorksActivity.class).putExtra("_id", 0L)
                        .putExtra("enableActionableFilter", true);
                notify(context, WORKS_NOTIFICATION_ID, notification(context, context.getString(R.string.app_name),
                        count + (count == 1 ? " work waits" : " works wait") + " for your action.")
                        .setContentIntent(activityIntent(context, open)));
            } else {
                cancelNotification(context, WORKS_NOTIFICATION_ID);
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WORKS_NOTIFICATION_INTERVAL,
                    worksNotificationAlarm(context));
        }
    }

    private static PendingIntent worksNotificationAlarm(Context context) {
        Intent intent = new Intent().setClassName(context, "in.dorsanex.effortplus.ActionableWorksNotificationReceiver");
        return PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The hourly alarm of WorkInvitationReceiver, which notifies pending work invitations. */
    private static PendingIntent workInvitationAlarm(Context context) {
        Intent intent = new Intent().setClassName(context, "in.dorsanex.effortplus.WorkInvitationReceiver");
        return PendingIntent.getBroadcast(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Signed in: the sync alarm, the works and invitations reminder alarms and the work notification. */
    public static void startWorkServices(Context context) {
        scheduleSync(context);
        scheduleWorksNotification(context, true);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, workInvitationAlarm(context));
        }
        updateWorkNotification(context);
    }

    /** Signed out: the works and invitations reminders and the shift-end reminder stop; the work notification goes. */
    public static void stopWorkServices(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(worksNotificationAlarm(context));
            alarmManager.cancel(workInvitationAlarm(context));
        }
        cancelNotification(context, WORKS_NOTIFICATION_ID);
        WorkManager.getInstance(context).cancelUniqueWork(WORK_END_REMINDER);
        updateWorkNotification(context);
    }

    private static final String WORK_END_REMINDER = "workEndReminder";
    private static final String CHECK_OUT_REMINDER = "checkOutReminder";

    /** At the end of the shift (epoch ms), while still signed in, a reminder to stop work. */
    public static void scheduleWorkEnd(Context context, long endTime) {
        scheduleReminder(context, WORK_END_REMINDER, endTime, new Data.Builder()
                .putString(ReminderWorker.KEY_TYPE, WORK_END_REMINDER).build());
    }

    /** At triggerAt (epoch ms), if still checked in to the customer, a reminder to check out. */
    public static void scheduleCheckOutReminder(Context context, long triggerAt, long customerId) {
        scheduleReminder(context, CHECK_OUT_REMINDER, triggerAt, new Data.Builder()
                .putString(ReminderWorker.KEY_TYPE, CHECK_OUT_REMINDER)
                .putLong(ReminderWorker.KEY_CUSTOMER_ID, customerId).build());
    }

    private static void scheduleReminder(Context context, String name, long triggerAt, Data input) {
        long delay = Math.max(0L, triggerAt - System.currentTimeMillis());
        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(ReminderWorker.class)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .setInputData(input)
                        .build());
    }

    /** Shows a reminder scheduled by scheduleWorkEnd / scheduleCheckOutReminder, if it still applies. */
    public static class ReminderWorker extends Worker {
        static final String KEY_TYPE = "type";
        static final String KEY_CUSTOMER_ID = "customerId";

        public ReminderWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            PreferenceStore preferences = PreferenceStore.getInstance(context);
            if (WORK_END_REMINDER.equals(getInputData().getString(KEY_TYPE))) {
                if (preferences.getBoolean("working", false)) {
                    AppUtils.notify(context, REMINDER_NOTIFICATION_ID, notification(context, context.getString(R.string.app_name),
                            "Your shift has ended. Please stop work.")
                            .setContentIntent(activityIntent(context, launchIntent(context))));
                }
            } else {
                long customerId = getInputData().getLong(KEY_CUSTOMER_ID, 0L);
                if (customerId != 0L && areEqual(customerId, preferences.getLong("checkInCustomer"))) {
                    Customer customer = CustomerRepository.getInstance(context).getCustomer(customerId);
                    AppUtils.notify(context, REMINDER_NOTIFICATION_ID, notification(context, context.getString(R.string.app_name),
                            "You are still checked in to " + (customer != null ? customer.getName() : "a customer")
                                    + ". Remember to check out.")
                            .setContentIntent(activityIntent(context, launchIntent(context))));
                }
            }
            return Result.success();
        }
    }

    // ---- form files to and from the server (BackgroundFileTransferService)

    /** Starts the file transfer service unless it is running. */
    public static void startTransferService(Context context) {
        if (!BackgroundFileTransferService.isRunning) {
            BackgroundFileTransferService.start(context, new Intent(context, BackgroundFileTransferService.class));
        }
    }

    /**
     * Readies a transfer: the media folder exists, and a transfer flag left set by a service that no
     * longer runs is cleared.
     */
    public static void prepareFileTransfer(Context context) {
        prepareStorage(context);
        if (!isServiceRunning(context, BackgroundFileTransferService.class.getName())) {
            BackgroundFileTransferService.isRunning = false;
            BackgroundFileTransferService.isTransferring = false;
        }
    }

    /** Whether form files wait to be uploaded (with includeDownloads, or downloaded). */
    public static boolean hasPendingFileTransfers(Context context, boolean includeDownloads) {
        FormFilesDb files = FormFilesDb.getInstance(context);
        return !files.getPendingUploads().isEmpty() || includeDownloads && !files.getPendingDownloads().isEmpty();
    }

    /** Whether files may move in the background now: network use isn't restricted and storage is allowed. */
    public static boolean isBackgroundTransferEnabled(Context context) {
        return !EffortApplication.isNetworkRestricted() && hasStoragePermission(context, false);
    }

    /** Starts uploading the form files that wait, when there is a network and transfers are allowed. */
    public static void checkPendingUploads(Context context) {
        if (isNetworkAvailable(context) && isBackgroundTransferEnabled(context) && hasPendingFileTransfers(context, false)) {
            startTransferService(context);
        }
    }

    // ---- fixes outside the screens (tracking retries, form captures, nearby customers)

    /** A retry of the track fix that failed: one fix from the provider the company uses, to GpsTrackReceiver. */
    public static void retryLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        PendingIntent fix = PendingIntent.getBroadcast(context, TRACK_RETRY_REQUEST,
                new Intent().setClassName(context, "in.dorsanex.effortplus.GpsTrackReceiver"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        String provider = "5".equals(PreferenceStore.getInstance(context).getString("locationProvider", "3"))
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            manager.requestSingleUpdate(provider, fix);
        } catch (SecurityException | IllegalArgumentException e) {
            EffortApplication.logToDbIfEnabled("AppUtils", "track fix retry not requested: " + e);
        }
    }

    private static final int TRACK_RETRY_REQUEST = 8;

    /**
     * Stops listening for the fixes of waiting form locations (LocationCaptureService): with force
     * at once, else only when no location waits any more.
     */
    public static void stopLocationUpdates(Context context, boolean force) {
        if (force || LocationDao.getInstance(context).getLastUnfinalizedLocation() == null) {
            context.stopService(new Intent(context, LocationCaptureService.class));
        }
    }

    private static final float NEARBY_REFETCH_METRES = 1000f;

    /**
     * Asks the server for the customers around the employee (the area search of
     * CustomEntitySearchService) once they are a kilometre from where it last asked
     * (nearbyLatitude / nearbyLongitude), and remembers the new place.
     */
    public static void fetchNearbyCustomers(Context context, String lastLatitude, String lastLongitude,
                                            double latitude, double longitude) {
        Double lastLat = parseNumber(lastLatitude);
        Double lastLng = parseNumber(lastLongitude);
        if (lastLat != null && lastLng != null) {
            float[] distance = new float[1];
            Location.distanceBetween(lastLat, lastLng, latitude, longitude, distance);
            if (distance[0] < NEARBY_REFETCH_METRES) {
                return;
            }
        }
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        preferences.putString("nearbyLatitude", String.valueOf(latitude));
        preferences.putString("nearbyLongitude", String.valueOf(longitude));
        Customer area = new Customer();
        area.setLatitude(latitude);
        area.setLongitude(longitude);
        Intent search = new Intent().setClassName(context, "in.dorsanex.effortplus.CustomEntitySearchService");
        search.putExtra("type", "area");
        search.putExtra("query", area);
        search.putExtra("formSpecId", 0L);
        context.startService(search);
    }

    /**
     * With nearby customers on (nearByCustomer), captures the current location (a track point by
     * LocationCaptureService), from which the customers around are fetched.
     */
    public static void startLocationService(Activity activity) {
        if (!PreferenceStore.getInstance(activity).getBoolean("nearByCustomer", false)
                || !hasCheckInPermissions(activity) || !isLocationEnabled(activity, false)) {
            return;
        }
        Intent capture = new Intent(activity, LocationCaptureService.class);
        capture.putExtra("purpose", LocationDao.PURPOSE_TRACK);
        capture.putExtra("for_id", 0L);
        LocationCaptureService.start(activity, capture);
    }

    // ---- prefill from a follow-up job (AdvancedFormSearchActivity, AdvancedWorkSearchActivity)

    /** Fixed fields of a follow-up job a field mapping may take a value from; higher ids are its custom fields. */
    private static final long FIELD_TITLE = 1;
    private static final long FIELD_DESCRIPTION = 2;
    public static final long FIELD_START_TIME = 3;
    public static final long FIELD_END_TIME = 4;
    public static final long FIELD_CUSTOMER = 5;
    private static final long FIELD_ADDRESS_STREET = 6;
    private static final long FIELD_ADDRESS_AREA = 7;
    private static final long FIELD_ADDRESS_CITY = 8;
    private static final long FIELD_ADDRESS_STATE = 9;
    private static final long FIELD_ADDRESS_COUNTRY = 10;
    private static final long FIELD_ADDRESS_PINCODE = 11;
    private static final long FIELD_ADDRESS_LANDMARK = 12;
    /** Ids above this are the job's custom fields (their field spec ids). */
    public static final long LAST_FIXED_FIELD_ID = 100;

    /**
     * The job's value of a field: a Date for the start and end times, the customer's local id
     * (Long) for FIELD_CUSTOMER, text for the others (the custom field's stored text above
     * LAST_FIXED_FIELD_ID); null when the job or the value is missing.
     */
    public static Object getFieldValue(Context context, FollowUpJob job, Number sourceFieldId) {
        if (job == null || sourceFieldId == null) {
            return null;
        }
        long id = sourceFieldId.longValue();
        if (id > LAST_FIXED_FIELD_ID) {
            return job.getCustomFields() == null ? null : job.getCustomFields().get(id);
        }
        if (id == FIELD_TITLE) {
            return job.getTitle();
        } else if (id == FIELD_DESCRIPTION) {
            return job.getDescription();
        } else if (id == FIELD_START_TIME) {
            return job.getStartTime();
        } else if (id == FIELD_END_TIME) {
            return job.getEndTime();
        } else if (id == FIELD_CUSTOMER) {
            return job.getCustomerId();
        } else if (id == FIELD_ADDRESS_STREET) {
            return job.getAddressStreet();
        } else if (id == FIELD_ADDRESS_AREA) {
            return job.getAddressArea();
        } else if (id == FIELD_ADDRESS_CITY) {
            return job.getAddressCity();
        } else if (id == FIELD_ADDRESS_STATE) {
            return job.getAddressState();
        } else if (id == FIELD_ADDRESS_COUNTRY) {
            return job.getAddressCountry();
        } else if (id == FIELD_ADDRESS_PINCODE) {
            return job.getAddressPincode();
        } else if (id == FIELD_ADDRESS_LANDMARK) {
            return job.getAddressLandmark();
        }
        return null;
    }

    // ---- print templates

    /**
     * The text of a three-part print variable <key_part_option> for the form field key whose
     * value is value: a date or date-time field in the date pattern part (option "upper": in
     * capitals); a customer field its customer's name, number, phone, email or address (part
     * "addr": the whole address, or the option's piece: street, area, city, state, country,
     * pincode, landmark); another lookup its name; else the value. null when it has none.
     */
    public static String resolvePlaceholder(long localFormId, String value, String key, String part, String option) {
        Context context = EffortApplication.getInstance();
        long formSpecId = FormRepository.getInstance(context).getFormSpecId(localFormId);
        FieldSpec spec = FieldSpecStore.getInstance(context).getFieldSpec(formSpecId, key);
        Integer type = spec == null ? null : spec.getType();
        if (type != null && (type == 3 || type == 19)) {
            Date date = type == 3 ? parseDate(value) : DateUtils2.parseDateTime(value);
            if (date == null) {
                return value;
            }
            try {
                String text = new SimpleDateFormat(part, Locale.getDefault()).format(date);
                return "upper".equalsIgnoreCase(option) ? text.toUpperCase(Locale.getDefault()) : text;
            } catch (IllegalArgumentException e) {
                return value;
            }
        }
        if (type != null && type == 7) {
            Double id = parseNumber(value);
            Customer customer = id == null ? null : CustomerRepository.getInstance(context).getCustomer(id.longValue());
            if (customer == null) {
                return null;
            }
            switch (part.toLowerCase(Locale.ROOT)) {
                case "number": return customer.getCustomerNumber();
                case "phone": return customer.getPhone();
                case "email": return customer.getEmail();
                case "addr":
                case "address":
                    switch (option.toLowerCase(Locale.ROOT)) {
                        case "street": return customer.getStreet();
                        case "area": return customer.getArea();
                        case "city": return customer.getCity();
                        case "state": return customer.getState();
                        case "country": return customer.getCountry();
                        case "pincode": return customer.getPinCode();
                        case "landmark": return customer.getLandmark();
                        default: return customer.getAddress();
                    }
                default: return customer.getName();
            }
        }
        String name = resolveLookupValue(context, type, value);
        return name != null ? name : value;
    }

    // ---- lookups, searches, works completed by forms

    /**
     * The text a lookup value stands for: the name of the customer (field type 7), employee (15),
     * form (25), entity (14, 17) or custom entity (32) of that id; null when there is none.
     */
    public static String resolveLookupValue(Context context, Integer fieldType, String idValue) {
        Double number = parseNumber(idValue);
        if (fieldType == null || number == null) {
            return null;
        }
        Long id = number.longValue();
        switch (fieldType) {
            case 7:
                return CustomerRepository.getInstance(context).getCustomerName(id);
            case 15:
                return EmployeeRepository.getInstance(context).getEmployeeName(id);
            case 25:
                return FormRepository.getInstance(context).getFormName(id);
            case 14:
            case 17:
                return EntitiesDb.getInstance(context).getEntityName(id);
            case 32:
                return CustomEntityDao.getInstance(context).getCustomEntityName(id);
            default:
                return null;
        }
    }

    /**
     * The body of the advanced work search: who asks (as buildRequestJson) and the criteria,
     * "fields", each value as its search JSON.
     */
    public static String buildSearchJson(ArrayList<FieldValue2> criteria, Context context) {
        try {
            JSONObject json = new JSONObject(buildRequestJson(context));
            JSONArray fields = new JSONArray();
            if (criteria != null) {
                for (FieldValue2 value : criteria) {
                    JSONObject field = value.toJson(context, true);
                    if (field != null) {
                        fields.put(field);
                    }
                }
            }
            json.put("fields", fields);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Completes the work whose customer's form finished it: its status moves to the spec's
     * work-end action, completed now, for the sync to send.
     */
    public static void completeWork(DbSession session, Customer customer, Work work) {
        WorkStatusRepository statuses = WorkStatusRepository.getInstance(EffortApplication.getInstance());
        WorkStatus status = statuses.getWorkStatus(session, work.getLocalId());
        if (status == null) {
            status = new WorkStatus();
            status.setLocalWorkId(work.getLocalId());
            status.setWorkSpecId(work.getWorkSpecId());
        }
        for (ActionSpec action : ActionSpecRepository.getInstance(EffortApplication.getInstance())
                .getActionSpecs(session, work.getWorkSpecId())) {
            if (action.isWorkEndAction()) {
                status.setActionSpecId(action.getId());
                status.setActionName(action.getName());
                break;
            }
        }
        Date now = new Date();
        status.setCompleted(true);
        status.setCompletedTime(now);
        status.setModifiedTime(now);
        status.setDirty(true);
        statuses.saveWorkStatus(session, status, null);
        EffortApplication.logToDbWith("AppUtils", "work " + work.getLocalId() + " completed by the form of customer "
                + (customer == null ? null : customer.getLocalId()), session);
    }

    // ---- quick links (the employee's reports, MobileReportsActivity)

    /**
     * The employee's quick links as buttons in contentLayout (folded and unfolded by
     * expandLayout), for a form (type 1: id = its local id) or a work (type 4: its form's values).
     * A link opens its report with its parameters: fixed ones, or the form's value of a field (the
     * name it stands for when asked, the customer's number for "-100"); a required one missing
     * stops it. Not offered to an approver (fromApproval) or without links: footer hidden.
     */
    public static void setupQuickLinks(final Context context, LinearLayout expandLayout, LinearLayout footerLayout,
                                       final LinearLayout contentLayout, View quickLinksView, final Long id,
                                       final Customer customer, final int type, boolean fromApproval,
                                       final String formKey, Long workSpecId, final Work work) {
        final Long employeeId = PreferenceStore.getInstance(context).getEmployeeId();
        List<QuickLink> links = fromApproval ? new ArrayList<QuickLink>()
                : QuickLinkStore.getInstance(context).getQuickLinks(employeeId);
        if (links.isEmpty()) {
            quickLinksView.setVisibility(View.GONE);
            return;
        }
        footerLayout.setVisibility(View.VISIBLE);
        quickLinksView.setVisibility(View.VISIBLE);
        contentLayout.removeAllViews();
        final Long localFormId = type == 4 ? (work == null ? null : work.getFormId()) : id;
        for (final QuickLink link : links) {
            Button button = new Button(context);
            button.setText(link.getTitle());
            button.setAllCaps(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = buildQuickLinkUrl(context, link.getId(), employeeId, localFormId, customer);
                    if (url == null) {
                        return;
                    }
                    logEvent("menuActionClick", "quickLinkReport", type == 4 ? "From work" : "From form "
                            + formKey, context.getClass().getSimpleName());
                    Intent intent = new Intent(context, MobileReportsActivity.class);
                    intent.setAction("action_quick_link");
                    intent.putExtra("quickLinkUrl", url);
                    intent.putExtra("itemTitle", link.getTitle());
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
            });
            contentLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        contentLayout.setVisibility(View.GONE);
        expandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentLayout.setVisibility(contentLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    /** The link's URL with its parameters from the form; null (and a message) when a required one is missing. */
    private static String buildQuickLinkUrl(Context context, Long quickLinkId, Long employeeId, Long localFormId,
                                            Customer customer) {
        QuickLinkStore store = QuickLinkStore.getInstance(context);
        String base = store.getUrl(quickLinkId, employeeId);
        if (TextUtils.isEmpty(base)) {
            return null;
        }
        store.markAccessed(quickLinkId, employeeId, true);
        Uri.Builder builder = Uri.parse(base).buildUpon();
        for (QuickLinkParam param : store.getParams(quickLinkId)) {
            String value;
            if (param.isStatic()) {
                value = param.getStaticValue();
            } else if ("-100".equals(param.getFieldValue())) {
                value = customer == null ? null : customer.getCustomerNumber();
            } else {
                Double fieldSpecId = parseNumber(param.getFieldValue());
                FieldValue2 stored = localFormId == null || fieldSpecId == null ? null
                        : FieldValueRepository.getInstance(context).getFieldValue(localFormId, fieldSpecId.longValue());
                value = stored == null ? null : stored.getValue();
                if (value != null && param.isLookupRequired()) {
                    value = resolveLookupValue(context, param.getFieldType(), value);
                }
            }
            if (value == null) {
                if (param.isMandatory()) {
                    showToast(context, "This report needs " + param.getParamName(), Toast.LENGTH_SHORT);
                    return null;
                }
                continue;
            }
            builder.appendQueryParameter(param.getParamName(), value);
        }
        return builder.build().toString();
    }

    // ---- check-in and check-out (customers, works, custom entities)
    //
    // Who is checked in is kept in the settings checkInCustomer (+ checkInCustomerTime, epoch ms),
    // checkInWork and checkInCustomEntity (local ids; absent or 0 = none); the visits themselves are
    // rows of check_ins (y3.CheckInDao). Screens learn the outcome through
    // CriteriaResultListener.onResult(action, checkInContext, cancelled, needsLocation, result):
    // action "checkin_action" / "checkout_action"; cancelled = nothing changed (the screen puts its
    // switch back); needsLocation = capture the current location (CaptureCurrentLocationDialogActivity,
    // request 1001, extra "object" = result) and hand it to performAction.

    /** Request codes of the check-in dialogs; the screens' onActivityResult hand the capture back. */
    private static final int REQUEST_CHECK_IN = 1202;
    private static final int REQUEST_CHECK_OUT = 4200;
    private static final int REQUEST_SWITCH_CUSTOMER = 2200;
    private static final int REQUEST_ENTITY_CHECK_IN = 2001;
    private static final int REQUEST_ENTITY_CHECK_OUT = 2002;
    private static final int REQUEST_ENTITY_SWITCH = 2003;
    /** LocationCaptureActivity's currentAction for a check-in and a check-out. */
    private static final int CAPTURE_CHECK_IN = 3;
    private static final int CAPTURE_CHECK_OUT = 4;
    /** LocationCaptureActivity's currentAction for a work check-out (on the map). */
    private static final int CAPTURE_WORK_CHECK_OUT = 10;
    /** Still on the build's exclusion list, so started by name. */
    private static final String LOCATION_CAPTURE_ACTIVITY = "in.dorsanex.effortplus.LocationCaptureActivity";
    private static final String WORK_ACTIVITY = "in.dorsanex.effortplus.WorkActivity";
    private static final String EXTRA_LOCAL_CUSTOMER_ID = "in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId";

    /** The work action that waits for the check-in the open check-in dialog leads to (showCheckinDialog). */
    private static CheckInContext pendingCheckInContext;

    /**
     * The state of the customer check-out dialog that asks for a reason (showCheckinDialog):
     * ReasonSubmitListener and CheckoutSkipListener work on it.
     */
    static class CheckoutDialogHolder {
        Activity activity;
        Context context;
        Long customerId;
        CustomerRepository customerRepository;
        AlertDialog dialog;
        EditText reasonInput;
        CriteriaResultListener listener;
        /** The work action waiting on the check-in, if any. */
        CheckInContext pendingCheckIn;
        int requestCode;
    }

    /**
     * Whether a check-in or check-out may start now: device time automatic, not a read-only device,
     * the location permissions (asked for when missing) and location services as the company wants
     * them. Says why not.
     */
    public static boolean canCheckIn(Context context) {
        if (!isDateTimeCorrect(context)) {
            showToast(context, "Please set the automatic date and time to check in or out", Toast.LENGTH_LONG);
            return false;
        }
        if (isReadOnlyMode(context)) {
            showToast(context, "Check-in is not allowed on this device", Toast.LENGTH_SHORT);
            return false;
        }
        if (!hasCheckInPermissions(context)) {
            if (context instanceof Activity) {
                requestCheckInPermissions((Activity) context);
            }
            return false;
        }
        if (!isLocationServicesEnabled(context)) {
            showToast(context, "Please turn on location services to check in or out", Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Whether the customer may be checked in or out now, given who is checked in: a checked-in
     * custom entity (checkedInEntityId, or the setting when null) must be checked out first. A
     * checked-in customer that no longer exists is forgotten. Says why not.
     */
    public static boolean validateCheckIn(Long checkedInCustomerId, Context context, Long checkedInEntityId,
                                          Long customerId) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        if (isSet(checkedInCustomerId) && !areEqual(checkedInCustomerId, customerId)
                && CustomerRepository.getInstance(context).getCustomer(checkedInCustomerId) == null) {
            clearCustomerCheckIn(preferences);
        }
        Long entityId = checkedInEntityId != null ? checkedInEntityId : preferences.getLong("checkInCustomEntity");
        CustomEntityDao entities = CustomEntityDao.getInstance(context);
        if (isSet(entityId) && entities.customEntityExists(entityId)) {
            showAlert(context, "Please check out of '" + entities.getCustomEntityName(entityId)
                    + "' before checking in or out here");
            return false;
        }
        return true;
    }

    /**
     * The confirmation before a check-in or check-out; Yes opens the location capture for the
     * request code (1202 customer check-in, 4200 check-out, 2200 switch to this customer; 2001,
     * 2002, 2003 the same for a custom entity), whose result the screen hands to performCheckIn /
     * performCheckOut / performCheckOutAndCheckIn (or the custom-entity ones). No tells the
     * listener nothing changed. The pending work action goes on after the check-in.
     */
    public static void showCheckinDialog(final Activity activity, final CriteriaResultListener listener,
                                         String message, final Long id, final CheckInContext pending,
                                         final int requestCode) {
        final boolean checkOut = requestCode == REQUEST_CHECK_OUT || requestCode == REQUEST_ENTITY_CHECK_OUT;
        final String action = checkOut ? "checkout_action" : "checkin_action";
        pendingCheckInContext = pending;
        if (requestCode == REQUEST_CHECK_OUT
                && PreferenceStore.getInstance(activity).getBoolean("checkInReasonEnabled", false)) {
            showCheckOutReasonDialog(activity, listener, message, id, pending, requestCode);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message + "?")
                .setPositiveButton(R.string.alert_dialog_yes, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int which) {
                        activity.startActivityForResult(newCheckInCaptureIntent(activity, id, requestCode, null),
                                requestCode);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int which) {
                        pendingCheckInContext = null;
                        if (listener != null) {
                            listener.onResult(action, pending, true, false, null);
                        }
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The customer check-out that asks for a reason first (checkInReasonEnabled): Check out stores
     * the reason on the customer and opens the check-out capture (ReasonSubmitListener), Skip
     * keeps the employee checked in (CheckoutSkipListener).
     */
    private static void showCheckOutReasonDialog(Activity activity, CriteriaResultListener listener, String message,
                                                 Long customerId, CheckInContext pending, int requestCode) {
        CheckoutDialogHolder holder = new CheckoutDialogHolder();
        holder.activity = activity;
        holder.context = activity;
        holder.customerId = customerId;
        holder.customerRepository = CustomerRepository.getInstance(activity);
        holder.listener = listener;
        holder.pendingCheckIn = pending;
        holder.requestCode = requestCode;
        holder.reasonInput = new EditText(activity);
        holder.reasonInput.setHint("Reason");
        holder.dialog = new AlertDialog.Builder(activity)
                .setMessage(message + "?")
                .setView(holder.reasonInput)
                .setPositiveButton(R.string.check_out, null)
                .setNegativeButton("Skip", null)
                .create();
        holder.dialog.setCancelable(false);
        holder.dialog.show();
        holder.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ReasonSubmitListener(holder));
        holder.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new CheckoutSkipListener(holder));
    }

    /** Whether the customer is the one checked in now (a check-out of it would change something). */
    public static boolean canCheckOut(Long customerId, CheckInContext pending) {
        PreferenceStore preferences = PreferenceStore.getInstance(EffortApplication.getInstance());
        return isSet(customerId) && areEqual(customerId, preferences.getLong("checkInCustomer"));
    }

    /** Readies the customer's check-out: the time spent there stops being shown. */
    public static void handleCheckOut(Long customerId, Context context) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        if (isSet(customerId) && areEqual(customerId, preferences.getLong("checkInCustomer"))) {
            preferences.putString("checkincustomercurrenttime", null);
        }
    }

    /**
     * The location capture that checks the customer out (its result goes to performCheckOut);
     * null when the customer isn't the one checked in. message, when not empty, is shown if the
     * employee is too far from the customer.
     */
    public static Intent getCheckOutFormIntent(Activity activity, Long customerId, String message) {
        if (!canCheckOut(customerId, null)) {
            return null;
        }
        return newCheckInCaptureIntent(activity, customerId, REQUEST_CHECK_OUT, message);
    }

    /**
     * LocationCaptureActivity set up for a check-in or check-out of a customer or custom entity
     * (by request code): the target's position and the company's radius for the proximity check,
     * forcing allowed as the company says, the map when locServCheckInCheckOut is "2".
     */
    private static Intent newCheckInCaptureIntent(Context context, Long id, int requestCode, String failureMessage) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        boolean entity = requestCode == REQUEST_ENTITY_CHECK_IN || requestCode == REQUEST_ENTITY_CHECK_OUT
                || requestCode == REQUEST_ENTITY_SWITCH;
        boolean checkOut = requestCode == REQUEST_CHECK_OUT || requestCode == REQUEST_ENTITY_CHECK_OUT;
        String name;
        ArrayList<LatLng> targets = new ArrayList<>();
        if (entity) {
            CustomEntityDao entities = CustomEntityDao.getInstance(context);
            name = entities.getCustomEntityName(id);
            LatLng position = parseLatLng(entities.getLocation(id));
            if (position != null) {
                targets.add(position);
            }
        } else {
            Customer customer = id == null ? null : CustomerRepository.getInstance(context).getCustomer(id);
            name = customer == null ? null : customer.getName();
            if (customer != null && customer.getLatitude() != null && customer.getLongitude() != null
                    && (customer.getLatitude() != 0 || customer.getLongitude() != 0)) {
                targets.add(new LatLng(customer.getLatitude(), customer.getLongitude()));
            }
        }
        int radius = preferences.getInt("defaultLocationMandatoryCheckRadius", 0);
        String accuracy = preferences.getString("locServCheckInCheckOut", "1");
        Bundle extras = new Bundle();
        extras.putInt("currentAction", checkOut ? CAPTURE_CHECK_OUT : CAPTURE_CHECK_IN);
        extras.putLong(EXTRA_LOCAL_CUSTOMER_ID, id == null ? 0L : id);
        extras.putSerializable("LAT_LNG", targets);
        extras.putInt("proximityRadius", radius);
        extras.putBoolean("isLocationCheckMandatory", radius > 0 && !targets.isEmpty());
        extras.putBoolean("forceCheckIn", checkOut && preferences.getBoolean("forceCustomerCheckOut", false));
        extras.putBoolean("CheckOutFromPreviousCustomerAndCheckIn", requestCode == REQUEST_SWITCH_CUSTOMER);
        extras.putString("proximityCheckFailureMessage", !TextUtils.isEmpty(failureMessage) ? failureMessage
                : "You have to be within " + radius + " metres of " + (name != null ? name : "the location")
                + " to check " + (checkOut ? "out" : "in"));
        extras.putString("key_reqLocAccuracy", accuracy);
        extras.putBoolean("showDialog", !"2".equals(accuracy));
        extras.putBoolean("captureSelfie", false);
        extras.putBoolean("saveAsDraft", false);
        Intent intent = new Intent().setClassName(context, LOCATION_CAPTURE_ACTIVITY);
        intent.putExtras(extras);
        return intent;
    }

    /** "latitude,longitude" as a LatLng; null when it isn't one. */
    private static LatLng parseLatLng(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isSet(Long id) {
        return id != null && id != 0L;
    }

    private static void clearCustomerCheckIn(PreferenceStore preferences) {
        preferences.putString("checkInCustomer", null);
        preferences.putString("checkInCustomerTime", null);
        preferences.putString("checkincustomercurrenttime", null);
    }

    /**
     * Whether a check-in-gated action on the customer may go on: with enforceCustomerCheckIn the
     * employee must be checked in to it; with enableProximityForActivities the location must be
     * near it — without one, the current location is captured first (the activity's request 1001
     * gets the ActionResult back) and this says no for now. message ends the refusal text (" to
     * perform this activity."); the listener hears a refusal as cancelled.
     */
    public static boolean verifyCheckIn(String message, Context context, Long customerId,
                                        CriteriaResultListener listener, String action, CheckInContext checkInContext,
                                        Location location, ActionResult result, Activity activity) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        Customer customer = customerId == null ? null : CustomerRepository.getInstance(context).getCustomer(customerId);
        String name = customer != null ? customer.getName() : "the customer";
        if (preferences.getBoolean("enforceCustomerCheckIn", false)
                && !areEqual(customerId, preferences.getLong("checkInCustomer"))) {
            showToast(context, "Please check in to " + name + message, Toast.LENGTH_LONG);
            if (listener != null) {
                listener.onResult(action, checkInContext, true, false, result);
            }
            return false;
        }
        if (!preferences.getBoolean("enableProximityForActivities", false)) {
            return true;
        }
        if (location == null && result != null) {
            location = result.getLocation();
        }
        if (location == null) {
            ActionResult pending = result != null ? result : new ActionResult();
            pending.setAction(action);
            pending.setEntityId(customerId);
            pending.setMessage(message);
            pending.setCheckInContext(checkInContext);
            if (activity != null) {
                Intent intent = new Intent(activity, CaptureCurrentLocationDialogActivity.class);
                intent.putExtra("object", pending);
                activity.startActivityForResult(intent, REQUEST_CURRENT_LOCATION);
            }
            return false;
        }
        if (isNearCustomer(context, location, customerId)) {
            return true;
        }
        showToast(context, "You have to be within " + preferences.getInt("defaultLocationMandatoryCheckRadius", 0)
                + " metres of " + name + message, Toast.LENGTH_LONG);
        if (listener != null) {
            listener.onResult(action, checkInContext, true, false, result);
        }
        return false;
    }

    /**
     * Goes on with what the employee does while checked in: the pending work action (the work's
     * screen, the action forced when asked), or else the forms to fill for the customer.
     */
    public static void addCheckInActivity(Context context, Long customerId, CheckInContext checkInContext,
                                          boolean forced) {
        Intent intent;
        if (checkInContext != null && checkInContext.getWork() != null) {
            Work work = checkInContext.getWork();
            intent = new Intent().setClassName(context, WORK_ACTIVITY);
            intent.putExtra("_id", work.getLocalId());
            intent.putExtra("workSpecId", work.getWorkSpecId());
            intent.putExtra("start_action_required", forced);
        } else if (isSet(customerId)) {
            intent = new Intent(context, CustomerOptionsActivity.class);
            intent.setAction("fillforcustomers");
            intent.putExtra("localCustomerIdForJob", customerId.longValue());
            intent.putExtra("myParentActivity", context.getClass().getSimpleName());
        } else {
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Before an action on a customer's form: with check-in enforced and the employee not checked in
     * to the customer, the check-in dialog opens (request 1202, the form goes on after it);
     * otherwise the proximity check of verifyCheckIn.
     */
    public static void checkProximity(Activity activity, Long customerId, CriteriaResultListener listener) {
        PreferenceStore preferences = PreferenceStore.getInstance(activity);
        if (preferences.getBoolean("enforceCustomerCheckIn", false)
                && !areEqual(customerId, preferences.getLong("checkInCustomer"))) {
            if (!canCheckIn(activity) || !validateCheckIn(preferences.getLong("checkInCustomer"), activity, null,
                    customerId)) {
                return;
            }
            Customer customer = customerId == null ? null : CustomerRepository.getInstance(activity).getCustomer(customerId);
            String message = activity.getString(R.string.check_in_dialog) + " "
                    + (customer != null ? customer.getName() : "");
            showCheckinDialog(activity, listener, message.trim(), customerId, null, REQUEST_CHECK_IN);
            return;
        }
        if (verifyCheckIn(" to perform this activity.", activity, customerId, listener, "performActionAddActivity",
                null, null, null, activity) && listener != null) {
            listener.onResult("performActionAddActivity", null, false, false, null);
        }
    }

    /**
     * Forgets check-ins whose customer, work or custom entity no longer exists (deleted by a sync),
     * telling the listener when the customer's went.
     */
    public static void refreshCheckInState(Context context, CriteriaResultListener listener) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        Long customerId = preferences.getLong("checkInCustomer");
        if (isSet(customerId) && CustomerRepository.getInstance(context).getCustomer(customerId) == null) {
            clearCustomerCheckIn(preferences);
            if (listener != null) {
                listener.onResult("checkout_action", null, false, false, null);
            }
        }
        Long workId = preferences.getLong("checkInWork");
        if (isSet(workId) && WorkRepository.getInstance(context).getWork(workId) == null) {
            preferences.putString("checkInWork", null);
        }
        Long entityId = preferences.getLong("checkInCustomEntity");
        if (isSet(entityId) && !CustomEntityDao.getInstance(context).customEntityExists(entityId)) {
            preferences.putString("checkInCustomEntity", null);
        }
    }

    /**
     * Checks the employee in to the customer at the location the capture gave (the screens'
     * request 1202): another customer still checked in is checked out first; the visit is recorded
     * (with the form it is for and the reason, when given), the day plan marks the customer. Then
     * the listener hears "checkin_action", the work action waiting on the check-in goes on
     * (ActivityCallbacks), and, asked to, the form the check-in was needed for opens again.
     *
     * @param pending   the work action waiting on the check-in; null: the one of the open dialog
     * @param silent    no "checked in" message
     * @param localFormId the form the check-in is made for, or null
     * @param withReason  whether reason goes with the check-in
     */
    public static void performCheckIn(Long customerId, CheckInContext pending, CriteriaResultListener listener,
                                      Activity activity, boolean forced, FormEntryRecord location,
                                      ArrayList<NeighboringCell> cells, boolean silent, Long localFormId,
                                      boolean withReason, String reason, boolean reopenForm, Intent formIntent) {
        CheckInContext waiting = pending != null ? pending : pendingCheckInContext;
        pendingCheckInContext = null;
        if (!isSet(customerId)) {
            if (listener != null) {
                listener.onResult("checkin_action", waiting, true, false, null);
            }
            return;
        }
        recordCheckIn(activity, customerId, localFormId, withReason ? reason : null, false,
                location == null ? null : location.getLocation(), null, "checkin_action");
        if (!silent) {
            Customer customer = CustomerRepository.getInstance(activity).getCustomer(customerId);
            showToast(activity, "Checked in to " + (customer != null ? customer.getName() : "the customer")
                    + (forced ? " (away from its location)" : ""), Toast.LENGTH_SHORT);
        }
        if (listener != null) {
            listener.onResult("checkin_action", waiting, false, false, null);
        }
        if (waiting != null && activity instanceof ActivityCallbacks) {
            ((ActivityCallbacks) activity).onRecordChanged(waiting, "performAddWorkAction", forced);
        }
        if (reopenForm && formIntent != null) {
            activity.startActivity(formIntent);
            activity.finish();
        }
    }

    /**
     * Records a check-in to the customer now at location: a check-in of another customer is closed
     * first; the check_ins row (with the form it is for and the reason — with includeReason the one
     * the result carries when none is given), settings checkInCustomer / checkInCustomerTime, the day
     * plan's checked-in customers, then a sync.
     */
    public static void recordCheckIn(Context context, long customerId, Long localFormId, String reason,
                                     boolean includeReason, Location location, ActionResult result, String action) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        Long previous = preferences.getLong("checkInCustomer");
        if (isSet(previous) && previous != customerId) {
            closeCustomerCheckIn(context, previous, location);
        }
        if (reason == null && includeReason && result != null) {
            reason = result.getDetails();
        }
        Date now = new Date();
        CheckInDao.getInstance(context).checkIn(CheckInDao.TYPE_CUSTOMER, customerId, now,
                location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                null, reason, localFormId);
        preferences.putString("checkInCustomer", String.valueOf(customerId));
        preferences.putString("checkInCustomerTime", String.valueOf(now.getTime()));
        markCheckedInOnDayPlan(context, null, customerId, false);
        requestSync(context, "CustomerCheckIn");
    }

    /** Closes the customer's open check-in at location and forgets it as the checked-in one. */
    private static void closeCustomerCheckIn(Context context, Long customerId, Location location) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        CheckInDao.getInstance(context).checkOut(CheckInDao.TYPE_CUSTOMER, customerId, new Date(),
                location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                null);
        if (areEqual(customerId, preferences.getLong("checkInCustomer"))) {
            clearCustomerCheckIn(preferences);
        }
    }

    /**
     * Adds the customer (or custom entity) to the day plan's checked-in ones: the given plan, or
     * today's when the customer is planned in it; DayPlanActivity hears of it.
     */
    private static void markCheckedInOnDayPlan(Context context, Long dayPlanId, Long id, boolean entity) {
        DayPlanRepository plans = DayPlanRepository.getInstance(context);
        if (dayPlanId == null) {
            DayPlan today = plans.getTodayDayPlan();
            String planned = today == null ? null : entity ? today.getCustomEntityIds() : today.getCustomerIds();
            if (planned == null || !Arrays.asList(planned.split(",")).contains(String.valueOf(id))) {
                return;
            }
            dayPlanId = today.getId();
        }
        if (entity) {
            plans.addCheckedInEntity(dayPlanId, id);
        } else {
            plans.addCheckedInCustomer(dayPlanId, id);
        }
        Intent intent = new Intent(entity ? "day_planer_custom_entity_checkin" : "day_planer_customer_checkin");
        intent.putExtra("dayplanId", dayPlanId.longValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Checks the employee out of the customer at the captured location (request 4200); the
     * listener hears "checkout_action" (cancelled when the customer wasn't checked in).
     */
    public static void performCheckOut(Long customerId, CheckInContext pending, CriteriaResultListener listener,
                                       Activity activity, boolean forced, FormEntryRecord location,
                                       ArrayList<NeighboringCell> cells) {
        pendingCheckInContext = null;
        if (!canCheckOut(customerId, pending)) {
            if (listener != null) {
                listener.onResult("checkout_action", pending, true, false, null);
            }
            return;
        }
        handleCheckOut(customerId, activity);
        closeCustomerCheckIn(activity, customerId, location == null ? null : location.getLocation());
        requestSync(activity, "CustomerCheckOut");
        Customer customer = CustomerRepository.getInstance(activity).getCustomer(customerId);
        showToast(activity, "Checked out of " + (customer != null ? customer.getName() : "the customer")
                + (forced ? " (away from its location)" : ""), Toast.LENGTH_SHORT);
        if (listener != null) {
            listener.onResult("checkout_action", pending, false, false, null);
        }
    }

    /**
     * The switch to another customer (request 2200): the checked-in customer is checked out at the
     * captured location, then the check-in capture for this customer opens with requestCode (its
     * result comes back to the screen's check-in branch).
     */
    public static void performCheckOutAndCheckIn(Long customerId, CheckInContext pending,
                                                 CriteriaResultListener listener, Activity activity, boolean forced,
                                                 FormEntryRecord location, ArrayList<NeighboringCell> cells,
                                                 int requestCode) {
        if (pending != null) {
            pendingCheckInContext = pending;
        }
        Long previous = PreferenceStore.getInstance(activity).getLong("checkInCustomer");
        if (isSet(previous) && !areEqual(previous, customerId)) {
            handleCheckOut(previous, activity);
            closeCustomerCheckIn(activity, previous, location == null ? null : location.getLocation());
            requestSync(activity, "CustomerCheckOut");
            if (listener != null) {
                listener.onResult("checkout_action", pendingCheckInContext, false, false, null);
            }
        }
        activity.startActivityForResult(newCheckInCaptureIntent(activity, customerId, requestCode, null), requestCode);
    }

    /**
     * Checks the employee in to the custom entity at the captured location (request 2001): a
     * checked-in entity is checked out first; the visit, setting checkInCustomEntity and the day
     * plan's checked-in entities; the listener hears "checkin_action".
     */
    public static void checkInCustomEntity(Long entityId, Long dayPlanId, CheckInContext pending,
                                           CriteriaResultListener listener, Activity activity, boolean forced,
                                           FormEntryRecord location, ArrayList<NeighboringCell> cells,
                                           boolean silent, Long localFormId, boolean withReason, String reason) {
        CheckInContext waiting = pending != null ? pending : pendingCheckInContext;
        pendingCheckInContext = null;
        if (!isSet(entityId)) {
            if (listener != null) {
                listener.onResult("checkin_action", waiting, true, false, null);
            }
            return;
        }
        PreferenceStore preferences = PreferenceStore.getInstance(activity);
        Location fix = location == null ? null : location.getLocation();
        Long previous = preferences.getLong("checkInCustomEntity");
        if (isSet(previous) && !areEqual(previous, entityId)) {
            closeEntityCheckIn(activity, previous, fix);
        }
        CheckInDao.getInstance(activity).checkIn(CheckInDao.TYPE_CUSTOM_ENTITY, entityId, new Date(),
                fix == null ? null : fix.getLatitude(), fix == null ? null : fix.getLongitude(), null,
                withReason ? reason : null, localFormId);
        preferences.putString("checkInCustomEntity", String.valueOf(entityId));
        markCheckedInOnDayPlan(activity, dayPlanId, entityId, true);
        requestSync(activity, "CustomEntityCheckIn");
        if (!silent) {
            showToast(activity, "Checked in to " + CustomEntityDao.getInstance(activity).getCustomEntityName(entityId)
                    + (forced ? " (away from its location)" : ""), Toast.LENGTH_SHORT);
        }
        if (listener != null) {
            listener.onResult("checkin_action", waiting, false, false, null);
        }
    }

    private static void closeEntityCheckIn(Context context, Long entityId, Location location) {
        CheckInDao.getInstance(context).checkOut(CheckInDao.TYPE_CUSTOM_ENTITY, entityId, new Date(),
                location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                null);
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        if (areEqual(entityId, preferences.getLong("checkInCustomEntity"))) {
            preferences.putString("checkInCustomEntity", null);
        }
    }

    /**
     * Checks the employee out of the custom entity at the captured location (request 2002); the
     * listener hears "checkout_action" (cancelled when it wasn't checked in).
     */
    public static void checkOutCustomEntity(Long entityId, CheckInContext pending, CriteriaResultListener listener,
                                            Activity activity, boolean forced, FormEntryRecord location,
                                            ArrayList<NeighboringCell> cells) {
        pendingCheckInContext = null;
        if (!isSet(entityId) || !areEqual(entityId, PreferenceStore.getInstance(activity).getLong("checkInCustomEntity"))) {
            if (listener != null) {
                listener.onResult("checkout_action", pending, true, false, null);
            }
            return;
        }
        closeEntityCheckIn(activity, entityId, location == null ? null : location.getLocation());
        requestSync(activity, "CustomEntityCheckOut");
        showToast(activity, "Checked out of " + CustomEntityDao.getInstance(activity).getCustomEntityName(entityId),
                Toast.LENGTH_SHORT);
        if (listener != null) {
            listener.onResult("checkout_action", pending, false, false, null);
        }
    }

    /**
     * The switch to another custom entity (request 2003): the checked-in entity is checked out at
     * the captured location, then the check-in capture for this one opens with requestCode.
     */
    public static void checkOutAndCheckInCustomEntity(Long entityId, CheckInContext pending,
                                                      CriteriaResultListener listener, Activity activity,
                                                      boolean forced, FormEntryRecord location,
                                                      ArrayList<NeighboringCell> cells, int requestCode) {
        if (pending != null) {
            pendingCheckInContext = pending;
        }
        Long previous = PreferenceStore.getInstance(activity).getLong("checkInCustomEntity");
        if (isSet(previous) && !areEqual(previous, entityId)) {
            closeEntityCheckIn(activity, previous, location == null ? null : location.getLocation());
            requestSync(activity, "CustomEntityCheckOut");
            if (listener != null) {
                listener.onResult("checkout_action", pendingCheckInContext, false, false, null);
            }
        }
        activity.startActivityForResult(newCheckInCaptureIntent(activity, entityId, requestCode, null), requestCode);
    }

    /**
     * Records the custom-entity check-in (action "checkin_action") or check-out (any other action)
     * a screen reports for a work (WorkActivity's request 445): the entity's visit at location, with
     * the reason, and setting checkInCustomEntity; the message names the form it was made for and
     * whether it was forced away from the entity.
     */
    public static void saveStatusHistory(Context context, Long localWorkId, CustomEntity entity, String reason,
                                         Boolean forced, Location location, String action, String formName) {
        if (entity == null || !isSet(entity.getLocalId())) {
            return;
        }
        Long entityId = entity.getLocalId();
        if ("checkin_action".equals(action)) {
            PreferenceStore preferences = PreferenceStore.getInstance(context);
            Long previous = preferences.getLong("checkInCustomEntity");
            if (isSet(previous) && !areEqual(previous, entityId)) {
                closeEntityCheckIn(context, previous, location);
            }
            CheckInDao.getInstance(context).checkIn(CheckInDao.TYPE_CUSTOM_ENTITY, entityId, new Date(),
                    location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                    null, reason, null);
            preferences.putString("checkInCustomEntity", String.valueOf(entityId));
            requestSync(context, "CustomEntityCheckIn");
            showToast(context, "Checked in to " + entity.getName() + (TextUtils.isEmpty(formName) ? "" : " for " + formName)
                    + (Boolean.TRUE.equals(forced) ? " (away from its location)" : ""), Toast.LENGTH_SHORT);
        } else {
            closeEntityCheckIn(context, entityId, location);
            requestSync(context, "CustomEntityCheckOut");
            showToast(context, "Checked out of " + entity.getName(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Goes on with an action that waited for the current location (the screens' request 1001):
     * "checkin_action" / "checkout_action" check the employee in to / out of the customer there;
     * any other action (a check-in-gated one) goes on as addCheckInActivity once verifyCheckIn
     * lets it.
     */
    public static void performAction(String message, Long entityId, Context context, CriteriaResultListener listener,
                                     String action, CheckInContext checkInContext, Location location,
                                     ActionResult result) {
        if (location == null && result != null) {
            location = result.getLocation();
        }
        if ("checkin_action".equals(action) && isSet(entityId)) {
            recordCheckIn(context, entityId, null, null, true, location, result, action);
            if (listener != null) {
                listener.onResult(action, checkInContext, false, false, result);
            }
        } else if ("checkout_action".equals(action) && isSet(entityId)) {
            boolean checkedIn = canCheckOut(entityId, checkInContext);
            if (checkedIn) {
                handleCheckOut(entityId, context);
                closeCustomerCheckIn(context, entityId, location);
                requestSync(context, "CustomerCheckOut");
            }
            if (listener != null) {
                listener.onResult(action, checkInContext, !checkedIn, false, result);
            }
        } else if (verifyCheckIn(message, context, entityId, listener, action, checkInContext, location, result,
                context instanceof Activity ? (Activity) context : null)) {
            addCheckInActivity(context, entityId, checkInContext, false);
        }
    }

    /** Checks the employee out of the checked-in customer now (no location), e.g. from the home screen. */
    public static void checkOutCustomer(Context context, CriteriaResultListener listener, boolean silent,
                                        boolean forced) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        Long customerId = preferences.getLong("checkInCustomer");
        if (!isSet(customerId)) {
            return;
        }
        Customer customer = CustomerRepository.getInstance(context).getCustomer(customerId);
        handleCheckOut(customerId, context);
        closeCustomerCheckIn(context, customerId, null);
        requestSync(context, "CustomerCheckOut");
        if (!silent) {
            showToast(context, "Checked out of " + (customer != null ? customer.getName() : "the customer")
                    + (forced ? " (away from its location)" : ""), Toast.LENGTH_SHORT);
        }
        if (listener != null) {
            listener.onResult("checkout_action", null, false, false, null);
        }
    }

    /**
     * The check-in state changes for the tagged customer entry: the employee's open customer visit
     * ends now, before a new check-in is recorded or as the entry's check-out (checkOutCustomer,
     * without a listener: the entry's listener reports the action itself).
     */
    public static void updateCheckInStatus(Context context, CustomerTag tag, boolean silent, boolean forced) {
        if (tag == null || tag.getEntity() == null) {
            return;
        }
        checkOutCustomer(context, null, silent, forced);
    }

    /**
     * Checks the employee out of the customer although the check-out location is outside the
     * company's radius (withinRadius false; forceCustomerCheckOut allows it): at the captured
     * record's location when there is one, else at location. The listener then hears the action.
     */
    public static void forceCheckOut(boolean withinRadius, long customerId, String action,
                                     CheckInContext checkInContext, CriteriaResultListener listener, Context context,
                                     Location location, ActionResult result, CustomerTag tag, boolean forced,
                                     FormEntryRecord record, ArrayList<NeighboringCell> cells) {
        Location at = record != null && record.getLocation() != null ? record.getLocation() : location;
        Customer customer = tag != null && tag.getEntity() != null ? tag.getEntity()
                : CustomerRepository.getInstance(context).getCustomer(customerId);
        handleCheckOut(customerId, context);
        closeCustomerCheckIn(context, customerId, at);
        requestSync(context, "CustomerCheckOut");
        showToast(context, "Checked out of " + (customer != null ? customer.getName() : "the customer")
                + (forced && !withinRadius ? " (away from its location)" : ""), Toast.LENGTH_SHORT);
        if (listener != null) {
            listener.onResult(action, checkInContext, false, false, result);
        }
    }

    /** Stopping work checks the employee out of the checked-in customer, at the sign-out location. */
    public static void autoCheckOutCustomer(Context context, FormEntryRecord record) {
        Long customerId = PreferenceStore.getInstance(context).getLong("checkInCustomer");
        if (!isSet(customerId)) {
            return;
        }
        handleCheckOut(customerId, context);
        closeCustomerCheckIn(context, customerId, record == null ? null : record.getLocation());
        requestSync(context, "CustomerCheckOut");
    }

    /**
     * Checks the employee out of the checked-in work (setting checkInWork) at location; the
     * listener hears "work_checkout_action".
     *
     * @param silent no "checked out" message
     * @param forced the check-out doesn't wait for the employee to be at the work
     */
    public static void checkOutWork(Context context, CriteriaResultListener listener, boolean silent, boolean forced,
                                    Location location) {
        checkOutWork(context, listener, silent, forced, location, null);
    }

    /** checkOutWork at the location of a stored location record (the action's capture); none when null. */
    public static void checkOutWork(Context context, CriteriaResultListener listener, boolean silent, boolean forced,
                                    Long locationRecordId) {
        FormEntryRecord record = locationRecordId == null ? null : LocationDao.getInstance(context).findById(locationRecordId);
        checkOutWork(context, listener, silent, forced, record == null ? null : record.getLocation(), null);
    }

    /** checkOutWork without a location, showing message (e.g. the check-in's remark) when it isn't empty. */
    public static void checkOutWork(Context context, CriteriaResultListener listener, boolean silent, boolean forced,
                                    String message) {
        checkOutWork(context, listener, silent, forced, null, message);
    }

    private static void checkOutWork(Context context, CriteriaResultListener listener, boolean silent, boolean forced,
                                     Location location, String message) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        Long workId = preferences.getLong("checkInWork");
        if (!isSet(workId)) {
            return;
        }
        closeWorkCheckIn(context, workId, location);
        requestSync(context, "WorkCheckOut");
        if (!silent) {
            String name = WorkRepository.getInstance(context).getWorkName(workId);
            showToast(context, !TextUtils.isEmpty(message) ? message
                    : "Checked out of " + (name != null ? name : "the work"), Toast.LENGTH_SHORT);
        }
        if (listener != null) {
            listener.onResult("work_checkout_action", null, false, false, null);
        }
    }

    private static void closeWorkCheckIn(Context context, Long workId, Location location) {
        CheckInDao.getInstance(context).checkOut(CheckInDao.TYPE_WORK, workId, new Date(),
                location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                null);
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        if (areEqual(workId, preferences.getLong("checkInWork"))) {
            preferences.putString("checkInWork", null);
        }
    }

    /**
     * A work check-in or check-out ("work_checkin_action", "work_checkout_action"; with
     * checkOutFirst, "work_checkout_checkin_action": out of the checked-in work, into this one).
     * Without a location: the combined one opens the map capture first (request 1001, the screen
     * hands the result back here), the others ask to confirm message and go on without one. The
     * listener hears the action (cancelled when declined).
     */
    public static void performCheckInAction(final String message, final Long workLocalId, final Activity activity,
                                            final CriteriaResultCallback listener, final String action,
                                            final CheckInContext checkInContext, Location location,
                                            final ActionResult result, boolean checkOutFirst) {
        if (location == null && result != null) {
            location = result.getLocation();
        }
        if (location != null) {
            applyWorkCheckIn(activity, workLocalId, listener, action, checkInContext, location, result);
            return;
        }
        if (checkOutFirst) {
            ActionResult pending = result != null ? result : new ActionResult();
            pending.setMessage(message);
            pending.setEntityId(workLocalId);
            pending.setAction(action);
            pending.setCheckInContext(checkInContext);
            Intent intent = new Intent().setClassName(activity, LOCATION_CAPTURE_ACTIVITY);
            Bundle extras = new Bundle();
            extras.putInt("currentAction", CAPTURE_WORK_CHECK_OUT);
            extras.putBoolean("isLocationCheckMandatory", false);
            extras.putBoolean("showDialog", false);
            extras.putBoolean("captureSelfie", false);
            extras.putString("key_reqLocAccuracy", PreferenceStore.getInstance(activity).getString("locServCheckInCheckOut", "1"));
            extras.putBoolean("CheckOutFromPreviousWorkAndCheckIn", true);
            ArrayList<LatLng> targets = new ArrayList<>();
            LatLng position = workLocalId == null ? null
                    : parseLatLng(WorkRepository.getInstance(activity).getWorkLocation(workLocalId));
            if (position != null) {
                targets.add(position);
            }
            extras.putSerializable("LAT_LNG", targets);
            extras.putBoolean("saveAsDraft", false);
            intent.putExtras(extras);
            intent.putExtra("object", pending);
            activity.startActivityForResult(intent, REQUEST_CURRENT_LOCATION);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_yes, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int which) {
                        applyWorkCheckIn(activity, workLocalId, listener, action, checkInContext, null, result);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.onResult(action, checkInContext, true, false, result);
                        }
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private static void applyWorkCheckIn(Context context, Long workLocalId, CriteriaResultCallback listener,
                                         String action, CheckInContext checkInContext, Location location,
                                         ActionResult result) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        Long checkedIn = preferences.getLong("checkInWork");
        boolean checkIn = !"work_checkout_action".equals(action);
        if (!isSet(workLocalId) || !checkIn && !areEqual(checkedIn, workLocalId)) {
            if (listener != null) {
                listener.onResult(action, checkInContext, true, false, result);
            }
            return;
        }
        if (isSet(checkedIn) && (!checkIn || !areEqual(checkedIn, workLocalId))) {
            closeWorkCheckIn(context, checkedIn, location);
        }
        if (checkIn) {
            CheckInDao.getInstance(context).checkIn(CheckInDao.TYPE_WORK, workLocalId, new Date(),
                    location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                    null, result == null ? null : result.getDetails(), null);
            preferences.putString("checkInWork", String.valueOf(workLocalId));
        }
        requestSync(context, checkIn ? "WorkCheckIn" : "WorkCheckOut");
        if (listener != null) {
            listener.onResult(action, checkInContext, false, false, result);
        }
    }

    /**
     * Asks why the employee checks in to the customer (checkInReasonEnabled), then records the
     * check-in at location with that reason (kept on the result as its details) and tells the
     * listener; Cancel tells it nothing changed.
     */
    public static void showCheckInReasonDialog(final Context context, final long customerId,
                                               final CriteriaResultListener listener, final String action,
                                               final CheckInContext checkInContext, final boolean includeReason,
                                               final Location location, final ActionResult result) {
        final EditText input = new EditText(context);
        input.setHint("Reason");
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Why do you check in?")
                .setView(input)
                .setPositiveButton(R.string.check_in, null)
                .setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.onResult(action, checkInContext, true, false, result);
                        }
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reason = input.getText().toString().trim();
                if (reason.isEmpty()) {
                    showToast(context, "Please enter the reason", Toast.LENGTH_SHORT);
                    return;
                }
                if (result != null) {
                    result.setDetails(reason);
                }
                recordCheckIn(context, customerId, null, reason, includeReason, location, result, action);
                dialog.dismiss();
                if (listener != null) {
                    listener.onResult(action, checkInContext, false, false, result);
                }
            }
        });
    }

    // ---- start / stop work with a reason (startWorkReasonRequired)

    /**
     * Asks why the employee starts (or, while working, stops) work; the reason goes on the work
     * record (workRecordId, else the open one when stopping, else a new one started now) with its
     * start or stop time and media, the location as its sign-in (50) or sign-out (60) location.
     * Then sink hears message; Cancel makes it hear "cancel".
     */
    public static void showWorkReasonDialog(Context context, MessageSink sink, String message, Location location,
                                            Long workRecordId, long mediaId, String mediaPath) {
        showWorkReasonDialog(context, sink, message, location, workRecordId, mediaId, mediaPath, null, null);
    }

    /**
     * showWorkReasonDialog with the captured location record and its cells, which are stored with
     * the work record instead of location.
     */
    public static void showWorkReasonDialog(final Context context, final MessageSink sink, final String message,
                                            final Location location, final Long workRecordId, final long mediaId,
                                            final String mediaPath, final FormEntryRecord locationRecord,
                                            final ArrayList<NeighboringCell> cells) {
        final boolean stopping = PreferenceStore.getInstance(context).getBoolean("working", false);
        final EditText input = new EditText(context);
        input.setHint("Reason");
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(stopping ? "Why do you stop work?" : "Why do you start work?")
                .setView(input)
                .setPositiveButton("Submit", null)
                .setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int which) {
                        sink.showMessage("cancel");
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reason = input.getText().toString().trim();
                if (reason.isEmpty()) {
                    showToast(context, "Please enter the reason", Toast.LENGTH_SHORT);
                    return;
                }
                saveWorkReason(context, stopping, reason, location, workRecordId, mediaId, mediaPath, locationRecord, cells);
                dialog.dismiss();
                sink.showMessage(message);
            }
        });
    }

    private static void saveWorkReason(Context context, boolean stopping, String reason, Location location,
                                       Long workRecordId, long mediaId, String mediaPath,
                                       FormEntryRecord locationRecord, ArrayList<NeighboringCell> cells) {
        RecordRepository records = RecordRepository.getInstance(context);
        WorkRecord record = workRecordId != null ? records.getWorkRecord(workRecordId)
                : stopping ? records.getActiveRecord() : null;
        if (record == null) {
            record = new WorkRecord();
            if (!stopping) {
                record.setStartTime(new Date());
            }
        }
        if (stopping) {
            record.setStopTime(new Date());
        }
        if (mediaId != 0L) {
            record.setMediaId(mediaId);
        }
        if (mediaPath != null) {
            record.setMediaPath(mediaPath);
        }
        record.setReason(reason);
        record.setDirty(true);
        records.save(record, null);
        int purpose = stopping ? 60 : 50;
        if (locationRecord != null) {
            locationRecord.setPurpose(purpose);
            locationRecord.setWorkRecordId(record.getId());
            LocationDao.getInstance(context).save(locationRecord);
            if (cells != null) {
                AttachmentItemStore store = AttachmentItemStore.getInstance(context);
                for (NeighboringCell cell : cells) {
                    cell.setEntryId(locationRecord.getLocalId());
                    store.save(cell);
                }
            }
        } else if (location != null) {
            saveLocation(context, location, false, purpose, null, record.getId());
        }
    }

    // ---- location settings

    /** Whether location services are on, or the company doesn't need them for check-in and check-out. */
    public static boolean isLocationServicesEnabled(Context context) {
        return "0".equals(PreferenceStore.getInstance(context).getString("locServCheckInCheckOut", "1"))
                || isLocationEnabled(context, true);
    }

    /**
     * Whether the location is within the company's check radius ({@code defaultLocationMandatoryCheckRadius},
     * metres) of the customer; true when there is no radius, no fix or no customer position to compare.
     */
    public static boolean isNearCustomer(Context context, Location location, Long customerId) {
        int radius = PreferenceStore.getInstance(context).getInt("defaultLocationMandatoryCheckRadius", 0);
        Customer customer = customerId == null ? null : CustomerRepository.getInstance(context).getCustomer(customerId);
        if (radius <= 0 || location == null || customer == null || customer.getLatitude() == null
                || customer.getLongitude() == null) {
            return true;
        }
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), customer.getLatitude(),
                customer.getLongitude(), distance);
        return distance[0] <= radius;
    }

    /**
     * Whether the location is within radiusKm of the employee's work location; true when there is
     * no radius or no work location to compare.
     */
    public static boolean isNearWorkLocation(Context context, int radiusKm, LatLng location) {
        Employee employee = EmployeeRepository.getInstance(context).getSelectedEmployee();
        if (radiusKm <= 0 || location == null || employee == null || employee.getWorkLatitude() == null
                || employee.getWorkLongitude() == null) {
            return true;
        }
        float[] distance = new float[1];
        Location.distanceBetween(location.latitude, location.longitude, employee.getWorkLatitude(),
                employee.getWorkLongitude(), distance);
        return distance[0] <= radiusKm * 1000f;
    }

    // ---- locations and tracks (table locations, y3.LocationDao)

    /**
     * Puts a fix into a location record: as the fix of its provider (gps, network, fused) and as
     * the record's location; flagged, the record is final and/or waits for upload. A stored
     * record is saved at once.
     */
    public static void populateLocation(FormEntryRecord record, String provider, Location location,
                                        boolean finalized, boolean dirty, Context context) {
        if (record == null || location == null) {
            return;
        }
        Double latitude = location.getLatitude();
        Double longitude = location.getLongitude();
        Double accuracy = location.hasAccuracy() ? (double) location.getAccuracy() : null;
        Date fixTime = new Date(location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            record.setGpsLatitude(latitude);
            record.setGpsLongitude(longitude);
            record.setGpsAccuracy(accuracy);
            record.setGpsFixTime(fixTime);
            record.setGpsPending(false);
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            record.setNetworkLatitude(latitude);
            record.setNetworkLongitude(longitude);
            record.setNetworkAccuracy(accuracy);
            record.setNetworkFixTime(fixTime);
            record.setNetworkPending(false);
        } else {
            record.setFusedLatitude(latitude);
            record.setFusedLongitude(longitude);
            record.setFusedAccuracy(accuracy);
            record.setFusedFixTime(fixTime);
            record.setFusedPending(false);
        }
        record.setProvider(provider);
        record.setLatitude(latitude);
        record.setLongitude(longitude);
        record.setAccuracy(accuracy);
        record.setAltitude(location.hasAltitude() ? location.getAltitude() : null);
        record.setSpeed(location.hasSpeed() ? (double) location.getSpeed() : null);
        record.setBearing(location.hasBearing() ? (double) location.getBearing() : null);
        record.setFixTime(fixTime);
        if (finalized) {
            record.setLocationFinalized(true);
        }
        if (dirty) {
            record.setDirty(true);
        }
        if (record.getLocalId() != null) {
            LocationDao.getInstance(context).save(record);
        }
    }

    /**
     * Stores a fix as a location record of a purpose (1 a track point, 50 sign-in, 60 sign-out,
     * ...), for a form and/or a work record, to be uploaded.
     */
    public static void saveLocation(Context context, Location location, boolean track, int purpose,
                                    Long localFormId, Long workRecordId) {
        if (location == null) {
            return;
        }
        FormEntryRecord record = new FormEntryRecord();
        record.setPurpose(purpose);
        record.setLocalFormId(localFormId);
        record.setWorkRecordId(workRecordId);
        record.setCreatedTime(new Date());
        record.setDeviceId(getDeviceId(context));
        record.setDeviceModel(getDeviceModel(context));
        record.setAirplaneMode(isAirplaneModeOn(context) ? 1 : 0);
        populateLocation(record, location.getProvider(), location, true, true, context);
        LocationDao.getInstance(context).save(record);
    }

    /** How many track points wait to be uploaded. */
    public static int getPendingTracksCount(Context context) {
        return LocationDao.getInstance(context).getPendingTrackCount();
    }

    /** Remembers the last fix the device gave (setting {@code lastKnownLocation}, JSON). */
    public static void saveLastKnownLocation(Context context, Location location) {
        if (location == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("provider", location.getProvider());
            putJsonDate(json, "fixTime", new Date(location.getTime()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        PreferenceStore.getInstance(context).putString("lastKnownLocation", json.toString());
    }

    /** Remembers when GPS last gave a fix (setting {@code lastGpsFix}, JSON with fixTime and savedAt). */
    public static void saveGpsFixTime(PreferenceStore preferences, Date fixTime, Context context) throws JSONException {
        JSONObject json = new JSONObject();
        putJsonDate(json, "fixTime", fixTime);
        putJsonDate(json, "savedAt", new Date());
        preferences.putString("lastGpsFix", json.toString());
    }

    /** Whether the form belongs to the day plan entry's forms. */
    public static boolean isInPlan(DayPlanEntry plan, String formUniqueId) {
        return plan != null && plan.getFormUniqueIds() != null && plan.getFormUniqueIds().contains(formUniqueId);
    }

    /** The company wants GPS fixes only (setting {@code locationProvider} 4). */
    public static boolean isGpsMandatory(PreferenceStore preferences) {
        return locationProvider(preferences) == 4;
    }

    /** A fix from either GPS or the network will do (setting {@code locationProvider} 3, the default, or 5). */
    public static boolean isNetworkOrGpsAllowed(PreferenceStore preferences) {
        int provider = locationProvider(preferences);
        return provider == 3 || provider == 5;
    }

    private static int locationProvider(PreferenceStore preferences) {
        try {
            return Integer.parseInt(preferences.getString("locationProvider", "3").trim());
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    /** Whether a fix from this provider may finalize a captured location, as {@code locationProvider} says. */
    public static boolean canFinalizeLocation(PreferenceStore preferences, String provider) {
        switch (locationProvider(preferences)) {
            case 4:
                return LocationManager.GPS_PROVIDER.equals(provider);
            case 5:
                return LocationManager.NETWORK_PROVIDER.equals(provider);
            default:
                return provider != null;
        }
    }

    /** Signing in and out for the day is offered (setting {@code startStopWork}). */
    public static boolean isSignInAllowed(PreferenceStore preferences) {
        return preferences.getBoolean("startStopWork", true);
    }

    /** Sign-in and sign-out record the device's location (setting {@code locServSignInOut}). */
    public static boolean useAvailableLocations(PreferenceStore preferences) {
        return preferences.getBoolean("locServSignInOut", false);
    }

    /**
     * Whether the location prompt was shown on this screen already; with markShown it counts as
     * shown from now on.
     */
    public static boolean locationPromptShown(Activity activity, boolean markShown) {
        boolean shown = locationPrompts.containsKey(activity);
        if (markShown) {
            locationPrompts.put(activity, Boolean.TRUE);
        }
        return shown;
    }

    /** Whether fused location fixes can be asked for (Google Play services is there). */
    public static boolean isLocationRequestReady(Activity activity, boolean showError) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS && showError) {
            GooglePlayServicesUtil.showErrorDialogFragment(status, activity, 0);
        }
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Background location work (tracks, fixes, invitation checks) waits while the sync processes a
     * large download (setting {@code hugeResponseInsync}).
     */
    public static boolean shouldSkipDuringSync(Context context) {
        return PreferenceStore.getInstance(context).getBoolean("hugeResponseInsync", false);
    }

    // ---- the prompt shown when a screen comes back: a tracked employee needs location on

    public static boolean shouldPromptOnResume(Context context) {
        return isTrackingEnabled(context);
    }

    public static boolean isResumePromptSatisfied(Activity activity) {
        return isLocationEnabled(activity, false);
    }

    /** Asks to turn location services on, with a button to the settings. */
    public static void showResumePrompt(final Activity activity) {
        if (isFinishingOrDestroyed(activity, false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.location_services_are_not_enabled_msg)
                        + ". Your location is tracked while you work; please turn them on.")
                .setPositiveButton("Settings", (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Marks (in the settings, as {@code refresh_<screen>}) that a screen must reload when shown again. */
    public static void setRefreshRequired(Context context, String screen, boolean required) {
        PreferenceStore.getInstance(context).putString("refresh_" + screen, String.valueOf(required));
    }

    /** A short progress message, from any thread. */
    public static void showStatus(final String message, Context context, final boolean longer) {
        final Context appContext = context.getApplicationContext();
        handler.post(() -> Toast.makeText(appContext, message, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    /**
     * Shows the company's banner (banner.png in the media folder, as the sync stores it) on the
     * home screen; false, and the banner hidden, when there is none.
     */
    public static boolean showBanner(Context context, RelativeLayout bannerLayout, ImageView bannerImage) {
        File banner = new File(getMediaDirectoryPath() + "/banner.png");
        Bitmap bitmap = banner.exists() ? loadBitmap(banner.getAbsolutePath(), context) : null;
        if (bitmap == null) {
            bannerLayout.setVisibility(View.GONE);
            return false;
        }
        bannerImage.setImageBitmap(bitmap);
        bannerLayout.setVisibility(View.VISIBLE);
        return true;
    }

    /** Whether a picture can be taken now: a camera and writable storage (flagged: the user is told why not). */
    public static boolean canCaptureImage(Context context, boolean tellUser) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (tellUser) {
                Toast.makeText(context, "This device has no camera.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return isStorageAvailable(context, tellUser);
    }

    /** The app's colour, after the company's theme ({@link EffortApplication#themeColor}). */
    public static int getPrimaryColor(Context context) {
        int color;
        String theme = EffortApplication.themeColor == null ? "" : EffortApplication.themeColor.toLowerCase(Locale.US);
        switch (theme) {
            case "bluegray": color = R.color.primary_blueGray; break;
            case "purple": color = R.color.primary_purple; break;
            case "green": color = R.color.primary_green; break;
            case "indigo": color = R.color.primary_indigo; break;
            case "red": color = R.color.primary_red; break;
            default: color = R.color.dorsanex_primary_color; break;
        }
        return ContextCompat.getColor(context, color);
    }

    /** The app's name, as the launcher shows it. */
    public static String getAppName() {
        EffortApplication application = EffortApplication.getInstance();
        return application != null ? application.getString(R.string.app_name) : "EFFORT Plus";
    }

    /** Opens the customers picker of a day plan; it answers (request code 51) with the picked ids. */
    public static void launchActivity(Activity activity, Intent intent) {
        activity.startActivityForResult(intent, 51);
    }

    public static LatLng toLatLng(double latitude, double longitude) {
        return new LatLng(latitude, longitude);
    }

    // ---- views

    /**
     * Shows a place in a text view — its address when given, else its coordinates — and lets a
     * tap open it on the map; a place without coordinates (and address) gets no tap.
     */
    public static void bindLocationView(final Context context, TextView view, final String address, String contact,
                                        final Double latitude, final Double longitude, boolean showAddress) {
        if (showAddress && hasText(address)) {
            view.setText(address);
        } else if (latitude != null && longitude != null) {
            view.setText(latitude + ", " + longitude);
        }
        if ((latitude == null || longitude == null) && !hasText(address)) {
            view.setOnClickListener(null);
            return;
        }
        view.setOnClickListener(v -> showLocationDialog(context, view, address, contact, latitude, longitude, showAddress));
    }

    /** Opens the place (coordinates, else the address) in a maps app. */
    public static void showLocationDialog(Context context, TextView view, String address, String contact,
                                          Double latitude, Double longitude, boolean byAddress) {
        Uri uri;
        if (latitude != null && longitude != null && !(byAddress && hasText(address))) {
            uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
        } else if (hasText(address)) {
            uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        } else {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No maps app found.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Hides the soft keyboard shown for the view's window. */
    public static void hideKeyboard(View view, Context context) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /** A message with an OK button. */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Tells the user that this needs a network connection. */
    public static void showNoNetworkMessage(Context context) {
        Toast.makeText(context, "No network connection. Please check your network and try again.",
                Toast.LENGTH_LONG).show();
    }

    /** Shows a collapsed panel. */
    public static void expand(View view, Context context) {
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
    }

    /**
     * Finishes a field row once its value view is in it: the row's label (its first other
     * TextView) is made the view's label, and the row's width follows the view.
     */
    public static void styleFieldView(LinearLayout row, View valueView, Context context) {
        if (row == null || valueView == null) {
            return;
        }
        if (valueView.getId() == View.NO_ID) {
            valueView.setId(View.generateViewId());
        }
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child != valueView && child instanceof TextView && !(child instanceof EditText)
                    && child.getClass() == TextView.class) {
                child.setLabelFor(valueView.getId());
                break;
            }
        }
        if (valueView.getLayoutParams() != null) {
            valueView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /** Keeps typed and pasted text to the characters the company allows (AllowedCharsFilter). */
    public static void applyTextFilters(EditText editText, Context context) {
        InputFilter[] filters = editText.getFilters();
        for (InputFilter filter : filters) {
            if (filter instanceof AllowedCharsFilter) {
                return;
            }
        }
        InputFilter[] added = Arrays.copyOf(filters, filters.length + 1);
        added[filters.length] = new AllowedCharsFilter(context);
        editText.setFilters(added);
    }

    /** A text box for several lines: wraps, grows and scrolls. */
    public static void styleMultiline(EditText editText) {
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setSingleLine(false);
        editText.setHorizontallyScrolling(false);
        editText.setVerticalScrollBarEnabled(true);
    }

    /** The app bar in the app's colour. */
    public static void styleActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(getPrimaryColor(actionBar.getThemedContext())));
    }

    /** A list built row by row gets dividers between its rows. */
    public static void applyListDividers(Context context, LinearLayout list) {
        list.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        list.setDividerDrawable(ContextCompat.getDrawable(context, R.drawable.divider));
    }

    /** Ends a scrolling form with free space, so its last field can scroll above the buttons. */
    public static void addFooter(Context context, LinearLayout form) {
        View footer = new View(context);
        int height = Math.round(72 * context.getResources().getDisplayMetrics().density);
        form.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    /** Removes the fragment shown under the tag, if any. */
    public static void removeFragment(String tag, FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /** Whether the activity is gone or going (then no dialog or resolution may be started). */
    public static boolean isFinishingOrDestroyed(Activity activity, boolean finishingOnly) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        return !finishingOnly && activity.isDestroyed();
    }

    /** One piece of a printout: a text to print as it is, or an image's bytes. */
    public static class PrintItem implements Serializable {
        private final byte[] image;
        private final String text;
        private final boolean isText;

        public PrintItem(byte[] image, String text, boolean isText) {
            this.image = image;
            this.text = text;
            this.isText = isText;
        }

        public byte[] getImage() {
            return image;
        }

        public String getText() {
            return text;
        }

        public boolean isText() {
            return isText;
        }
    }

    /**
     * A piece of a print template, kept in template order; two pieces with the same text stay two
     * pieces (identity, not text, tells them apart).
     */
    public static class PrintSegment {
        private final String text;

        public PrintSegment(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
