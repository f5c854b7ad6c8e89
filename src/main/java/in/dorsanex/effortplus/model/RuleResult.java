package in.dorsanex.effortplus.model;

import java.io.Serializable;

/**
 * The field-mapping rule of a form for a job state: whether it applies, and its rule set (a JSON
 * array of AutoSelectRule objects) that fills the form's fields from the job's fields.
 */
public class RuleResult implements Serializable {

    private final boolean applicable;
    private final String ruleSetJson;

    public RuleResult(boolean applicable, String ruleSetJson) {
        this.applicable = applicable;
        this.ruleSetJson = ruleSetJson;
    }

    public boolean isApplicable() {
        return applicable;
    }

    public String getRuleSetJson() {
        return ruleSetJson;
    }
}
