/*
 * Holds one scheduled report's definition, schedule, audit fields and display data as a plain
 * serializable bean, with Lombok generating its getters, setters, constructors and builder.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor takes the fields in declaration order, so reordering or inserting
 * fields changes its parameter order for every caller.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ScheduledReport implements Serializable {
	/**
	 * Kept fixed so that previously serialized instances still deserialize; changing it makes them
	 * fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -1394680140896809169L;
	private Long id;
	private String name;
	private String description;
	private String subject;
	private String content;
	private LocalTime time;
	private Object parameters;
	private Integer status;
	private Date lastRunTime;
	private Date addDateTime;
	private String addDateTimeStr;
	private Date editDateTime;
	private Date deleteDateTime;
	private String deleteDateTimeStr;
	private Long addUserId;
	private Long editUserId;
	private Long deleteUserId;
	private JSONObject viewAuthorisation;
	private String editAuthorisation;
	/**
	 * This is a primitive, unlike the other numeric fields, so it defaults to 0 rather than null
	 * when the builder or no-args constructor leaves it unset.
	 */
	private long scheduleType;
	private String scheduleDays;
	private Integer reportType;
	private Long operationUserId;
	private String body;
	private String receiver;
	private List<Integer> dayOfDate;
	private Integer editable;
	private Integer frequency;
	private Boolean waitForSendAgain;
	private Integer dontSendBefore;
	private String lastTime;
	private String creatorFirstName;
	private String addUser;
	private ArrayList<String> favoriteReportIds;
	private Integer reportCount;
}
