/*
 * Holds one department's figures as a mutable, serializable bean: a name and ids, Double ratios
 * and Integer counts, with accessors, a builder and both constructors generated by Lombok and no
 * logic of its own.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.performance;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder calls the all-args constructor, so removing it while keeping the no-args one would
 * break builder compilation.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DepartmentPerformanceReportEntity implements Serializable {

    /**
     * Changing this value stops earlier serialized instances from deserializing.
     */
    private static final long serialVersionUID = -1004797343166218894L;

    private String departmentName;
    /**
     * Boxed types let each figure stay null when unset instead of defaulting to zero.
     */
    private Double genelBasariOrani;
    private Double cevaplananCagriOrani;
    private Double iletisimBasariOrani;
    private Double basarisizIletisimOrani;
    private Double ilkAndaCevaplanamayanOrani;
    private Double geriDonusOrani;
    private Integer ilkAndaCevaplanamayan;
    private Integer gelenBasarisiz;
    private Integer gelenCagriSayisi;
    private Integer iletisimSayisi;
    private Integer kazanilan;
    private Integer basarisizIletisimSayisi;
    private Integer geriDonusSayisi;
    private Integer iletisimBasariSayisi;
    private Integer cevaplamaSayisi;
    private Integer departmentId;
    private Integer companyId;
    private Integer shortCallBack;
    private Integer unsuccessfullCallBack;
    private Double interactionRate;
}
