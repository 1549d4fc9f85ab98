/*
 * Mutable holder pairing a string header with an integer id; Lombok generates accessors, a builder
 * and both constructors.
 */
package com.evberex.communicationsuite.models.entities.table;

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
public class CallNoteHeadersEntity {
    private static final long serialVersionUID = -1478464881161486813L;
    private String header;
    private Integer id;
};
