/*
 * Builds the rows of a discover screen from a list of categories. Row 0 always holds a banner
 * pager. Later rows are matched by category name to a daily free pick card, a popular row, a list
 * feature row, a mini nag or a plain category row, and a mini nag can also take one extra row
 * after the categories. getItemViewType picks the row type, onCreateViewHolder inflates the layout
 * and wires click handlers once per holder, and onBindViewHolder fills the row from
 * categoryDataList at the same index. categoryDataList, the hasMiniNag flag and the snapshot in
 * actualCategoryDataList are shared state: updateTotalDataSet sets all three, and the add and
 * remove helpers change them and then notify RecyclerView. Clicks and purchase actions leave
 * through InternalItemsClickListener, while MiniNagViewHolder reads prices and subscription state
 * from IRBillingManager to fill its plan views.
 */
package co.oblatia.android.adapter

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRFreeDailyCoverLayout
import co.oblatia.android.viewholder.CategoryViewHolder
import co.oblatia.android.viewholder.PlayListCategoryViewHolder

import com.android.billingclient.api.ProductDetails
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

import kotlin.math.roundToInt

/**
 * Takes the initial categories and the view-all listener that category and list holders receive.
 * It also takes three child adapters, and each one is shared by every banner, list feature or
 * popular row rather than made per row. The last two arguments are the listeners for book taps and
 * for the daily pick and nag actions.
 */
