/*
 * Shows a dialog for an order's share link that opens with a loading message while a background
 * task asks the backend for the link. The task runs on the network executor, stores the link in a
 * volatile field and posts the result text back to the main thread to replace the message. The
 * share and copy buttons read that field and do nothing until it is set; close just dismisses.
 */
package de.belsara.common_libs.dialogs;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Map;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.libs.R;

/** Fetches the public share link of an order and offers to copy or share it. */
public class GetShareLinkDialog extends DialogFragment {
    private static final String TAG = "GetShareLinkDialog";
    private static final String ARG_ORDER = "order_id";

    /**
     * Written by the network thread and read by the button handlers on the main thread; volatile
     * makes the write visible there.
     */
    private volatile String link;

    /**
     * putLong unboxes orderId, so it must not be null.
     */
    public static void showShareLinkDlg(Long orderId, FragmentManager fragmentManager) {
        GetShareLinkDialog f = new GetShareLinkDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_ORDER, orderId);
        f.setArguments(args);
        f.show(fragmentManager, "GetShareLinkDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        long orderId = requireArguments().getLong(ARG_ORDER);
        Context context = requireContext();
        CargoApplication app = (CargoApplication) context.getApplicationContext();
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.title_share_link)
                .setMessage(R.string.dm_loading)
                .setPositiveButton(R.string.dm_action_share, (d, w) -> {
                    if (link != null) {
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, link);
                        startActivity(Intent.createChooser(send, getString(R.string.title_share_link)));
                    }
                })
                .setNeutralButton(R.string.dm_action_copy, (d, w) -> {
                    if (link != null) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("Link", link));
                        Toast.makeText(context, R.string.link_copied, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.dm_close, null)
                .create();
        app.getAppExecutors().networkIO().execute(() -> {
            String result;
            try {
                Map<?, ?> answer = app.getBackend().get("Order/" + orderId + "/shareLink", Map.class);
                // A null answer, or a missing or null link key, leaves link null and the message
                // shows the no-link text; any other value is turned into a string.
                link = answer == null || answer.get("link") == null ? null : String.valueOf(answer.get("link"));
                result = link != null ? link : app.getString(R.string.no_share_link);
            } catch (Backend.BackendException e) {
                Log.e(TAG, "share link failed", e);
                // On a backend error link stays unset, so share and copy do nothing, and the
                // message appends the status message to the no-link text.
                result = app.getString(R.string.no_share_link) + " " + e.getStatusMessage();
            }
            String message = result;
            app.getAppExecutors().mainThread().execute(() -> dialog.setMessage(message));
        });
        return dialog;
    }
}
