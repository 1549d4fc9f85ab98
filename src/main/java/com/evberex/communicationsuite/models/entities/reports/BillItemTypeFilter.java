/*
 * Groups seven string lists in a Lombok bean with getters, setters, a builder and both
 * constructors: select pieces, aggregations, total aliases, aliases, names and two join lists.
 * Each list is null until set.
 */
package com.evberex.communicationsuite.models.entities.reports;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BillItemTypeFilter implements Serializable {

    private static final long serialVersionUID = 3235066638114390249L;
    private List<String> innerSelect;
    private List<String> aggregations;
    private List<String> totalAliases;
    private List<String> aliases;
    private List<String> names;
    private List<String> joinWoBillDate;
    private List<String> joinWithBillDate;

}
