/*
 * Declares cache clearing in two overloads: one takes a byte-array check code and may throw
 * BadRequestException, the other takes no arguments.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;

public interface ICacheService {
    void deleteAllCache (byte[] secretCheckCode) throws BadRequestException;
    void deleteAllCache ();
}
