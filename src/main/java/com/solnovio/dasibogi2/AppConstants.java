/*
 * Holds preference key strings and the DEFAULT_TIMEOUT_INTERVAL_S value of 10 as compile-time
 * constants.
 */
package com.solnovio.dasibogi2;

final class AppConstants {

    public static final String PREF_KEY_MEDIA_URL = "media_list_url_pref";
    public static final String PREF_KEY_RECEIVER_APPLICATION_ID =
            "receiver_application_id_pref";
    public static final String PREF_KEY_RELAUNCH_APP = "relaunch_app_pref";

    public static final int DEFAULT_TIMEOUT_INTERVAL_S = 10;

}
