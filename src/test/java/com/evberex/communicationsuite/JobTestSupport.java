package com.evberex.communicationsuite;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the job tests: the service's context on the SQL Server stand-in, each test's rows rolled
 * back after it. Tests begin behind the licence check: they sign a user in as ContextFilterConfig
 * does and call the job's controller method or the service under it.
 */
@SpringBootTest
@ActiveProfiles("standin")
@Transactional
public abstract class JobTestSupport {

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    private IUserService userService;

    /**
     * Inserts an active user with its company, site and department, loads it the way the context
     * filter does for a bearer token, and sets the request context for it.
     */
    protected User signIn(String userName, int profileId) {
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, STATUS) VALUES (?, 1)", userName + " Company");
        Integer companyId = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        jdbcTemplate.update("INSERT INTO Sites (SITENAME, COMPANYID, STATUS) VALUES (?, ?, 1)", userName + " Site", companyId);
        Integer siteId = jdbcTemplate.queryForObject("SELECT MAX(SITEID) FROM Sites", Integer.class);
        jdbcTemplate.update("INSERT INTO Department (DEPARTMENTNAME, COMPANYID, STATUS) VALUES (?, ?, 1)", userName + " Department", companyId);
        Integer departmentId = jdbcTemplate.queryForObject("SELECT MAX(DEPARTMENTID) FROM Department", Integer.class);
        jdbcTemplate.update("INSERT INTO Users (FIRSTNAME, USERNAME, PASSWORD, EMAIL, PROFILEID, LOCALE, DEFAULTSITEID, DEFAULTDEPARTMENTID, STATUS, SHOWGRAPH) "
                + "VALUES (?, ?, 'secret', ?, ?, 'en', ?, ?, 1, 0)", userName, userName, userName + "@company.example", profileId, siteId, departmentId);
        User user = userService.getUserInfoByUsername(userName);
        Context context = new Context();
        context.setUser(user);
        context.setLoginType("cs");
        context.setAcceptLanguage(user.getLocale());
        context.setCountryCode("+90");
        ContextManager.set(context);
        return user;
    }

    /** Gives the profile a right on the page with these read and write levels (the page row is made once). */
    protected void grant(int profileId, String pageId, int read, int write) {
        String url = pageId.replace('.', '/');
        jdbcTemplate.update("INSERT INTO Pages (PAGEID, URL) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM Pages WHERE PAGEID = ?)", pageId, url, pageId);
        Integer urlId = jdbcTemplate.queryForObject("SELECT MIN(URLID) FROM Pages WHERE PAGEID = ?", Integer.class, pageId);
        jdbcTemplate.update("INSERT INTO Rights (URL, READF, WRITEF, PAGEID, URLID) VALUES (?, ?, ?, ?, ?)", url, read, write, pageId, urlId);
        Integer rightId = jdbcTemplate.queryForObject("SELECT MAX(RIGHTID) FROM Rights", Integer.class);
        jdbcTemplate.update("INSERT INTO Profileright (PROFILEID, RIGHTID) VALUES (?, ?)", profileId, rightId);
    }

    @AfterEach
    void clearContext() {
        ContextManager.clear();
    }
}
