/*
 * Serializable holder for the parts of an email: subject, header, content header, content body and
 * footer, with Lombok accessors and a builder.
 */
package com.evberex.communicationsuite.models.mail;

import java.io.Serializable;

import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Spring registers an instance built with the no-args constructor, so all of its fields start
 * null.
 */
@Component
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class Mail implements Serializable{

	private static final long serialVersionUID = -840694324367608847L;
	private String subject;
	private String header;
	private String contentHeader;
	private String contentBody;
	private String footer;
	
	
}
