package com.evberex.communicationsuite.repositories.autoupdate;

import com.evberex.communicationsuite.repositories.interfaces.autoupdate.IClientRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ClientRepository implements IClientRepository, LoggerSupport {

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * This method checks if the username provided and password match
     * combination exists.
     *
     * @param username: client or PBX name
     * @param password: password to compare against the stored one
     * @return number of matching users, or -1 if the username is unknown
     */
    @Override
    public int doesActiveUserExist(String username, String password) {

        // AutoUpdaterClients is checked before Pbxs. A name found there with a stored password is
        // judged only against that table, even if a Pbx has the same name. The result is at least
        // 1 on a match, 0 for a wrong password, and -1 when neither table holds the name with a
        // password.
        String query = "IF EXISTS (SELECT ID "
                + " FROM AutoUpdaterClients WHERE CLIENTNAME = :username AND PASSWORD IS NOT NULL) "
                + "BEGIN SELECT COUNT(*) FROM AutoUpdaterClients WHERE CLIENTNAME= :username "
                + "AND PWDCOMPARE(:password, PASSWORD, 0) = 1 END "
                + "ELSE IF EXISTS (SELECT ID FROM Pbxs WHERE NAME = :username AND UPLOADERPW IS NOT NULL) "
                + "BEGIN SELECT COUNT(*) FROM Pbxs WHERE NAME= :username AND PWDCOMPARE(:password, UPLOADERPW, 0) "
                + "= 1 END ELSE BEGIN SELECT -1 END ";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("username", username);
        parameters.addValue("password", password);

        getLogger().debug("QUERY:: " + query);
        // Each T-SQL branch yields exactly one single-value row, which is what queryForObject
        // requires.
        Integer userCount = namedParameterJdbcTemplate.queryForObject(query, parameters, Integer.class);
        return userCount;
    }

    public ClientRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

}
