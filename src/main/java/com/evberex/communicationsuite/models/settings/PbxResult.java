/*
 * Wraps Pbx entries for a JSON response together with an optional message, an errors map and a
 * state. Jackson omits each of these from the output when it is null.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PbxResult implements Serializable {

    private static final long serialVersionUID = 6705146926809732567L;

    @Getter
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<Pbx> data = new ArrayList<>();

    @Getter
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String message;

    @Getter
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Map<String, ArrayList<String>> errors;

    @Getter
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String state;


    // Appends the given entries to the current data instead of replacing it
    public void setData(List<Pbx> dataToSet) {

        // A null argument throws NullPointerException at size(). Lombok's class-level @Setter
        // generates no setData because this method already exists.
        for (int i = 0; i < dataToSet.size(); i++) {
            data.add(dataToSet.get(i));
        }
    }

    /**
     * Ignores this object's fields and returns a new map that holds only the given list under
     * "data".
     */
    public Map<String, Object> fillMap(List<Pbx> dateToAddResponse) {

        Map<String, Object> map = new HashMap<>();
        map.put("data", dateToAddResponse);

        return map;
    }

}
