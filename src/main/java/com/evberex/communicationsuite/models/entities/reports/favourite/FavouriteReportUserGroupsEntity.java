/*
 * Groups favourite-report ids with a folder id and a row order for JSON exchange. Its aliases
 * accept snake_case input names alongside the Java field names.
 */
package com.evberex.communicationsuite.models.entities.reports.favourite;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;

@Getter
@Builder
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class FavouriteReportUserGroupsEntity implements Serializable {
    private static final long serialVersionUID = -8821849699739629510L;

    /**
     * Read and written as favorite_report_id, spelled without the u.
     */
    @JsonProperty("favorite_report_id")
    private Integer favouriteReportId;

    /**
     * Input accepts dest_folder_id or folderId, and output uses folderId.
     */
    @JsonAlias("dest_folder_id")
    private Integer folderId;

    private Integer rowOrder;

    /**
     * Input accepts fw_report_list or favouriteReportIdList.
     */
    @JsonAlias("fw_report_list")
    private ArrayList<Integer> favouriteReportIdList;
}
