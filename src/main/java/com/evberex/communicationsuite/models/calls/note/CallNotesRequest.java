/*
 * Mutable, serializable bean carrying call-note request fields, with no Jackson annotations, so
 * its JSON keys equal the field names.
 */
package com.evberex.communicationsuite.models.calls.note;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CallNotesRequest implements Serializable{
	
	private static final long serialVersionUID = -4912011294551855693L;
	
	/**
	 * Lombok's all-arguments constructor takes parameters in field declaration order, so
	 * reordering or inserting fields changes that constructor's signature for every caller.
	 */
	private String header;
	private String notes;
	private String filterString;
	private String id;
	private String callId;
	private String callDate;
	private String timeStamp;
	private String noteId;
	/**
	 * The numeric fields are boxed, so null stays distinct from zero when a value is not supplied.
	 */
	private Integer type;
	private Integer callBackRequest;
	private Integer flag;
	private Integer startIndex;
	private Integer endIndex;
	private String noteStartTime;
	private String noteEndTime;
	private String noteTaker;
	private String title;
	private String interviewee;
	private Integer callDateType;
	private Integer noteDateType;
	private String note;

}
