/*
 * Shows files still waiting for upload in three tabs: order files, form attachments and tour
 * files, each tab a three-column grid with one section per order, form entry or tour. Order and
 * tour sections follow database LiveData queries: a query of unsynced ids adds or removes
 * sections, and each section observes its own file list and refreshes the shared adapter. Form
 * sections are rebuilt by updateFormFilesList, which groups not-yet-uploaded attachment records by
 * FormKeyData on the disk executor and swaps sections on the main thread. A local broadcast at the
 * end of an image upload runs that rebuild again. Tab badges show pending counts, and the menu's
 * upload item or a section header button starts uploads on the network executor.
 */
package de.belsara.cargo.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.common.io.Files;

import de.belsara.cargo.app.R;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.db.FileDataDao;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.FileData;
import de.belsara.common_libs.models.FreeForm;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.container.OrderComplete;
import de.belsara.common_libs.models.enums.TargetType;
import de.belsara.common_libs.models.meta.AttachmentUploadStatus;
import de.belsara.common_libs.sync.ImageStore;
import de.belsara.common_libs.tasks.UploadFilesTask;
import de.belsara.common_libs.util.FilesService;
import de.belsara.common_libs.util.FormAttachmentService;
import de.belsara.common_libs.util.Formatters;
import de.belsara.common_libs.util.Image;
import de.belsara.common_libs.util.IntentInvoker;
import de.belsara.common_libs.util.Summary;
import de.belsara.common_libs.util.ValueHolder;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FileListFragment extends Fragment {

    public static String TAG = "FileListFragment";
    private RecyclerView orderFilesRecyclerView;
    private SectionedRecyclerViewAdapter orderFilesAdapter;
    /**
     * Held so that initOrderFilesList can detach the observers of an earlier query before it
     * replaces it with a fresh one; unsyncedTourLiveData plays the same role for the tour tab.
     */
    private LiveData<List<Long>> unsyncedOrderLiveData;
    private RecyclerView formFilesRecyclerView;
    private SectionedRecyclerViewAdapter formFilesAdapter;
    private RecyclerView tourFilesRecyclerView;
    private SectionedRecyclerViewAdapter tourFilesAdapter;
    private LiveData<List<Long>> unsyncedTourLiveData;
    private TabLayout tabLayout;
    private CargoApplication cargoApplication;
    private AppDatabase appDatabase;

    /**
     * Rebuilds the form tab when an image upload finishes. The action is compared ignoring case.
     * It is registered in onAttach and unregistered in onDetach, so it only receives while the
     * fragment is attached.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("de.belsara.cargo.app.intent.SYNC_IMAGE_UPLOAD_END".equalsIgnoreCase(action)) {
                updateFormFilesList();
            }
        }
    };
    private ImageStore imageStore;

    /**
     * Empty public constructor, which the platform needs to recreate the fragment by reflection
     * after a configuration change or process restart.
     */
    public FileListFragment() {
    }

    public static FileListFragment newInstance() {
        FileListFragment fragment = new FileListFragment();
        return fragment;
    }

    /**
     * Turns on the options menu so onCreateOptionsMenu adds the upload action. It also caches the
     * application and its database, which the loaders and the inner sections use later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        cargoApplication = (CargoApplication) requireActivity().getApplication();
        appDatabase = cargoApplication.getDatabase();
    }

    /**
     * The order of steps matters. The three recycler views and adapters are created first because
     * the tab listener and the list loaders write into them. The loaders start last because the
     * badge observers read tabLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_file_list, container, false);
        this.imageStore = ImageStore.getInstance(getActivity());
        this.initOrderFilesView(root);
        this.initFormFilesView(root);
        this.initTourFilesView(root);

        tabLayout = root.findViewById(R.id.tabs);

        // Positions 0, 1 and 2 stand for the order, form and tour lists. Each switch makes the
        // newly selected list VISIBLE and the list being left GONE.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        orderFilesRecyclerView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        formFilesRecyclerView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tourFilesRecyclerView.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        orderFilesRecyclerView.setVisibility(View.GONE);
                        break;
                    case 1:
                        formFilesRecyclerView.setVisibility(View.GONE);
                        break;
                    case 2:
                        tourFilesRecyclerView.setVisibility(View.GONE);
                        break;
                }
            }

            // Nothing to do, because the reselected tab's list is already visible.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The order and tour lists observe LiveData tied to the view lifecycle, so they can only
        // start once the view exists. The form list is a one-shot query that is run again on each
        // upload-end broadcast.
        this.initOrderFilesList();
        this.updateFormFilesList();
        this.initTourFilesList();

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_file_list, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the upload action is handled here. Any other item falls through to the default Fragment
     * handling, which returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_upload) {
            this.uploadAllFiles();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers the local broadcast receiver as soon as the fragment has a host, and onDetach
     * undoes it. This gives one registration per attach.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.listenBroadCasts();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) calls this and registers the receiver, once.
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.unlistenBroadCasts();
    }

    /**
     * Runs UploadFilesTask on the network executor so the upload work stays off the main thread.
     */
    private void uploadAllFiles() {

        this.cargoApplication.getAppExecutors().networkIO().execute(() -> {
            new UploadFilesTask(cargoApplication).execute();
        });
    }

    /**
     * Builds a three-column grid in which a section header spans all three columns and each file
     * takes one cell. For example, a section with four files shows a header row, a full row of
     * three files and a row with one file.
     */
    private void initOrderFilesView(View root) {
        this.orderFilesAdapter = new SectionedRecyclerViewAdapter();
        this.orderFilesRecyclerView = root.findViewById(R.id.recyclerview_order_files);
        GridLayoutManager glm = new GridLayoutManager(getContext(), 3);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(orderFilesAdapter.getSectionItemViewType(position)) {
                    case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        this.orderFilesRecyclerView.setLayoutManager(glm);
        this.orderFilesRecyclerView.setAdapter(this.orderFilesAdapter);
    }

    /**
     * Same grid and span rule as the order view, applied to the form adapter.
     */
    private void initFormFilesView(View root) {
        this.formFilesAdapter = new SectionedRecyclerViewAdapter();
        this.formFilesRecyclerView = root.findViewById(R.id.recyclerview_form_files);
        GridLayoutManager glm = new GridLayoutManager(getContext(), 3);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(formFilesAdapter.getSectionItemViewType(position)) {
                    case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        this.formFilesRecyclerView.setLayoutManager(glm);
        this.formFilesRecyclerView.setAdapter(this.formFilesAdapter);
    }

    /**
     * Same grid as the order view. The span rule is written as an if here but gives the same
     * 3-or-1 result.
     */
    private void initTourFilesView(View root) {
        this.tourFilesAdapter = new SectionedRecyclerViewAdapter();
        this.tourFilesRecyclerView = root.findViewById(R.id.recyclerview_tour_files);
        GridLayoutManager glm = new GridLayoutManager(getContext(), 3);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if ( tourFilesAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER )
                    return 3;
                return 1;
            }
        });
        this.tourFilesRecyclerView.setLayoutManager(glm);
        this.tourFilesRecyclerView.setAdapter(this.tourFilesAdapter);
    }

    /**
     * Keeps orderFilesAdapter in step with the set of order ids that still have unsynced files.
     * Section tags are the order ids written as decimal strings, which the observer parses back
     * with Long.valueOf.
     */
    private void initOrderFilesList() {
        FileDataDao fileDataDao = cargoApplication.getDatabase().fileDataDao();

        // Removes the observers of a previous query before replacing it, so a second call does not
        // leave two observers writing into the same adapter.
        if ( unsyncedOrderLiveData != null && unsyncedOrderLiveData.hasActiveObservers() ) {
            unsyncedOrderLiveData.removeObservers(getViewLifecycleOwner());
        }

        unsyncedOrderLiveData = fileDataDao.getUnsyncedOrdersAsync();

        unsyncedOrderLiveData.observe(getViewLifecycleOwner(), ids -> {

            // Iterates a copy of the sections map so sections can be removed inside the loop. Ids
            // that already have a section are taken out of ids, leaving only new ids for the next
            // loop. Example: sections 5 and 8 with ids [8, 9] remove section 5, keep 8 and drop it
            // from ids, then add a section for 9.
            for (Map.Entry<String, Section> section: orderFilesAdapter.getCopyOfSectionsMap().entrySet()) {
                String id = section.getKey();
                OrderSection orderSection = (OrderSection) section.getValue();

                Long orderId = Long.valueOf(id);

                if ( ! ids.contains(orderId) ) {
                    // destroy detaches the section's own file-list observer first, so the dropped
                    // section stops refreshing the adapter.
                    orderSection.destroy();
                    orderFilesAdapter.removeSection(orderSection);
                    orderFilesAdapter.notifyDataSetChanged();
                } else {
                    ids.remove(orderId);
                }
            }

            // Every id still in the list is new, and its OrderSection starts its own file query in
            // its constructor.
            for (Long id: ids
            ) {
                this.orderFilesAdapter.addSection(String.valueOf(id), new OrderSection( id));
            }
        });

        // The badge on tab 0 shows the number of unsynced order files and is hidden when that
        // number is zero.
        fileDataDao.getUnsyncedOrderFileCount().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable final Integer count) {
                // requireNonNull turns a missing tab at position 0 into an immediate
                // NullPointerException instead of a later failure.
                BadgeDrawable badgeDrawable = Objects.requireNonNull(tabLayout.getTabAt(0)).getOrCreateBadge();

                if ( count != 0 ) {
                    badgeDrawable.setVisible(true);
                    badgeDrawable.setNumber(count);
                } else {
                    badgeDrawable.setVisible(false);
                }


            }
        });
    }

    /**
     * Does the same reconciliation as initOrderFilesList, but for tour ids, TourSection instances
     * and the badge on tab 2.
     */
    private void initTourFilesList() {

        FileDataDao fileDataDao = cargoApplication.getDatabase().fileDataDao();

        if (unsyncedTourLiveData != null && unsyncedTourLiveData.hasActiveObservers()) {
            unsyncedTourLiveData.removeObservers(getViewLifecycleOwner());
        }

        unsyncedTourLiveData = fileDataDao.getUnsyncedToursAsync();

        // Removes sections whose tour id is no longer unsynced, drops kept ids from the list, and
        // adds a section for each id left over.
        unsyncedTourLiveData.observe(getViewLifecycleOwner(), ids -> {
            for (Map.Entry<String, Section> section: tourFilesAdapter.getCopyOfSectionsMap().entrySet()) {
                String id = section.getKey();
                TourSection tourSection = (TourSection) section.getValue();

                Long tourId = Long.valueOf(id);

                if ( ! ids.contains(tourId) ) {
                    tourSection.destroy();
                    tourFilesAdapter.removeSection(tourSection);
                    tourFilesAdapter.notifyDataSetChanged();
                } else {
                    ids.remove(tourId);
                }
            }

            for (Long id: ids
            ) {
                this.tourFilesAdapter.addSection(String.valueOf(id), new TourSection( id));
            }

        });

        // The badge on tab 2 counts unsynced tour files and is hidden when the count is zero.
        fileDataDao.getUnsyncedTourFileCount().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable final Integer count) {
                BadgeDrawable badgeDrawable = Objects.requireNonNull(tabLayout.getTabAt(2)).getOrCreateBadge();

                if ( count != 0 ) {
                    badgeDrawable.setVisible(true);
                    badgeDrawable.setNumber(count);
                } else {
                    badgeDrawable.setVisible(false);
                }
            }
        });
    }

    /**
     * Runs once when the view is created and again on every upload-end broadcast. It does not
     * observe LiveData, so the form tab only changes when this method is called.
     */
    private void updateFormFilesList() {
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity at the time of the call.
        final CargoApplication cargoApplication = (CargoApplication) requireActivity().getApplication();
        // The database query and the grouping run on the disk executor. The sections, badge and
        // refresh are handed back to the main thread because they touch views.
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            List<AttachmentUploadStatus> uploadStatusList = this.appDatabase.attachmentUploadStatusDao().getNotUploaded();

            // Groups attachment records by FormKeyData, whose equals and hashCode cover order,
            // form and entry id. Example: two records for order 7, form 3, entry 1 and one record
            // for entry 2 give two keys, with lists of two and one.
            Map<FormKeyData, List<AttachmentUploadStatus>> attachmentsByKey = new HashMap<>();

            for (AttachmentUploadStatus attachmentUploadStatus: uploadStatusList) {
                FormKeyData key = new FormKeyData(attachmentUploadStatus);
                List<AttachmentUploadStatus> files;
                if (!attachmentsByKey.containsKey(key)) {
                    files = new ArrayList<>();
                    attachmentsByKey.put(key, files);
                } else {
                    files = attachmentsByKey.get(key);
                }
                // files cannot be null at this point, because the key was either just put with a
                // new list or already mapped to one.
                Objects.requireNonNull(files).add(attachmentUploadStatus);
            }

            cargoApplication.getAppExecutors().mainThread().execute(() ->  {
                // Sections whose key is gone (all their attachments uploaded) are removed; the others
                // are replaced with their current list.
                for (Map.Entry<String, Section> section : formFilesAdapter.getCopyOfSectionsMap().entrySet()) {
                    boolean kept = false;
                    // A section is kept only if some current key's string equals its tag. Each
                    // section is checked against every key.
                    for (FormKeyData key : attachmentsByKey.keySet()) kept |= key.asString().equals(section.getKey());
                    if (!kept) formFilesAdapter.removeSection(section.getValue());
                }
                for (Map.Entry<FormKeyData, List<AttachmentUploadStatus>> entry : attachmentsByKey.entrySet()) {
                    // Every key gets a fresh FormSection, and each one starts its own lookup of
                    // order, form and location on the disk executor in its constructor.
                    this.formFilesAdapter.addSection(entry.getKey().asString(), new FormSection(entry.getKey(), entry.getValue()  ));
                }
                // The badge on tab 1 counts attachment records, not sections. Three records in two
                // sections show 3.
                BadgeDrawable badgeDrawable = Objects.requireNonNull(tabLayout.getTabAt(1)).getOrCreateBadge();
                if ( !uploadStatusList.isEmpty() ) {
                    badgeDrawable.setVisible(true);
                    badgeDrawable.setNumber(uploadStatusList.size());
                } else {
                    badgeDrawable.setVisible(false);
                }
                // One full refresh covers all the removals and additions above.
                this.formFilesAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Only the upload-end action passes this filter, so the receiver gets no other broadcasts
     * through this registration.
     */
    private void listenBroadCasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.belsara.cargo.app.intent.SYNC_IMAGE_UPLOAD_END");

        // Register the receiver
        LocalBroadcastManager.getInstance( requireActivity()).registerReceiver(receiver, filter);
    }

    /**
     * Unregisters the same receiver instance that listenBroadCasts registered.
     */
    private void unlistenBroadCasts() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver( receiver);
    }

    /**
     * Header holder shared by the order, tour and form sections. Order and tour headers hide the
     * deleted note and the order overview, while form headers switch between them.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        private final TextView tvDeleted;
        private final ImageButton deleteButton;
        private final ImageButton uploadButton;
        private final View orderOverview;
        private final TextView orderVehicle;
        private final TextView orderLocation;

        HeaderViewHolder(View view) {
            super(view);

            this.tvTitle = view.findViewById(R.id.tvTitle);
            this.tvDeleted = view.findViewById(R.id.tvDeleted);
            this.deleteButton = view.findViewById(R.id.delete_button);
            this.uploadButton = view.findViewById(R.id.upload_button);
            this.orderOverview = view.findViewById(R.id.order_overview);
            this.orderVehicle = view.findViewById(R.id.tv_order_vehicle);
            this.orderLocation = view.findViewById(R.id.tv_order_location);
        }
    }
    /**
     * Holds one file cell. bind sets only the file name and bindFile sets the date and thumbnail,
     * so the order and tour sections call both, while FormSection sets the name itself.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView fileNameView;
        TextView creationDateView;
        ImageButton deleteButton;

        FileViewHolder(View view) {
            super(view);

            this.imageView = view.findViewById(R.id.image_view);
            this.fileNameView = view.findViewById(R.id.file_name);
            this.creationDateView = view.findViewById(R.id.creation_date);
            this.deleteButton = view.findViewById(R.id.delete_button);
        }

        void bind(FileData item) {
            this.fileNameView.setText(item.getFileName());
        }

        /**
         * The date shown is the file's last-modified time. Files whose MIME type starts with
         * image/ are loaded by Glide from their path; any other type shows a generic file icon.
         */
        void bindFile(File file, String mimeType) {
            this.creationDateView.setText(Formatters.format(new Date(file.lastModified())));

            if (mimeType.startsWith("image/")) {
                Glide
                        .with(this.imageView)
                        .load(file.getAbsolutePath())
                        .into(this.imageView);
            } else {
                Glide
                        .with(this.imageView)
                        .load(de.belsara.common_libs.libs.R.drawable.ic_file_copy_24px)
                        .into(this.imageView);

            }
        }
    }
    /**
     * One section per order. It observes that order's unsynced files and redraws the whole order
     * adapter on every change. list stays null until the first emission, which
     * getContentItemsTotal counts as zero items.
     */
    private class OrderSection extends StatelessSection {
        private Long orderId;
        private LiveData<List<FileData>> unsyncedFilesLiveData;
        private List<FileData> list;

        public OrderSection(Long  orderId) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.view_image)
                    .headerResourceId(R.layout.section_folder_header)
                    .build());

            this.orderId = orderId;

            // The observer is bound to the view lifecycle, and destroy removes it when
            // initOrderFilesList drops the section.
            unsyncedFilesLiveData = cargoApplication.getDatabase().fileDataDao().getUnsyncedForOrderAsync(orderId);

            unsyncedFilesLiveData.observe(getViewLifecycleOwner(), list -> {
                this.list = list;
                orderFilesAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getContentItemsTotal() {
            return list == null ? 0 : list.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new FileViewHolder(view);
        }

        /**
         * Resolves the FileData to its local file through FilesService and picks the thumbnail
         * from the file's MIME type. Tapping the image opens the file with IntentInvoker; the
         * delete button asks for confirmation first.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;

            FileData fileData = list.get(position);
            File file = FilesService.getFile(getActivity(), fileData);

            String mimeType = FilesService.getMimeType(file.getAbsolutePath());

            fileViewHolder.bind(fileData);

            fileViewHolder.imageView.setOnClickListener(v -> IntentInvoker.viewFile(getActivity(), file));
            fileViewHolder.deleteButton.setOnClickListener(v -> deleteFile(fileData));

            fileViewHolder.bindFile(file, mimeType);
        }

        /**
         * Deletes the file only after the user confirms with OK; cancel closes the dialog and does
         * nothing.
         */
        private void deleteFile(FileData fileData) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            builder.setTitle(R.string.title_confirm_delete);
            builder.setMessage(R.string.descr_confirm_delete_unsynced_file);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                FilesService.deleteFile(getActivity(), fileData);
            });
            builder.setNegativeButton(R.string.cancel, ((dialog, which) -> {}));

            builder.show();
        }

        /**
         * Same confirmation flow as deleteFile, but on OK it removes every unsynced file of the
         * given order through FilesService.
         */
        private void deleteFiles(Long orderId) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            builder.setTitle(R.string.title_confirm_delete);
            builder.setMessage(R.string.descr_confirm_delete_unsynced_files_for_order);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                FilesService.deleteUnsyncedFilesForOrder(getActivity(), orderId);
            });
            builder.setNegativeButton(R.string.cancel, ((dialog, which) -> {}));

            builder.show();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * The title is the bare order id. The upload button sends this order's files through the
         * backend on the network executor, and the delete button goes through the confirmation
         * dialog in deleteFiles.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(String.valueOf(orderId));

            headerHolder.tvDeleted.setVisibility(View.GONE);
            headerHolder.orderOverview.setVisibility(View.GONE);
            headerHolder.uploadButton.setOnClickListener(v -> {
                cargoApplication.getAppExecutors().networkIO().execute(() -> {
                    cargoApplication.getBackend().uploadFilesForOrder(orderId);
                });
            });
            headerHolder.deleteButton.setOnClickListener(v -> {
                deleteFiles(orderId);
            });
        }
        /**
         * Uses hasObservers rather than hasActiveObservers, as the list loaders do, so observers
         * are removed even while the view is stopped.
         */
        public void destroy() {
            if ( unsyncedFilesLiveData != null && unsyncedFilesLiveData.hasObservers())  {
                unsyncedFilesLiveData.removeObservers(getViewLifecycleOwner());
            }
        }
    }
    /**
     * Mirrors OrderSection but is keyed by tour id. It queries getUnsyncedForTourAsync, uploads
     * with uploadFilesForTour and deletes with deleteUnsyncedFilesForTour.
     */
    private class TourSection extends StatelessSection {
        private Long tourId;
        private LiveData<List<FileData>> unsyncedFilesLiveData;
        private List<FileData> list;

        public TourSection(Long  tourId) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.view_image)
                    .headerResourceId(R.layout.section_folder_header)
                    .build());

            this.tourId = tourId;

            unsyncedFilesLiveData = cargoApplication.getDatabase().fileDataDao().getUnsyncedForTourAsync(tourId);

            // Each emission replaces list and redraws the whole tour adapter, not just this
            // section.
            unsyncedFilesLiveData.observe(getViewLifecycleOwner(), list -> {
                this.list = list;
                tourFilesAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getContentItemsTotal() {
            return list == null ? 0 : list.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new FileViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;

            FileData fileData = list.get(position);
            File file = FilesService.getFile(getActivity(), fileData);

            String mimeType = FilesService.getMimeType(file.getAbsolutePath());

            fileViewHolder.bind(fileData);

            fileViewHolder.imageView.setOnClickListener(v -> IntentInvoker.viewFile(getActivity(), file));
            fileViewHolder.deleteButton.setOnClickListener(v -> deleteFile(fileData));

            fileViewHolder.bindFile(file, mimeType);
        }

        private void deleteFile(FileData fileData) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            builder.setTitle(R.string.title_confirm_delete);
            builder.setMessage(R.string.descr_confirm_delete_unsynced_file);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                FilesService.deleteFile(getActivity(), fileData);
            });
            builder.setNegativeButton(R.string.cancel, ((dialog, which) -> {}));

            builder.show();
        }

        /**
         * On OK, removes all unsynced files of this tour through FilesService.
         */
        private void deleteFiles(Long tourId) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            builder.setTitle(R.string.title_confirm_delete);
            builder.setMessage(R.string.descr_confirm_delete_unsynced_files_for_order);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                FilesService.deleteUnsyncedFilesForTour(getActivity(), tourId);
            });
            builder.setNegativeButton(R.string.cancel, ((dialog, which) -> {}));

            builder.show();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(String.valueOf(tourId));

            headerHolder.tvDeleted.setVisibility(View.GONE);
            headerHolder.orderOverview.setVisibility(View.GONE);
            headerHolder.uploadButton.setOnClickListener(v -> {
                cargoApplication.getAppExecutors().networkIO().execute(() -> {
                    cargoApplication.getBackend().uploadFilesForTour(tourId);
                });
            });
            headerHolder.deleteButton.setOnClickListener(v -> {
                deleteFiles(tourId);
            });
        }
        /**
         * Called by initTourFilesList before the section is removed, so its observer stops writing
         * into the tour adapter.
         */
        public void destroy() {
            if ( unsyncedFilesLiveData != null && unsyncedFilesLiveData.hasObservers())  {
                unsyncedFilesLiveData.removeObservers(getViewLifecycleOwner());
            }
        }
    }

    /**
     * One section per form entry key. Its item list is fixed at construction. The order, free form
     * and service-point location load on the disk executor and stay null until that load ends, so
     * a header bound before then shows the deleted note.
     */
    private class FormSection extends StatelessSection {

        private OrderComplete orderComplete;
        private List<AttachmentUploadStatus> list;
        private FreeForm freeForm;
        private Location targetLocation;

        FormSection(FormKeyData formKeyData, List<AttachmentUploadStatus> list) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.view_image_form)
                    .headerResourceId(R.layout.section_form_header)
                    .build());

            this.list = list;

            // The location is looked up through the first assignment's SERVICE_POINT target. A
            // null at any point in that chain leaves targetLocation null.
            cargoApplication.getAppExecutors().diskIO().execute(() -> {
                orderComplete = appDatabase.orderModel().findComplete(formKeyData.orderId);
                freeForm = appDatabase.freeFormModel().find(formKeyData.formId);

                if (orderComplete != null && orderComplete.assignment != null && ! orderComplete.assignment.isEmpty() ) {
                    Assignment assignment = orderComplete.assignment.get(0);

                    if (assignment != null) {
                        Target target = assignment.getTarget(TargetType.SERVICE_POINT.toString());

                        if (target != null) {
                            targetLocation = appDatabase.locationModel().find(target.getLocationId());
                        }
                    }

                }

                // The refresh is posted to the main thread so the headers rebind with the loaded
                // order and form data.
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    formFilesAdapter.notifyDataSetChanged();
                });
            });
        }

        @Override
        public int getContentItemsTotal() {
            // list comes from the grouping map in updateFormFilesList, so this count has no null
            // check, unlike the order and tour sections.
            return list.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new FileViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            FileViewHolder itemHolder = (FileViewHolder) holder;

            AttachmentUploadStatus attachmentUploadStatus = list.get(position);

            // Guava strips the stored name's extension, and FormAttachmentService then builds the
            // file path with the extension argument "JPG".
            String filename = Files.getNameWithoutExtension(attachmentUploadStatus.getFilename());

            // use the local id as entry id when one is set
            ValueHolder<File> vh = new ValueHolder<>();
            if (attachmentUploadStatus.getLocalId() == null)
                    vh.setValue(FormAttachmentService.getFreeFormEntryAttachmentFile(requireContext(), attachmentUploadStatus.getOrderId(),
                    attachmentUploadStatus.getFormId(), attachmentUploadStatus.getEntryId(), filename, "JPG"));
            else
                vh.setValue(FormAttachmentService.getFreeFormEntryAttachmentFile(requireContext(), attachmentUploadStatus.getOrderId(),
                        attachmentUploadStatus.getFormId(), attachmentUploadStatus.getLocalId(), filename, "JPG"));

            // The name and date come from the resolved file on disk rather than the upload record.
            // Tapping the image shows it through Image.showImage.
            String mimeType = FilesService.getMimeType(vh.getValue().getAbsolutePath());

            itemHolder.fileNameView.setText(vh.getValue().getName());
            itemHolder.creationDateView.setText(Formatters.format(new Date(vh.getValue().lastModified())));

            itemHolder.imageView.setOnClickListener(v -> Image.showImage(FileListFragment.this.getActivity(), vh.getValue()));

            itemHolder.bindFile(vh.getValue(), mimeType);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            // a recycled header must not keep another section's form name
            headerHolder.tvTitle.setText(freeForm != null ? freeForm.formName : null);

            // With no OrderComplete, either because none was found or because loading has not
            // finished, the deleted note is shown and the order overview is hidden.
            if (orderComplete == null) {
                headerHolder.tvDeleted.setVisibility(View.VISIBLE);
                headerHolder.orderOverview.setVisibility(View.GONE);
            } else {
                headerHolder.tvDeleted.setVisibility(View.GONE);
                headerHolder.orderOverview.setVisibility(View.VISIBLE);

                // The vehicle and location come from the first assignment only, and the location
                // text is set only when targetLocation was found.
                if (orderComplete.assignment != null && ! orderComplete.assignment.isEmpty() ) {
                    Assignment assignment = orderComplete.assignment.get(0);
                    if (assignment != null) {
                        headerHolder.orderVehicle.setText(Summary.buildVehicleSummary(assignment.getVehicle()));

                        if(targetLocation != null) {
                            headerHolder.orderLocation.setText(Summary.buildLocationSummary(targetLocation));
                        }
                    }
                }
            }

            // Uploads just this section's attachment records with UploadFilesTask on the network
            // executor.
            headerHolder.uploadButton.setOnClickListener(v -> {
                cargoApplication.getAppExecutors().networkIO().execute(() -> {
                    new UploadFilesTask(cargoApplication).uploadAttachments(list);
                });
            });
        }
    }


    /**
     * Grouping key for attachment records. Two keys are equal when form, order and entry ids all
     * match, with nulls compared through Objects.equals, and asString gives the matching section
     * tag.
     */
    public static class FormKeyData {
        private Long formId;
        private Long orderId;
        private Long formEntryId;

        /**
         * Copies the entry id, not the local id, so records that differ only in local id share a
         * key and a section.
         */
        FormKeyData(AttachmentUploadStatus attachmentUploadStatus) {
            formId = attachmentUploadStatus.getFormId();
            orderId = attachmentUploadStatus.getOrderId();
            formEntryId = attachmentUploadStatus.getEntryId();
        }

        Long getFormId() {
            return formId;
        }
        Long getOrderId() {
            return orderId;
        }
        Long getFormEntryId() {
            return formEntryId;
        }
        String asString() {
            // Joins order id, form id and entry id with "/", in that order. For example,
            // order 7, form 3 and entry null give "7/3/null". This string is the section key in
            // formFilesAdapter.
            return "" + getOrderId() + "/" + getFormId() + "/" + getFormEntryId();
        }

        /**
         * Equality over the same three ids that asString joins means equal keys always give equal
         * strings, which the section matching in updateFormFilesList relies on.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FormKeyData that = (FormKeyData) o;
            return Objects.equals(getFormId(), that.getFormId()) && Objects.equals(getOrderId(), that.getOrderId()) && Objects.equals(getFormEntryId(), that.getFormEntryId());
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, as HashMap grouping requires.
            return Objects.hash(getFormId(), getOrderId(), getFormEntryId());
        }
    }
}
