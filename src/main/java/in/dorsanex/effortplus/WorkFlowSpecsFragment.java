/*
 * Inflates the work-flow specs layout without attaching it to the container, which the fragment
 * manager then does; the fragment adds no other state or behavior.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WorkFlowSpecsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workflowspecs, container, false);
        return view;
    }
}
