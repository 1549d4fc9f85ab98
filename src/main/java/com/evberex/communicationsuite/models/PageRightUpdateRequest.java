/*
 * Request body that pairs a list of per-page rights with a profile name and four Boolean switches,
 * each non-list field bound by Jackson to a snake_case JSON key.
 */
package com.evberex.communicationsuite.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PageRightUpdateRequest implements Serializable {

	private static final long serialVersionUID = -3866110056659469759L;
	/**
	 * Stays null when the JSON omits pages; each entry reads its page identifier from page_id.
	 */
	private List<PageRightModal> pages;
	@JsonProperty("profile_name")
	private String profileName;
	@JsonProperty("api_notification")
	private Boolean apiNotification;
	@JsonProperty("mail_notification")
	private Boolean mailNotification;
	@JsonProperty("mobile_notification")
	private Boolean mobileNotification;
	@JsonProperty("auto_suspend")
	private Boolean autoSuspend;

}
