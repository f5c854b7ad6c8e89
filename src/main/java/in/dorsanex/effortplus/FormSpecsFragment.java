package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.y3.FormSpecRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the form templates screen: the active form specs the user can fill, or the withdrawn
 * ones, by title. The screen asks each tab to load again when its search or data changes.
 */
public class FormSpecsFragment extends Fragment {

    private static final String ARG_WITHDRAWN = "withdrawn";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private final List<FormSpec> formSpecs = new ArrayList<FormSpec>();
    private final FormSpecsAdapter adapter = new FormSpecsAdapter();

    /**
     * The tab of the withdrawn specs when withdrawn is true, else of the active ones.
     */
    public static FormSpecsFragment newInstance(boolean withdrawn) {
        FormSpecsFragment fragment = new FormSpecsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_WITHDRAWN, withdrawn);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isWithdrawn() {
        return getArguments() != null && getArguments().getBoolean(ARG_WITHDRAWN, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_specs, container, false);
        emptyView = (TextView) view.findViewById(R.id.formSpecsEmptyTextView);
        recyclerView = (RecyclerView) view.findViewById(R.id.formSpecsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        refresh();
        return view;
    }

    /**
     * Loads the tab's specs again; nothing happens before the tab's view exists.
     */
    public void refresh() {
        if (recyclerView == null || getContext() == null) {
            return;
        }
        FormSpecRepository repository = FormSpecRepository.getInstance(getContext().getApplicationContext());
        formSpecs.clear();
        formSpecs.addAll(isWithdrawn() ? repository.getWithdrawnFormSpecs(getContext())
                : repository.getFormSpecs(getContext()));
        adapter.notifyDataSetChanged();
        emptyView.setText(isWithdrawn() ? "No withdrawn forms." : "No forms.");
        emptyView.setVisibility(formSpecs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class FormSpecsAdapter extends RecyclerView.Adapter<FormSpecViewHolder> {

        @Override
        public int getItemCount() {
            return formSpecs.size();
        }

        @Override
        public FormSpecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_form_spec,
                    parent, false);
            return new FormSpecViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FormSpecViewHolder holder, int position) {
            FormSpec formSpec = formSpecs.get(position);
            holder.titleView.setText(formSpec.getTitle() == null ? "" : formSpec.getTitle());
        }
    }

    private static class FormSpecViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        FormSpecViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.formSpecTitleTextView);
        }
    }
}
