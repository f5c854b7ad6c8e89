package in.dorsanex.effortplus;

import java.util.List;

/**
 * The forms saved as drafts (the home screen's drafts button, whose count is
 * FormRepository.getDraftCount), newest first; a tap opens the draft to go on filling it.
 */
public class DraftFormsActivity extends FormsActivity {

    @Override
    protected String getListTitle() {
        return "Drafts";
    }

    @Override
    protected String buildSelection(List<String> args) {
        return "draft = 'true' AND (temporary IS NULL OR temporary = 'false')"
                + " AND (deleted IS NULL OR deleted = 'false')";
    }

    @Override
    protected void onFormSelected(long localFormId) {
        openForm(localFormId, true);
    }
}
