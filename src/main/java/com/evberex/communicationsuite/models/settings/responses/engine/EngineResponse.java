/*
 * Holds one engine result as column headers, action route details and data rows. Each row is a map
 * from column key to value. Lombok generates the accessors and both constructors.
 */
package com.evberex.communicationsuite.models.settings.responses.engine;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class EngineResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = -4338278195573575198L;

    /**
     * NON_NULL leaves headers and actions out of the JSON when they are unset. data has no such
     * rule, so under default mapper settings a null data is still written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<String> headers;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<ActionRouteDetail> actions;

    private ArrayList<HashMap<String, Object>> data;
}
