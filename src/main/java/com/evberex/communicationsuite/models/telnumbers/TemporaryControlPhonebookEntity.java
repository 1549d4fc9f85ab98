/*
 * Serializable phonebook entry made of five String fields declared on one line; Lombok generates a
 * builder, both constructors, and a getter and setter for each field.
 */
package com.evberex.communicationsuite.models.telnumbers;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class TemporaryControlPhonebookEntity implements Serializable {

  private static final long serialVersionUID = -7608681617138435964L;
  private String name, company, phoneNumber, label, phonebook;
}
