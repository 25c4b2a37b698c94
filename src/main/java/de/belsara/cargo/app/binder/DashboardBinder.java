/*
 * Shows an order together with its assignment, branch, contractor, contacts, vehicle flags and
 * rescue vehicle on one dashboard screen, and moves the order from one workflow status to the
 * next. initView looks up all views once, setActivity supplies the activity and application, and
 * bind(Order) must run before the other bind overloads because they read currentObject. A status
 * change starts at advanceStatus and goes through a select dialog, a target-location check, form
 * checks, an end-state confirmation and a status-extras check. Only then is an OrderStatusLog
 * built and posted. Database and network work runs on the application's diskIO or networkIO
 * executors, and view updates are handed back to the mainThread executor. When the STATUS_ASYNC
 * preference is set, or the connection fails, logs are stored unsynced and uploaded by a scheduled
 * job.
 */
package de.belsara.cargo.app.binder;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.belsara.cargo.app.CargoApp;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.service.TrackerService;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.activities.EditActivity;
import de.belsara.common_libs.activities.OrderMapActivity;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.binder.RescueVehicleBinder;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.dialogs.ConfirmDialog;
import de.belsara.common_libs.dialogs.OrderStatusExtrasDialog;
import de.belsara.common_libs.dialogs.ServiceItemSelectDialog;
import de.belsara.common_libs.dialogs.StatusSelectDialogFragment;
import de.belsara.common_libs.geo.GeoCoder;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Branch;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.ContactReference;
import de.belsara.common_libs.models.Contractor;
import de.belsara.common_libs.models.FormInfoEntry;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.models.GeoLocation;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.OrderStatusLog;
import de.belsara.common_libs.models.Remark;
import de.belsara.common_libs.models.RescueVehicle;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.Vehicle;
import de.belsara.common_libs.models.VehicleStatus;
import de.belsara.common_libs.models.WorkflowExtra;
import de.belsara.common_libs.models.WorkflowStatus;
import de.belsara.common_libs.models.enums.TargetType;
import de.belsara.common_libs.state.Events;
import de.belsara.common_libs.state.WorkflowManager;
import de.belsara.common_libs.state.graph.WorkflowGraph;
import de.belsara.common_libs.sync.JobSchedulerService;
import de.belsara.common_libs.sync.SyncService;
import de.belsara.common_libs.util.Geo;
import de.belsara.common_libs.util.ObjectUtilities;
import de.belsara.common_libs.util.PortaUtil;
import de.belsara.common_libs.util.ReflectionUtils;
import de.belsara.common_libs.util.StringUtil;
import de.belsara.common_libs.views.ContactView;
import de.belsara.common_libs.views.DataCardView;
import de.belsara.common_libs.views.DataListCard;
import de.belsara.common_libs.views.DateFieldView;
import de.belsara.common_libs.views.DynamicModelFieldView;
import de.belsara.common_libs.views.FieldView;
import de.belsara.common_libs.views.FormListView;
import de.belsara.common_libs.views.LogicalFieldList;
import de.belsara.common_libs.views.ModelView;
import de.belsara.common_libs.views.OrderHeaderView;
import de.belsara.common_libs.views.PerformedServiceItemsListView;
import de.belsara.common_libs.views.StatusView;
import de.belsara.common_libs.views.TargetView;
import de.belsara.common_libs.views.TimeConstraintsView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * View references are fields filled in by initView, and most methods use them without null checks,
 * so initView has to run before any bind call or click. Because it also implements
 * Toolbar.OnMenuItemClickListener, bind(Assignment) can register this binder as the vehicle card's
 * menu listener, and onMenuItemClick then handles the edit action.
 */
