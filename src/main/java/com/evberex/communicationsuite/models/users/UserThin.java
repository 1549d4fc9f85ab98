/*
 * A small serializable holder that pairs a display text with a Long value and an Integer status.
 */
package com.evberex.communicationsuite.models.users;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class UserThin implements Serializable {
    private static final long serialVersionUID = 1822152550220640949L;
    private String text;
    private Long value;
    private Integer status;
}
