package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** The confirmation of a tour step: confirmed assignments, the name and a base64 PNG signature or the reason for none. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TourStatusLogConfirmedData {
    private List<Long> confirmedAssignments;
    private String name;
    private String signature;
    private String noSignatureReason;

    public List<Long> getConfirmedAssignments() { return confirmedAssignments; }
    public void setConfirmedAssignments(List<Long> confirmedAssignments) { this.confirmedAssignments = confirmedAssignments; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getNoSignatureReason() { return noSignatureReason; }
    public void setNoSignatureReason(String noSignatureReason) { this.noSignatureReason = noSignatureReason; }
}
