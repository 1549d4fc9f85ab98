/*
 * Serializable holder of five string fields (table name, call, user and group IDs, and call type)
 * with a Lombok builder, getters, setters and both constructors.
 */
package com.evberex.communicationsuite.models.mobiles;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MobileNoteCallInfo implements Serializable {
    private static final long serialVersionUID = -7208108316607984404L;

    private String tableName;
    private String callId;
    private String userId;
    private String groupId;
    private String callType;
}
