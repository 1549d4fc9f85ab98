/*
 * Serializable pair of StringBuilders holding a data query and its matching count query, so
 * callers can keep appending to both.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Setter
@Getter
public class ReportDirectionQuery implements Serializable {
    private static final long serialVersionUID = 958427738015523803L;
    /**
     * The Lombok getters return the stored StringBuilder itself, so a caller's appends change this
     * object's queries.
     */
    private StringBuilder baseQuery;
    private StringBuilder countQuery;
}
