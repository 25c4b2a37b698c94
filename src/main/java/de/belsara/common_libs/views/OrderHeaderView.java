/*
 * Builds a fixed set of text views in code: a top line with the workorder number and the target
 * date, then five optional lines that start hidden. Each optional setter builds its text and
 * passes it to FieldView.show, which hides the line when the text is blank; the number and date
 * are set directly. The static join, addressOf and isEmpty helpers build these texts, and
 * StatusView uses isEmpty as well.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Contractor;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Vehicle;
import de.belsara.common_libs.util.Formatters;

import java.util.Date;

/**
 * The order's summary at the top of the dashboard: workorder number and target date, vehicle,
 * service point address, diagnosis, info and contractor. Empty lines are hidden.
 */
public class OrderHeaderView extends LinearLayout {
    private final TextView workorderNumberView;
    private final TextView targetDateView;
    private final TextView vehicleView;
    private final TextView servicePointView;
    private final TextView diagnosisView;
    private final TextView infoView;
    private final TextView contractorView;

    public OrderHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = FieldView.dp(context, 12);
        setPadding(pad, pad, pad, pad);
        setClickable(true);
        LinearLayout top = new LinearLayout(context);
        workorderNumberView = FieldView.text(context, 20, true);
        targetDateView = FieldView.text(context, 16, false);
        targetDateView.setPadding(pad, 0, 0, 0);
        // Zero width with weight 1 lets the number take the free space and pushes the date to the
        // right edge.
        top.addView(workorderNumberView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        top.addView(targetDateView);
        addView(top);
        vehicleView = FieldView.text(context, 16, false);
        servicePointView = FieldView.text(context, 16, false);
        diagnosisView = FieldView.text(context, 14, true);
        infoView = FieldView.text(context, 14, false);
        contractorView = FieldView.text(context, 14, false);
        // Each optional line is added hidden and appears only when its setter gets non-blank text.
        for (TextView tv : new TextView[]{vehicleView, servicePointView, diagnosisView, infoView, contractorView}) {
            addView(tv);
            tv.setVisibility(GONE);
        }
    }

    public void setWorkorderNumber(String workorderNumber) {
        workorderNumberView.setText(workorderNumber);
    }

    public void setTargetDate(Date targetDate) {
        targetDateView.setText(Formatters.format(targetDate));
    }

    public void setVehicle(Vehicle vehicle) {
        // Nested joins drop missing parts: plate "B-AB 123", make "VW" and a null model give "B-AB
        // 123 VW"; if all three are blank, the line is hidden.
        FieldView.show(vehicleView, vehicle == null ? null
                : join(" ", vehicle.getLicensePlate(), join(" ", vehicle.getMake(), vehicle.getModel())));
    }

    public void setServicePoint(Location location) {
        FieldView.show(servicePointView, addressOf(location));
    }

    public void setDiagnosis(String diagnosis) {
        FieldView.show(diagnosisView, diagnosis);
    }

    public void setInfo(String info) {
        FieldView.show(infoView, info);
    }

    /** Shows "Auftraggeber: name (Auftragsnr. number)"; hidden when both are empty. */
    public void setContractor(Contractor contractor, String contractorOrderNumber) {
        String name = contractor == null ? null : contractor.getName();
        // A blank order number is dropped; otherwise it is wrapped in the
        // dv_contractor_order_number text.
        String number = isEmpty(contractorOrderNumber) ? null
                : getContext().getString(R.string.dv_contractor_order_number, contractorOrderNumber);
        // With only a name or only a number, that part is used alone; with neither, text is null
        // and the line hides.
        String text = join(" ", name, number);
        FieldView.show(contractorView, text == null ? null : getContext().getString(R.string.dv_contractor, text));
    }

    /** "name, street, zip city", or null when the location has no address. */
    static String addressOf(Location location) {
        if (location == null) {
            return null;
        }
        // A null name with street "Hauptstr. 1", zip "10115" and city "Berlin" gives "Hauptstr. 1,
        // 10115 Berlin".
        return join(", ", location.getName(), location.getStreet(), join(" ", location.getZip(), location.getCity()));
    }

    /** Joins the non-empty parts; null when there is none. */
    static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!isEmpty(p)) {
                // The separator goes only between kept parts, so blank parts never leave a
                // leading, trailing or doubled separator.
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                // Each kept part is trimmed, so " Berlin " contributes "Berlin".
                sb.append(p.trim());
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty here.
        return s == null || s.trim().isEmpty();
    }
}
