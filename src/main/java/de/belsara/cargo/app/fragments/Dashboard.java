/*
 * Shows one order's dashboard inside the main activity: it takes the current order from the
 * activity-scoped MainViewModel and pushes its parts into a DashboardBinder, then wires that
 * binder's views, the options menu and the bottom navigation to contacts, forms, payment,
 * conversations and status-log uploads. onCreate fetches the application, database and view model,
 * onCreateView builds the binder and resolves orderId, and onViewCreated subscribes the LiveData,
 * whose current order arrives in onChanged. Most handlers read the shared orderComplete field, so
 * each checks it for null or relies on a caller that did. Database and network work goes to the
 * AppExecutors diskIO or networkIO pools, and UI feedback is posted back through mainThread or
 * runOnUiThread. Results from launched activities and dialogs come back through onActivityResult,
 * keyed by the request-code constants.
 */
package de.belsara.cargo.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.api.SumUpPayment;

import de.belsara.cargo.app.CargoApp;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.cargo.app.binder.DashboardBinder;
import de.belsara.cargo.app.sync.AppSyncService;
import de.belsara.cargo.app.util.Dialogs;
import de.belsara.cargo.app.util.SumUp;
import de.belsara.common_libs.AppExecutors;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.activities.ConversationActivity;
import de.belsara.common_libs.activities.EditContactActivity;
import de.belsara.common_libs.activities.FreeFormActivity;
import de.belsara.common_libs.activities.MainBaseActivity;
import de.belsara.common_libs.activities.OrderFilesActivity;
import de.belsara.common_libs.activities.OrderMapActivity;
import de.belsara.common_libs.activities.SignatureActivity;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.dialogs.GetShareLinkDialog;
import de.belsara.common_libs.dialogs.RecipientListEditDialog;
import de.belsara.common_libs.dialogs.VehicleSelectDialog;
import de.belsara.common_libs.exceptions.CargoException;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Communication;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.ContactReference;
import de.belsara.common_libs.models.Contractor;
import de.belsara.common_libs.models.Conversation;
import de.belsara.common_libs.models.FreeForm;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.Remark;
import de.belsara.common_libs.models.RescueVehicle;
import de.belsara.common_libs.models.VehicleStatus;
import de.belsara.common_libs.models.cod.Position;
import de.belsara.common_libs.models.container.OrderComplete;
import de.belsara.common_libs.models.container.OrderWorkflowState;
import de.belsara.common_libs.models.container.ResultContainer;
import de.belsara.common_libs.models.enums.CommunicationType;
import de.belsara.common_libs.sync.SyncService;
import de.belsara.common_libs.tasks.SetOrderStatusTask;
import de.belsara.common_libs.util.FormAttachmentService;
import de.belsara.common_libs.util.IntentInvoker;
import de.belsara.common_libs.util.PortaUtil;
import de.belsara.common_libs.util.Summary;
import de.belsara.common_libs.util.UI;
import de.belsara.common_libs.viewmodel.MainViewModel;
import de.belsara.common_libs.views.DateFieldView;
import de.belsara.common_libs.views.FieldView;
import de.belsara.common_libs.views.FormListView;
import de.belsara.common_libs.views.LogicalFieldList;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Besides being a fragment, it listens to the bottom navigation that addActions installs and to
 * the targets view's toolbar menu, and it observes the current order from MainViewModel, which is
 * delivered to onChanged.
 */
