/*
 * Holds one site's performance report row as a mutable, serializable bean; Lombok generates
 * getters, setters, a builder, and no-arg and all-args constructors.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.performance;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SitePerformanceReportEntity implements Serializable {
    /**
     * Fixed explicitly, so changing the field set does not change it.
     */
    private static final long serialVersionUID = -9122680961176199769L;

    /**
     * Field order sets the generated all-args constructor's parameter order, so reordering
     * same-typed fields silently swaps its callers' arguments.
     */
    private String siteName;
    /**
     * Boxed types leave fields the builder does not set as null, so readers must check before
     * unboxing.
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
    private Integer siteId;
    private Integer companyId;
    private Integer shortCallBack;
    private Integer unsuccessfullCallBack;


    /**
     * Declared last, so it is the final all-args constructor parameter.
     */
    private Double interactionRate;

}
