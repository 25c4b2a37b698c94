/*
 * The kinds of target point; Target stores one of these names as text.
 */
package de.belsara.common_libs.models.enums;

public enum TargetType {
    SERVICE_POINT, LOADING_POINT, DELIVERY_POINT, PROPOSED_DELIVERY_POINT, STORE_POINT
}
