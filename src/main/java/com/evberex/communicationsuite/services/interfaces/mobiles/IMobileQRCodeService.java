/*
 * Declares QR code lookups, one without arguments and one for a user id, both returning
 * string-keyed maps, plus storing a token for a user.
 */
package com.evberex.communicationsuite.services.interfaces.mobiles;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.NoContentException;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public interface IMobileQRCodeService {

    public Map<String, Object> getQrCodeInfo() throws NoContentException;

    /**
     * Unlike the no-argument variant, this one also declares BadRequestException.
     */
    public Map<String, Object> getQrCodeInfoWithUserId(Integer userId) throws BadRequestException, NoContentException;

    public void tokenService(Integer userId, String token);

}
