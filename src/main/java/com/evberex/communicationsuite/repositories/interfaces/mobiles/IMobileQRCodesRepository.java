/*
 * Declares QR code data lookup by id, empty-token creation for a user, and token reset that
 * returns mobile status.
 */
package com.evberex.communicationsuite.repositories.interfaces.mobiles;

import com.evberex.communicationsuite.models.mobiles.QRCode;
import com.evberex.communicationsuite.models.settings.MobileStatus;

public interface IMobileQRCodesRepository {
    QRCode getQrCodeData(Integer id);

    void insertEmptyToken(String userName, Integer id);

    MobileStatus tokenReset(int id);
}
