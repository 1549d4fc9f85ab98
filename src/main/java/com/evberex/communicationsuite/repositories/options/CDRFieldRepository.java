/*
 * Builds the list of configurable call-record field labels from key/value rows in the Properties
 * table. findChars reads seven character-field keys and tags them type 0, and findNumbers reads
 * two number-field keys and tags them type 1. findAll joins the two lists, character fields first.
 * A key whose stored value is missing or blank falls back to the key itself as its label.
 */
package com.evberex.communicationsuite.repositories.options;

import com.evberex.communicationsuite.models.options.CDRField;
import com.evberex.communicationsuite.repositories.interfaces.options.ICDRFieldRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class CDRFieldRepository implements ICDRFieldRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    /**
     * Returns the two number-field properties; without an ORDER BY their order is whatever the
     * database yields.
     */
    public List<CDRField> findNumbers() {
        String query = "SELECT PKEY,PVALUE FROM Properties WHERE PKEY IN ('CDRFIELDNUMBERA','CDRFIELDNUMBERB')";
        this.getLogger().debug("QUERY:: " + query);
        // Label rule: a NULL or whitespace-only PVALUE is replaced by PKEY, so an empty
        // CDRFIELDNUMBERA entry is shown as 'CDRFIELDNUMBERA'; a non-blank value is kept
        // untrimmed.
        return jdbcTemplate.query(query,
                (resultSet, rowNum) -> CDRField.builder()
                        .key(resultSet.getString("PKEY"))
                        .value(resultSet.getString("PVALUE") != null
                                && !resultSet.getString("PVALUE").trim().equals("") ? resultSet.getString("PVALUE")
                                        : resultSet.getString("PKEY"))
                        .type(((short) 1))
                        .build());
    }

    /**
     * Same mapping as findNumbers but for the character-field keys, sorted by key name.
     */
    public List<CDRField> findChars() {
        String query = "SELECT PKEY,PVALUE FROM Properties WHERE PKEY IN ('CDRFIELDCHARA','CDRFIELDCHARB','CDRFIELDCHARC','CDRFIELDCHARD','CDRFIELDCHARE','CDRFIELDCHARF','CDRFIELDCHARG') ORDER BY PKEY ASC";
        this.getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.query(query,
                (resultSet, rowNum) -> CDRField.builder()
                        .key(resultSet.getString("PKEY"))
                        .value(resultSet.getString("PVALUE") != null
                                && !resultSet.getString("PVALUE").trim().equals("") ? resultSet.getString("PVALUE")
                                        : resultSet.getString("PKEY"))
                        .type(((short) 0))
                        .build());
    }

    @Override
    public List<CDRField> findAll() {
        // Runs two separate queries; the concatenated list holds the sorted character fields
        // followed by the number fields.
        List<CDRField> cdrList = Stream.concat(findChars().stream(), findNumbers().stream())
                .collect(Collectors.toList());
        return cdrList;
    }
}
