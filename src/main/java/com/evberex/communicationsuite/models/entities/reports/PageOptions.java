/*
 * Serializable Lombok holder with builder, getters and setters; fixLeft is an Integer, so null is
 * distinct from zero pinned columns.
 */
package com.evberex.communicationsuite.models.entities.reports;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * Stored page options of a user, for now the number of columns pinned on the left.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PageOptions implements Serializable {

    private static final long serialVersionUID = -3535305901542515713L;

    private Integer fixLeft;
    private String pageId;
    private Integer userId;
}
