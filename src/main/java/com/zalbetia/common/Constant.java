/*
 * Holds the app's shared fixed values: string keys for message and request payloads, preference
 * key names, numeric codes for message, friend, notification and privacy states, server endpoints,
 * and size and time limits, plus tables of chat bubble drawable IDs. Apart from building those
 * bubble tables, nothing here runs logic; other classes read the fields directly. The nested
 * groups are reached through the outer name, as in Constant.ChatGroup.Leave.RESULT_OK, and are
 * never instantiated here. Each static final primitive or String field set from a literal is a
 * compile-time constant, which the Java compiler copies into every class that uses it, so changing
 * a value means rebuilding those callers too.
 */
package com.zalbetia.common;

import com.evriza.R;

/**
 * Declares no constructor, so Java supplies a default one, but every member is static and an
 * instance would carry no state.
 */
public class Constant {

    /**
     * ChatGroup and its nested groups are inner classes, not static ones, and are declared without
     * the static keyword. Before Java 16 an inner class may only hold static fields that are
     * constant expressions. Adding a static field whose value is computed at run time would then
     * fail to compile.
     */
    public class ChatGroup {
        /* Action */
        public static final int ACTION_CREATE_GROUP = 0;
        /**
         * Action codes for a group request: 0 creates a group and 1 invites members into one.
         */
        public static final int ACTION_INVITE_MEMBER = 1;

        /**
         * Each Leave outcome has its own code from 0 to 6. RESULT_OK_AND_DELETE_GROUP is 3, not 0,
         * so a caller that tests only for RESULT_OK will not match the case where the group was
         * also removed.
         */
        public class Leave {
            public static final int RESULT_OK = 0;
            public static final int RESULT_NOT_EXIST_GROUP = 1;
            public static final int RESULT_NOT_PERMISSION = 2;
            public static final int RESULT_OK_AND_DELETE_GROUP = 3;
            public static final int RESULT_NOT_USER_IN_GROUP = 4;
            public static final int RESULT_CANCEL = 5;
            public static final int RESULT_NOT_ADMIN_IN_GROUP = 6;;
        }

        public class MessageReport {
        }

        public class Invite {

            public static final int RESULT_NOT_EXIST_GROUP = 1;
            public static final int RESULT_NOT_PERMISSION = 2;
            public static final int RESULT_OK = 0;
            public static final int RESULT_EXIST_USER_IN_GROUP = 1;

        }

        /**
         * Create has no zero or OK code, unlike the other result groups. Its outcomes start at 1
         * for a newly made group and 2 for a group that already exists.
         */
        public class Create {
            public static final int RESULT_NEW_GROUP = 1;
            public static final int RESULT_EXIST_GROUP = 2;
        }

        /**
         * Uses the same numbers as Leave for its shared outcomes: 0 for success, 1 for a missing
         * group and 2 for no permission.
         */
        public class Message {
            public static final int RESULT_NOT_EXIST_GROUP = 1;
            public static final int RESULT_NOT_PERMISSION = 2;
            public static final int RESULT_OK = 0;
        }

        /* Data Message */
        public class Data {
            /**
             * Keys are plain strings matched exactly, case included. So Data.ONLINE ("online") and
             * the outer ONLINE ("Online") name different entries, as do Data.AVATAR_SMALL
             * ("avatar90") and the outer AVATAR_SMALL ("avatarSmall"). Data.RESULT and the outer
             * RESULT are both "r" and read the same entry.
             */
            public static final String RESULT = "r";
            public static final String GROUP_TYPE = "type";
            public static final String GROUP_ID = "group";
            public static final String GROUP_MEMBER = "members";
            public static final String GROUP_MSG = "msg";
            public static final String GROUP_FILENAME = "name";
            public static final String GROUP_IMGNAME = "imgName";
            public static final String GROUP_USER = "user";
            public static final String GROUP_ADDR = "addr";
            /**
             * Group payloads carry coordinates under the short keys "lat" and "long". The outer
             * LATITUDE and LONGITUDE fields use the full words, so code must pick the set that
             * matches the payload it reads.
             */
            public static final String GROUP_LAT = "lat";
            public static final String GROUP_LONG = "long";
            public static final String GROUP_URL = "url";
            public static final String GROUP_INVITED = "invited";
            public static final String GROUP_INVITE_RESULT = "inviteResult";
            public static final String GROUP_ADMIN = "admin";
            public static final String GROUP_CATID = "catId";
            public static final String GROUP_NAME = "name";
            public static final String GROUP_LEAVE_USER = "leaveUser";
            public static final String GROUP_LEAVE_USER_ID = "leaveUser";
            public static final String GROUP_NEW_ADMIN = "newAdmin";
            public static final String GROUP_SENDER = "msgSender";
            /**
             * Key for the length value sent with a group voice message.
             */
            public static final String GROUP_VOICE_LENGTH = "length";
            public static final String LAST_VISIT_DATE = "lastVisitDate";
            public static final String GROUP_FROM = "from";
            public static final String GROUP_MSG_ID = "msgId";
            public static final String AVATAR_SMALL = "avatar90";
            public static final String FULL_NAME_ASCII = "fullnameAscii";
            public static final String FULL_NAME = "fullname";
            public static final String SEX = "sex";
            public static final String USER_ID = "userId";
            public static final String ONLINE = "online";
        }

    }

