/*
 * Builds and shows a form-picker dialog from stored form templates and orders them by a
 * company-defined list. showFormSelectDlg loads templates and company properties on the disk-IO
 * executor, calls sortByOrder, fills the builder, then shows it on the main-thread executor.
 * sortByOrder uses getFromArray to look each name up, so listed forms come first and every other
 * form keeps its original order after them.
 */
package de.belsara.cargo.app.util;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.belsara.cargo.app.R;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.models.FreeForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Dialogs {
    private static final String TAG = "Dialogs";

    public interface FormSelectListener {
        void onSelect(FreeForm formTemplate);
    }

    public static void showFormSelectDlg(Context context, FormSelectListener listener) {
        CargoApplication cargoApp = (CargoApplication) context.getApplicationContext();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.select_forms);

        // The database read must run on the disk-IO executor, so the builder is filled there and
        // only show is posted to the main thread.
        cargoApp.getAppExecutors().diskIO().execute(() -> {
            List<FreeForm> templates = cargoApp.getDatabase().freeFormModel().loadAll();
            Map<String, Object> compProperties = cargoApp.getCompanyProperties();

            List<String> templatesOrder = null;
            if (compProperties != null && compProperties.containsKey("formsOrder")) {
                // The "formsOrder" property is read as a list of form names; an absent key or
                // empty list leaves the load order unchanged.
                templatesOrder = (List<String>) compProperties.get("formsOrder");
            }
            if (templatesOrder != null && !templatesOrder.isEmpty()) {
                List<FreeForm> ordered = sortByOrder(templates, templatesOrder);
                // The list is refilled in place rather than reassigned, because the selection
                // lambda below captures templates and must index the sorted order.
                templates.clear();
                templates.addAll(ordered);
            }
            if (templates == null || templates.size() == 0) {
                builder.setMessage(R.string.no_forms_found);
            } else {
                String[] formNames = new String[templates.size()];
                int i = 0;
                for (FreeForm t : templates) {
                    formNames[i] = t.formName;
                    i++;
                }
                // selection is the index into formNames, which parallels templates, so
                // templates.get(selection) is the tapped form; the listener is called on the
                // disk-IO executor, not the main thread.
                builder.setItems(formNames, (dialogInterface, selection) -> {
                    cargoApp.getAppExecutors().diskIO().execute(() ->
                            listener.onSelect(templates.get(selection)));
                });
            }

            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                // nothing to do
            });

            cargoApp.getAppExecutors().mainThread().execute(builder::show);
        });
    }

    /**
     * Forms named in order come first, in that order; names with no matching form are skipped;
     * unlisted forms follow in list order. Example: list [A,B,C], order ["C","X","A"] gives
     * [C,A,B].
     */
    public static List<FreeForm> sortByOrder(List<FreeForm> list, List<String> order) {
        List<FreeForm> sortedList = new ArrayList<>();
        for (String formName : order) {
            FreeForm form = getFromArray(formName, list);
            if (form != null) {
                sortedList.add(form);
            }
        }

        // contains depends on FreeForm.equals to skip forms already placed by the first loop.
        for (FreeForm t : list) {
            if (!sortedList.contains(t)) {
                sortedList.add(t);
            }
        }

        return sortedList;
    }

    /**
     * Returns the first form with the given formName, or null if none has it. formName must not be
     * null.
     */
    public static FreeForm getFromArray(String formName, List<FreeForm> list) {
        for (FreeForm t : list) {
            if (formName.equals(t.formName)) {
                return t;
            }
        }
        return null;
    }
}
