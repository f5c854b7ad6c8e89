/*
 * Provides a fragment with no state whose view is the articles layout inflated from resources.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ArticlesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Passing false leaves attaching to the fragment manager, which adds the view itself.
        return inflater.inflate(R.layout.fragment_articles, container, false);
    }
}
