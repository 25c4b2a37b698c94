/*
 * Shows the tour the signed-in operator is working on and moves it forward one status step at a
 * time. One onChanged handler receives three observed sources: the tour row, the operator user and
 * the tour's form entries. Each distinct tour change reloads the current step's assignments,
 * vehicles, contacts, target, location and contractors on the disk executor, then posts the
 * results to the main thread. A status advance goes through nextStep, which checks mandatory forms
 * and may ask for a confirmation or a free step choice before it sends a new status log or
 * finishes the tour. The nested dialog lists the status history and lets a log be reverted.
 */
package de.belsara.cargo.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.belsara.cargo.app.R;
import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.cargo.app.dialogs.TourStepConfirmDialog;
import de.belsara.cargo.app.dialogs.TourStepSelectDialog;
import de.belsara.cargo.app.util.Dialogs;
import de.belsara.cargo.app.views.TourStatusView;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.activities.EditActivity;
import de.belsara.common_libs.activities.FreeFormActivity;
import de.belsara.common_libs.activities.OrderFilesActivity;
import de.belsara.common_libs.activities.TakePictureActivity;
import de.belsara.common_libs.activities.TourDetailActivity;
import de.belsara.common_libs.activities.TourMapActivity;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.ContactReference;
import de.belsara.common_libs.models.Contractor;
import de.belsara.common_libs.models.FormInfoEntry;
import de.belsara.common_libs.models.FreeForm;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.TourStatusLog;
import de.belsara.common_libs.models.TourStatusLogConfirmedData;
import de.belsara.common_libs.models.TourStep;
import de.belsara.common_libs.models.Vehicle;
import de.belsara.common_libs.util.FormAttachmentService;
import de.belsara.common_libs.util.FreeFormHelper;
import de.belsara.common_libs.util.Geo;
import de.belsara.common_libs.util.IntentInvoker;
import de.belsara.common_libs.util.Summary;
import de.belsara.common_libs.viewmodel.TourViewModel;
import de.belsara.common_libs.views.ContactView;
import de.belsara.common_libs.views.DataCardView;
import de.belsara.common_libs.views.FormListView;
import de.belsara.common_libs.views.FormView;
import de.belsara.common_libs.views.LocationView;
import de.belsara.common_libs.views.VehicleListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as the single observer for three LiveData sources of different types. It is also the
 * listener for the activity's bottom menu, which is installed in onResume and removed in onPause.
 */
