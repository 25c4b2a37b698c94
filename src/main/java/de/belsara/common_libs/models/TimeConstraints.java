/*
 * Holds the three optional dates of an assignment's time window, mapped from JSON with unknown
 * properties ignored; each getter returns its field exactly as stored.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** The time window of an assignment. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeConstraints {
    /**
     * Any of the three dates may be null, and nothing here checks that they come in order.
     */
    private Date earliestStart;
    private Date latestStart;
    private Date latestEnd;

    public Date getEarliestStart() { return earliestStart; }
    public void setEarliestStart(Date earliestStart) { this.earliestStart = earliestStart; }
    public Date getLatestStart() { return latestStart; }
    public void setLatestStart(Date latestStart) { this.latestStart = latestStart; }
    public Date getLatestEnd() { return latestEnd; }
    public void setLatestEnd(Date latestEnd) { this.latestEnd = latestEnd; }
}
