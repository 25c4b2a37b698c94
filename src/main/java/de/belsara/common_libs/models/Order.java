/*
 * Work order record kept as a Room row and read from JSON, with unknown keys ignored. It links to
 * the assignment, branch, contractor, client, company, operator and rescue vehicle by numeric id.
 * It carries its status and order type as strings and lists the forms it asks for.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * The table is named orders because ORDER is a reserved SQL keyword; queries must refer to the
 * table as orders, not by the class name.
 */
@Entity(tableName = "orders")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    /**
     * Held as a string rather than an enum, so a status name this code does not know is stored as
     * is and does not make deserialization fail.
     */
    private String statusId;
    private Long assignmentId;
    private String workorderNumber;
    private Date targetDate;
    /**
     * The branch is held twice, as text here and as branchId below. Nothing in this class keeps
     * the two in agreement, so whoever changes one must update the other.
     */
    private String branch;
    private Long branchId;
    private Long contractorId;
    private String contractorCustomerNumber;
    private String contractorOrderNumber;
    private String orderType;
    /**
     * May be null when the JSON has no formInfo, because unlike Contact.getCommunication this
     * getter does not substitute an empty list. Each entry's getOptional yields false when its
     * flag is null.
     */
    private List<FormInfoEntry> formInfo;
    private Long clientId;
    private Long companyId;
    private Long operatorId;
    private Long rescuevehicleId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getStatusId() { return statusId; }
    public void setStatusId(String statusId) { this.statusId = statusId; }
    public Long getAssignmentId() { return assignmentId; }
    public void setAssignmentId(Long assignmentId) { this.assignmentId = assignmentId; }
    public String getWorkorderNumber() { return workorderNumber; }
    public void setWorkorderNumber(String workorderNumber) { this.workorderNumber = workorderNumber; }
    public Date getTargetDate() { return targetDate; }
    public void setTargetDate(Date targetDate) { this.targetDate = targetDate; }
    public String getBranch() { return branch; }
    public void setBranch(String branch) { this.branch = branch; }
    public Long getBranchId() { return branchId; }
    public void setBranchId(Long branchId) { this.branchId = branchId; }
    public Long getContractorId() { return contractorId; }
    public void setContractorId(Long contractorId) { this.contractorId = contractorId; }
    public String getContractorCustomerNumber() { return contractorCustomerNumber; }
    public void setContractorCustomerNumber(String contractorCustomerNumber) { this.contractorCustomerNumber = contractorCustomerNumber; }
    public String getContractorOrderNumber() { return contractorOrderNumber; }
    public void setContractorOrderNumber(String contractorOrderNumber) { this.contractorOrderNumber = contractorOrderNumber; }
    public String getOrderType() { return orderType; }
    public void setOrderType(String orderType) { this.orderType = orderType; }
    public List<FormInfoEntry> getFormInfo() { return formInfo; }
    public void setFormInfo(List<FormInfoEntry> formInfo) { this.formInfo = formInfo; }
    public Long getClientId() { return clientId; }
    public void setClientId(Long clientId) { this.clientId = clientId; }
    public Long getCompanyId() { return companyId; }
    public void setCompanyId(Long companyId) { this.companyId = companyId; }
    public Long getOperatorId() { return operatorId; }
    public void setOperatorId(Long operatorId) { this.operatorId = operatorId; }
    public Long getRescuevehicleId() { return rescuevehicleId; }
    public void setRescuevehicleId(Long rescuevehicleId) { this.rescuevehicleId = rescuevehicleId; }
}
