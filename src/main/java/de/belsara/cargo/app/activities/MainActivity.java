/*
 * Runs the main navigation screen for a logged-in operator: it builds a fixed list of drawer
 * sections, swaps in a fragment for the chosen one, and falls back from the dashboard to the order
 * list when the operator has neither a current order nor a current tour. Order-list and tour-list
 * actions start an order or a tour. That work runs on the app's network or disk executors, writes
 * the local database and backend, then returns to the main thread to switch section or show a
 * toast. The drawer header shows and changes the operator status, fed by the view model's last
 * status log. On creation it requests camera, storage and location permissions plus a
 * battery-optimisation exemption, and a Google API client checks location settings for tracking.
 */
package de.belsara.cargo.app.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;

import de.belsara.cargo.app.CargoApp;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.fragments.Dashboard;
import de.belsara.cargo.app.fragments.FileListFragment;
import de.belsara.cargo.app.fragments.TourDashboard;
import de.belsara.cargo.app.service.TrackerService;
import de.belsara.cargo.app.sync.AppSyncService;
import de.belsara.common_libs.activities.MainBaseActivity;
import de.belsara.common_libs.activities.NotificationSettingsActivity;
import de.belsara.common_libs.activities.OrderDetailActivity;
import de.belsara.common_libs.activities.OrderDispatchActivity2;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.dialogs.ConfirmDialog;
import de.belsara.common_libs.fragments.ConversationListFragment;
import de.belsara.common_libs.fragments.OrderListFragment;
import de.belsara.common_libs.fragments.ShiftScheduleFragment;
import de.belsara.common_libs.fragments.TourListFragment;
import de.belsara.common_libs.fragments.orderlist.OrderArchiveListFragment;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.OperatorStatusLog;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.container.OrderWorkflowState;
import de.belsara.common_libs.models.enums.InterruptedType;
import de.belsara.common_libs.models.enums.OperatorExtraWork;
import de.belsara.common_libs.models.enums.OperatorStatus;
import de.belsara.common_libs.state.Events;
import de.belsara.common_libs.sync.SyncService;
import de.belsara.common_libs.util.DateTime;
import de.belsara.common_libs.util.Formatters;
import de.belsara.common_libs.util.ValueHolder;
import de.belsara.common_libs.views.EnumFieldView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends MainBaseActivity implements
        OrderListFragment.OrderListInteractions,
        SharedPreferences.OnSharedPreferenceChangeListener,
        TourListFragment.TourActions
{
    private static final String TAG = "MainActivity";
    /**
     * Key matched in onTourAction; getTourActions offers it as the only tour action.
     */
    private static final String TOUR_ACTION_START_TOUR = "action_start_tour";
    /**
     * Request code passed to startResolutionForResult when the location settings check needs the
     * user to change settings.
     */
    private static final int PERMISSION_REQUEST_CODE = 16;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 17;

    /**
     * Static, so it is shared by every instance. updateListActions keeps it at two entries
     * (details, set current order), or three once the assign action is appended for dispatchers.
     * getActions hands out this same list.
     */
    private static final ArrayList<OrderListFragment.OrderItemAction> actions = new ArrayList<>();
    private static OrderListFragment.OrderItemAction actionShowDetails =
            new OrderListFragment.OrderItemAction("action_showDetails", R.string.show_order_details);
    private static OrderListFragment.OrderItemAction actionSetCurrentOrder = new OrderListFragment.OrderItemAction("action_set_current_order", R.string.set_current_order);
    /**
     * Not added by the static block; only updateListActions adds it, and only for dispatchers.
     */
    private static OrderListFragment.OrderItemAction actionAssignOperator = new OrderListFragment.OrderItemAction("action_assign_operator", R.string.assign);

    static {
        actions.add(actionShowDetails);
        actions.add(actionSetCurrentOrder);
    }

    /**
     * Created once in onCreate, connected in onStart and disconnected in onStop;
     * checkTrackingSettings passes it to the settings API.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Guards startOrder against overlapping runs. It is set on the main thread before the
     * background job is queued and cleared from the main thread when the job ends. On success it
     * is cleared only when the observed operator next reports a non-null value.
     */
    private boolean setCurrentOrderInProgress = false;

    /**
     * Status selector in the navigation header. Reselection is enabled so that picking the current
     * value again still reaches setOperatorStatus, which reopens the extra-work picker for WS even
     * when the status is unchanged.
     */
    private EnumFieldView operatorStatusView;
    private TextView operatorExtraWorkView;

    /**
     * Fills the inherited sections field on the first call and returns that same list afterwards.
     * The conversations entry is the only one built with the extra true argument.
     */
    @Override
    protected List<Section> getSections() {
        if (sections == null) {
            sections = new ArrayList<>();
            sections.add(new Section(R.id.section_dashboard, R.drawable.ic_receipt_24px, R.string.current_order));
            sections.add(new Section(R.id.section_list, R.drawable.ic_list_24px, R.string.order_list));
            sections.add(new Section(R.id.section_tour_list, R.drawable.ic_list_24px, R.string.tour_list));
            sections.add(new Section(R.id.section_conversations, R.drawable.ic_forum_48px, R.string.conversations, true));
            sections.add(new Section(R.id.section_files, R.drawable.ic_folder_48px, R.string.file_list));
            sections.add(new Section(R.id.section_order_archive, R.drawable.ic_list_24px, R.string.order_archive));
            sections.add(new Section(R.id.section_shift_schedule, R.drawable.ic_event_note_24px, R.string.shift_schedule));
        }
        return sections;
    }

    /**
     * Opens the dashboard when the operator has a current order or tour; otherwise, or with no
     * operator loaded, it opens the order list.
     */
    @Override
    protected int getDefaultSection() {
        if (currentOperator != null && (currentOperator.getCurrentOrderId() != null || currentOperator.getCurrentTourId() != null)) {
            return R.id.section_dashboard;
        }
        return R.id.section_list;
    }

    @Override
    protected void onOperatorChange() {
        super.onOperatorChange();
        // A null operator means the session ended, so the app logs out and nothing below runs.
        if(currentOperator == null) {
            // logout
            cargoApplication.logout();
            return;
        }
        // Acts only while the order dashboard fragment is showing; with no current order or tour
        // left, the list replaces it.
        if(currentSection == R.id.section_dashboard && currentSectionFragment instanceof Dashboard) {
            Long currentOrderId = currentOperator.getCurrentOrderId();
            Long currentTourId = currentOperator.getCurrentTourId();
            if (currentOrderId == null && currentTourId == null) {
                this.onSectionSelected(R.id.section_list);
            } else {
                this.onSectionSelected(R.id.section_dashboard);
            }
        }
        // Must stay after the null check, because updateListActions reads
        // currentOperator.isDispatcher().
        updateListActions();
    }

    /**
     * Keeps the shared actions list in line with the operator's role. The size checks stop the
     * assign action from being appended twice or removed when absent. For example, a dispatcher at
     * size 2 goes to 3, and a non-dispatcher at size 3 goes back to 2.
     */
    private void updateListActions() {
        if(currentOperator.isDispatcher()) {
            if(actions.size() == 2) {
                actions.add(actionAssignOperator);
            }
        } else if(actions.size() == 3) {
            actions.remove(actionAssignOperator);
        }
    }

    /**
     * Registered as a field initialiser so the launcher exists before the activity is started, as
     * the Activity Result API requires. The callback map holds only the permissions of that
     * request, and Boolean.TRUE.equals treats a missing key as not granted.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                Log.i(TAG, "results: " + results);
                boolean permissionFineGranted = false;
                boolean permissionCoarseGranted = false;
                boolean permissionBackgroundGranted = false;

                // A request for background location alone yields a map without the fine and coarse
                // keys. Both flags then stay false and no rationale follows from that result.
                if (Boolean.TRUE.equals(results.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                    permissionFineGranted = true;
                }
                if (Boolean.TRUE.equals(results.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    permissionCoarseGranted = true;
                }
                // The background location permission exists only from Android 10 (Q), so its key
                // is read only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Boolean.TRUE.equals(results.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
                        permissionBackgroundGranted = true;
                    }
                }
                // The rationale with a re-request button is offered only when fine and coarse were
                // granted, background was not, and the system reports that a rationale should be
                // shown.
                if (permissionFineGranted && permissionCoarseGranted) {
                    if (!permissionBackgroundGranted) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                // ask for background location
                                showBackgroundLocationPermissionRationale(true);
                            }
                        }
                    }
                }
            });

    /**
     * Sets up the drawer settings, the Google API client, the night-mode switch and the status
     * header, then checks permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A logged-out session starts the login flow and finishes this activity before any view
        // setup, so nothing below runs without a login.
        if(! cargoApplication.getState().isLoggedIn()) {
            cargoApplication.login();
            // close this now!
            this.finish();
            return;
        }

        inflateSettings(R.menu.activity_main_drawer_settings);

        // Must follow inflateSettings so the night-mode menu item and its switch action view
        // exist.
        setupCheckablePrefs();

        // Built only once per instance; onStart connects it.
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        }

        bindPrefs();

        // Header view 0 holds the status selector and the extra-work label. A change in the
        // selector is forwarded as the selected enum name to setOperatorStatus.
        operatorStatusView = navigationView.getHeaderView(0).findViewById(R.id.operator_status);
        operatorStatusView.setReselectEnabled(true);
        operatorStatusView.setOnChangeListener(view -> setOperatorStatus(operatorStatusView.getValue()));
        operatorExtraWorkView = navigationView.getHeaderView(0).findViewById(R.id.operator_extra_work);
        // Observed with this activity as lifecycle owner, so the header follows each new status
        // log while the activity is active.
        mainViewModel.getLastOperatorStatusLog().observe(this, this::setOperatorStatusLog);

        // Runs on every creation, so permissions and the battery exemption are checked again after
        // each recreation.
        checkAndRequestPermissions();
    }

    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.connect();
        // The listener is registered only while started; onStop unregisters the same listener on
        // the same preferences file.
        getApplication().getSharedPreferences("app_preferences", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        // Re-binds the night-mode switch from the stored preference each time the activity becomes
        // visible.
        bindPrefs();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The disconnect pairs with the connect in onStart.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        getApplication().getSharedPreferences("app_preferences", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Ignores a section id equal to currentSection and any selection while no operator is loaded.
     * Otherwise the base class runs first, then a new fragment for the section is set. The
     * dashboard case redirects to the list when the operator has neither a current order nor a
     * current tour.
     */
    @Override
    public void onSectionSelected(int sectionId) {
        if (currentSection != sectionId && currentOperator != null) {
            super.onSectionSelected(sectionId);
            if (sectionId == R.id.section_list) {
                showList();
            } else if (sectionId == R.id.section_tour_list) {
                showTourList();
            } else if (sectionId == R.id.section_dashboard) {
                if (currentOperator.getCurrentOrderId() == null && currentOperator.getCurrentTourId() == null) {
                    this.onSectionSelected(R.id.section_list);
                } else {
                    showDashBoard();
                }
            } else if (sectionId == R.id.section_conversations) {
                showConversations();
            } else if (sectionId == R.id.section_files) {
                showFileList();
            } else if (sectionId == R.id.section_order_archive) {
                showOrderArchive();
            } else if (sectionId == R.id.section_shift_schedule) {
                showShiftSchedule();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The device settings item opens the system notification page for this app on Android 8
        // and later, and the in-app screen before that. It and night mode consume the event;
        // settings and refresh also fall through to the base handler.
        if (id == R.id.action_device_settings) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Open the notification settings related to this app
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            } else {
                NotificationSettingsActivity.show(this);
            }
            return true;
        } else if (id == R.id.action_toggle_night_mode) {
            toggleDayNightMode();
            return true;
        } else if (id == R.id.action_settings) {
            de.belsara.common_libs.activities.SettingsActivity.show(this);
        } else if (id == R.id.refresh) {
            // Starts resource re-initialisation through AppSyncService; the item still reaches the
            // base class below.
            AppSyncService.startActionInitResources(this);
        }

        return super.onNavigationItemSelected(item);
    }

    /**
     * Re-attaches the unread-message observer each time the section menu is rebuilt. Removing this
     * owner's observers first stops repeated rebuilds from stacking callbacks. A null or zero
     * count clears the conversations badge and shows the plain menu icon; a positive count shows
     * the badge value and the new-message icon.
     */
    @Override
    protected void updateSectionList(Menu menu) {
        super.updateSectionList(menu);
        LiveData<Integer> liveData = mainViewModel.getNewMessageCountLiveData();
        liveData.removeObservers(this);
        liveData.observe(this, value -> {
            ActionBar bar = Objects.requireNonNull(getSupportActionBar());
            if(value == null || value == 0) {
                setMenuCounter(R.id.section_conversations, 0);
                bar.setHomeAsUpIndicator(R.drawable.ic_menu_24px);
            } else {
                bar.setHomeAsUpIndicator(R.drawable.ic_menu_new);
                setMenuCounter(R.id.section_conversations, value);
            }
        });
    }

    @Override
    public void tryLogout() {
        // The unsynced checks are database reads, so they run on the disk executor before the main
        // thread logs out or warns. For example, one pending attachment upload makes allSynced
        // false, and the data-loss dialog appears instead of logout.
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            boolean allSynced = cargoApplication.getDatabase().attachmentUploadStatusDao().getNotUploaded().isEmpty()
                    && cargoApplication.getDatabase().fileDataDao().getUnsynced().isEmpty();
            cargoApplication.getAppExecutors().mainThread().execute(() -> {
                if (allSynced) {
                    super.tryLogout();
                } else {
                    showDataLostDlg();
                }
            });
        });
    }

    /**
     * Sends a status chosen in the header. A status equal to the stored one is dropped, except WS.
     * WS waits for an extra-work item to be picked before sending; the cancel button, back press
     * or an outside tap restores the selector to the previous status. Any other new status is sent
     * with extra-work id 0.
     */
    private void setOperatorStatus(String value) {
        if(currentOperator != null) {
            OperatorStatus newOperatorStatus = OperatorStatus.valueOf(value);
            // If the stored status id is not an OperatorStatus name, the old value stays WO, so a
            // new WO is sent here; any other status is sent below. The holder gives the dialog
            // lambdas a fixed reference.
            ValueHolder<OperatorStatus> oldOperatorStatus = new ValueHolder<>(OperatorStatus.WO);
            try {
                oldOperatorStatus.setValue(OperatorStatus.valueOf(currentOperator.getStatusId()));
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                if (newOperatorStatus == OperatorStatus.WO) {
                    SyncService.startActionSetOperatorStatus(this, newOperatorStatus, 0);
                }
            }

            // For example, stored WO with WO picked sends nothing; stored WO with WS picked opens
            // the picker; stored WS with WS picked opens it again.
            if (newOperatorStatus != oldOperatorStatus.getValue() || newOperatorStatus == OperatorStatus.WS) {
                if (newOperatorStatus == OperatorStatus.WS) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                    builder.setTitle(R.string.title_select_extra_work);
                    builder.setItems(OperatorExtraWork.getItems(this.getResources()), (dialog, item) -> {
                        // The tapped position indexes OperatorExtraWork.values(), so getItems must
                        // list its labels in enum declaration order.
                        SyncService.startActionSetOperatorStatus(this, newOperatorStatus, OperatorExtraWork.values()[item].getId());
                        dialog.dismiss();
                    });
                    builder.setNegativeButton(R.string.cancel, (d, w) -> {
                        operatorStatusView.setValue(oldOperatorStatus.getValue().name());
                    });
                    builder.setOnCancelListener(d -> operatorStatusView.setValue(oldOperatorStatus.getValue().name()));

                    // create and show the alert dialog
                    builder.show();

                } else {
                    SyncService.startActionSetOperatorStatus(this, newOperatorStatus, 0);
                }
            }
        }
    }

    /**
     * Mirrors the newest status log into the header; a null log leaves both views unchanged. The
     * extra-work label is shown only when the log's cargo map carries an extraWorkId.
     */
    private void setOperatorStatusLog(OperatorStatusLog lastOperatorStatusLog) {
        if(lastOperatorStatusLog == null) { return; }

        operatorStatusView.setValue(lastOperatorStatusLog.getStatusId());
        HashMap<String, Object> cargo = lastOperatorStatusLog.getCargo();
        if (cargo != null && cargo.containsKey("extraWorkId")) {
            setOperatorExtraWork(OperatorExtraWork.getById((Integer) cargo.get("extraWorkId")));
        } else {
            setOperatorExtraWork(null);
        }
    }

    private void setOperatorExtraWork(OperatorExtraWork operatorExtraWork) {
        // GONE rather than INVISIBLE, so the label takes no header space when there is no extra
        // work.
        operatorExtraWorkView.setVisibility(operatorExtraWork == null ? View.GONE : View.VISIBLE);
        if (operatorExtraWork != null) {
            operatorExtraWorkView.setText(operatorExtraWork.getLabelId());
        }
    }

    /**
     * Shown when tryLogout finds unsynced data. The positive button opens the file list so pending
     * files can be inspected; the negative button logs out through the base class anyway.
     */
    private void showDataLostDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Achtung");
        builder.setMessage("Sie haben nicht übertragene Daten! Ignorieren führt zum Löschen der Dateien!");
        builder.setPositiveButton("Anzeigen", (dialogInterface, i) -> {
            onSectionSelected(R.id.section_files);
        });
        builder.setNegativeButton("Ignorieren", (dialogInterface, i) -> {
            super.tryLogout();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    }


    /**
     * Connects the night-mode drawer item's switch to setNightMode. The cast requires the menu to
     * declare a SwitchMaterial as that item's action view.
     */
    private void setupCheckablePrefs() {
        MenuItem item = navigationView.getMenu().findItem(R.id.action_toggle_night_mode);
        SwitchMaterial switchView = (SwitchMaterial) item.getActionView();
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> setNightMode(isChecked));
    }

    private void bindPrefs() {
        // Sets the switch from the stored NIGHT_MODE_ENABLED preference, which defaults to off.
        bindCheckablePref(R.id.action_toggle_night_mode, "NIGHT_MODE_ENABLED", false);
    }

    /**
     * Starts or stops location tracking
     * @param startLocationUpdates
     */
    @Deprecated
    public void startStopTracking(boolean startLocationUpdates) {
        // When tracking is requested and either location permission is granted, the settings check
        // runs first for normal track mode. The start or stop itself is left to the application,
        // which receives the track mode of the current workflow status, or null when there is no
        // workflow state or status.
        CargoApp cargoApplication = (CargoApp)getApplication();
        if (startLocationUpdates &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            checkTrackingSettings(TrackerService.createLocationRequest((CargoApp)getApplication(), TrackerService.NORMAL_TRACK_MODE));
        }
        OrderWorkflowState orderWorkflowState = mainViewModel.getCurrentOrderWorkflowState().getValue();
        cargoApplication.startStopTracking(startLocationUpdates, orderWorkflowState == null || orderWorkflowState.currentStatus == null?null:orderWorkflowState.currentStatus.getTrackMode());
    }

    /**
     * Asks the settings API whether the device location settings meet the request. Only
     * RESOLUTION_REQUIRED acts: it opens the system dialog for changing settings under
     * PERMISSION_REQUEST_CODE. Unavailable and success are only logged, and other codes fall
     * through the switch.
     */
    private void checkTrackingSettings(LocationRequest locationRequest) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(locationSettingsResult -> {
            final Status status = locationSettingsResult.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    Log.i(TAG, "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    Log.i(TAG, "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        status.startResolutionForResult(
                                MainActivity.this,
                                PERMISSION_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "IntentSender.SendIntentException", e);
                    }
                    break;
                case LocationSettingsStatusCodes.SUCCESS:
                    Log.i(TAG, "LocationSettingsStatusCodes.SUCCESS");
                    break;
            }
        });
    }

    /**
     * Each of these show methods creates a new fragment instance on every call and hands it to
     * setSectionFragment.
     */
    public void showList() {
        setSectionFragment(new OrderListFragment());
    }
    public void showTourList() {
        setSectionFragment(new TourListFragment());
    }

    /**
     * A current tour takes precedence over a current order. With neither set nothing is shown,
     * which onSectionSelected avoids by redirecting to the list first.
     */
    private void showDashBoard() {
        if(currentOperator.getCurrentTourId() != null) {
            setSectionFragment(TourDashboard.newInstance(currentOperator.getCurrentTourId()));
        } else if(currentOperator.getCurrentOrderId() != null){
            setSectionFragment(Dashboard.newInstance(currentOperator.getCurrentOrderId()));
        }
    }

    private void showConversations() {
        setSectionFragment(ConversationListFragment.newInstance());
    }

    private void showFileList() {
        setSectionFragment(FileListFragment.newInstance());
    }

    private void showShiftSchedule() {
        setSectionFragment(new ShiftScheduleFragment());
    }

    private void showOrderArchive() {
        setSectionFragment(OrderArchiveListFragment.newInstance());
    }

    /**
     * Dispatches order-list actions by their string key; a null order is ignored and an unknown
     * key does nothing.
     */
    @Override
    public void onAction(@NonNull String action, Order order) {
        if(order == null) { return; }
        switch (action) {
            case "action_showDetails":
                OrderDetailActivity.showOrder(this, order.getId());
                break;
            case "action_assign_operator":
                // Assignment is allowed only while the order is in CREATED status; any other
                // status gets an error toast.
                if (order.getStatusId().equals("CREATED")) {
                    OrderDispatchActivity2.dispatchOrder(this, order.getId());
                } else {
                    Toast.makeText(this, "Ungültiger Status", Toast.LENGTH_LONG).show();
                }
                break;
            case "action_set_current_order": {
                // An ended order cannot be started. Otherwise, a getDateDiff result of 60 or more
                // minutes from now to the target date asks for confirmation first: a result of 90
                // opens the dialog, while 59 starts the order at once.
                if ("END".equals(order.getStatusId())) {
                    Toast.makeText(this, "Auftrag bereits beendet!", Toast.LENGTH_LONG).show();
                } else if (DateTime.getDateDiff(new Date(), order.getTargetDate(), TimeUnit.MINUTES) >= 60) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Termin liegt über eine Stunde in der Zukunft!");
                    builder.setMessage("Wollen Sie den Auftrag wirklich starten? \n Termin: " + Formatters.format(order.getTargetDate(), "dd.MM HH:mm"));
                    builder.setNegativeButton("Abbruch", (dialogInterface, i) -> dialogInterface.dismiss());
                    builder.setPositiveButton("Starten", (dialogInterface, i) -> startOrder(order.getId()));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    startOrder(order.getId());
                }
                break;
            }
        }
    }

    /**
     * Returns the shared static list itself, so later changes made by updateListActions reach
     * whoever holds it.
     */
    @Override
    public List<OrderListFragment.OrderItemAction> getActions() {
        return actions;
    }

    /**
     * Explains why background location is needed. With requestAgain set, confirming launches a
     * request for background location alone and the other button only logs. Without it, the dialog
     * only informs and its Ok does nothing.
     */
    private void showBackgroundLocationPermissionRationale(boolean requestAgain) {
        ConfirmDialog dialog = ConfirmDialog.create(getString(R.string.permits_title), getString(R.string.permits_content));
        if(requestAgain) {
            dialog.setOkText("Ändern");
            dialog.setOkListener(view -> requestPermissionLauncher.launch(new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }));
            dialog.setNoText("Ignorieren");
            dialog.setNoListener(view -> {
                Log.i(TAG, "NO");
            });
        } else {
            dialog.setOkText("Ok");
            dialog.setOkListener(view -> {});
        }

        dialog.show(getSupportFragmentManager(), "Background Permission Use Rationale");
    }

    private void showBackgroundLocationPermissionRationale() {
        showBackgroundLocationPermissionRationale(false);
    }

    /**
     * Used before Android 11 when fine or coarse location is missing. Both confirming and
     * cancelling launch the same system request, so the explanation delays the request but cannot
     * skip it.
     */
    private void showLocationPermissionRationale(List<String> permissions) {
        ConfirmDialog dialog = ConfirmDialog.create(getString(R.string.permits_title), getString(R.string.permits_content));
        dialog.setOkText("Ok");
        dialog.setOkListener(view -> requestPermissionLauncher.launch(permissions.toArray(new String[0])));
        dialog.setCancelListener(view -> requestPermissionLauncher.launch(permissions.toArray(new String[0])));
        dialog.show(getSupportFragmentManager(), "Background Permission Use Rationale");
    }

    /**
     * Collects every missing runtime permission into one request. On Android 10, background
     * location joins that request. From Android 11 it is considered only once fine and coarse are
     * both granted, because the system there requires background location to be asked for
     * separately. Afterwards it asks for the battery-optimisation exemption when the app is not
     * exempt.
     */
    private void checkAndRequestPermissions() {
        Log.i(TAG, "checkAndRequestPermissions");
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int accessCoarseLocationPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int accessFineLocationPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (accessCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (accessFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // 10.0
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 11
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // separate background permission processing
                if(! listPermissionsNeeded.contains(Manifest.permission.ACCESS_FINE_LOCATION) && ! listPermissionsNeeded.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // fine and coarse already granted
                    int backgroundPermission = ContextCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    // If the system asks for a rationale, the dialog with a re-request button is
                    // shown instead of adding the permission to the list; otherwise background
                    // location joins the system request.
                    if (backgroundPermission != PackageManager.PERMISSION_GRANTED) {
                        if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            // already asked for background permission, but rejected, ask again
                            showBackgroundLocationPermissionRationale(true);
                        } else {
                            listPermissionsNeeded.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        }
                    }
                }
            } else {
                // 10.0
                int backgroundPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (backgroundPermission != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            }
        }

        // Before Android 11, a missing fine or coarse permission shows the explanation first,
        // which then launches the request; otherwise the system dialog opens at once. For example,
        // on Android 10 with only CAMERA missing, the system dialog opens directly.
        if (!listPermissionsNeeded.isEmpty()) {
            boolean locationPermissionsRequested = listPermissionsNeeded.contains(Manifest.permission.ACCESS_COARSE_LOCATION) || listPermissionsNeeded.contains(Manifest.permission.ACCESS_FINE_LOCATION);
            boolean shouldShowLocationRationale = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
            if(locationPermissionsRequested && shouldShowLocationRationale) {
                showLocationPermissionRationale(listPermissionsNeeded);
            } else {
                // send system dialogs
                requestPermissionLauncher.launch(listPermissionsNeeded.toArray(new String[0]));
            }
        }
        // This check does not wait for the permission result, and it runs on each onCreate, so the
        // system prompt returns while the app is still subject to battery optimisation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public List<TourListFragment.TourAction> getTourActions() {
        // Builds a new one-entry list on each call, holding the start action.
        List<TourListFragment.TourAction> tourActions = new ArrayList<>();
        tourActions.add(new TourListFragment.TourAction(TOUR_ACTION_START_TOUR, "Starten"));
        return tourActions;
    }

    @Override
    public void onTourAction(String action, Tour tour) {
        // Any key other than the start action gets an unknown-action toast.
        switch (action) {
            case TOUR_ACTION_START_TOUR:
                this.startTour(tour);
                break;
            default:
                Toast.makeText(this, "Unbekannte Aktion!", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Sets the tour on the backend from the network executor, off the main thread. A
     * BackendException shows its status message and leaves the operator unchanged. On success the
     * operator is saved before the main thread selects the dashboard and broadcasts the
     * order-start event.
     */
    private void startTour(Tour tour) {
        cargoApplication.getAppExecutors().networkIO().execute(() -> {
            try {
                cargoApplication.getBackend().setCurrentTour(tour);
            } catch (Backend.BackendException e) {
                Log.e(TAG, "BackendException", e);
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    Toast.makeText(this, e.getStatusMessage(), Toast.LENGTH_LONG).show();
                });
                return;
            }
            // A current order and a current tour are not both kept: setting the tour clears the
            // order, just as startOrder clears the tour.
            currentOperator.setCurrentTourId(tour.getId());
            currentOperator.setCurrentOrderId(null);
            cargoApplication.getDatabase().operatorUserModel().insert(currentOperator);
            cargoApplication.getAppExecutors().mainThread().execute(() -> {
                this.onSectionSelected(R.id.section_dashboard);
                sendBroadcast(Events.createEventIntent("de.belsara.action.ORDER_START"));
            });
        });
    }

    /**
     * Makes orderId the operator's current order locally and on the server. Messages collected
     * along the way decide the outcome: none means success. On success, the dashboard opens only
     * once the observed operator reports the new current order.
     */
    private void startOrder(Long orderId) {
        // Only one startOrder multithreaded!
        if(setCurrentOrderInProgress) {
            Toast.makeText(this, "Auftrag wird schon gestartet", Toast.LENGTH_LONG).show();
            return;
        }
        // The flag and progress are set on the main thread before the job is queued, so a second
        // tap is rejected by the check above.
        showProgress(true);
        setCurrentOrderInProgress = true;
        cargoApplication.getAppExecutors().networkIO().execute(() -> {
            Backend backend = cargoApplication.getBackend();
            AppDatabase db = cargoApplication.getDatabase();
            // Re-reads the operator from the database by id instead of using currentOperator, so
            // the changes below start from the stored row.
            OperatorUser operator = db.operatorUserModel().find(cargoApplication.getOperatorId());

            // No stored operator: the job stops quietly and only resets the in-progress state.
            if(operator == null) {
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    setCurrentOrderInProgress = false;
                    showProgress(false);
                });
                return;
            }

            Order order = db.orderModel().find(orderId);
            Long oldOrderId = operator.getCurrentOrderId();
            // Holds the latest problem found. Each later setValue overwrites the earlier one, so
            // only the last message is shown.
            ValueHolder<String> message = new ValueHolder<>();
            if(order == null) {
                Log.e(TAG, "no Order!");
                message.setValue("Kein Auftrag!");
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    setCurrentOrderInProgress = false;
                    showProgress(false);
                    Toast.makeText(this, message.getValue(), Toast.LENGTH_LONG).show();
                });
                return;
            }
            // Starting the already-current order does not abort; the steps below still run, and
            // this message later makes the main thread open the dashboard.
            if(Objects.equals(orderId, oldOrderId)) {
                Log.i(TAG, "Same Order: " + orderId);
                message.setValue("Auftrag ist schon aktueller Auftrag!");
            }

            // A previous order that is not ended has its assignment marked PAUSED before the new
            // one is marked NOT_INTERRUPTED. When both ids are equal the second write wins, so the
            // assignment ends up NOT_INTERRUPTED.
            if(oldOrderId != null) {
                Order oldOrder = db.orderModel().find(oldOrderId);
                // not end?
                if(oldOrder != null && ! oldOrder.getStatusId().equals("END")) {
                    Assignment oldAssignment = db.assignmentModel().find(oldOrder.getAssignmentId());
                    oldAssignment.setInterruptedType(InterruptedType.PAUSED.toString());
                    db.assignmentModel().insertOrReplace(oldAssignment);
                }
            }

            if(orderId != null) {
                Assignment orderAssignment = db.assignmentModel().find(order.getAssignmentId());
                orderAssignment.setInterruptedType(InterruptedType.NOT_INTERRUPTED.toString());
                db.assignmentModel().insertOrReplace(orderAssignment);
            }
            // Clears the current tour, matching startTour, which clears the current order.
            operator.setCurrentOrderId(order.getId());
            operator.setCurrentTourId(null);
            db.operatorUserModel().insertOrReplace(operator);
            // Starting an order moves the operator to WO with extra-work id 0 when the stored
            // status is not already WO.
            if(!operator.getStatusId().equals(OperatorStatus.WO.toString())) {
                SyncService.startActionSetOperatorStatus(cargoApplication, OperatorStatus.WO, 0);
            }
            Long oldRescueVehicleId = null;
            Long orderOperatorId = order.getOperatorId();
            // operator differ?
            if(orderOperatorId == null || !orderOperatorId.equals(operator.getId())) {
                oldRescueVehicleId = order.getRescuevehicleId();
                order.setOperatorId(operator.getId());
                db.orderModel().insert(order);
                try {
                    backend.assignOperator(orderId, operator.getId(), oldRescueVehicleId);
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                    message.setValue(String.format("Error assigning Operator: %s", e.getMessage()));
                }
            }

            // send to server
            Response response = null;
            // Builds the API url plus Self/currentOrder/ and the order id, then POSTs an empty
            // text/plain body. requireNonNull makes an API url that HttpUrl.parse rejects fail
            // here with a NullPointerException.
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse(backend.getApiUrl())).newBuilder();
            urlBuilder.addPathSegments("Self/currentOrder/");
            urlBuilder.addPathSegments(String.valueOf(orderId));
            String requestUrl = urlBuilder.build().toString();

            Request.Builder builder = new Request.Builder();
            builder.url(requestUrl);
            MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain");
            builder.post(RequestBody.create(MEDIA_TYPE_PLAIN, ""));

            Request request = builder.build();
            try {
                response = backend.execute(request);
            } catch(IOException ex) {
                Log.e(TAG, String.format("Error sending current Order: %s", ex.getMessage()), ex);
                message.setValue(String.format("Error sending current Order: %s", ex.getMessage()));
            }

            // No response, left null by an IOException, and a non-success HTTP code both record a
            // message. For example, a 500 reply gives a message with 500 and its reason phrase.
            if (response == null) {
                Log.e(TAG, "Keine Antwort vom Server!");
                message.setValue("Keine Antwort vom Server!");
            } else if (!response.isSuccessful()) {
                Log.e(TAG, String.format("Error sending current Order: %d %s", response.code(), response.message()));
                message.setValue(String.format(Locale.getDefault(), "Error sending current Order: %d %s", response.code(), response.message()));
            }
            // Closing releases the response body and its connection; it runs for error codes as
            // well as success.
            if (response != null) {
                response.close();
            }

            cargoApplication.getAppExecutors().mainThread().execute(() -> {
                if(message.isNull()) {
                    // The anonymous observer removes itself once the operator's current order
                    // matches, then opens the dashboard and broadcasts the order-start event.
                    // Other non-null updates are only logged, yet they still clear the in-progress
                    // flag and progress.
                    mainViewModel.getCurrentOperator().observe(this, new Observer<OperatorUser>() {
                        @Override
                        public void onChanged(OperatorUser o) {
                            if(o == null) { return; }
                            if(Objects.equals(o.getCurrentOrderId(), orderId)) {
                                mainViewModel.getCurrentOperator().removeObserver(this);
                                MainActivity.this.onSectionSelected(R.id.section_dashboard);
                                sendBroadcast(new Intent("de.belsara.action.ORDER_START"));
                            } else {
                                Log.i(TAG, "Nicht erwarteter Auftrag: " + orderId + " " + o.getCurrentOrderId());
                            }
                            setCurrentOrderInProgress = false;
                            showProgress(false);
                        }
                    });
                } else {
                    setCurrentOrderInProgress = false;
                    showProgress(false);
                    Toast.makeText(this, message.getValue(), Toast.LENGTH_LONG).show();
                    // Compares against the message set for an already-current order. That is the
                    // only message-bearing case that still opens the dashboard, and only when no
                    // later step replaced the message.
                    if(Objects.equals(message.getValue(), "Auftrag ist schon aktueller Auftrag!")) {
                        this.onSectionSelected(R.id.section_dashboard);
                    }
                }

            });
        });
    }

}
