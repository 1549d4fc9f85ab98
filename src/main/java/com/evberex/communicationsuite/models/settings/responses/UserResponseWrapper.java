/*
 * Carries a user-list result as a JSON envelope with the entries under "data", a "status" code and
 * a "row_count". The setters carry the wire names, so Jackson fills each field from its snake_case
 * key.
 */
package com.evberex.communicationsuite.models.settings.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

public class UserResponseWrapper implements Serializable {

    @Serial
    private static final long serialVersionUID = -8323332601521618931L;

    @JsonProperty("data")
    private List<UserResponse> userResponses;

    @JsonProperty("status")
    private Integer status;

    /**
     * rowCount is read from its own key and is never derived from the list, so it can differ from
     * the number of entries in data. All three fields are boxed and stay null when their key is
     * absent.
     */
    @JsonProperty("row_count")
    private Integer rowCount;

    public List<UserResponse> getUserResponses() {
        return userResponses;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    @JsonProperty("data")
    public void setUserResponses(List<UserResponse> userResponses) {
        this.userResponses = userResponses;
    }

    @JsonProperty("status")
    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonProperty("row_count")
    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }
}
