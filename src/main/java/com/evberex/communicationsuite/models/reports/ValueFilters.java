/*
 * Serializable filter entry pairing an id and column with min and max bounds held as strings,
 * built through Lombok's builder or constructors.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ValueFilters implements Serializable {
    private static final long serialVersionUID = 9194664553412295149L;

    private Integer id;
    private String column;
    private String min;
    private String max;
    /**
     * Primitive, so it is false unless set, both after the no-argument constructor and when the
     * builder omits it.
     */
    private boolean notPattern;

}