public class DashboardBinder extends ModelView.Binder<Order> implements Toolbar.OnMenuItemClickListener {
  private static final String TAG = "DashboardBinder";
  public ContactView contactView;
  public StatusView statusView;
  public TargetView targetsView;
  public LogicalFieldList logicalFieldList;
  public FormListView formListView;
  public PerformedServiceItemsListView performedServiceItemsListView;
  public DataCardView serviceItemsWrapper;
  /**
   * Tapping "next" on the status view runs advanceStatus, which starts the whole status-change
   * chain.
   */
  private final View.OnClickListener statusAdvanceClickListener = view -> advanceStatus();
  /**
   * The method reference resolves to whichever one-argument setBackendStatus overload matches the
   * listener's parameter type. The reset path then posts or queues that log directly and skips the
   * workflow checks.
   */
  private final StatusView.OnResetListener onResetListener = this::setBackendStatus;
  private FormListView.FormEditRequest editRequestListener;
  private FragmentActivity activity;
  /**
   * Kept so that bind(Assignment) starts a new distance check only when no earlier one is still
   * running.
   */
  private CheckDistanceTask checkDistanceTask;
  /**
   * Registered in the constructor, because an activity-result launcher must be registered before
   * the fragment starts. It is launched from the rationale dialog and from the status-send path
   * when neither location permission is held.
   */
  private final ActivityResultLauncher<String[]> locationPermissionLauncher;
  /**
   * Set by bind(Assignment), even to null. advanceStatus and onMenuItemClick check it for null,
   * but most other status methods expect it to be set.
   */
  private Assignment assignment;
  private final RescueVehicleBinder rescueVehicleBinder = new RescueVehicleBinder();
  public DataListCard assignmentResultContainerView;
  private TextView semanticErrorTextView;
  private FieldView assignmentOrderTypeView;
  private FieldView orderTypeView;
  private FieldView contractorOrderNumberView;
  private FieldView contractorCustomerView;
  private FieldView workorderNumberView;
  private DateFieldView targetDateView;
  private FieldView branchView;
  private FieldView infoInternalView;
  private FieldView infoView;
  private FieldView diagnoseView;
  private DynamicModelFieldView<Vehicle> vehicleView;
  public OperatorUser operatorUser;
  /**
   * Becomes true once the user taps "Ignorieren" in warnLocationNotSet and is never reset here.
   * Every later status change on this binder then skips the target-location warning.
   */
  private boolean ignoreTargetNotSet = false;
  private FieldView adacTuerartView;
  private FieldView adacSchwierigkeitView;
  private FieldView adacMaxFPView;
  private FieldView adacNgwKMView;
  private FieldView adacMaLpView;
  private FieldView adacHilfeArtView;
  private FieldView contractorView;
  private TextView tollExemptView;
  private TimeConstraintsView timeConstraintsView;
  private CargoApplication cargoApplication;
  public OrderHeaderView orderHeaderView;
  public View mainLayout;
  private MaterialButton showAppDetailsBtn;
  private LinearLayout noLocationView;
  public ProgressBar loadingIndikator;
  public CardView notSyncedView;
  public Button uploadStatusLogButton;
  public Button switchRescueVehicleBtn;
  /**
   * The permission result is handled in one callback. If both coarse and fine location are
   * granted, the no-location view is hidden. In every other case it is shown, and on API 23 and
   * higher the rationale dialog may also be offered.
   */
  public DashboardBinder(Fragment fragment) {
    locationPermissionLauncher = fragment.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            grantResults -> {
              // Boolean.TRUE.equals treats a missing entry (null) the same as a denial. For
              // example, if the user grants only approximate location, coarse is true and fine is
              // false, so this takes the denied branch.
              if (Boolean.TRUE.equals(grantResults.get(Manifest.permission.ACCESS_COARSE_LOCATION))
                      && Boolean.TRUE.equals(grantResults.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                // Precise location access granted.
                showLocationDisabled(false);
              } else {
                // No location access granted.
                Log.i(TAG, "Keine Rechte gegeben");

                // shouldShowRequestPermissionRationale exists only from API 23 (M), so older
                // devices skip straight to showing the no-location view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                  // When the fragment reports that no rationale should be shown, only a log line
                  // is written. The explanation dialog appears only when a rationale is requested.
                  if (!fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                          && !fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                          ) {
                    // never ask again
                    Log.i(TAG, "Rationale soll NICHT angezeigt werden");
                  } else {
                    Log.i(TAG, "Rationale soll angezeigt werden");
                    showLocationRationale();
                  }
                }

                // Shown on every denial, with or without a rationale. Its button opens the app's
                // system settings page, which is the remaining way to grant the permission after a
                // permanent denial.
                showLocationDisabled(true);
              }
            }
    );
  }
  /**
   * Must be called before any bind or click handler runs, because activity and cargoApplication
   * are used throughout. The cast assumes the application context is a CargoApplication; any other
   * type throws ClassCastException.
   */
  public void setActivity(FragmentActivity activity) {
    this.activity = activity;
    this.cargoApplication = (CargoApplication) activity.getApplicationContext();
  }
  /**
   * The layout must contain every id looked up here. Several of the views are used straight away
   * (targetsView.setTitle, the statusView listeners, serviceItemsWrapper.addAction, formWrapper,
   * showAppDetailsBtn), so a missing id fails at once with a NullPointerException.
   */
  @Override
  public void initView(View parentView) {
    mainLayout = parentView.findViewById(R.id.main_layout);
    loadingIndikator = parentView.findViewById(R.id.loading_indicator);

    notSyncedView = parentView.findViewById(R.id.not_synced_view);
    uploadStatusLogButton = parentView.findViewById(R.id.action_upload_async_status);

    semanticErrorTextView = parentView.findViewById(R.id.attention_semantic_error);

    orderHeaderView = parentView.findViewById(R.id.order_header);

    // This id comes from the shared library's R class, not the app's own R, so the layout has to
    // include that library view.
    workorderNumberView = parentView.findViewById(de.belsara.common_libs.libs.R.id.order_workorderNumber);
    targetDateView = parentView.findViewById(R.id.target_date);

    branchView = parentView.findViewById(R.id.order_branch);
    diagnoseView = parentView.findViewById(R.id.assignment_order_diagnosis);
    infoView = parentView.findViewById(R.id.assignment_order_info);
    adacHilfeArtView = parentView.findViewById(R.id.assignment_adac_hilfeart);
    infoInternalView = parentView.findViewById(R.id.assignment_order_info_internal);

    adacMaLpView = parentView.findViewById(R.id.assignment_order_adac_ma_lp);
    adacTuerartView = parentView.findViewById(R.id.assignment_order_adac_tuer_art);
    adacSchwierigkeitView = parentView.findViewById(R.id.assignment_order_adac_schwierigkeit);
    adacMaxFPView = parentView.findViewById(R.id.assignment_order_adac_maxfp);
    adacNgwKMView = parentView.findViewById(R.id.assignment_order_adac_ngw_km);

    contractorCustomerView = parentView.findViewById(R.id.order_contractorCustomerNumber);
    contractorOrderNumberView = parentView.findViewById(R.id.order_contractorOrderNumber);
    orderTypeView = parentView.findViewById(R.id.orderType_view);
    assignmentOrderTypeView = parentView.findViewById(R.id.assignment_orderType_view);
    tollExemptView = parentView.findViewById(R.id.tollExempt_view);
    contractorView = parentView.findViewById(R.id.contractor_name_view);

    // The rescue-vehicle section is passed to rescueVehicleBinder, which looks up its own child
    // views. Later bind(RescueVehicle) calls are forwarded to it.
    View rv = parentView.findViewById(R.id.view_rescue_vehicle);
    rescueVehicleBinder.initView(rv);

    switchRescueVehicleBtn = parentView.findViewById(R.id.change_rescue_vehicle_btn);

    vehicleView = parentView.findViewById(R.id.vehicle_view);

    contactView = parentView.findViewById(R.id.contacts_view);

    targetsView = parentView.findViewById(R.id.targets_view);
    targetsView.setTitle(R.string.label_targets);

    statusView = parentView.findViewById(R.id.status_view);
    statusView.setOnNextClickListener(statusAdvanceClickListener);
    // Offers the forms of the status view's current workflow status. It does nothing until the
    // status view has resolved a status.
    statusView.addFormsBtn.setOnClickListener(view -> {
      WorkflowStatus cws = statusView.getCurrentWorkflowStatus();
      if (cws == null) return;
      List<FormInfoEntry> forms = cws.getFormInfo();
      showFormDialog(forms);
    });
    statusView.setOnResetListener(onResetListener);

    logicalFieldList = parentView.findViewById(R.id.logical_field_list);

    timeConstraintsView = parentView.findViewById(R.id.time_constraints);

    formListView = parentView.findViewById(R.id.form_list);

    performedServiceItemsListView = parentView.findViewById(R.id.service_items);

    serviceItemsWrapper = parentView.findViewById(R.id.service_items_wrapper);
    // The edit icon on the service-items card opens the service item selection for the current
    // order id.
    serviceItemsWrapper.addAction(R.drawable.ic_mode_edit_24px_white, view -> {
      Log.i(TAG, "edit");
      showServiceItemSelectDialog();
    });

    // Formulare Zeugs

    DataCardView formWrapper = parentView.findViewById(R.id.form_list_wrapper);
    // Reads currentObject when the icon is tapped, not when it is added, so it offers the forms of
    // whatever order was bound last. bind(Order) must have run before the first tap.
    formWrapper
            .addAction(
                    R.drawable.ic_add_24px_white,
                    view -> showFormDialog(currentObject.getFormInfo())
            );

    assignmentResultContainerView = parentView.findViewById(R.id.assignment_result_container);

    noLocationView = parentView.findViewById(R.id.no_location_view);
    showAppDetailsBtn = parentView.findViewById(R.id.show_app_details);
    // Opens the system app-details screen, where the user can grant location after a permanent
    // denial.
    showAppDetailsBtn.setOnClickListener(view -> showAppDetails());
  }
  /**
   * Stores the order first, because bind(Assignment), bind(Contractor) and the status flow all
   * read currentObject. It then fills the order-level fields, the form list and the header. The
   * branch field gets model.getBranch() here, and bind(Branch) may overwrite it later.
   */
  @Override
  public void bind(Order model) {
    this.currentObject = model;
    statusView.setCurrentStatus(model.getStatusId());

    setValue(workorderNumberView, model.getWorkorderNumber());
    setValue(targetDateView, model.getTargetDate());
    setValue(branchView, model.getBranch());
    setValue(contractorCustomerView, model.getContractorCustomerNumber());
    setValue(contractorOrderNumberView, model.getContractorOrderNumber());
    setValue(orderTypeView, model.getOrderType());

    formListView.setFormInfoEntryList(model.getFormInfo());

    orderHeaderView.setTargetDate(model.getTargetDate());
    orderHeaderView.setWorkorderNumber(model.getWorkorderNumber());
  }
  /**
   * A null branch, or a branch with a null or empty name, leaves the value set by bind(Order)
   * unchanged. Otherwise the name and short name are joined with no space, for example "Main" and
   * "M" become "Main(M)".
   */
  public void bind(Branch branch) {
    if (branch == null)
      return;
    if (branch.getName() != null && !branch.getName().isEmpty()) {
      setValue(branchView, branch.getName() + "(" + branch.getShortName() + ")");
    }
  }
  /**
   * The field is assigned before the null check, so a null assignment also clears the previous one
   * for later guards. This method relies on activity, cargoApplication and currentObject being
   * set. The service point and contacts are loaded on diskIO and applied on the main thread, so
   * they appear after this method returns.
   */
  public void bind(Assignment assignment) {
    this.assignment = assignment;
    if (assignment == null) {
      Toast.makeText(activity, "Ungültige Einsatzdaten", Toast.LENGTH_LONG).show();
      return;
    }
    setValue(assignmentOrderTypeView, assignment.getOrderType());
    orderHeaderView.setVehicle(assignment.getVehicle());
    timeConstraintsView.setTimeConstraints(assignment.getTimeConstraints());
    // The metadata value is cast to Boolean, so a value of another type throws ClassCastException.
    // A missing key or a null value leaves the badge hidden (GONE).
    Boolean tollExemptBool = false;
    if (assignment.getMetadata() != null && assignment.getMetadata().containsKey("tollExempt"))
      tollExemptBool = ((Boolean) assignment.getMetadata().get("tollExempt"));
    tollExemptView.setVisibility(tollExemptBool != null && tollExemptBool ? View.VISIBLE : View.GONE);

    // The service point is read from the database on diskIO and handed to the header on the main
    // thread. If there is no SERVICE_POINT target or it has no location id, the header receives
    // null.
    cargoApplication
            .getAppExecutors()
            .diskIO()
            .execute(() -> {
      Target target = assignment.getTarget("SERVICE_POINT");
      Location servicePoint = null;
      if (target != null && target.getLocationId() != null) {
        servicePoint = cargoApplication.getDatabase().locationModel().find(target.getLocationId());
      }
      Location finalServicePoint = servicePoint;
      cargoApplication.getAppExecutors().mainThread().execute(() -> orderHeaderView.setServicePoint(finalServicePoint));
    });
    // An AsyncTask instance can be executed only once, so a new one is created whenever there is
    // none or the previous one has FINISHED. While one is running, this bind logs an error and
    // leaves the semantic-error text as it was.
    if (checkDistanceTask == null || checkDistanceTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
      // The anonymous subclass writes the result to the semantic-error view. A successful distance
      // check has a null errorString, and TextView.setText(null) shows empty text, so an earlier
      // error disappears.
      checkDistanceTask = new CheckDistanceTask((CargoApplication) activity.getApplicationContext(), currentObject) {
        @Override
        protected void onPostExecute(CheckDistanceResult checkDistanceResult) {
          super.onPostExecute(checkDistanceResult);
          if (checkDistanceResult != null) {
            semanticErrorTextView.setText(checkDistanceResult.errorString);
            Log.i(TAG, "distance: " + checkDistanceResult.distance);
          }
        }
      };
      // getTargets must not return null here. The list is copied into an array because
      // AsyncTask.execute takes varargs.
      List<Target> targetList = assignment.getTargets();
      checkDistanceTask.execute(targetList.toArray(new Target[0]));
    } else {
      Log.e(TAG, "CheckDistanceTask running!");
    }
    // Each remark is looked up by its key. A missing remark gives null, which the code below turns
    // into an empty field or a null header value.
    Remark diagnosisRemark = assignment.getRemark("ORDER_DIAGNOSIS");
    Remark infoRemark = assignment.getRemark("ORDER_INFO");
    Remark infoInternalRemark = assignment.getRemark("ORDER_INFO_INTERNAL");
    Remark malpRemark = assignment.getRemark("ADAC_MA_LP");
    Remark hilfeartRemark = assignment.getRemark("ADAC_HILFEART");
    Remark tuerartRemark = assignment.getRemark("ADAC_TUER_ART");
    Remark schwierigkeitRemark = assignment.getRemark("ADAC_SCHWIERIGKEITSGRAD");
    Remark maxfpRemark = assignment.getRemark("ADAC_MAXFP");
    Remark ngwKmRemark = assignment.getRemark("ADAC_NGW_KM");
    // assignment.getVehicle() must not be null here. When the vehicle has no VehicleStatus, the
    // flags are taken from the assignment's logical remarks instead.
    bind(assignment.getVehicle().getVehicleStatus(), assignment);
    setValue(diagnoseView, diagnosisRemark != null ? diagnosisRemark.getText() : "");
    if (diagnosisRemark != null) {
      orderHeaderView.setDiagnosis(diagnosisRemark.getText());
    } else {
      orderHeaderView.setDiagnosis(null);
    }
    setValue(infoView, infoRemark != null ? infoRemark.getText() : "");
    if (infoRemark != null) {
      orderHeaderView.setInfo(infoRemark.getText());
    } else {
      orderHeaderView.setInfo(null);
    }

    // Two of the remark texts are converted through PortaUtil helpers before display. The others
    // are shown as stored.
    setValue(adacTuerartView, tuerartRemark != null ? PortaUtil.getTuerArt(tuerartRemark.getText()) : "");
    setValue(adacSchwierigkeitView, schwierigkeitRemark != null ? PortaUtil.getSchwierigkeitsgrad(schwierigkeitRemark.getText()) : "");
    setValue(adacMaxFPView, maxfpRemark != null ? maxfpRemark.getText() : "");
    setValue(adacNgwKMView, ngwKmRemark != null ? ngwKmRemark.getText() : "");
    setValue(infoInternalView, infoInternalRemark != null ? infoInternalRemark.getText() : "");

    // If the helper returns extra text for the remark, it is appended in brackets; for example,
    // text "12" and helper result "X" display as "12 (X)". A null from the helper shows the raw
    // text only.
    if (malpRemark != null) {
      String malp = PortaUtil.getMaLpInfos(malpRemark.getText());
      if (malp != null)
      setValue(adacMaLpView, malpRemark.getText() +  " (" + malp + ")");
      else
      setValue(adacMaLpView, malpRemark.getText());
    } else {
      setValue(adacMaLpView, "");
    }
    setValue(adacHilfeArtView, hilfeartRemark != null ? hilfeartRemark.getText() : "");

    setValue(vehicleView, assignment.getVehicle());
    // Makes this binder handle the vehicle card's menu, so the edit action reaches
    // onMenuItemClick.
    vehicleView.setActionMenuListener(this);

    targetsView.setTargets(assignment.getTargets(), currentObject.getId());
    // Contacts are gathered per type on diskIO. The order's client is entered as DRIVER first, and
    // the assignment's references are put afterwards, so a DRIVER reference replaces it. A contact
    // not found in the database is stored as a null value.
    cargoApplication.getAppExecutors().diskIO().execute(() -> {
      List<ContactReference> contactReferences = assignment.getContactReferences();
      Map<ContactReference.ContactType, Contact> contactsByType = new EnumMap<>(ContactReference.ContactType.class);
      if (currentObject.getClientId() != null) {
        contactsByType.put(ContactReference.ContactType.DRIVER, cargoApplication.getDatabase().contactModel().find(currentObject.getClientId()));

      }
      for (ContactReference reference : contactReferences) {
        contactsByType.put(reference.type, cargoApplication.getDatabase().contactModel().find(reference.contactId));
      }
      cargoApplication
              .getAppExecutors()
              .mainThread()
              .execute(() -> {
        // Clearing first removes contacts left over from a previous bind before the new set is
        // applied. The type preselected in the view is the one chosen by getBestContactType.
        contactView.clearContacts();
        for (Map.Entry<ContactReference.ContactType, Contact> c : contactsByType.entrySet()) {
          contactView.setContact(c.getKey(), c.getValue());
        }
        ContactReference.ContactType bestFit = getBestContactType(contactsByType);
        contactView.selectContactType(bestFit);
      });
    });
    assignmentResultContainerView.setModel(assignment.getResultContainer());
  }
  /**
   * The contractor name is shown only when a contractor is given. The header is updated in every
   * case, also with null, and takes the order number from currentObject, so bind(Order) must have
   * run first.
   */
  public void bind(Contractor contractor) {
    if (contractor != null) {
      if ("AP".equals(contractor.getType())) {
        setValue(contractorView, contractor.getName());
      } else {
        setValue(contractorView, contractor.getName());
      }
    }
    orderHeaderView.setContractor(contractor, currentObject.getContractorOrderNumber());
  }
  public void bind(RescueVehicle model) {
    rescueVehicleBinder.bind(model);
  }
  public void bind(Contact contact) {
    contactView.setContact(ContactReference.ContactType.DRIVER, contact);
  }
  /**
   * With a null type, the tab currently shown in the targets view is used; TargetType.valueOf
   * throws if that name is not an enum constant. An existing target opens the map editor on its
   * stored location and its own type. Otherwise the editor opens with no location id for the
   * requested type. Without an assignment nothing happens.
   */
  public void editTarget(TargetType targetType) {
    if (targetType == null) {
      targetType = TargetType.valueOf(targetsView.currentTargetType);
    }
    if (assignment != null) {
      Target target = assignment.getTarget(targetType.name());
      if (target != null) {
        OrderMapActivity.editLocation(
                activity,
                target.getLocationId(),
                assignment.getId(),
                TargetType.valueOf(target.getType()),
                currentObject.getId()
        );
      } else {
        // Es wurde noch kein Punkt gespeichert
        OrderMapActivity.editLocation(
                activity, null,
                assignment.getId(),
                targetType,
                currentObject.getId()
        );
      }
    }
  }
  private void showLocationDisabled(boolean show) {
    noLocationView.setVisibility(show ? View.VISIBLE : View.GONE);
  }
  /**
   * Opens the system settings page for this app's package, identified by a "package:" URI.
   */
  private void showAppDetails() {
    Intent intent = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.getPackageName(), null)
    );
    activity.startActivity(intent);
  }
  /**
   * "Ändern" launches the permission request again for fine and coarse location, and its result
   * comes back to the constructor's callback. "Ignorieren" only logs.
   */
  private void showLocationRationale() {
    ConfirmDialog dialog = ConfirmDialog.create(
            activity.getString(R.string.permits_title),
            activity.getString(R.string.permits_content)
    );
    dialog.setOkText("Ändern");
    dialog.setOkListener((d) -> {
      locationPermissionLauncher.launch(new String[] {
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION
      });
    });
    dialog.setNoText("Ignorieren");
    dialog.setNoListener(d -> Log.i(TAG, "NO"));
    dialog.show(activity.getSupportFragmentManager(), "Background Permission Use Rationale");
  }
  /**
   * The dashboard is read-only, so nothing from the views is written back into the order.
   */
  @Override
  public void read(Order model) {
    // nicht bearbeitbar
  }
  /**
   * Has to be set before the user picks an entry in showFormDialog, which calls the listener
   * without a null check.
   */
  public void setEditRequestListener(FormListView.FormEditRequest editRequestListener) {
    this.editRequestListener = editRequestListener;
  }
  /**
   * Each contact scores one point each for phone number, last name and forename, so 0 to 3. The
   * strict comparison keeps the first type met on a tie, in ContactType order (EnumMap), so DRIVER
   * wins a tie. With no contact scoring above 0 the result is DRIVER.
   */
  private ContactReference.ContactType getBestContactType(Map<ContactReference.ContactType, Contact> contactMap) {
    ContactReference.ContactType resultType = ContactReference.ContactType.DRIVER;
    int resultScore = 0;
    for (Map.Entry<ContactReference.ContactType, Contact> entry : contactMap.entrySet()) {
      int score = 0;
      Contact value = entry.getValue();
      if (value != null) {
        if (StringUtil.isNotBlank(value.getPhoneNumber())) {
          score += 1;
        }
        if (StringUtil.isNotBlank(value.getLastName()))
          score += 1;
        if (StringUtil.isNotBlank(value.getForeName())) {
          score += 1;
        }
      }

      // For example, if DRIVER scores 1 and the next type has a phone number and both names,
      // scoring 3, the result is that second type, and resultScore becomes 3.
      if (score > resultScore) {
        resultScore = score;
        resultType = entry.getKey();
      }

    }
    return resultType;
  }
  /**
   * Adds the same seven flags in both branches, each with its own key, icon and label, and the
   * same final false argument. The values come from the vehicle's status when it exists, and
   * otherwise from the assignment's logical remarks under identical keys. The list is refreshed
   * once, after all seven entries.
   */
  private void bind(VehicleStatus vehicleStatus, Assignment assignment) {
    if (vehicleStatus != null) {
      logicalFieldList.addRemark("NEEDS_CRANE",
              R.drawable.ic_crane_hook_white_36px,
              R.string.crane_needed,
              vehicleStatus.needsCrane,
              false
      );
      logicalFieldList.addRemark("KEY_AVAILABLE",
              R.drawable.ic_baseline_vpn_key_white_36px,
              R.string.key_present,
              vehicleStatus.keyAvailable,
              false
      );
      logicalFieldList.addRemark("BURNT",
              R.drawable.ic_local_fire_department_24px,
              R.string.vehicle_status_is_burnt,
              vehicleStatus.isBurntVehicle,
              false
      );
      logicalFieldList.addRemark("LOADED",
              R.drawable.ic_luggage_24px,
              R.string.vehicle_status_is_loaded,
              vehicleStatus.isLoadedVehicle,
              false
      );
      logicalFieldList.addRemark("MOVING",
              R.drawable.ic_trending_flat_24px,
              R.string.vehicle_status_is_moving,
              vehicleStatus.isMovingVehicle,
              false
      );
      logicalFieldList.addRemark("TRAILER_ATTACHED",
              R.drawable.ic_rv_hookup_24px,
              R.string.vehicle_status_has_trailer_attached,
              vehicleStatus.isTrailerAttached,
              false
      );
      logicalFieldList.addRemark("LOCATION_CLEANING_NEEDED",
              R.drawable.ic_cleaning_services_24px,
              R.string.vehicle_status_location_cleaning_needed,
              vehicleStatus.locationCleaningNeeded,
              false
      );
    } else {
      logicalFieldList.addRemark("NEEDS_CRANE",
              R.drawable.ic_crane_hook_white_36px,
              R.string.crane_needed,
              assignment.getLogicalRemark("NEEDS_CRANE"),
              false
      );
      logicalFieldList.addRemark("KEY_AVAILABLE",
              R.drawable.ic_baseline_vpn_key_white_36px,
              R.string.key_present,
              assignment.getLogicalRemark("KEY_AVAILABLE"),
              false
      );
      logicalFieldList.addRemark("BURNT",
              R.drawable.ic_local_fire_department_24px,
              R.string.vehicle_status_is_burnt,
              assignment.getLogicalRemark("BURNT"),
              false
      );
      logicalFieldList.addRemark("LOADED",
              R.drawable.ic_luggage_24px,
              R.string.vehicle_status_is_loaded,
              assignment.getLogicalRemark("LOADED"),
              false
      );
      logicalFieldList.addRemark("MOVING",
              R.drawable.ic_trending_flat_24px,
              R.string.vehicle_status_is_moving,
              assignment.getLogicalRemark("MOVING"),
              false
      );
      logicalFieldList.addRemark("TRAILER_ATTACHED",
              R.drawable.ic_rv_hookup_24px,
              R.string.vehicle_status_has_trailer_attached,
              assignment.getLogicalRemark("TRAILER_ATTACHED"),
              false
      );
      logicalFieldList.addRemark("LOCATION_CLEANING_NEEDED",
              R.drawable.ic_cleaning_services_24px,
              R.string.vehicle_status_location_cleaning_needed,
              assignment.getLogicalRemark("LOCATION_CLEANING_NEEDED"),
              false
            );
    }
    // A single refresh after all seven additions, rather than one refresh per flag.
    logicalFieldList.notifyDataSetChanged();
  }
  public void setOperatorUser(OperatorUser operatorUser) {
    this.operatorUser = operatorUser;
  }
  /**
   * A fresh task is created on every call, because an AsyncTask instance cannot be executed twice.
   * The task holds the binder only through a weak reference.
   */
  private void setBackendStatusAsync(OrderStatusLog statusLog) {
    SetOrderStatusTask task = new SetOrderStatusTask(this);
    task.execute(statusLog);
  }
  /**
   * The reset path. A null log is replaced by a CREATED entry for the current user and order,
   * which requires operatorUser to be set. The log's id and its position's id are cleared before
   * it is queued or serialized. Unlike the workflow path, this path runs no form, extras or target
   * checks.
   */
  private void setBackendStatus(OrderStatusLog statusLog) {
    if (statusLog == null) {
      statusLog = new OrderStatusLog();
      statusLog.setStatusId("CREATED");
      statusLog.setTimestamp(new Date());
      statusLog.setUserId(operatorUser.getUser().getId());
      statusLog.setOrderId(currentObject.getId());
    }
    statusLog.setId(null);
    if (statusLog.getPosition() != null) {
      statusLog.getPosition().setId(null);
    }
    // In async mode the log is only stored and queued through SetOrderStatusTask; no request is
    // made here.
    if (isAsync()) {
      setBackendStatusAsync(statusLog);
      return;
    }

    Backend backend = cargoApplication.getBackend();

    ObjectMapper mapper = Backend.getObjectMapper();

    Request.Builder requestBuilder = backend.getStatusForOrderRequest(currentObject.getId());

    String json = null;
    try {
      json = mapper.writeValueAsString(statusLog);
    } catch (JsonProcessingException e) {
      Log.e(TAG, "JsonProcessingException", e);
    }
    // If the log cannot be serialized, nothing is sent and the loading indicator has not been
    // shown yet, so the screen stays unchanged.
    if (json == null) {
      return;
    }
    requestBuilder.post(RequestBody.create(SyncService.JSON, json));
    Request request = requestBuilder.build();
    statusView.showNextLoading(true);

    final OrderStatusLog logParam = statusLog;
    // enqueue runs the callbacks on an OkHttp background thread, so UI work inside them is posted
    // through statusView.
    backend.enqueue(request, new Callback() {
      // A connection failure switches the app to async mode for good, through setAsync, and queues
      // this log for the upload job.
      public void onFailure(Call call, IOException e) {
        Log.e(TAG, String.format("Error sending OrderStatusLog: %s", e.getMessage()), e);
        // Auftrag auf Synchronisierung umstellen...
        Runnable r = ()-> {
          if (activity != null) {
            Toast.makeText(activity, "Konnte Verbindung zum Server nicht aufbauen...", Toast.LENGTH_LONG).show();
          }
          statusView.showNextLoading(false);
          setAsync();
          setBackendStatusAsync(logParam);
        };
        statusView.post(r);
      }
      public void onResponse(Call call, Response response) {
        // An HTTP error queues this one log, but does not set async mode, so the next status is
        // sent directly again.
        if (!response.isSuccessful()) {
          Log.e(TAG, String.format("Error sending OrderStatusLog: %d %s", response.code(), response.message()));
          // Auftrag auf Synchronisierung umstellen...
          setBackendStatusAsync(logParam);
        } else {
          // Only a successful response updates the order's status id, saves the order and the log,
          // and adjusts tracking for the new status.
          currentObject.setStatusId(logParam.getStatusId());
          cargoApplication.getDatabase().orderModel().insert(currentObject);
          cargoApplication.getDatabase().orderModel().insertOrReplace(logParam);
          updateTrackMode(logParam);
        }
        response.close();
        statusView.post(() -> statusView.showNextLoading(false));
        // Runs after any HTTP response, whether it succeeded or not. The status id must exist in
        // the assignment's workflow. When it has no successors, ORDER_END is broadcast.
        WorkflowGraph graph = WorkflowManager.getInstance().getWorkflow(activity, assignment.getType());
        WorkflowStatus currentStatus = WorkflowManager.getInstance().getWorkflowStatus(graph, logParam.getStatusId());
        List<WorkflowStatus> nextStatuses = graph.getNextStatusForStatus(currentStatus.getStatusId());
        if (nextStatuses.isEmpty()) {
          activity.sendBroadcast(Events.createEventIntent("de.belsara.action.ORDER_END"));
        }
      }
    });
  }
  /**
   * Returns a new list of the form entries whose form name matches exactly; it is empty when there
   * are none. Each entry's getFormName() must be non-null.
   */
  private List<FreeFormEntry> getFreeFormEntries(String forFormName) {
    List<FreeFormEntry> result = new ArrayList<>();
    for (FreeFormEntry entry : formListView.getFormEntryList()) {
      if (entry.getFormName().equals(forFormName)) {
        result.add(entry);
      }
    }
    return result;
  }
  /**
   * The positive button looks up the status by id on diskIO, then continues the four-argument
   * setBackendStatus on the main thread with statusConfirmed set to true. That keeps the same
   * question from being asked again. The negative button only dismisses, so no status is sent.
   */
  private void confirmVehicleStored(Boolean stillRequestExtras, String statusId) {
    // Abfrage, ob das Fahrzeug wirklich eingelagert wurde
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
    builder.setTitle(R.string.confirm_status);
    builder.setMessage(R.string.confirm_status_vehicle_stored_message);
    builder.setPositiveButton(R.string.send_status, (diag, which) -> {
      cargoApplication.getAppExecutors().diskIO().execute(() -> {
        WorkflowStatus targetStatus = WorkflowManager.getInstance().getWorkflowStatus(activity, assignment.getType(), statusId);
        cargoApplication.getAppExecutors().mainThread().execute(() -> setBackendStatus(targetStatus, true, stillRequestExtras, null));
      });
    });
    builder.setNegativeButton(R.string.cancel, (diag, which) -> diag.dismiss());
    builder.show();
  }
  /**
   * The target type checked is the status's next target type, or the targets view's current tab
   * when the status names none. The database check runs on diskIO. If the location is valid, or
   * the user has already chosen to ignore the warning, the status continues with statusConfirmed
   * false; otherwise the warning dialog opens.
   */
  private void setBackendStatus(WorkflowStatus targetStatus) {
    // Prüfung des Zielortes

    cargoApplication
            .getAppExecutors()
            .diskIO()
            .execute(() -> {
      String nextTargetType = targetStatus.getNextTargetType();
      TargetType targetType = TargetType.valueOf(nextTargetType != null ? nextTargetType: targetsView.currentTargetType);
      boolean targetExists = checkTargetValid(targetType);

      cargoApplication
              .getAppExecutors()
              .mainThread()
              .execute(() -> {
        if (targetExists || ignoreTargetNotSet) {
          setBackendStatus(targetStatus, false);
        } else {
          warnLocationNotSet(targetStatus, targetType);
        }
      });
    });
  }
  /**
   * Reads the database, so callers run it on diskIO. The result is false when the assignment has
   * no target of that type; otherwise it is whatever Geo.isValidLocation returns for the stored
   * location.
   */
  private boolean checkTargetValid(TargetType targetType) {
    if (targetType == null) {
      targetType = TargetType.valueOf(targetsView.currentTargetType);
    }
    Target target = assignment.getTarget(targetType.name());
    if (target == null) {
      return false;
    }
    Location loc = cargoApplication.getDatabase().locationModel().find(target.getLocationId());
    return Geo.isValidLocation(loc);
  }
  /**
   * Maps each handled target type to a label for the dialog; any other type leaves the label
   * empty. "Ignorieren" sets ignoreTargetNotSet and sends the status. "Bearbeiten" opens the map
   * editor and does not send anything, so the user has to advance again after editing.
   */
  private void warnLocationNotSet(WorkflowStatus targetStatus, TargetType targetType) {
    String targetForValidation = "";
    switch (targetType) {
      case SERVICE_POINT:
        targetForValidation = "Einsatzort";
        break;
      case LOADING_POINT:
        targetForValidation = "Ladeort";
        break;
      case DELIVERY_POINT:
        targetForValidation = "Abladeort";
        break;
      case PROPOSED_DELIVERY_POINT:
        targetForValidation = "Vorgeschlagener Abladeort";
        break;
      case STORE_POINT:
        targetForValidation = "Einlagerort";
        break;
    }
    StringBuilder content = new StringBuilder();
    content.append("Der ").append(targetForValidation).append(" ist nicht gültig! Wollen Sie in bearbeiten?");
    ConfirmDialog dialog = ConfirmDialog.create(targetForValidation + " nicht gültig!", content.toString());
    dialog.setNoText("Ignorieren");
    dialog.setNoListener((d) -> {
      Log.i(TAG, "NO");
      ignoreTargetNotSet = true;
      setBackendStatus(targetStatus, false);
    });
    dialog.setOkText("Bearbeiten");
    dialog.setOkListener((d) -> {
      Log.i(TAG, "OK");
      editTarget(targetType);
    });
    dialog.setCancelListener(d -> Log.i(TAG, "CANCEL"));
    dialog.show(activity.getSupportFragmentManager(), "Target_Confirm_Dlg");
  }
  /**
   * With no forms, the dialog shows only a message. Otherwise each mandatory form gets a
   * "(Pflicht)" suffix; for example, an optional "A" and a mandatory "B" are listed as "A" and
   * "B(Pflicht)". Picking an entry passes the form name and null to editRequestListener.
   */
  public void showFormDialog(List<FormInfoEntry> forms) {
    AlertDialog.Builder builder = new AlertDialog.Builder(statusView.getContext());
    builder.setTitle("Bitte Formular wählen");
    if (forms == null || forms.size() == 0) {
      builder.setMessage("Keine Formulare zum Auftrag hinterlegt!");
    } else {
      String[] formNames = new String[forms.size()];
      int i = 0;
      for (FormInfoEntry form : forms) {
        formNames[i++] = form.getForm() + (form.getOptional()?"":"(Pflicht)");
      }
      builder.setItems(formNames, (dialog, which) -> {
        FormInfoEntry selectedForm = forms.get(which);
        editRequestListener.onRequestEdit(selectedForm.getForm(), null);
      });
    }
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  /**
   * Checks the forms of the status view's current status, that is the one being left, not
   * toBeSent. A form counts as missing when it has no entries or any entry is not PERSISTED.
   * Missing mandatory forms give a toast and false. Missing optional forms open a dialog whose
   * "ignore" re-enters setBackendStatus with stillRequestExtras true, and false is returned
   * meanwhile.
   */
  private Boolean formsForStatusValid(WorkflowStatus toBeSent, boolean statusConfirmed, HashMap<String, Object> extras) {
    List<FormInfoEntry> missingForms = new ArrayList<>();
    List<FormInfoEntry> missingOptionalForms = new ArrayList<>();

    // The status view must already have a current workflow status here; a null would fail on
    // getFormInfo.
    WorkflowStatus workflowStatus = statusView.getCurrentWorkflowStatus();
    List<FormInfoEntry> formInfoEntries = workflowStatus.getFormInfo();
    if (formInfoEntries != null) {
      for (FormInfoEntry forminfoEntry : formInfoEntries) {
        List<FreeFormEntry> entries = getFreeFormEntries(forminfoEntry.getForm());
        if (!forminfoEntry.getOptional()) {
          if (entries.isEmpty()) {
            missingForms.add(forminfoEntry);
          }
          for (FreeFormEntry e : entries) {
            // For example, a mandatory form with two entries, one PERSISTED and one not, counts as
            // missing. So do entries that are only saved locally.
            if (!e.getFormState().equals("PERSISTED")) {
              missingForms.add(forminfoEntry);
            }
          }
        } else {
          if (entries.isEmpty()) {
            missingOptionalForms.add(forminfoEntry);
          }
          for (FreeFormEntry e : entries) {
            if (!e.getFormState().equals("PERSISTED")) {
              missingOptionalForms.add(forminfoEntry);
            }
          }
        }
      }
    }
    if (!missingForms.isEmpty()) {
      Toast.makeText(statusView.getContext(), "Formulare nicht vollständig/hochgeladen! Mit + Formular hinzufügen oder Formulare hochladen", Toast.LENGTH_LONG).show();
    } else {
      if (!missingOptionalForms.isEmpty()) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Folgende Optionale Formulare wurden noch nicht ausgefüllt");
        StringBuilder sb = new StringBuilder();
        for (FormInfoEntry f : missingOptionalForms) {
          sb.append(f.getForm()).append("\n");
        }
        builder.setMessage(sb.toString());
        builder.setPositiveButton(R.string.ignore, (dialog, which) -> {
            setBackendStatus(toBeSent, statusConfirmed, true, extras)
        ;});
        builder.setNegativeButton(R.string.cancel,(dialog, which) -> {});
        builder.show();
      } else {
        return true;
      }
    }
    return false;
  }
  /**
   * Applies the same missing-form rules as formsForStatusValid, but over the order's whole form
   * list shown in formListView. The setBackendStatus method calls it only for statuses listed in
   * FORM_STATUSES. Its ignore button looks the status up again by id on diskIO and re-enters with
   * stillRequestExtras true and no extras.
   */
  private Boolean formsValid(String statusId, boolean statusConfirmed) {
    List<FormInfoEntry> missingForms = new ArrayList<>();
    List<FormInfoEntry> missingOptionalForms = new ArrayList<>();

    List<FormInfoEntry> formInfoEntries = formListView.getFormInfoEntryList();
    if (formInfoEntries != null) {
      for (FormInfoEntry forminfoEntry : formInfoEntries) {
        List<FreeFormEntry> entries = getFreeFormEntries(forminfoEntry.getForm());
        if (!forminfoEntry.getOptional()) {
          if (entries.isEmpty()) {
            missingForms.add(forminfoEntry);
          }
          for (FreeFormEntry e : entries) {
            if (!e.getFormState().equals("PERSISTED")) {
              missingForms.add(forminfoEntry);
            }
          }
        } else {
          if (entries.isEmpty()) {
            missingOptionalForms.add(forminfoEntry);
          }
          for (FreeFormEntry e : entries) {
            if (!e.getFormState().equals("PERSISTED")) {
              missingOptionalForms.add(forminfoEntry);
            }
          }
        }
      }
    }
    if (!missingForms.isEmpty()) {
      Toast.makeText(statusView.getContext(), "Formulare nicht vollständig/hochgeladen! Mit + Formular hinzufügen oder Formulare hochladen", Toast.LENGTH_LONG).show();
    } else {
      if (!missingOptionalForms.isEmpty()) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Folgende Optionale Formulare wurden noch nicht ausgefüllt");
        StringBuilder sb = new StringBuilder();
        for (FormInfoEntry f : missingOptionalForms) {
          sb.append(f.getForm()).append("\n");
        }
        builder.setMessage(sb.toString());
        builder.setPositiveButton(R.string.ignore, (dialog, which) -> {
          cargoApplication
                  .getAppExecutors()
                  .diskIO()
                  .execute(() -> {
            WorkflowStatus targetStatus = WorkflowManager.getInstance().getWorkflowStatus(activity, assignment.getType(), statusId);
            cargoApplication.getAppExecutors().mainThread().execute(() -> {
              setBackendStatus(targetStatus, statusConfirmed, true, null);
            });
          });
        });
        builder.setNegativeButton(R.string.cancel,(dialog, which) -> {});
        builder.show();
      } else {
        return true;
      }
    }
    return false;
  }
  /**
   * Called on diskIO, because it makes blocking backend and database calls. When the store target
   * is missing or its location is invalid, the device's current location is registered with the
   * backend, saved locally, and linked as the STORE_POINT target. A null current location or a
   * BackendException leaves everything as it was.
   */
  private void checkStoreLocation() {
    Target storeTarget = assignment.getTarget(TargetType.STORE_POINT.name());
    Location storeLocation;
    if (storeTarget == null) {
      storeTarget = new Target();
      storeTarget.setType(TargetType.STORE_POINT.name());
      storeLocation = new Location();
    } else {
      storeLocation = cargoApplication.getDatabase().locationModel().find(storeTarget.getLocationId());
    }
    if (!Geo.isValidLocation(storeLocation)) {
      // Aktuelle Location bestimmen...
      GeoCoder coder = new GeoCoder();
      Location currentLocation = coder.getCurrentLocation(activity);
      if (currentLocation != null) {
        try {
          currentLocation = cargoApplication.getBackend().addLocation(getCurrentObject().getId(), currentLocation);

          cargoApplication.getDatabase().locationModel().insertOrReplace(currentLocation);
          // A newly created store target is added to the assignment's list only when contains does
          // not already find it.
          if (!assignment.getTargets().contains(storeTarget)) {
            assignment.getTargets().add(storeTarget);
          }

          cargoApplication.getDatabase().assignmentModel().insertOrReplace(assignment);
          storeTarget.setLocationId(currentLocation.getId());
          cargoApplication.getDatabase().assignmentModel().insertOrReplace(assignment);
          cargoApplication.getDataStore().persistModel(getCurrentObject().getId(), storeTarget, Target.class, storeTarget.getId());
        } catch (Backend.BackendException e) {
          Log.e(TAG, "BackendException", e);
        }
      }
    }
  }
  /**
   * Entry point from the target check: the form checks run normally and there are no collected
   * extras yet.
   */
  private void setBackendStatus(WorkflowStatus toBeSent, boolean statusConfirmed) {
    setBackendStatus(toBeSent, statusConfirmed, false, null);
  }
  /**
   * The dialog is built for the order, workflow and status ids. OK re-enters setBackendStatus with
   * the entered extras, where hasInvalidStatusExtra checks them again, so incomplete input reopens
   * this dialog. Cancel leaves the status unsent.
   */
  private void requestStatusExtras(WorkflowStatus toBeSent, boolean statusConfirmed, boolean stillRequestExtras) {
    OrderStatusExtrasDialog dialog = OrderStatusExtrasDialog.createInstance(currentObject.getId(), toBeSent.getWorkflowId(), toBeSent.getStatusId());
    dialog.setCancelButton(de.belsara.common_libs.libs.R.string.cancel, (dlg, whichButton) -> {
    });
    dialog.setOkButton(de.belsara.common_libs.libs.R.string.accept, (dlg, whichButton) -> {
      Log.i(TAG, "ok button clicked!");
      dlg.dismiss();
      HashMap<String, Object> extras = dialog.getExtras();
      setBackendStatus(toBeSent, statusConfirmed, stillRequestExtras, extras);
    });
    dialog.show(activity.getSupportFragmentManager(), "OrderStatusExtrasDialog");
    Log.i(TAG, "show");
  }
  /**
   * The gates run in a fixed order: status forms, FORM_STATUSES forms, end-state confirmation,
   * extras check. Any gate that needs the user returns early, and its dialog re-enters with flags
   * set. stillRequestExtras true means the forms were already accepted, so both form gates are
   * skipped. Only after every gate passes is an OrderStatusLog built and sent.
   */
  private void setBackendStatus(WorkflowStatus toBeSent, boolean statusConfirmed, boolean stillRequestExtras, HashMap<String, Object> extras) {
    String statusId = toBeSent.getStatusId();
    if (!stillRequestExtras) {
      if (!formsForStatusValid(toBeSent, statusConfirmed, extras))
        return;
    }
    // FORM_STATUSES is a string-array resource; statuses listed there also require the order-level
    // forms from formListView.
    if (Arrays
            .asList(activity.getResources().getStringArray(R.array.FORM_STATUSES))
            .contains(statusId)
              && !stillRequestExtras) {
      if (!formsValid(statusId, statusConfirmed))
        return;
    }

    // For example, VEHICLE_STORED with statusConfirmed false opens the confirmation and returns.
    // After the user confirms, the call comes back with statusConfirmed true and continues past
    // this point.
    List<String> endStates = Arrays.asList("VEHICLE_STORED", "BIKE_STORED");
    if (endStates.contains(statusId) && !statusConfirmed) {
      confirmVehicleStored(stillRequestExtras, statusId);
      return;
    }
    // The store-location check is started on diskIO and is not awaited, so the status log below
    // may be sent before the store target is saved.
    cargoApplication.getAppExecutors().diskIO().execute(() -> {
      if (endStates.contains(statusId) || "VEHICLE_PLACED".equals(statusId)) {
        checkStoreLocation();
      }
    });

    Map<String, WorkflowExtra> extraMap = toBeSent.getExtras();
    // INTERNAL extras are checked against the order, assignment and vehicle fields; EXTRA entries
    // are checked against the values entered in the dialog. If either check fails, the extras
    // dialog opens instead of sending.
    if (hasInvalidInternalStatusExtra(extraMap) || hasInvalidStatusExtra(extraMap, extras)) {
      requestStatusExtras(toBeSent, statusConfirmed, stillRequestExtras);
      return;
    }
    final OrderStatusLog statusLog = new OrderStatusLog();
    // The entered extras, possibly null, travel with the log as its cargo.
    statusLog.setCargo(extras);
    // todo: cargo_init noch berücksichtigen

    GeoLocation gl = cargoApplication.getLastKnownLocation();

    statusLog.setOrderId(currentObject.getId());
    // Without an operator user the log is sent with no user id.
    if (operatorUser != null) {
      statusLog.setUserId(operatorUser.getUser().getId());
    }
    statusLog.setStatusId(statusId);
    statusLog.setTimestamp(new Date());
    // The cached location is used only if Geo.isCurrentLocation accepts it. Otherwise the position
    // is filled later on diskIO from the fused location provider.
    if (Geo.isCurrentLocation(gl)) {
      statusLog.setPosition(gl);
    } else {
      Log.e(TAG, "lastKnownLocation is Null");
    }
    // In async mode the log is queued before the index is assigned and without a fused-location
    // fallback.
    if (isAsync()) {
      setBackendStatusAsync(statusLog);
      return;
    }
    // Tracking switches to the target status's mode, or to the operator's default mode, before the
    // request is sent. It does not wait for the server's answer.
    updateTrackMode(toBeSent);
    statusView.showNextLoading(true);
    cargoApplication
            .getAppExecutors()
            .diskIO()
            .execute(() -> {
      // The index continues the local sequence for this order; for example, a stored maximum of 4
      // gives this log index 5.
      statusLog.setIndex(cargoApplication.getDatabase().orderModel().getMaxOrderStatusLog(currentObject.getId()) + 1);

      if (statusLog.getPosition() == null) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        try {
          // Only when both fine and coarse are denied is the permission request relaunched on the
          // main thread and the status dropped; the user has to advance again. If either one is
          // held, the no-location view is hidden and the fused location is queried.
          if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                  && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // retry permit
            cargoApplication.getAppExecutors().mainThread().execute(() -> {
              locationPermissionLauncher.launch(new String[]{
                      Manifest.permission.ACCESS_COARSE_LOCATION,
                      Manifest.permission.ACCESS_FINE_LOCATION
              });
              statusView.showNextLoading(false);
            });

            return;
          } else {
            cargoApplication.getAppExecutors().mainThread().execute(() -> showLocationDisabled(false));
          }
          Task<android.location.Location> locTask = fusedLocationClient.getLastLocation();
          // Tasks.await blocks this diskIO thread until the fused provider answers. Any exception
          // is logged and the log is sent without a position.
          android.location.Location location = Tasks.await(locTask);
          statusLog.setPosition(GeoLocation.fromLocation(location));
        } catch (Exception e) {
          Log.e(TAG, "Exception", e);
        }
      }
      Backend backend = cargoApplication.getBackend();

      ObjectMapper mapper = Backend.getObjectMapper();

      Request.Builder requestBuilder = backend.getStatusForOrderRequest(currentObject.getId());

      String json = null;
      try {
        json = mapper.writeValueAsString(statusLog);
      } catch (JsonProcessingException e) {
        Log.e(TAG, "JsonProcessingException", e);
      }
      if (json == null) {
        return;
      }
      Log.i(TAG, "jsonContainer: " + json);
      requestBuilder.post(RequestBody.create(SyncService.JSON, json));
      Request request = requestBuilder.build();
      Response response = null;
      Runnable runnable = null;

      try {
        // A blocking call, made on diskIO, so the outcome is known before any UI runnable is
        // chosen.
        response = backend.execute(request);
      } catch (IOException e) {
        Log.e(TAG, "IOException", e);
        // Auftrag auf Synchronisierung umstellen...
        runnable = ()-> {
          if (activity != null) {
            Toast.makeText(activity, "Konnte Verbindung zum Server nicht aufbauen...", Toast.LENGTH_LONG).show();
          }
          statusView.showNextLoading(false);
          setAsync();
          setBackendStatusAsync(statusLog);
          if (Arrays.asList("END", "VEHICLE_STORED", "BIKE_STORED").contains(statusId)) {
            finishOrder();
          }
        };
      }
      if (null != response) {
        // An error response shows its code and message in a toast. Only a 502 queues the log for
        // the upload job; this is done from this background thread. Other codes leave the log
        // neither stored nor queued.
        if (!response.isSuccessful()) {
          int code = response.code();
          String message = response.message();
          Log.e(TAG, String.format("Error sending OrderStatusLog: %d %s", code, message));
          runnable = () -> {
            statusView.showNextLoading(false);
            Toast.makeText(
                    activity,
                    "Fehler beim senden der Statusmeldung: (" + code + ") " + message,
                    Toast.LENGTH_LONG
            ).show();
            if (Arrays.asList("END", "VEHICLE_STORED", "BIKE_STORED").contains(statusId)) {
              finishOrder();
            }
          };
          if (response.code() == 502) {
            setBackendStatusAsync(statusLog);
          }
        } else {
          // On success the order's status and the log are stored locally. The runnable then hides
          // the loading indicator and finishes the order for end statuses.
          runnable = () -> {
            statusView.showNextLoading(false);
            if (Arrays.asList("END", "VEHICLE_STORED", "BIKE_STORED").contains(statusId)) {
              finishOrder();
            }
          };
          currentObject.setStatusId(statusId);
          cargoApplication.getDatabase().orderModel().insert(currentObject);
          cargoApplication.getDatabase().orderModel().insertOrReplace(statusLog);
        }

        // Runs for any HTTP response, successful or not, but not after a connection failure. A
        // status with no successors is an end of the workflow, and the ORDER_END broadcast is
        // limited to this app's package.
        WorkflowGraph graph = WorkflowManager.getInstance().getWorkflow(activity, assignment.getType());
        WorkflowStatus currentStatus = WorkflowManager.getInstance().getWorkflowStatus(graph, statusId);
        List<WorkflowStatus> nextStatuses = graph.getNextStatusForStatus(currentStatus.getStatusId());
        if (nextStatuses.isEmpty()) {
          Intent intent = new Intent("de.belsara.action.ORDER_END");
          intent.setPackage(activity.getPackageName());
          activity.sendBroadcast(intent);
        }
        // The response is closed only after the workflow check above has run.
        response.close();
      }
      // On every path that reaches this point, runnable has been set, either in the catch block or
      // in one of the two response branches.
      cargoApplication.getAppExecutors().mainThread().execute(runnable);
    });
  }

  /**
   * Runs on networkIO. It clears the operator's current order locally, then posts an empty text
   * body so the backend also clears it. If the operator is missing from the database, neither step
   * happens. An IOException is only logged, so the local change remains.
   */
  private void finishOrder() {
    cargoApplication
            .getAppExecutors()
            .networkIO()
            .execute(() -> {
      AppDatabase database = cargoApplication.getDatabase();
      Backend backend = cargoApplication.getBackend();
      OperatorUser operatorUser = database.operatorUserModel().find(cargoApplication.getOperatorId());
      if (operatorUser == null) {
        // das darf bei so einer Funktion (am Ende des Auftrages nicht passieren!)
        return;
      }
      operatorUser.setCurrentOrderId(null);
      database.operatorUserModel().insertOrReplace(operatorUser);
      // requireNonNull throws if the configured API URL cannot be parsed.
      HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse(backend.getApiUrl())).newBuilder();
      // addPathSegments splits on "/", so Self, currentOrder and 0 are appended as three separate
      // segments to the API path.
      urlBuilder.addPathSegments("Self/currentOrder/0");

      String url = urlBuilder.build().toString();
      Request.Builder requestBuilder = new Request.Builder();
      requestBuilder.url(url);
      requestBuilder.post(RequestBody.create(MediaType.parse("text/plain"), ""));
      Request request = requestBuilder.build();
      try {
        backend.execute(request).close();
      } catch (IOException e) {
        Log.e(TAG, String.format("Error sending current Order: %s", e.getMessage()), e);
      }
    });
  }
  /**
   * The first path element picks the root object: order, assignment or the assignment's vehicle.
   * Any other name, or a null root, gives null. Each further element reads a field by reflection
   * from the previous value; for example, "vehicle.a.b" reads field a of the vehicle, then field b
   * of that value.
   */
  private Object getValue(String[] fieldPath) {
    if (fieldPath == null || fieldPath.length == 0) {
      return null;
    }
    Object actualObject = null;
    switch (fieldPath[0]) {
      case "order":
        actualObject = this.currentObject;
        break;
      case "assignment":
        actualObject = assignment;
        break;
      case "vehicle":
        // Requires assignment to be set, since its vehicle is read without a check.
        actualObject = assignment.getVehicle();
        break;
    }
    if (actualObject == null) {
      return null;
    }
    // Drops the root name. A one-element path such as "order" therefore returns the root object
    // itself.
    fieldPath = Arrays.copyOfRange(fieldPath, 1, fieldPath.length);
    Object fieldValue = actualObject;

    for (String field : fieldPath) {
      fieldValue = ReflectionUtils.readFieldValue(fieldValue, field);
    }
    return fieldValue;
  }
  /**
   * Only INTERNAL extras are checked, and the result is true at the first one whose field path
   * resolves to an empty value. The path is split on a literal dot; the dot is escaped because
   * split takes a regex. A null map means there is nothing to check. Each INTERNAL extra must have
   * a non-null field.
   */
  private boolean hasInvalidInternalStatusExtra(Map<String,WorkflowExtra> extraMap) {
    if (extraMap == null)
      return false;
    for (Map.Entry<String, WorkflowExtra> extraEntry : extraMap.entrySet()) {
      if (Objects.equals(extraEntry.getValue().getType(), "INTERNAL")) {
        String fieldPath = extraEntry.getValue().getField();
        String[] fieldPathValues = fieldPath.split("\\.");
        Object fieldValue = getValue(fieldPathValues);
        Log.i(TAG, "fieldValue: " + fieldValue);
        if (!ObjectUtilities.notEmpty(fieldValue)) {
          return true;
        }
      }
    }
    return false;
  }
  /**
   * Only EXTRA entries are checked. The whole field string is used as the key into the entered
   * extras and is not split into a path. With any EXTRA entry present, null extras count as
   * invalid, which is what opens the dialog on the first pass.
   */
  private boolean hasInvalidStatusExtra(Map<String,WorkflowExtra> extraMap, HashMap<String, Object> extras) {
    if (extraMap == null || extraMap.isEmpty())
      return false;
    for (Map.Entry<String, WorkflowExtra> extraEntry : extraMap.entrySet()) {
      if (!Objects.equals(extraEntry.getValue().getType(), "EXTRA")) {
        continue;
      }
      String fieldPath = extraEntry.getValue().getField();
      if (extras == null || !ObjectUtilities.notEmpty(extras.get(fieldPath))) {
        return true;
      }
    }
    return false;
  }
  /**
   * Runs on the main thread from the next button. The graph lookup is done on diskIO, and the
   * choice is made back on the main thread. Several successors open the select dialog, a single
   * one goes straight to the target check, and none does nothing. The order's status id must exist
   * in the assignment's workflow.
   */
  private void advanceStatus() {
    if (getCurrentObject() == null || assignment == null) {
      Toast.makeText(activity, "Auftragsobjekt ist ungültig, Abbruch!", Toast.LENGTH_LONG).show();
      return;
    }
    cargoApplication
            .getAppExecutors()
            .diskIO()
            .execute(() -> {
      WorkflowManager manager = WorkflowManager.getInstance();
      WorkflowGraph graph = manager.getWorkflow(activity, assignment.getType());
      WorkflowStatus currentStatus = manager.getWorkflowStatus(graph, currentObject.getStatusId());
      List<WorkflowStatus> nextStatusForStatus = graph.getNextStatusForStatus(currentStatus.getStatusId());
      cargoApplication
              .getAppExecutors()
              .mainThread()
              .execute(() -> {
        if (nextStatusForStatus.size() > 1) {
          showStatusSelectDialog();
        } else if (nextStatusForStatus.size() == 1){
          setBackendStatus(nextStatusForStatus.iterator().next());
        }
      });
    });
  }
  /**
   * Lets the user edit the service items of the current order; the dialog receives only the order
   * id.
   */
  private void showServiceItemSelectDialog() {
    ServiceItemSelectDialog dialog = ServiceItemSelectDialog.create(currentObject.getId());
    dialog.show(activity.getSupportFragmentManager(), "ServiceItemSelectDialog");
  }
  /**
   * The dialog is given the workflow type, the current status and the order id. The chosen status
   * id is resolved on diskIO. The dialog is closed on the main thread, and the choice then goes
   * through the same target check as a single successor does.
   */
  private void showStatusSelectDialog() {
    StatusSelectDialogFragment selectDialog = StatusSelectDialogFragment.createInstance(assignment.getType(), currentObject.getStatusId(), getCurrentObject().getId());
    selectDialog.setResultListener(newStatusId -> {
      cargoApplication
              .getAppExecutors()
              .diskIO()
              .execute(() -> {
        WorkflowStatus targetStatus = WorkflowManager.getInstance().getWorkflowStatus(activity, assignment.getType(), newStatusId);
        cargoApplication.getAppExecutors().mainThread().execute(() -> {
          selectDialog.dismiss();
          setBackendStatus(targetStatus);
        });
      });
    });
    selectDialog.show(activity.getSupportFragmentManager(), "StatusSelectDialog");
  }
  /**
   * Once STATUS_ASYNC is true, every status goes through SetOrderStatusTask and the job queue
   * instead of a direct request, until the status-log upload leaves none pending.
   */
  private boolean isAsync() {
    return cargoApplication.getBooleanPreference("STATUS_ASYNC", false);
  }
  /**
   * Called only after a connection failure; nothing in this class resets the flag.
   */
  private void setAsync() {
    cargoApplication.setPreference("STATUS_ASYNC", true);
  }
  /**
   * Static, and referring to the binder only through a weak reference, so the task does not keep
   * the binder alive. It marks the order with the new status, stores the log as unsynced and
   * schedules an upload job. Exactly one log is expected per execution.
   */
  public static class SetOrderStatusTask extends AsyncTask<OrderStatusLog, Void, Void> {
    private final WeakReference<DashboardBinder> binderRef;
    SetOrderStatusTask(DashboardBinder binder) {
      this.binderRef = new WeakReference<>(binder);
    }
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      DashboardBinder binder = binderRef.get();
      if (binder == null) {
        Log.e(TAG, "DashboardBinder does not exist!");
      }
    }
    @Override
    protected Void doInBackground(OrderStatusLog... orderStatusLogs) {
      DashboardBinder binder = binderRef.get();
      if (binder == null) {
        Log.e(TAG, "DashboardBinder does not exist!");
        return null;
      }
      if (orderStatusLogs.length != 1) {
        Log.e(TAG, "invalid statusLog count");
        return null;
      }
      OrderStatusLog orderStatusLog = orderStatusLogs[0];
      // Updates the shared order object from the background thread, so the screen's order reflects
      // the queued status before it is uploaded.
      binder.currentObject.setStatusId(orderStatusLog.getStatusId());
      CargoApplication cargoApplication = (CargoApplication) binder.activity.getApplicationContext();
      cargoApplication.getDatabase().orderModel().insertOrReplace(binder.currentObject);
      orderStatusLog.setSynced(false);
      cargoApplication.getDatabase().orderModel().insertOrReplace(orderStatusLog);

      // StatusLog als nicht gepusht markieren, daraufhin einen Job starten
      JobScheduler jobScheduler = (JobScheduler) cargoApplication.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (jobScheduler == null) {
        Log.e(TAG, "JobScheduler is null, abort!");
        return null;
      }

      // Scheduling with the fixed JOB_SYNC_ACTION id replaces any pending job with that id, so
      // repeated queued statuses lead to one upload job rather than several.
      JobInfo.Builder builder = new JobInfo.Builder(
              JobSchedulerService.JOB_SYNC_ACTION,
              new ComponentName(cargoApplication, JobSchedulerService.class)
      );
      PersistableBundle extras = new PersistableBundle();
      extras.putString(
              "de.belsara.common_libs.libs.ACTION_INTENT_KEY",
              "de.belsara.cargo.app.sync.action.upload.order.status"
      );
      builder.setExtras(extras);
      // The job may run as soon as any network connection is available.
      builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
      jobScheduler.schedule(builder.build());
      return null;
    }
    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      DashboardBinder binder = binderRef.get();
      if (binder == null) {
        Log.e(TAG, "DashboardBinder does not exist!");
        return;
      }
    }
  }
  /**
   * Looks up the logged status in the assignment's workflow on diskIO. A missing workflow or
   * status gives an empty mode, which takes the default branch of updateTrackMode(String). Unlike
   * the WorkflowStatus overload, there is no fallback to the operator's own tracking mode.
   */
  private void updateTrackMode(final OrderStatusLog statusLog) {
    cargoApplication
            .getAppExecutors()
            .diskIO()
            .execute(() -> {
      WorkflowManager manager = WorkflowManager.getInstance();
      WorkflowGraph workflow = manager.getWorkflow(activity, assignment.getType());
      if (workflow == null) {
        updateTrackMode("");
        return;
      }
      WorkflowStatus workflowStatus = manager.getWorkflowStatus(workflow, statusLog.getStatusId());
      if (workflowStatus == null) {
        updateTrackMode("");
        return;
      }
      updateTrackMode(workflowStatus.getTrackMode());
    });
  }
  /**
   * The status's track mode wins only when it is not blank; for example, a blank status mode and
   * an operator mode of "TRACK" give "TRACK". operatorUser must be set.
   */
  private void updateTrackMode(WorkflowStatus workflowStatus) {
    String nextTrackMode = operatorUser.getTrackingMode();
    if (workflowStatus != null && StringUtil.isNotBlank(workflowStatus.getTrackMode())) {
      nextTrackMode = workflowStatus.getTrackMode();
    }
    updateTrackMode(nextTrackMode);
  }
  /**
   * Null is turned into an empty string first, so the switch cannot throw. Both tracking modes
   * start TrackerService with that mode. Any other value runs UpdateTrackingTask after 1000 ms on
   * the main looper. The cast requires the application to be a CargoApp.
   */
  private void updateTrackMode(String trackMode) {
    Log.i(TAG, "updateTrackMode: " + trackMode);
    switch (StringUtil.toNonNullString(trackMode)) {
      case "TRACK_PRECISE":
      case "TRACK":
        TrackerService.start(statusView.getContext(), trackMode);
        break;
      default:
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
          TrackerService.UpdateTrackingTask task = new TrackerService.UpdateTrackingTask((CargoApp) cargoApplication);
          task.execute();
        }, 1000);
        break;
    }
  }
  /**
   * Only the edit item is handled, opening EditActivity for the assignment's vehicle. With no
   * assignment the click is still consumed, but nothing opens. Returning false for other items
   * lets the toolbar pass them on.
   */
  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    if (menuItem.getItemId() == R.id.action_edit) {
      Order order = getCurrentObject();
      if (assignment == null)
        return true;
      Long assignmentId = assignment.getId();
      EditActivity.start(
              vehicleView.getContext(),
              Vehicle.class.getName(),
              assignmentId, order.getId()
      );
      return true;
    } else {
      return false;
    }
  }
  /**
   * A result holds either an error text with no distance, or a distance in metres with no error;
   * regionId is null in every result built here.
   */
  static class CheckDistanceResult {
    String errorString;
    Long regionId;
    Double distance;
    CheckDistanceResult(String error, Long regionId, Double distance) {
      this.errorString = error;
      this.regionId = regionId;
      this.distance = distance;
    }
  }
  /**
   * Estimates a round-trip distance for the order from its branch, service point and delivery
   * point, reading locations from the database in the background. The result goes to
   * onPostExecute, which bind(Assignment) overrides.
   */
  public static class CheckDistanceTask extends AsyncTask<Target, Void, CheckDistanceResult> {
    private final WeakReference<CargoApplication> cargoApplicationWeakReference;
    private final Order order;
    CheckDistanceTask(CargoApplication cargoApplication, Order order) {
      this.cargoApplicationWeakReference = new WeakReference<>(cargoApplication);
      this.order = order;
    }
    @Override
    protected CheckDistanceResult doInBackground(Target... targets) {
      // The application must still be reachable through the weak reference, since the database is
      // used without a null check.
      CargoApplication application = cargoApplicationWeakReference.get();
      AppDatabase database = application.getDatabase();
      Location serviceLocation = null;
      Location deliveryLocation = null;
      // If several targets share a type, the last one in the array wins.
      for (Target target : targets) {
        if (target.getType().equals(TargetType.SERVICE_POINT.toString())) {
          serviceLocation = database.locationModel().find(target.getLocationId());
        }
        if (target.getType().equals(TargetType.DELIVERY_POINT.toString())) {
          deliveryLocation = database.locationModel().find(target.getLocationId());
        }
      }
      if (order.getBranchId() != null) {
        Branch branch = database.branchModel().find(order.getBranchId());
        Location branchLocation = null;
        if (branch != null) {
          branchLocation = database.locationModel().find(branch.getLocationId());
        }
        if (!Geo.isValidLocation(branchLocation)) {
          Log.e(TAG, "Not a valid branchLocation");
          return new CheckDistanceResult("Filialsitz nicht gültig!!", null, null);
        }
        if (!Geo.isValidLocation(serviceLocation)) {
          Log.e(TAG, "service location is not valid");
          return new CheckDistanceResult("Einsatzort ist ungültig!", null, null);
        } else {// Distanz bestimmen
          // distanceBetween writes the distance in metres into result[0], and the array is reused
          // for each leg.
          float[] result = new float[1];
          android.location.Location.distanceBetween(
                  branchLocation.getLatitude(),
                  branchLocation.getLongitude(),
                  serviceLocation.getLatitude(),
                  serviceLocation.getLongitude(),
                  result
          );
          double distance = result[0];
          // Without a valid delivery point, the branch-to-service distance is doubled; for
          // example, 12,000 m becomes 24,000 m. With one, the three legs are added: 10,000 + 5,000
          // + 8,000 gives 23,000 m.
          if (!Geo.isValidLocation(deliveryLocation)) {
            Log.e(TAG, "delivery location is not valid");
            distance *= 2; // Einfach mal doppelt?
          } else {
            android.location.Location.distanceBetween(
                    serviceLocation.getLatitude(),
                    serviceLocation.getLongitude(),
                    deliveryLocation.getLatitude(),
                    deliveryLocation.getLongitude(),
                    result
            );
            distance += result[0];
            android.location.Location.distanceBetween(deliveryLocation.getLatitude(), deliveryLocation.getLongitude(), branchLocation.getLatitude(), branchLocation.getLongitude(), result);
            distance += result[0];
          }
          return new CheckDistanceResult(null, null, distance);
        }
      } else {
        Log.e(TAG, "Not a valid branch: " + order.getBranchId());
        // An order without a branch id yields an error result instead of a distance.
        return new CheckDistanceResult("Filiale nicht gültig!!", null, null);
      }
    }
  }
}
