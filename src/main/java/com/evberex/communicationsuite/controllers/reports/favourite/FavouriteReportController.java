/*
 * Serves the favourite-report endpoints under /report/favourite and hands each request to
 * IFavouriteReportService, always for the user read from ContextManager. Reads go straight to the
 * service. The store, update, updateParameter and destroy endpoints first let the service change
 * data. Only when that succeeds do they clear the favourite cache and the frequent-search cache
 * held by IReportSearchRepository, so that later reads rebuild from current data. A
 * BadRequestException from the service becomes a 400 response. Success messages are looked up in
 * the "messages" bundle in the user's locale, and every endpoint carries @RateLimiter and
 * @Secured.
 */
package com.evberex.communicationsuite.controllers.reports.favourite;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.enums.UsedInEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.responses.ScheduledReportResponse;
import com.evberex.communicationsuite.repositories.interfaces.frequent.IReportSearchRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.QueryParam;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * @apiNote Controller class which is responsible for Favourite Reports
 */
@CrossOrigin
@EnableWebMvc
@RestController
@RequestMapping("/report/favourite")
public class FavouriteReportController {

    /**
     * Does the favourite-report reads and writes and owns the favourite cache that the write
     * endpoints clear after each change.
     */
    private IFavouriteReportService favouriteReportsService;
    /**
     * Used here only to clear the frequent-search cache, so search results reflect a favourite
     * that was just changed.
     */
    private IReportSearchRepository reportSearchRepository;

