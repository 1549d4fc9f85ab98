/*
 * Holds read and write permission values for one page, plus a page id that is only accepted as
 * input. Lombok adds a builder and constructors beside the hand-written two-argument one.
 */
package com.evberex.communicationsuite.models.settings.responses.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;

@NoArgsConstructor
@Getter
@Setter
@AllArgsConstructor
@Builder
public class Permission implements Serializable {
    @Serial
    private static final long serialVersionUID = -5681731042984537363L;

    /**
     * WRITE_ONLY lets Jackson set pageId when reading JSON but drops it from output, so serialized
     * permissions show only read and write.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String pageId;


    private int read;

    private int write;

    /**
     * Leaves pageId null, which toString then prints as URL='null'.
     */
    public Permission(int read, int write) {
        this.read = read;
        this.write = write;
    }

    @Override
    public String toString() {
        return "Permissions{" +
                "URL='" + pageId + '\'' +
                ", read=" + read +
                ", write=" + write +
                '}';
    }
}
