/*
 * Shows the files stored for an order or a tour in a three-column grid and lets the user add
 * photos. An order id in the extras selects the order's files; otherwise the tour id selects the
 * tour's files. The list is observed as LiveData from the database, so a photo registered later
 * appears without a manual refresh. A capture runs through takePicture, which requests the camera
 * permission when needed, then startCamera. startCamera creates the target file in pendingFile and
 * launches the camera with a FileProvider URI. onPictureTaken then registers or deletes that file
 * on the disk executor.
 */
package de.belsara.common_libs.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.FileData;
import de.belsara.common_libs.util.FilesService;
import de.belsara.common_libs.util.IntentInvoker;

/** The files of an order or a tour as a grid with thumbnails, plus taking new pictures with the camera app. */
public class OrderFilesActivity extends AppCompatActivity {
    private static final String EXTRA_ORDER_ID = "order_id";
    private static final String EXTRA_TOUR_ID = "tour_id";
    private static final String EXTRA_TAKE_PICTURE = "take_picture";
    /**
     * Bundle key for the path of the file the camera is writing. The activity can be destroyed
     * while the camera app is in front, and the path has to survive that.
     */
    private static final String STATE_PENDING = "pending_file";

    private CargoApplication app;
    private Long orderId;
    private Long tourId;
    /**
     * Set by startCamera and consumed by onPictureTaken; it is non-null only while a capture is
     * pending.
     */
    private File pendingFile;
    /**
     * Created together with the activity so the grid and the LiveData observer share one adapter.
     */
    private final FileAdapter adapter = new FileAdapter();
    private ActivityResultLauncher<Uri> takePicture;
    private ActivityResultLauncher<String> cameraPermission;

    /** takePicture true opens the camera right away. */
    public static void showOrderFiles(Activity activity, Long orderId, boolean takePicture) {
        activity.startActivity(new Intent(activity, OrderFilesActivity.class)
                .putExtra(EXTRA_ORDER_ID, orderId).putExtra(EXTRA_TAKE_PICTURE, takePicture));
    }

    /** takePicture true opens the camera right away. */
    public static void showTourFiles(Activity activity, Long tourId, boolean takePicture) {
        activity.startActivity(new Intent(activity, OrderFilesActivity.class)
                .putExtra(EXTRA_TOUR_ID, tourId).putExtra(EXTRA_TAKE_PICTURE, takePicture));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_files);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        app = (CargoApplication) getApplication();
        Intent intent = getIntent();
        // The hasExtra check makes the id null instead of 0 when the extra is absent; the null
        // checks below use this to tell order mode from tour mode.
        orderId = intent.hasExtra(EXTRA_ORDER_ID) ? intent.getLongExtra(EXTRA_ORDER_ID, 0) : null;
        tourId = intent.hasExtra(EXTRA_TOUR_ID) ? intent.getLongExtra(EXTRA_TOUR_ID, 0) : null;
        setTitle(orderId != null ? R.string.title_order_files : R.string.title_tour_files);
        // Restoring the pending path lets onPictureTaken still find the photo when the activity
        // was recreated during the capture.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_PENDING) != null) {
            pendingFile = new File(savedInstanceState.getString(STATE_PENDING));
        }

        RecyclerView recyclerView = findViewById(R.id.files_grid);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
        View empty = findViewById(R.id.empty_view);
        LiveData<List<FileData>> files = orderId != null
                ? app.getDatabase().fileDataDao().getForOrderAsync(orderId)
                : app.getDatabase().fileDataDao().getForTourAsync(tourId);
        // Bound to this activity's lifecycle; the empty view is shown when the list is null or
        // empty and hidden otherwise.
        files.observe(this, list -> {
            adapter.setFiles(list);
            empty.setVisibility(list == null || list.isEmpty() ? View.VISIBLE : View.GONE);
        });

        // Both launchers are registered in onCreate because the Activity Result API requires
        // registration before the activity is started.
        takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onPictureTaken);
        cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                startCamera();
            } else {
                Toast.makeText(this, "Ohne Kamera-Berechtigung keine Fotos!", Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.btn_take_picture).setOnClickListener(v -> takePicture());
        // Only on first creation, so a configuration change does not open the camera a second
        // time.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_TAKE_PICTURE, false)) {
            takePicture();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingFile != null) {
            outState.putString(STATE_PENDING, pendingFile.getAbsolutePath());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void takePicture() {
        // With the permission already granted, no dialog appears; otherwise the permission
        // callback starts the camera once the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    private void startCamera() {
        // The file is created before the camera starts, so the camera app can write straight into
        // it through the content URI.
        pendingFile = orderId != null ? FilesService.newOrderFile(this, orderId, "jpg")
                : FilesService.newTourFile(this, tourId, "jpg");
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this provider authority.
        Uri uri = FileProvider.getUriForFile(this, IntentInvoker.FILE_PROVIDER_AUTHORITY, pendingFile);
        try {
            takePicture.launch(uri);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "Keine Kamera-App gefunden!", Toast.LENGTH_LONG).show();
        }
    }

    private void onPictureTaken(Boolean success) {
        // The field is read and cleared first, so a later result cannot act on the same file
        // again; a null file means no capture was pending.
        File file = pendingFile;
        pendingFile = null;
        if (file == null) {
            return;
        }
        app.getAppExecutors().diskIO().execute(() -> {
            // The file is registered only when the camera reported success and wrote bytes.
            // Otherwise it is deleted, and if deletion fails, it is marked for deletion when the
            // VM exits.
            if (Boolean.TRUE.equals(success) && file.length() > 0) {
                FilesService.register(app, file, orderId, tourId, null);
            } else if (!file.delete()) {
                file.deleteOnExit();
            }
        });
    }

    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.Holder> {
        private final List<FileData> files = new ArrayList<>();

        /**
         * The given list is copied into the adapter's own list; a null list leaves the grid empty,
         * and notifyDataSetChanged rebinds every cell.
         */
        void setFiles(List<FileData> list) {
            files.clear();
            if (list != null) {
                files.addAll(list);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_file, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            FileData data = files.get(position);
            File file = FilesService.getFile(OrderFilesActivity.this, data);
            // Files not yet synced get a trailing " *", e.g. "photo.jpg *".
            holder.name.setText(data.getFileName() + (data.isSynced() ? "" : " *"));
            // Glide loads the local file as a center-cropped thumbnail and shows the copy icon
            // when it cannot load or decode the file, e.g. for non-image files.
            Glide.with(holder.image).load(file).centerCrop().error(R.drawable.ic_file_copy_24px).into(holder.image);
            holder.itemView.setOnClickListener(v -> IntentInvoker.viewFile(OrderFilesActivity.this, file));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView name;

            Holder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.file_thumbnail);
                name = itemView.findViewById(R.id.file_label);
            }
        }
    }
}
