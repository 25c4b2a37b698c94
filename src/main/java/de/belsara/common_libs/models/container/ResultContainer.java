/*
 * JSON-mapped result of an assignment: distance, price, payment, whether it was paid and whether
 * in cash, and a SumUp transaction code. Values are stored as given, and only the paid flag is
 * normalized on read.
 */
package de.belsara.common_libs.models.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The result of an assignment: distance, price and payment. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultContainer {
    private Double totalDistance;
    private Double price;
    private Double payment;
    private Boolean paid;
    private Boolean cash;
    /**
     * Code of the SumUp card payment; null when no such transaction is recorded.
     */
    private String sumUpTransactionCode;

    public Double getTotalDistance() { return totalDistance; }
    public void setTotalDistance(Double totalDistance) { this.totalDistance = totalDistance; }
    public Double getPrice() { return price; }
    public void setPrice(Double price) { this.price = price; }
    public Double getPayment() { return payment; }
    public void setPayment(Double payment) { this.payment = payment; }
    /**
     * A null flag is reported as false, so an unknown state counts as unpaid.
     */
    public Boolean getPaid() {
        return Boolean.TRUE.equals(paid);
    }
    public void setPaid(Boolean paid) { this.paid = paid; }
    /**
     * Unlike getPaid, this returns the raw value, so callers must handle null.
     */
    public Boolean getCash() { return cash; }
    public void setCash(Boolean cash) { this.cash = cash; }
    public String getSumUpTransactionCode() { return sumUpTransactionCode; }
    public void setSumUpTransactionCode(String sumUpTransactionCode) { this.sumUpTransactionCode = sumUpTransactionCode; }
}
