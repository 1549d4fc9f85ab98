/*
 * Models a favourite-report folder whose JSON uses snake_case names. Aliases widen the names it
 * accepts on input, and the owner and ordering fields never appear in JSON.
 */
package com.evberex.communicationsuite.models.entities.reports.favourite;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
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
public class FavouriteReportFolderEntity implements Serializable {
    private static final long serialVersionUID = 367882659795770267L;

    @JsonProperty("folder_id")
    private Integer id;

    /**
     * Input may use folder_name or new_folder_name, but output always uses folder_name.
     */
    @JsonProperty("folder_name")
    @JsonAlias("new_folder_name")
    private String folderName;

    /**
     * JsonIgnore blocks both reading and writing, so userId and rowOrder must be set in code.
     */
    @JsonIgnore
    private Integer userId;

    @JsonIgnore
    private Integer rowOrder;

    /**
     * NON_EMPTY omits this field when it is null or empty. Input accepts either folder_list or
     * folderIdList.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonAlias("folder_list")
    private ArrayList<Integer> folderIdList;

    /**
     * Written as folder_hide only when the value is not null.
     */
    @JsonProperty("folder_hide")
    @JsonAlias("folder_hide")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short hide;
}
