/*
 * Wraps one org.json JSONObject holding permissions, with Lombok accessors and constructors.
 */
package com.evberex.communicationsuite.models.settings.responses.permissions;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.json.JSONObject;

@NoArgsConstructor
@Getter
@Setter
@AllArgsConstructor
public class PermissionResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 3065385378735007165L;

    private JSONObject permissions;
}
