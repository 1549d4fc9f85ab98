/*
 * Serializable holder for three integer lists, where Lombok's @Data adds getters, setters, equals,
 * hashCode and toString over all three lists, plus a builder.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TariffeValue implements Serializable {
    private static final long serialVersionUID = 3946014839326500179L;

    private List<Integer> includes;
    private List<Integer> excludes;
    private List<Integer> count;

}
