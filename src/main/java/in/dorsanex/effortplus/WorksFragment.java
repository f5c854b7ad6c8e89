package in.dorsanex.effortplus;

import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.model.FieldValue2;

import java.util.ArrayList;

/**
 * The works list of the works screens. What the list is loaded with is shared through two
 * statics: the selection on EffortProvider's works rows of the screen that filled it last, and the
 * field values of the last advanced work search (published before the search runs).
 */
public class WorksFragment extends Fragment {

    /** The selection of the works rows shown last. */
    public static String selection;

    /** The field values the last advanced work search filtered on. */
    public static ArrayList<FieldValue2> advancedSearchResults;
}
