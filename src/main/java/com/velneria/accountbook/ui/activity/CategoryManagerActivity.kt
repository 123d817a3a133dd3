/*
 * Manages categories on two ViewPager pages: a five-column grid of activated categories that can
 * be dragged to reorder, and a grid of category options that are not activated. Each grid's
 * adapter is filled by its own repository observer, and a tap either opens the category's detail
 * screen or, in select mode, toggles that item's selection. The toolbar's first menu item works in
 * two presses: the first enters select mode, and the second deletes or deactivates the selection
 * on the first tab, or activates it on the second. Changes are written through
 * AccountBookRepository and announced with a CategoriesChangedEvent. selectMode is shared state
 * that tab switches, onStop and each finished action reset, each time restoring the add button and
 * the menu title. A one-time guide tip over the first activated item is shown while AppPrefs
 * reports the tour as pending.
 */
package com.velneria.accountbook.ui.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.google.android.material.tabs.TabLayout
import com.lihb.customviewpager.adapter.ViewPagerAdapter
import com.velneria.accountbook.adapter.CategorySelectAdapter
import com.velneria.accountbook.base.BaseActivity
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.CategoriesChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.model.DatabaseEntity.Category
import com.velneria.accountbook.ui.activity.add.AddCategoryActivity
import com.velneria.accountbook.ui.activity.detail.CategoryDetailActivity
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.ThemeManager
import com.velneria.meirisheng.R
import guide.highlight.Highlighter
import kotlinx.android.synthetic.main.activity_category_manager.*

class CategoryManagerActivity : BaseActivity() {

    // Backs the first page of activated categories. It is the only adapter with drag support, and
    // its order is saved after each drag.
    private val activateAdapter = CategorySelectAdapter()
    // Backs the second page, which lists category options that are not activated.
    private val unActivateAdapter = CategorySelectAdapter()
    // Both lists are assigned in createRecyclerView during initData, so scrollToTop must not run
    // before initData.
    private lateinit var rvActivate: RecyclerView
    private lateinit var rvUnActivate: RecyclerView
    // True between the first and second press of the menu item. While it is set, item taps toggle
    // selection instead of opening details.
    private var selectMode = false
    // Non-null only while the guide tip is on screen. showHighlight checks it so that only one tip
    // is shown at a time.
    private var highlighter: Highlighter? = null
    // Created only for the activated list in createRecyclerView. onOptionsItemSelected uses it, so
    // that page must be built first.
    private lateinit var mItemTouchHelper: ItemTouchHelper
    private lateinit var mItemDragAndSwipeCallback: ItemDragAndSwipeCallback
    override fun getLayoutId(): Int {
        return R.layout.activity_category_manager
    }

    override fun getMenuId(): Int {
        return R.menu.activity_category_manager
    }

