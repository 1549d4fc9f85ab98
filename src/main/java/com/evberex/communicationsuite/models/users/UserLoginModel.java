/*
 * Serializable pair of a user id and a token issue date kept as text, with Lombok accessors,
 * constructors and builder.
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
public class UserLoginModel implements Serializable
{
    private static final long serialVersionUID = -3627289201046374658L;
    private String tokenIssueDate;
    private Long userId;

}
