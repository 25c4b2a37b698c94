package de.belsara.common_libs.interfaces;

/**
 * Outcome of an asynchronous operation such as {@code CargoApplication.startSession}, delivered on
 * the main thread. {@code error} is null on success.
 */
public interface Callback {
    void onDone(boolean success, String error);
}
