package in.dorsanex.effortplus.model;

/**
 * One entry of a filter group on the jobs filter screen (a priority, a status or a time range):
 * the settings key its selection is stored under, the label shown on its chip and in the
 * dialog, the group it belongs to, and whether it is selected.
 */
public class ActionHistoryFilter {
    private String key;
    private String label;
    private String type;
    private boolean selected;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
