/*
 * Lombok bean holding a name with its count, duration, cost and a map. The wildcard map type lets
 * callers read its keys and values only as Object.
 */
package com.evberex.communicationsuite.models.entities.reports;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ChartTableEntity implements Serializable {

    private static final long serialVersionUID = -2085425613164510331L;
    private Long count;
    private Long duration;
    private Double cost;
    private String name;
    private Map<?, ?> actionValue;

}
