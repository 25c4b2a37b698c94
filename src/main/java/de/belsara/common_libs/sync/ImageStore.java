package de.belsara.common_libs.sync;

import android.content.Context;

/**
 * The app-wide store of images (one instance). The files themselves are handled by
 * {@link de.belsara.common_libs.util.FilesService}.
 */
public final class ImageStore {
    private static ImageStore instance;

    private ImageStore() {
    }

    public static synchronized ImageStore getInstance(Context context) {
        if (instance == null) {
            instance = new ImageStore();
        }
        return instance;
    }
}
