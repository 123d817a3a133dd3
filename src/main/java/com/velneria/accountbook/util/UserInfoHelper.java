package com.velneria.accountbook.util;

/**
 * What the feedback page is told about the user of this install.
 */
public final class UserInfoHelper {
    private UserInfoHelper() {
    }

    /**
     * The install's own id (a random UUID kept in the settings), the same on every visit.
     */
    public static String openId() {
        return AppPrefs.getUuid();
    }

    /**
     * The web address of the avatar shown with feedback; "" when none is set.
     */
    public static String avatarUrl() {
        return AppPrefs.getFeedbackAvatar();
    }
}