    public class Param {
        /**
         * Because this is a float literal, dividing by it keeps fractions: 360 / BASE_STICKER_SIZE
         * gives 0.5f, whereas dividing 360 by an int 720 would give 0.
         */
        public static final float BASE_STICKER_SIZE = 720f;

        public static final int FILE_SIZE_MAX = 2048;
        /**
         * The Wi-Fi limit is five times the default limit (10240 / 2048 = 5). The code does not
         * state the unit for either value.
         */
        public static final int FILE_SIZE_MAX_WIFI = 10240;

        /**
         * The millisecond limit and the display string at the next line are separate literals, not
         * derived from each other. 30000 ms is 30 s, which the string shows as "00:30", so
         * changing one means changing the other to match.
         */
        public static final int TIME_RECORD_MAX = 30000; // 30 s
        public static final String TIME_RECORD_MAX_STRING = "00:30";

        public static final int MIN_PASSWORD = 6;
        public static final int MAX_LENGHT_NAME = 32;
        public static final int MIN_LENGHT_NAME = 2;
        public static final int MIN_PHONENUMBER = 7;
        /**
         * Group member cap of 100 and SMS recipient cap of 20, kept as plain ints for callers to
         * compare against.
         */
        public static final int MAX_CONTACT_OF_GROUP = 100;
        public static final int MAX_CONTACT_OF_SMS = 20;
        /**
         * A URI-style path string with an assets scheme, stored as is. Nothing in this class opens
         * it.
         */
        public static final String THEME_DEFAULT = "assets://theme_fullscreens/bg_00.jpg";
    }

    public class Time {
        /**
         * Durations are in milliseconds, computed in int arithmetic and then widened to long:
         * 15*60*1000 = 900,000 and 5*60*1000 = 300,000.
         */
        public static final long FIFFTEEN_MINUTE = 15*60*1000;
        public static final long FIVE_MINUTE = 5*60*1000;
        /**
         * A zero delay, for callers that need a Time value meaning no wait at all.
         */
        public static final long NOW = 0;
        public static final long THIRTY_SECOND = 30 * 1000;
        public static final long ONE_MINUTE = 60 * 1000;
        /**
         * 1000*1000*1000 = 1,000,000,000 ms, about 11.6 days. That is below the int maximum of
         * 2,147,483,647, so the int product does not overflow before widening. A larger product
         * would need an L suffix on one factor.
         */
        public static final long NERVER = 1000 * 1000 * 1000;
    }

    public static final String LOGOUT = "LOG_OUT";

    public static final int BUFFER_SIZE = 1000;

    /**
     * Same string as PREF_BASE further down, which every dotted com.evriza preference key begins
     * with.
     */
    public static final String APP_PACKAGE = "com.evriza";

    public static final String ACTION = "action";

