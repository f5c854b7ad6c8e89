/*
 * Chooses the search screen layout when the view is created: the floating variant when the stored
 * showFloatingEditText preference allows it, otherwise the plain variant.
 */
package in.dorsanex.effortplus;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.y3.PreferenceStore;

public class AdvancedCustomerSearchFragment extends Fragment {
    PreferenceStore preferenceStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        preferenceStore=PreferenceStore.getInstance(getActivity());
        // A missing preference counts as true, so the floating layout is the default.
        boolean haveWindow= preferenceStore.getBoolean("showFloatingEditText", true);

        // Below API level 11 the plain layout is used whatever the preference says.
        if (Build.VERSION.SDK_INT >= 11 && haveWindow)
            return inflater.inflate(R.layout.fragment_advanced_customer_search_float,container,false);
        else
            return inflater.inflate(R.layout.fragment_advanced_customer_search,container,false);
    }

}
