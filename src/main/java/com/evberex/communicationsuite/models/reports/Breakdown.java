/*
 * A Lombok data holder for one breakdown band, with accessors, a builder and both constructors.
 * The bounds stay as text, so whoever reads a band parses or compares them itself. The index is an
 * Integer and is null when a band is built without one.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One band of a value or date breakdown: a titled range parsed from the request. The index is
 * the band's position in the request, which is also the position of its title.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Breakdown implements Serializable {

    private static final long serialVersionUID = -2275190883564412618L;

    /**
     * Bounds as given by ReportHelper.rangeParser; max may be null for an open range. The
     * all-arguments constructor takes the fields in this order: min, max, title, index.
     */
    private String min;
    private String max;
    private String title;
    private Integer index;
}
