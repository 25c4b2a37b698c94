/*
 * Room row for a result status with a name and text, plus a list of branch ids and a list of order
 * type strings.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultStatus {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private String name;
    private String text;
    /**
     * Each list is stored in a single column, which Room supports only through a type converter.
     * Either list may be null, so readers must check before iterating.
     */
    private List<Long> branches;
    private List<String> orderTypes;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public List<Long> getBranches() { return branches; }
    public void setBranches(List<Long> branches) { this.branches = branches; }
    public List<String> getOrderTypes() { return orderTypes; }
    public void setOrderTypes(List<String> orderTypes) { this.orderTypes = orderTypes; }
}
