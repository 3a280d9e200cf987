/*
 * Holds process-wide state as public static fields that any class reads and writes directly, such
 * as the open book, bookshelf id, locale and flags; access is not synchronized.
 */
package com.tordenex.main;

import java.util.HashMap;

public class AppGlobals {
    public static String openBookId = "";
    /**
     * Fields without an initializer, including bookAssetsMap, start as null, and isOffline starts
     * false.
     */
    public static String userRoleCode;
    public static String textToSpeechFolder;
    public static HashMap<String,String[]> bookAssetsMap;
    public static String quizAttemptId;
    public static String currentLocale;
    public static boolean isOffline;
    public static Boolean isFixedLayout = false;
    public static String currentBookshelfId = "";
    public static Boolean isSampleBook = false;
    public static Boolean isFirstLaunch = true;
    public static Boolean isUpgradeRequired = false;
    public static Boolean isSyncPending = false;
    public static String tocHighlightId = "";

}
