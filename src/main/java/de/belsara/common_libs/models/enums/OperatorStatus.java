package de.belsara.common_libs.models.enums;

/** Operator status ids, as in {@code OperatorUser.statusId} and {@code OperatorStatusLog.statusId}. */
public enum OperatorStatus {
    WO, WB, WS
}
