package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** A form template; entries ({@link FreeFormEntry}) hold the filled-in values by field name. */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class FreeForm {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    public String formName;
    private List<FreeFormField> fields;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public List<FreeFormField> getFields() { return fields; }
    public void setFields(List<FreeFormField> fields) { this.fields = fields; }
}
