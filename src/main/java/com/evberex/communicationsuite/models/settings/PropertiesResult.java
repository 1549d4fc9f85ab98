/*
 * Response wrapper holding a list of Properties, an optional message, per-key error lists and a
 * state string. Null fields are left out of JSON. The fillMap overloads build response maps: one
 * with the message and errors, the other with just a data list.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AllArgsConstructor
@Getter
@Setter
public class PropertiesResult implements Serializable {
    private static final long serialVersionUID = 8336997469332106377L;

    /**
     * Starts as an empty list, so setData can append without creating it first.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Properties> data = new ArrayList<>();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String message;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, ArrayList<String>> errors;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String state;

    public PropertiesResult() {
    }

    /**
     * Appends each element to the current list and does not replace it, so two calls of two items
     * each leave four. A null argument throws on size().
     */
    public void setData(List<Properties> dataToSet) {
        for(int i = 0; i < dataToSet.size(); i++)
        {
            data.add(dataToSet.get(i));
        }
    }

    /**
     * Adds message and errors to the caller's map only when they are non-null, and returns that
     * same map; data and state are never added here.
     */
    public Map<String, Object> fillMap(Map<String, Object> map) {

        if (message!= null) {
            map.put("message", getMessage());
        }
        if (errors != null) {
            map.put("errors", getErrors());
        }
        return map;
    }

    /**
     * Builds a new map whose only entry is the given list under "data"; this object's own fields
     * are not read.
     */
    public Map<String, Object> fillMap(List<Properties> message) {
        Map<String, Object> map = new HashMap<>();
        map.put("data", message);
        return map;
    }
}
