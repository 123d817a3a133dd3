/*
 * Shows a two-tab picker of category icons: built-in images from the root of the assets folder and
 * custom images from a folder on external storage, each laid out in a four-column grid inside a
 * pager. During initView, built-in icons load straight away, while custom icons load on an io
 * thread and arrive on the main thread, or a permission button appears in their place. Each icon
 * whose path starts with selectedIconPath is marked selected and reported to the listener as it is
 * built, so the listener and path must be set before the view is created. A tap clears the
 * selection in the other tab, selects the tapped icon and reports it to the listener.
 */
package com.velneria.accountbook.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lihb.customviewpager.CustomViewPager
import com.lihb.customviewpager.adapter.ViewPagerAdapter
import com.velneria.accountbook.App
import com.velneria.accountbook.base.BaseFragment
import com.velneria.accountbook.base.LoadingObserver
import com.velneria.accountbook.model.CategoryListDrawableModel
import com.velneria.accountbook.util.KeyboardUtils
import com.velneria.accountbook.util.Logger
import com.velneria.accountbook.util.ToastUtil
import com.velneria.accountbook.adapter.CategoryDrawableAdapter
import com.velneria.meirisheng.R
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException

/**
 * 选择图标Fragment
 */
class PickerIconFragment : BaseFragment() {

    private var listener : OnIconSelectedListener? = null
    private val builtInAdapter = CategoryDrawableAdapter()
    private val customAdapter = CategoryDrawableAdapter()
    /**
     * Starts from the shared default path until setSelectedIconPath replaces it; it is read only
     * when models are built.
     */
    private var selectedIconPath = defaultIconPath

    override fun getLayoutId(): Int {
        return R.layout.dialog_picker_icon
    }


