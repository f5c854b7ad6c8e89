package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One tab of the form templates screen: the active form specs the user can fill, or the withdrawn
 * ones, by title, narrowed by the screen's search; a tap on an active one opens it to be filled.
 * The screen asks each tab to load again when its search or data changes.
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
        emptyView = view.findViewById(R.id.formSpecsEmptyTextView);
        recyclerView = view.findViewById(R.id.formSpecsRecyclerView);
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
        String query = getActivity() instanceof FormSpecsActivity ? ((FormSpecsActivity) getActivity()).getQuery() : null;
        for (FormSpec spec : isWithdrawn() ? repository.getWithdrawnFormSpecs(getContext())
                : repository.getFormSpecs(getContext())) {
            // The screen's search narrows the list to the titles that contain it.
            if (TextUtils.isEmpty(query) || (spec.getTitle() != null
                    && spec.getTitle().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault())))) {
                formSpecs.add(spec);
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setText(isWithdrawn() ? "No withdrawn forms." : "No forms.");
        emptyView.setVisibility(formSpecs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the spec in a new form, as the form chooser does, or in a form for the customer the
     * screen was opened for.
     */
    private void open(FormSpec formSpec) {
        FormSpecsActivity activity = (FormSpecsActivity) getActivity();
        Intent intent;
        if (activity.isFillingForCustomer()) {
            intent = AdvancedFormActivity.createEditIntent(activity, formSpec.getFormSpecId(),
                    FormHost.FormType.FILL_CUSTOMER_FORM, activity.getLocalCustomerId(), null, false);
        } else if (PreferenceStore.getInstance(activity.getApplicationContext()).isAdvancedFormsEnabled()) {
            intent = AdvancedFormActivity.createNewFormIntent(activity, formSpec.getFormSpecId());
        } else {
            intent = new Intent(activity, FormActivity.class);
            intent.putExtra("_id", 0L);
            intent.putExtra("form_spec_id", formSpec.getFormSpecId());
        }
        startActivity(intent);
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
            final FormSpec formSpec = formSpecs.get(position);
            holder.titleView.setText(formSpec.getTitle() == null ? "" : formSpec.getTitle());
            // An active form opens to be filled: for the screen's customer, or as a new form.
            holder.itemView.setOnClickListener(isWithdrawn() ? null : new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    open(formSpec);
                }
            });
        }
    }

    private static class FormSpecViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        FormSpecViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.formSpecTitleTextView);
        }
    }
}
