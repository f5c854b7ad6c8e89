package in.dorsanex.effortplus;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Prints a form on a Rongta Bluetooth printer (printer model "Rongta"). Its "content" is the list
 * of AppUtils.PrintItem the form's template gave: text items print as lines, image items (already
 * in the printer's raster bytes) as they are; the rest is done as EvolutePrintActivity does.
 */
public class RongtaPrintActivity extends EvolutePrintActivity {

    @SuppressWarnings("unchecked")
    private List<AppUtils.PrintItem> getPrintItems() {
        Serializable content = getIntent().getSerializableExtra("content");
        return content instanceof List ? (List<AppUtils.PrintItem>) content : null;
    }

    @Override
    protected byte[] getPrintBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<AppUtils.PrintItem> items = getPrintItems();
        if (items != null) {
            for (AppUtils.PrintItem item : items) {
                byte[] bytes = item.isText()
                        ? (item.getText() == null ? "" : item.getText() + "\n").getBytes()
                        : item.getImage();
                if (bytes != null) {
                    out.write(bytes, 0, bytes.length);
                }
            }
        }
        return out.toByteArray();
    }

    @Override
    protected String getPreviewText() {
        StringBuilder text = new StringBuilder();
        List<AppUtils.PrintItem> items = getPrintItems();
        if (items != null) {
            for (AppUtils.PrintItem item : items) {
                if (item.isText() && item.getText() != null) {
                    text.append(item.getText()).append('\n');
                }
            }
        }
        return text.toString();
    }
}
