package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The edit-mode part of a customer's screen (activity_customer): its layout holds the edit
 * widgets, which the activity looks up once the fragment is inflated.
 */
public class EditCustomerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_customer, container, false);
    }
}
