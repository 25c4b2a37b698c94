/*
 * Kinds of contact channel, listed as plain constants.
 */
package de.belsara.common_libs.models.enums;

public enum CommunicationType {
    EMAIL, PHONE, MOBILE, FAX
}
