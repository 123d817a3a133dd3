/*
 * Shows the stored nickname, motto and avatar, and lets the user edit them or sign out.
 * refreshUserInfo copies the values from AppPrefs into the views and reloads the avatar with
 * Glide. It runs at start and on each UserInfoChangedEvent while shouldRefresh is true. A picked
 * avatar is copied into the cache directory, its path is saved in AppPrefs, and the same event is
 * posted, which this screen also receives. Signing out clears shouldRefresh before posting that
 * event, so this screen skips the refresh and finishes.
 */
package com.velneria.accountbook.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.bumptech.glide.request.RequestOptions
import com.velneria.accountbook.base.BaseActivity
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.event.UserInfoChangedEvent
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.FileUtils
import com.velneria.accountbook.util.LoadingDialogHelper
import com.velneria.accountbook.util.Logger
import com.velneria.accountbook.util.ToastUtil
import com.velneria.accountbook.util.glide.GlideApp
import com.velneria.meirisheng.R
import kotlinx.android.synthetic.main.activity_user_info.*
import java.io.File
import java.io.IOException

class UserInfoActivity : BaseActivity() {


    /**
     * 用户信息界面
     */
    companion object {

        fun launch(context: Context) {
            context.startActivity(Intent(context, UserInfoActivity::class.java))
        }
    }

    /**
     * Cleared only on sign-out, so the event posted then does not repaint this finishing screen.
     */
    private var shouldRefresh = true

    public override fun getLayoutId(): Int {
        return R.layout.activity_user_info
    }

    override fun initData() {
        super.initData()
        EventBus.register(this)

        setupToolbarTitle(R.string.user_info)

        refreshUserInfo()

        ll_head_icon.setOnClickListener(this)
        iv_head_icon.setOnClickListener(this)
        ll_nick_name.setOnClickListener(this)
        ll_motto.setOnClickListener(this)
        ll_email.setOnClickListener(this)
        tv_sign_out.setOnClickListener(this)
    }


    /**
     * Crops the avatar to a circle and shows the default icon while loading and when the stored
     * path fails to load.
     */
    private fun loadAvatar() {
        GlideApp.with(this)
            .load(AppPrefs.getLocalAvatar())
            .apply(RequestOptions.circleCropTransform())
            .placeholder(R.drawable.def_user_icon)
            .error(R.drawable.def_user_icon)
            .into(iv_head_icon)
    }

    private fun refreshUserInfo() {
        // Dismisses the shared loading dialog, if one is showing, on every refresh.
        LoadingDialogHelper.dismiss()
        tv_nick.text = AppPrefs.getNickname()
        tv_motto.text = AppPrefs.getMotto()
        loadAvatar()
    }

    fun onEventMainThread(event: UserInfoChangedEvent) {
        if (shouldRefresh) {
            refreshUserInfo()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // 1001 is the request code used by both avatar taps in onClick.
                1001 -> {
                    if (data != null) {
                        val uri = data.data
                        if (uri != null) {
                            try {
                                val localAvatarFile =
                                    File(cacheDir, uri.toString().substring(uri.toString().indexOf("/")))
                                // Canonical paths resolve ".." segments, so a URI whose text
                                // climbs out of the cache directory is rejected with an
                                // IOException and reported as a failed update.
                                if (!localAvatarFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                                    throw IOException("Avatar path outside cache directory: ${localAvatarFile.path}")
                                }
                                val inputStream = contentResolver.openInputStream(uri)
                                FileUtils.copyStreamToFile(inputStream, localAvatarFile)
                                val oldFile = File(AppPrefs.getLocalAvatar())
                                // picking the same image again copies onto the current avatar, which must be kept
                                Logger.log("删除旧的头像：${oldFile.absolutePath != localAvatarFile.absolutePath && oldFile.delete()}")
                                // The new path is saved only after the copy succeeds, so on
                                // failure the previous avatar stays in place.
                                AppPrefs.setLocalAvatar(localAvatarFile.absolutePath)

                                // This screen is registered too, so it repaints through
                                // refreshUserInfo.
                                EventBus.post(UserInfoChangedEvent())
                                ToastUtil.showToastRes(R.string.update_avatar_success)
                            } catch (e: IOException) {
                                e.printStackTrace()
                                ToastUtil.showToastRes(R.string.update_avatar_fail)
                            }

                        }
                    }
                }
            }
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.ll_head_icon -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                startActivityForResult(
                    Intent.createChooser(
                        intent,
                        getString(R.string.picker_avatar)
                    ), 1001
                )
            }
            R.id.ll_nick_name -> {
                // The nickname and motto rows open the same update screen and differ only in the
                // last argument, 1 versus 2.
                UpdateUserInfoActivity.start(mContext, false, 1)
            }
            R.id.ll_motto -> {
                UpdateUserInfoActivity.start(mContext, false, 2)
            }
            // Tapping the avatar image opens the same chooser as tapping its row.
            R.id.iv_head_icon -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                startActivityForResult(
                    Intent.createChooser(
                        intent,
                        getString(R.string.picker_avatar)
                    ), 1001
                )
            }
            R.id.tv_sign_out -> {
                shouldRefresh = false
                EventBus.post(UserInfoChangedEvent())
                ToastUtil.showToastRes(R.string.sign_out_success)
                finish()
                return
            }
        }
    }

}
