package de.belsara.common_libs.models.enums;

import android.content.res.Resources;

import de.belsara.common_libs.libs.R;

/** Extra work an operator can report instead of driving orders. */
public enum OperatorExtraWork {
    WORKSHOP(1, R.string.extra_work_workshop),
    VEHICLE_CARE(2, R.string.extra_work_vehicle_care),
    OFFICE(3, R.string.extra_work_office),
    OTHER(4, R.string.extra_work_other);

    private final int id;
    private final int labelId;

    OperatorExtraWork(int id, int labelId) {
        this.id = id;
        this.labelId = labelId;
    }

    public int getId() { return id; }
    public int getLabelId() { return labelId; }

    /** The labels in {@code values()} order. */
    public static CharSequence[] getItems(Resources res) {
        OperatorExtraWork[] values = values();
        CharSequence[] items = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            items[i] = res.getString(values[i].labelId);
        }
        return items;
    }

    /** The extra work with the given id, or null. */
    public static OperatorExtraWork getById(Integer id) {
        if (id == null) return null;
        for (OperatorExtraWork work : values()) {
            if (work.id == id) return work;
        }
        return null;
    }
}
