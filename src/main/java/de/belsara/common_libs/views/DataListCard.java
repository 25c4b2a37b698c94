/*
 * Shows an assignment's result in a DataCardView body as four labelled FieldView rows plus an
 * empty-state text, all added through the parent's addView. setModel fills the rows from a
 * ResultContainer with German number and currency formats, or clears them and shows the empty text
 * when there is no result; the constructor ends with setModel(null), so the card starts empty.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.container.ResultContainer;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A {@link DataCardView} showing an assignment's result: total distance, price, payment (paid,
 * cash or card, amount) and the transaction code.
 */
public class DataListCard extends DataCardView {
    private final FieldView distanceView;
    private final FieldView priceView;
    private final FieldView paidView;
    private final FieldView transactionView;
    private final TextView emptyView;

    public DataListCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        distanceView = field(R.string.dv_total_distance);
        priceView = field(R.string.dv_price);
        paidView = field(R.string.dv_paid);
        transactionView = field(R.string.dv_transaction_code);
        emptyView = FieldView.text(context, 14, false);
        emptyView.setText(R.string.dv_no_result);
        addView(emptyView);
        setModel(null);
    }

    /**
     * Each call appends a row, so the call order in the constructor fixes the row order.
     */
    private FieldView field(int label) {
        FieldView view = new FieldView(getContext(), null);
        view.setLabel(getContext().getString(label));
        addView(view);
        return view;
    }

    public void setModel(ResultContainer result) {
        // With Locale.GERMANY a distance of 1234.5 is shown as "1.234,5 km" and a price of 12.5 as
        // "12,50 €".
        NumberFormat number = NumberFormat.getNumberInstance(Locale.GERMANY);
        NumberFormat money = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        // A null result clears every row and shows dv_no_result.
        if (result == null) {
            distanceView.setValue(null);
            priceView.setValue(null);
            paidView.setValue(null);
            transactionView.setValue(null);
            emptyView.setVisibility(VISIBLE);
            return;
        }
        distanceView.setValue(result.getTotalDistance() == null ? null : number.format(result.getTotalDistance()) + " km");
        priceView.setValue(result.getPrice() == null ? null : money.format(result.getPrice()));
        String paid;
        // Paid false or null gives dv_no; a null cash flag counts as card. For example, paid true,
        // cash null and payment 20 give dv_paid_card followed by " 20,00 €".
        if (Boolean.TRUE.equals(result.getPaid())) {
            paid = getContext().getString(Boolean.TRUE.equals(result.getCash()) ? R.string.dv_paid_cash : R.string.dv_paid_card);
            if (result.getPayment() != null) {
                paid += " " + money.format(result.getPayment());
            }
        } else {
            paid = getContext().getString(R.string.dv_no);
        }
        paidView.setValue(paid);
        transactionView.setValue(result.getSumUpTransactionCode());
        // The empty text is hidden only once a result is present.
        emptyView.setVisibility(GONE);
    }
}