    /* Info Account */
    public static final String IS_FIRST = "is_first";
    public static final String USER_ID = "userId";
    public static final String PHONE_NO = "phone_no";
    public static final String COUNTRY_CODE = "country_code";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String FULL_NAME = "fullname";
    public static final String FULL_NAME_ASCII = "fullnameAscii";
    public static final String SEX = "sex";
    public static final String BIRTHDAY = "birthday";
    public static final String EMAIL = "email";
    public static final String COUNTRY = "country";
    public static final String AREA = "area";
    public static final String AREA_ID = "area_id";
    public static final String AREA_NAME = "name";
    public static final String ADDRESS = "address";
    public static final String AVATAR = "avatar";
    public static final String AVATAR_SMALL = "avatarSmall";
    public static final String STATUS = "status";
    public static final String STATUS_MESSAGE = "status_message";
    public static final String IS_PRIVATE = "is_private";
    /**
     * Capitalised status labels as strings. They are separate from the int codes STATUS_ONLINE and
     * STATUS_OFFLINE and from the lowercase payload key ChatGroup.Data.ONLINE.
     */
    public static final String ONLINE = "Online";
    public static final String OFFLINE = "Offline";
    public static final String CONTACT = "contact";
    public static final String IS_LOGOUT = "is_logout";
    public static final String REGISTER_ID = "register_id";
    public static final String CROP_X = "crop_x";
    public static final String CROP_Y = "crop_y";
    public static final String CROP_WIDTH = "crop_width";
    public static final String CROP_HEIGHT = "crop_height";
    /**
     * The endpoint URLs below spell out the full host in each literal instead of concatenating
     * BASE_URL. Pointing the app at another host therefore means editing every one of them.
     */
    public static final String BASE_URL = "http://app.example/";
    public static final String ROOM_CHAT = "room_chat";
    public static final String ROOM_CONTACT = "room_contact";
    public static final String ROOM_ID = "room_id";
    public static final String ROOM_NAME = "room_name";
    public static final String FRIEND_SUGGEST = "friend_suggest";
    public static final String FRIEND_REQUEST = "friend_request";
    public static final String MUSIC = "music";
    public static final String RBT = "rbt";
    public static final String ACTIVITY_LOGIN = "ACTIVITY_LOGIN";
    public static final String ACTIVITY_CHAT = "ACTIVITY_CHAT";
    public static final String ACTIVITY_MAIN = "ACTIVITY_MAIN_CHAT";

    public static final int CHECK_PASSWORD_UPDATE = 1;
    public static final int CHECK_PASSWORD_LOGOUT = 2;
    public static final int CONFIRM_PIN = 1000;
    public static final String REQUEST_TYPE = "request_type";
    public static final String RESULT_CODE = "result_code";
    public static final String REQUEST_ENTER_PIN = "request_enter_pin";
    public static final String SUCCESS = "success";
    public static final String PURPOSE = "purpose";

    /**
     * Chooses where the splash screen leads: 1 to the main screen, 2 to a chat.
     */
    public static final int SPLASH_TYPE_TO_MAIN = 1;
    public static final int SPLASH_TYPE_TO_CHAT = 2;


    /* Status */
    public static final int STATUS_ONLINE = 1;
    /**
     * Three-state status: 1 online, 0 offline, and -1 for the available state.
     */
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_AVAIABLE = -1;

    /**
     * The gender codes are 1 for female and 2 for male. SEX_ALL is -1, outside both, so as a
     * filter value it can never be mistaken for either gender.
     */
    public static final int SEX_ALL = -1;
    public static final int SEX_MALE = 2;
    public static final int SEX_FEMALE = 1;


    /* Conversation */
    public static final int CONVERSATION_TYPE_CONTACT = 0;
    /**
     * Conversation types number contact as 0 and room as 1, while the CHAT_TYPE_* codes further
     * down number private as 1, room as 2 and group as 3. A room is therefore 1 in one set and 2
     * in the other, so the two sets must not be mixed.
     */
    public static final int CONVERSATION_TYPE_ROOM = 1;

    /**
     * Direction of a conversation entry: 1 sent, 2 received, 3 system notification.
     */
    public static final int CON_MSG_SEND = 1;
    public static final int CON_MSG_RECEIVE = 2;
    public static final int CON_MSG_NOTIFICATION = 3;

    /**
     * Read state values: 0 unread, 1 read, and 4 for a message that is not shown.
     */
    public static final int MESSAGE_UNREAD = 0;
    public static final int MESSAGE_READ = 1;
    public static final int MESSAGE_NOT_SHOW = 4;

    public static final int CHAT_VALID = 1;
    public static final int CHAT_INVALID = 0;
    public static final int CHAT_VOICE = 1;
    public static final int POST_VOICE = 2;

    public static final int CHAT_TYPE_PRIVATE = 1;
    public static final int CHAT_TYPE_ROOM = 2;
    public static final int CHAT_TYPE_GROUP = 3;

