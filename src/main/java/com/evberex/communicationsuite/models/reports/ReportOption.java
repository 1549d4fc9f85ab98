package com.evberex.communicationsuite.models.reports;

import com.evberex.communicationsuite.models.entities.reports.ReportOptionEntity;
import com.evberex.communicationsuite.repositories.interfaces.reports.IReportOptionsRepository;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Builder
@Setter
@Getter
@AllArgsConstructor
public class ReportOption implements Serializable {

    private static final long serialVersionUID = -2488105093842312374L;

    private IReportOptionsRepository reportOptionsRepository;

    private Long id;
    private Long userId;
    private String reportId; // This is used to identify the report
    private String columnOrder; // JSON array of the column ids in display order
    private String columnStatus; // JSON object that maps each column id to its status

    /**
     * This leaves reportId and the repository null. The repository must be set before
     * setReportOrder is called.
     */
    public ReportOption(Long idToSet, Long userIdToSet, String columnOrderToSet, String columnStatusToSet) {
        id = idToSet;
        userId = userIdToSet;
        columnOrder = columnOrderToSet;
        columnStatus = columnStatusToSet;
    }

    public ReportOption() {
        id = -1L;
        userId = -1L;
        reportId = null;
        columnOrder = null;
        columnStatus = null;
    }

    /** This method is used to set the status of a column.
     * The column id is looked up in the column order and its status is stored in the column status.
     *
     * @param column position of the column, whose status needs to be set, this the index of the column in the table
     * @param status the status that needs to be set
     */
    public void setColumnVisibility(Integer column, String status) {
        JSONObject columnVisibility = new JSONObject(columnStatus);
        JSONArray columnOrderJSON = new JSONArray(columnOrder);
        // JSON object keys are strings, so the id found at this display position is stored as
        // text. An out-of-range position throws JSONException.
        columnVisibility.put("" + columnOrderJSON.get(column), status);
        columnStatus = columnVisibility.toString();
    }


    /** This method is used to set the order of the columns.
     * The column at the given position is moved to the target position and the entity is updated.
     *
     * @param reportOptionEntity entity that is passed to the repository update
     * @param fromPosition position of the column which is being moved
     * @param toPosition position to which the column will be moved/dropped
     * @throws JSONException if an exception occurs while parsing the JSON object
     */
    public void setReportOrder(ReportOptionEntity reportOptionEntity, int fromPosition, int toPosition) throws JSONException {
        // Example: with order [10,20,30,40], moving from 0 to 2 gives [20,30,10,40], and moving
        // from 3 to 1 gives [10,40,20,30].
        JSONArray existingOrder = new JSONArray(getColumnOrder());
        JSONArray newOrder = new JSONArray();
        // j counts the entries already written to newOrder. The moved column is inserted when j
        // reaches toPosition, so it lands at that index.
        int i, j = 0;
        for (i = 0; i < existingOrder.length(); i++) {
            if (fromPosition != i) {
                if (toPosition == j) {
                    newOrder.put((Integer) existingOrder.get(fromPosition));
                    j++;
                }
                // Every element must be an integer, or the cast fails.
                int value = (int) existingOrder.get(i);
                newOrder.put(value);
                j++;
            }
        }
        // The loop writes only length-1 entries besides the moved column, so j never reaches the
        // last index inside it. A move to the end is appended here.
        if (toPosition == (existingOrder.length() - 1)) {
            newOrder.put((Integer) existingOrder.get(fromPosition));
        }
        setColumnOrder(newOrder.toString());
        reportOptionEntity.setColumnOrder(getColumnOrder());
        reportOptionsRepository.update(reportOptionEntity);
    }

}