    /**
     * Returns the user's favourites and picks one of two service overloads, depending on which
     * filters the query holds.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = "application/json; charset=utf-8")
    public ResponseEntity<List<FavouriteReport>> index(@QueryParam("description") String description,
                                                       @RequestParam(value = "public", required = false) Integer isPublic,
                                                       @RequestParam(value = "scheduled", required = false) Integer isScheduled,
                                                       @QueryParam("hide") Integer hide,
                                                       @QueryParam("usedIn") Integer usedIn,
                                                       @RequestParam(value = "comparison", required = false,
                                                                       defaultValue = "0") Integer comparison,
                                                       HttpServletRequest httpRequest)
    {
        Integer userId = ContextManager.get().getUser().getUserId();

        // When description, public and scheduled are all absent, the overload taking hide,
        // comparison and usedIn is used; comparison defaults to 0. If any of the three filters is
        // present, the other overload gets the filters, and comparison is not passed on.
        if (Objects.isNull(description) && Objects.isNull(isPublic) && Objects.isNull(isScheduled)) {
            return ResponseEntity.ok()
                    .body(this.favouriteReportsService.index(ContextManager.get().getUser().getUserId(), hide, comparison, usedIn));
        }


        return ResponseEntity.ok().body(this.favouriteReportsService.index(userId, description, isPublic, isScheduled, hide, usedIn));
    }

    /**
     * Lists every favourite for the user, with hide and comparison fixed at 0 and usedIn set to
     * the ALL value.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/get")
    public ResponseEntity<List<FavouriteReport>> getList(){
        return ResponseEntity.ok()
                .body(this.favouriteReportsService.index(ContextManager.get().getUser().getUserId(), 0, 0, UsedInEnums.ALL.getValue()));
    }

    /**
     * @param edit if yes, edit values will be returned
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/{id}")
    public ResponseEntity<FavouriteReport> show(@PathVariable String id, @QueryParam("edit") Boolean edit,
                                                @QueryParam("type") String type,
                                                @QueryParam("itemId") String  itemId) {
        // default will be false
        if (edit == null) {
            // A missing edit flag is treated as false, so the service never receives null.
            edit = false;
        }

        FavouriteReport favouriteReport = null;
        // The type/itemId context is built only when both are given, otherwise null reaches the
        // service. Each value is trimmed and then parsed, so a non-numeric value throws
        // NumberFormatException, as does a non-numeric id in the path.
        if (Objects.nonNull(type) && Objects.nonNull(itemId)) {
            favouriteReport = FavouriteReport.builder()
                    .itemId(Integer.valueOf(itemId.strip()))
                    .type(Integer.valueOf(type.strip()))
                    .build();
        }

        return ResponseEntity.ok().body(this.favouriteReportsService.show(Integer.parseInt(id), edit, favouriteReport));
    }

    @RateLimiter
    @Secured
    @PostMapping(consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> store(@RequestBody MultiValueMap<String, String> formData) {
        // The bundle is loaded before the service call, and only its success key is read.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));

        try {
            // Both caches are cleared only after store returns normally; a BadRequestException
            // skips the clearing, so the cached data stays as it was.
            this.favouriteReportsService.store(formData);
            this.favouriteReportsService.deleteAllFavouriteCacheValues();
            this.reportSearchRepository.deleteAllFrequentSearchCacheValues();
        } catch (BadRequestException e) {
            // The failure text goes under "error" in a map that Spring serialises, unlike the
            // update endpoints, which send a JSON string.
            Map<String, Object> error = new HashMap<>();
            error.put("error", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }

        JSONObject successMessage = new JSONObject();
        successMessage.put("message", bundle.getString("favourite_success_store"));

        return ResponseEntity.ok().body(successMessage.toString());
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/{id}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> update(@RequestBody MultiValueMap<String, String> formData, @PathVariable String id) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));

        // Same order as store: update, then clear the favourite cache, then the search cache; a
        // failure leaves both caches untouched.
        try {
            this.favouriteReportsService.update(formData, id);
            this.favouriteReportsService.deleteAllFavouriteCacheValues();
            this.reportSearchRepository.deleteAllFrequentSearchCacheValues();
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }

        JSONObject successMessage = new JSONObject();
        successMessage.put("message", bundle.getString("favourite_success_edit"));

        return ResponseEntity.ok().body(successMessage.toString());
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/parameter/{id}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> updateParameter(@RequestBody MultiValueMap<String, String> formData, @PathVariable String id) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));

        // Updates the favourite's stored parameters through a separate service method, but answers
        // with the same edit message as a full update.
        try {
            this.favouriteReportsService.updateParameter(formData, id);
            this.favouriteReportsService.deleteAllFavouriteCacheValues();
            this.reportSearchRepository.deleteAllFrequentSearchCacheValues();
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }

        JSONObject successMessage = new JSONObject();
        successMessage.put("message", bundle.getString("favourite_success_edit"));

        return ResponseEntity.ok().body(successMessage.toString());
    }

    @RateLimiter
    @Secured
    @DeleteMapping(value = "/{id}")
    public ResponseEntity<?> destroy(@PathVariable Long id) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));

        // Unlike the other writes, the cache clearing here sits after the try block, which still
        // runs only once delete has succeeded.
        try {
            this.favouriteReportsService.delete(id);
        } catch (BadRequestException e) {
            JSONObject errorMessage = new JSONObject();
            // Failure text is sent under "message" here, not "error" as in store and update.
            errorMessage.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        }

        JSONObject successMessage = new JSONObject();
        successMessage.put("message", bundle.getString("favourite_success_delete"));
        this.favouriteReportsService.deleteAllFavouriteCacheValues();
        this.reportSearchRepository.deleteAllFrequentSearchCacheValues();

        return ResponseEntity.ok().body(successMessage.toString());
    }

    /**
     * filter_string defaults to "" and amount to 10, so a bare /search request asks the service
     * for up to 10 results for an empty filter.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/search")
    public ResponseEntity<Map<String, List<SearchResponse>>> search(
            @RequestParam(value = "filter_string", required = false, defaultValue = "") String searchString,
            @RequestParam(value = "amount", required = false, defaultValue = "10") Integer amount) {

        return ResponseEntity.ok()
                .body(this.favouriteReportsService.search(searchString, amount));
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/url/get")
    public ResponseEntity<List<FavouriteReport>> indexByUrl(@QueryParam("url") String url,
                                                       @QueryParam("urlList") String urlList,
                                                       @RequestParam(value = "comparison", required = false)
                                                       Boolean isComparison,
                                                       @QueryParam("description") String description)
    {
        // A missing comparison flag becomes false before it reaches the service.
        if (Objects.isNull(isComparison)) {
            isComparison = false;
        }

        // Appends the single url to the comma-separated urlList: urlList "a,b" with url "c" gives
        // "a,b,c"; no urlList with url "c" gives "c". An empty or absent url leaves the list
        // unchanged.
        urlList = Objects.isNull(urlList) ? "" : urlList;
        if (Objects.nonNull(url) && !url.isEmpty()) {
            urlList = urlList.isEmpty() ? urlList.concat(url) : urlList.concat("," + url);
        }

        return ResponseEntity.ok()
                .body(this.favouriteReportsService.indexByUrl(ContextManager.get().getUser().getUserId(),
                        urlList, isComparison, description));
    }

    /**
     * Report Favourite ID üzerinden Report Schedule çekiyoruz
     * @param id ReportFavourite ID bilgisini alıyoruz
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/scheduled/list/{id}/get")
    public ResponseEntity<List<ScheduledReportResponse>> scheduledListByFavId(@PathVariable Long id){
        // The path id is passed as given, and the service's list becomes the 200 response body.
        return ResponseEntity.ok().body(favouriteReportsService.getScheduledListByFavId(id));
    }

    /**
     * Both collaborators come in through the constructor, and neither field is reassigned anywhere
     * in the class.
     */
    public FavouriteReportController(final IFavouriteReportService favouriteReportsService,
                                     final IReportSearchRepository reportSearchRepository) {
        this.favouriteReportsService = favouriteReportsService;
        this.reportSearchRepository = reportSearchRepository;
    }

}
