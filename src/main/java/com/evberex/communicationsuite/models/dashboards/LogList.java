/*
 * Serializable wrapper whose JSON shows only the untyped data list, while the Log entries in
 * logList stay hidden from Jackson.
 */
package com.evberex.communicationsuite.models.dashboards;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LogList implements Serializable {

    private static final long serialVersionUID = -6367559028815435431L;

    /**
     * Starts empty only through the no-args constructor; the builder and all-args constructor take
     * the passed value.
     */
    @JsonIgnore
    private List<Log> logList = new ArrayList<>();

    private List<?> data;

}
