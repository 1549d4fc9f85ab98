/*
 * Serializable holder of a tel-number ID with user, group, company and site IDs and a short type
 * code, built by Lombok.
 */
package com.evberex.communicationsuite.models.mobiles;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TellNumbersBean implements Serializable {

	private static final long	serialVersionUID	= 2033962958682886653L;

	/**
	 * All fields are primitives, so an unset field reads as zero rather than null.
	 */
	private long telnoId;

	private long userId;

	private long groupId;

    private int companyId;

    private int siteId;

    private short type;
}