    /* Param */
    public static final String SETTING = "Borua_Setting";
    public static final String IS_START = "is_start";
    public static final String IS_NO_MORE = "is_nomore";
    public static final String IS_VIEW_FULL = "is_view_full";
    public static final String CHATTING_USER = "chatting_user";
    public static final String FROM_NOTIFY = "from_notify";
    public static final String PAGE = "page";

    /* Friend */
    public static final int IS_NEW_FRIEND = 1;
    public static final int NOT_NEW_FRIEND = 0;
    public static final String REQUEST_MAKE_FRIEND = "requestMakeFriend";
    /**
     * The reply to a friend request: 1 accepts and 0 refuses.
     */
    public static final int MAKE_FRIEND_ACCEPT = 1;
    public static final int MAKE_FRIEND_REFUSE = 0;
    public static final int TYPE_FRIEND_REQUEST_RECEIVED = 0;
    public static final int TYPE_FRIEND_REQUEST_SENT = 1;
    public static final int UNFRIEND_CANCEL_REQUEST = 1;
    public static final int UNFRIEND_DELETE = 2;
    public static final String REL_TYPE = "rel_type";
    /**
     * Relationship levels in rising closeness: 0 plain user, 1 added, 2 friend, stored under the
     * REL_TYPE key.
     */
    public static final int REL_TYPE_USER = 0;
    public static final int REL_TYPE_ADDED = 1;
    public static final int REL_TYPE_FRIEND = 2;
    /**
     * Contact tiers: 0 normal, 1 VIP, 2 official.
     */
    public static final int CONTACT_TYPE_NORMAL = 0;
    public static final int CONTACT_TYPE_VIP = 1;
    public static final int CONTACT_TYPE_OFFICIAL = 2;
    public static final String IS_FORGOT_PASSWORD = "is_forgot_password";
    public static final String IS_UPDATE_PHONE = "is_update_phone";
    public static final String PASSWORD = "password";

    /* Conversation */
    public static final String LIST_MESSAGE = "list_message";
    public static final String LIST_CONTACT = "list_contact";
    public static final String LIST_ROOM = "list_room";
    public static final String LIST_AREA = "list_area";
    public static final String LIST_CATEGORIES = "list_categories";
    public static final String LIST_COMMENTS = "list_comments";
    public static final String LIST_MUSIC = "list_music";
    public static final String LIST_PHOTO = "list_photo";

    /* Request Key */
    public static final String RESULT = "r";
    public static final String MESSAGE = "message";
    public static final String TEXT = "text";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String DRAWS = "draw";
    public static final String FILE = "file";
    public static final String USERS = "users";
    public static final String MEMBERS = "members";

    /* Package Key */
    public static final String BG_TRANSPARENT = "bg_transparent";

    public static final String THEME_PATH = "themePath";
    /**
     * This store link uses the web https scheme, while URL_GOOGLE_PLAY_APP uses the market scheme.
     * On Android the market scheme is handled by an installed store app, whereas the https form
     * can also open in a browser.
     */
    public static final String GOOGLE_PLAY_BCHAT_URL = "https://play.google.com/store/apps/details?id=com.evriza";
    public static final String TERM_USAGE_URL = "http://app.example/dieukhoan/";
    public static final String URL_UPLOAD_FILE_IMAGE = "http://app.example/api/uploadimg";
    public static final String URL_UPLOAD_FILE = "http://app.example/api/uploadmessagefile";
    public static final String HASH = "YOUR_UPLOAD_HASH";
    public static final String URL_REGISTER_VIA_FB= "http://app.example/registerviafacebook";
    public static final String URL_CHECK_REGISTER_VIA_FB = "http://app.example/registerviafacebook/check";
    public static final String URL_GET_FACEBOOK_AVATAR = "http://app.example/registerviafacebook/saveavatar";
    public static final String URL_REGISTER_VIA_PHONE = "http://app.example/registerviaphone";
    public static final String URL_ONCHAT_FB = "https://www.facebook.com/example";
    public static final String URL_ACTIVE_VIA_PHONE = "http://app.example/registerviaphone/active";
    public static final String URL_FORGOT_PASSWORD = "http://app.example/user/forgotpassword";
    public static final String URL_GOOGLE_PLAY_APP = "market://details?id=com.evriza";
    public static final String URL_FORGOT_PASSWORD_VIA_PHONE= "http://app.example/forgotpassviaphone";
    public static final String URL_RESET_PASSWORD_VIA_PHONE = "http://app.example/forgotpassviaphone/changepass";
    public static final String GROUP = "group";
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
    public static final String GROUP_ADMIN_ID = "groupAdminId";
    public static final String GROUP_NUM_DILIVERY = "groupNumDilivery";
    public static final String AUDIO = "audio";
    public static final String LIST_STICKER = "list_sticker";
    public static final String STICKER_SET = "sticker_set";
    public static final String FILE_PATH = "file_path";
    public static final String PHOTO_PATH = "photo_path";
    /**
     * Message delivery states. Sending is 1, sent 2 and delivered 3. The four negative values are
     * block -1, deleted -2, send error -3 and draft -4. Scheduled is 5, missed call 6 and call 7.
     */
    public static final int MESSAGE_DELIVERED = 3;
    public static final int MESSAGE_DELETED = -2;
    public static final int MESSAGE_SENDING = 1;
    public static final int MESSAGE_SENT = 2;
    public static final int MESSAGE_CALL_MISSED = 6;
    public static final int MESSAGE_CALL = 7;
    public static final int MESSAGE_BLOCK = -1;
    public static final int MESSAGE_DRAFT = -4;