    // The activated page is built first and the inactive page second, matching the page indexes 0
    // and 1 that scrollToTop, updateMenuTitle and updateAddButton rely on.
    override fun initData() {
        super.initData()
        setupToolbarTitle(R.string.category_manager_title)
        btn_add_category.setOnClickListener(this)
        vp.adapter = ViewPagerAdapter(
            mContext,
            arrayListOf(
                createRecyclerView(true),
                createRecyclerView(false)
            ),
            listOf(
                getString(R.string.enable),
                getString(R.string.unable)
            )
        )

        tabLayout.setupWithViewPager(vp)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Switching tabs ends select mode and refreshes the add button and menu title for the
            // newly selected page.
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectMode = false
                updateAddButton()
            }

        })

    }

    override fun scrollToTop() {
        super.scrollToTop()
        // Page 0 is the activated list; any other page is the inactive list.
        val rv = if (vp.currentItem == 0) {
            this.rvActivate
        } else {
            this.rvUnActivate
        }
        rv.smoothScrollToPosition(0)
    }

    // Synchronized with releaseHighlighter on the activity instance, so creating the tip and
    // clearing it don't interleave.
    @Synchronized
    private fun showHighlight() {
        // Takes the ViewPager's first child as a RecyclerView and that list's first item view as
        // the tip's anchor. If no item view is laid out yet, nothing is shown and highlighter
        // stays null.
        val recyclerView = vp?.getChildAt(0) as RecyclerView?
        val holder = recyclerView?.getChildAt(0)
        if (highlighter == null && holder != null) {
            // Showing the tip turns select mode off, so the tour starts from the normal state.
            selectMode = false
            updateAddButton()
            val targetShapeColor = ContextCompat.getColor(mContext, R.color.text_secondary)
            val accentColor = ThemeManager.resolveColorAttr(mContext, R.attr.colorAccent) //颜色16进制
            val tipTextColor = ContextCompat.getColor(mContext, R.color.text_primary_dark) //引导层文本颜色
            val newHighlighter = Highlighter.create(this) {
                tip {
                    text { getString(R.string.highlight_category_manager_tip) }
                    textColor { tipTextColor }
                    backgroundColor { accentColor }
                    offset { 0 }
                    gravity { Gravity.BOTTOM }
                    animation {
                        // The tip slides up from 200 pixels below its place with a bounce over 600
                        // ms, then stays at its end position.
                        TranslateAnimation(0f, 0f, 200f, 0f).apply {
                            duration = 600
                            fillAfter = true
                            interpolator = BounceInterpolator()
                        }
                    }
                    // the target is configured on the highlighter itself, not on the tip
                    target {
                        shape { 0 }
                        padding { 0 }
                        shapeColor { targetShapeColor }
                        // Tapping the highlighted target dismisses the tip and marks the tour as
                        // done.
                        clickListener {
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    releaseHighlighter()
                                }

                            }
                        }
                    }
                }
            }
            newHighlighter.show(holder)
            highlighter = newHighlighter
        }
    }

    // Builds one page: a five-column grid bound to the matching adapter and fed by its own
    // observer. Only the activated page also gets drag-to-reorder and the guide tip.
    private fun createRecyclerView(activate: Boolean): RecyclerView {
        val rv = RecyclerView(mContext)
        rv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        rv.layoutManager = GridLayoutManager(mContext, 5)
        val adapter = if (activate) {
            activateAdapter
        } else {
            unActivateAdapter
        }
        // Shared by both pages. The adapter passed into the callback decides which list the
        // position refers to.
        val onItemClick = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>?,
                view: View?,
                position: Int
            ) {
                // Any tap ends the guide tour first.
                releaseHighlighter()
                val listAdapter = adapter as CategorySelectAdapter
                val category = listAdapter.data[position] as Category
                if (!selectMode) {
                    CategoryDetailActivity.start(
                        mContext,
                        category.categoryId
                    )
                } else {
                    listAdapter.toggleSelect(position)
                }
            }

        }
        if (activate) {
            adapter.setSelectionMode(1)
            // Dragging goes through an ItemTouchHelper, with the library callback wrapping the
            // adapter.
            mItemDragAndSwipeCallback = ItemDragAndSwipeCallback(adapter)
            mItemTouchHelper = ItemTouchHelper(mItemDragAndSwipeCallback)
            mItemTouchHelper.attachToRecyclerView(rv)
            val itemDragListener = object : OnItemDragListener {
                override fun onItemDragMoving(
                    source: RecyclerView.ViewHolder,
                    from: Int,
                    target: RecyclerView.ViewHolder,
                    to: Int
                ) {
                }

                override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT)
                    // Renumbers serialNumber from 1 in the adapter's new order. For example, after
                    // the third of three items is dragged to the top, it gets 1 and the former
                    // first and second get 2 and 3. The whole list is then saved and a TYPE_SORT
                    // event is posted.
                    val categories = activateAdapter.data
                    var index = 0
                    categories.forEach {
                        val category = it as Category
                        category.serialNumber = ++index
                    }
                    AccountBookRepository.getInstance().updateCategoryList(categories)
                    EventBus.post(CategoriesChangedEvent(CategoriesChangedEvent.TYPE_SORT))
                }

                // Starting a drag also ends the guide tour. It tints the dragged item until
                // onItemDragEnd sets it back to transparent.
                override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                    releaseHighlighter()
                    viewHolder.itemView.setBackgroundResource(R.color.transparent_background)
                }
            }
            adapter.enableDragItem(mItemTouchHelper)
            adapter.setOnItemDragListener(itemDragListener)
            adapter.setOnItemClickListener(onItemClick)
            adapter.bindToRecyclerView(rv)
            adapter.setEmptyView(R.layout.empty_activate_categories_list, rv)
            this.rvActivate = rv
            // Each emission replaces the grid's data. While the tour is pending, the tip is
            // attempted 150 ms later, giving the new items time to lay out so that showHighlight
            // can find a first item view.
            AccountBookRepository.getInstance().observeCategories().observe(this, Observer {
                activateAdapter.setNewData(it)
                if (AppPrefs.isTourCategoryManager()){
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            showHighlight()
                        }
                    }, 150 )
                }
            })
        } else {
            adapter.setSelectionMode(1)
            adapter.setOnItemClickListener(onItemClick)
            adapter.bindToRecyclerView(rv)
            adapter.setEmptyView(R.layout.empty_no_activate_categories_list, rv)
            this.rvUnActivate = rv
            // The inactive page is filled from the category-options observer and has no drag or
            // tour.
            AccountBookRepository.getInstance().observeCategoryOptions().observe(this, Observer { it ->
                unActivateAdapter.setNewData(it)
            })
        }
        return rv
    }

    // Only the add button is handled here, after the base class has seen the click.
    override fun onClick(view: View) {
        super.onClick(view)
        if (view.id == R.id.btn_add_category) {
            AddCategoryActivity.start(mContext)
        }
    }

    // Works even when no tip is showing. In every case it clears the tour flag, so later emissions
    // of the category observer won't show the tip again.
    @Synchronized
    private fun releaseHighlighter() {
        highlighter?.dismiss()
        highlighter = null
        AppPrefs.setTourCategoryManager(false)
    }

    // The first press enters select mode and relabels the menu item as done. The second press
    // applies the current tab's action: delete on the activated page, activate on the other.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (selectMode) {
            activateAdapter.enableDragItem(mItemTouchHelper)
            if (tabLayout.selectedTabPosition == 0) {
                deleteSelectedCategories()
            } else {
                activateSelectedCategories()
            }

        } else {
            // Both adapters are redrawn so that their item views reflect select mode.
            activateAdapter.setSelectionMode(1)
            activateAdapter.notifyDataSetChanged()
            unActivateAdapter.setSelectionMode(1)
            unActivateAdapter.notifyDataSetChanged()
            selectMode = true
            // The add button stays hidden while selecting; updateAddButton brings it back when
            // select mode ends.
            btn_add_category.visibility = View.GONE
            updateMenuTitle()
        }

        return super.onOptionsItemSelected(item)
    }

    // Leaving the screen drops select mode, so on return the screen shows its normal state.
    override fun onStop() {
        super.onStop()
        selectMode = false
        updateAddButton()
    }

    private fun activateSelectedCategories() {
        // Marks each selected option as activated and writes them as one batch. With nothing
        // selected, it only leaves select mode; in either case an event is posted.
        val categories = unActivateAdapter.selectedCategories
        if (categories.size > 0) {
            categories.forEach {
                it.setIsActivate(true)
            }
            AccountBookRepository.getInstance().insertCategories(categories)
        }
        selectMode = false
        updateAddButton()
        EventBus.post(CategoriesChangedEvent())
    }

    private fun deleteSelectedCategories() {
        val categories = activateAdapter.selectedCategories
        // An empty selection skips the dialog and just leaves select mode, still posting an event.
        if (categories.size <= 0) {
            selectMode = false
            updateAddButton()
            EventBus.post(CategoriesChangedEvent())
            return
        }
        // Cancel closes the dialog without changes and keeps select mode on. OK acts on the list
        // captured above.
        val dialog = AlertDialog.Builder(mContext)
        dialog.setTitle(R.string.delete)
        dialog.setMessage(R.string.delete_category_tip)
        dialog.setNegativeButton(android.R.string.cancel, null)
        dialog.setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (categories.size > 0) {
                    categories.forEach {
                        // categories that still have records are only deactivated, the others deleted
                        if (AccountBookRepository.getInstance().countRecordsOfCategory(it.categoryId) > 0) {
                            it.setIsActivate(false)
                            AccountBookRepository.getInstance().addCategory(it)
                        } else {
                            AccountBookRepository.getInstance().deleteCategory(it)
                        }
                    }
                }
                // Select mode ends and the event is posted only after every selected category has
                // been handled.
                selectMode = false
                updateAddButton()
                EventBus.post(CategoriesChangedEvent())
            }

        })
        dialog.show()
    }

    private fun updateMenuTitle() {

        // The toolbar menu may not be inflated yet, so the title is only set when it has visible
        // items. The first item is the select/done action.
        if (toolbar?.menu != null && toolbar?.menu!!.hasVisibleItems()) {
            val firstItem = toolbar?.menu?.getItem(0)
            if (tabLayout != null && tabLayout.selectedTabPosition == 0) {
                if (selectMode) {
                    firstItem?.setTitle(R.string.done)
                } else {
                    firstItem?.setTitle(R.string.select_delete)
                }
            } else if (tabLayout != null && tabLayout.selectedTabPosition == 1) {
                if (selectMode) {
                    firstItem?.setTitle(R.string.done)
                } else {
                    firstItem?.setTitle(R.string.select_enable)
                }
            }
        }

    }

    // Also refreshes the menu title. The add button is shown only on the activated page.
    private fun updateAddButton() {
        updateMenuTitle()
        if (tabLayout.selectedTabPosition == 0) {
            btn_add_category.visibility = View.VISIBLE
        } else if (tabLayout.selectedTabPosition == 1) {
            btn_add_category.visibility = View.GONE
        }
    }

    companion object LAUNCHER {

        /**
         * Starts this screen with a plain intent that carries no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, CategoryManagerActivity::class.java)
            context.startActivity(intent)
        }
    }
}