class DiscoverRecyclerAdapter(
    private var categoryDataList: List<CategoryItem> = emptyList(),
     var viewAllClickListener: CategoryViewHolder.ViewAllClickListener,
    private val bannerAdapter: BannerRecyclerAdapter,
    private val playListAdapter: PlayListsDiscoverAdapter,
    private val popularCategoryItemsAdapter: PopularCategoryItemsRecyclerAdapter,
    private val onBookClickListener: OnBookClickListener,
    private val internalItemsClickClickListener: InternalItemsClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row types returned by getItemViewType. onCreateViewHolder has no branch of its own for
     * VIEW_TYPE_POPULAR or VIEW_TYPE_OTHER, so both fall into its else case and get a
     * CategoryViewHolder over category_layout, which onBindViewHolder then casts to.
     */
    companion object {
        const val VIEW_TYPE_BANNER = 0
        const val VIEW_TYPE_POPULAR = 1
        const val VIEW_TYPE_OTHER = 2
        const val VIEW_TYPE_MINI_NAG = 3
        const val VIEW_TYPE_FREE_DAILY_PICK = 4
        const val VIEW_TYPE_LIST_FEATURE = 5
    }

    /**
     * Set each time a banner holder is created, so it points at the pager of the most recently
     * created banner row; getBannerViewPager instead looks the pager up through the attached
     * RecyclerView.
     */
    var bannerViewPager: ViewPager2? = null
    /**
     * Holds the RecyclerView while this adapter is attached to one and is null otherwise;
     * getBannerViewPager depends on it to find laid-out holders.
     */
    var currentRecyclerView: RecyclerView? = null
    /**
     * Last list given to updateBannerDataSet; the pager content itself comes from bannerAdapter.
     */
    private var booksList = listOf<BooksItem>()

    /**
     * When true, adds one row after the categories, but only if there is at least one category,
     * and lets a category named mini_nags match as a nag row. Setting it directly skips the notify
     * calls that addMiniNag and removeMiniNag make.
     */
    var hasMiniNag = false
    /**
     * Separate copy of the whole list as last given to updateTotalDataSet. addListCategory takes
     * the list feature row back from here, so removing that row with removeListCategory does not
     * lose it.
     */
    private var actualCategoryDataList = mutableListOf<CategoryItem>()

    /**
     * Checks run in this order and the first match wins: position 0, then the category name at
     * this index against the daily pick, popular, mini_nags and list feature names, ignoring case,
     * and then the extra last slot. Example with five categories and hasMiniNag true: itemCount is
     * 6, and positions 1 to 4 go by name. Position 5 lies past the list, so only the last-slot
     * check can match, and that row becomes the mini nag.
     */
    override fun getItemViewType(position: Int): Int {
        // Position 0 is the banner whatever the first category is called, so the category at index
        // 0 is never drawn as a category row.
        return if (position == 0) VIEW_TYPE_BANNER
        else if (position < categoryDataList.size && categoryDataList[position].name.equals(
                AppConstants.CATEGORY_DAILY_PICK,
                true
            )
        ) {
            VIEW_TYPE_FREE_DAILY_PICK
        } else if (position < categoryDataList.size && categoryDataList[position].name.equals(
                AppConstants.CATEGORY_POPULAR,
                true
            )
        ) {
            VIEW_TYPE_POPULAR
        } else if (hasMiniNag && position < categoryDataList.size && categoryDataList[position].name.equals(
                "mini_nags",
                true
            )
        ) {
            VIEW_TYPE_MINI_NAG
        } else if (position < categoryDataList.size && categoryDataList[position].name.equals(
                AppConstants.CATEGORY_LIST_FEATURE,
                true
            )
        ) {
            VIEW_TYPE_LIST_FEATURE
        } else if (hasMiniNag && position == itemCount - 1) {
            // the mini nag takes the extra slot after the categories
            VIEW_TYPE_MINI_NAG
        } else {
            // Any category whose name matches none of the checks above is drawn as a plain
            // category row, and that includes mini_nags while hasMiniNag is false.
            VIEW_TYPE_OTHER
        }
    }

    /**
     * The reference is cleared again in onDetachedFromRecyclerView, so lookups through it only
     * happen while attached.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        currentRecyclerView = null
    }

    /**
     * Only bannerAdapter is updated and no row here is notified, because onBindViewHolder binds
     * nothing for the banner row and the pager reads its pages from bannerAdapter.
     */
    fun updateBannerDataSet(books: List<BooksItem>) {
        this.booksList = books
        bannerAdapter.updateData(books)
    }

    /**
     * Returns the pager inside the holder laid out at the given position. It returns null when no
     * RecyclerView is attached, when no holder is laid out there, or when that holder is not a
     * BannerViewHolder. Only position 0 can yield a pager, since that is the only banner row.
     */
    fun getBannerViewPager(position: Int): ViewPager2? {
        return if (itemCount < 1) null else (currentRecyclerView?.findViewHolderForLayoutPosition(
            position
        ) as? BannerViewHolder)?.itemView?.findViewById<ViewPager2>(
            R.id.bannerViewPager
        )
    }

    /**
     * Implemented by whoever creates the adapter. The daily pick card and MiniNagViewHolder send
     * their taps through it, so this adapter starts no purchase, share or navigation itself.
     */
    interface InternalItemsClickListener {
        fun onSubscribeClicked()
        fun performClickOnFreeBook(book: BooksItem)

        fun performRestorePurchase()
        /**
         * Receives the product id held in MiniNagViewHolder.selectedPlan when the variant 0 nag
         * button is tapped.
         */
        fun onSubscriptionSelected(skuDetails: String)
        fun shareFreeBook(book: BooksItem)
    }

    /**
     * Inflates with the parent but without attaching, so each root gets RecyclerView layout
     * params; the mini nag branch relies on that for its cast. Click handlers are set here once
     * per holder rather than on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_BANNER -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.discover_banner_layout, parent, false)
                // The same pager gets bannerAdapter and is handed to the dots indicator, so the
                // dots follow its pages.
                bannerViewPager = view.findViewById(R.id.bannerViewPager)
                view.findViewById<ViewPager2>(R.id.bannerViewPager).apply {
                    adapter = bannerAdapter
                }
                view.findViewById<WormDotsIndicator>(R.id.bannerDotsIndicator).apply {
                    setViewPager2(view.findViewById(R.id.bannerViewPager))
                }
                BannerViewHolder(view)
            }
            // The holder is given an empty product list; bindNagData reads the products from
            // IRBillingManager at bind time. Width and height are forced to match the parent width
            // and wrap the content, whatever the layout file sets.
            VIEW_TYPE_MINI_NAG -> {
                val miniNagLayout =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.discover_mini_nag_layout, parent, false) as ViewGroup
                MiniNagViewHolder(miniNagLayout, arrayListOf(), internalItemsClickClickListener)
                    .apply {
                        itemView.layoutParams = (itemView.layoutParams as RecyclerView.LayoutParams).apply {
                            height = ViewGroup.LayoutParams.WRAP_CONTENT
                            width = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                    }

            }

            // Both click handlers below resolve the book through freeBookAt, so they act on the
            // first book of the category at this holder's current position.
            VIEW_TYPE_FREE_DAILY_PICK -> {
                val freeDailyBookLayout =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.discover_daily_pick_layout, parent, false)

                val freeDailyPickViewHolder = FreeDailyPickViewHolder(freeDailyBookLayout)
                freeDailyBookLayout.setSingleOnClickListener {
                    // The position is read at click time, not bind time, so the click follows the
                    // row if it moves. Nothing happens when the category there has no book.
                    freeBookAt(freeDailyPickViewHolder.adapterPosition)?.let { book ->
                        internalItemsClickClickListener.performClickOnFreeBook(book)
                    }
                }
                // Vibrates before sharing; when no book is found the vibration still happens but
                // nothing is shared.
                freeDailyBookLayout.findViewById<AppCompatButton>(R.id.shareFreeBook)
                    .setSingleOnClickListener {
                        HapticFeedbackUtil.vibrate(it.context, 114L)
                        freeBookAt(freeDailyPickViewHolder.adapterPosition)?.let { book ->
                            internalItemsClickClickListener.shareFreeBook(book)
                        }
                    }
                freeDailyPickViewHolder

            }
            // Uses the same view-all listener as plain category rows; the shared playListAdapter
            // is attached at bind time.
            VIEW_TYPE_LIST_FEATURE -> {
                val listFeatureLayout =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.discover_create_list_layout, parent, false)

                PlayListCategoryViewHolder(listFeatureLayout, viewAllClickListener)

            }

            else -> {
                val categoryLayout =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.category_layout, parent, false) as ViewGroup
                CategoryViewHolder(categoryLayout, viewAllClickListener)
            }
        }

    }

    /**
     * Returns the first book of the category at this index. It returns null when the index is
     * outside the list, when the category has no book list, or when that list is empty.
     * adapterPosition is -1 for a holder that has been removed, and getOrNull turns that into null
     * too.
     */
    private fun freeBookAt(position: Int): BooksItem? =
        categoryDataList.getOrNull(position)?.books?.firstOrNull()

    /**
     * At least one row always exists for the banner, even with no categories, and in that case the
     * mini nag slot is not counted. Otherwise there is one row per category plus one for the mini
     * nag: 5 categories give 5 rows, or 6 with hasMiniNag.
     */
    override fun getItemCount(): Int {
        return if (categoryDataList.isEmpty()) 1 else categoryDataList.size + if (hasMiniNag) 1 else 0
    }

    /**
     * Binds from categoryDataList at the index equal to the adapter position. The banner row has
     * no branch because bannerAdapter fills its pager.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {

            VIEW_TYPE_MINI_NAG -> {

                // Variant 0 shows the plan picker, and variants 1 and 2 both show the variant 1
                // layout. Any other value binds nothing, leaving the holder as inflated or as it
                // was last bound.
                when (ExperimentUtils.getExperimentVariantForNagViews()) {
                    0 -> {
                        (holder as MiniNagViewHolder).bindNagData()
                    }
                    1 -> {
                        (holder as MiniNagViewHolder).bindNagDataVariant1()
                    }
                    2 -> {
                        (holder as MiniNagViewHolder).bindNagDataVariant1()
                    }
                }
            }

            VIEW_TYPE_OTHER -> {
                val otherViewHolder = (holder as CategoryViewHolder)
                if (categoryDataList.isNotEmpty() && categoryDataList.size > position) {
                    // A new CategoryItemsRecyclerAdapter is built on every bind, so a recycled
                    // holder gets this category's books, position and name. A null book list is
                    // shown as empty.
                    val internalRecyclerAdapter = CategoryItemsRecyclerAdapter(
                        categoryDataList[position].books ?: emptyList(),
                        R.layout.category_item,
                        onBookClickListener,
                        position,
                        categoryDataList[position].name
                    )

                    otherViewHolder.bindData(
                        internalRecyclerAdapter,
                        categoryDataList[position]
                    )
                }
            }

            VIEW_TYPE_POPULAR -> {
                val categoryViewHolder = (holder as CategoryViewHolder)
                if (categoryDataList.isNotEmpty() && categoryDataList.size > position) {
                    // Every popular row gets the same popularCategoryItemsAdapter; only the
                    // category passed with it differs.
                    categoryViewHolder.bindCategoryData(
                        popularCategoryItemsAdapter,
                        categoryDataList[position]
                    )
                }
            }

            VIEW_TYPE_LIST_FEATURE -> {
                val playListCategoryViewHolder = ((holder as PlayListCategoryViewHolder))
                if (categoryDataList.isNotEmpty() && categoryDataList.size > position) {
                    // Every list feature row shares playListAdapter in the same way; only the
                    // category differs.
                    playListCategoryViewHolder.bindCategoryData(
                        playListAdapter,
                        categoryDataList[position]
                    )
                }
            }

            // Nothing is set when the category has no books, so the card keeps whatever it already
            // shows. Views are looked up on each bind rather than cached in the holder.
            VIEW_TYPE_FREE_DAILY_PICK -> {
                val freeDailyPickViewHolder = ((holder as FreeDailyPickViewHolder))
                if (categoryDataList.isNotEmpty() && categoryDataList.size > position) {
                    val books = categoryDataList[position].books ?: arrayListOf()
                    if (books.isNotEmpty()) {

                        // The title follows the subscription state at bind time;
                        // updateFreeDailyBookTitle forces a rebind so this is read again.
                        val isSubscribedUser = IRBillingManager.getInstance(holder.itemView.context).isSubscribedUser()
                        holder.itemView.findViewById<AppCompatTextView>(R.id.freeDailyTitle)
                            .text = if (isSubscribedUser)  holder.itemView.context.resources
                            .getString(R.string.daily_pick_for_subscribed_user_title)
                        else
                        holder.itemView.context.resources
                            .getString(R.string.free_daily_book_title)
                        // Both branches set the card background and both text colors, so a holder
                        // recycled after a theme change does not keep the other theme's colors.
                        if (ThemeHelper.isDarkMode(holder.itemView.context)) {
                            holder.itemView.findViewById<CardView>(R.id.freecarddaily)
                                .setCardBackgroundColor( ContextCompat.getColor(
                                    holder.itemView.context,
                                    R.color.darkfree_card_daily_bg
                                ))
                            holder.itemView.findViewById<AppCompatTextView>(R.id.freeDailyTitle)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        holder.itemView.context,
                                        R.color.colorWhite
                                    )
                                )
                            holder.itemView.findViewById<AppCompatTextView>(R.id.readOrListenActionView)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        holder.itemView.context,
                                        R.color.dark_free_sub_title
                                    )
                                )
                        } else {
                            holder.itemView.findViewById<CardView>(R.id.freecarddaily)
                                .setCardBackgroundColor( ContextCompat.getColor(
                                    holder.itemView.context,
                                    R.color.colorWhite
                                ))
                            holder.itemView.findViewById<AppCompatTextView>(R.id.freeDailyTitle)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        holder.itemView.context,
                                        R.color.bg_color_black
                                    )
                                )
                            holder.itemView.findViewById<AppCompatTextView>(R.id.readOrListenActionView)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        holder.itemView.context,
                                        R.color.bg_color_black
                                    )
                                )
                        }
                        // A null cover URL is passed as an empty string. The corner radius comes
                        // from a dimension resource and is rounded to whole pixels.
                        holder.itemView.findViewById<IRAppImageView>(R.id.bookCoverImage)
                            .loadImageWithRoundedCorners(
                                books[0].coverUrl ?: "",
                                R.drawable.rounded_rectangle_with_border,
                                holder.itemView.resources.getDimension(
                                    R.dimen.free_daily_book_corner_radius
                                ).roundToInt()
                            )
                        // The cover width is the screen width divided by 3.5 and rounded: a screen
                        // width of 1080 gives 308.57, which is stored as 309.
                        val freeCoverEstimatedWidth = (AppUtils.getScreenWidth() / 3.5).roundToInt()
                        holder.itemView.findViewById<IRFreeDailyCoverLayout>(R.id.freeBookCoverLayout)
                            .setViewWidth(freeCoverEstimatedWidth)
                    }
                }
            }


        }
    }

    /**
     * Either replaces the list or appends result to it, then refreshes the snapshot and the mini
     * nag flag and redraws every row. When an appended result repeats a category, that category is
     * added a second time, since nothing checks for duplicates.
     */
    fun updateTotalDataSet(
        replace: Boolean,
        result: List<CategoryItem>,
        hasMiniNag: Boolean
    ) {

        if (replace) {
            categoryDataList = result
        } else {
            // categoryDataList is a read-only List held in a var, so appending builds a new list
            // and reassigns it.
            categoryDataList += result
        }
        // The snapshot is a separate mutable copy, so later removals from categoryDataList do not
        // change it.
        actualCategoryDataList = categoryDataList.toMutableList()

        this.hasMiniNag = hasMiniNag
        // A full refresh is used because the list, the row count and the last slot may all change
        // at once.
        notifyDataSetChanged()

    }

    fun addMiniNag() {
        // The guard makes repeated calls do nothing, so the extra slot is counted at most once.
        // With no categories the slot isn't counted, so no row is inserted.
        if (!hasMiniNag) {
            hasMiniNag = true
            // Example: with 5 categories, itemCount becomes 6 once the flag is set, so the row is
            // inserted at index 5, right after the categories.
            if (categoryDataList.isNotEmpty()) notifyItemInserted(itemCount - 1)
        }
    }

    fun removeMiniNag() {
        if (hasMiniNag) {
            hasMiniNag = false
            // The flag is cleared first, so itemCount already excludes the slot. With 5 categories
            // it returns 5, which is the index the nag occupied.
            notifyItemRemoved(itemCount)
        }
    }

    /**
     * Puts the list feature row back only when none is present now. It takes every matching row
     * from the snapshot and re-sorts the whole list by order after each one. The sort can move
     * other categories too, including the one at index 0 under the banner. Every call ends in a
     * full refresh, even when nothing changed.
     */
    fun addListCategory() {
        var isListExist = false
        categoryDataList.forEach {
            if(it.name.equals(AppConstants.CATEGORY_LIST_FEATURE,true)){
                isListExist = true
            }
        }
        if(!isListExist){
            actualCategoryDataList.forEach {
                if (it.name.equals(AppConstants.CATEGORY_LIST_FEATURE, true)) {
                    categoryDataList = (categoryDataList + it).sortedBy { it.order }
                }
            }
        }


        notifyDataSetChanged()
    }


    /**
     * Iterates over a copy, so reassigning categoryDataList inside the loop does not disturb the
     * iteration. Only the first matching row is removed, and the snapshot keeps it for
     * addListCategory. When no row matches, nothing is notified.
     */
    fun removeListCategory() {
        categoryDataList.toMutableList().forEach {
            if (it.name.equals(AppConstants.CATEGORY_LIST_FEATURE, true)) {
                // Subtracting an element yields a new list without its first equal occurrence. The
                // return right after means later duplicates stay and only one refresh is sent.
                categoryDataList -= it
                notifyDataSetChanged()
                return
            }

        }
    }

    /**
     * Keeps the current hasMiniNag value and, like every updateTotalDataSet call, ends in a full
     * refresh.
     */
    fun removelistfromCategory() {
        // Drops an element only if it equals CategoryItem(name = "mini_nags", order = 5) under
        // CategoryItem's own equals. Because this goes through updateTotalDataSet with replace,
        // the snapshot is overwritten too, so a list feature row removed before this call can no
        // longer be restored by addListCategory.
        updateTotalDataSet(true, categoryDataList - CategoryItem(
            name = "mini_nags",
            order = 5
        ),hasMiniNag)
    }


    /**
     * Requests a rebind of each daily pick row, so onBindViewHolder reads the subscription state
     * again and picks the matching title. List indexes equal adapter positions here, since
     * categories take positions from 0 and the extra mini nag slot comes after them.
     */
    fun updateFreeDailyBookTitle() {

        if(categoryDataList.isNotEmpty()){
            categoryDataList.forEachIndexed { index, categoryItem ->
                if (categoryItem.name.equals(AppConstants.CATEGORY_DAILY_PICK, true)) {
                    notifyItemChanged(index)
                }
            }
        }

    }

    /**
     * Holds the banner layout only; onCreateViewHolder wires its pager and dots, and
     * onBindViewHolder binds nothing for it.
     */
    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Shows one of four nag layouts. Click handlers are wired once in init, and bindNagData or
     * bindNagDataVariant1 chooses which layout is visible and fills it. The plan fields below
     * carry state between bindNagData and the plan and button taps, and they stay on the holder
     * when it is recycled.
     */
    class MiniNagViewHolder(
        itemView: View,
        var appSkusList: List<ProductDetails>,
        internalItemsClickListener: InternalItemsClickListener
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * Billing periods as text for each plan. bindNagData fills them from the first pricing
         * phase, and they are read when a plan row is tapped.
         */
        var monthlySkuPeriod = ""
        var yearlySkuPeriod = ""
        /**
         * Product id sent with onSubscriptionSelected. It starts as the yearly id and changes only
         * when a plan row is tapped, not when the holder is bound again.
         */
        var selectedPlan = "oblatia_yearly_plan_v1"
        /**
         * Rewrites the auto-renewal text for a chosen plan. It sets the base string and then
         * appends the price and period, so repeated taps replace the price instead of stacking it.
         * For a price P and a period text T, the appended part is " P T" with a leading space.
         */
        private val subscriptionClickListener: SubscriptionClickListener =
            object : SubscriptionClickListener {
                override fun onSubscriptionClick(
                    skuId: String,
                    subscriptionPeriodAsString: String
                ) {
                    val strSpannable =
                        SpannableString(
                            " ${
                                IRBillingManager.getInstance(itemView.context)
                                    .getSkuPrice(skuId)
                            } $subscriptionPeriodAsString"
                        )
                    // The bold span covers the whole appended text, leading space included; the
                    // base string set before it stays regular.
                    strSpannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        strSpannable.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    itemView.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).text =
                        itemView.context.resources
                            .getString(R.string.subscription_auto_renewal_text_book_overview)
                    itemView.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText)
                        .append(strSpannable)

                }
            }

        /**
         * Each listener is set once per holder. The variant 1 button and the whole variant 2 and 3
         * layouts start the subscribe flow, and restore purchase has its own callback. Only the
         * variant 0 button sends the selected plan.
         */
        init {
            (itemView.findViewById<LinearLayout>(R.id.discoverNagVariant1)
                .findViewById(R.id.tryOblatiaBtn) as AppCompatButton).setSingleOnClickListener {
                HapticFeedbackUtil.vibrate(it.context, 115L)
                internalItemsClickListener.onSubscribeClicked()
            }

            itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant2)
                .setSingleOnClickListener{
                    internalItemsClickListener.onSubscribeClicked()
                }
            itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant3)
                .setSingleOnClickListener{
                    internalItemsClickListener.onSubscribeClicked()
                }
            itemView.findViewById<AppCompatTextView>(R.id.restorePurchase).setSingleOnClickListener {
                internalItemsClickListener.performRestorePurchase()
            }


            (itemView.findViewById<LinearLayout>(R.id.discoverNagVariant0)
                .findViewById(R.id.tryOblatiaBtn0) as AppCompatButton).setSingleOnClickListener {
                HapticFeedbackUtil.vibrate(it.context, 116L)
                internalItemsClickListener.onSubscriptionSelected(selectedPlan)
            }

            // Toggles the plan list, and only a GONE list counts as hidden. Showing the list logs
            // the analytics event and swaps the label. A VISIBLE or INVISIBLE list is set to GONE
            // with no event.
            itemView.findViewById<AppCompatTextView>(R.id.discoverNagShowAllPlansBtn).setOnClickListener {
                if (itemView.findViewById<LinearLayout>(R.id.nagPlansView).visibility == View.GONE) {
                    AnalyticsUtils.logShowAllPlansClickedEvent(itemView.context)
                    itemView.findViewById<LinearLayout>(R.id.nagPlansView).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.discoverNagShowAllPlansBtn).text =
                        itemView.context.resources
                            .getString(R.string.hide_all_plans_text)
                } else {
                    itemView.findViewById<LinearLayout>(R.id.nagPlansView).visibility  =
                        View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.discoverNagShowAllPlansBtn).text =
                        itemView.context.resources
                            .getString(R.string.show_all_plans_text)

                }
            }

            // Tapping a plan highlights its inner view, clears the other plan's background and
            // stores its product id. It then rewrites the renewal text with that plan's price and
            // the period that bindNagData stored.
            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                .findViewById<View>(R.id.monthPlan)
                .setOnClickListener {
                    itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                        .findViewById<View>(R.id.monthPlan).findViewById<LinearLayout>(R.id.planItemViewVariant0)
                        .setBackgroundResource(R.drawable.selected_subscription_bg)
                    itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                        .findViewById<View>(R.id.yearPlan).findViewById<LinearLayout>(R.id.planItemViewVariant0)
                        .setBackgroundResource(0)
                    selectedPlan = "oblatia_monthly_plan_v1"
                    subscriptionClickListener.onSubscriptionClick(
                        selectedPlan,
                        monthlySkuPeriod
                    )
                }

            // Mirror of the month plan handler with the yearly id; it restores the same highlight
            // that bindNagData sets by default.
            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                .findViewById<View>(R.id.yearPlan)
                .setOnClickListener {
                    itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                        .findViewById<View>(R.id.yearPlan).findViewById<LinearLayout>(R.id.planItemViewVariant0)
                        .setBackgroundResource(R.drawable.selected_subscription_bg)
                    itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                        .findViewById<View>(R.id.monthPlan).findViewById<LinearLayout>(R.id.planItemViewVariant0)
                        .setBackgroundResource(0)
                    selectedPlan = "oblatia_yearly_plan_v1"
                    subscriptionClickListener.onSubscriptionClick(
                        selectedPlan,
                        yearlySkuPeriod
                    )
                }
        }


        /**
         * Hides all four layouts first. It then shows variant 3 only when the offer flag is set
         * and the user has never subscribed, and variant 2 in every other case.
         */
        fun bindNagDataVariant1() {
            itemView.findViewById<LinearLayout>(R.id.discoverNagVariant0).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.discoverNagVariant1).visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant2).visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant3).visibility = View.GONE
            val isUserSubscribed = IRBillingManager.getInstance(itemView.context).hasSubscribedAtLeastOnce()
            // hasSubscribedAtLeastOnce, not the current subscription, decides both the offer
            // layout and the button text in variant 2.
            if(UserAccountPrefsHelper.getInstance(itemView.context).isShowOfferMiniNag()&&!isUserSubscribed){
                itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant3).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant2).visibility = View.GONE



            }else{
                itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant2).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant3).visibility = View.GONE

                // The text and the image are drawn separately and again on every bind. Two texts
                // and two images give four combinations, and a rebound row may change.
                val miniNagHeaderTextList = listOf(
                    "Unlimited insights from \nthousands of books!",
                    "Get the key takeaways &\ninsights from bestsellers\n"
                )
                val miniNagHeaderImageList = listOf(
                    R.drawable.mini_nags_i3,
                    R.drawable.mini_nags_l1
                )
                itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant2).findViewById<AppCompatTextView>(
                    R.id.mini_nag_header_new
                ).text = miniNagHeaderTextList.random()
                itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant2).findViewById<IRAppImageView>(
                    R.id.mini_nags_image
                ).setImageResource(miniNagHeaderImageList.random())
                // Users who have subscribed before also reach this branch; they see the subscribe
                // text instead of the trial text.
                itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant2).findViewById<AppCompatTextView>(R.id.mini_nag_subscribe_or_trial_message).text =
                    (if (isUserSubscribed)  itemView.context.resources
                            .getString(R.string.subscribe_btn_text) else itemView.context.resources
                        .getString(R.string.start_your_7_days_free_trial_text))
            }

        }

        /**
         * Shows only variant 0 and writes the yearly price into the renewal text. It labels the
         * button by past subscription, then fills the month and year plan rows from the product
         * list held by IRBillingManager.
         */
        fun bindNagData() {
            itemView.findViewById<LinearLayout>(R.id.discoverNagVariant0).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.discoverNagVariant1).visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant2).visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.discoverNagVariant3).visibility = View.GONE

            // "P1Y" is an ISO 8601 duration of one year, turned into text by AppUtils. The price
            // is looked up by the yearly product id, matching the default selectedPlan.
            val strSpannable =
                SpannableString(" ${IRBillingManager.getInstance(itemView.context)
                    .getSkuPrice(
                        IRBillingManager.SKU_YEARLY_ID
                    )} ${AppUtils
                    .getSubscriptionPeriodAsString("P1Y")}")
            strSpannable.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                strSpannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Setting the base text before appending keeps each bind from adding the price a
            // second time.
            itemView.findViewById<LinearLayout>(R.id.discoverNagVariant0)
                .findViewById<AppCompatTextView>(
                    R.id.autoRenewalYearlyText
                ).text =
                itemView.context.resources
                    .getString(R.string.subscription_auto_renewal_text_book_overview)
            itemView.findViewById<LinearLayout>(R.id.discoverNagVariant0)
                .findViewById<AppCompatTextView>(
                    R.id.autoRenewalYearlyText
                ).append(strSpannable)
            val isUserSubscribed = IRBillingManager.getInstance(itemView.context).hasSubscribedAtLeastOnce()
            itemView.findViewById<LinearLayout>(R.id.discoverNagVariant0)
                .findViewById<AppCompatButton>(R.id.tryOblatiaBtn0).text =
                if (isUserSubscribed) itemView.context.resources
                    .getString(R.string.subscribe_btn_text) else itemView.context.resources
                    .getString(R.string.try_oblatia_btn_txt)

            // A null list from IRBillingManager becomes empty, and the else branch below then
            // hides both plan rows.
            val appSkuDetailsList =
                ArrayList<ProductDetails>(IRBillingManager.getInstance(
                    itemView.context
                ).getAppSkuDetailsList()
                    ?: arrayListOf())
            if (appSkuDetailsList.size > 0) {

                // Only the monthly and yearly product ids are handled; any other product is
                // skipped.
                appSkuDetailsList.forEach {

                    when (it.productId) {
                        "oblatia_monthly_plan_v1" -> {
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.monthPlan).visibility =
                                View.VISIBLE
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.monthPlan)
                                .setBackgroundColor(0)
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.monthPlan)
                                .findViewById<AppCompatTextView>(R.id.planTitle0).text =
                                it.title

                            // When several offers have pricing phases, the last one wins, since
                            // each overwrites the price text and the period. The period is then
                            // appended after the price.
                            val monthlySkuDetails = it.subscriptionOfferDetails.orEmpty()

                            for (skuDetail in monthlySkuDetails) {
                                val pricingPhaseList = skuDetail.pricingPhases.pricingPhaseList
                                if (pricingPhaseList.isNotEmpty()) {
                                    itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                        .findViewById<View>(R.id.monthPlan)
                                        .findViewById<AppCompatTextView>(R.id.planPrice0).text =
                                        skuDetail.pricingPhases.pricingPhaseList[0].formattedPrice
                                    monthlySkuPeriod =
                                        AppUtils.getSubscriptionPeriodAsString(skuDetail.pricingPhases.pricingPhaseList[0].billingPeriod)
                                }
                            }
                            (itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.monthPlan)
                                .findViewById<AppCompatTextView>(
                                    R.id.planPrice0
                                )).append(monthlySkuPeriod)

                            // Each filled plan row shows its variant 0 layout and hides variant 1.
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.monthPlan)
                                .findViewById<RelativeLayout>(R.id.planItemViewVariant1).visibility =
                                View.GONE
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.monthPlan)
                                .findViewById<LinearLayout>(R.id.planItemViewVariant0).visibility =
                                View.VISIBLE

                        }
                        "oblatia_yearly_plan_v1" -> {

                            // Same steps as the monthly case, for the year plan row and
                            // yearlySkuPeriod.
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.yearPlan).visibility =
                                View.VISIBLE
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.yearPlan)
                                .setBackgroundColor(0)
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.yearPlan)
                                .findViewById<AppCompatTextView>(R.id.planTitle0).text =
                                it.title

                            val monthlySkuDetails = it.subscriptionOfferDetails.orEmpty()

                            for (skuDetail in monthlySkuDetails) {
                                val pricingPhaseList = skuDetail.pricingPhases.pricingPhaseList
                                if (pricingPhaseList.isNotEmpty()) {
                                    itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                        .findViewById<View>(R.id.yearPlan)
                                        .findViewById<AppCompatTextView>(R.id.planPrice0).text =
                                        skuDetail.pricingPhases.pricingPhaseList[0].formattedPrice
                                    yearlySkuPeriod =
                                        AppUtils.getSubscriptionPeriodAsString(skuDetail.pricingPhases.pricingPhaseList[0].billingPeriod)
                                }
                            }
                            (itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.yearPlan)
                                .findViewById<AppCompatTextView>(
                                    R.id.planPrice0
                                )).append(yearlySkuPeriod)
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.yearPlan)
                                .findViewById<RelativeLayout>(R.id.planItemViewVariant1).visibility =
                                View.GONE
                            itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                                .findViewById<View>(R.id.yearPlan)
                                .findViewById<LinearLayout>(R.id.planItemViewVariant0).visibility =
                                View.VISIBLE

                        }
                    }
                }
                // After the loop the yearly row is highlighted and the monthly one cleared,
                // matching the yearly default of selectedPlan.
                itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                    .findViewById<View>(R.id.yearPlan)
                    .findViewById<LinearLayout>(R.id.planItemViewVariant0)
                    .setBackgroundResource(R.drawable.selected_subscription_bg)
                itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                    .findViewById<View>(R.id.monthPlan)
                    .findViewById<LinearLayout>(R.id.planItemViewVariant0)
                    .setBackgroundResource(0)

            } else {
                // With no products both plan rows are hidden.
                itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                    .findViewById<View>(R.id.monthPlan).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.nagPlansView)
                    .findViewById<View>(R.id.yearPlan).visibility = View.GONE
            }
        }
    }

    /**
     * Plain holder for the daily pick card. Its click handlers are set in onCreateViewHolder, and
     * its views are looked up on each bind.
     */
    class FreeDailyPickViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
