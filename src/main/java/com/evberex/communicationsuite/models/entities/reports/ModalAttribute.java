/*
 * Lombok holder for one modal column: key names the row value to read, label is the shown heading,
 * and format is a plain string this class does not interpret.
 */
package com.evberex.communicationsuite.models.entities.reports;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * A column of the detail modal of the performance statistic report: the row key, its label and an
 * optional format.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ModalAttribute implements Serializable {

    private static final long serialVersionUID = -228747275377972203L;

    private String key;
    private String label;
    private String format;
}
