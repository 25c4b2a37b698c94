/*
 * Builds plain German text for sharing and display. buildOrderSummary reads an order with its
 * contractor, client, assignments and target locations from the database and writes one line per
 * item, reusing buildVehicleSummary, buildLocationSummary and targetLabel. The private join drops
 * null or blank parts, so missing fields leave no stray separators.
 */
package de.belsara.common_libs.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.exceptions.CargoException;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.Contractor;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.Vehicle;
import de.belsara.common_libs.models.container.OrderComplete;

/** Plain German text summaries of orders, vehicles and locations. */
public final class Summary {
    private Summary() {
    }

    /** Blocking (database): the order's summary for sharing. Throws when the order is not stored. */
    public static String buildOrderSummary(Context context, Long orderId) throws CargoException {
        // The database lookups below block the calling thread.
        AppDatabase db = ((CargoApplication) context.getApplicationContext()).getDatabase();
        // A null id skips the lookup and ends in the not-found exception, as does an order with no
        // stored row.
        OrderComplete complete = orderId == null ? null : db.orderModel().findComplete(orderId);
        if (complete == null || complete.order == null) {
            throw new CargoException("Auftrag " + orderId + " nicht gefunden");
        }
        Order order = complete.order;
        StringBuilder sb = new StringBuilder();
        sb.append("Auftrag ").append(text(order.getWorkorderNumber())).append('\n');
        if (order.getTargetDate() != null) {
            sb.append("Datum: ")
                    .append(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(order.getTargetDate()))
                    .append('\n');
        }
        if (complete.contractor != null && !complete.contractor.isEmpty()) {
            // Only the first contractor, and below it the first client, are written; any others
            // are ignored.
            Contractor contractor = complete.contractor.get(0);
            sb.append("Auftraggeber: ").append(text(contractor.getName())).append('\n');
        }
        if (complete.client != null && !complete.client.isEmpty()) {
            Contact client = complete.client.get(0);
            // A forename "A" with no last name gives "Kunde: A"; the phone part follows only when
            // the number is not blank.
            sb.append("Kunde: ").append(join(" ", client.getForeName(), client.getLastName()));
            if (ObjectUtilities.notEmpty(client.getPhoneNumber())) {
                sb.append(", Tel. ").append(client.getPhoneNumber());
            }
            sb.append('\n');
        }
        if (complete.assignment != null) {
            for (Assignment assignment : complete.assignment) {
                if (assignment.getVehicle() != null) {
                    // The single vehicle goes through the varargs overload, so it is formatted
                    // exactly like one entry of a vehicle list.
                    sb.append("Fahrzeug: ").append(buildVehicleSummary(assignment.getVehicle())).append('\n');
                }
                if (assignment.getTargets() == null) {
                    continue;
                }
                for (Target target : assignment.getTargets()) {
                    // One location query per target; a target without a location id, or whose
                    // location is not found, adds no line.
                    Location location = target.getLocationId() == null ? null
                            : db.locationModel().find(target.getLocationId());
                    if (location != null) {
                        sb.append(targetLabel(target.getType())).append(": ")
                                .append(buildLocationSummary(location)).append('\n');
                    }
                }
            }
        }
        // Drops the newline after the last line and any surrounding whitespace.
        return sb.toString().trim();
    }

    /** e.g. "VW Golf, B-AB 123"; several vehicles are separated by "; ". */
    public static String buildVehicleSummary(Vehicle... vehicles) {
        List<String> parts = new ArrayList<>();
        if (vehicles != null) {
            for (Vehicle v : vehicles) {
                if (v != null) {
                    // Make and model join with a space first, then with plate and colour by ", ";
                    // blank fields vanish, so make "M", model null and plate "P 1" give "M, P 1".
                    String makeModel = join(" ", v.getMake(), v.getModel());
                    parts.add(join(", ", makeModel, v.getLicensePlate(), v.getColor()));
                }
            }
        }
        // A null array, or one holding only null vehicles, gives "".
        return join("; ", parts.toArray(new String[0]));
    }

    /** e.g. "Hauptstr. 1, 12345 Berlin"; only coordinates when there is no address. */
    public static String buildLocationSummary(Location location) {
        if (location == null) {
            return "";
        }
        // Zip and city form one part first: street "Hauptstr. 1", zip "12345" and a blank city
        // give "Hauptstr. 1, 12345".
        String address = join(", ", location.getStreet(), join(" ", location.getZip(), location.getCity()));
        if (address.isEmpty() && Geo.isValidLocation(location)) {
            // The German locale writes decimal commas, so 52.52 and 13.405 become "52,52000,
            // 13,40500".
            return String.format(Locale.GERMANY, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
        }
        return address;
    }

    /** German label of a TargetType name. */
    public static String targetLabel(String type) {
        if (type == null) {
            return "Ort";
        }
        switch (type) {
            case "SERVICE_POINT":
                return "Einsatzort";
            case "LOADING_POINT":
                return "Ladeort";
            case "DELIVERY_POINT":
                return "Zielort";
            case "PROPOSED_DELIVERY_POINT":
                return "Vorgeschlagener Zielort";
            case "STORE_POINT":
                return "Abstellort";
            default:
                // Unknown names pass through unchanged.
                return type;
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static String join(String separator, String... values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            // Whitespace-only values are skipped and kept values trimmed: join(", ", " a ", null,
            // "b") gives "a, b".
            if (v != null && !v.trim().isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(v.trim());
            }
        }
        return sb.toString();
    }
}
