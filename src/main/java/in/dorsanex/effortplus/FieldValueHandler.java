package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.TerritoryRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Puts the answers of lookup fields into the values a form's formulas read (FormFragment's
 * extraParams, keyed by the field's unique id; for an entry of a section, unique id + "_" + the
 * entry index, as EvalVisitor looks them up). A lookup field keeps the local id(s) of what was
 * picked; the formulas read the picked records' names, as the form shows them (several joined
 * with ", "). An empty answer takes the key out.
 */
public final class FieldValueHandler {

    private FieldValueHandler() {
    }

    /**
     * A custom entity (type 14): its name. hasParent says the form is filled under a parent
     * record; the entity's name is read the same way then.
     */
    public static void putCategoryValue(int index, FormField field, Map<String, Object> values, Context context,
                                        boolean hasParent) {
        putNames(field, index, values, CustomEntityDao.getInstance(context)::getCustomEntityName);
    }

    /** Custom entities (type 17) or customers (type 30) picked in a list: their names. */
    public static void putListValue(int index, FormField field, Map<String, Object> values, Context context) {
        if (field.getType() != null && field.getType() == 30) {
            putNames(field, index, values, CustomerRepository.getInstance(context)::getCustomerName);
        } else {
            putNames(field, index, values, CustomEntityDao.getInstance(context)::getCustomEntityName);
        }
    }

    /** Several customers (type 30): their names. */
    public static void putMultiListValue(int index, FormField field, Map<String, Object> values, Context context) {
        putNames(field, index, values, CustomerRepository.getInstance(context)::getCustomerName);
    }

    /** A customer type (type 24): its name. */
    public static void putCustomerTypeValue(int index, FormField field, Map<String, Object> values, Context context) {
        List<String> names = new ArrayList<>();
        if (AppUtils.isNumber(field.getValue(), true)) {
            names.add(EnumLookup.getInstance(context).getTypeName(Integer.parseInt(field.getValue().trim())));
        }
        put(values, key(field, index), names);
    }

    /** A territory (type 31): its name. */
    public static void putTerritoryValue(int index, FormField field, Map<String, Object> values, Context context) {
        putNames(field, index, values, TerritoryRepository.getInstance(context)::getTerritoryName);
    }

    /** A customer (type 7): its name. */
    public static void putCustomerValue(FormField field, int index, Map<String, Object> values, Context context) {
        putNames(field, index, values, CustomerRepository.getInstance(context)::getCustomerName);
    }

    /** A custom entity (type 32): its name. */
    public static void putCustomEntityValue(FormField field, int index, Map<String, Object> values, Context context) {
        putNames(field, index, values, CustomEntityDao.getInstance(context)::getCustomEntityName);
    }

    /** An employee (type 15): the name. */
    public static void putEmployeeValue(FormField field, int index, Map<String, Object> values, Context context) {
        putNames(field, index, values, EmployeeRepository.getInstance(context)::getEmployeeName);
    }

    /** A form picked in a section entry (type 25): its name, as the form shows it. */
    public static void putDynamicLocationValue(int index, FormField field, Map<String, Object> values,
                                               Context context) {
        putNames(field, index, values, FormRepository.getInstance(context)::getFormName);
    }

    /**
     * A template field: its default value "E1009_<id>[_<id>...]" names fields of the form by id.
     * Its formula is read as "<identifier>_<id>", or "<identifier>_X" when it names several, so
     * the values of the named fields go under those keys (under "_X" all of them, joined with
     * ", "); a named field that is not on the form or has no value takes its key out.
     */
    public static void resetTemplateFields(List<FormField> fields, FormField field, int index,
                                           Map<String, Object> values, Context context) {
        List<String> ids = parseIds(field.getDefaultValue());
        String suffix = index < 0 ? "" : "_" + index;
        List<String> named = new ArrayList<>();
        for (String id : ids) {
            String value = null;
            for (FormField other : fields) {
                if (other.getId() != null && id.equals(String.valueOf(other.getId()))) {
                    value = other.getValue();
                    break;
                }
            }
            String key = field.getIdentifier() + "_" + id + suffix;
            if (TextUtils.isEmpty(value)) {
                values.remove(key);
            } else {
                values.put(key, value);
                named.add(value);
            }
        }
        if (ids.size() > 1) {
            put(values, field.getIdentifier() + "_X" + suffix, named);
        }
    }

    /** The ids an "E1009" expression names: its numeric "_"-separated parts, in order. */
    public static List<String> parseIds(String expression) {
        List<String> ids = new ArrayList<>();
        if (TextUtils.isEmpty(expression)) {
            return ids;
        }
        for (String part : expression.split("_")) {
            String id = part.trim();
            if (!id.isEmpty() && TextUtils.isDigitsOnly(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String key(FormField field, int index) {
        return index < 0 ? field.getUniqueId() : field.getUniqueId() + "_" + index;
    }

    /** The names nameOf gives the field's local ids, under the field's key. */
    private static void putNames(FormField field, int index, Map<String, Object> values, Function<Long, String> nameOf) {
        List<String> names = new ArrayList<>();
        for (Long id : parseLocalIds(field.getValue())) {
            names.add(nameOf.apply(id));
        }
        put(values, key(field, index), names);
    }

    private static void put(Map<String, Object> values, String key, List<String> names) {
        List<String> known = new ArrayList<>();
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) {
                known.add(name);
            }
        }
        if (known.isEmpty()) {
            values.remove(key);
        } else {
            values.put(key, TextUtils.join(", ", known));
        }
    }

    /** The local ids of a comma-separated answer ("5, 9"); parts that are not numbers are skipped. */
    private static List<Long> parseLocalIds(String value) {
        List<Long> ids = new ArrayList<>();
        if (TextUtils.isEmpty(value)) {
            return ids;
        }
        for (String part : value.split(",")) {
            String id = part.trim();
            if (!id.isEmpty() && TextUtils.isDigitsOnly(id)) {
                ids.add(Long.parseLong(id));
            }
        }
        return ids;
    }
}
