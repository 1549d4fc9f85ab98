/*
 * Serializable pair linking a group ID to a telephone-numbers ID, built through Lombok's builder
 * or constructors; both IDs are boxed Longs and may be null.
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
public class TelNumberUpdate implements Serializable {

  private static final long serialVersionUID = 6863965856758640089L;

  private Long groupID;
  private Long telNumbersID;

}
