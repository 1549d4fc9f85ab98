/*
 * Declares authentication and session handling. authenticateControl and ldapAuthenticateControl
 * check credentials and return result maps, createToken issues a token from a name and password,
 * and checkSession validates a token for a user. logout has two overloads, and password reset
 * works through getResetStatusOfPassword and resetPassword.
 */
package com.evberex.communicationsuite.services.interfaces.users;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.users.UserPasswordUpdateRequest;

import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;

@Validated
public interface IUsersService {

    /**
     * Takes the logged-in user's data as a byte array, along with a subject DN and an API login
     * value, and declares plain Exception.
     */
    Map<String, Object> authenticateControl(User user, byte[] loggedUser, String subjectDn, String apiLogin) throws Exception;

    /**
     * Takes the password as a byte array, not as a String.
     */
    Map<String, Object> ldapAuthenticateControl(String username, byte[] password, String origin) throws UnprocessableEntityException;

    String createToken(String userName, String password) throws BadRequestException;

    void logout(Date currentDate);
    /**
     * This overload names the user to log out, while the one-argument form takes only the time.
     */
    void logout(Date currentDate, String username);

    Boolean checkSession(String token, String username);

    String getResetStatusOfPassword(String password, String endUserUsername, String endUserDomain) throws UnprocessableEntityException;

    void resetPassword(@Valid UserPasswordUpdateRequest passwordObj, ResourceBundle utilization) throws BadRequestException;
}
