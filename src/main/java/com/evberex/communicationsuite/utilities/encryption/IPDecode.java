package com.evberex.communicationsuite.utilities.encryption;

import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.apache.commons.validator.routines.InetAddressValidator;

public class IPDecode implements LoggerSupport {

    /**
     * <p>
     * TR: IPDecode metodu, gönderilen IP adresinin ":" formatından "." formatına çevirir.
     * IPv4 (.) veya IPv6 (:) gönderme imkanı vardır.
     * Ekstra olarak gönderilen IP değerlerinde herhangi bir hatalı durum var ise düzeltmektedir.
     * </p>
     * <p>EN: The IPDecode method converts the sent IP address from ":" format to "." format.
     * You can send IPv4 (.) or IPv6 (:).
     * In addition, if there is any failure in incoming the IP address, IPDecode method fixes the IP format,
     * then returns IP to caller.
     * </p>
     *
     * @param encodedIP type is {@link String}
     *                  <p>TR: Encode edilmiş IP bilgisidir.</p>
     *                  <p>EN: String type of encoded IP address.</p>
     * @return String type of IP address.
     */
    public static String decode(String encodedIP) throws Exception {
        try {
            // Every character other than a digit or '.' becomes ':', so whatever separates the
            // numeric groups ends up as colons before they are read.
            encodedIP = encodedIP.replaceAll("[^\\d.]", ":");

            // Leading colons are removed one at a time, so the first split element is a number
            // rather than an empty string.
            while (encodedIP.startsWith(":")) {
                encodedIP = encodedIP.trim().substring(1);
            }

            StringBuilder stringBuilder = new StringBuilder(encodedIP);
            // Runs of colons are collapsed so the split below yields no empty groups, e.g.
            // "10::20" becomes "10:20".
            for (int counter = 0; counter < stringBuilder.length() - 1; counter++) {
                if (stringBuilder.charAt(stringBuilder.indexOf(":", counter) + 1) == ':') {
                    stringBuilder.deleteCharAt(stringBuilder.indexOf(":", counter));
                }
            }

            encodedIP = stringBuilder.toString();
            String[] encodedIPArr = encodedIP.split(":");

            stringBuilder.setLength(0);

            for (var ipArr : encodedIPArr) {
                // Each group is divided by 5 with integer division, e.g. "50:10" becomes "10:2". A
                // group that is not a number throws and ends in the catch.
                stringBuilder.append(Integer.valueOf(ipArr) / 5).append(":");
            }

            // Drops the ':' appended after the last group.
            stringBuilder.setLength(stringBuilder.length() - 1);
            encodedIP = stringBuilder.toString();

            InetAddressValidator inetAddressValidator = InetAddressValidator.getInstance();

            if (Boolean.FALSE.equals(inetAddressValidator.isValidInet6Address(encodedIP))) {
                encodedIP = encodedIP.replaceAll(":", ".");
            }
            return encodedIP;
        } catch (Exception ipDecodeException) {
            ipDecodeException.printStackTrace();
            // Any exception, including null input or a non-numeric group, yields the IPv6 loopback
            // address instead of reaching the caller.
            return "0:0:0:0:0:0:0:1";
        }
    }
}
