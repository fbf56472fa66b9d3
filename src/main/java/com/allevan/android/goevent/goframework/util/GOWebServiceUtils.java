/*
 * Holds the base URLs and String.format templates the app uses to reach its file host, push, api1,
 * api3, image and cdn-api1 servers. Each host root is chosen once, at class initialization, by
 * Build.isServerProductionMode(), and every path is built by concatenating onto a root, so
 * switching mode changes every derived URL together. Static fields initialize in textual order, so
 * each base must stay declared above the constants that concatenate it. Public templates are
 * filled with String.format, with arguments in the order of their placeholders.
 */
package com.allevan.android.goevent.goframework.util;

public class GOWebServiceUtils {

    ///////////////////////////
    // OTA
    ///////////////////////////

    public static final int PICTURE_AUTHOR_MAX_LENGTH = 50;
    public static final int PICTURE_TITLE_MAX_LENGTH = 200;

    // Hosts
    private static final String s3Root = Build.isServerProductionMode() ? "https://files.example/" : "https://preprod-files.example/";
    /**
     * Every OTA, teaser and map path is built on this event folder, so changing it here moves all
     * of them.
     */
    private static final String s3EventBase = s3Root + "samplefestival/2018/";

    public static final String OTA_HOST = s3EventBase + "latest/";
    public static final String OTA_PATH_FILE_VERSION = OTA_HOST + "version";
    public static final String OTA_PATH_FILE_SCHEDULE_ZIP = OTA_HOST + "schedule.zip";
    /**
     * For example, String.format with revision 7 gives OTA_HOST followed by "data-v7.zip".
     */
    public static final String OTA_PATH_FILE_DATA_ZIP_FORMAT = OTA_HOST + "data-v%d.zip"; // %d -> Revision Number
    public static final String TEASER_HOST = s3EventBase;
    /**
     * A regular expression, not a format: the doubled backslash reaches the regex as \d+. It
     * matches "schedule_12.sqlite" but not "schedule_.sqlite".
     */
    public static final String OTA_FILE_SCHEDULE_SQLITE = "schedule_\\d+.sqlite";
    /**
     * Names produced here, such as "schedule_3.sqlite" for 3, match the pattern above, so the two
     * must be changed together.
     */
    public static final String OTA_FILE_SCHEDULE_SQLIT_FORMAT = "schedule_%d.sqlite";

    public static final String MAP_HOST = s3EventBase+"maps/";
    // %d -> Revision Number
    public static final String MAP_PATH_FILE_DATA_ZIP_FORMAT = MAP_HOST + "map-%d.zip";

    // Push notifications
    public static final String PUSH_BASE_ROOT = Build.isServerProductionMode() ? "https://api2.example/" : "https://preprod-api2.example/";
    public static final String PUSH_API_BASE_PATH = PUSH_BASE_ROOT + "alerts/android/";
    public static final String PUSH_API_REGISTER_PATH = PUSH_API_BASE_PATH + "register.php";
    public static final String PUSH_API_UNREGISTER_PATH = PUSH_API_BASE_PATH + "unregister.php";

    /////////////////////////
    // api1
    /////////////////////////

    private static final String apiRoot = Build.isServerProductionMode() ?
            "https://api1.example/" : "https://preprod-api1.example/";

    private static final String photosBase = apiRoot
            + "photos/samplefestival-2018/";
    // Path
    // %d -> Language ID
    // %s -> App identifier
    public static final String PICTURE_PATH_GET_ALBUMS = photosBase
            + "list/lang-%d/%s/";
    // %s -> Album ID
    // %d -> Language ID
    // %s -> App identifier
    public static final String PICTURE_PATH_GET_ALBUM_PICTURES = photosBase
            + "album-%s/pictures/list/lang-%d/%s/";

    /**
     * Takes two %s arguments, filled in order; the first lands after "album-". It has no language
     * segment, unlike the list paths.
     */
    public static final String PICTURE_PATH_POST_ALBUM_PICTURE = photosBase
            + "album-%s/pictures/add/%s/";

    private static final String videosBase = apiRoot + "videos/samplefestival-2018/";
    // %d -> Language ID
    // %s -> App identifier
    public static final String VIDEOS_PATH_GET_VIDEOS = videosBase + "list/lang-%d/%s/";

    /**
     * String.format inserts the email unchanged, so any URL encoding has to happen before the
     * call.
     */
    private static final String newslettersBase = apiRoot + "newsletters/samplefestival-2018/";
    // %s -> Email
    public static final String NEWSLETTER_PATH_ADD_EMAIL = newslettersBase + "add/%s/";

