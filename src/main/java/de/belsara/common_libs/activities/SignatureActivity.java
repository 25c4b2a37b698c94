/*
 * Lets the user draw a signature on a SignaturePad and, on save, writes it as a PNG into a new
 * file for the order named in the intent, then registers that file with the order. Encoding, the
 * file write, the order lookup and registration run on the disk I/O executor. The toast, the
 * result and finish follow on the main thread. The save button is disabled before the work starts,
 * so a second tap cannot write a second file.
 */
package de.belsara.common_libs.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.util.FilesService;

/** Takes a signature for an order and stores it as a PNG file of the order (uploaded with the order's files). */
public class SignatureActivity extends AppCompatActivity {
    private static final String TAG = "SignatureActivity";
    private static final String EXTRA_ORDER_ID = "order_id";

    private SignaturePad signaturePad;

    /**
     * Does nothing when activity is null. The Long is stored boxed; when it is null, getLongExtra
     * in save falls back to 0.
     */
    public static void getSignatureForOrder(Activity activity, Long orderId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SignatureActivity.class).putExtra(EXTRA_ORDER_ID, orderId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        setTitle(R.string.title_signature);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        signaturePad = findViewById(R.id.signature_pad);
        findViewById(R.id.btn_clear).setOnClickListener(v -> signaturePad.clear());
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void save() {
        // An empty pad is rejected with a toast, and nothing is written.
        if (signaturePad.isEmpty()) {
            Toast.makeText(this, "Bitte unterschreiben!", Toast.LENGTH_LONG).show();
            return;
        }
        // A missing extra gives 0.
        long orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, 0);
        // Read on the main thread before the background task, which then uses only this bitmap and
        // not the view.
        Bitmap bitmap = signaturePad.getSignatureBitmap();
        CargoApplication app = (CargoApplication) getApplication();
        findViewById(R.id.btn_save).setEnabled(false);
        app.getAppExecutors().diskIO().execute(() -> {
            String message;
            File file = FilesService.newOrderFile(app, orderId, "png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // The order is looked up only for its assignment id. When the order is not in the
                // database, the file is registered with a null assignment.
                Order order = app.getDatabase().orderModel().find(orderId);
                FilesService.register(app, file, orderId, null, order != null ? order.getAssignmentId() : null);
                message = "Unterschrift gespeichert";
            } catch (IOException e) {
                Log.e(TAG, "writing signature failed", e);
                message = "Unterschrift konnte nicht gespeichert werden!";
            }
            // Needed because message is assigned in both the try and the catch branch, so it is
            // not effectively final and the lambda cannot capture it.
            String m = message;
            app.getAppExecutors().mainThread().execute(() -> {
                // Uses the application context, so the toast still shows after this activity
                // finishes.
                Toast.makeText(app, m, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            });
        });
    }
}