    public static final int MESSAGE_SEND_ERROR = -3;

    public static final int MESSAGE_SCHEDULE = 5;
    public static final int MESSAGE_UP_DOWNLOAD = 6;

    public static final String IS_SENT = "is_sent";

    public static final int STICKER_ICON_SIZE = 130;


    public static final String SENDER_ID = "YOUR_SENDER_ID";

    /* Media Attachment */
    public static final int ATTACHMENT_TYPE_IMAGE = 0;

    public static final String TYPE_FILE = "file";
    public static final String TYPE_FILE_AUDIO = "audio";
    public static final String TYPE_FILE_PICTURE = "photo";

    public static final String SERVICE_NOTIFY = "SERVICE_NOTIFY";

    /**
     * This preference key has its own dotted prefix, unlike the com.evriza. prefix used by the
     * PREF_* keys.
     */
    public static final String IS_ALLOW_NEARBY = "vn.obberex.is_allow_nearby";

    public static final int IMAGE_DISPLAY_MAX_SIZE = 200;
    /**
     * Prefix placed before generated image file names.
     */
    public static final String IMAGE_FILE_PREFIX = "IMG_";

    /**
     * These names begin with a dot. On Unix-like file systems, Android's included, such entries
     * are hidden from default directory listings.
     */
    public static final String STICKER = ".sticker";
    public static final String RINGTONE = ".ringtone";
    public static final String GALLERY_CACHE = ".gallery_cache";

    public static final int TYPE_USER_NOT_IN_CONTACT = 0;
    public static final int TYPE_USER_IN_CONTACT = 1;

    // View type
    public static final int VIEW_TYPE_HEADER = 1;


    public static final int REMOVE_PIN = 999;

    public static final String ADMIN_ID = "adminId";

    // Time
    public static final int TIME_TYPE_HEADER = 0;
    public static final int TIME_TYPE_CHAT = 1;
    public static final int TYPE_TIME_HEADER = 0;

    // Lock Screen
    public static final String PREF_PASSCODE = "com.evriza.passcode";
    /**
     * The stored passcode and its time value are kept under two separate preference keys.
     */
    public static final String PREF_PASSCODE_TIME = "com.evriza.passcode_time";

    // Bubble type
    public static final int TYPE_MESSAGE_SENT = 1;
    public static final int TYPE_MESSAGE_INCOME = 2;
    public static final int TYPE_PICTURE_SENT = 3;
    public static final int TYPE_PICTURE_INCOME = 4;
    public static final int TYPE_LOCATION_SENT = 5;
    public static final int TYPE_LOCATION_INCOME = 6;
    public static final int TYPE_AUDIO_SENT = 7;
    public static final int TYPE_AUDIO_INCOME = 8;
    public static final int TYPE_STICKER_SENT = 9;
    public static final int TYPE_STICKER_INCOME = 10;
    public static final int TYPE_PICTURE_URL = 11;
    public static final int TYPE_AUDIO_URL = 12;
    public static final int TYPE_NOTIFICATION = 13;
    public static final int TYPE_FILE_SENT = 14;
    public static final int TYPE_FILE_INCOME = 15;
    public static final int TYPE_CALL_TO = 16;
    public static final int TYPE_CALL_SENT = 17;