    // %d -> Language ID
    // %s -> App identifier
    public static final String NEWS_BASE = apiRoot + "news/samplefestival-2018/rss/lang-%d/%s/";

    // Form path
    private static final String formsBase = apiRoot + "forms/samplefestival-2018/";
    // %d -> Language ID
    // %s -> App Identifier
    public static final String FORM_PATH_GET = formsBase + "form-0/lang-%d/%s/";

    // Twitter
    private static final String twitterBase = apiRoot + "twitter/samplefestival-2018/list/";
    /**
     * Both %s are filled in order, and the result limit of 30 is fixed in the path rather than
     * passed as an argument.
     */
    public static final String TWITTER_USER_TIMELINE = twitterBase + "userId-%s/limit-30/%s/";
    public static final String TWITTER_SEARCH = twitterBase + "search-%s/limit-30/%s/";

    /////////////////////////////
    // api3
    /////////////////////////////

    private static final String api3Root =  Build.isServerProductionMode() ?
            "https://api3.example/" : "https://preprod-api3.example/";
    // api3 - account
    private static final String accountBase   = api3Root + "account/samplefestival-2018";
    /**
     * Has no placeholder and is used as is, while the favorites paths below each take the user as
     * one %s.
     */
    public  static final String GC_ACCOUNT_LOGIN_BASE        = accountBase + "/user/";
    public  static final String GC_ACCOUNT_FAVORITES_LIST    = accountBase + "/user-%s/favorites/list/";
    public  static final String GC_ACCOUNT_FAVORITES_UPDATE  = accountBase + "/user-%s/favorites/update/";
    public  static final String GC_ACCOUNT_FRIENDS_FAVORITES = accountBase + "/user-%s/favorites/friends/";

    // api3 - music recommendation
    public  static final String MR_BASE_URL = api3Root + "musicrecommender/samplefestival-2018";
    /**
     * These paths use %d, so the user argument must be an integral type; String.format throws
     * IllegalFormatConversionException if it is given a String.
     */
    public  static final String MR_FB_LIKES = MR_BASE_URL + "/user-%d/likes/";
    public static final String MR_USER_RECOMMENDATIONS = MR_BASE_URL + "/user-%d/recommendations/";
    public static final String MR_RECOMMENDATIONS = MR_BASE_URL + "/recommendations/";

    // api3 - friend finder
    public static final String FF_BASE_URL = api3Root + "friendfinder/samplefestival-2018/user/%s/";
    /**
     * FF_BASE_URL already contains a %s, so each path derived from it needs exactly that one
     * argument, formatted after concatenation.
     */
    public static final String FF_FRIENDS_LIST = FF_BASE_URL + "friends/";
    public static final String FF_UPDATE_LOCATION = FF_BASE_URL + "location/";

    private static final String spotifyBase = api3Root + "spotify/";
    /**
     * Unlike most paths here there is no trailing slash, so the formatted value is the last path
     * segment.
     */
    public  static final String SPOTIFY_TOKEN_SWAP_FORMAT = spotifyBase + "swap/%s";
    public  static final String SPOTIFY_TOKEN_REFRESH_FORMAT = spotifyBase + "refresh/%s";

    public static final String S3_IMAGES_BASE = Build.isServerProductionMode() ?
            "https://images.example/" :
            "https://preprod-images.example/";

    public static final String S3_IMAGES = S3_IMAGES_BASE + "samplefestival-2018/3b3549e6/";

    /**
     * Formats with an image name without extension; ".jpg" is appended, so "stage1" gives
     * S3_IMAGES + "mobile/stage1.jpg".
     */
    public static final String S3_IMAGE_SCHEDULE = S3_IMAGES + "mobile/%s.jpg";

    /////////////////////////////
    // cdn-api1
    /////////////////////////////

    private static final String cdnApiRoot = Build.isServerProductionMode() ?
            "https://cdn-api1.example/" : "https://preprod-api1.example/";
    /**
     * Alert paths hang off cdnApiRoot rather than apiRoot, so they follow that root's mode choice.
     */
    private static final String alertsBase = cdnApiRoot + "alerts/samplefestival-2018/";

    //  %d -> Language ID
    //  %s -> App identifier
    public static final String ALERT_PATH_GET_LIST = alertsBase + "list/lang-%d/%s/";

    //   %s -> Alert ID
    //   %d -> Language ID
    //   %s -> App identifier
    public static final String ALERT_PATH_GET_ITEM = alertsBase + "alert-%s/lang-%d/%s/";

}
