package com.quarevan.shared.data;

/**
 * Constants used for describing data, related to mobile clients attached.
 */
public class MobileConstants
{
    /** Geo-location entity in database holding location information of an user */
    public static final String GEO_LOCATION_ENTITY      = "MGeoLocation";

    /** ID of the corresponding watch subscription */
    public static final String GL_WATCH_ID              = "WatchID";

    /** Geographical longitude of user */
    public static final String GL_LONGITUDE             = "Longitude";

    /** Geographical latitude of user */
    public static final String GL_LATITUDE              = "Latitude";

    /** Geographical altitude of user */
    public static final String GL_ALTITUDE              = "Altitude";

    /** Accuracy of location acquisition */
    public static final String GL_ACCURACY              = "Accuracy";

    /** Accuracy of altitude acquisition */
    public static final String GL_ALT_ACCURACY          = "AltAccuracy";

    /** User's heading direction */
    public static final String GL_HEADING               = "Heading";

    /** User's speed */
    public static final String GL_SPEED                 = "Speed";

    /** Flag indicating if a location subscription with high accuracy is desired */
    public static final String GL_ENABLE_HIGH_ACCURACY  = "HighAccuracy";

    /** Entity in database, holding data about mobile phones */
    public static final String MOBILE_PHONE_ENTITY      = "MobilePhone";
    /**
     * Attribute names of MOBILE_PHONE_ENTITY. These values name attributes of a database entity,
     * so renaming them breaks the match with stored data.
     */
    public static final String MP_REGISTRATION_ID       = "RegistrationID";
    public static final String MP_PLATFORM              = "MPlatform";

    /**
     * Entity in database, holding data prepared for sending as
     * push notifications.
     */
    public static final String MOBILE_PUSH_NOTIFICATION = "MobilePushNotification";
    /**
     * Attribute names of MOBILE_PUSH_NOTIFICATION. Like the other constants here, the string
     * values are the attribute names themselves and must match the entity definition.
     */
    public static final String MPN_TITLE                = "Title";
    public static final String MPN_BODY                 = "Body";
    /**
     * The Android- and IOS-prefixed names are separate attributes from Title, Body and Sound,
     * which carry no platform prefix.
     */
    public static final String MPN_ANDROID_ICON         = "AndroidIcon";
    public static final String MPN_ANDROID_COLOR        = "AndroidColor";
    public static final String MPN_ANDROID_TAG          = "AndroidTag";
    public static final String MPN_SOUND                = "Sound";
    public static final String MPN_IOS_BADGE            = "IOSBadge";
}