    override fun initView() {
        super.initView()

        // 初始化页卡内容
        val pages = ArrayList<View>()
        val builtInRv = createRecyclerView(mContext)
        pages.add(builtInRv)
        val customRv = createRecyclerView(mContext)
        pages.add(customRv)

        // Page order fixes the tab order: index 0 is built-in and index 1 is custom, matching the
        // titles added below.
        bindAdapters(builtInRv, customRv)

        // 初始化标题
        val titles =
            ArrayList<String>()
        titles.add(getString(R.string.built_in))
        titles.add(getString(R.string.custom))

        val adapter = ViewPagerAdapter(childFragmentManager, pages, titles)
        val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager)
        viewPager.adapter = adapter
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                KeyboardUtils.hideKeyboard(getHostActivity())
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {
                KeyboardUtils.hideKeyboard(getHostActivity())
            }
        })


        setupCustomTab()
    }

    private fun bindAdapters(builtInRv : RecyclerView, customRv : RecyclerView) {

        builtInAdapter.bindToRecyclerView(builtInRv)
        customAdapter.bindToRecyclerView(customRv)

        // Clearing the other adapter first keeps at most one tapped icon selected across both
        // tabs.
        builtInAdapter.setOnItemClickListener { adapter, view, position ->
            customAdapter.clearSelection()
            builtInAdapter.selectItem(position)
            listener?.onIconSelected(adapter.data[position] as CategoryListDrawableModel)
        }

        customAdapter.setOnItemClickListener { adapter, view, position ->
            builtInAdapter.clearSelection()
            customAdapter.selectItem(position)
            listener?.onIconSelected(adapter.data[position] as CategoryListDrawableModel)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createRecyclerView(context: Context) : RecyclerView {
        val recyclerView = RecyclerView(context)
        recyclerView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The touch listener returns false, so the grid still scrolls and handles item clicks
        // after the keyboard is hidden.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        recyclerView.setOnTouchListener { v, event ->
            KeyboardUtils.hideKeyboard(hostActivity)
            false
        }
        return recyclerView
    }

    /**
     * 创建图片Mode
     */
    private fun createIconModel(url: String): CategoryListDrawableModel {
        val isSelected = url.startsWith(selectedIconPath)
        val model = CategoryListDrawableModel(isSelected, url)

        if (isSelected) {
            listener?.onIconSelected(model)
        }

        return model
    }

    /**
     * 从assets/sd卡中读取自定义图标列表
     */
    private fun loadIcons(context: Context, isCustom: Boolean): List<CategoryListDrawableModel> {
        val result = ArrayList<CategoryListDrawableModel>()

        if (isCustom) {
            // 获取自定义图标
            if (ContextCompat.checkSelfPermission(
                    mContext,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(
                    mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_DENIED
            ) {
                // 自定义图标存放路径
                val rootPath = Environment.getExternalStorageDirectory().toString() + File.separator + App.getInstance().getString(
                    R.string.app_name) + File.separator + "customIcon"
                val rootFile = File(rootPath)
                if (!rootFile.exists()) {
                    rootFile.mkdirs()
                }
                // A folder that can't be created or listed gives no custom icons.
                val files = rootFile.listFiles() ?: arrayOf()
                val resultFiles = ArrayList<File>()
                for (item in files) {
                    val path = item.path
                    // A substring check, not a suffix check, ignoring case: "a.PNG" and
                    // "b.jpg.bak" both pass, while "c.gif" does not.
                    if (path.contains(".png", true)) {
                        resultFiles.add(item)
                    } else if (path.contains(".jpg", true)) {
                        resultFiles.add(item)
                    }
                }
                for (file in resultFiles) {
                    result.add(createIconModel(file.absolutePath))
                }
            } else {
                // 未开启SD卡访问权限，给出提示
                showPermissionDenied()
            }
        } else {
            // 获取内置图标
            try {
                // An empty path lists the top level of assets. The names come back bare, so the
                // asset URL prefix is added when models are built.
                val icons = context.assets.list("")
                if (icons != null) {
                    val resultIcons = ArrayList<String>()
                    for (item in icons) {
                        if (item.contains(".png", true)) {
                            resultIcons.add(item)
                        } else if (item.contains(".jpg", true)) {
                            resultIcons.add(item)
                        }
                    }
                    for (name in resultIcons) {
                        result.add(createIconModel("file:///android_asset/$name"))
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Logger.error("获取内置图标失败", e)
            }
        }

        return result
    }

    private fun loadIconsAsync(showCancel: Boolean) {
        // The emitted true is passed on as isCustom, so this path only ever reads the custom
        // folder.
        Observable.just(true)
            .map { loadIcons(mContext, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(
                AutoDispose
                    .autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))
            )
            .subscribe(object : LoadingObserver<List<CategoryListDrawableModel>>(mContext, showCancel) {
                // Every list counts as valid, an empty one included, so onSuccess always runs.
                override fun isValid(t: List<CategoryListDrawableModel>): Boolean {
                    return true
                }

                override fun onSuccess(data: List<CategoryListDrawableModel>) {
                    // Replaces rather than appends, so repeated loads from onResume or a
                    // permission grant do not duplicate icons.
                    customAdapter.setNewData(data)
                }
            })
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun setupCustomTab() {
        // Built-in icons are read on the calling main thread before the custom tab is set up, so
        // any preselected built-in icon is reported first.
        builtInAdapter.setNewData(loadIcons(mContext, false))

        // This branch runs when isStoragePermissionDenied() reports a denied permission, so the custom
        // tab shows a request button instead of loading.
        if (isStoragePermissionDenied()) {
            // 没有SD卡读取权限
            val view = layoutInflater.inflate(
                R.layout.no_permission_custom_icon,
                requireView().findViewById<CustomViewPager>(R.id.viewPager), false
            )
            val btnRequest = view.findViewById<View>(R.id.btn_request_permission)
            if (btnRequest != null) {
                btnRequest.setOnClickListener { // 请求获取SD卡读取权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        val permissions = arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        // The request code 1956 must match the check in
                        // onRequestPermissionsResult.
                        requestPermissions(permissions, 1956)
                    }
                }
            }
            customAdapter.setEmptyView(view)
        } else {
            // 有SD卡读取权限
            customAdapter.setEmptyView(
                R.layout.empty_custom_icon,
                mRootView as ViewGroup
            )

            // 读取自定义图标
            loadIconsAsync(false)
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun isStoragePermissionDenied(): Boolean {
        // From Jelly Bean on, denial of either READ or WRITE storage counts as denied. On older
        // versions only WRITE is checked.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ContextCompat.checkSelfPermission(
                mContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(
                mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_DENIED
        } else {
            ContextCompat.checkSelfPermission(
                mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_DENIED
        }
    }

    fun setOnIconSelectedListener(listener: OnIconSelectedListener) {
        this.listener = listener
    }

    fun setSelectedIconPath(selectedIconPath: String?) {
        // A null path leaves the current one, and so the default, in place.
        if (selectedIconPath != null)
            this.selectedIconPath = selectedIconPath
    }

    /**
     * 获取SD卡权限失败
     */
    private fun showPermissionDenied() {
        ToastUtil.showToastRes(R.string.read_custom_fail_no_permission)
    }

    override fun onResume() {
        super.onResume()
        // Reloads when the fragment is visible, storage permission is held and the custom list is
        // still empty, for example after the user grants access outside the app. The initial load
        // from initView may still be running at the first resume, so both can run; setNewData
        // replaces rather than duplicates.
        if (isAdded && isVisible && !isStoragePermissionDenied() && customAdapter.data.isEmpty()) {
            loadIconsAsync(false)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1956) {
            // One denied entry is enough to stop with a toast. An empty grantResults array passes
            // the loop and goes on to load.
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    showPermissionDenied()
                    return
                }
            }

            // Swaps the permission-request view for the ordinary empty layout before loading.
            customAdapter.setEmptyView(R.layout.empty_custom_icon, mRootView as ViewGroup)

            // 读取自定义图标
            loadIconsAsync(true)
        }
    }

    interface OnIconSelectedListener {
        fun onIconSelected(model: CategoryListDrawableModel)
    }

    companion object {
        /**
         * Kept in the companion object, so every fragment instance starts from the same path, and
         * getDefaultIconPath exposes it to other code.
         */
        private var defaultIconPath = "file:///android_asset/0.png"

        fun getDefaultIconPath() = defaultIconPath
    }
}
