/*
 * Serializable holder of four strings (gateway, company ID, company full name and phone number)
 * with a Lombok builder, getters, setters and constructors.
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
public class QRCode implements Serializable {
    private static final long serialVersionUID = -2227554666339507076L;

    private String gateway;
    private String companyId;
    private String companyFullName;
    private String phoneNumber;
}
