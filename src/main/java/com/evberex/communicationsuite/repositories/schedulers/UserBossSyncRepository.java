/*
 * Rebuilds the Usersforboss table from the DEFAULTBOSSID links in Users, using one SQL batch that
 * takes no parameters. A recursive query starts at level 1 from active users (STATUS '1', USERTYPE
 * above 0) who have no boss but are someone's boss, and it adds each active subordinate one level
 * deeper. The result is then passed repeatedly through the database functions
 * resolveNextLevelUserBoss and reduceUserBoss before it replaces the table's contents.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.IUserBossSyncRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import lombok.AllArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@AllArgsConstructor
@Repository
public class UserBossSyncRepository implements IUserBossSyncRepository, LoggerSupport {

    /**
     * Injected through the Lombok-generated constructor.
     */
    private JdbcTemplate jdbcTemplate;

    @Override
    public void run() {
        // The loop runs while the row count from reduceUserBoss strictly grows, and it reads
        // @@ROWCOUNT right after each INSERT; counts of 40, 55 and 55 stop it after the third
        // pass. The table is cleared only when @data has rows, so an empty result keeps the old
        // pairs. Rows whose bossId is 0 or NULL are not copied.
        final String query = " DECLARE @data dbo.UserBossLevelTableType; " +
                "DECLARE @nextData dbo.ResolveNextLevelUserBossType; " +
                "WITH RecursiveCTE AS ( " +
                "    SELECT USERID, DEFAULTBOSSID AS BOSSID, 1 AS LEVEL " +
                "    FROM Users u " +
                "    WHERE (DEFAULTBOSSID IS NULL OR DEFAULTBOSSID = 0) " +
                "      AND STATUS = '1' " +
                "      AND USERTYPE > 0 " +
                "      AND USERID IN " +
                "          (SELECT DEFAULTBOSSID " +
                "           FROM Users " +
                "           WHERE STATUS = '1' " +
                "             AND USERTYPE > 0 " +
                "             AND DEFAULTBOSSID > 0) " +
                "    UNION ALL " +
                "    SELECT u.USERID, DEFAULTBOSSID AS BOSSID, r.LEVEL + 1 AS LEVEL " +
                "    FROM Users u " +
                "             INNER JOIN RecursiveCTE r ON r.USERID = u.DEFAULTBOSSID " +
                "    WHERE STATUS = '1' " +
                "      AND USERTYPE > 0 " +
                "      AND DEFAULTBOSSID > 0 " +
                ") INSERT INTO @data SELECT * FROM RecursiveCTE " +
                "DECLARE @rowsToProcess INT = @@ROWCOUNT " +
                "DECLARE @previousRowsToProcess INT = 0 " +
                " WHILE @rowsToProcess > @previousRowsToProcess AND EXISTS(SELECT * FROM @data) " +
                "    BEGIN " +
                "        SET @previousRowsToProcess = @rowsToProcess " +
                "        DELETE FROM @nextData " +
                "        INSERT INTO @nextData " +
                "        SELECT * FROM dbo.resolveNextLevelUserBoss((@data)) " +
                "        DELETE FROM @data " +
                "        INSERT INTO @data " +
                "        SELECT * FROM dbo.reduceUserBoss ((@nextData)) " +
                "        SET @rowsToProcess = @@ROWCOUNT " +
                "    END " +
                "IF EXISTS(SELECT * FROM @data) " +
                "    BEGIN " +
                "        DELETE FROM Usersforboss " +
                "        INSERT INTO Usersforboss (BOSSID, USERID) " +
                "        SELECT bossId, userId FROM @data " +
                "        WHERE bossId != 0 " +
                "        ORDER BY level, bossId " +
                "    END ";
        getLogger().trace("QUERY:: " + query);
        // update sends the whole batch in one call, and no result set is read.
        jdbcTemplate.update(query);
    }
}
