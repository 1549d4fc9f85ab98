/*
 * Declares user access for authentication and session tracking: password checks, user lookups by
 * username, email, GSM number or id, and LDAP context values. It also declares login and logout
 * records, logged-in user listing, API user checks and users to notify for a given pwdEnd string.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import com.evberex.communicationsuite.models.users.LoginCheckModel;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.users.UserFat;
import com.evberex.communicationsuite.models.users.UserLoginModel;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IUsersRepository {

    Boolean passwordCheck(String usr, String pwd);

    UserFat getUserByUsername(String str);

    Map<String, String> setLdapContextSourceValues();

    /**
     * This overload returns the LDAP context values for one company id.
     */
    Map<String, String> setLdapContextSourceValues(Integer companyId);

    void insertLogin(Date now, Long userId, String host);

    Integer insertLogout(Date now);

    /**
     * This overload also takes a session id; both logout variants return an Integer.
     */
    Integer insertLogout(Date now, String sessionId);

    String getResetStatusOfPassword(String address);

    UserFat getUserByEmail(String emailAddress);

    String getCompanyByGsmNo(String gsmNumber);

    User getUserByEmailAddress(String s);

    User getUserById(String userId);

    List<UserLoginModel> getLoggedInUsers();

    void logoutAllUsers();

    boolean doesAPIUserExists(String s);

    void insertCompanyUser(String username);

    List<LoginCheckModel> getUsersToNotifyIfNecessary(String pwdEnd);
}
