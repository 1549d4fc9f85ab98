package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Fields are boxed types so any of them can stay null. Every field is marked NON_NULL, so a partly
 * filled user serializes only the fields that were set. The boxed Boolean gets a getter named
 * getIsPasswordExist, which keeps the JSON name isPasswordExist.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class User implements Serializable
{
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -47350775122380453L;

    //user id
    @JsonInclude(Include.NON_NULL)
    private Integer userId;

    //name of the user
    @JsonInclude(Include.NON_NULL)
    private String name;

    //login name
    @JsonInclude(Include.NON_NULL)
    private String userName;

    //email
    @JsonInclude(Include.NON_NULL)
    private String mail;

    //title
    @JsonInclude(Include.NON_NULL)
    private String title;

    //profile id
    @JsonInclude(Include.NON_NULL)
    private Integer profileId;

    //locale
    @JsonInclude(Include.NON_NULL)
    private String locale;

    //dial code
    @JsonInclude(Include.NON_NULL)
    private Integer dialCode;

    //user's site id
    @JsonInclude(Include.NON_NULL)
    private Integer siteId;

    //user's department id
    @JsonInclude(Include.NON_NULL)
    private Integer departmentId;

    //company id
    @JsonInclude(Include.NON_NULL)
    private Integer companyId;

    //status
    @JsonInclude(Include.NON_NULL)
    private Integer status;

    //company name
    @JsonInclude(Include.NON_NULL)
    private String companyName;

    //site name
    @JsonInclude(Include.NON_NULL)
    private String siteName;

    //department name
    @JsonInclude(Include.NON_NULL)
    private String departmentName;

    //show graph flag
    @JsonInclude(Include.NON_NULL)
    private Integer showGraph;

    //password exist flag
    @JsonInclude(Include.NON_NULL)
    private Boolean isPasswordExist;
}
