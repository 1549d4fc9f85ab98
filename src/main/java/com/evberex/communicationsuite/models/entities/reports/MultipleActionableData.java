/*
 * Serializable Lombok holder with builder; it adds no logic.
 */
package com.evberex.communicationsuite.models.entities.reports;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A grid cell with a text and several actions the client can pick from.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MultipleActionableData implements Serializable {

    private static final long serialVersionUID = -3066650414568881868L;

    private String text;
    /**
     * Each action is a free-form map; this class fixes neither its keys nor their value types, and
     * Jackson writes them as nested objects.
     */
    private List<Map<String, Object>> values;
}
