/*
 * Holds a grid report reply that Jackson serializes with null fields left out, so any part a
 * service does not fill is absent from the JSON. Lombok supplies the accessors and constructors,
 * while setDetails and a hand-written builder take the place of generated ones. The builder fills
 * one instance through the setters. It has no methods for showPercentages, showHistory or message,
 * which are set on the built object.
 */
package com.evberex.communicationsuite.models.dto;

import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.reports.responses.ExportResponse;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The answer of a grid report: its meta, column headers, rows, row details and grand totals.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GridResponse<T> implements ExportResponse {

    private Meta meta;
    private List<Attribute> headers;
    private List<Map<String, Object>> headerGroups;
    private List<T> data;
    /**
     * A list of tables, each a list of rows of cell strings.
     */
    private List<ArrayList<ArrayList<String>>> details;
    private List<String> grandTotals;
    private List<String> totals;
    private Object chart;
    private List<?> warnings;
    private Integer showPercentages;
    private Integer showHistory;
    private Map<String, Object> message;

    /**
     * Services fill the row details as lists of any kind; the exporters read them back as
     * ArrayLists, which is what the services build.
     */
    @SuppressWarnings("unchecked")
    public void setDetails(List<? extends List<? extends List<String>>> details) {
        // The double cast checks nothing: the list is stored as passed, not copied, and an inner
        // list that is not an ArrayList fails with ClassCastException only where it is read as
        // one.
        this.details = (List<ArrayList<ArrayList<String>>>) (List<?>) details;
    }

    /**
     * Callers chain the builder without naming the row type and assign the result to the
     * parameterized type they return, so the builder is handed out raw.
     */
    @SuppressWarnings("rawtypes")
    public static <T> GridResponseBuilder builder() {
        // Each call returns a new builder holding a new, empty GridResponse.
        return new GridResponseBuilder<T>();
    }

    public static class GridResponseBuilder<T> {
        private final GridResponse<T> response = new GridResponse<>();

        public GridResponseBuilder<T> meta(Meta meta) {
            response.setMeta(meta);
            return this;
        }

        public GridResponseBuilder<T> headers(List<Attribute> headers) {
            response.setHeaders(headers);
            return this;
        }

        public GridResponseBuilder<T> headerGroups(List<Map<String, Object>> headerGroups) {
            response.setHeaderGroups(headerGroups);
            return this;
        }

        public GridResponseBuilder<T> data(List<T> data) {
            response.setData(data);
            return this;
        }

        /**
         * Goes through setDetails, so the same unchecked cast applies.
         */
        public GridResponseBuilder<T> details(List<? extends List<? extends List<String>>> details) {
            response.setDetails(details);
            return this;
        }

        public GridResponseBuilder<T> grandTotals(List<String> grandTotals) {
            response.setGrandTotals(grandTotals);
            return this;
        }

        public GridResponseBuilder<T> totals(List<String> totals) {
            response.setTotals(totals);
            return this;
        }

        public GridResponseBuilder<T> chart(Object chart) {
            response.setChart(chart);
            return this;
        }

        public GridResponseBuilder<T> warnings(List<?> warnings) {
            response.setWarnings(warnings);
            return this;
        }

        public GridResponse<T> build() {
            // Returns the same instance each time, so calling build twice yields one object, and
            // further builder calls change it.
            return response;
        }
    }
}
