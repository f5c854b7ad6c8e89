package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FormRecord2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.c_2, CriteriaResultListener {
    private long formSpecId;

    private SQLiteDatabase database;
    private Long localFormId;
    private Context context;
    private PreferenceStore preferences;
    private DateTimeFormatter dataHelper;
    private FormSpecRepository formSpecRepository;
    private FormRepository formRepository;

    private ConcurrentHashMap<Long, ChildEntry> formCache2;

    private AlertDialog alertDialog;
    private ProjectStore entityStore;

    private ContractStore stockCalculator;
    private EntityLookup actionService;

    CriteriaResultListener listener;

    private ArrayList<FieldMapping> pendingFields = null;

    public static Intent createEditIntent2(Context context, long formSpecId, FormHost.FormType actionMode, long localWorkId) {
        // The intent carries the latest spec id resolved from the given one, not the id passed in.
        // The mode is always EDIT.
        long formSpecId2 = FormSpecRepository.getInstance(context.getApplicationContext()).getLatestId(formSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId", formSpecId2);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("mode", FormHost.FormMode.EDIT);
        intent.putExtra("action_mode", actionMode);
        return intent;
    }

    public static Intent createIntent(Context context, long formSpecId, FormHost.FormType actionMode, Long localFormId, Long localWorkId) {
        return newIntent(context, formSpecId, actionMode, localFormId, localWorkId, false);
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                // A missing fieldSpecId reads as 0.
                long fieldSpecId = intent.getExtras().getLong("fieldSpecId");
                int percentage =  intent.getExtras().getInt("percentage");
                updateDownloadProgress(fieldSpecId, percentage);
            }
        }
    }

    /**
     * Builds a map from each tagged field to its printable value for templates that use prefix or
     * skip attributes. Form-record placeholders are filled first when the record exists.
     */
    private void buildPrintMap(String model, String priorSalesPrintTemplate) {
        HashMap<FormEntity, String> printMap = new HashMap<>();

        FormRecord2 formRecord = formRepository.getFormRecord(localFormId);
        if(formRecord!=null){
            priorSalesPrintTemplate = fillPlaceholders(priorSalesPrintTemplate, formRecord);
        }

        DateTimeFormatter dataHelper = DateTimeFormatter.getInstance(getApplicationContext());
        EntityLookup actionHelper = EntityLookup.getInstance(getApplicationContext());
        CustomerRepository formHelper = CustomerRepository.getInstance(getApplicationContext());
        for (FormEntity formField : FormEntity.getAll(database)) {
            if (!TextUtils.isEmpty(formField.getTagName())) {
                String value = formField.getValue();
                // For types 7, 15 and 14 the raw value is an id, and it must parse as a long.
                if (formField.getType() == 7 && !TextUtils.isEmpty(formField.getRawValue())) {
                    value = formHelper.getCustomerName(Long.parseLong(formField.getRawValue()));
                } else if (formField.getType() == 15 && !TextUtils.isEmpty(formField.getRawValue())) {
                    value = dataHelper.getDisplayName(Long.parseLong(formField.getRawValue()));
                } else if (formField.getType() == 14 && !TextUtils.isEmpty(formField.getRawValue())) {
                    value = actionHelper.getName(Long.parseLong(formField.getRawValue()));
                } else if(formField.getType() == 19){
                    if(!TextUtils.isEmpty(formField.getDateValue())){
                        value = AppUtils.getDateFormat(context).format(DateUtils2.parse(formField.getDateValue()));
                    }
                }
                // A null value becomes "" and is never number-tagged. A non-null empty value still
                // gets "{number},".
                if (value == null) {
                    value = "";
                }
                /* Add number tag only for non-Rongta printers. */
                else if ((formField.getType() == 2 || formField.getType() == 16) && !"Rongta".equalsIgnoreCase(model)) {
                    value = "{number}," + value;
                }

                /* Rongta printers get the raw value of image fields */
                if("Rongta".equalsIgnoreCase(model) && !formField.isTextOnly()){
                    if (formField.getType() == 13 || formField.getType() == 12) {
                        value = formField.getRawValue();
                        // For image types the raw value replaces the display value and may be
                        // null. Every other branch stores a non-null value.
                        printMap.put(formField, value);
                    }
                    else {
                        printMap.put(formField, value);
                    }
                }
                else{
                    printMap.put(formField, value);
                }
            }
        }

        printTaggedForm(printMap, priorSalesPrintTemplate, model);
    }

    public static String replaceFieldTags (String context, FormEntity formField, LinkedHashMap<AppUtils.PrintSegment, Boolean> chunks, HashMap<FormEntity, String> printMap, String model) {
        // Literal pipes are escaped first, because " | " is the separator this method inserts
        // between prefix and value.
        context = context.replace("|","{pipe}");
        StringBuilder replacedSectionWithXmlTag = new StringBuilder(context);

        /* Add <> in the field name like <multi_select> to match the exact field name
        and not skip the fields which start with the same name like <multi_select_1> */
        String subStringOfXmlTag = "(<"+formField.getTagName()+">|<"+formField.getTagName()+" "+"[^<]*"+">)";
        // Each pass replaces only the first match and then searches again. The loop ends only when
        // no tag for this field is left, so a replacement that still matched the pattern would
        // never finish.
        while (true) {
            Pattern p1 = Pattern.compile(subStringOfXmlTag);
            String formTag = replacedSectionWithXmlTag.toString();
            Matcher m1 = p1.matcher(formTag);
            if(!m1.find()){
                return replacedSectionWithXmlTag.toString();
            }
            String earlierTag = m1.group();                                     /* This tag may contain prefix tag, which we need to parse */
            org.jsoup.nodes.Element docOfEarlierTag = Jsoup.a(earlierTag);      /* Let's parse this tag and store it to docOfEarlierTag */

            /* Select the body of the parsed tag */
            Element selectedTag = docOfEarlierTag.c0("body").get(0);

            /* Read the attributes of the first node in the body */
            Node singleNode = selectedTag.m().get(0);

            boolean isPrefixTag = singleNode.f().w("prefix");

            String prefixName = "";
            if (isPrefixTag) {
                String subStringOfSingleNode= "(prefix[^<]*>)";
                StringBuilder sbToReplaceFinalString = new StringBuilder(m1.group());
                Pattern p2 = Pattern.compile(subStringOfSingleNode);
                String prefixTagString = sbToReplaceFinalString.toString();
                Matcher m2 = p2.matcher(prefixTagString);
                if(m2.find()){
                    String afterTagString = m2.group();
                    if (afterTagString.contains("skip")) {
                        // Example: "<amount prefix=Total skip=yes>" matches "prefix=Total
                        // skip=yes>". Cutting at "skip" and taking the text after '=' gives "Total
                        // " with its trailing space.
                        prefixName = afterTagString.split("skip", 2)[0].split("=")[1];
                    } else {
                        prefixName = afterTagString.split("=")[1];
                    }
                }
                else{
                    return sbToReplaceFinalString.toString();
                }
            }

            String value = printMap.get(formField);
            if (value == null || value.isEmpty() || TextUtils.isEmpty(value) ) {
                // An empty value whose tag has skip="yes" becomes a "{Skip Line}" marker instead
                // of a bare prefix. Without skip, the prefix is printed alone.
                if (selectedTag.m().get(0).f().w("skip") && "yes".equalsIgnoreCase(selectedTag.m().get(0).f().s("skip"))) {
                    replacedSectionWithXmlTag.replace(m1.start(), m1.end(), "{Skip Line}");
                    continue;
                }
            }
            // For the special-cased model, image fields (types 12 and 13) become an inline F1000
            // tag. Spaces in the path are turned into "{Image}" so the tag still splits into
            // attributes on spaces.
            if("Rongta".equalsIgnoreCase(model) && (formField.getType() == 13 || formField.getType() == 12)){
                if(value!=null){
                    value = value.replace(" ", "{Image}");
                }
                /* replace space character with special character to differentiate between word space and length of spaces. */
                prefixName = prefixName.replace(" ", "{prefix}");

                replacedSectionWithXmlTag.replace(m1.start(),
                        m1.end(),
                        "<F1000 prefix ="+prefixName+" path"+ (value!=null ? ("="+value) : "") +">");
            }
            else{
                // Example: prefix "Total " and value "{number},250" give "Total  | {number},250".
                // A null value leaves only the prefix.
                replacedSectionWithXmlTag.replace(m1.start(),
                        m1.end(),
                        prefixName + (value!=null ? (" | "+value) :""));
            }
        }
    }

    private void saveFormRecords(Long formRecordId, HashMap<Integer, Long> fieldIdMap, HashMap<Integer, Long> billingFieldMap, String driverAppVersionInfo, List<DiscountItem> bpList, String customerId, int bpIndex, DbSession db, HashMap<Integer, Long> formFieldMap) {
        // The item's slab id must parse as a long.
        Long discSlabId = Long.parseLong(bpList.get(bpIndex).getSlabId());
        String discountSlab = stockCalculator.findSlab(billingFieldMap, false, String.valueOf(discSlabId));
        // Starts from the item's own slab id. findSlabId may override it only when findSlab finds
        // a slab, and the item's id is kept when it returns null.
        if (discountSlab != null) {
            Long distanceSlab = stockCalculator.findSlabId(billingFieldMap, driverAppVersionInfo, discountSlab, bpList.get(bpIndex).getId());
            if (distanceSlab == null) {
                discSlabId = Long.parseLong(bpList.get(bpIndex).getSlabId());
            } else {
                discSlabId = distanceSlab;
            }
        }

        CustomerTag customerTag = new CustomerTag();
        // A null id means the tag is written as a new row, marked dirty, and named after the
        // resolved slab id.
        customerTag.setId(null);
        customerTag.setCustomerId(Long.parseLong(customerId));
        customerTag.setFormId(formRecordId);
        customerTag.setDeleted(false);
        customerTag.setSyncStatus(0);
        customerTag.setDirty(true);
        customerTag.setName(actionService.getName(discSlabId));
        customerTag.setActive(true);
        actionService.saveCustomerTag(customerTag,db, null);

        AttributeValue attributeValue1 = new AttributeValue();
        attributeValue1.setFormId(formRecordId);
        attributeValue1.setCreatedTime(actionService.getTimestamp());
        // Every value is keyed by a fieldIdMap entry. A missing key leaves the field spec id null.
        attributeValue1.setFieldSpecId(fieldIdMap.get(13));
        attributeValue1.setModifiedTime(actionService.getTimestamp());
        String value = String.valueOf(discSlabId);                      //Discount slab id
        attributeValue1.setValue(value);
        stockCalculator.saveAttributeValue(attributeValue1,db);

        AttributeValue attributeValue2 = new AttributeValue();
        attributeValue2.setFormId(formRecordId);
        attributeValue2.setCreatedTime(actionService.getTimestamp());
        attributeValue2.setFieldSpecId(fieldIdMap.get(19));
        attributeValue2.setModifiedTime(actionService.getTimestamp());
        // This uses the default locale, so 12.5 becomes "12.50" or "12,50" depending on the
        // device.
        attributeValue2.setText(String.format("%.2f", bpList.get(bpIndex).getAmount()));
        stockCalculator.saveAttributeValue(attributeValue2,db);

        AttributeValue attributeValue3 = new AttributeValue();
        attributeValue3.setFormId(formRecordId);
        attributeValue3.setCreatedTime(actionService.getTimestamp());
        attributeValue3.setFieldSpecId(fieldIdMap.get(5));
        attributeValue3.setModifiedTime(actionService.getTimestamp());
        // The label goes in value and the raw customer id in text. String concatenation turns a
        // null label into "null".
        attributeValue3.setValue("" + dataHelper.getCustomerLabel(Long.parseLong(customerId)));
        attributeValue3.setText(customerId);
        stockCalculator.saveAttributeValue(attributeValue3,db);

        AttributeValue attributeValue4 = new AttributeValue();
        attributeValue4.setFormId(formRecordId);
        attributeValue4.setCreatedTime(actionService.getTimestamp());
        attributeValue4.setFieldSpecId(fieldIdMap.get(25));
        attributeValue4.setModifiedTime(actionService.getTimestamp());
        attributeValue4.setValue(bpList.get(bpIndex).getId()+"");
        stockCalculator.saveAttributeValue(attributeValue4, db);

        String returnPercent = stockCalculator.getReturnPercent(formRecordId, fieldIdMap);
        // The return percent is skipped when null or empty. Payment slab and margin are skipped
        // only when null, so empty strings are still saved.
        if (!TextUtils.isEmpty(returnPercent)) {
            AttributeValue attributeValue5 = new AttributeValue();
            attributeValue5.setFormId(formRecordId);
            attributeValue5.setCreatedTime(actionService.getTimestamp());
            attributeValue5.setFieldSpecId(fieldIdMap.get(20));
            attributeValue5.setModifiedTime(actionService.getTimestamp());
            attributeValue5.setText(returnPercent);
            stockCalculator.saveAttributeValue(attributeValue5,db);
        }

        String paymentSlabValue = stockCalculator.getPaymentSlab(billingFieldMap.get(16), String.valueOf(discSlabId));
        if (paymentSlabValue != null) {
            AttributeValue attributeValue6 = new AttributeValue();
            attributeValue6.setFormId(formRecordId);
            attributeValue6.setCreatedTime(actionService.getTimestamp());
            attributeValue6.setFieldSpecId(fieldIdMap.get(16));
            attributeValue6.setModifiedTime(actionService.getTimestamp());
            attributeValue6.setText(paymentSlabValue);
            stockCalculator.saveAttributeValue(attributeValue6,db);
        }

        String marginValue = stockCalculator.getMargin(formFieldMap, billingFieldMap, false, String.valueOf(discSlabId));
        if (marginValue != null) {
            AttributeValue attributeValue7 = new AttributeValue();
            attributeValue7.setFormId(formRecordId);
            attributeValue7.setCreatedTime(actionService.getTimestamp());
            attributeValue7.setFieldSpecId(fieldIdMap.get(2));
            attributeValue7.setModifiedTime(actionService.getTimestamp());
            attributeValue7.setText(marginValue);
            stockCalculator.saveAttributeValue(attributeValue7,db);
        }
    }

    private void printForm() {
        String model = preferences.getString("printerModel");
        String priceSlabPrintTemplate = formSpecRepository.getPrintTemplate(formSpecId);
        // Templates with "prefix" or "skip" go to the tag-aware path before the empty check. An
        // empty template contains neither word, so it still reaches that check.
        if (priceSlabPrintTemplate.contains("prefix")|| priceSlabPrintTemplate.contains("skip")) {
            buildPrintMap(model, priceSlabPrintTemplate);
            return;
        }
        if (TextUtils.isEmpty(priceSlabPrintTemplate)) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this, "Cannot print because mobile print template is empty. Please specify it in the web panel.", 1).show();
            return;
        }

        String name = preferences.getString("printerName");

        // Printing needs both a chosen printer name and a model.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(preferences.getString("printerModel"))) {
            priceSlabPrintTemplate = fillPlaceholders(priceSlabPrintTemplate, formRepository.getFormRecord(localFormId));
            List<AppUtils.PrintItem> printItems = new ArrayList<>();
            // Insertion order is print order: text before an image, the image, and finally the
            // rest of the template.
            LinkedHashMap<AppUtils.PrintSegment, Boolean> chunks = new LinkedHashMap<>();
            Set<String> tagNames = new HashSet<>();
            DateTimeFormatter dataHelper = DateTimeFormatter.getInstance(getApplicationContext());
            EntityLookup actionHelper = EntityLookup.getInstance(getApplicationContext());
            CustomerRepository formHelper = CustomerRepository.getInstance(getApplicationContext());
            // Passes over all fields repeat, each re-reading FormEntity.getAll, until
            // hasRemainingTags reports nothing left for the template and the tags split off as
            // images.
            do {
                Iterator<FormEntity> fieldIterator = FormEntity.getAll(database).iterator();

                while (fieldIterator.hasNext()) {
                    FormEntity formField = fieldIterator.next();
                    if (!TextUtils.isEmpty(formField.getTagName())) {
                        String value = formField.getValue();
                        if (formField.getType() == 7 && !TextUtils.isEmpty(formField.getRawValue())) {
                            value = formHelper.getCustomerName(Long.parseLong(formField.getRawValue()));
                        } else if (formField.getType() == 15 && !TextUtils.isEmpty(formField.getRawValue())) {
                            value = dataHelper.getDisplayName(Long.parseLong(formField.getRawValue()));
                        } else if (formField.getType() == 14 && !TextUtils.isEmpty(formField.getRawValue())) {
                            value = actionHelper.getName(Long.parseLong(formField.getRawValue()));
                        } else if (formField.getType() == 19) {
                            if (!TextUtils.isEmpty(formField.getDateValue())) {
                                value = AppUtils.getDateFormat(context).format(DateUtils2.parse(formField.getDateValue()));
                            }
                        }

                        if (value != null) {
                            if ((formField.getType() == 2 || formField.getType() == 16) && !"Rongta".equalsIgnoreCase(model)) {
                                value = "{number}," + value;
                            }
                        } else {
                            value = "";
                        }

                        if ("Rongta".equalsIgnoreCase(model) && !formField.isTextOnly()) {
                            // Only the first bare occurrence is split off per pass. The text
                            // before it becomes a text chunk and the raw value an image chunk, and
                            // the remainder becomes the template. Later occurrences are handled on
                            // the next pass of the outer loop.
                            if (containsTag(priceSlabPrintTemplate, formField.getTagName()) && (formField.getType() == 13 || formField.getType() == 12)) {
                                // Example: "Hi <img> bye" splits into "Hi " and " bye".
                                String[] parts = priceSlabPrintTemplate.split("<" + formField.getTagName() + ">", 2);
                                priceSlabPrintTemplate = parts[1];
                                String formattedText1 = replacePlaceholders(parts[0], model, dataHelper, actionHelper);
                                chunks.put(new AppUtils.PrintSegment(formattedText1), false);
                                if (!TextUtils.isEmpty(formField.getRawValue())) {
                                    value = formField.getRawValue();
                                    chunks.put(new AppUtils.PrintSegment(value), true);
                                }
                                tagNames.add(formField.getTagName());

                                continue;
                            } else {
                                // This replaces every bare "<tag>" literally. Tags written with
                                // attributes are left as they are.
                                priceSlabPrintTemplate = priceSlabPrintTemplate.replace("<" + formField.getTagName() + ">", value);
                            }
                        } else {
                            priceSlabPrintTemplate = priceSlabPrintTemplate.replace("<" + formField.getTagName() + ">", value);
                        }
                    }
                }
            } while (hasRemainingTags(priceSlabPrintTemplate, tagNames));

            String formattedText = priceSlabPrintTemplate;
            // Whatever template text is left after all substitutions is always the last chunk.
            chunks.put(new AppUtils.PrintSegment(formattedText), false);
            byte[] printBytes = null;
            Iterator<Map.Entry<AppUtils.PrintSegment, Boolean>> chunkIterator = chunks.entrySet().iterator();

            while (chunkIterator.hasNext()) {
                Map.Entry<AppUtils.PrintSegment, Boolean> entry = chunkIterator.next();
                String value = (entry.getKey()).getText();
                // True marks an image chunk whose text is a path. False chunks are rendered to
                // printer bytes line by line.
                if (entry.getValue()) {
                    printItems.add(new AppUtils.PrintItem(null, value, Boolean.TRUE));
                } else {
                    StringReader stringReader = new StringReader(value);
                    BufferedReader bufferedReader1 = new BufferedReader(stringReader);
                    ByteArrayOutputStream boas = new ByteArrayOutputStream();
                    /* Value sizes of all inline sections of this chunk */
                    StringBuffer sectionValueSizeStringBuffer = new StringBuffer();
                    StringBuffer tempSectionContentStringBuffer = null;
                    boolean temporarySection = false;
                    while (true) {
                        try {
                            String line = bufferedReader1.readLine();
                            if (line != null) {
                                // An opening and a closing section tag on one line form an inline
                                // table row. Section tags on their own lines instead collect the
                                // lines between them and write them as one block.
                                if (line.contains("<section>") && line.contains("</section>")) {
                                    // The lookbehind splits after every '>' and keeps it on the
                                    // left piece. Each non-blank piece must contain a '|', because
                                    // index 1 is read unchecked: the part before it is a size or
                                    // label, the part after is the content.
                                    String[] sectionInfo = line.replace("<section>", "").replace("</section>", "").split("(?<=>)");
                                    tempSectionContentStringBuffer = new StringBuffer();
                                    StringBuffer tempSectionSizeStringBuffer = new StringBuffer();
                                    for (String string : sectionInfo) {
                                        if (!string.trim().isEmpty()) {
                                            String[] sectionDetails = string.split("\\|");
                                            tempSectionContentStringBuffer.append(sectionDetails[1]);
                                            tempSectionContentStringBuffer.append("|");
                                            if (!sectionDetails[0].isEmpty()) {
                                                tempSectionSizeStringBuffer.append(sectionDetails[0]);
                                                tempSectionSizeStringBuffer.append("|");
                                            }
                                        }
                                    }

                                    int totalValueSize = 0;
                                    StringBuffer tempStringBufferSize = new StringBuffer();
                                    String[] userTags = tempSectionContentStringBuffer.toString().split("\\|");
                                    for (String userTag : userTags) {
                                        if (!userTag.trim().isEmpty()) {
                                            if(!userTag.contains("size")) {
                                                tempStringBufferSize.append(userTag);
                                                tempStringBufferSize.append("|");
                                            } else {
                                                // Only the digits of a "size" tag count, so "size=8"
                                                // adds 8 to the total and "8," to the size list
                                                // passed to the writers below.
                                                sectionValueSizeStringBuffer.append(userTag.replaceAll("[^0-9]", ""));
                                                totalValueSize += Integer.parseInt(userTag.replaceAll("[^0-9]", ""));
                                                sectionValueSizeStringBuffer.append(",");
                                            }
                                        }
                                    }

                                    int totalLabelSize = preferences.getInt("printerColumnWidth", 12);
                                    if (totalValueSize > 0) {
                                        // With value sizes present the rule is exactly
                                        // totalValueSize + sectionInfo.length / 2 dashes, e.g.
                                        // sizes 8 and 12 over 4 pieces give 20 + 2 = 22.
                                        for (int i = 1; i < totalValueSize + (sectionInfo.length / 2) + 1; i++) {
                                            boas.write("-".getBytes());
                                        }
                                    } else {
                                        // Without sizes the width comes from the
                                        // printerColumnWidth preference (default 12) and at least
                                        // two pieces are needed, or this divides by zero. With 12
                                        // and 3 pieces, (12 - 6) / 2 = 3 per column and the loop
                                        // writes 3*2 + 3*2 - 1 = 11 dashes.
                                        int columnWidth = (totalLabelSize - (3 * (sectionInfo.length - 1))) / (sectionInfo.length - 1);
                                        for (int i = 1; i < columnWidth * (sectionInfo.length - 1) + 3 * (sectionInfo.length - 1); i++) {
                                            boas.write("-".getBytes());
                                        }
                                    }
                                    boas.write("\n".getBytes());

                                    if (totalValueSize > 0) {
                                        writeLinesWithDirective(sectionValueSizeStringBuffer.toString(), tempSectionSizeStringBuffer.toString(), boas);
                                        writeDependentForms(sectionValueSizeStringBuffer.toString(), tempStringBufferSize.toString(), boas, true);
                                    } else {
                                        writeEachLine(tempSectionSizeStringBuffer.toString(), boas);
                                        writeMatchingLines(tempSectionContentStringBuffer.toString(), boas, true);
                                    }
                                } else if ("<section>".equals(line)) {
                                    temporarySection = true;
                                    tempSectionContentStringBuffer = new StringBuffer();
                                } else if ("</section>".equals(line)) {
                                    // A lone closing tag must follow an opening one; otherwise the
                                    // buffer is still null here.
                                    writeTextOutput(tempSectionContentStringBuffer.toString(), boas);
                                    temporarySection = false;
                                } else if (temporarySection) {
                                    tempSectionContentStringBuffer.append(line);
                                    tempSectionContentStringBuffer.append("\n");
                                } else {
                                    writePrinterLine(line, boas);
                                }
                            } else {
                                // Every text chunk is flushed as one byte item when its reader is
                                // exhausted. printBytes ends up holding the last chunk's bytes.
                                printBytes = boas.toByteArray();
                                printItems.add(new AppUtils.PrintItem(printBytes, null, Boolean.FALSE));
                                break;
                            }
                        } catch (IOException e) {
                            // A failed read stops this chunk and drops the bytes written for it so
                            // far.
                            Toast.makeText(this, "Could not print form.", 1).show();
                            break;
                        }
                    }
                }
            }
            sendToPrinter(model, printItems, printBytes);

        } else {
            Toast.makeText(this, "Please try again after choosing a printer and its model in the Settings screen.", 1).show();
        }

    }
}
