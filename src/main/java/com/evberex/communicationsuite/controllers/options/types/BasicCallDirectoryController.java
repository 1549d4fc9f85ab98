/*
 * Answers POST /option/type/call/list/basic/get with the basic call directory list for the current
 * user's locale. The list can be narrowed by an optional page_id form or query value. The raw
 * parameter map is read by hand, so a missing or blank page_id falls back to an empty string
 * instead of failing the request.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.IBasicCallDirectoryService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/type")
@CrossOrigin
public class BasicCallDirectoryController {

    private IBasicCallDirectoryService basicCallDirectoryService;

    @RateLimiter
    @Secured
    @PostMapping("/call/list/basic/get")
    public ResponseEntity<List<Map<Object,Object>>> index(@RequestParam MultiValueMap<String,String> form) {
        // The empty string is the default sent to the service whenever no usable page_id arrives.
        String pageId = "";
        // Only the first value counts: with page_id=5&page_id=7 the service gets "5". With
        // page_id= left empty, the default "" stays, since StringUtils.isEmpty is true for both
        // null and "".
        if(Objects.nonNull(form.get("page_id")) && !StringUtils.isEmpty(form.get("page_id").get(0))){
            pageId = form.get("page_id").get(0);
        }
        User user = ContextManager.get().getUser();
        return ResponseEntity.ok(basicCallDirectoryService.list(user.getLocale(),pageId));
    }

    public BasicCallDirectoryController(final IBasicCallDirectoryService basicCallDirectoryService) {
        this.basicCallDirectoryService = basicCallDirectoryService;
    }
}
