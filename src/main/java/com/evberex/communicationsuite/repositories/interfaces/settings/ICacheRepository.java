/*
 * Declares one String-to-Boolean check; the result is a boxed Boolean, so it can be null where a
 * primitive could not.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

public interface ICacheRepository {
    Boolean checkPassword(String password);
}
