/*
 * Answers POST /option/type/source/list/get with every PbxFilter the injected service finds for
 * the current user's locale, returned as model objects rather than maps. The user is looked up in
 * the request context, and only its locale is passed on.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.options.PbxFilter;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.IPbxFilterService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/type")
@CrossOrigin
public class PbxFilterController {

    private IPbxFilterService pbxFilterService;

    @RateLimiter
    @Secured
    @PostMapping("/source/list/get")
    public ResponseEntity<List<PbxFilter>> index() {
        User user = ContextManager.get().getUser();
        // findAll takes no filter from the request, so the result depends only on the locale.
        return ResponseEntity.ok(pbxFilterService.findAll(user.getLocale()));
    }

    public PbxFilterController(final IPbxFilterService pbxFilterService) {
        this.pbxFilterService = pbxFilterService;
    }

}
