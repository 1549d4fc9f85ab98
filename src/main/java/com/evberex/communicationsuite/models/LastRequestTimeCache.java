/*
 * Serializable holder of three timestamps: the time of the last request, a token issue date and
 * the date of the last notification.
 */
package com.evberex.communicationsuite.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class LastRequestTimeCache implements Serializable {
	
	private static final long serialVersionUID = 3641267090890981007L;
	
	/**
	 * A Lombok getter returns the stored Date itself, so a caller that changes it also changes
	 * this instance.
	 */
	private Date requestTime;
	private Date tokenIssueDate;
	private Date lastNotificationDate;

}
