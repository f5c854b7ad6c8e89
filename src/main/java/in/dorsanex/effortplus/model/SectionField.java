package in.dorsanex.effortplus.model;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A repeated section of a form being filled (the advanced searches draw a section as one of these
 * among the form's fields), or a field of one instance of such a section. A section keeps its
 * instances, each a list of its fields, by instance index; a field of an instance knows its
 * section by getSectionSpecId() and its instance by getInstanceIndex().
 */
public class SectionField extends FormField {

    private LinkedHashMap<Integer, List<SectionField>> instances;
    private LinkedHashMap<Integer, Integer> instanceIds;

    /** For a section: the fields of each instance, by instance index. */
    public LinkedHashMap<Integer, List<SectionField>> getInstances() {
        return instances;
    }

    public void setInstances(LinkedHashMap<Integer, List<SectionField>> instances) {
        this.instances = instances;
    }

    /** For a section: the stored id of each instance, by instance index. */
    public void setInstanceIds(LinkedHashMap<Integer, Integer> instanceIds) {
        this.instanceIds = instanceIds;
    }
}
