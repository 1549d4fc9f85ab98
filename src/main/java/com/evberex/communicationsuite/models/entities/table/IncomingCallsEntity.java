/*
 * Holds one flat record of incoming-call data with no behaviour of its own. Lombok generates
 * getters, setters, a builder, and both a no-argument and an all-arguments constructor, so an
 * instance can be filled field by field or built in one chain. It is Serializable, so instances
 * can be written to and read from Java object streams.
 */
package com.evberex.communicationsuite.models.entities.table;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The generated all-arguments constructor takes every field in declaration order, so inserting or
 * reordering a field changes its parameter list for every caller. Any field not set through the
 * builder is left null.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IncomingCallsEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after recompiling;
	 * changing it makes them fail with InvalidClassException.
	 */
	@Serial
	private static final long serialVersionUID = -8745964916150805812L;

	private Long id;
	private Long port;
	private Long duration;
	/**
	 * Date-times and cost are plain strings, so this class enforces no format and does no parsing.
	 */
	private String startDateTime;
	private String endDateTime;
	private String cost;
	private Long userId;
	private String isStart;
	private String ext;
	private Long telNo;
	private Long countryCode;
	private Long areaCode;
	/**
	 * All numeric fields use wrapper types, so they can be null; unboxing a null into a primitive
	 * throws NullPointerException.
	 */
	private Integer tariffId;
	private Integer operatorId;
	private Integer starterSiteId;
	private Integer status;
	private String callType;
	private String callDirType;
	private Integer departmentId;
	private Integer companyId;
	private Integer portCompanyId;
	private Integer portSiteId;
	private Long telNumbersId;
	private Long portGroupNo;
	private Long nodeId;
	private Integer sourceId;
	private Integer costType;
	private String voicePath;
	private String telNoPrefix;
	private String dialedTelNo;
	private Long initialCallId;
	private String cdrFieldChar;
	private Long cdrFieldNumberA;
	private Long cdrFieldNumberB;
	private Long cdrFieldCharA;
	private String cdrFieldCharB;
	private String pbxCallId;
	private String causeCode;
	private String causeSource;
	private Integer isConference;
	private String directed;
	private Integer isVideo;
	private String cdrFieldCharC;
	private String cdrFieldCharD;
	private String cdrFieldCharE;
	private String cdrFieldCharF;
	private String cdrFieldCharG;
	private Long groupId;
	private String personalCallBackTime;
	private String personalCallBackType;
	private String departmentCallBackTime;
	private String departmentCallBackType;
	private String siteCallBackTime;
	private String siteCallBackType;
	private String companyCallBackTime;
	private String companyCallBackType;
	private String allCallBackTime;
	private String allCallBackType;
	private Integer answerCode;
	private Integer isFault;
	private String huntGroupId;
	private String legOrder;
	private String legCount;
	private Integer company1st;
	private Integer site1st;
	private Integer department1st;
	private String starterDevice;
	private String endDevice;
	private String videoCodec;
}
