package de.belsara.common_libs.util;

import java.util.Date;

import de.belsara.common_libs.models.GeoLocation;
import de.belsara.common_libs.models.Location;

public final class Geo {
    /** A position older than this is not "current". */
    public static final long MAX_AGE_MS = 5 * 60 * 1000L;

    private Geo() {
    }

    /** Non-null, with both coordinates set and not both 0. */
    public static boolean isValidLocation(Location location) {
        if (location == null || location.getLatitude() == null || location.getLongitude() == null) {
            return false;
        }
        return location.getLatitude() != 0d || location.getLongitude() != 0d;
    }

    /** Non-null, with coordinates, and taken within the last 5 minutes (when it has a time). */
    public static boolean isCurrentLocation(GeoLocation location) {
        if (location == null || location.getLatitude() == null || location.getLongitude() == null) {
            return false;
        }
        Date time = location.getTimestamp();
        return time == null || System.currentTimeMillis() - time.getTime() <= MAX_AGE_MS;
    }
}
