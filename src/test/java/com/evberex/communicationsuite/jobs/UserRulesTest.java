/*
 * Tests the rules around the signed-in user's calls. These cover the user type list and its
 * changes through OptionsUsersController, and dialling and ping through UserController. They also
 * cover the permission lookup and cache eviction on a profile change. Each test signs in through
 * JobTestSupport, gives page rights with grant, and runs the controllers on their unwrapped
 * targets. Types are added straight into UserTypes by the addType helper. The listing goes through
 * the typeNames helper, which builds a mock GET request for the type list route.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.users.OptionsUsersController;
import com.evberex.communicationsuite.controllers.users.UserController;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.UserTypeEntity;
import com.evberex.communicationsuite.models.users.DialNumberRequest;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.models.users.PingRequest;
import com.evberex.communicationsuite.models.users.AnotherUserUpdateRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.IProfilesService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import java.util.Map;

/**
 * Rules of the signed-in user's calls: the user type list by read level and login type,
 * the write level the type changes need, and the rights dialling and ping need.
 */
class UserRulesTest extends JobTestSupport {

    /**
     * Page key passed to grant for the user type rights.
     */
    private static final String USER_TYPES_PAGE = "settings.personnel.users.list";

    @Autowired
    private OptionsUsersController optionsUsersController;
    @Autowired
    private UserController userController;
    @Autowired
    private IUserService userService;

    @Test
    void administratorSeesEveryTypeWithItsActiveUserCount() {
        User user = signIn("types-admin", 9301);
        grant(9301, USER_TYPES_PAGE, 6, 6);
        // Sales belongs to company 77 with VIEWTYPE 1; Hunt Group belongs to company 0 with
        // VIEWTYPE 0.
        Integer sales = addType("Sales", 77, 1);
        addType("Hunt Group", 0, 0);
        jdbcTemplate.update("UPDATE Users SET USERTYPE = ? WHERE USERID = ?", sales, user.getUserId());
        // A second Sales user with STATUS 0, which is not counted below.
        jdbcTemplate.update("INSERT INTO Users (USERNAME, STATUS, USERTYPE) VALUES ('left-sales', 0, ?)", sales);

        // A non-null usercount makes each name carry its user count in brackets.
        List<String> names = typeNames(null, 1);

        // Sales shows 1: the signed-in user counts, the STATUS 0 user does not. Hunt Group has no
        // users.
        assertEquals(List.of("Hunt Group (0)", "Sales (1)"), names);
    }

    @Test
    void billLoginHidesHuntGroupAndAutoAttendantTypes() {
        signIn("types-bill", 9302);
        grant(9302, USER_TYPES_PAGE, 6, 6);
        // Set after signIn, so the login type applies to the current context.
        ContextManager.get().setLoginType("bill");
        addType("Sales", 77, 1);
        addType("Hunt Group", 0, 0);
        addType("Auto Attendant", 0, 0);

        // Only Sales is listed, and with a null usercount the name has no count.
        assertEquals(List.of("Sales"), typeNames(null, null));
    }

    @Test
    void typeChangesNeedCompanyWriteLevelAndAnEditableType() throws Exception {
        User user = signIn("types-unit-writer", 9303);
        // The three signed-in users below differ only in the last grant argument: 4, 5 and 6.
        grant(9303, USER_TYPES_PAGE, 6, 4);
        OptionsUsersController controller = AopTestUtils.getTargetObject(optionsUsersController);
        UserTypeEntity newType = UserTypeEntity.builder().typeName("Trainee").companyId(user.getCompanyId()).build();
        // With the first grant, adding a type in the user's own company is refused with 401.
        assertEquals(401, controller.add(newType, new MockHttpServletRequest()).getStatusCodeValue());

        signIn("types-company-writer", 9304);
        grant(9304, USER_TYPES_PAGE, 6, 5);
        // The type names the first user's company, so the second user is asked to add to a company
        // given by another user.
        UserTypeEntity otherCompanyType = UserTypeEntity.builder().typeName("Trainee").companyId(user.getCompanyId()).build();
        assertEquals(401, controller.add(otherCompanyType, new MockHttpServletRequest()).getStatusCodeValue());

        signIn("types-admin-writer", 9305);
        grant(9305, USER_TYPES_PAGE, 6, 6);
        Integer fixed = addType("Staff", 0, 0);
        // Tries to rename a type of company 0 that addType just created.
        UserTypeEntity rename = UserTypeEntity.builder().id(fixed.shortValue()).typeName("Workers").companyId(0).build();
        ResponseEntity<?> refused = controller.update(rename, new MockHttpServletRequest());
        // The refusal is a 200-style body carrying the JSON message, not an exception.
        assertEquals("{\"message\":\"Unchangeable usertype\"}", refused.getBody());
        // The name in the database is unchanged.
        assertEquals("Staff", jdbcTemplate.queryForObject("SELECT TYPENAME FROM UserTypes WHERE ID = ?", String.class, fixed));
    }

