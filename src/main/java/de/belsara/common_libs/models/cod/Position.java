/*
 * One JSON-mapped line of a cash-on-delivery order; amount and quantity stay text, and a missing
 * vatId reads as 0.
 */
package de.belsara.common_libs.models.cod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One position of a cash-on-delivery order. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {
    public String businessCase;
    public int vatId;
    public String amount;
    public String quantity;
    public String description;
}
