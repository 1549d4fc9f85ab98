/*
 * Holds one company's performance counts and rates as a serializable report row, with getters,
 * setters, a no-arg constructor, an all-args constructor and a builder all generated by Lombok.
 * Every value is a wrapper type, so a field left unset stays null rather than zero. The all-args
 * constructor takes parameters in field declaration order, so reordering fields changes its
 * signature.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.performance;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CompanyPerformanceReportEntity implements Serializable {

	/**
	 * Fixed so that serialized instances still deserialize while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 4178415181908464780L;

	private String companyName;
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
	private Integer companyId;
	private Integer shortCallBack;
	private Integer unsuccessfullCallBack;
	private Double interactionRate;

}