    // Group message type
    public static final int TYPE_GROUP_MESSAGE = 0;
    public static final int TYPE_GROUP_IMAGE = 1;
    public static final int TYPE_GROUP_VOICE = 2;
    public static final int TYPE_GROUP_STICKER = 3;
    public static final int TYPE_GROUP_LOCATION = 4;
    public static final int TYPE_GROUP_FILE = 8;

    // Get info type
    public static final int TYPE_GET_INFO_TIMELINE = 1;
    public static final int TYPE_GET_INFO_MESSAGE = 2;
    public static final int TYPE_GET_INFO_ADD_FRIEND = 3;
    public static final int TYPE_GET_INFO_CHAT = 4;
    public static final int TYPE_GET_INFO_BLOCK = 5;
    public static final int TYPE_GET_INFO_CONVERSATION = 6;
    public static final int TYPE_GET_INFO_CALL = 7;
    public static final int TYPE_GET_INFO_ACCOUNT = 8;

    // Connect to server type
    public static final int TYPE_CONNECT_FIST = 1;
    public static final int TYPE_REAL_CONNECT = 3;
    public static final int TYPE_OLA_CONNECT = 4;

    // Timeline
    public static final String USER_LIKES = "user_likes";
    public static final String FEED = "feed";
    public static final String FEEDS = "feeds";
    public static final String MODIFIED = "modified";
    /**
     * Feed sources: 1 for news and 2 for a single user's feed.
     */
    public static final int FEED_TYPE_NEWS = 1;
    public static final int FEED_TYPE_USER = 2;
    public static final String TIMELINE_CURRENT_USER = "timeline_current_user";
    public static final String FEED_ID = "feed_id";

    public static final String COMMENT_ID = "comment_id";
    public static final String MUSIC_ID = "music_id";
    public static final String PICTURES = "picture";

    // Setting Time Out Connect
    public static final int TIME_OUT = 5;

    // Notification
    public static final String NOTIFICATION = "notification";
    public static final String STATE = "state";
    public static final String TYPE = "type";
    /**
     * Notification type codes 1 to 10 each appear once but are declared out of order.
     * NEW_NOTIFICATION_ID is -1, outside that range, and is an id value rather than a type.
     */
    public static final int NOTIFICATION_COMMENT = 2;
    public static final int NEW_NOTIFICATION_ID = -1;
    public static final String NOTIFICATION_ID = "notification_id";
    public static final int NOTIFICATION_LIKE = 3;
    public static final int NOTIFICATION_WALL = 1;
    public static final int NOTIFICATION_COMMENT_WALL = 6;
    public static final int NOTIFICATION_COMMENT_AFTER_ME = 7;
    public static final int NOTIFICATION_FRIEND_ACCEPTED = 4;
    public static final int NOTIFICATION_FRIEND_REJECTED = 5;
    public static final int NOTIFICATION_FAMILY_ACCEPTED = 8;
    public static final int NOTIFICATION_FAMILY_REJECTED = 9;
    public static final int NOTIFICATION_CONFIRM_TAG_PHOTO = 10;

    public static final String IS_FROM_NOTIFICATION = "is_from_notification";

    public static final String TAB = "tab";

    public static final String POSITION = "position";
    public static final String TOTAL = "total";
    public static final String VIEW_ONLY = "view_only";
    public static final String PARAM_VOICE_TYPE = "voice_type";

    public static final String REFRESH_GROUP_LIST = "rfgrouplist";



    public static final String DURATION = "duration";

    public static final String DATE = "date";
    /**
     * In a java.text.SimpleDateFormat pattern, MM is the month, mm the minute and HH the 24-hour
     * hour. Output is always 14 digits, zero-padded, so such strings sort in the same order as the
     * times they encode.
     */
    public static final String DATETIME_FORMAT = "yyyyMMddHHmmss";
    public static final String HOUR = "hour";
    public static final String MESSAGE_ID = "message_id";
    public static final String TEMP_ID = "temp_id";

    public static final String EMAIL_SERVICE = " service@app.example";
    public static final String SERVICE_NAME = "BChat";
    public static final String SERVICE_ADDRESS = "908";
    /**
     * A numeric service id, separate from the SERVICE_ADDRESS string.
     */
    public static final int SERVICE_ID = 1;

    public static final String IS_FIND_BY_PHONE = "is_find_by_phone";

    // Event tracking
    public static final String FLURRY = "YOUR_FLURRY_API_KEY";
    public static final String AVIARY_KEY_SECRET = "YOUR_AVIARY_KEY_SECRET";

