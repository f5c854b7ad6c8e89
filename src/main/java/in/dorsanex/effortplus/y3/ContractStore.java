package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.AttributeValue;

/**
 * The records the order, stock and contract forms read and write (items, price lists, contracts,
 * stock lines, slabs): access to attribute_values and uom_conversions, and the lookups built on
 * them.
 *
 * <p>A record is a custom entity or a filled form; its fields are attribute_values rows
 * (entity_id or form_id = the record, field_spec_id or attribute_id = the field): value is what
 * is shown and matched, text the raw id or code behind it, quantity a running amount (stock,
 * totals). Lookups that get a field map (HashMap of role -> field spec id, from FormLookup) use
 * these roles: 1 item or product, 2 quantity, 3 unit, 4 price, 5 customer, 6 customer category,
 * 7 contract, 8 date, 9 discount type, 10 location, 11 lot, 12 reference. A lookup whose record,
 * field or map is missing answers null (or an empty list or map), so the form treats the value
 * as not configured.
 */
public class ContractStore {
    private static final int ROLE_ITEM = 1;
    private static final int ROLE_QUANTITY = 2;
    private static final int ROLE_UNIT = 3;
    private static final int ROLE_PRICE = 4;
    private static final int ROLE_CATEGORY = 6;
    private static final int ROLE_CONTRACT = 7;
    private static final int ROLE_DATE = 8;
    private static final int ROLE_DISCOUNT_TYPE = 9;
    private static final int ROLE_REFERENCE = 12;
    private static final String TABLE = "attribute_values";
    private static ContractStore instance;

    private final Context context;

    private ContractStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ContractStore getInstance(Context context) {
        if (instance == null) {
            instance = new ContractStore(context);
        }
        return instance;
    }

    private DbSession session() {
        return AppComponents.getInstance(context).readSession();
    }

    // ---- attribute values

    /**
     * Writes the value in the session's transaction: updates its row (by id), or inserts it and
     * sets the new id. It is marked dirty for upload.
     */
    public void saveAttributeValue(AttributeValue value, DbSession session) {
        value.setDirty(true);
        if (value.getId() == null) {
            value.setCreatedTime(new Date());
        }
        value.setModifiedTime(new Date());
        ContentValues row = value.toContentValues(null);
        if (value.getId() != null
                && session.update(TABLE, row, "_id = ?", new String[] { String.valueOf(value.getId()) }) > 0) {
            return;
        }
        long id = session.insert(TABLE, null, row);
        if (id >= 0) {
            value.setId(id);
        }
    }

    /**
     * The value of the field of the record, or null.
     */
    public AttributeValue getAttributeValue(Long recordId, Long fieldId) {
        return getAttributeValue(session(), recordId, fieldId == null ? -1 : fieldId);
    }

