/*
 * Wraps a list of contact statistic entities together with a flag and a text value, built through
 * Lombok's builder or constructors.
 */
package com.evberex.communicationsuite.models.entities.reports;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportStatisticEntity;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContactReportStatisticResponse implements Serializable {

    private static final long serialVersionUID = 2090154184373659698L;
    private List<ContactReportStatisticEntity> data;
    /**
     * Jackson uses the snake_case keys show_number_column and user_definition for these two
     * fields, not their camelCase names.
     */
    @JsonProperty(value = "show_number_column")
    private Boolean showNumberColumn;
    @JsonProperty(value = "user_definition")
    private String userDefinition;

}
