/*
 * Exposes the phone book over HTTP under the phonebook path: listing cards with an optional search
 * and offset, reading the company and label lists, and editing the numbers of one group. Each
 * handler hands its parameters straight to the injected phone book service and turns the outcome
 * into a status code. The read handlers turn any failure into an empty 500. The edit handler maps
 * three specific exceptions to distinct statuses and lets others propagate.
 */
package com.evberex.communicationsuite.controllers.telnumbers;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneBookRequestEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.telnumbers.IPhoneBookService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("phonebook")
@CrossOrigin
@AllArgsConstructor
public class PhoneBookController {
    private IPhoneBookService phoneBookService;

    @RateLimiter
    @Secured
    @GetMapping(value = "")
    public ResponseEntity<?> index(@RequestParam(required = false, name = "search_text") String searchText,
                                   @RequestParam(required = false, name = "offset") String offset, HttpServletRequest request) {
        try {
            // A missing offset starts at 0; otherwise the text is parsed, so "20" gives 20, while
            // "abc" throws NumberFormatException and ends in the empty 500 below.
            Integer offsetValue = Objects.isNull(offset) ? 0 : Integer.parseInt(offset);
            return ResponseEntity.ok(phoneBookService.getCardList(searchText, offsetValue));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).build();
        }
    }

    @RateLimiter
    @Secured
    @GetMapping("/companies/get")
    public ResponseEntity<?> getPhonebookCompanies() {
        try {
            return ResponseEntity.ok(phoneBookService.getPhonebookCompanies());
        } catch (Exception e){
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).build();
        }
    }

    @RateLimiter
    @Secured
    @GetMapping("/labels/get")
    public ResponseEntity<?> getPhonebookLabels() {
        try {
            return ResponseEntity.ok(phoneBookService.getPhonebookLabels());
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).build();
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/{group_id}", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> editRecords(@PathVariable("group_id") Integer groupId,
                                         @RequestBody PhoneBookRequestEntity entity) {
        // The user comes from the per-request context, and the bundle is resolved from that user's
        // locale before the edit runs, though only the continuing-import branch reads it.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            phoneBookService.editTelNumbers(groupId, entity);
            return ResponseEntity.ok().build();
        }catch (UnprocessableEntityException e){
            Map<String, String> error = new HashMap<>();
            error.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
        }catch (AuthorizedException e){
            Map<String, String> error = new HashMap<>();
            error.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(error);
        } catch (DoesContinueImportException e) {
            JSONObject result = new JSONObject();
            result.put("status",422);
            result.put("continuing_import",true);
            result.put("message", bundle.getString("continuing_import_error"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        }
    }
}
