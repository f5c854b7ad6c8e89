package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.y3.PreferenceStore;

/**
 * The work status line of the home screen (My EFFORT): whether the user has started work for the
 * day (setting {@code working}). The home screen refreshes it when the state may have changed.
 */
public class StatusFragment extends Fragment {

    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        statusView = view.findViewById(R.id.workStatusTextView);
        refreshStatus();
        return view;
    }

    /**
     * Shows the stored work state again.
     */
    public void refreshStatus() {
        if (statusView == null || getContext() == null) {
            return;
        }
        boolean working = PreferenceStore.getInstance(getContext().getApplicationContext())
                .getBoolean("working", false);
        statusView.setText(working ? "Work started" : "Work not started");
    }
}