    @Test
    void dialAndPingNeedTheirRights() {
        signIn("dial-none", 9306);
        // Differs from dialReadsTheNumberOnlyWhereItDials only in the third grant argument, 0
        // instead of 4.
        grant(9306, "users.dialNumber", 0, 4);
        UserController controller = AopTestUtils.getTargetObject(userController);
        // A well-formed number, so the refusal cannot come from the number checks.
        DialNumberRequest dial = DialNumberRequest.builder().number("+905551234567").numberType(1).source(1).build();

        // Dial and ping refuse by throwing, not by returning an error response.
        AuthorizedException dialRefused = assertThrows(AuthorizedException.class, () -> controller.notification(dial));
        AuthorizedException pingRefused = assertThrows(AuthorizedException.class,
                () -> controller.pingNotification(PingRequest.builder().extension(1234L).build()));

        assertEquals("Not authorised", dialRefused.getMessage());
        assertEquals("Not authorised", pingRefused.getMessage());
    }

    @Test
    void callsNeedingAWriteLevelRefuseAUserWithNoRightOnThePage() {
        // No grant is made, so the user has no row for any page.
        signIn("no-page-right-writer", 9310);
        OptionsUsersController controller = AopTestUtils.getTargetObject(optionsUsersController);
        UserTypeEntity newType = UserTypeEntity.builder().typeName("Trainee").companyId(0).build();

        // add answers with 401, while updateHunter throws; the same missing right is refused in
        // both styles.
        assertEquals(401, controller.add(newType, new MockHttpServletRequest()).getStatusCodeValue());
        AuthorizedException refused = assertThrows(AuthorizedException.class,
                () -> userService.updateHunter(HuntMember.builder().huntId(1L).extension("1234").status((short) 1).build()));
        assertEquals("Unauthorized", refused.getMessage());
    }

    private List<String> typeNames(Integer siteId, Integer usercount) {
        OptionsUsersController controller = AopTestUtils.getTargetObject(optionsUsersController);
        // Both the URI and the servlet path point at the type list route.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/option/user/view/type/get");
        request.setServletPath("/option/user/view/type/get");
        // Returns the type names from the data list of the response body, in the order they are
        // given.
        return controller.index(request, siteId, usercount).getBody().get("data").stream()
                .map(UserTypeEntity::getTypeName).collect(Collectors.toList());
    }

    private Integer addType(String name, int companyId, int viewType) {
        // MAX(ID) is the new row's id only if ids grow and nothing else inserts in between.
        jdbcTemplate.update("INSERT INTO UserTypes (TYPENAME, COMPANYID, VIEWTYPE) VALUES (?, ?, ?)", name, companyId, viewType);
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM UserTypes", Integer.class);
    }

    @Test
    void dialReadsTheNumberOnlyWhereItDials() {
        signIn("dial-branches", 9307);
        grant(9307, "users.dialNumber", 4, 4);
        UserController controller = AopTestUtils.getTargetObject(userController);

        // Three branches: a dash, letters, and no number at all.
        ResponseEntity<?> dash = controller.notification(DialNumberRequest.builder().number("-").numberType(1).source(1).build());
        ResponseEntity<?> letters = controller.notification(DialNumberRequest.builder().number("abc").numberType(1).source(1).build());
        ResponseEntity<?> missing = controller.notification(DialNumberRequest.builder().numberType(1).source(1).build());

        // "-" skips the number checks and stops at the missing mobile application.
        assertEquals("{\"message\":\"Mobile application required\"}", dash.getBody());
        // Letters reach the number check, which answers with this message.
        assertEquals("{\"message\":\"Valid number\"}", letters.getBody());
        // A null number is refused before any other check.
        assertEquals("{\"message\":\"Missing parameter dial number\"}", missing.getBody());
    }

    @Autowired
    private IPermissionsService permissionsService;

    @Test
    void userWithoutPermissionRowsGetsNoPermissions() {
        // signIn adds no permission rows, and grant is not called.
        User user = signIn("no-rights", 9308);

        // The result is an empty map, not null.
        assertEquals(Map.of(), permissionsService.findAll(user, "cs"));
    }

    @Autowired
    private IProfilesService profilesService;
    /**
     * The cache manager that holds the users and userProfile caches used below.
     */
    @Autowired
    @Qualifier("Guava10MinCacheManager")
    private CacheManager userCacheManager;

    @Test
    void profileChangeOfAnotherUserEvictsTheCachedUserEntryEvenWhenRefused() {
        Integer target = signIn("profile-target", 9309).getUserId();
        // Signed in after the target, so the admin is the current user.
        User admin = signIn("profile-admin", 9310);
        grant(9310, "settings.profiles", 6, 6);
        Cache users = userCacheManager.getCache("users");
        // Both caches get an entry under the admin's own id, not the target's.
        users.put("userId_" + admin.getUserId(), "cached");
        Cache profiles = userCacheManager.getCache("userProfile");
        profiles.put("userId_" + admin.getUserId(), "cached");

        // no profile with id -1 exists, so the change is refused after the eviction
        assertThrows(BadRequestException.class, () -> profilesService.updateOtherUserProfile(AnotherUserUpdateRequest.builder().profileId(-1).build(), target));
        // The admin's entries are gone from both caches even though the call threw.
        assertNull(users.get("userId_" + admin.getUserId()));
        assertNull(profiles.get("userId_" + admin.getUserId()));
    }
}
