/*
 * Whether work is paused or running.
 */
package de.belsara.common_libs.models.enums;

public enum InterruptedType {
    PAUSED, NOT_INTERRUPTED
}
