package com.evberex.communicationsuite.models.entities.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.reports.AllGsmLines;
import com.evberex.communicationsuite.models.users.User;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * Entity class representing a request for travel without a security token.
 * This class contains information about the user, dates, location, and other details relevant to a travel request.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TravelsNoTokenEntity implements Serializable {

    @Serial
    private static final long serialVersionUID = -4724361832714936051L;

    private String email;

    private String startDate;

    private String endDate;

    private Integer countryCode;

    private String countryName;

    private String gsm;

    private String note;

    private String locale;

    private String createUserId;

    private User requestUser;

    private User resolvedUserFromGsm;

    private AllGsmLines allGsmLines;

    private Integer id;

    private boolean isEdit;

    private TravelsNoTokenEntity editEntity;

    /**
     * Converts this entity to a String representation in JSON format.
     * Blank note and createUserId values are replaced with an empty string first.
     *
     * @return A JSON string representation of this entity.
     */
    @Override
    public String toString() {

        // A new mapper is built on every call, and it writes every field that has a getter,
        // including the nested users and editEntity.
        final ObjectMapper mapper = new ObjectMapper();

        // toString writes a null or blank note as "" and puts the original note back afterwards,
        // so equals, hashCode and generateChecksum are unaffected.
        final String originalNote = this.note;
        this.note = !Objects.isNull(this.note) && !this.note.trim().isEmpty() ? this.note : "";
        // createUserId is normalised the same way, but it takes no part in equality or the
        // checksum.
        this.createUserId = !Objects.isNull(this.createUserId) && !this.createUserId.trim().isEmpty() ? this.createUserId : "";

        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Any Jackson failure is swallowed and yields an empty JSON object.
            return "{}";
        } finally {
            this.note = originalNote;
        }

    }

    /**
     * Compares this entity with another object for equality.
     * Two entities are considered equal if their email, dates, country code, gsm, note and locale match.
     *
     * @param o The object to compare with.
     * @return true if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) return true;

        // Classes must match exactly, so an instance of a subclass never equals this class.
        if (o == null || getClass() != o.getClass()) return false;

        final TravelsNoTokenEntity that = (TravelsNoTokenEntity) o;

        // These are the same seven fields as in hashCode and generateChecksum, so keep all three
        // in step. id, countryName, createUserId, the users, isEdit and editEntity are ignored.
        return Objects.equals(this.email, that.email) &&
                Objects.equals(this.startDate, that.startDate) &&
                Objects.equals(this.endDate, that.endDate) &&
                Objects.equals(this.countryCode, that.countryCode) &&
                Objects.equals(this.gsm, that.gsm) &&
                Objects.equals(this.note, that.note) &&
                Objects.equals(this.locale, that.locale);

    }

    /**
     * Generates a hash code for this entity based on its main fields.
     *
     * @return The hash code value for this entity.
     */
    @Override
    public int hashCode() {

        return Objects.hash(this.email, this.startDate, this.endDate, this.countryCode, this.gsm,
                this.note, this.locale);

    }

    /**
     * Generates a checksum for this entity.
     * The checksum is computed by concatenating the main fields of the entity and applying the SHA-256 algorithm.
     *
     * @return A string containing the generated checksum.
     */
    public String generateChecksum() {
        try {
            // Fields are joined with no separator and a null becomes "null", except a null or blank
            // note, which counts as "" as toString writes it. For example, note "ab" with locale
            // "c" gives the same digest as note "a" with locale "bc".
            final String data = this.email + this.startDate + this.endDate + this.countryCode
                    + this.gsm + (!Objects.isNull(this.note) && !this.note.trim().isEmpty() ? this.note : "") + this.locale;

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));

            // Convert the hash to a readable hexadecimal form
            final StringBuilder hexString = new StringBuilder();
            for (final byte b : hash) {
                // Each byte becomes two lowercase hex digits, so 32 bytes give a 64-character
                // string.
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new RuntimeException("Error generating checksum", e);
        }
    }
}