    /* Preference */

    public static final String NOT_DOWNLOAD = "not_download";

    // App
    public static final String PREF_APP = "com.evriza.preference";
    public static final String PREF_FIRST_START = "com.evriza.first_start";
    public static final String PREF_TOTAL_ACTIVATE = "com.evriza.total_activate";
    public static final String PREF_ACTIVATE_TIME = "com.evriza.activate_time";
    public static final String PREF_PHONE_TOKEN = "com.evriza.phone_token";
    public static final String PREF_EMAIL = "com.evriza.email";
    public static final String PREF_USER_ID = "com.evriza.userid";
    public static final String PREF_SCAN_CONTACT_TIME = "com.evriza.scan_contact_time";
    public static final String PREF_SEX_FILTER = "com.evriza.sex_filter";
    public static final String PREF_CHAT_TOP_OFFSET = "chat_top_offset";

    // Base Info
    public static final String PREF_BASE = "com.evriza";
    public static final String PREF_PHONE_NUMBER = "com.evriza.phone_number";
    public static final String PREF_PHONE_NUMBER_EXTRA = "com.evriza.phone_number_extra";
    public static final String PREF_COUNTRY_CODE = "com.evriza.country_code";
    public static final String PREF_CURRENT_PASSWORD = "com.evriza.current_password";
    public static final String PREF_PASSWORD = "com.evriza.password";

    public static final String PREF_IS_VERIFY = "com.evriza.is_verify";
    public static final String PREF_IS_FORGOT_PASSWORD = "com.evriza.is_forgot_password";
    public static final String PREF_IS_NEW_FRIEND = "com.evriza.is_new_friend";
    public static final String PREF_IS_RESET_PASSWORD = "com.evriza.is_reset_password";
    public static final String PREF_IS_UPDATE_NAME = "com.evriza.is_update_name";

    // Settings
    public static final String PREF_NEW_MSG_SOUND = "com.evriza.new_msg_sound";
    public static final String PREF_NEW_MSG_VIBRATE = "com.evriza.new_msg_vibrate";
    public static final String PREF_NEW_MSG_PREVIEW = "com.evriza.new_msg_preview";
    public static final String PREF_SENT_MSG_SOUND = "com.evriza.sent_msg_sound";

    public static final String PREF_DISPLAY_MY_AVATAR_ON_CHAT = "com.evriza.display_my_avatar_on_chat";
    public static final String PREF_DISPLAY_FRIEND_AVATAR_ON_CHAT_SOLO = "com.evriza.display_friend_avatar_on_chat_solo";
    public static final String PREF_DISPLAY_FRIEND_AVATAR_ON_CHAT_GROUP = "com.evriza.display_friend_avatar_on_chat_group";
    /**
     * Stored under a bare name, without the com.evriza. prefix the neighbouring keys use.
     */
    public static final String PREF_BACKUP = "backup_data";

    // Chat Bubble Preference
    public static final String PREF_BUBBLE_SEND_ID = "com.evriza.bubble_send_id";
    public static final String PREF_BUBBLE_TO_ID = "com.evriza.bubble_to_id";

    // Social Network
    public static final String PREF_FB_NAME = "com.evriza.fb_name";
    public static final String PREF_LOGIN = "com.evriza.login";

    // Login
    public static final String PREF_TEL = "com.evriza.tel";

    // Privacy Settings
    public static final int PRIVACY_MESSAGE_EVERY_ONE = 0;
    public static final int PRIVACY_MESSAGE_FRIENDS_ONLY = 2;

    /**
     * The PRIVACY_ALLOW_* and related codes 1 to 7 name privacy settings, while PRIVACY_WIFI_ALLOW
     * (1) and PRIVACY_WIFI_NOT_ALLOW (0) are values. Since PRIVACY_WIFI_ALLOW equals
     * PRIVACY_ALLOW_MESSAGE, the surrounding context decides which meaning a 1 has.
     */
    public static final int PRIVACY_ALLOW_MESSAGE = 1;
    public static final int PRIVACY_ALLOW_VIEW_HOMEPAGE = 2;
    public static final int PRIVACY_ALLOW_COMMENT = 3;
    public static final int PRIVACY_ALLOW_POST = 4;
    public static final int PRIVACY_VIEW_OTHER_TIMELINE = 5;
    public static final int PRIVACY_USE_WIFI = 6;
    public static final int PRIVACY_LIKE_COMMENT = 7;
    public static final int PRIVACY_WIFI_ALLOW = 1;
    public static final int PRIVACY_WIFI_NOT_ALLOW = 0;

