/*
 * Holds process-wide network settings: the upload base address, the account fields filled in
 * elsewhere, and the list of chat server endpoints.
 */
package com.zalbetia.common;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class NetworkCommon {
    public static final String UPLOAD_BASE_URL = "http://service.example/uploadphototmp/";

    public static String phoneNumber = "";
    public static String password = "";
    public static String phoneToken = "";
    public static ArrayList<InetSocketAddress> listMasterOnChatServer = new ArrayList<InetSocketAddress>();

    public static void initAddr() {
        // Clearing first means repeated calls leave exactly two endpoints, not an ever-growing
        // list.
        listMasterOnChatServer.clear();
        listMasterOnChatServer.add(new InetSocketAddress("chat1.service.example", 8688));
        listMasterOnChatServer.add(new InetSocketAddress("chat2.service.example", 8688));
    }

}
