/*
 * Holds one user's saved column layout for a report, bound from upper-case JSON keys, and reorders
 * it in place. columnOrder is JSON array text of column positions and columnStatus is JSON object
 * text keyed by column id. setReportOrder reads both, rebuilds them around one moved column
 * through setColumnOrderAndVisibility, then passes the given option to the injected service's
 * update, so that service must be set first.
 */
package com.evberex.communicationsuite.models.entities.reports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportOptionEntity implements Serializable {

    private static final long serialVersionUID = -4778310764274769000L;

    /**
     * Not part of the stored layout; setReportOrder calls update on it and fails if it was never
     * set.
     */
    @Setter
    private IReportOptionsService reportOptionsService;

    @JsonProperty("ID")
    private long id;

    @JsonProperty("USERID")
    private long userId;

    @JsonProperty("REPORTID")
    private String reportId;

    /**
     * JSON array text of column indices such as "[2, 0, 1]"; both reorder methods rewrite it.
     */
    @Setter
    @JsonProperty("COLUMNORDER")
    private String columnOrder;

    @Setter
    @JsonProperty("COLUMNSTATUS")
    private String columnStatus;

    private String columnList;

    private Object columnWidth;

    @JsonIgnore
    private boolean isSave;

    /**
     * Rewrites columnStatus as the given object's JSON text and columnOrder as the identity order
     * for its key count, e.g. three keys give "[0, 1, 2]".
     */
    public void setColumnOrderAndVisibility(JSONObject columnsVisibility) {
        ArrayList<Integer> columnOrderList = new ArrayList<>();
        for (int i = 0; i < columnsVisibility.length(); i++) {
            columnOrderList.add(i);
        }
        this.columnStatus = columnsVisibility.toString();
        this.columnOrder = columnOrderList.toString();
    }

    /**
     * Moves the column at position from to position to. Expects columnOrder as a JSON array and
     * option's columnStatus keyed by column id strings; reportOptionsService must be set before
     * calling.
     */
    public void setReportOrder(ReportOptionEntity option, Integer from, Integer to) throws JSONException {
        JSONArray order = new JSONArray(this.getColumnOrder());
        JSONObject visibility = new JSONObject(option.getColumnStatus());
        JSONObject reOrdered = new JSONObject();
        // Counts the entries already placed into reOrdered, so the moved column is inserted when
        // this count reaches to.
        Integer index = 0;

        for (int i = 0; i < order.length(); i++) {
            // The column at from is skipped here and placed only at its target slot; a column id
            // missing from visibility makes get throw JSONException.
            if (from != i) {
                if (to.equals(index)) {
                    reOrdered.put(order.get(from).toString(), visibility.get(order.get(from).toString()));
                    index++;
                }
                reOrdered.put(order.get(i).toString(), visibility.get(order.get(i).toString()));
                index++;
            }
        }
        // The loop places only n-1 entries, so index never reaches the last slot inside it; a move
        // to the end is handled by this trailing put.
        if (to.intValue() == (order.length() - 1)) {
            reOrdered.put(order.get(from).toString(), visibility.get(order.get(from).toString()));
        }
        // Example: order [0,1,2] with from 2 and to 0 removes 2, then inserts it at 0, giving [2,
        // 0, 1].
        List<Object> moved = order.toList();
        moved.add(to, moved.remove(from.intValue()));
        setColumnOrderAndVisibility(reOrdered);
        // Replaces the identity order that setColumnOrderAndVisibility just wrote; List.toString
        // output such as "[2, 0, 1]" still parses as a JSON array.
        this.columnOrder = moved.toString();
        reportOptionsService.update(option);
    }

    public IReportOptionsService getReportOptionsService() {
        return reportOptionsService;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getReportId() {
        return reportId;
    }

    public String getColumnOrder() {
        return columnOrder;
    }

    public String getColumnStatus() {
        return columnStatus;
    }

    public String getColumnList() {
        return columnList;
    }

    public Object getColumnWidth() {
        return columnWidth;
    }

    public boolean isSave() {
        return isSave;
    }

    public void setReportOptionsService(final IReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }

    /**
     * These setter annotations repeat the field names so Jackson binds the upper-case keys through
     * the setters.
     */
    @JsonProperty("ID")
    public void setId(final long id) {
        this.id = id;
    }

    @JsonProperty("USERID")
    public void setUserId(final long userId) {
        this.userId = userId;
    }

    @JsonProperty("REPORTID")
    public void setReportId(final String reportId) {
        this.reportId = reportId;
    }

    public void setColumnList(final String columnList) {
        this.columnList = columnList;
    }

    public void setColumnWidth(final Object columnWidth) {
        this.columnWidth = columnWidth;
    }

    /**
     * Kept out of JSON binding on both the field and the setter.
     */
    @JsonIgnore
    public void setSave(final boolean isSave) {
        this.isSave = isSave;
    }
}
