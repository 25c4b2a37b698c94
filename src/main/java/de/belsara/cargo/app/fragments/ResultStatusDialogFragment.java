/*
 * Shows a dialog in which the user edits a result text, either by typing it or by tapping one of
 * the stored result statuses, and returns that text to the target fragment. The caller sets the
 * current text, the order type and the branch, and onCreateView then observes all result statuses
 * from the database. It keeps only those whose branch and order-type lists are empty or contain
 * the given values. Tapping a row copies that status's text into the edit field. The OK and cancel
 * buttons report RESULT_OK with the text, or RESULT_CANCELED, to the target fragment's
 * onActivityResult and then dismiss the dialog.
 */
package de.belsara.cargo.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import de.belsara.cargo.app.R;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.models.ResultStatus;
import de.belsara.common_libs.util.StringUtil;
import de.belsara.common_libs.views.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ResultStatusDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Key under which confirm() puts the edited text into the result Intent; the receiving
     * fragment must read it with the same key.
     */
    static final String EXTRA_RESULT_STATUS = "result_status";

    private EditText resultText;
    private MaterialButton confirmButton;
    private MaterialButton cancelButton;
    /**
     * Starts empty so the field is blank when setCurrentStatus is never called; setCurrentStatus
     * may still store null, which both display paths turn into an empty field.
     */
    private String resultStatusText = "";

    /**
     * Filter inputs read at each database emission, so a change made after the view exists takes
     * effect only on the next emission.
     */
    private String orderType;
    private Long branch;

    private ResultAdapter adapter;

    public ResultStatusDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_result_status, container, false);

        resultText = rootView.findViewById(R.id.result_text);
        // The stored text may be null after setCurrentStatus(null), so it is mapped to an empty
        // text here.
        if (resultStatusText != null) {
            resultText.setText(resultStatusText);
        } else {
            resultText.setText("");
        }

        RecyclerView resultList = rootView.findViewById(R.id.result_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        resultList.setLayoutManager(layoutManager);

        final VerticalSpaceItemDecoration spaceItemDecoration = new VerticalSpaceItemDecoration(requireActivity());

        spaceItemDecoration.setSpaceOffset(4);
        resultList.addItemDecoration(spaceItemDecoration);

        adapter = new ResultAdapter();
        resultList.setAdapter(adapter);

        confirmButton = rootView.findViewById(R.id.ok);
        confirmButton.setOnClickListener(this);

        cancelButton = rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        ((CargoApplication) getActivity().getApplication()).getDatabase().resultStatusModel().loadAllAsync().observe(this, resultStatuses -> {

            // Runs on every emission of the status list while this fragment is at least started,
            // and each run rebuilds the filtered list from scratch.
            List<ResultStatus> filteredList = new ArrayList<>();

            for (ResultStatus resultStatus : resultStatuses) {

                boolean checkBranch = true;
                boolean checkOrderType = true;

                // A status with a non-empty branch list passes only if a branch was set and is in
                // that list; a null or empty list means it applies to every branch. Example:
                // branches [3, 7] passes with branch 7 and fails with branch null.
                if (resultStatus.getBranches() != null && !resultStatus.getBranches().isEmpty()) {
                    checkBranch = false;
                    if (branch != null) {
                        checkBranch = resultStatus.getBranches().contains(branch);
                    }
                }

                // Same rule for order types: a non-empty list requires a non-blank orderType that
                // is contained in it.
                if (resultStatus.getOrderTypes() != null && !resultStatus.getOrderTypes().isEmpty()) {
                    checkOrderType = false;
                    if (StringUtil.isNotBlank(orderType)) {
                        checkOrderType = resultStatus.getOrderTypes().contains(orderType);
                    }
                }

                // Both checks must pass, so a status that restricts neither branches nor order
                // types is always kept.
                if (checkBranch && checkOrderType) {
                    filteredList.add(resultStatus);
                }
            }

            adapter.setList(filteredList);

        });

        return rootView;
    }

    /**
     * Works before or after the view exists: the value is kept for onCreateView and, if the field
     * is already inflated, written into it at once.
     */
    void setCurrentStatus(String resultStatus) {

        this.resultStatusText = resultStatus;

        if (resultText != null) {
            if (resultStatusText != null) {
                resultText.setText(resultStatusText);
            } else {
                resultText.setText("");
            }
        }
    }

    void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    void setBranch(Long branch) {
        this.branch = branch;
    }

    private void confirm() {
        Intent resultData = new Intent();
        // Sends whatever the field holds, which includes text typed by hand and not only a chosen
        // status's text.
        resultData.putExtra(EXTRA_RESULT_STATUS, resultText.getText().toString());
        // Throws if no target fragment was set, so the caller must set one with a request code
        // before showing the dialog.
        Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultData);
        dismiss();
    }

    private void cancel() {
        Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the views stored in onCreateView.
        if (v == confirmButton) {
            confirm();
        }
        if (v == cancelButton) {
            cancel();
        }
    }

    /**
     * Holds the filtered statuses and reports zero items until the first setList call.
     */
    public class ResultAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<ResultStatus> list;

        public ResultAdapter() {
            super();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.list_item_result_status, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(list.get(position));
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        public void setList(List<ResultStatus> list) {
            this.list = list;
            // Redraws every row because the whole list is replaced at once.
            notifyDataSetChanged();
        }

    }

    /**
     * Each row keeps the status it was bound to, so a tap can read that status's text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ResultStatus resultStatus;
        TextView name;
        TextView text;

        ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            name = v.findViewById(R.id.result_name);
            // Looked up in the row view, so it finds the row's own text view and not the dialog's
            // edit field with the same id.
            text = v.findViewById(R.id.result_text);
        }

        void bind(ResultStatus resultStatus) {
            this.resultStatus = resultStatus;
            if (resultStatus == null) {
                setText(name, "");
                setText(text, "");
            } else {
                setText(name, resultStatus.getName());
                setText(text, resultStatus.getText());
            }
        }

        private void setText(TextView tv, String text) {
            // Null and empty both clear the view, so a recycled row never keeps a previous
            // status's text.
            if (text == null || text.isEmpty()) {
                tv.setText("");
            } else {
                tv.setText(text);
            }
        }

        @Override
        public void onClick(View v) {
            // Replaces any typed text in the dialog's edit field; the user still has to press OK
            // to return it.
            resultText.setText(resultStatus.getText());
        }
    }
}
