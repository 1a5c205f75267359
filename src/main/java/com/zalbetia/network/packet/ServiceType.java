/*
 * Gives each kind of service a fixed numeric code, stored as a short. When the enum class
 * initializes, a map from each code back to its constant is built once. getServiceType reverses
 * getValue, and codes with no constant give null.
 */
package com.zalbetia.network.packet;

import java.util.HashMap;
import java.util.Map;

public enum ServiceType {

    /**
     * Codes rise from 0 to 152 in declaration order but with gaps: 106, 131 and 132 have no
     * constant, so looking up any of them returns null.
     */
    DEFAULT(0),
    PING(1),
    LOGIN(2),
    LOGOUT(3),
    MESSAGE(4),
    HAVE_MESSAGE(5),
    MAKE_CONFERENCE(6),
    MESSAGE_CONFERENCE(7),
    HAVE_MESSAGE_CONFERENCE(8),
    INVITE_CONFERENCE(9),
    INVITE_CONFERENCE_RESPONSE(10),
    JOIN_CONFERENCE(11),
    PRESENCE_NOTIFY(12),
    FRIEND_LIST(13),
    BROADCAST(14),
    LEAVE_CONFERENCE(15),
    JOIN_ROOM(16),
    LEAVE_ROOM(17),
    LIST_AREA(18),
    LIST_ROOM(19),
    MESSAGE_ROOM(20),
    HAVE_MESSAGE_ROOM(21),
    JOIN_ROOM_RESPONSE(22),
    CONFERENCE_INFO(23),
    USER_INFO(24),
    SEND_FILE_INFO(25),
    SEND_FILE_INFO_RESPONSE(26),
    SEND_FILE_DATA(27),
    ROOM_FRIENDS(28),
    GET_SERVER_ADDR(29),
    MESSAGE_REPORT(30),
    CALL_INVITE(31),
    CALL_INVITE_RESPONSE(32),
    GAME_DATA(33),
    GAME_INVITE(34),
    GAME_INVITE_RESPONSE(35),
    SEND_FILE_DATA_DONE(36),
    FRIEND_LIST_DONE(37),
    REGISTER_PUSH_NOTIFICATION(38),
    REGISTER_PUSH_NOTIFICATION_RESPONSE(39),
    UNREGISTER_PUSH_NOTIFICATION(40),
    UNREGISTER_PUSH_NOTIFICATION_RESPONSE(41),
    MAKE_CHAT_GROUP(42),
    LEAVE_CHAT_GROUP(43),
    INVITE_CHAT_GROUP(44),
    MESSAGE_CHAT_GROUP(45),
    SEARCH_USER(46),
    USER_ADD_BOOK(47),
    USER_ADD_BOOK_DONE(48),
    ERROR_LOGGED_OTHER_CHANNEL(49),
    SUGGEST_FRIEND(50),
    OLA_ROBOT(51),
    OLA_REGISTER(52),
    LEAVE_ROOM_RESPONSE(53),
    VIEW_HOME_PAGE(54),
    VIEW_HOME_PAGE_POST(55),
    VIEW_POST_LIKE(56),
    VIEW_POST_COMMENT(57),
    LIKE_POST(58),
    COMMENT_POST(59),
    CREATE_POST(60),
    MAKE_FRIEND(61),
    MAKE_FRIEND_RESPONSE(62),
    MAKE_FRIEND_REQUEST(63),
    MAKE_FRIEND_RESPONSE_SERVER(64),
    DELETE_RELATIONSHIP(65),
    USER_NOTIFICATION(66),
    VIEW_PENDDING_FRIEND(67),
    SEARCH_USER_BY_LOCATION(68),
    DELETE_LOCATION(69),
    OLA_ENCRYPT_PASSWORD(70),
    NEWS_FEED(71),
    MESSAGE2(72),
    HAVE_MESSAGE2(73),
    MESSAGE_CHAT_GROUP_REPORT(74),
    SEND_FILE_OK(75),
    SEND_FILE_CANCEL(76),
    OFFLINE_ROOM_JOIN(77),
    OFFLINE_ROOM_LEAVE(78),
    OFFLINE_ROOM_LIST_FRIEND(79),
    OFFLINE_ROOM_LIST_ROOM_CATEGORY(80),
    OFFLINE_ROOM_LIST_ROOM(81),
    REGISTER_ACCOUNT(82),
    UNFRIEND(83),
    DELETE_POST(84),
    DELETE_COMMENT(85),
    REPORT(86),
    BLOCK_USER(87),
    UNBLOCK_USER(88),
    LIST_LOCKED_USER(89),
    CHANGE_PRIVACY(90),
    UPDATE_USER_INFO(91),
    CAPTCHA_FOR_REGISTER_ACCOUNT(92),
    VIEW_USER_VISIT_MY_HOMEPAGE(93),
    SCHEDULE_MESSAGE_ADD(94),
    SCHEDULE_MESSAGE_DELETE(95),
    SCHEDULE_MESSAGE_VIEW_LIST(96),
    GET_RELATIONSHIP_WITH_USER(97),
    CHANGE_PASSWORD(98),
    NUMBER_NOTIFICATION(99),
    CHANGE_SERVER_TO(100),
    SYSTEM_MAINTENANCE(101),
    ADMIN(102),
    HAVE_OFFLINE_MESSAGE(103),
    MESSAGE_STICKER(104),
    APPLICATION_CHANGE_STATE(105),
    FRIEND_VIA_WIFI(107),
    FRIEND_VIA_WIFI_JOIN(108),
    FRIEND_VIA_WIFI_LEAVE(109),
    CALL_STATUS_CHANGE(110),
    CALL_UPDATE(111),
    LIST_STICKER_PACKET(112),
    SEND_LOCATION(113),
    CALL_RINGBACK_TONE(114),
    GET_CURRENT_CALL_SIGN(115),
    GET_LIST_MUSIC(116),
    MY_RINGBACK_TONE_LIST(117),
    MY_RINGBACK_TONE_ADD(118),
    MY_RINGBACK_TONE_DELETE(119),
    PUSH_NOTIFICATION_SETTING(120),
    MESSAGE_FILE_URL(121),
    PUSH_NOTIFICATION_CURRENT_SETTING(122),
    FORGOT_PASSWORD(123),
    FACEBOOK_CONTACT(124),
    FACEBOOK_CONTACT_DONE(125),
    UPDATE_MY_FACEBOOK_INFO(126),
    DELETE_MESSAGE(127),
    NOTIFICATION(128),
    CURRENT_CALL_SIGN_WITH_FRIEND(129),
    SET_CALL_SIGN_WITH_FRIEND(130),
    UPDATE_VIEW_NOTIFICATION(133),
    VIEW_FRIEND_SUGGESTION(134),
    DELETE_FRIEND_SUGGESTION(135),
    USER_CHANGE_INFO_NOTIFY(136),
    UPDATE_PHONE_NUMBER(137),
    CHECK_CAN_CREATE_PASSWORD(138),
    CREATE_PASSWORD(139),
    NEW_FRIEND(140),
    LIST_FRIEND_SAME_WIFI(141),
    TYPING(142),
    MAKE_CHAT_GROUP_NOTIFICATION(143),
    INVITE_CHAT_GROUP_NOTIFICATION(144),
    LEAVE_CHAT_GROUP_NOTIFICATION(145),
    HAVE_MESSAGE_CHAT_GROUP(146),
    GET_LIST_CHAT_GROUP(147),
    CHAT_GROUP_INFO(148),
    CHAT_GROUP_TYPING(149),
    CHAT_GROUP_RENAME(150),
    CHAT_GROUP_CANCEL_MESSAGE(151),
    CHAT_GROUP_RENAME_NOTIFICATION(152);

    /**
     * Keyed by Integer and filled only in the static block, with one entry per constant because
     * every code is distinct; a duplicate code would make the later constant replace the earlier
     * one.
     */
    static final Map<Integer, ServiceType> listType = new HashMap<Integer, ServiceType>();
    private final short value;

    static {
        // The static block runs after every constant has been constructed, so each getValue is
        // already set when the map is filled.
        ServiceType[] st = ServiceType.values();
        for (int i = 0; i < st.length; i++) {
            listType.put(((int) st[i].getValue()), st[i]);
        }
    }

    public static ServiceType getServiceType(short value) {
        // The cast to int is required: a boxed Short key never equals an Integer key, so without
        // it every lookup would return null. Example: getServiceType((short) 4) gives MESSAGE,
        // while (short) 106 gives null.
        return listType.get((int) value);
    }

    private ServiceType(int value) {
        // The int is narrowed to a short; all codes here are at most 152 and fit, but a code above
        // 32767 would wrap.
        this.value = (short) value;
    }

    public short getValue() {
        return value;
    }
}