public class TourDashboard extends Fragment
    implements Observer<Object>, BottomNavigationView.OnNavigationItemSelectedListener {

  private static final String TAG = "TourDashboard";
  /**
   * Bundle key written by newInstance and read back in onCreate.
   */
  private static final String ARG_TOUR_ID = "tour_id";

  private LocationView locationView;
  private DataCardView locationDataCardView;

  private TextView contractorView;

  private ContactView contactView;
  private VehicleListView vehicleListView;
  private TextView tourNameView;
  private TourStatusView tourStatusView;

  private DataCardView formListDataCardView;
  private FormView formView;

  private CargoApplication cargoApplication;
  private TourViewModel tourViewModel;

  /**
   * Stays null when the fragment was built without the argument; it is passed as is to the view
   * model and to every DAO query.
   */
  private Long tourId;

  /**
   * Assignments of the current tour step, keyed by assignment id. LongSparseArray keeps its keys
   * in ascending order, so valueAt(0) is the assignment with the smallest id.
   * loadCurrentAssignments rebuilds it on the disk executor; the vehicle menu, the picture chooser
   * and new form entries read it.
   */
  private LongSparseArray<Assignment> currentAssignments = new LongSparseArray<>();
  /**
   * Target of the current step, found in the first loaded assignment that knows the step's target
   * id.
   */
  private Target currentTarget;

  /**
   * Holds one contact per contact type, all taken from the first assignment; a later reference of
   * the same type replaces an earlier one.
   */
  private Map<ContactReference.ContactType, Contact> contactMap = new HashMap<>();

  /**
   * Null until the first Tour reaches onChanged, then replaced on each distinct change of the tour
   * row.
   */
  private Tour tour;
  /**
   * Latest list from tourStatusLogsLiveData, handed to the status history dialog.
   */
  private List<TourStatusLog> statusLogs;
  /**
   * Supplies the user and company ids for new status logs; finishTour also changes and stores it.
   */
  private OperatorUser operatorUser;

  /**
   * The id goes into the argument bundle so it survives re-creation of the fragment; onCreate
   * reads it back.
   */
  public static TourDashboard newInstance(Long tourId) {
    TourDashboard fragment = new TourDashboard();
    Bundle args = new Bundle();
    args.putLong(ARG_TOUR_ID, tourId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    cargoApplication = (CargoApplication) getActivity().getApplication();
    // Without the argument, tourId keeps its null value.
    if (getArguments() != null && getArguments().containsKey(ARG_TOUR_ID)) {
      this.tourId = getArguments().getLong(ARG_TOUR_ID);
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_tour_dashboard, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    FragmentActivity activity = getActivity();

    // Scoped to the activity, so TourStepDialog gets the same view model instance and the same
    // status log data.
    tourViewModel = new ViewModelProvider(activity).get(TourViewModel.class);
    tourViewModel.setTourId(tourId);
    tourNameView = view.findViewById(R.id.tv_name);
    tourStatusView = view.findViewById(R.id.tour_status);

    // Passes on the confirmed data of the current status log, so a step that needs confirmation
    // opens the confirm dialog only while that log carries none.
    tourStatusView.setNextStepListener(
        v -> {
          TourStatusLog curLog = getCurrentTourStatusLog();
          nextStep(curLog != null ? curLog.getConfirmed() : null);
        });

    vehicleListView = view.findViewById(R.id.vehicle_list);

    // Opens the editor for the selected vehicle in the context of the assignment that holds it.
    // Returning false leaves the menu item unconsumed.
    vehicleListView.inflateMenu(
        R.menu.view_vehicle_list,
        menuItem -> {
          Vehicle vehicle = vehicleListView.getCurrentVehicle();
          if (vehicle != null) {
            Assignment assignment = getAssignmentForVehicle(vehicle);
            if (assignment != null) {
              EditActivity.editForTour(
                  getActivity(), Vehicle.class.getName(), vehicle.getId(), tourId, assignment.getId());
            } else {
              Toast.makeText(getActivity(), "Kein Einsatz!", Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(getActivity(), "Kein Fahrzeug!", Toast.LENGTH_LONG).show();
          }
          return false;
        });

    contactView = view.findViewById(R.id.contacts_view);
    // The call action is added only on devices with telephony; callClient checks this again before
    // it dials.
    if (IntentInvoker.hasPhoneFeature(getActivity())) {
      contactView
          .getMenu()
          .add(0, R.id.action_call_client, 0, R.string.call_client)
          .setIcon(R.drawable.ic_phone_48px)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
    contactView.setEditable(false);
    // Calls the contact of whichever type is selected in the contact view.
    contactView.setActionMenuListener(menuItem -> {
      callClient(contactView.getSelectedContactType());
      return true;
    });

    formListDataCardView = view.findViewById(R.id.form_list_wrapper);
    // The add action opens the list of forms that belong to the current tour step.
    formListDataCardView.addAction(R.drawable.ic_add_24px_white, view1 -> showFormDialog());

    locationView = view.findViewById(R.id.location_view);

    locationDataCardView = view.findViewById(R.id.dcv_location);
    // Starts navigation only for a location that Geo accepts; otherwise it shows a toast.
    locationDataCardView.addAction(
        R.drawable.ic_directions_white_24px,
        v -> {
          Location location = locationView.getLocation();
          if (Geo.isValidLocation(location)) {
            IntentInvoker.startNavigationTo(getActivity(), location);
          } else {
            Toast.makeText(getActivity(), "Ort ist ungültig!", Toast.LENGTH_LONG).show();
          }
        });

    contractorView = view.findViewById(R.id.contractor_view);

    formView = view.findViewById(R.id.form_view);
    // The form view reports edit and delete requests for listed entries through the shared
    // editRequest handler.
    formView.setEditRequestListener(editRequest);

    // Runs after every view is looked up, because the observers registered there write straight
    // into those views.
    setUpData();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Takes down the bottom menu that addActions installs in onResume.
    removeActions();
  }

  @Override
  public void onResume() {
    super.onResume();
    // addActions throws when the fragment has no activity, while removeActions just returns in
    // that case.
    addActions();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_tour_dashboard, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.action_show_details) {
      // Reads the id from the tour field, so this works only once a Tour has arrived through
      // onChanged.
      TourDetailActivity.showTour(getActivity(), tour.getId());
      return true;
    }
    if (itemId == R.id.action_add_form) {
      showFormSelectDlg();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Handles the items of R.menu.tour_dashboard_bottom; any other item returns false so it stays
    // unhandled.
    if (itemId == R.id.action_show_on_map) {
      TourMapActivity.showTour(getActivity(), tourId);
      return true;
    }
    if (itemId == R.id.action_show_images) {
      OrderFilesActivity.showTourFiles(getActivity(), tourId, false);
      return true;
    }
    if (itemId == R.id.action_show_status_history) {
      showTourSteps();
      return true;
    }
    if (itemId == R.id.action_take_picture) {
      requestPicture();
      return true;
    }

    return false;
  }

  /**
   * Lists the forms of the current tour step and opens the chosen one as a new entry.
   */
  public void showFormDialog() {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }

    // Forms belong to a step, so nothing is listed before the tour has a current step.
    if (tour.getCurrentTourStep() == null) {
      Toast.makeText(getContext(), "Starten Sie zuerst die Tour", Toast.LENGTH_LONG).show();
      return;
    }
    final List<FormInfoEntry> formInfoEntryList = tour.getCurrentTourStep().getFormInfo();

    // Overrides count and item lookup so the adapter reads the step's list directly instead of
    // holding its own copy.
    final ArrayAdapter<FormInfoEntry> adapter =
        new ArrayAdapter<FormInfoEntry>(activity, android.R.layout.simple_list_item_1) {
          @Override
          public int getCount() {
            return formInfoEntryList.size();
          }

          @Override
          public FormInfoEntry getItem(int position) {
            return formInfoEntryList.get(position);
          }

          @Override
          public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
              convertView =
                  getLayoutInflater()
                      .inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            final FormInfoEntry formInfoEntry = getItem(position);

            final TextView titleTextView = convertView.findViewById(android.R.id.text1);
            // Marks mandatory forms: a non-optional form named "Check" is shown as
            // "Check(Pflicht)", with no space before the bracket.
            titleTextView.setText(
                formInfoEntry.getForm() + (formInfoEntry.getOptional() ? "" : "(Pflicht)"));

            return convertView;
          }
        };

    new MaterialAlertDialogBuilder(activity)
        .setTitle("Formular wählen")
        .setAdapter(
            adapter,
            (dialogInterface, i) -> {
              final FormInfoEntry formInfoEntry = formInfoEntryList.get(i);
              // A null entry id tells editRequest to create a new entry rather than open an
              // existing one.
              editRequest.onRequestEdit(formInfoEntry.getForm(), null);
            })
        .setCancelable(true)
        .show();
  }

  private void showFormSelectDlg() {
    Context context = getContext();
    if (context == null) {
      return;
    }
    // The chosen FreeForm goes to initAndShowFreeFormEntry, which creates an entry and opens the
    // editor.
    Dialogs.showFormSelectDlg(context, this::initAndShowFreeFormEntry);
  }

  /**
   * Lets the user attach a photo either to the tour alone or to one assignment of the current
   * step.
   */
  private void requestPicture() {
    if (tour.getCurrentTourStep() == null) {
      Toast.makeText(getContext(), "Starten Sie zuerst die Tour", Toast.LENGTH_LONG).show();
      return;
    }

    List<Long> assignmentIds = tour.getCurrentTourStep().getAssignmentIds();

    // With no assignments in the step, no chooser is shown and the picture is tied only to the
    // tour.
    if (assignmentIds == null || assignmentIds.isEmpty()) {
      takePicture(null);
      return;
    }

    Context context = getContext();
    if (context == null) {
      return;
    }

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
    builder.setTitle(R.string.title_select_vehicle);

    // Slot 0 is kept for the no-vehicle choice, so the array holds one more slot than there are
    // assignment ids.
    CharSequence[] assignmentStrings = new CharSequence[assignmentIds.size() + 1];
    assignmentStrings[0] = "Kein Fahrzeug";

    // Fills slots 1 to n from ids 0 to n-1. Example: with 2 ids, i=2, l=3 and offset starts at 1;
    // slot 1 gets ids[0] and slot 2 gets ids[1].
    for (int i = assignmentIds.size(), l = assignmentStrings.length, offset = l - i;
        offset < l;
        offset++) {
      // The lookup finds nothing while currentAssignments has not been loaded for this id, and a
      // placeholder label is shown instead.
      Assignment assignment = currentAssignments.get(assignmentIds.get(offset - 1));
      if (assignment == null) {
        assignmentStrings[offset] = "Kein Angaben";
      } else if (assignment.getVehicle() != null) {
        assignmentStrings[offset] = Summary.buildVehicleSummary(assignment.getVehicle());
      } else {
        // An assignment without a single vehicle is summarised from its vehicle list.
        assignmentStrings[offset] =
            Summary.buildVehicleSummary(assignment.getVehicles().toArray(new Vehicle[] {}));
      }
    }

    builder.setItems(
        assignmentStrings,
        (dialogInterface, i) -> {
          if (i == 0) {
            takePicture(null);
            return;
          }

          // Undoes the one-slot shift: item i maps to assignmentIds[i-1].
          takePicture(assignmentIds.get(i - 1));
        });

    builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {});
    builder.show();
  }

  @AnyThread
  private void takePicture(Long assignmentId) {
    // A null assignmentId ties the picture only to the tour.
    TakePictureActivity.takePictureForTour(getActivity(), tourId, assignmentId, false);
  }

  /**
   * Creates a local draft entry for the form, stores it, and then opens the form editor on that
   * entry.
   */
  private void initAndShowFreeFormEntry(FreeForm form) {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    CargoApplication cargoApplication = (CargoApplication) activity.getApplication();

    // Locally created entries get ids of zero or below, one below the smallest stored id. Example:
    // a minimum of -3 gives -4, a minimum of 0 gives -1, and a null or positive minimum gives 0.
    Long minId = cargoApplication.getDatabase().freeFormEntryModel().getMinId();
    Long id;
    if (minId == null || minId > 0) {
      id = 0L;
    } else {
      id = minId - 1;
    }
    FreeFormEntry freeFormEntry = new FreeFormEntry();
    freeFormEntry.setId(id);
    freeFormEntry.setFormId(form.getId());
    freeFormEntry.setTourId(tourId);
    // Binds the entry to the tour's current step id as reported by the tour.
    freeFormEntry.setTourStepId(tour.getCurrentStep());
    freeFormEntry.setLocalId(UUID.randomUUID().toString());
    Long assignmentId = null;

    // Uses the first assignment, the one with the smallest id, when the step has any assignments.
    if (currentAssignments != null && !currentAssignments.isEmpty()) {
      assignmentId = currentAssignments.valueAt(0).getId();
    }

    freeFormEntry.setAssignmentId(assignmentId);
    freeFormEntry.setFormName(form.formName);
    // Starts in state EDIT; canAdvanceStatus counts only entries in state PERSISTED.
    freeFormEntry.setFormState("EDIT");
    freeFormEntry.setContent(new HashMap<>());

    // The row is inserted before the editor opens, because the editor is given this entry's id.
    cargoApplication.getDatabase().freeFormEntryModel().insert(freeFormEntry);

    FreeFormActivity.editTourForm(activity, tourId, assignmentId, form.getId(), freeFormEntry.getId());
  }

  /**
   * Resolves a form name to its stored FreeForm on the disk executor, then either creates a new
   * entry or reopens the given one.
   */
  private FormListView.FormEditRequest editRequest =
      new FormListView.FormEditRequest() {
        @Override
        public void onRequestEdit(String name, Long entryId) {
          cargoApplication
              .getAppExecutors()
              .diskIO()
              .execute(
                  () -> {
                    FreeForm freeForm =
                        cargoApplication.getDatabase().freeFormModel().findByName(name);

                    if (freeForm == null) {
                      // The toast is posted to the main thread because this block runs on the disk
                      // executor.
                      cargoApplication
                          .getAppExecutors()
                          .mainThread()
                          .execute(
                              () -> {
                                Toast.makeText(
                                        getActivity(),
                                        "Fehler: Formular nicht hinterlegt!",
                                        Toast.LENGTH_LONG)
                                    .show();
                              });
                      return;
                    } else {

                      if (entryId == null) {
                        // A null entry id means a new entry; it is created on the disk executor,
                        // where the database insert runs.
                        cargoApplication
                            .getAppExecutors()
                            .diskIO()
                            .execute(() -> initAndShowFreeFormEntry(freeForm));

                      } else {
                        // An existing entry keeps its own assignment id when it is reopened.
                        FreeFormEntry entry =
                            cargoApplication
                                .getDatabase()
                                .freeFormEntryModel()
                                .find(entryId);

                        FreeFormActivity.editTourForm(
                            getActivity(), tourId, entry.getAssignmentId(), freeForm.getId(), entryId);
                      }
                    }
                  });
        }

        @Override
        public void onRequestDelete(Long entryId, Long formId) {
          // Deletion waits for the user's confirmation in deleteFormEntry.
          deleteFormEntry(entryId, formId);
        }

        @Override
        public void onRequestEmail(Long formId, Long entryId) {}
      };

  /**
   * After confirmation, removes the entry's attachment folder, the entry on the backend and the
   * local row, in that order.
   */
  private void deleteFormEntry(Long entryId, Long formId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle("Wirklich löschen?");
    builder.setMessage("Wollen Sie das bearbeitete Formlar wirklich kölschen?");
    builder.setPositiveButton(
        R.string.action_delete,
        (dialog, which) -> {
          cargoApplication
              .getAppExecutors()
              .diskIO()
              .execute(
                  () -> {
                    // The local row is read first because its assignment id is part of the
                    // attachment folder path.
                    FreeFormEntry entry =
                        cargoApplication.getDatabase().freeFormEntryModel().find(entryId);

                    if (entry == null) {
                      Log.e(TAG, "FreeFormEntry mi id " + entryId + " existiert nicht!");
                      return;
                    }

                    FormAttachmentService.deleteTourFreeFormEntryAttachmentFolder(
                        getActivity(), tourId, entry.getAssignmentId(), formId, entryId);
                    cargoApplication.getBackend().deleteFormEntry(entryId);

                    // The local row is deleted last, so it is still there to be found while the
                    // earlier deletion steps run.
                    cargoApplication
                        .getDatabase()
                        .freeFormEntryModel()
                        .deleteById(entryId);
                  });
        });
    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());

    builder.create().show();
  }

  /**
   * Dials the contact of the given type only when there is such a contact, it has a number, and
   * the device can make calls; each failed check shows its own toast.
   */
  private void callClient(ContactReference.ContactType contactType) {

    Contact client = contactMap.get(contactType);

    if (client == null) {
      Toast.makeText(getActivity(), "Keine Kunde in Auftrag", Toast.LENGTH_SHORT).show();
      return;
    }

    String number = client.getPhoneNumber();

    if (number == null || number.isEmpty()) {
      Toast.makeText(getActivity(), "Keine Telefonnummer hinterlegt!", Toast.LENGTH_LONG).show();
      return;
    }

    if (!IntentInvoker.hasPhoneFeature(requireActivity())) {
      Toast.makeText(getActivity(), "Gerät hat keine Telefoniefunktion!", Toast.LENGTH_LONG)
          .show();
      return;
    }
    IntentInvoker.dialPhoneNumber(getActivity(), number);
  }

  /**
   * Wires the view model and database LiveData to the views, all scoped to the view lifecycle so
   * the observers end with the view.
   */
  private void setUpData() {
    Log.i(TAG, "setupData");

    // Asks the view model for the tour's status logs before their LiveData is observed.
    tourViewModel.getTourStatusLogs();

    tourViewModel.tourStatusLogsLiveData.observe(
        getViewLifecycleOwner(),
        tourStatusLogs -> {
          Log.i(TAG, "gotLogs1");
          // Kept only so showTourSteps can hand the list to the history dialog.
          TourDashboard.this.statusLogs = tourStatusLogs;
        });

    // The status view always shows the view model's current log; getCurrentTourStatusLog reads the
    // same LiveData.
    tourViewModel.currentStatusLogLiveData.observe(getViewLifecycleOwner(), tourStatusView::bind);

    // distinctUntilChanged drops tour emissions equal to the previous one, so unchanged rows do
    // not reload the assignments.
    Transformations.distinctUntilChanged(cargoApplication.getDatabase().tourDao().findAsync(tourId))
        .observe(getViewLifecycleOwner(), this);
    // Observed so onChanged can leave the dashboard once the operator no longer has a current
    // tour.
    cargoApplication
        .getDatabase()
        .operatorUserModel()
        .findAsync(cargoApplication.getOperatorId())
        .observe(getViewLifecycleOwner(), this);
    // Delivers the tour's form entries as a List, which onChanged hands to formView.
    cargoApplication
        .getDatabase()
        .freeFormEntryModel()
        .findForTourAsync(tourId)
        .observe(getViewLifecycleOwner(), this);
  }

  /**
   * Installs this fragment's bottom menu on the host activity and registers the fragment as its
   * listener.
   */
  private void addActions() {
    MainActivity mainActivity = (MainActivity) getActivity();
    if (mainActivity == null) {
      throw new RuntimeException("Activity existiert nicht!");
    }
    mainActivity.initBottomMenu(R.menu.tour_dashboard_bottom, this);
  }

  private void removeActions() {
    MainActivity mainActivity = (MainActivity) getActivity();
    if (mainActivity == null) {
      return;
    }
    mainActivity.clearBottomMenu();
  }

  private static final String TAG_TOUR_DLG = "TAG_TOUR_DLG";

  /**
   * The dialog gets the tour and the cached status logs before it is shown; TourStepDialog.setTour
   * copes with an adapter that does not exist yet.
   */
  private void showTourSteps() {
    TourStepDialog dlg = new TourStepDialog();
    dlg.setTour(tour, statusLogs);
    dlg.show(getChildFragmentManager(), TAG_TOUR_DLG);
  }

  /**
   * Entry point for advancing the status. First it checks mandatory forms, then any pending
   * confirmation, then whether the tour is free, and only then moves to the tour's fixed next
   * step.
   */
  private void nextStep(TourStatusLogConfirmedData confirmedData) {
    if (!canAdvanceStatus()) {
      Toast.makeText(getActivity(), "Pflichtformulare nicht ausgefüllt!", Toast.LENGTH_LONG).show();
      return;
    }

    TourStep tourStep = tour.getCurrentTourStep();

    // A step that must be confirmed but has no confirmed data yet opens the confirm dialog;
    // confirmTourStatusLog later comes back here with the data.
    if (tourStep != null && tourStep.getMustConfirm() != null && confirmedData == null) {
      showConfirmDlg();
      return;
    }

    // A free tour lets the user pick the next step instead of following the fixed order.
    if (tour.getFree()) {
      showTourStepDlg();
      return;
    }

    // Goes to the TourStep overload; a null next step there finishes the tour.
    nextStep(tour.getNextStep());
  }

  /**
   * Sends a status log through the view model and shows progress while the result is pending.
   * Every result emission is also passed on to the optional listener.
   */
  private void sendTourStatusLog(TourStatusLog log, Backend.ApiResultListener<TourStatusLog> listener) {
    tourStatusView.setProgress(true);
    tourViewModel
        .sendTourStatusLog(log)
        .observe(
            getViewLifecycleOwner(),
            r -> {
              FragmentActivity activity = getActivity();
              // Progress is switched off on every emission, including LOADING ones.
              tourStatusView.setProgress(false);
              switch (r.status) {
                case "LOADING":
                  break;
                case "SUCCESS":
                  break;
                case "ERROR":
                  if (activity != null) {
                    Toast.makeText(activity, "Fehler: " + r.error.getStatusMessage(), Toast.LENGTH_LONG).show();
                  }
                  break;
              }
              // The listener receives every status, so callers check for SUCCESS themselves.
              if (listener != null) {
                listener.onResult(r);
              }
            });
  }

  /**
   * Builds a new status log for the given step from the operator user, the last known position and
   * the current time, then sends it; a null step finishes the tour instead.
   */
  private void nextStep(TourStep nextStep) {
    if (nextStep == null) {
      finishTour();
      return;
    }
    TourStatusLog tourStatusLog = new TourStatusLog();
    // Needs an OperatorUser delivered by onChanged.
    tourStatusLog.setUserId(operatorUser.getUser().getId());
    tourStatusLog.setPosition(cargoApplication.getLastKnownLocation());
    tourStatusLog.setCompanyId(operatorUser.getCompanyId());
    tourStatusLog.setStepId(nextStep.getId());

    tourStatusLog.setTimestamp(new Date());
    tourStatusLog.setTourId(tour.getId());

    sendTourStatusLog(tourStatusLog, result -> {
      if ( "SUCCESS".equals( result.status ) ) {
        // On success the returned log is bound at once, without waiting for
        // currentStatusLogLiveData.
        tourStatusView.bind(result.result);
      }
    });
  }

  /**
   * Attaches the confirmation to the current status log and sends that same log again, rather than
   * creating a new one.
   */
  private void confirmTourStatusLog(TourStatusLogConfirmedData confirmedData) {
    TourStatusLog log = getCurrentTourStatusLog();
    if (log == null) {
      Log.e(TAG, "TourStatusLog nicht gefunden!");
      return;
    }
    log.setConfirmed(confirmedData);

    sendTourStatusLog(log, result -> {
          if ( "SUCCESS".equals( result.status ) ) {
            // Goes back to nextStep with the now non-null confirmed data, so the confirm check
            // passes and the advance continues.
            nextStep(result.result.getConfirmed());
          }
    });
  }

  private void showTourStepDlg() {
    TourStepSelectDialog tourStepSelectDialog = TourStepSelectDialog.create(tourId);

    // The chosen step is handed to nextStep, which sends a log for it.
    tourStepSelectDialog.setListener(this::nextStep);
    tourStepSelectDialog.show(getChildFragmentManager(), TourStepSelectDialog.class.getSimpleName());
  }

  private void showConfirmDlg() {
    if (getActivity() == null) {
      return;
    }
    // The dialog is tied to the id of the current status log, the log that the confirmation will
    // be stored on.
    TourStepConfirmDialog tourStepConfirmDialog =
        TourStepConfirmDialog.create(tourId, getCurrentTourStatusLog().getId());

    tourStepConfirmDialog.setConfirmListener(this::confirmTourStatusLog);

    tourStepConfirmDialog.show(
        getChildFragmentManager(), TourStepConfirmDialog.class.getSimpleName());
  }

  /**
   * Clears the current tour on the operator user, reports the finish to the backend, stores the
   * user, and then shows the tour list.
   */
  private void finishTour() {
    // Cleared before the background call and cleared again there; on a backend failure the tour id
    // is put back.
    operatorUser.setCurrentTourId(null);
    cargoApplication
        .getAppExecutors()
        .diskIO()
        .execute(
            () -> {
              try {
                cargoApplication.getBackend().finishTour(tourId);
                operatorUser.setCurrentTourId(null);
                cargoApplication.getDatabase().operatorUserModel().insert(operatorUser);
              } catch (Backend.BackendException e) {
                // On failure the user is not stored and the dashboard stays open; the error
                // message is shown on the main thread.
                Log.e(TAG, "BackendException", e);
                operatorUser.setCurrentTourId(tourId);
                cargoApplication.getAppExecutors().mainThread().execute(() ->
                    Toast.makeText(cargoApplication, "Fehler: " + e.getStatusMessage(), Toast.LENGTH_LONG).show());
                return;
              }

              // Navigates only after a successful finish, and only while the fragment is still
              // attached.
              cargoApplication
                  .getAppExecutors()
                  .mainThread()
                  .execute(
                      () -> {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) {
                          mainActivity.onSectionSelected(R.id.section_tour_list);
                        }
                      });
            });
  }

  /**
   * With no current step nothing can block. Null form info also blocks nothing. Optional forms are
   * skipped, and each mandatory form passes when the entry list shown in formView holds an entry
   * of that form in state PERSISTED.
   */
  private boolean canAdvanceStatus() {
    if (tour.getCurrentTourStep() == null) {
      return true;
    }

    List<FormInfoEntry> entries = tour.getCurrentTourStep().getFormInfo();

    if (entries != null) {
      // formView holds the entries set by onChanged from findForTourAsync, and each one is matched
      // by form name and state only. Example: a mandatory form "A" with its only entry in EDIT
      // blocks the advance, and the same entry in PERSISTED lets it pass.
      List<FreeFormEntry> freeFormEntries = formView.getFormEntryList();

      for (FormInfoEntry formInfo : entries) {
        if (formInfo.getOptional()) {
          continue;
        }

        boolean hasEntry = false;

        for (FreeFormEntry formEntry : freeFormEntries) {
          if (Objects.equals(formEntry.getFormState(), "PERSISTED") && Objects.equals(formEntry.getFormName(), formInfo.getForm())) {
            hasEntry = true;
            break;
          }
        }

        if (!hasEntry) return false;
      }
    }
    return true;
  }

  @Override
  public void onChanged(final Object changedModel) {

    // Null values, such as a row not found, are ignored, and the view keeps its last state.
    if (changedModel == null) {
      return;
    }

    Log.i(TAG, "onChanged: " + changedModel.getClass().getSimpleName());

    if (changedModel instanceof Tour) {
      tour = (Tour) changedModel;

      final String name = tour.getName();

      if (name != null && !name.isEmpty()) {
        tourNameView.setText(name);
        tourNameView.setVisibility(View.VISIBLE);
      } else {
        tourNameView.setVisibility(View.GONE);
      }

      tourStatusView.setTour(tour);

      TourStep tourStep = tour.getCurrentTourStep();

      if (tourStep != null) {

        List<FormInfoEntry> formList = tourStep.getFormInfo();

        // Forms in the current step show a warning icon: red when any of them is mandatory, yellow
        // otherwise. Resource 0 removes the icon when the step has no forms.
        if (formList != null && formList.size() != 0) {
          formListDataCardView.setIconRes(R.drawable.ic_warning_24px);

          if (FreeFormHelper.hasMandatoryForm(formList)) {
            formListDataCardView.setIconColor(R.color.red);
          } else {
            formListDataCardView.setIconColor(R.color.yellow);
          }
        } else {
          formListDataCardView.setIconRes(0);
        }
        // Each distinct tour change reloads the assignments of the current step.
        loadCurrentAssignments(tourStep.getAssignmentIds());
      } else {
        // Without a current step, the location, target label and vehicle list are cleared, and the
        // vehicle label shows the plural form for zero.
        locationView.setLocation(null);
        locationDataCardView.setLabelRes(R.string.no_target);
        vehicleListView.setVehicles(null);

        vehicleListView.setLabel(getResources().getQuantityString(R.plurals.vehicles, 0, 0));
      }
    }

    if (changedModel instanceof OperatorUser) {
      operatorUser = (OperatorUser) changedModel;

      // No current tour, for example after finishTour has stored the user, sends the activity back
      // to the tour list.
      if (operatorUser.getCurrentTourId() == null) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
          mainActivity.onSectionSelected(R.id.section_tour_list);
        }
      }
    }

    // Only the form entry source emits a List here, so any List is treated as form entries.
    if (changedModel instanceof List) {
      formView.setFormEntryList((List<FreeFormEntry>) changedModel);
    }
  }

  /**
   * Returns the latest value of the view model's current status log, which is null before it first
   * emits.
   */
  private TourStatusLog getCurrentTourStatusLog() {
    return tourViewModel.currentStatusLogLiveData.getValue();
  }

  /**
   * Loads the given assignments on the disk executor, collects their vehicles, contractor ids,
   * target and contacts, and then updates the views on the main thread.
   */
  private void loadCurrentAssignments(final List<Long> assignmentIdList) {
    cargoApplication
        .getAppExecutors()
        .diskIO()
        .execute(
            () -> {
              // The shared map is emptied and refilled on the disk thread before the views are
              // updated.
              currentAssignments.clear();
              List<Assignment> assignmentList =
                  cargoApplication
                      .getDatabase()
                      .assignmentModel()
                      .findList(assignmentIdList.toArray(new Long[] {}));
              List<Vehicle> vehicleList = new ArrayList<>();
              // A set, so a contractor shared by several assignments is looked up and listed once.
              Set<Long> contractorIds = new ArraySet<>();

              for (Assignment assignment : assignmentList) {
                currentAssignments.append(assignment.getId(), assignment);

                // An assignment adds its vehicle list when that list is non-empty, and otherwise
                // adds its single vehicle.
                List<Vehicle> vehicles = assignment.getVehicles();
                if (vehicles != null && !vehicles.isEmpty()) {
                  vehicleList.addAll(vehicles);
                } else {
                  vehicleList.add(assignment.getVehicle());
                }

                if (assignment.getContractorId() != null) {
                  contractorIds.add(assignment.getContractorId());
                }
              }

              // The target is the first match for the step's target id across the loaded
              // assignments.
              currentTarget = getTarget(tour.getCurrentTourStep().getTargetId());

              contactMap.clear();

              // Contacts come only from the assignment with the smallest id; a step without
              // assignments leaves the map empty.
              if (!currentAssignments.isEmpty()) {
                // contacts are taken from the first assignment only
                List<ContactReference> contactReferenceList =
                    currentAssignments.valueAt(0).getContactReferences();
                for (ContactReference contactReference : contactReferenceList) {

                  Contact contact =
                      cargoApplication
                          .getDatabase()
                          .contactModel()
                          .find(contactReference.contactId);
                  contactMap.put(contactReference.type, contact);
                }
              }

              cargoApplication
                  .getAppExecutors()
                  .mainThread()
                  .execute(
                      () -> {
                        // Returns early when the fragment is no longer attached to an activity.
                        if (getActivity() == null) {
                          return;
                        }

                        if (currentTarget != null) {
                          // Any target type other than LOADING_POINT is labelled as a delivery
                          // point.
                          locationDataCardView.setLabelRes(
                              currentTarget.getType().equals("LOADING_POINT")
                                  ? R.string.loading_point
                                  : R.string.delivery_point);
                        } else {
                          locationDataCardView.setLabelRes(R.string.no_target);
                        }

                        vehicleListView.setVehicles(vehicleList);
                        // Example: three collected vehicles pick the plural string for quantity 3
                        // and format it with 3.
                        vehicleListView.setLabel(
                            getResources()
                                .getQuantityString(
                                    R.plurals.vehicles, vehicleList.size(), vehicleList.size()));

                        Set<Map.Entry<ContactReference.ContactType, Contact>> contacts = contactMap.entrySet();
                        for (Map.Entry<ContactReference.ContactType, Contact> entry : contacts) {
                          contactView.setContact(entry.getKey(), entry.getValue());
                        }

                        // The contractor and location loads each start their own disk and main
                        // thread round trip.
                        loadContractors(contractorIds.toArray(new Long[] {}));
                        if (currentTarget != null) {
                          loadLocation(currentTarget.getLocationId());
                        } else {
                          loadLocation(null);
                        }
                      });
            });
  }

  /**
   * Looks up a location on the disk executor and shows it. A null id clears the view and sets the
   * no-target label at once, and the lookup still runs afterwards.
   */
  private void loadLocation(Long locationId) {
    if (locationId == null) {
      locationView.setLocation(null);
      locationDataCardView.setLabelRes(R.string.no_target);
    }
    cargoApplication
        .getAppExecutors()
        .diskIO()
        .execute(
            () -> {
              Location location = cargoApplication.getDatabase().locationModel().find(locationId);

              cargoApplication
                  .getAppExecutors()
                  .mainThread()
                  .execute(
                      () -> {
                        if (location != null) {
                          locationView.setLocation(location);
                        } else {
                          locationView.setLocation(null);
                        }
                      });
            });
  }

  /**
   * Shows contractor names joined by " - ", or "Keine Angaben" when none are found. Example: A, B
   * and C give "A - B - C".
   */
  private void loadContractors(Long... ids) {

    cargoApplication
        .getAppExecutors()
        .diskIO()
        .execute(
            () -> {
              List<Contractor> contractorList =
                  cargoApplication.getDatabase().contractorModel().findList(ids);

              StringBuilder builder = new StringBuilder();

              if (contractorList.size() == 0) {
                builder.append("Keine Angaben");
              }

              for (Contractor contractor : contractorList) {
                builder.append(contractor.getName());

                // The separator is left out only after the last element.
                if (contractorList.indexOf(contractor) != (contractorList.size() - 1)) {
                  builder.append(" - ");
                }
              }
              cargoApplication
                  .getAppExecutors()
                  .mainThread()
                  .execute(() -> contractorView.setText(builder.toString()));
            });
  }

  /**
   * Finds the loaded assignment that holds the vehicle by id, whether the assignment has a single
   * vehicle or a vehicle list. It returns null when none matches.
   */
  private Assignment getAssignmentForVehicle(Vehicle vehicle) {
    for (int i = 0; i < currentAssignments.size(); i++) {
      Assignment assignment = currentAssignments.valueAt(i);

      if (assignment.getVehicle() == null) {
        for (Vehicle v : assignment.getVehicles()) {
          if (Objects.equals(v.getId(), vehicle.getId())) {
            return assignment;
          }
        }
      } else if (assignment.getVehicle().getId().equals(vehicle.getId())) {
        return assignment;
      }
    }
    return null;
  }

  /**
   * Asks each loaded assignment in ascending id order and returns the first target found.
   */
  private Target getTarget(Long targetId) {
    for (int i = 0; i < currentAssignments.size(); i++) {
      Target target = currentAssignments.valueAt(i).getTarget(targetId);
      if (target != null) {
        return target;
      }
    }
    return null;
  }

  /**
   * Full-height list of the tour's steps and status logs, from which a log can be reverted through
   * the shared view model.
   */
  public static class TourStepDialog extends DialogFragment {

    private TourDetailActivity.TourStepAdapter adapter;
    private Tour tour;
    private List<TourStatusLog> statusLogs;
    private CargoApplication cargoApplication;

    private TourViewModel tourViewModel;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar);

      FragmentActivity activity = getActivity();
      if (activity != null) {
        cargoApplication = (CargoApplication) activity.getApplication();
        // The same activity-scoped TourViewModel as the dashboard, so reverts update the same
        // status log data.
        tourViewModel = new ViewModelProvider(activity).get(TourViewModel.class);
      }
    }

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.dlg_tour_select_step, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      toolbar = view.findViewById(de.belsara.common_libs.libs.R.id.toolbar);
      toolbar.setNavigationIcon(de.belsara.common_libs.libs.R.drawable.ic_clear_24px);

      toolbar.setNavigationOnClickListener(v -> dismiss());

      toolbar.setTitle(de.belsara.common_libs.libs.R.string.title_tour_step_dlg);

      RecyclerView tourStepsView = view.findViewById(R.id.rv_toursteps);

      tourStepsView.setLayoutManager(new LinearLayoutManager(getActivity()));

      adapter = new TourDetailActivity.TourStepAdapter();

      // Tapping a log in the adapter starts the revert confirmation.
      adapter.setListener(this::revertTourStatusLog);

      tourStepsView.setAdapter(adapter);

      // setTour may have been called before the view existed; the stored values are applied here.
      if (tour != null) {
        adapter.setTour(tour, statusLogs);
      }
    }

    /**
     * Stores the values and pushes them to the adapter only when the view already exists.
     */
    public void setTour(Tour tour, List<TourStatusLog> statusLogs) {
      this.tour = tour;
      this.statusLogs = statusLogs;
      if (adapter != null) {
        adapter.setTour(tour, statusLogs);
      }
    }

    /**
     * Reloads the tour's logs on the disk executor, builds a message naming each step the revert
     * would undo, and shows a confirmation on the main thread.
     */
    private void revertTourStatusLog(TourStatusLog log) {
      cargoApplication
          .getAppExecutors()
          .diskIO()
          .execute(
              () -> {
                List<TourStatusLog> tourStatusLogs =
                    cargoApplication.getDatabase().tourStatusLogDao().loadAllForTour(tour.getId());
                // Finds the position by equals, so the log must match one loaded from the
                // database.
                final int index = tourStatusLogs.indexOf(log);

                if (index == -1) {
                  Log.e(TAG, "TourStatusLog existiert nicht");
                  return;
                }

                FragmentActivity activity = getActivity();

                if (activity == null) {
                  return;
                }

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                builder.setTitle(R.string.title_revert_tour_status);
                StringBuilder messageBuilder = new StringBuilder("Wirklich zurücknehmen: \n");

                // A free tour, or the newest log, names only that log's step. Otherwise every
                // non-deleted log from this one to the newest is listed. Example: reverting B from
                // logs A, B and C on a fixed tour lists B and C.
                if (tour.getFree() || index == tourStatusLogs.size() - 1) {
                  TourStep tourStep = tour.getStep(log.getStepId());

                  messageBuilder.append(tourStep.getAction());
                } else {

                  for (int i = index, l = tourStatusLogs.size(); i < l; i++) {
                    TourStatusLog statusLog = tourStatusLogs.get(i);
                    if (statusLog.getDeleted()) {
                      continue;
                    }
                    final TourStep tourStep = tour.getStep(statusLog.getStepId());
                    messageBuilder.append(tourStep.getAction());
                    if (i != l - 1) {
                      messageBuilder.append("\n");
                    }
                  }
                }

                builder.setMessage(messageBuilder.toString());

                builder.setPositiveButton(
                    R.string.ok,
                    (dialog, which) -> {
                      tourViewModel
                          .revertTourStatusLog(log)
                          .observe(
                              getViewLifecycleOwner(),
                              r -> {
                                switch (r.status) {
                                  case "LOADING":
                                    break;
                                  case "SUCCESS":
                                    // After a successful revert, the adapter is refilled from the
                                    // view model's current log list.
                                    adapter.setTour(tour, tourViewModel.tourStatusLogsLiveData.getValue());
                                    break;
                                  case "ERROR":
                                    break;
                                }
                              });
                    });

                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {});

                // The dialog is built on the disk thread but shown on the main thread.
                cargoApplication.getAppExecutors().mainThread().execute(builder::show);
              });
    }
  }

}
