/*
 * Serializable data holder for one notification user row; Lombok generates its getters, setters,
 * an empty and an all-fields constructor, and a builder, and the class holds no logic of its own.
 */
package com.evberex.communicationsuite.models.entities.schedulars;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NotificationUserEntity implements Serializable {
    /**
     * Fixed so serialized instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = -3288619971449746014L;
    private String newSum;
    private String newMaxLastDateTime;
    private Integer updateNotification;
    private Integer insertNotification;
    private Integer unSuccessCount;
    private String caller;
    private String lastDateTime;
    private String callStatusString;

    private Integer sendMobileNotification;
    private Integer sendMailNotification;
    private Integer sendApiNotification;

    private String eMail;
    private String firstName;
    private Integer userId;
}