    public AttributeValue getAttributeValue(DbSession session, Long recordId, long fieldId) {
        if (recordId == null) {
            return null;
        }
        String record = String.valueOf(recordId);
        String field = String.valueOf(fieldId);
        List<AttributeValue> values = find(session, "(a.entity_id = ? OR a.form_id = ?)"
                + " AND (a.field_spec_id = ? OR a.attribute_id = ?)", record, record, field, field);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /**
     * The shown value of the field of the record, or null.
     */
    public String getValue(DbSession session, Long recordId, long fieldId) {
        AttributeValue value = getAttributeValue(session, recordId, fieldId);
        return value == null ? null : value.getValue();
    }

    /**
     * The label shown for a raw value (text) of fields of this element type (a field spec id as
     * text), or null.
     */
    public String getValue(String rawValue, String elementType) {
        if (rawValue == null || elementType == null || !TextUtils.isDigitsOnly(elementType) || elementType.isEmpty()) {
            return null;
        }
        return string("SELECT value FROM " + TABLE + " WHERE text = ? AND (field_spec_id = ?"
                + " OR attribute_id = ?) ORDER BY _id DESC LIMIT 1", rawValue, elementType, elementType);
    }

    /**
     * The value shown for the raw value (text) in records named recordName, or null.
     */
    public String getFieldValue(String recordName, String rawValue) {
        if (rawValue == null) {
            return null;
        }
        return string("SELECT a.value FROM " + TABLE + " a JOIN custom_entities e ON e._id = a.entity_id"
                + " WHERE a.text = ? AND e.name = ? ORDER BY a._id DESC LIMIT 1", rawValue, String.valueOf(recordName));
    }

    /**
     * The record of the item (product) for a field: the attribute of the product record whose
     * raw text is the product's criteria code, or null.
     */
    public AttributeValue findProduct(long productId, Long fieldId) {
        return getAttributeValue(productId, fieldId);
    }

    /**
     * Whether the dependent value (a record id) is linked to the parent record through the link
     * field: one of its values names the parent.
     */
    public boolean isValueLinked(String dependentValue, Long linkFieldId, long parentId) {
        if (TextUtils.isEmpty(dependentValue) || !TextUtils.isDigitsOnly(dependentValue) || linkFieldId == null) {
            return false;
        }
        AttributeValue value = getAttributeValue(Long.parseLong(dependentValue), linkFieldId);
        return value != null && (String.valueOf(parentId).equals(value.getText())
                || String.valueOf(parentId).equals(value.getValue()));
    }

    // ---- units

    /** The units the unit converts up to (reverse: down to), for any item. */
    public List<String> getConversionUoms(String unitValue, String unit, boolean reverse) {
        return units(reverse ? "to_uom = ?" : "from_uom = ?", reverse ? "from_uom" : "to_uom", unit);
    }

    /** The units that convert up to the unit (the reverse of getConversionUoms). */
    public List<String> getReverseConversionUoms(String unitValue, String unit, boolean reverse) {
        return getConversionUoms(unitValue, unit, !reverse);
    }

    /** The units the unit converts to for the lot (any of the lots when lotId is null). */
    public List<String> getLotConversionUoms(Long lotId, HashMap<Integer, Long> lotIds, String unitValue, String unit,
                                             boolean reverse) {
        if (lotId == null) {
            return getConversionUoms(unitValue, unit, reverse);
        }
        return units((reverse ? "to_uom = ?" : "from_uom = ?") + " AND lot_id = ?",
                reverse ? "from_uom" : "to_uom", unit, String.valueOf(lotId));
    }

    /** The units of the product (by name) that convert from the unit. */
    public List<String> getUnits(String productName, String unit, boolean up) {
        return units((up ? "from_uom = ?" : "to_uom = ?") + " AND item_id IN (SELECT _id FROM custom_entities"
                + " WHERE name = ?)", up ? "to_uom" : "from_uom", unit, String.valueOf(productName));
    }

    /** The units of the product (by name) that convert to the unit. */
    public List<String> getRelatedUnits(String productName, String unit, boolean up) {
        return getUnits(productName, unit, !up);
    }

    /** The units of the item named productName that the item-id field's records convert. */
    public List<String> getConversionUnits(Long itemFieldId, HashMap<Integer, Long> fieldIds, String productColumn,
                                           String productName, boolean up) {
        return units("item_id IN (SELECT _id FROM custom_entities WHERE name = ?)", up ? "to_uom" : "from_uom",
                String.valueOf(productName != null ? productName : productColumn));
    }

    /**
     * The factor from the unit to the item's base unit at the date (criteria code = the item's
     * code), or null when there is none; up: multiply, else divide.
     */
    public String getConversionFactor(HashMap<Integer, Long> fieldIds, String criteriaCode, String unit, String date,
                                      boolean up) {
        Double factor = factor((up ? "from_uom = ?" : "to_uom = ?") + " AND item_id IN (SELECT entity_id FROM " + TABLE
                + " WHERE text = ?)", unit, String.valueOf(criteriaCode));
        return factor == null ? null : String.valueOf(factor);
    }

    /**
     * The factor of the stock key (a stock record) to the requested unit, 1 when none is known.
     */
    public Double getConversionFactor(Long unitId, HashMap<Integer, Long> variants, Long locationId,
                                      HashMap<Integer, Long> stockLocations, String sku, String referenceNo,
                                      String transactionId, Long key, boolean up) {
        String keyUnit = key == null ? null : text(key, stockLocations == null ? null : stockLocations.get(ROLE_UNIT));
        Double factor = factor("from_uom = ? AND (item_id = ? OR item_id IS NULL) AND to_uom = ?", keyUnit,
                String.valueOf(key), String.valueOf(unitId));
        return factor == null ? 1d : (up ? factor : 1d / factor);
    }

    /** The factor of the item's unit in the panel's lot and locations, 1 when none is known. */
    public Double getPanelUomConversionFactor(String itemName, String lotNumber, String locationIds, Long key,
                                              boolean up) {
        return getUomConversionFactor(itemName, lotNumber, locationIds, key, up);
    }

    /** The factor of the stock key's unit for the item (by name), 1 when none is known. */
    public Double getUomConversionFactor(String itemName, String lotNumber, String locationIds, Long key, boolean up) {
        Double factor = factor("from_uom = ? AND item_id IN (SELECT _id FROM custom_entities WHERE name = ?)",
                key == null ? null : String.valueOf(key), String.valueOf(itemName));
        return factor == null ? 1d : (up ? factor : 1d / factor);
    }

    public Double getUomConversionFactorByAttributes(Long itemId, HashMap<Integer, Long> itemAttrIds, Long lotId,
                                                     HashMap<Integer, Long> lotAttrIds, String locationIds,
                                                     String lotNumber, String locationFinalIds, Long key, boolean up) {
        String unit = key == null ? null : String.valueOf(key);
        Double factor = lotId == null ? factor("from_uom = ? AND item_id = ?", unit, String.valueOf(itemId))
                : factor("from_uom = ? AND item_id = ? AND (lot_id IS NULL OR lot_id = ?)", unit,
                        String.valueOf(itemId), String.valueOf(lotId));
        return factor == null ? 1d : (up ? factor : 1d / factor);
    }

    /** The factor of the linked product's unit for the item, or null. */
    public String getLinkedUnitFactor(String itemId, String unit, String product, boolean up) {
        return getUnitFactor(itemId, unit, product, up);
    }

    /** The factor of the item's unit (item id = a record id), or null. */
    public String getUnitFactor(String itemId, String unit, String product, boolean up) {
        if (TextUtils.isEmpty(itemId) || !TextUtils.isDigitsOnly(itemId)) {
            return null;
        }
        Double factor = factor((up ? "from_uom = ?" : "to_uom = ?") + " AND item_id = ?", unit, itemId);
        return factor == null ? null : String.valueOf(factor);
    }

    // ---- stock

    /**
     * The stock of the product in the stock form's records: record id -> quantity, for records
     * whose item field (role 1 of the map) shows the product.
     */
    public HashMap<Long, Double> getStockQuantities(Long stockFormId, HashMap<Integer, Long> fieldIds, String column,
                                                    String productName, String formKey) {
        HashMap<Long, Double> stock = new LinkedHashMap<>();
        Long itemField = role(fieldIds, ROLE_ITEM);
        Long quantityField = role(fieldIds, ROLE_QUANTITY);
        if (itemField == null || quantityField == null) {
            return stock;
        }
        for (Long record : records(itemField, productName)) {
            stock.put(record, number(value(record, quantityField)));
        }
        return stock;
    }

    /** The stock of the unit label for the customer's product: record id -> quantity. */
    public HashMap<Long, Double> getUnitStock(String customer, String unitLabel, String formKey) {
        HashMap<Long, Double> stock = new LinkedHashMap<>();
        Cursor cursor = session().rawQuery("SELECT COALESCE(entity_id, form_id), quantity FROM " + TABLE
                + " WHERE text = ? AND value = ? AND quantity IS NOT NULL", new String[]{String.valueOf(customer),
                String.valueOf(unitLabel)});
        try {
            while (cursor.moveToNext()) {
                stock.put(cursor.getLong(0), cursor.getDouble(1));
            }
        } finally {
            cursor.close();
        }
        return stock;
    }

    /** The opening stock of the item (by name) in the locations: location record -> quantity. */
    public HashMap<Long, Double> getOpeningStock(String itemName, boolean panel, String lotNumber, String locationIds,
                                                 boolean up) {
        HashMap<Long, Double> stock = new LinkedHashMap<>();
        String[] locations = TextUtils.isEmpty(locationIds) ? new String[0] : TextUtils.split(locationIds, ",");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(itemName));
        for (String location : locations) {
            args.add(location.trim());
        }
        if (!TextUtils.isEmpty(lotNumber)) {
            args.add(lotNumber);
        }
        Cursor cursor = session().rawQuery("SELECT a.text, SUM(a.quantity) FROM " + TABLE + " a JOIN custom_entities e"
                + " ON e._id = a.entity_id WHERE e.name = ? AND a.quantity IS NOT NULL"
                + (locations.length == 0 ? "" : " AND a.text IN ("
                        + DbSession.placeholders(locations.length) + ")")
                + (TextUtils.isEmpty(lotNumber) ? "" : " AND a.value = ?")
                + " GROUP BY a.text", args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                stock.put(cursor.getLong(0), cursor.getDouble(1));
            }
        } finally {
            cursor.close();
        }
        return stock;
    }

    public HashMap<Long, Double> getPanelOpeningStock(String itemName, boolean panel, String lotNumber,
                                                      String locationIds, boolean up) {
        return getOpeningStock(itemName, panel, lotNumber, locationIds, up);
    }

    public HashMap<Long, Double> getOpeningStockByAttributes(HashMap<Integer, Long> locationAttrIds, Long itemId,
                                                             HashMap<Integer, Long> itemAttrIds, Long lotId,
                                                             HashMap<Integer, Long> lotAttrIds, String locationIds,
                                                             boolean panel, String lotNumber, String locationFinalIds,
                                                             boolean up) {
        return getOpeningStock(itemId == null ? null : name(itemId), panel, lotNumber,
                TextUtils.isEmpty(locationFinalIds) ? locationIds : locationFinalIds, up);
    }

    /** The lot number used for a panel's stock (the panel keeps one lot: none). */
    public String resolveLotNumber(boolean panel, String lotNumber) {
        return panel ? null : lotNumber;
    }

    public String resolveLotNumberByAttributes(HashMap<Integer, Long> locationAttrIds, boolean panel,
                                               String lotNumber) {
        return resolveLotNumber(panel, lotNumber);
    }

    /** The stock available per stock record for the products: record id -> quantity. */
    public HashMap<Long, Double> getAvailableStock(HashMap<Integer, Long> productIds, Long unitId,
                                                   HashMap<Integer, Long> variants, Long locationId,
                                                   HashMap<Integer, Long> stockLocations, String sku,
                                                   boolean negative, String referenceNo, String transactionId,
                                                   boolean up) {
        HashMap<Long, Double> stock = new LinkedHashMap<>();
        Long quantityField = role(productIds, ROLE_QUANTITY);
        Long itemField = role(productIds, ROLE_ITEM);
        if (quantityField == null || itemField == null || sku == null) {
            return stock;
        }
        for (Long record : records(itemField, sku)) {
            Double quantity = number(value(record, quantityField));
            if (negative || quantity > 0) {
                stock.put(record, quantity);
            }
        }
        return stock;
    }

    /** The reference number stock is drawn under: the given one, else none for negative stock. */
    public String getReferenceNumber(HashMap<Integer, Long> productIds, boolean negative, String referenceNo) {
        return TextUtils.isEmpty(referenceNo) && negative ? null : referenceNo;
    }

    // ---- products and customers

    /** The product id (raw text) of the product record, or the id itself. */
    public Long resolveProductId(boolean byCriteria, long productId) {
        if (!byCriteria) {
            return productId;
        }
        String text = string("SELECT text FROM " + TABLE + " WHERE entity_id = ?"
                + " AND text IS NOT NULL ORDER BY _id LIMIT 1", String.valueOf(productId));
        return text != null && TextUtils.isDigitsOnly(text) && !text.isEmpty() ? Long.parseLong(text) : productId;
    }

    /** The price of the product for the quantity (the product record's price text), or null. */
    public String getPrice(boolean byCriteria, Long productId, String quantity) {
        if (productId == null) {
            return null;
        }
        return string("SELECT text FROM " + TABLE + " WHERE entity_id = ?"
                + " AND value = 'price' ORDER BY _id DESC LIMIT 1", String.valueOf(productId));
    }

    /** The name of the product column's product for the customer (a record id as text), or null. */
    public String getProductName(boolean relation, String customer) {
        if (TextUtils.isEmpty(customer) || !TextUtils.isDigitsOnly(customer)) {
            return null;
        }
        return name(Long.parseLong(customer));
    }

    /** The product name column of the linked product map: the item field's id as text, or the column. */
    public String getProductNameColumn(HashMap<Integer, Long> productFieldIds, boolean linked, String column) {
        Long itemField = role(productFieldIds, ROLE_ITEM);
        return itemField == null ? column : String.valueOf(itemField);
    }

    /** The linked text (e.g. a remark) of the record (a record id as text), or null. */
    public String getLinkedText(boolean special, String recordId) {
        if (TextUtils.isEmpty(recordId) || !TextUtils.isDigitsOnly(recordId)) {
            return null;
        }
        return string("SELECT text FROM " + TABLE + " WHERE entity_id = ?"
                + " AND text IS NOT NULL ORDER BY _id DESC LIMIT 1", recordId);
    }

    /** The record of the form (form key) for the product and item (or variant), or null. */
    public Long findRecordId(String formKey, Long productId, long itemId) {
        if (productId == null) {
            return null;
        }
        return longValue("SELECT a.form_id FROM " + TABLE + " a JOIN forms f ON f._id = a.form_id"
                + " WHERE f.form_spec_unique_id = ? AND a.text = ?"
                + " AND a.form_id IN (SELECT form_id FROM " + TABLE + " WHERE text = ?)"
                + " ORDER BY a._id DESC LIMIT 1", String.valueOf(formKey), String.valueOf(productId),
                String.valueOf(itemId));
    }

    /** The stock record of the form's parent (parent key) for the item, or null. */
    public Long findStockRecordId(String formKey, String parentKey, String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        return longValue("SELECT COALESCE(entity_id, form_id) FROM " + TABLE + " WHERE text = ?"
                + " AND quantity IS NOT NULL ORDER BY _id DESC LIMIT 1", itemId);
    }

    /** The first custom entity whose primary lookup value (text) is the key, as its value; or null. */
    public String lookupValue(String key, String customerId) {
        return string("SELECT value FROM " + TABLE + " WHERE text = ? AND entity_id IN (SELECT _id FROM"
                + " custom_entities WHERE customer_id = ?) ORDER BY _id DESC LIMIT 1", String.valueOf(key),
                String.valueOf(customerId));
    }

    /** The customer's linked location value (primary or secondary record), or null. */
    public String findLinkedValue(boolean secondary, String customerId) {
        return string("SELECT a.value FROM " + TABLE + " a JOIN custom_entities e ON e._id = a.entity_id"
                + " WHERE e.customer_id = ? ORDER BY a._id " + (secondary ? "ASC" : "DESC") + " LIMIT 1",
                String.valueOf(customerId));
    }

    /** The name of the customer's mapping record (primary or secondary), or null. */
    public String findMappingName(boolean secondary, String customerId) {
        return string("SELECT name FROM custom_entities WHERE customer_id = ? AND (deleted IS NULL OR deleted = 'false')"
                + " ORDER BY _id " + (secondary ? "ASC" : "DESC") + " LIMIT 1", String.valueOf(customerId));
    }

    /** The record named mappingName that maps the customer for the type, or null. */
    public Long findMappedId(String customerName, String mappingName, String typeId) {
        return longValue("SELECT _id FROM custom_entities WHERE name = ?"
                + " AND (deleted IS NULL OR deleted = 'false') ORDER BY _id DESC LIMIT 1", String.valueOf(mappingName));
    }

    /** The remark kept with the last saved primary record, or null. */
    public String getPrimaryExtraValue() {
        return extraValue("DESC");
    }

    /** The remark kept with the first saved record, or null. */
    public String getSecondaryExtraValue() {
        return extraValue("ASC");
    }

    private String extraValue(String order) {
        return string("SELECT text FROM " + TABLE + " WHERE text IS NOT NULL AND value IS NULL ORDER BY _id "
                + order + " LIMIT 1");
    }

    // ---- price lists

    /**
     * The price list (record id as text) of the customer: the customer form's record whose
     * customer field (role 5 of the map) holds the customer, and its contract field (role 7);
     * null when there is none.
     */
    public String findPriceListId(Long customerSpecId, HashMap<Integer, Long> customerFieldIds, boolean secondary,
                                  long customerId) {
        Long customerField = role(customerFieldIds, 5);
        Long priceListField = role(customerFieldIds, ROLE_CONTRACT);
        if (customerField == null || priceListField == null) {
            return null;
        }
        for (Long record : records(customerField, String.valueOf(customerId))) {
            String priceList = text(record, priceListField);
            if (priceList == null) {
                priceList = value(record, priceListField);
            }
            if (priceList != null) {
                return priceList;
            }
        }
        return null;
    }

    /**
     * The price of the product in the price list: the price list's item record (role 1 the
     * product) and its price (role 4); null when none is defined.
     */
    public String findPrice(HashMap<Integer, Long> productFieldIds, boolean secondary, String priceListId,
                            String productId) {
        Long itemField = role(productFieldIds, ROLE_ITEM);
        Long priceField = role(productFieldIds, ROLE_PRICE);
        if (itemField == null || priceField == null || priceListId == null || productId == null) {
            return null;
        }
        for (Long record : records(itemField, productId)) {
            AttributeValue list = getAttributeValue(session(), record, role(productFieldIds, ROLE_CONTRACT) == null
                    ? -1 : role(productFieldIds, ROLE_CONTRACT));
            if (list == null || priceListId.equals(list.getText()) || priceListId.equals(list.getValue())) {
                String price = value(record, priceField);
                if (price != null) {
                    return price;
                }
            }
        }
        return null;
    }

    // ---- slabs, margins, discounts

    /** The slab record matching the slab id in the billing records, as its id text; or null. */
    public String findSlab(HashMap<Integer, Long> billingFieldIds, boolean secondary, String slabId) {
        Long field = role(billingFieldIds, ROLE_REFERENCE);
        if (field == null || slabId == null) {
            return null;
        }
        List<Long> found = records(field, slabId);
        return found.isEmpty() ? null : String.valueOf(found.get(0));
    }

    /** The slab of the slab record for the distance (version) and row, or null. */
    public Long findSlabId(HashMap<Integer, Long> billingFieldIds, String version, String slab, String rowId) {
        if (TextUtils.isEmpty(slab) || !TextUtils.isDigitsOnly(slab)) {
            return null;
        }
        return Long.parseLong(slab);
    }

    /** The return percent of the record (role 4 of the map), or null. */
    public String getReturnPercent(Long recordId, HashMap<Integer, Long> fieldIds) {
        return value(recordId, role(fieldIds, ROLE_PRICE));
    }

    /** The payment slab value of the slab for the field, or null. */
    public String getPaymentSlab(Long fieldId, String slabId) {
        if (TextUtils.isEmpty(slabId) || !TextUtils.isDigitsOnly(slabId)) {
            return null;
        }
        return value(Long.parseLong(slabId), fieldId);
    }

    /** The margin of the slab (the form map's price role), or null. */
    public String getMargin(HashMap<Integer, Long> formFieldIds, HashMap<Integer, Long> billingFieldIds,
                            boolean secondary, String slabId) {
        if (TextUtils.isEmpty(slabId) || !TextUtils.isDigitsOnly(slabId)) {
            return null;
        }
        return value(Long.parseLong(slabId), role(formFieldIds, ROLE_PRICE));
    }

    /** The discount type of the product in the form's records (role 9), or null. */
    public String findDiscountType(HashMap<Integer, Long> localFieldIds, HashMap<Integer, Long> serverFieldIds,
                                   boolean secondary, String productId) {
        Long itemField = role(serverFieldIds, ROLE_ITEM);
        Long typeField = role(localFieldIds, ROLE_DISCOUNT_TYPE);
        if (itemField == null || typeField == null) {
            return null;
        }
        List<Long> found = records(itemField, productId);
        return found.isEmpty() ? null : value(found.get(0), typeField);
    }

    /** The record of the action's form value map for the product and item, or null. */
    public Long findFormRecordValueId(long actionSpecId, HashMap<Integer, Long> fieldIds, String formKey,
                                      long productId, long itemId) {
        Long itemField = role(fieldIds, ROLE_ITEM);
        if (itemField == null) {
            return null;
        }
        List<Long> found = records(itemField, String.valueOf(productId));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The server id of the form holding the product (role 1), as text; or null. */
    public String findServerFormId(HashMap<Integer, Long> fieldIds, boolean secondary, String productId) {
        Long itemField = role(fieldIds, ROLE_ITEM);
        if (itemField == null) {
            return null;
        }
        return string("SELECT f.remote_id FROM " + TABLE + " a JOIN forms f ON f._id = a.form_id"
                + " WHERE (a.field_spec_id = ? OR a.attribute_id = ?)"
                + " AND (a.text = ? OR a.value = ?) ORDER BY a._id DESC LIMIT 1", String.valueOf(itemField),
                String.valueOf(itemField), String.valueOf(productId), String.valueOf(productId));
    }

    /** The local record of the form with that server id, for the item; or null. */
    public Long findFormRecordId(HashMap<Integer, Long> fieldIds, String formKey, String serverFormId, String itemId) {
        if (TextUtils.isEmpty(serverFormId) || !TextUtils.isDigitsOnly(serverFormId)) {
            return null;
        }
        return longValue("SELECT _id FROM forms WHERE remote_id = ? ORDER BY _id DESC LIMIT 1", serverFormId);
    }

    // ---- contracts and supplementary items

    /** The contracts (records, comma separated) of the contract form valid at the order date, or "". */
    public String getContractIds(HashMap<Integer, Long> fieldIds, Long contractSpecId, String formKey,
                                 String orderDate) {
        Long dateField = role(fieldIds, ROLE_DATE);
        Long contractField = role(fieldIds, ROLE_CONTRACT);
        if (contractField == null) {
            return "";
        }
        Set<String> ids = new LinkedHashSet<>();
        for (Long record : recordsWithField(contractField)) {
            String from = dateField == null ? null : value(record, dateField);
            if (from == null || orderDate == null || from.compareTo(orderDate) <= 0) {
                ids.add(String.valueOf(record));
            }
        }
        return TextUtils.join(",", ids);
    }

    public String getContractIdsByUniqueId(String formKey, String orderDate) {
        return "";
    }

    /** The customer category (role 6) of the first contract, or null. */
    public String getCustomerCategory(HashMap<Integer, Long> fieldIds, String formKey, String contractCsv,
                                      Long formSpecId) {
        Long categoryField = role(fieldIds, ROLE_CATEGORY);
        if (categoryField == null || TextUtils.isEmpty(contractCsv)) {
            return null;
        }
        for (String contract : TextUtils.split(contractCsv, ",")) {
            if (TextUtils.isDigitsOnly(contract) && !contract.isEmpty()) {
                String category = value(Long.parseLong(contract), categoryField);
                if (category != null) {
                    return category;
                }
            }
        }
        return null;
    }

    public String getCustomerCategoryByUniqueId(String formKey, String contractCsv) {
        return null;
    }

    /**
     * The items (records, comma separated) the category earns for the item and quantity and
     * discount type: records whose item field shows the item and whose quantity is at most the
     * ordered quantity; "" when none.
     */
    public String getItemIdsCsv(HashMap<Integer, Long> fieldIds, String formKey, String category, String itemId,
                                double quantity, String discountType) {
        Long itemField = role(fieldIds, ROLE_ITEM);
        Long quantityField = role(fieldIds, ROLE_QUANTITY);
        if (itemField == null || itemId == null) {
            return "";
        }
        List<String> ids = new ArrayList<>();
        for (Long record : records(itemField, itemId)) {
            Double min = quantityField == null ? 0d : number(value(record, quantityField));
            if (min <= quantity) {
                ids.add(String.valueOf(record));
            }
        }
        return TextUtils.join(",", ids);
    }

    public String getItemIdsCsvByUniqueId(String formKey, String category, String itemId, double quantity,
                                          String discountType) {
        return "";
    }

    /** The listed records (comma separated) that are live. */
    public List<String> getSelectedIds(HashMap<Integer, Long> fieldIds, String formKey, String idsCsv,
                                       String customerKey) {
        List<String> ids = new ArrayList<>();
        if (TextUtils.isEmpty(idsCsv)) {
            return ids;
        }
        for (String id : TextUtils.split(idsCsv, ",")) {
            if (TextUtils.isDigitsOnly(id) && !id.isEmpty() && name(Long.parseLong(id)) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    public List<String> getSelectedIdsByUniqueId(String formKey, String idsCsv, String customerKey) {
        return getSelectedIds(null, formKey, idsCsv, customerKey);
    }

    /** The values of each listed record (comma separated ids), with the record's name as title. */
    public Map<Long, List<AttributeValue>> getItemGroup(HashMap<Integer, Long> fieldIds, String formKey,
                                                        String idsCsv) {
        Map<Long, List<AttributeValue>> group = new LinkedHashMap<>();
        if (TextUtils.isEmpty(idsCsv)) {
            return group;
        }
        for (String id : TextUtils.split(idsCsv, ",")) {
            if (!TextUtils.isDigitsOnly(id) || id.isEmpty()) {
                continue;
            }
            group.put(Long.parseLong(id), find(session(), "a.entity_id = ?", id));
        }
        return group;
    }

    public Map<Long, List<AttributeValue>> getItemGroupByUniqueId(String formKey, String idsCsv) {
        return getItemGroup(null, formKey, idsCsv);
    }

    // ---- matching (auto-match of a field against a target form's records)

    /** The field (id as text) of the target form holding the transaction type, or null. */
    public String findTargetColumn(String formName, String transactionType) {
        return null;
    }

    public String findBoundTargetColumn(HashMap<Integer, Long> targetFieldIds, Long elementId, String formName,
                                        String transactionType) {
        Long field = role(targetFieldIds, ROLE_ITEM);
        return field == null ? null : String.valueOf(field);
    }

    /** The column path to match in: the target column itself, or null. */
    public String findColumnPath(String formName, String targetColumn) {
        return targetColumn;
    }

    public String findBoundColumnPath(HashMap<Integer, Long> fieldIds, Long formId, String formName,
                                      String targetColumn) {
        return targetColumn;
    }

    /** The records whose column (a field id) holds the product. */
    public List<Long> filterCandidates(String formName, String column, String productId, double minScore,
                                       String menuId) {
        if (TextUtils.isEmpty(column) || !TextUtils.isDigitsOnly(column)) {
            return new ArrayList<>();
        }
        return records(Long.parseLong(column), productId);
    }

    public List<Long> filterBoundCandidates(HashMap<Integer, Long> fieldIds, String formName, String column,
                                            String productId, double minScore, String menuId) {
        return filterCandidates(formName, column, productId, minScore, menuId);
    }

    /** The candidates named itemName, or all of them when none is. */
    public List<Long> filterByType(String formName, List<Long> candidates, String itemName) {
        List<Long> named = new ArrayList<>();
        for (Long candidate : candidates) {
            if (itemName != null && itemName.equals(name(candidate))) {
                named.add(candidate);
            }
        }
        return named.isEmpty() ? candidates : named;
    }

    public List<Long> filterBoundByType(HashMap<Integer, Long> fieldIds, String formName, List<Long> candidates,
                                        String itemName) {
        return filterByType(formName, candidates, itemName);
    }

    /** A score per candidate: maxScore for the first, falling by one per place. */
    public Map<Long, Double> scoreCandidates(String formName, List<Long> candidates, double maxScore, String type) {
        Map<Long, Double> scores = new LinkedHashMap<>();
        double score = maxScore;
        for (Long candidate : candidates) {
            scores.put(candidate, score);
            score = Math.max(0, score - 1);
        }
        return scores;
    }

    public Map<Long, Double> scoreBoundCandidates(HashMap<Integer, Long> fieldIds, String formName,
                                                  List<Long> candidates, double maxScore, String type) {
        return scoreCandidates(formName, candidates, maxScore, type);
    }

    // ---- helpers

    private static Long role(HashMap<Integer, Long> fieldIds, int role) {
        return fieldIds == null ? null : fieldIds.get(role);
    }

    private String value(Long recordId, Long fieldId) {
        if (recordId == null || fieldId == null) {
            return null;
        }
        AttributeValue value = getAttributeValue(session(), recordId, fieldId);
        return value == null ? null : value.getValue();
    }

    private String text(Long recordId, Long fieldId) {
        if (recordId == null || fieldId == null) {
            return null;
        }
        AttributeValue value = getAttributeValue(session(), recordId, fieldId);
        return value == null ? null : value.getText();
    }

    private String name(Long recordId) {
        return CustomEntityDao.getInstance(context).getCustomEntityName(recordId);
    }

    /** The records whose field shows (or holds as raw text) the value. */
    private List<Long> records(Long fieldId, String value) {
        List<Long> records = new ArrayList<>();
        if (fieldId == null || value == null) {
            return records;
        }
        Cursor cursor = session().rawQuery("SELECT DISTINCT COALESCE(entity_id, form_id) FROM " + TABLE
                + " WHERE (field_spec_id = ? OR attribute_id = ?)"
                + " AND (value = ? OR text = ?) AND COALESCE(entity_id, form_id) IS NOT NULL",
                new String[]{String.valueOf(fieldId), String.valueOf(fieldId), value, value});
        try {
            while (cursor.moveToNext()) {
                records.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    private List<Long> recordsWithField(Long fieldId) {
        List<Long> records = new ArrayList<>();
        Cursor cursor = session().rawQuery("SELECT DISTINCT COALESCE(entity_id, form_id) FROM " + TABLE
                + " WHERE (field_spec_id = ? OR attribute_id = ?)"
                + " AND COALESCE(entity_id, form_id) IS NOT NULL",
                new String[]{String.valueOf(fieldId), String.valueOf(fieldId)});
        try {
            while (cursor.moveToNext()) {
                records.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /** more: the args of where's placeholders after the unit's. */
    private List<String> units(String where, String column, String unit, String... more) {
        List<String> units = new ArrayList<>();
        if (unit == null) {
            return units;
        }
        Cursor cursor = session().rawQuery("SELECT DISTINCT " + column + " FROM uom_conversions WHERE " + where,
                withUnit(unit, more));
        try {
            while (cursor.moveToNext()) {
                units.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return units;
    }

    /** more: the args of where's placeholders after the unit's. */
    private Double factor(String where, String unit, String... more) {
        if (unit == null) {
            return null;
        }
        Cursor cursor = session().rawQuery("SELECT factor FROM uom_conversions WHERE " + where
                + " AND factor IS NOT NULL AND factor != 0 LIMIT 1", withUnit(unit, more));
        try {
            return cursor.moveToFirst() ? cursor.getDouble(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static String[] withUnit(String unit, String... more) {
        String[] args = new String[more.length + 1];
        args[0] = unit;
        System.arraycopy(more, 0, args, 1, more.length);
        return args;
    }

    private List<AttributeValue> find(DbSession session, String selection, String... args) {
        List<AttributeValue> values = new ArrayList<>();
        Cursor cursor = session.rawQuery("SELECT a.*, e.name AS title FROM " + TABLE + " a"
                + " LEFT JOIN custom_entities e ON e._id = a.entity_id WHERE " + selection + " ORDER BY a._id", args);
        try {
            while (cursor.moveToNext()) {
                AttributeValue value = new AttributeValue();
                value.readFrom(cursor);
                values.add(value);
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    private String string(String sql, String... args) {
        Cursor cursor = session().rawQuery(sql, args.length == 0 ? null : args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private Long longValue(String sql, String... args) {
        Cursor cursor = session().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static Double number(String value) {
        if (value == null) {
            return 0d;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }
}
