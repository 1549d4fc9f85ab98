/*
 * Serializable key/value setting with an optional description, group name, type and order number,
 * mapped to JSON by Jackson. Group name and order number use snake_case JSON names on both the
 * field and the setter.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class Properties implements Serializable {

    private static final long serialVersionUID = -6025500117483941754L;

    private String key;
    private String value;
    private String description;

    @JsonProperty("group_name")
    private String groupName;

    private Short type;

    @JsonProperty("order_no")
    private Integer orderNo;

    /**
     * Fills only the key and value; description, group name, type and order number stay null.
     */
    public Properties(String keyToSet, String valueToSet){
        key = keyToSet;
        value = valueToSet;
    }

    /**
     * Repeats the "group_name" mapping so that reading JSON uses it as well.
     */
    @JsonProperty("group_name")
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Repeats the "order_no" mapping so that reading JSON uses it as well.
     */
    @JsonProperty("order_no")
    public void setOrderNo(Integer orderNo) {
        this.orderNo = orderNo;
    }
}
