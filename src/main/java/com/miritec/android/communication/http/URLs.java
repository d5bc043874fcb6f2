/*
 * Holds the server's host, scheme and port, and the API endpoint paths. The paths are relative and
 * are joined with HOST, PORT and PROTOCOL through HttpRunner's target. Paths are built from two
 * prefixes, URL_API and URL_API_V2, and each endpoint uses one of them. URL_LOG_NOTICE is a
 * complete https URL and HOST_CONTENT a separate http base. The class is abstract, so it cannot be
 * instantiated directly; it only supplies constants.
 */
package com.miritec.android.communication.http;

public abstract class URLs {
    public final static String HOST      = "android.app.example";
    public final static String HOST_CONTENT = "http://www.app.example";
    public final static String PROTOCOL  = "https";
    
    /**
     * Must agree with the https scheme registered in HttpRunner.newInstance, which uses this same
     * port.
     */
    public final static int PORT  = 443;
    
    /**
     * Endpoint paths are joined as compile-time constants, e.g. URL_API_V2 + "/login" gives
     * "/api/mobile/v2/login".
     */
    public static final String URL_API = "/api/mobile";
    public static final String URL_API_V2 = "/api/mobile/v2";
    
    public static final String URL_GET_FAMILYINFO   = URL_API + "/getFamilyInfo";
    public static final String URL_POST_SENDMESSAGE = URL_API + "/sendStatusMessage"; // check in status
    public static final String URL_EXCHANGE_TOKEN = URL_API_V2 + "/exchangeToken";
    
    public static final String URL_LOGIN = URL_API_V2 + "/login";
    public static final String URL_LOGIN_TYPE = URL_API_V2 + "/getLoginType";
    public static final String URL_LOGIN_CHECK_LOGIN = URL_API + "/checkLogin";
    
    public static final String URL_FORGOT_PWD   = URL_API + "/forgotPassword";    
    public static final String URL_INVITE_MEMBERS = URL_API_V2 + "/inviteNewFamilyMembers";
    public static final String URL_ADD_NEW_MEMBER = URL_API_V2 + "/addFamilyMember";
    public static final String URL_DELETE_MEMBER = URL_API_V2 + "/deleteFamilyMember";
    public static final String URL_EDIT_MEMBER = URL_API_V2 + "/editFamilyMember";
    
    public static final String URL_GET_LOCATION_HISTORY = URL_API + "/getLocationHistory";
    
    public static final String URL_SIGNUP = URL_API_V2 + "/signup";
    public static final String URL_ASSOCIATE_PASSWORD = URL_API_V2 + "/associatePassword";
    
    public static final String URL_SEND_CONFIRM_INVITE = URL_API_V2 + "/sendConfirmInvite";
    public static final String URL_SEND_INVITE = URL_API_V2 + "/sendMergeInvite";
    public static final String URL_SEND_INVITE_MYSELF = URL_API_V2 + "/sendInviteMyself";
    
    /**
     * Has no API prefix, so this path sits at the root of the host.
     */
    public static final String URL_SEXOFFENDERS = "/offenders";
    
    public static final String URL_LOG_NOTICE = "https://" + HOST + URL_API + "/logAndroidNotice";
    
    public static final String URL_SAVE_LOCATION = URL_API + "/saveLocation";
    
    public static final String ON_DEMAND_LOCATION_START = URL_API_V2 + "/startLocationUpdate";
    public static final String ON_DEMAND_LOCATION_POLL = URL_API_V2 + "/pollLocationUpdate";
    public static final String REQUEST_CHECKIN = URL_API_V2 + "/startRequestCheckin";
    
    public static final String INSTANT_UPDATE_INVITE = URL_API + "/sendInstantUpdateInvite";
    public static final String INSTANT_UPDATE_RESEND = URL_API + "/resendInstantUpdateInvite";
    
    public static final String INSTANT_UPDATE_UPGRADE = URL_API + "/purchaseInstantUpdate";
    public static final String CHECKOUT_GPS = URL_API + "/purchaseZoombak";
    
    public static final String REGISTER_DEVICE = URL_API + "/registerDevice";
    
    public static final String PROFILE_IMAGE_UPLOAD = URL_API + "/uploadImage";
}
