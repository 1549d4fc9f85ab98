/*
 * Declares one query that takes a username and password and answers with an int.
 */
package com.evberex.communicationsuite.repositories.interfaces.autoupdate;

public interface IClientRepository
{
    int doesActiveUserExist(String username, String password);
}
