/*
 * Carries one notification record as a serializable bean with a Lombok builder, both constructors
 * and accessors for every field.
 */
package com.evberex.communicationsuite.models.entities.notifications;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class NotificationEntity implements Serializable {
    /**
     * Changing this value stops previously serialized instances from deserializing into this
     * class.
     */
    private static final long serialVersionUID = -4688775283267541790L;


    private Long id;
    private Long userId;
    /**
     * Read state and type are kept as Short codes, not booleans or enums.
     */
    private Short read;
    private Short type;
    private String subject;
    private String title;
    private String url;
    private String action;
    /**
     * Both timestamps stay plain strings, so no date parsing or validation happens here.
     */
    private String dateTime;
    private String sentTime;
    private Integer status;
    private String params;
    private String export;
}
