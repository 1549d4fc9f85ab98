/*
 * Serves the JSON endpoints under /report/favourite/folder that list, create, rename, hide, delete
 * and reorder folders of favourite reports, and that move reports into folders. Each handler
 * passes its request body to IFavouriteReportFolderService and turns the outcome into a status. A
 * BadRequestException becomes a 400 with the text under "message". When addFolder or deleteFolder
 * returns false, the response is a 422 with no body. Only the delete response and the report-move
 * failure text are localised, using the current user's locale from ContextManager.
 */
package com.evberex.communicationsuite.controllers.reports.favourite;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportFolderEntity;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportUserGroupsEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportFolderService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping(value = "/report/favourite/folder", produces = MediaType.APPLICATION_JSON_VALUE)
public class FavouriteReportFolderController {

    /**
     * The only collaborator; all folder state is read and written through it.
     */
    private IFavouriteReportFolderService favouriteReportFolderService;

    @RateLimiter
    @Secured
    @GetMapping(value = "list/get")
    public ResponseEntity<List<FavouriteReportFolderEntity>> index() {
        // The list comes back from the service unchanged as the 200 body.
        return ResponseEntity.ok(favouriteReportFolderService.getList());
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/hide/get", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateHideValue(@RequestBody FavouriteReportFolderEntity folderEntity) {
        try {
            // Whatever updateHideValue returns becomes the 200 body.
            return ResponseEntity.ok(favouriteReportFolderService.updateHideValue(folderEntity));
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> store(@RequestBody FavouriteReportFolderEntity folderEntity) {
        try {
            // addFolder signals success with true; false falls through to the 422 at the end, so
            // no folder error is ever sent with a 200.
            if (favouriteReportFolderService.addFolder(folderEntity)) {
                return ResponseEntity.ok().build();
            }
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }

        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
    }

    @RateLimiter
    @Secured
    @DeleteMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> delete(@RequestBody FavouriteReportFolderEntity folderEntity) {

        // The user is read before the try block because the user's locale selects the bundle for
        // the success message.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            // As with store, a false result from deleteFolder reaches the empty 422 response
            // instead of a success message.
            if (favouriteReportFolderService.deleteFolder(folderEntity)) {
                JSONObject mes = new JSONObject();
                mes.put("message", bundle.getString("Remove_Folder"));
                return ResponseEntity.ok().body(mes.toString());
            }
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }

        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "name/get", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateFolderName(@RequestBody FavouriteReportFolderEntity folderEntity) {
        try {
            // Any normal return counts as success; the service's result, if any, is not inspected.
            favouriteReportFolderService.updateFolderName(folderEntity);
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }

        return ResponseEntity.ok().build();
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/get", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateReportFolder(@RequestBody FavouriteReportUserGroupsEntity groupsEntity) {

        try {
            // Builds a folder entity that carries only the target folder id from the request, and
            // the service receives it together with the group entity.
            FavouriteReportFolderEntity folderEntity = new FavouriteReportFolderEntity();
            folderEntity.setId(groupsEntity.getFolderId());
            favouriteReportFolderService.updateReportFolder(groupsEntity, folderEntity);
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        } catch (NumberFormatException ex) {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
        } catch (Exception ignored) {
            JSONObject error = new JSONObject();
            ResourceBundle bundle = ResourceBundle.getBundle("messages",
                    new Locale(ContextManager.get().getUser().getLocale()));
            error.put("message", bundle.getString("Folder_could_not_move"));

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error.toString());
        }

        return ResponseEntity.ok().build();
    }


    @RateLimiter
    @Secured
    @PutMapping(value = "list/order/get", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> orderFavouriteReportList(@RequestBody FavouriteReportUserGroupsEntity groupsEntity) {
        try {
            // Reorders reports through the group entity. Only a BadRequestException is turned into
            // an error response here.
            favouriteReportFolderService.updateReportOrder(groupsEntity);
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }

        return ResponseEntity.ok().build();
    }


    @RateLimiter
    @Secured
    @PutMapping(value = "order/get", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> orderFavouriteFolder(@RequestBody FavouriteReportFolderEntity folderEntity) {
        try {
            // Reorders folders using the folder entity; the body mirrors orderFavouriteReportList
            // but works on folders rather than reports.
            favouriteReportFolderService.updateFolderOrder(folderEntity);
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }
        return ResponseEntity.ok().build();
    }


    /**
     * The service is injected once through the constructor, and the field is not reassigned
     * afterwards.
     */
    public FavouriteReportFolderController(final IFavouriteReportFolderService favouriteReportFolderService) {
        this.favouriteReportFolderService = favouriteReportFolderService;
    }

}