    public static final String BG_MUSIC = "bg_music";

    public static final long VIBRATE_DELAY = 1000;

    public static final long VIBRATE_LONG = 300;

    public static final String VISIT_ME = "visit_me";

    public static final String CALL_SIGNATURE = "call_signature";
    public static final String MODE = "mode";
    public static final String IM_MESSAGE = "im_message";
    public static final String CALLER_SIGN = "caller_sign";
    public static final String CALLEE_SIGN = "callee_sign";
    public static final String CALL_ID = "call_id";

    /**
     * MAX_FILE_LENTH is an int and FILE_LENGTH_MAX a long; 150,000,000 still fits within int
     * range. The code states no unit for either value.
     */
    public static final int MAX_FILE_LENTH = 150000000;

    public static final long FILE_LENGTH_MAX = 200000;

    /**
     * The server address and its port are kept as separate fields, so callers join them when
     * connecting.
     */
    public static final String OLA_SERVER_IP = "203.0.113.10";
    public static final int OLA_SERVER_PORT = 1236;

    /**
     * Key names for relay server settings, not the server values themselves.
     */
    public static final String RELAY_SERVER = "relayServer";
    public static final String RELAY_SERVER_PORT = "relayServerPort";
    /**
     * A fixed local listening port, within the valid TCP/UDP range of 0 to 65535.
     */
    public static final int USER_LISTENER_PORT = 8686;

    /**
     * International calling code in its written form, with the leading plus sign.
     */
    public static final String PERU_CODE = "+51";

    // Push Notification
    public static final String PUSH_NOTI_POST = "pushNotiWall";
    public static final String PUSH_NOTI_LIKE = "pushNotiLike";
    public static final String PUSH_NOTI_COMMENT = "pushNotiComment";
    public static final String PUSH_NOTI_COMMENT_WALL = "pushNotiCommentWall";
    public static final String PUSH_NOTI_COMMENT_AFTER_ME = "pushNotiCommentAfterMe";
    public static final String PUSH_NOTI_ADD_FRIEND = "pushNotiFriendRequest";
    public static final String PUSH_NOTI_ACCEPT_FRIEND = "pushNotiFriendAccepted";
    public static final String PUSH_NOTI_REJECT_FRIEND = "pushNotiFriendRejected";

    public static final String URL_STICKER = "http://app.example/sticker/";

    /**
     * Unlike the other groups, this is a static nested class. Its arrays are built once, when the
     * class is first initialised, from the int drawable IDs in the Android-generated R class. The
     * final modifier fixes each array reference, but not the elements inside it.
     */
    public static class BubbleId {
        public static final int[] send1 = new int[] {R.drawable.send1_replace_1, R.drawable.send1_replace_2,
                R.drawable.send1_replace_3, R.drawable.send1_replace_4, R.drawable.send1_replace_5};

        /**
         * Set once at class initialisation from send1.length, which is 5. The field is not final,
         * so it is not a compile-time constant and is read at run time rather than inlined.
         */
        public static int send1Size = send1.length;

        public static final int[] to1 = new int[] { R.drawable.to1_replace_1, R.drawable.to1_replace_2,
                R.drawable.to1_replace_3, R.drawable.to1_replace_4, R.drawable.to1_replace_5, R.drawable.to1_replace_6,
                R.drawable.to1_replace_7 };

        /**
         * Set to 7 from to1.length at class initialisation; like the other size fields, it is a
         * plain static field, not a constant.
         */
        public static int to1Size = to1.length;

        public static final int[] send2 = new int[] { R.drawable.send1_replace_1, R.drawable.send1_replace_2,
                R.drawable.send1_replace_3, R.drawable.send1_replace_4, R.drawable.send1_replace_5 };

        /**
         * send2Size becomes 5 and to2Size 7 at class initialisation, each taken from its array's
         * length.
         */
        public static int send2Size = send2.length;

        public static final int[] to2 = new int[] { R.drawable.to1_replace_1, R.drawable.to1_replace_2,
                R.drawable.to1_replace_3, R.drawable.to1_replace_4, R.drawable.to1_replace_5, R.drawable.to1_replace_6,
                R.drawable.to1_replace_7 };

        public static int to2Size = to2.length;
    }

}
