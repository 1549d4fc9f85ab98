/*
 * Serializable holder for one inbox rule's settings; Lombok generates getters, setters, both
 * constructors and a builder, and every field is an object type that may be null.
 */
package com.evberex.communicationsuite.models.entities.webhooks;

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
public class InboxRule implements Serializable {
    private static final long serialVersionUID = 6931176359340742436L;

    /**
     * Reordering these fields changes the parameter order of the generated all-arguments
     * constructor.
     */
    private Integer id;
    private String name;
    private String from;
    private String action;
    private String subject;
    private String parameters;
    private String filePattern;
    private String path;
    private String forwardTo;
    private String reply;

}