public class Dashboard extends Fragment implements
        BottomNavigationView.OnNavigationItemSelectedListener,
        Toolbar.OnMenuItemClickListener,
        Observer<OrderComplete> {

    private static final String TAG = "Dashboard";
    /**
     * Filled by onAttach with the workorder number and the numeric order id, so a workorder number
     * "A-17" with id 42 gives the subtitle "Auftrag: A-17(42)".
     */
    private static final String SUBTITLE_FORMAT = "Auftrag: %s(%d)";
    /**
     * Request codes that onActivityResult switches on: OPERATOR_COMMENT_RESULT is set as the
     * target request code of the result status dialog, and SUM_UP_REQUEST_CODE is passed to
     * SumUp.checkout; FORM_EDIT_RESULT results are only logged.
     */
    private static final int FORM_EDIT_RESULT = 22;
    private static final int OPERATOR_COMMENT_RESULT = 33;
    private static final int SUM_UP_REQUEST_CODE = 334;

    /**
     * One key for both the creation arguments and the saved instance state, so onCreateView can
     * read either with the same name.
     */
    private static final String ARG_ORDER_ID = "order_id";

    /**
     * Created once per fragment instance in onCreate and kept across view recreations; initView
     * must run on each new view before any of its view fields is touched.
     */
    private DashboardBinder dashboardBinder;
    private AppDatabase appDatabase;
    /**
     * Stops shareOrder from starting a second summary build while one is running; it is set on the
     * main thread and cleared on the diskIO thread once the share intent has been issued.
     */
    private boolean shareOrderTaskRunning = false;
    /**
     * Null until onCreateView resolves it; setOrderId compares against it, so a value is only
     * acted on when it differs from this one.
     */
    private Long orderId;

    private MainViewModel mainModel;
    /**
     * Kept so uploadLoadStatusLogs can tell whether the previous upload has finished before
     * starting another.
     */
    private SetOrderStatusTask setOrderStatusTask;
    /**
     * Query for the rescue vehicle of the bound order; onChanged drops its observers and replaces
     * it whenever a new order value arrives.
     */
    private LiveData<RescueVehicle> rescueVehicleLiveData;
    private CargoApplication cargoApplication;
    /**
     * Last value delivered by the current-order LiveData; null before the first delivery or when
     * the model delivers null, which is why the menu, dialog and payment handlers test it first.
     */
    private OrderComplete orderComplete;

    public Dashboard() {
        // Required empty public constructor
    }

    /**
     * The id is stored through putLong, which takes a primitive long, so passing a null Long
     * throws a NullPointerException while unboxing.
     */
    public static Dashboard newInstance(Long id) {
        Dashboard fragment = new Dashboard();
        Bundle args = new Bundle();
        args.putLong(ARG_ORDER_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called and the dashboard
        // menu would never be inflated.
        setHasOptionsMenu(true);
        FragmentActivity activity = requireActivity();
        cargoApplication = (CargoApplication) activity.getApplication();
        appDatabase = cargoApplication.getDatabase();
        // The provider is scoped to the activity, so this fragment shares one MainViewModel
        // instance with anything else in the same activity that asks for it.
        mainModel = new ViewModelProvider(activity).get(MainViewModel.class);
        if (dashboardBinder == null) {
            dashboardBinder = new DashboardBinder(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Binds the freshly inflated view into the binder; every binder field used below comes
        // from this call.
        dashboardBinder.initView(view);
        FragmentActivity activity = requireActivity();
        dashboardBinder.setActivity(activity);
        dashboardBinder.targetsView.setLifeCycleOwner(this);
        dashboardBinder.switchRescueVehicleBtn.setOnClickListener(onRescueVehicleSelectListener);
        dashboardBinder.orderHeaderView.setOnClickListener(view1 -> showExtraInfoDlg());
        dashboardBinder.statusView.setOnHistoryClickListener(view1 -> syncStatusLogsForOrder());
        dashboardBinder.setEditRequestListener(formEditRequest);
        dashboardBinder.formListView.setEditRequestListener(formEditRequest);
        dashboardBinder.uploadStatusLogButton.setOnClickListener(view1 -> uploadLoadStatusLogs());

        // Init contact view
        if (IntentInvoker.hasPhoneFeature(activity)) {
            dashboardBinder.contactView.getMenu()
                    .add(Menu.NONE, R.id.action_call_client, Menu.NONE, R.string.call_client)
                    .setIcon(R.drawable.ic_phone_48px)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        dashboardBinder.contactView.setActionMenuListener(item -> {
            // The selected contact type is read here on the main thread so the background task
            // below works with the type chosen at click time.
            final ContactReference.ContactType selectedContactType =
                    dashboardBinder.contactView.getSelectedContactType();
            if (item.getItemId() == R.id.action_edit) {
                if (orderComplete == null) {
                    return false;
                }
                // getContact reads the database, so the lookup and the launch of the editor run on
                // the diskIO pool instead of the main thread.
                cargoApplication.getAppExecutors().diskIO().execute(() -> {
                    Contact contact = getContact(selectedContactType);
                    // With no stored contact for the type, the editor is opened with a null
                    // contact id, creating a new contact attached to this order and type.
                    if (contact == null) {
                        EditContactActivity.showContact(getActivity(), null, orderComplete.order.getId(), dashboardBinder.contactView.getSelectedContactType());
                    } else {
                        EditContactActivity.showContact(getActivity(), contact.getId(), orderComplete.order.getId(), dashboardBinder.contactView.getSelectedContactType());
                    }
                });
            }
            // The edit branch above does not return, so after scheduling its task it falls through
            // to this check and ends with the final false.
            if (item.getItemId() == R.id.action_call_client) {
                callClient(selectedContactType);
                return true;
            }
            return false;
        });

        // Init operator remarks
        dashboardBinder.logicalFieldList.setOnChangeListener(logicalRemarks -> {
            // Only the first assignment of the order receives the remark values; with no order or
            // no assignment the change is ignored.
            if (orderComplete != null && orderComplete.assignment != null && !orderComplete.assignment.isEmpty()) {
                Assignment assignment = orderComplete.assignment.get(0);
                VehicleStatus vehicleStatus = assignment.getVehicle().getVehicleStatus();
                // A missing vehicle status is replaced by a fresh object so the flags below have
                // somewhere to go; it is attached to the vehicle after the loop.
                if (vehicleStatus == null) {
                    vehicleStatus = new VehicleStatus();
                }
                // Each remark is stored on the assignment by id, and the ids listed in the switch
                // are also copied into the matching vehicle status flag; for example a remark
                // "BURNT" with value true sets isBurntVehicle to true, while an unlisted id is
                // only stored on the assignment.
                for (LogicalFieldList.LogicalRemark logicalRemark : logicalRemarks) {
                    assignment.setLogicalRemark(logicalRemark.id, logicalRemark.value);
                    switch (logicalRemark.id) {
                        case "KEY_AVAILABLE":
                            vehicleStatus.keyAvailable = logicalRemark.value;
                            break;
                        case "BURNT":
                            vehicleStatus.isBurntVehicle = logicalRemark.value;
                            break;
                        case "LOADED":
                            vehicleStatus.isLoadedVehicle = logicalRemark.value;
                            break;
                        case "LOCATION_CLEANING_NEEDED":
                            vehicleStatus.locationCleaningNeeded = logicalRemark.value;
                            break;
                        case "NEEDS_CRANE":
                            vehicleStatus.needsCrane = logicalRemark.value;
                            break;
                        case "TRAILER_ATTACHED":
                            vehicleStatus.isTrailerAttached = logicalRemark.value;
                            break;
                        case "MOVING":
                            vehicleStatus.isMovingVehicle = logicalRemark.value;
                            break;
                    }
                }

                assignment.getVehicle().setVehicleStatus(vehicleStatus);
                final CargoApplication app = (CargoApplication) requireActivity()
                        .getApplication();
                // The updated assignment is written on the networkIO pool: first into the local
                // database, then handed to the data store's persistModel under this fragment's
                // order id.
                app.getAppExecutors().networkIO().execute(() -> {
                    app.getDatabase().assignmentModel().insert(assignment);
                    app.getDataStore().persistModel(orderId, Assignment.class,
                            assignment.getId());
                });
            }
        });

        // Assignment
        dashboardBinder.assignmentResultContainerView.addAction(
                R.drawable.ic_baseline_timeline_24px_white, view1 -> editTotalDistance());
        dashboardBinder.assignmentResultContainerView.addAction(
                R.drawable.ic_baseline_payment_24px_white, view1 -> encash());

        // Only the first view creation of this instance resolves the id; a recreated view keeps
        // the value the instance already holds and observes it again. Saved state wins over the
        // arguments, and an absent argument reads as 0.
        if (orderId == null) {
            if (savedInstanceState != null && savedInstanceState.containsKey(ARG_ORDER_ID)) {
                setOrderId(savedInstanceState.getLong(ARG_ORDER_ID));
            } else {
                // requireArguments throws if the fragment was created without arguments, and a
                // missing key reads as 0 through getLong.
                Bundle arguments = requireArguments();
                setOrderId(arguments.getLong(ARG_ORDER_ID));
            }
        } else {
            // setOrderId ignores a value equal to the current one, so clearing the field first
            // forces it to register the performed-service-items observer again on the new view's
            // lifecycle owner; for a held id 42 the call then sees null against 42 and subscribes.
            Long heldOrderId = orderId;
            orderId = null;
            setOrderId(heldOrderId);
        }
        return view;
    }

    /**
     * Builds a read-only dialog from the loaded order: header fields from the order, the name of
     * the first contractor and four remark texts of the first assignment, with missing remarks
     * shown as empty text.
     */
    private void showExtraInfoDlg() {
        if (orderComplete == null) {
            Toast.makeText(getActivity(), "Auftrag existiert nicht", Toast.LENGTH_LONG).show();
            return;
        }
        final AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
        alert.setTitle("Zusätzliche Informationen");
        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            dialog.dismiss();
        });
        // The dialog supplies the parent later through setView, so the layout is inflated without
        // a root.
        @SuppressLint("InflateParams") View dialogView = getLayoutInflater()
                .inflate(R.layout.dlg_order_extras, null, false);
        final FieldView orderWorkorderNumber = dialogView.findViewById(de.belsara.common_libs.libs.R.id.order_workorderNumber);
        final DateFieldView targetDate = dialogView.findViewById(R.id.target_date);
        final FieldView orderBranch = dialogView.findViewById(R.id.order_branch);
        final FieldView orderDiagnosis = dialogView.findViewById(R.id.assignment_order_diagnosis);
        final FieldView orderInfo = dialogView.findViewById(R.id.assignment_order_info);
        final FieldView orderInfoInternal = dialogView.findViewById(R.id.assignment_order_info_internal);
        final FieldView orderAdacMaLp = dialogView.findViewById(R.id.assignment_order_adac_ma_lp);
        final FieldView order_contractorCustomerNumber =
                dialogView.findViewById(R.id.order_contractorCustomerNumber);
        final FieldView order_contractorOrderNumber =
                dialogView.findViewById(R.id.order_contractorOrderNumber);
        final FieldView orderTypeView =
                dialogView.findViewById(R.id.orderType_view);
        final FieldView contractorNameView =
                dialogView.findViewById(R.id.contractor_name_view);
        // When the order is null these fields keep whatever the layout shows by default.
        final Order order = orderComplete.order;
        if (order != null) {
            orderWorkorderNumber.setValue(order.getWorkorderNumber());
            targetDate.setValue(order.getTargetDate());
            orderBranch.setValue(order.getBranch());
            order_contractorCustomerNumber.setValue(order.getContractorCustomerNumber());
            order_contractorOrderNumber.setValue(order.getContractorOrderNumber());
            orderTypeView.setValue(order.getOrderType());
        }

        // With an empty contractor list the name field is left untouched; with a null first entry
        // it is cleared.
        if (orderComplete.contractor != null && !orderComplete.contractor.isEmpty()) {
            final Contractor contractor = orderComplete.contractor.get(0);
            if (contractor != null) {
                contractorNameView.setValue(contractor.getName());
            } else {
                contractorNameView.setValue("");
            }
        }
        if (orderComplete.assignment != null && !orderComplete.assignment.isEmpty()) {
            final Assignment assignment = orderComplete.assignment.get(0);
            if (assignment != null) {
                final Remark orderDiagnosisRemark = assignment.getRemark("ORDER_DIAGNOSIS");
                final Remark orderInfoRemark = assignment.getRemark("ORDER_INFO");
                final Remark orderInfoInternalRemark = assignment.getRemark("ORDER_INFO_INTERNAL");
                final Remark adacMaLpRemark = assignment.getRemark("ADAC_MA_LP");
                if (orderDiagnosisRemark != null) {
                    orderDiagnosis.setValue(orderDiagnosisRemark.getText());
                } else {
                    orderDiagnosis.setValue("");
                }
                if (orderInfoRemark != null) {
                    orderInfo.setValue(orderInfoRemark.getText());
                } else {
                    orderInfo.setValue("");
                }
                if (orderInfoInternalRemark != null) {
                    orderInfoInternal.setValue(orderInfoInternalRemark.getText());
                } else {
                    orderInfoInternal.setValue("");
                }
                // The remark text is shown on its own, or followed by the PortaUtil info in
                // parentheses when that returns one, so text "X" with info "Y" is shown as "X
                // (Y)".
                if (adacMaLpRemark != null) {
                    final String maLpInfos = PortaUtil.getMaLpInfos(adacMaLpRemark.getText());
                    if (maLpInfos != null) {
                        orderAdacMaLp.setValue(adacMaLpRemark.getText() + " (" + maLpInfos + ")");
                    } else {
                        orderAdacMaLp.setValue(adacMaLpRemark.getText());
                    }
                } else {
                    orderAdacMaLp.setValue("");
                }
            }
        }
        alert.setView(dialogView);
        alert.create().show();
    }

    /**
     * Shared by the binder and the form list view, so both route edit, delete and email requests
     * for form entries through the same three methods.
     */
    private final FormListView.FormEditRequest formEditRequest = new FormListView.FormEditRequest() {
        @Override
        public void onRequestEdit(String formName, Long entryId) {
            // The form is looked up by name on the diskIO pool; a missing form only produces a
            // toast posted to the main thread.
            cargoApplication.getAppExecutors().diskIO().execute(() -> {
                FreeForm freeForm = cargoApplication.getDatabase().freeFormModel().findByName(formName);
                if (freeForm == null) {
                    cargoApplication.getAppExecutors().mainThread().execute(() -> {
                        Toast.makeText(getActivity(), "Fehler: Formular nicht hinterlegt!", Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                // A null entry id means a new entry, which initAndShowFreeFormEntry creates and
                // stores before opening the editor; an existing id opens the editor directly.
                if (entryId == null) {
                    cargoApplication.getAppExecutors().diskIO().execute(() -> initAndShowFreeFormEntry(freeForm));
                } else {
                    FreeFormActivity.editForm(getActivity(), orderId, freeForm.getId(),
                            entryId);
                }
            });
        }

        @Override
        public void onRequestDelete(Long entryId, Long formId) {
            deleteFormEntry(entryId, formId);
        }

        @Override
        public void onRequestEmail(Long entryId, Long formId) {
            showRecipientListEditor(entryId, formId);
        }
    };

    /**
     * Creates an empty entry for the given form, stores it locally and opens FreeFormActivity on
     * it; it queries the database, so callers run it off the main thread, and it does nothing once
     * the fragment is detached.
     */
    private void initAndShowFreeFormEntry(FreeForm form) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        CargoApplication app = (CargoApplication) activity.getApplication();
        // New local entries get ids below every existing id: no rows or a positive minimum gives
        // 0, a minimum of 0 gives -1 and a minimum of -3 gives -4, so locally created ids stay at
        // or below zero.
        Long minId = app.getDatabase().freeFormEntryModel().getMinId();
        if (minId != null && minId <= 0) {
            minId--;
        } else {
            minId = 0L;
        }
        FreeFormEntry freeFormEntry = new FreeFormEntry();
        freeFormEntry.setId(minId);
        freeFormEntry.setFormId(form.getId());
        freeFormEntry.setOrderId(orderId);
        freeFormEntry.setFormName(form.formName);
        // A new entry starts in state "EDIT" with an empty content map and a random UUID as local
        // id, so it can be told apart from other local entries.
        freeFormEntry.setFormState("EDIT");
        freeFormEntry.setLocalId(UUID.randomUUID().toString());
        freeFormEntry.setContent(new HashMap<>());
        // The row is inserted before the editor starts so FreeFormActivity can load the entry by
        // the id set above.
        app.getDatabase().freeFormEntryModel().insert(freeFormEntry);
        FreeFormActivity.editForm(activity, orderId, form.getId(),
                freeFormEntry.getId());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscribing here, not in onCreateView, means getViewLifecycleOwner refers to the view
        // that has just been created.
        setupLiveData();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every menu action needs a loaded order; before that the user only gets a toast and the item
     * is passed to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (orderComplete == null) {
            Toast.makeText(getActivity(), "Das Auftragsobjekt ist ungültig!", Toast.LENGTH_LONG).show();
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();
        if (id == R.id.message_disposition) {
            // Show conversation for operator
            showConversationWithDisposition();
            return true;
        } else if (id == R.id.action_signature) {
            SignatureActivity.getSignatureForOrder(getActivity(), orderId);
            return true;
        } else if (id == R.id.action_operator_comment) {
            // The dialog factory returns null when the order is missing or has no assignment,
            // which is reported with a toast instead of an empty dialog.
            DialogFragment statusDlg = getOperatorCommentDialog();
            if (statusDlg == null) {
                Toast.makeText(getActivity(), "Auftragsobjekt ist ungültig!", Toast.LENGTH_LONG).show();
            } else {
                statusDlg.show(requireFragmentManager(), "result_status_dialog");
            }
            return true;
        } else if (id == R.id.action_conversation) {
            showConversation();
            return true;
        } else if (id == R.id.action_share) {
            shareOrder();
            return true;
        } else if (id == R.id.action_contractor_customer_number) {
            editContractorCustomerNumber();
            return true;
        } else if (id == R.id.action_get_share_link) {
            // The share link dialog is shown on the parent fragment manager, so it is owned by the
            // activity level and not by this fragment's children.
            GetShareLinkDialog.showShareLinkDlg(orderId, getParentFragmentManager());
            return true;
        } else if (id == R.id.action_add_form) {
            showFormSelectDlg();
            return true;
        } else if (id == R.id.action_get_swapp_link) {
            openCarBeamApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries the database, so callers run it on the diskIO pool; an order that is not loaded or
     * has no assignment gives null.
     */
    private Contact getContact(ContactReference.ContactType type) {
        Contact contact = null;
        if (orderComplete == null || orderComplete.assignment.isEmpty()) {
            return null;
        }
        List<ContactReference> contactReferences = orderComplete.assignment.get(0).getContactReferences();
        ContactReference ref = null;
        if (contactReferences != null) {
            // The loop does not stop at the first match, so when two references share the type,
            // for example two MEMBER references, the later one is used.
            for (ContactReference contactReference : contactReferences) {
                if (contactReference.type.equals(type)) {
                    ref = contactReference;
                }
            }
        }
        // A DRIVER request without a matching reference falls back to the order's first client;
        // other types without a reference give null.
        if (ref != null) {
            contact = cargoApplication.getDatabase().contactModel().find(ref.contactId);
        } else if (type.equals(ContactReference.ContactType.DRIVER) &&
                orderComplete.client != null && !orderComplete.client.isEmpty()) {
            contact = orderComplete.client.get(0);
        }
        return contact;
    }

    /**
     * Only for orders whose first contractor carries the type string checked below; the link is
     * fetched from the backend on the networkIO pool and opened with an ACTION_VIEW intent on the
     * main thread.
     */
    private void openCarBeamApp() {
        if (orderComplete == null) {
            Toast.makeText(getContext(), "Auftragsobjekt leer!", Toast.LENGTH_LONG).show();
            return;
        }
        // Objects.equals lets a contractor with a null type fail the check instead of throwing.
        if (orderComplete.contractor.isEmpty() || !Objects.equals(orderComplete.contractor.get(0).getType(), "CARBEAM")) {
            Toast.makeText(getContext(), "Kein CarBeam Auftrag!",
                    Toast.LENGTH_LONG).show();
            return;
        }
        cargoApplication.getAppExecutors().networkIO().execute(() -> {
            try {
                String swappLink = cargoApplication.getBackend().getSWAPPLink(orderId);
                // A null link and a BackendException both end in the same toast, so the user sees
                // no difference between the two failures.
                if (swappLink == null) {
                    cargoApplication.getAppExecutors().mainThread().execute(() -> {
                        Toast.makeText(getContext(), "Fehler beim Erzeugen des SWAPP Links!",
                                Toast.LENGTH_LONG).show();
                    });
                } else {
                    Log.i(TAG, "SWAPP Link: " + swappLink);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(swappLink));
                    cargoApplication.getAppExecutors().mainThread().execute(() -> {
                        startActivity(intent);
                    });
                }
            } catch (Backend.BackendException e) {
                Log.e(TAG, "Fehler SWAPP Link", e);
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    Toast.makeText(getContext(), "Fehler beim Erzeugen des SWAPP Links!",
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Observes the order's conversation only once: the first callback removes the observer, so
     * later database changes do not reopen the screen. When none exists,
     * createConversationForOrder creates one and calls this method again, which then finds the
     * stored conversation.
     */
    private void showConversation() {
        final LiveData<Conversation> conversationLiveData = appDatabase.conversationModel()
                .findForOrderAsync(orderId);
        conversationLiveData.observe(this, conversation -> {
            conversationLiveData.removeObservers(Dashboard.this);
            if (conversation == null) {
                createConversationForOrder();
            } else {
                ConversationActivity.showConversation(getActivity(), conversation.getId());
            }
        });
    }

    private void showConversationWithDisposition() {
        // The operator conversation is looked up on the diskIO pool; when it does not exist yet
        // the user is only told to contact dispatch, nothing is created.
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            Conversation conversation = appDatabase.conversationModel()
                    .findForOperator(cargoApplication.getOperatorId());
            if (conversation == null) {
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    Toast.makeText(getContext(), "Konversation existiert noch nicht, bitte " +
                            "melden Sie sich bei Ihrer Disposition!", Toast.LENGTH_LONG).show();
                });
            } else {
                ConversationActivity.showConversation(getActivity(), conversation.getId());
            }
        });
    }

    /**
     * After confirmation the deletion runs on the diskIO pool in this order: the entry's
     * attachment folder, then the backend entry, then the local row; cancelling only closes the
     * dialog.
     */
    private void deleteFormEntry(Long entryId, Long formId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Wirklich löschen?");
        builder.setMessage("Wollen Sie das bearbeitete Formlar wirklich köschen?");
        builder.setPositiveButton(R.string.action_delete, (dialog, id) -> cargoApplication.getAppExecutors()
                .diskIO()
                .execute(() -> {
                    FormAttachmentService.deleteFreeFormEntryAttachmentFolder(getActivity(), orderId, formId, entryId);
                    cargoApplication.getBackend().deleteFormEntry(entryId);
                    cargoApplication.getDatabase().freeFormEntryModel().deleteById(entryId);
                }));
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            dialogInterface.cancel();
        });
        builder.create().show();
    }

    private void showRecipientListEditor(Long entryId, Long formId) {
        // Using the child fragment manager ties the editor dialog to this fragment's lifecycle.
        RecipientListEditDialog.buildRecipientListEditor(entryId, formId).show(getChildFragmentManager(), "RecipientListEditor");
    }

    /**
     * All observers here use the view lifecycle owner, so they are removed when the view is
     * destroyed and registered again on the next onViewCreated without piling up.
     */
    private void setupLiveData() {
        mainModel.getCurrentOrder().observe(this.getViewLifecycleOwner(), this);
        mainModel.getCurrentOrderWorkflowState()
                .observe(this.getViewLifecycleOwner(), new Observer<OrderWorkflowState>() {
                    @Override
                    public void onChanged(OrderWorkflowState orderWorkflowState) {
                        // A null workflow state leaves the status view as it is, and the target
                        // type only changes when a current status is known.
                        if (orderWorkflowState != null) {
                            dashboardBinder.statusView.setWorkflow(orderWorkflowState.workflow);
                            dashboardBinder.statusView.setStatusLogs(orderWorkflowState.statusLogList);
                            if (orderWorkflowState.currentStatus != null) {
                                dashboardBinder.targetsView.setTargetType(orderWorkflowState
                                        .currentStatus.getNextTargetType());
                            }
                        }
                    }
                });
        mainModel.getNotPersistedCurrentOrderStatusLogs().observe(this.getViewLifecycleOwner(),
                statusLogs -> {
                    // The not-synced banner is visible exactly while there is at least one status
                    // log that has not been persisted, and hidden for null or an empty list.
                    if (statusLogs == null || statusLogs.size() == 0) {
                        dashboardBinder.notSyncedView.setVisibility(View.GONE);
                    } else {
                        dashboardBinder.notSyncedView.setVisibility(View.VISIBLE);
                    }
                });
        mainModel.getCurrentOperator().observe(this.getViewLifecycleOwner(), operatorUser -> {
            if (operatorUser == null) {
                return;
            }
            // The operator's current order id drives setOrderId, so when the operator switches
            // orders the performed-service-items list follows; a null operator is ignored.
            setOrderId(operatorUser.getCurrentOrderId());
            dashboardBinder.setOperatorUser(operatorUser);
        });
        mainModel.getCurrentOrderFreeFormEntries().observe(this.getViewLifecycleOwner(), freeFormEntries -> {
            Log.i(TAG, "freeFormEntries: " + freeFormEntries);
            dashboardBinder.formListView.setFormEntryList(freeFormEntries);
        });
    }

    private void showFormSelectDlg() {
        Context context = getContext();
        // getContext is null once the fragment is detached, in which case no dialog is shown.
        if (context == null) {
            return;
        }
        Dialogs.showFormSelectDlg(context, this::initAndShowFreeFormEntry);
    }

    /**
     * Edits the total distance on the first assignment's result container; a container that does
     * not exist yet is created here but only attached to the assignment when the user applies a
     * value.
     */
    private void editTotalDistance() {
        final Activity activity = requireActivity();
        ResultContainer resultContainer = null;
        if (orderComplete == null || orderComplete.assignment == null
                || orderComplete.assignment.isEmpty()) {
            Toast.makeText(activity, "Auftragsdaten unvollständig!", Toast.LENGTH_LONG).show();
            return;
        }
        resultContainer = orderComplete.assignment.get(0).getResultContainer();
        if (resultContainer == null) {
            resultContainer = new ResultContainer();
        }
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Bitte Gesamtkilometer eintragen");
        final EditText totalDistanceInput = new EditText(activity);
        totalDistanceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (resultContainer.getTotalDistance() != null) {
            totalDistanceInput.setText(String.valueOf(resultContainer.getTotalDistance()));
        }
        int padding = UI.dpToPx(15);
        totalDistanceInput.setPadding(padding, padding, padding, padding);
        alert.setView(totalDistanceInput);
        final ResultContainer finalResultContainer = resultContainer;
        alert.setPositiveButton(R.string.apply, (dialog, whichButton) -> {
            try {
                // Input such as "12.5" becomes 12.5 and is stored; empty or malformed text makes
                // Double.valueOf throw, which is caught and reported with a toast so nothing is
                // stored.
                Double totalDistance = Double.valueOf(totalDistanceInput.getText().toString());
                finalResultContainer.setTotalDistance(totalDistance);
                dialog.dismiss();
                storeResultContainer(finalResultContainer);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                Toast.makeText(activity, "Bitte geben Sie nur Ziffern ein!",
                        Toast.LENGTH_LONG).show();
            }
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.dismiss());

        alert.create().show();
    }

    /**
     * Assumes the order has at least one assignment, which all callers check first; the container
     * is set on the in-memory assignment and then written locally and passed with the assignment
     * object to persistModel on the networkIO pool.
     */
    private void storeResultContainer(ResultContainer resultContainer) {
        Assignment assignment = orderComplete.assignment.get(0);
        assignment.setResultContainer(resultContainer);
        // Store assignment
        cargoApplication.getAppExecutors().networkIO().execute(
                () -> {
                    cargoApplication.getDatabase().assignmentModel()
                            .insert(assignment);
                    cargoApplication.getDataStore()
                            .persistModel(orderId, assignment, Assignment.class,
                                    assignment.getId());
                });
    }

    /**
     * Picks the payment path from the first assignment's result container: without a price nothing
     * happens, a paid container only reopens the COD flow when its transaction code starts with
     * "COD:", and an unpaid one goes by getCash, where null asks the user, true opens the cash
     * dialog and false starts card payment.
     */
    private void encash() {
        if (orderComplete == null || orderComplete.assignment == null || orderComplete.assignment.isEmpty()) {
            Toast.makeText(getActivity(), "Unvollständige Auftragsdaten, Abbruch!", Toast.LENGTH_LONG).show();
            return;
        }
        ResultContainer resultContainer = orderComplete.assignment.get(0).getResultContainer();
        if (resultContainer == null || resultContainer.getPrice() == null) {
            Toast.makeText(getActivity(), "Kein Preis hinterlegt, Abbruch!", Toast.LENGTH_LONG).show();
            return;
        }
        if (resultContainer.getPaid()) {
            if (resultContainer.getSumUpTransactionCode() != null && resultContainer.getSumUpTransactionCode().startsWith("COD:")) {
                showCODPayment(resultContainer);
            } else {
                Toast.makeText(getActivity(), "Betrag wurde bereits kassiert, Abbruch!", Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (resultContainer.getCash() == null) {
            showPaymentMethodSelectDialog(resultContainer);
        } else if (resultContainer.getCash()) {
            showCashDlg(resultContainer);
        } else {
            invokeCreditCardPayment(resultContainer);
        }
    }

    /**
     * The item index selects the path: 0 opens the cash dialog, 1 starts card payment and 2 the
     * COD flow, matching the order of the names array.
     */
    private void showPaymentMethodSelectDialog(final ResultContainer resultContainer) {
        final Activity activity = requireActivity();
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Bitte Zahlart auswählen");
        String[] names = new String[] {"Bar", "Kreditkarte", "COD"};
        alert.setItems(names, (dialogInterface, i) -> {
            switch (i) {
                case 0:
                    showCashDlg(resultContainer);
                    break;
                case 1:
                    invokeCreditCardPayment(resultContainer);
                    break;
                case 2:
                    showCODPayment(resultContainer);
                    break;
            }
        });
        alert.create().show();
    }

    /**
     * Sends a single position built from the order's workorder number and the container's price,
     * with quantity "1", to the backend on the diskIO pool; the result container itself is not
     * changed here, and a BackendException is shown through showError on the UI thread.
     */
    private void showCODPayment(ResultContainer resultContainer) {
        Log.i(TAG, "showCODPayment");
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            try {
                Position p = new Position();
                p.businessCase = orderComplete.order.getWorkorderNumber();
                p.vatId = 1;
                p.amount = String.valueOf(resultContainer.getPrice());
                p.quantity = "1";
                p.description = "Pauschale Bergen und Abschleppen";
                cargoApplication.getBackend().createCODOrder(p);
            } catch (Backend.BackendException e) {
                Log.e(TAG, "BackendException", e);
                runInActivity(() -> showError(e.getEntity()));
            }
        });
    }

    private void createCODPayment() {
    }

    private void invokeCreditCardPayment(ResultContainer resultContainer) {
        // Runs on the diskIO pool because getContact reads the database; the DRIVER lookup, which
        // itself falls back to the first client, is tried before MEMBER.
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            Contact contact = getContact(ContactReference.ContactType.DRIVER);
            if (contact == null) {
                contact = getContact(ContactReference.ContactType.MEMBER);
            }
            // Vehicle License Plate
            String licensePlate = "";
            if (orderComplete.assignment != null && !orderComplete.assignment.isEmpty()
                    && orderComplete.assignment.get(0).getVehicle() != null) {
                licensePlate = orderComplete.assignment.get(0).getVehicle().getLicensePlate();
            }
            // Each attempt gets a new random foreign transaction id, and the total is taken from
            // the container's price in euros.
            SumUpPayment.Builder builder = SumUpPayment.builder()
                    .affiliateKey("YOUR_SUMUP_AFFILIATE_KEY")
                    .currency(SumUpPayment.Currency.EUR)
                    .total(BigDecimal.valueOf(resultContainer.getPrice()))
                    .title("Abschleppen/Pannenhilfe: " + licensePlate)
                    .addAdditionalInfo("Einsatznr.", orderComplete.order.getWorkorderNumber())
                    .foreignTransactionId(UUID.randomUUID().toString());
            if (contact != null) {
                // Every email communication of the contact is passed as receipt email and every
                // phone communication as receipt SMS, in list order.
                for (Communication communication : contact.getCommunication()) {
                    if (communication.getType().equals(CommunicationType.EMAIL.toString())) {
                        builder.receiptEmail(communication.getInfo());
                    }
                    if (communication.getType().equals(CommunicationType.PHONE.toString())) {
                        builder.receiptSMS(communication.getInfo());
                    }
                }
            }
            SumUpPayment payment = builder.build();
            try {
                // The result of the checkout comes back to onActivityResult under
                // SUM_UP_REQUEST_CODE; a failure to start it is shown with its message through
                // showError.
                SumUp.checkout(this, payment, SUM_UP_REQUEST_CODE);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                runInActivity(() -> showError(e.getMessage()));
            }
        });
    }

    /**
     * Reached only through the options menu, which has already checked that the order is loaded;
     * the field is prefilled with the current number.
     */
    private void editContractorCustomerNumber() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
        alert.setTitle(R.string.order_contractorCustomerNumber);

        final EditText contractorCustomerNumberView = new EditText(requireActivity());
        alert.setView(contractorCustomerNumberView);
        contractorCustomerNumberView.setText(orderComplete.order.getContractorCustomerNumber());

        alert.setPositiveButton(R.string.apply, (dialog, whichButton) -> {
            final String before = orderComplete.order.getContractorCustomerNumber();
            final String after = contractorCustomerNumberView.getText().toString();
            // Only a changed value is written: the shared order object is updated at once, then
            // stored locally and passed to persistModel under the order's own id on the networkIO
            // pool.
            if (!Objects.equals(after, before)) {
                orderComplete.order.setContractorCustomerNumber(after);
                cargoApplication.getAppExecutors().networkIO().execute(() -> {
                    appDatabase.orderModel().insert(orderComplete.order);
                    cargoApplication.getDataStore()
                            .persistModel(orderComplete.order.getId(), Order.class, orderComplete.order.getId());
                });
            }
            dialog.dismiss();
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.dismiss());

        alert.create().show();
    }

    /**
     * Records a cash payment: the field is prefilled with the price, for example 150.0, and the
     * entered amount, say 160, is stored as payment while the container is marked paid and cash,
     * after which encash refuses further collection.
     */
    private void showCashDlg(ResultContainer resultContainer) {
        final Activity activity = requireActivity();
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Bitte erhaltenen Betrag eintragen");
        final EditText cashInput = new EditText(activity);
        cashInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (resultContainer.getPrice() != null) {
            cashInput.setText(String.valueOf(resultContainer.getPrice()));
        }
        int padding = UI.dpToPx(15);
        cashInput.setPadding(padding, padding, padding, padding);
        alert.setView(cashInput);
        alert.setPositiveButton(R.string.apply, (dialog, whichButton) -> {
            try {
                Double cash = Double.valueOf(cashInput.getText().toString());
                resultContainer.setPayment(cash);
                resultContainer.setPaid(true);
                resultContainer.setCash(true);
                dialog.dismiss();
                storeResultContainer(resultContainer);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                Toast.makeText(activity, "Bitte geben Sie nur Ziffern ein!",
                        Toast.LENGTH_LONG).show();
            }
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.dismiss());

        alert.create().show();
    }

    private void shareOrder() {
        // A second tap while a summary is being built is ignored until the background task clears
        // the flag.
        if (shareOrderTaskRunning) {
            return;
        }
        shareOrderTaskRunning = true;
        final MainActivity activity = Objects.requireNonNull((MainActivity) getActivity());
        final AppExecutors appExecutors = ((CargoApplication) activity.getApplication())
                .getAppExecutors();
        activity.showProgress(true);
        // The summary is built off the main thread; the progress indicator is hidden afterwards on
        // the main thread, but only if the activity has not been destroyed meanwhile.
        appExecutors.diskIO().execute(() -> {
            Activity a = getActivity();
            if (a == null) {
                Log.w(TAG, "Keine Activity, abbruch!");
                return;
            }
            try {
                String summary = Summary.buildOrderSummary(a, orderId);
                IntentInvoker.shareOrder(getActivity(), summary);
            } catch (CargoException e) {
                runInActivity(() -> Toast.makeText(a,
                        "Fehler beim erstellen des Templates: " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
            shareOrderTaskRunning = false;
            appExecutors.mainThread().execute(() -> {
                if (!activity.isDestroyed()) {
                    activity.showProgress(false);
                }
            });
        });
    }

    /**
     * Drops the handler when the fragment is no longer attached, since there is then no activity
     * to run it on.
     */
    private void runInActivity(Runnable handler) {
        final Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(handler);
        }
    }

    /**
     * Creates a conversation for the order on the backend through an OkHttp enqueue; only a
     * successful response stores it locally and reopens showConversation, while failures are only
     * logged.
     */
    private void createConversationForOrder() {
        if (orderComplete == null) {
            Toast.makeText(getActivity(), "Das Auftragsobjekt ist ungültig!", Toast.LENGTH_LONG).show();
            return;
        }
        if (getActivity() == null) {
            return;
        }
        final Backend backend = ((CargoApp) getActivity().getApplication())
                .getBackend();

        final Conversation conversation = new Conversation();
        conversation.setTitle(String.format(getResources().getString(R.string.conversation_for_order), orderId));
        conversation.setCompanyId(orderComplete.order.getCompanyId());
        conversation.setOrderId(orderId);
        try {
            // Building the request can throw an IOException, which is caught below and only
            // logged.
            backend.enqueue(backend.getAddConversationBuilder(conversation).build(), new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e(TAG, "IOException", e);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    // Status and headers stay readable once the body is closed.
                    response.close();
                    if (response.isSuccessful()) {
                        // The new id comes from the "Cargo-Id" response header; a missing header
                        // throws through requireNonNull and a non-numeric one through
                        // Long.valueOf, both on OkHttp's callback thread.
                        Long conversationId = Long.valueOf(Objects.requireNonNull(response.header("Cargo-Id")));
                        conversation.setId(conversationId);
                        // The conversation is stored with the backend id before showConversation
                        // runs, so its LiveData lookup for this order can find it.
                        appDatabase.conversationModel().insertOrReplace(conversation);
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(Dashboard.this::showConversation);
                        }
                    }
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    /**
     * Allows one upload task at a time: while it runs the button shows a rotating sync icon, and
     * onPostExecute, which AsyncTask runs on the main thread, restores the upload icon and reports
     * the result.
     */
    private void uploadLoadStatusLogs() {
        if (setOrderStatusTask == null || setOrderStatusTask.getStatus() == AsyncTask.Status.FINISHED) {
            dashboardBinder.uploadStatusLogButton
                    .setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(requireActivity(),
                            R.drawable.ic_rotating_sync_24px), null, null, null);
            setOrderStatusTask = new SetOrderStatusTask(cargoApplication) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    final FragmentActivity a = getActivity();
                    if (a == null) {
                        return;
                    }
                    dashboardBinder.uploadStatusLogButton.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(a, R.drawable.ic_file_upload_24px), null,
                            null, null);
                    if (result) {
                        Toast.makeText(getActivity(), "Upload erfolgreich!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Upload nicht erfolgreich!", Toast.LENGTH_LONG).show();
                    }
                }
            };
            setOrderStatusTask.execute();
        } else {
            Toast.makeText(getActivity(), "Upload läuft noch!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only when the id differs from the current one, so the unchanged id passed by onResume
     * does nothing. Each change subscribes to the performed service items of the new id on the
     * view lifecycle; "SUCCESS" fills the list, "ERROR" shows the error entity, and any other
     * status is ignored.
     */
    public void setOrderId(Long orderId) {
        if (!Objects.equals(orderId, this.orderId)) {
            this.orderId = orderId;
            mainModel.getPerformedServiceItems(orderId).observe(this.getViewLifecycleOwner(), result -> {
                switch (result.status) {
                    case "SUCCESS":
                        dashboardBinder.performedServiceItemsListView.setPerformedServiceItems(result.result);
                        break;
                    case "ERROR":
                        showError(result.error.getEntity());
                        break;
                }
            });
        }
    }

    public Long getOrderId() {
        return orderId;
    }

    /**
     * Installs the bottom navigation with this fragment as listener and inflates the targets menu;
     * onResume calls it and onPause undoes the bottom menu through removeActions. It throws when
     * the fragment has no activity.
     */
    private void addActions() {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            throw new RuntimeException("Activity existiert nicht!");
        }
        activity.initBottomMenu(R.menu.dashboard_bottom, this);
        dashboardBinder.targetsView.inflateMenu(R.menu.dashboard_targets, this);
    }

    /**
     * Only the bottom menu is cleared; the targets view menu stays inflated.
     */
    private void removeActions() {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.clearBottomMenu();
    }

    /**
     * Returns null until the order is loaded, or when it has no assignment. Reads the result status
     * of the first assignment; the target fragment and request code route the chosen status to
     * onActivityResult.
     */
    private DialogFragment getOperatorCommentDialog() {
        if (orderComplete == null || orderComplete.assignment.isEmpty()) {
            return null;
        }
        final ResultStatusDialogFragment statusDlg = new ResultStatusDialogFragment();
        statusDlg.setCurrentStatus(orderComplete.assignment.get(0).getResultStatus());
        statusDlg.setBranch(orderComplete.order.getBranchId());
        statusDlg.setOrderType(orderComplete.order.getOrderType());
        statusDlg.setTargetFragment(this, OPERATOR_COMMENT_RESULT);

        return statusDlg;
    }

    /**
     * Errors are shown by the host activity, which is cast to MainBaseActivity; without an
     * attached activity the message is dropped.
     */
    private void showError(String msg) {
        final MainBaseActivity activity = (MainBaseActivity) getActivity();
        if (activity != null) {
            activity.showError(msg);
        }
    }

    /**
     * The id is only saved once it is known, and onCreateView prefers this saved value over the
     * creation arguments.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (orderId != null) {
            outState.putLong(ARG_ORDER_ID, orderId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        removeActions();
    }

    /**
     * Re-applies the current id, which setOrderId ignores when unchanged, and reinstalls the
     * bottom menu removed in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Init order details
        setOrderId(orderId);
        // Bottom menu bar
        addActions();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * androidx's onAttach(Context) calls onAttach(Activity) when the host is an activity, so the
     * helper can run twice per attach; it only sets the subtitle, so repeating it gives the same
     * result.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        onAttach();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        onAttach();
    }

    /**
     * Sets the subtitle only if an order is already loaded, which happens when an instance that
     * has received data is attached again; otherwise nothing changes.
     */
    private void onAttach() {
        if (orderComplete != null) {
            final ActionBar actionBar = ((AppCompatActivity) requireActivity())
                    .getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(String.format(Locale.getDefault(), SUBTITLE_FORMAT,
                        orderComplete.order.getWorkorderNumber(), orderComplete.order.getId()));
            }
        }
    }

    /**
     * Used by the contact view's call action; it looks up the contact for the given type on the
     * diskIO pool and then checks in turn for a contact, a non-empty phone number and a phone
     * feature, each failure ending in a toast on the main thread.
     */
    private void callClient(final ContactReference.ContactType contactType) {
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            Contact contact = getContact(contactType);
            if (contact == null) {
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    Toast.makeText(getActivity(), "Keine Kunde in Auftrag", Toast.LENGTH_SHORT).show();
                });
                return;
            }

            String phoneNumber = contact.getPhoneNumber();
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    Toast.makeText(getActivity(), "Keine Telefonnummer hinterlegt!",
                            Toast.LENGTH_LONG).show();
                });
                return;
            }

            // requireActivity is called from the background thread here and throws if the fragment
            // has been detached in the meantime.
            if (!IntentInvoker.hasPhoneFeature(requireActivity())) {
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    Toast.makeText(getActivity(), "Gerät hat keine Telefoniefunktion!",
                            Toast.LENGTH_LONG).show();
                });
                return;
            }

            IntentInvoker.dialPhoneNumber(getActivity(), phoneNumber);
        });
    }

    /**
     * Used by the bottom navigation; unlike the typed variant it takes the phone number of the
     * order's first client straight from orderComplete on the main thread, without a database
     * lookup.
     */
    private void callClient() {
        if (orderComplete == null) {
            return;
        }
        final FragmentActivity activity = requireActivity();
        if (orderComplete.client == null || orderComplete.client.isEmpty()) {
            Toast.makeText(activity, "Keine Kunde in Auftrag", Toast.LENGTH_SHORT).show();
            return;
        }

        final String phoneNumber = orderComplete.client.get(0).getPhoneNumber();
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(activity, "Keine Telefonnummer hinterlegt!", Toast.LENGTH_LONG).show();
            return;
        }

        if (!IntentInvoker.hasPhoneFeature(activity)) {
            Toast.makeText(activity, "Gerät hat keine Telefoniefunktion!", Toast.LENGTH_LONG).show();
            return;
        }

        IntentInvoker.dialPhoneNumber(activity, phoneNumber);
    }

    /**
     * Opens the vehicle picker on the activity's fragment manager, so it is skipped when the
     * fragment has no activity.
     */
    private final View.OnClickListener onRescueVehicleSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final VehicleSelectDialog vehicleSelectDialog = new VehicleSelectDialog();
            vehicleSelectDialog.setListener(onRescueVehicleSelectedListener);
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                vehicleSelectDialog.show(activity.getSupportFragmentManager(), "Einsatzfahrzeug");
            }
        }
    };

    /**
     * Asks for confirmation before changing the order's rescue vehicle; a null selection clears
     * the vehicle id, and the changed order is saved through SaveOrderTask.
     */
    private final VehicleSelectDialog.VehicleSelectListener onRescueVehicleSelectedListener = new VehicleSelectDialog.VehicleSelectListener() {
        @Override
        public void onSelect(final RescueVehicle rescueVehicle) {
            final AlertDialog.Builder confirm =
                    new AlertDialog.Builder(requireActivity());
            confirm.setTitle(R.string.confirm_rescuevehicle_change);
            confirm.setPositiveButton(R.string.ok, (dialog, which) -> {
                if (orderComplete == null) {
                    Toast.makeText(getActivity(), "Das Auftragsobjekt ist ungültig!", Toast.LENGTH_LONG).show();
                    return;
                }
                final Order order = orderComplete.order;
                if (rescueVehicle == null) {
                    order.setRescuevehicleId(null);
                } else {
                    order.setRescuevehicleId(rescueVehicle.getId());
                }
                new SaveOrderTask().execute(order);
            });
            confirm.create().show();
        }
    };

    /**
     * Handles the bottom navigation items; each known item returns true even when it only shows an
     * error, so the selection counts as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        final FragmentActivity activity = requireActivity();
        int id = item.getItemId();
        if (id == R.id.action_show_images) {
            if (orderComplete != null) {
                OrderFilesActivity.showOrderFiles(activity, orderComplete.order.getId(), false);
            } else {
                Log.e(TAG, "order object is not valid or loaded!");
            }
            return true;
        } else if (id == R.id.action_navigate) {
            final Location location = dashboardBinder.targetsView.getCurrentLocation();
            if (location == null) {
                Toast.makeText(activity, "Ort ist nicht geocodiert!", Toast.LENGTH_LONG).show();
                return true;
            }
            final Double lat = location.getLatitude();
            final Double lng = location.getLongitude();
            // Null coordinates or exactly 0,0 count as not geocoded; a location such as 0.0 and
            // 13.4 is still navigated to.
            if (lat == null || lng == null || (lat.equals(0d) && lng.equals(0d))) {
                Toast.makeText(activity, "Ort ist nicht geocodiert!", Toast.LENGTH_LONG).show();
            } else {
                IntentInvoker.startNavigationTo(activity, location);
            }
            return true;
        } else if (id == R.id.action_call_client) {
            callClient();
            return true;
        } else if (id == R.id.action_show_on_map) {
            if (orderComplete == null) {
                Toast.makeText(activity, "Das Auftragsobjekt ist ungültig!", Toast.LENGTH_LONG).show();
            } else {
                OrderMapActivity.showOrder(activity, orderComplete.order.getId());
            }
            return true;
        }
        return false;
    }

    /**
     * Only the show-target-on-map item is acted on, by calling editTarget with null; the method
     * returns false for every item.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_show_target_on_map) {
            dashboardBinder.editTarget(null);
        }
        return false;
    }

    /**
     * Dispatches results by request code; orderComplete is read without a check, so these results
     * assume the order is still loaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentActivity activity = getActivity();

        switch (requestCode) {
            case OPERATOR_COMMENT_RESULT:
                // Only a confirmed dialog starts the sync action, with the order id, its
                // assignment id and the chosen "result_status" extra.
                if (resultCode == Activity.RESULT_OK) {
                    String status = data.getStringExtra("result_status");
                    Order order = orderComplete.order;
                    if (activity != null) {
                        SyncService.startActionSetOrderResultStatus(activity, order.getId(),
                                order.getAssignmentId(), status);
                    }
                }
                break;
            case FORM_EDIT_RESULT:
                Log.i(TAG, "FORM_EDIT_RESULT");
                Log.i(TAG, "resultCode: " + resultCode + " " + (resultCode == Activity.RESULT_OK));
                Log.i(TAG, "intent: " + data);
                break;
            case SUM_UP_REQUEST_CODE:
                // SumUp reports a successful payment with result code 1
                if (resultCode == SumUpAPI.Response.ResultCode.TRANSACTION_SUCCESSFUL && data != null) {
                    // The transaction code read from "smp-tx-code" is stored on the first
                    // assignment's container together with payment equal to the price, paid true
                    // and cash false, so a later encash refuses to collect again unless the code
                    // starts with "COD:".
                    String transactionCode = Objects.requireNonNull(data.getExtras()).getString("smp-tx-code");
                    ResultContainer resultContainer = orderComplete.assignment.get(0).getResultContainer();
                    resultContainer.setSumUpTransactionCode(transactionCode);
                    resultContainer.setPayment(resultContainer.getPrice());
                    resultContainer.setPaid(true);
                    resultContainer.setCash(false);
                    storeResultContainer(resultContainer);
                } else {
                    Toast.makeText(getActivity(), "Zahlung nicht erfolgreich!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Shows the history spinner, refreshes the order's status logs through the data store on the
     * diskIO pool and hides the spinner on the main thread afterwards.
     */
    private void syncStatusLogsForOrder() {
        dashboardBinder.statusView.showHistoryLoading(true);
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            cargoApplication.getDataStore().updateStatusLogsForOrder(
                    cargoApplication.getDatabase(), orderId);
            cargoApplication.getAppExecutors().mainThread().execute(() ->
                    dashboardBinder.statusView.showHistoryLoading(false));
        });
    }

    /**
     * Stores the new order and binds the order, then the first branch, assignment, contractor and
     * client when present; a null value is stored but leaves the last bound data on screen.
     */
    @Override
    public void onChanged(OrderComplete orderComplete) {
        this.orderComplete = orderComplete;

        if (this.orderComplete != null) {
            showDashboard();
            final Order order = orderComplete.order;
            dashboardBinder.bind(order);
            if (orderComplete.branch != null && orderComplete.branch.size() != 0) {
                dashboardBinder.bind(orderComplete.branch.get(0));
            }
            if (orderComplete.assignment != null && orderComplete.assignment.size() != 0) {
                dashboardBinder.bind(orderComplete.assignment.get(0));
            }
            if (orderComplete.contractor != null && orderComplete.contractor.size() != 0) {
                dashboardBinder.bind(orderComplete.contractor.get(0));
            }
            if (orderComplete.client != null && orderComplete.client.size() != 0) {
                dashboardBinder.bind(orderComplete.client.get(0));
            }
            // The previous rescue vehicle query is unsubscribed first so a vehicle of an earlier
            // order cannot overwrite the binding for the current one.
            if (rescueVehicleLiveData != null && rescueVehicleLiveData.hasObservers()) {
                rescueVehicleLiveData.removeObservers(Dashboard.this);
            }
            if (order.getRescuevehicleId() != null) {
                if (rescueVehicleLiveData != null && rescueVehicleLiveData.hasObservers()) {
                    rescueVehicleLiveData.removeObservers(Dashboard.this);
                }
                rescueVehicleLiveData = appDatabase
                        .rescueVehicleModel()
                        .findAsync(order.getRescuevehicleId());
                // This observer uses the fragment, not its view, as lifecycle owner, so it is
                // removed by the next onChanged rather than by view destruction.
                rescueVehicleLiveData.observe(Dashboard.this, rescueVehicle ->
                        dashboardBinder.bind(rescueVehicle));
            } else {
                dashboardBinder.bind((RescueVehicle) null);
            }
        }
    }

    /**
     * Replaces the loading indicator with the main layout once the first non-null order arrives.
     */
    private void showDashboard() {
        dashboardBinder.mainLayout.setVisibility(View.VISIBLE);
        dashboardBinder.loadingIndikator.setVisibility(View.GONE);
    }

    /**
     * Writes each given order to the local database on AsyncTask's background thread and starts
     * the persist action with this fragment's orderId as both the order key and the model id.
     */
    public class SaveOrderTask extends AsyncTask<Order, Void, Void> {
        @Override
        protected Void doInBackground(final Order... orders) {
            for (Order order : orders) {
                appDatabase.orderModel().insert(order);
                AppSyncService.startActionPersistModel(getActivity(), orderId, "Order", orderId);
            }
            return null;
        }
    }
}
