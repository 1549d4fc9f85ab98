/*
 * Declares authorization checks for mobile access by name and by security token.
 */
package com.evberex.communicationsuite.repositories.interfaces.mobiles;

public interface IMobileSecuredRepository {
    Boolean checkMobileAuthorization(String name);

    String checkMobileTokenAuthorization(String securityToken);
}
