/*
 * Declares string constants only, with no behavior: ten cache manager names whose text differs by
 * a time span, and a nested interface of twenty-one cache names. As interface fields, all of them
 * are implicitly public, static and final. That makes them compile-time constants, which can
 * appear in annotation attributes and switch labels.
 */
package com.evberex.communicationsuite.utilities.cache;

public interface GuavaCache {

    String GUAVA_1MIN_CACHE = "Guava1MinCacheManager";

    String GUAVA_3MIN_CACHE = "Guava3MinCacheManager";

    String GUAVA_5MIN_CACHE = "Guava5MinCacheManager";

    String GUAVA_10MIN_CACHE = "Guava10MinCacheManager";

    String GUAVA_30MIN_CACHE = "Guava30MinCacheManager";

    String GUAVA_1HOUR_CACHE = "Guava1HourCacheManager";

    String GUAVA_3HOUR_CACHE = "Guava3HourCacheManager";

    String GUAVA_6HOUR_CACHE = "Guava6HourCacheManager";

    String GUAVA_12HOUR_CACHE = "Guava12HourCacheManager";

    String GUAVA_24HOUR_CACHE = "Guava24HourCacheManager";

    /**
     * Interface representing cache keys used in the GuavaCache class.
     * Each constant defines a cache key as a string.
     */
    interface CacheValue {
        /**
         * Callers get the string value, not the constant identifier. Renaming a constant stays
         * local, but changing a value changes the text used everywhere the constant appears.
         */
        String USERS = "users";
        String USER_PROFILE = "userProfile";
        String PERMISSIONS = "permissions";
        String EXTENSIONS = "extensions";
        String USER_TEL_NUMBERS = "userTelNumbers";
        String PERSONNEL_TEL_NUMBERS = "personnelTelNumbers";
        String FAVOURITE_REPORTS = "favouriteReports";
        String FREQUENT_SEARCH = "frequestSearch";
        String USER_AUTHORIZED_COMPANIES = "userAuthorizedCompany";
        String USER_AUTHORIZED_SITE = "userAuthorizedSite";
        String USER_AUTHORIZED_DEPARTMENT = "userAuthorizedDepartment";
        String MOBILE_CDR = "mobileCDR";
        String DEVICE_MODELS = "deviceModels";
        String USER_SITE_AREA_CODE = "userSiteAreaCode";
        String PROPERTIES_PVALUES = "propertiesPValues";
        String PROPERTIES_LICENSE = "propertiesLicense";
        String SCHEDULED_REPORT = "scheduledReport";
        String PBX_TYPE = "pbxType";
        String COMPANYTRIM = "companyTrim";
        String COMPANYTRIM_WITH_PAGEID = "companyTrimWithPageId";
        String REPORT_TIMEOUT = "reportTimeout";
    }

}
