/*
 * Shows a title/message confirmation as a DialogFragment. create() puts title and message into the
 * arguments bundle, which onCreateDialog reads back; button texts and listeners are plain fields
 * set afterwards through the setters and read only when the dialog is built, so they must be set
 * before it is shown. The OK button is always there, the no button only when its text or listener
 * is set, and back or outside-touch cancels go to the cancel listener.
 */
package de.belsara.common_libs.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A title/message dialog with an OK button and an optional "no" button (shown when a no text or
 * listener is set). Listeners are kept in the instance only.
 */
public class ConfirmDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public interface Listener {
        void onClick(DialogInterface dialog);
    }

    private String okText;
    private String noText;
    private Listener okListener;
    private Listener noListener;
    private Listener cancelListener;

    public static ConfirmDialog create(String title, String message) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setNoText(String noText) {
        this.noText = noText;
    }

    public void setOkListener(Listener okListener) {
        this.okListener = okListener;
    }

    public void setNoListener(Listener noListener) {
        this.noListener = noListener;
    }

    public void setCancelListener(Listener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // A null okText falls back to the platform OK string; with no okListener, OK just closes
        // the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(okText != null ? okText : getString(android.R.string.ok), (d, w) -> {
                    if (okListener != null) {
                        okListener.onClick(d);
                    }
                });
        // Example: setNoListener alone gives a button labelled with the platform cancel string;
        // with neither set, the dialog has OK only.
        if (noText != null || noListener != null) {
            builder.setNegativeButton(noText != null ? noText : getString(android.R.string.cancel), (d, w) -> {
                if (noListener != null) {
                    noListener.onClick(d);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onClick(dialog);
        }
    }
}
