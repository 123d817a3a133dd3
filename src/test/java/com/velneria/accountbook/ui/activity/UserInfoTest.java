/*
 * Checks the user info screen by editing the nickname and motto through the update screen, picking
 * an avatar from a registered content stream, and signing out. Each edit goes through the edit
 * helper, which clicks a row, checks that the update screen was started and builds it from that
 * intent. The labels on the user info screen and the stored preferences are then compared with
 * what was entered.
 */
package com.velneria.accountbook.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.velneria.accountbook.App;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * J18: the user info screen as the drawer header and the user centre open it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    /**
     * The nickname and motto rows both lead to the update screen, and both use the same edit field
     * id.
     */
    private Activity edit(Activity userInfo, int rowId) {
        userInfo.findViewById(rowId).performClick();
        Intent next = shadowOf(userInfo).getNextStartedActivity();
        assertEquals(UpdateUserInfoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateUserInfoActivity.class, next).setup().get();
    }

    @Test
    public void nicknameMottoAvatarAndSignOut() throws Exception {
        Intent start = new Intent(App.getInstance(), UserInfoActivity.class);
        Activity userInfo = Robolectric.buildActivity(UserInfoActivity.class, start).setup().get();

        // an empty nickname is refused and the screen stays; spaces are dropped while typing
        Activity nick = edit(userInfo, R.id.ll_nick_name);
        EditText input = nick.findViewById(R.id.edt_display_name);
        nick.findViewById(R.id.btn_finish).performClick();
        assertEquals(App.getInstance().getString(R.string.please_entry_new_nick), ShadowToast.getTextOfLatestToast());
        assertFalse(nick.isFinishing());
        // The space is dropped as the text is set, so "小 明" reads back as "小明".
        input.setText("小 明");
        assertEquals("小明", input.getText().toString());
        nick.findViewById(R.id.btn_finish).performClick();
        assertTrue(nick.isFinishing());

        Activity motto = edit(userInfo, R.id.ll_motto);
        ((EditText) motto.findViewById(R.id.edt_display_name)).setText("每天记一笔");
        motto.findViewById(R.id.btn_finish).performClick();
        // The idle lets the user info screen take up the changes before its labels are read.
        ShadowLooper.idleMainLooper();
        assertEquals("小明", ((TextView) userInfo.findViewById(R.id.tv_nick)).getText().toString());
        assertEquals("每天记一笔", ((TextView) userInfo.findViewById(R.id.tv_motto)).getText().toString());
        assertEquals("小明", AppPrefs.getNickname());

        // avatar: the picked image is copied into the cache and remembered
        userInfo.findViewById(R.id.ll_head_icon).performClick();
        Intent chooser = shadowOf(userInfo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ((ShadowContentResolver) Shadow.extract(userInfo.getContentResolver())).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The chooser's result is delivered by hand with the picked uri as its data.
        shadowOf(userInfo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        File avatar = new File(AppPrefs.getLocalAvatar());
        assertTrue(avatar.getPath().startsWith(userInfo.getCacheDir().getPath()));
        // A three-byte file under the cache directory shows the picked image was copied there.
        assertEquals(3, avatar.length());

        userInfo.findViewById(R.id.tv_sign_out).performClick();
        // Signing out finishes the user info screen.
        assertTrue(userInfo.isFinishing());
    }
}
