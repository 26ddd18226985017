/*
 * Shows one user's created or liked cards, chosen by a header string from the arguments. It offers
 * a long-press preview dialog, a tap that opens a full-screen card fragment, and a multi-select
 * delete mode. onCreateView reads the arguments and decides whether the select control is shown.
 * onViewCreated then builds the adapter, wires the clicks and observes network state, the card
 * fetch and the delete result. Every connected network signal starts a fetch that
 * createdCardsObserver turns into the list. A successful delete fetches again and leaves selection
 * mode. State is shared through the SessionManagerHelper singleton: the multi-select flag, the
 * card list handed to the full-screen view and the parent-visibility signal.
 */
package co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.CardsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.helper.toast
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ThirdPartyCreatedCardsAdapter
import co.oblatia.android.profilecreation.models.LikedCreatedCardResponse
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.AutoResizingTextView
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import de.hdodenhof.circleimageview.CircleImageView

class SeeAllCardsFragment : Fragment(), ThirdPartyCreatedCardsAdapter.setCardClickListener {

    /**
     * Created again on every card tap in onCardClickListener, so it only holds the most recently
     * opened full-screen fragment.
     */
    lateinit var fullScreenCardFragment: FullScreenCardFragment
    lateinit var fragmentView: View
    var userProfile: profileDataPref? = null
    /**
     * Replaced as a whole by each successful fetch; a missing list in the response becomes an
     * empty list.
     */
    var createdCardsList: List<CardsItem> = arrayListOf()
    var likedCardsList: List<CardsItem> = arrayListOf()
    /**
     * Compared with the created_cards and liked_cards string resources to pick which list is
     * shown. It is also compared with the literal "Liked Cards" to hide the select control.
     */
    var cardHeader: String = ""
    /**
     * Dialog that shows the long-pressed card preview; while it is non-null and showing, further
     * long presses are ignored.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Inflated once and reused for every preview dialog, so it must be detached from its previous
     * dialog parent before each show.
     */
    private lateinit var cardView: View
    lateinit var cardsViewModel: CardsViewModel
    /**
     * Last value pushed by networkObserver; the delete button refuses to act while it is false.
     */
    var isConnected: Boolean = false
    /**
     * Decides which container id replaceFragmentResource returns for the full-screen transaction.
     */
    var isFromOwnProfile: Boolean = false
    private var deleteDialog: AlertDialog? = null
    /**
     * Confirmation content reused by every delete dialog, like cardView.
     */
    lateinit var deleteCardsCountView: View
    /**
     * Set true only after a successful delete, and nothing in this class sets it back to false.
     * Once set, an empty created list in a later fetch finishes the activity.
     */
    private var isDeleteBtnClicked: Boolean = false

    /**
     * Raw resource names looked up at runtime with getIdentifier instead of through R constants.
     */
    private val CARDS_OOPS_IMAGE_RES_NAME = "cards_oops_image"
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"


    companion object {
        /**
         * Gives an empty Bundle. Callers must put "selected_category", "isFromOwnProfile" and
         * "ProfileData" into it, because onCreateView reads them and the non-null cast of
         * "ProfileData" throws if that key is absent.
         */
        @JvmStatic
        fun newInstance(): SeeAllCardsFragment {
            val fragment = SeeAllCardsFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_see_all_cards, container, false)
        // Inflated with no parent because it becomes the content of a dialog rather than part of
        // this layout.
        cardView = layoutInflater.inflate(R.layout.notification_card_view, null, false)
        deleteCardsCountView = layoutInflater.inflate(R.layout.delete_cards_multiple_view, null)
        if (arguments != null) {
            cardHeader = arguments?.getString("selected_category") ?: ""
            isFromOwnProfile = arguments?.getBoolean("isFromOwnProfile") ?: false
            userProfile = arguments?.getSerializable("ProfileData") as profileDataPref
        }
        // Must run after fragmentView is assigned, because it reads the view's context and looks
        // up selectCards in it.
        checkOwnProfileOrNot()
        return fragmentView
    }

    /**
     * The select control is made visible only when the profile's login_id equals the stored login
     * id. The literal header check runs last and wins: an own profile with header "Liked Cards"
     * still ends with the control GONE.
     */
    fun checkOwnProfileOrNot() {
        var isOwnUser = false
        if (userProfile != null) {
            isOwnUser = userProfile!!.login_id == UserAccountPrefsHelper.getInstance(fragmentView.context).loginId
        }
        if (isOwnUser) {
            fragmentView.findViewById<AppCompatTextView>(R.id.selectCards).visibility = View.VISIBLE
        }
        if (cardHeader == "Liked Cards")
            fragmentView.findViewById<AppCompatTextView>(R.id.selectCards).visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the LiveData observed below belong to this screen alone.
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        cardsViewModel.cardsOfOtherUser.observe(viewLifecycleOwner, createdCardsObserver)
        // LiveData hands an observer its latest value once the owner is started, so a connected
        // state already present starts the first fetch without waiting for a change.
        SessionManagerHelper.getInstance().networkLiveData
            .observe(viewLifecycleOwner, networkObserver)
        cardsViewModel.deleteCreatedCardData.observe(viewLifecycleOwner, deleteCardObserver)
        // The adapter is created here. The observers registered above get values only after the
        // view lifecycle is started, which is after this method returns, so they find the adapter
        // assigned.
        setCreatedCardsData()
        setOnClickListeners()
    }

    /**
     * Leaves selection mode: resets the shared flag, restores the back icon and the original
     * header, hides the delete controls and clears the adapter's checked cards.
     */
    fun clearClicked() {
        SessionManagerHelper.getInstance().isMultipleDeleteCardsClicked = false
        requireView().findViewById<AppCompatTextView>(R.id.selectCards).visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.backIconCards).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.cardsHeader).text =
            cardHeader
        requireView().findViewById<AppCompatImageView>(R.id.cardDeleteBtn).visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.deleteCancel).visibility = View.GONE
        thirdPartyCardsAdapter.clearCheckedCards()
    }

    fun setOnClickListeners() {
        // Finishes the activity when nothing is on the back stack, otherwise pops the top entry.
        requireView().findViewById<View>(R.id.backIconCards).setSingleOnClickListener {
            if (activity?.supportFragmentManager?.backStackEntryCount == 0) {
                activity?.finish()
            } else {
                activity?.supportFragmentManager?.popBackStack()
            }
        }

        requireView().findViewById<View>(R.id.deleteCancel).setSingleOnClickListener {
            clearClicked()
        }


        // Enters selection mode: sets the shared flag, swaps back/select for delete/cancel and
        // shows the select_cards header.
        requireView().findViewById<View>(R.id.selectCards)
            .setSingleOnClickListener {
                SessionManagerHelper.getInstance().isMultipleDeleteCardsClicked = true
                requireView().findViewById<AppCompatTextView>(R.id.selectCards).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.cardDeleteBtn).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.deleteCancel).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.backIconCards).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.cardsHeader).text =
                        resources.getString(R.string.select_cards)
            }


        // Confirms and starts deleting the checked cards. It does nothing but show a toast when
        // offline, and another toast when no card is checked.
        requireView().findViewById<View>(R.id.cardDeleteBtn)
            .setSingleOnClickListener {
                if (!isConnected) {
                    context?.let { p0 ->
                        toast(
                            p0,
                            resources.getString(R.string.no_internet_taost_message)
                        )
                    }
                    return@setSingleOnClickListener
                }
                val builder = AlertDialog.Builder(fragmentView.context)
                // A view can have only one parent, so the reused confirmation view is removed from
                // the previous dialog before being set again.
                if (deleteCardsCountView.parent != null) {
                    (deleteCardsCountView.parent as ViewGroup).removeView(deleteCardsCountView)
                }
                builder.setView(deleteCardsCountView)
                // Built before the button listeners are attached, so both buttons can dismiss it
                // through the field.
                deleteDialog = builder.create()
                deleteCardsCountView.findViewById<LinearLayout>(R.id.deleteAlertCards).visibility =
                    View.VISIBLE
                if (thirdPartyCardsAdapter.getCheckedCards().size > 0) {
                    // The number of checked cards fills the format string, e.g. 3 checked cards
                    // give the delete_multiple_text message with 3.
                    deleteCardsCountView.findViewById<AppCompatTextView>(R.id.txt_deleteHeader).text =
                        String.format(
                            resources.getString(R.string.delete_multiple_text),
                            thirdPartyCardsAdapter.getCheckedCards().size
                        )
                    builder.setView(deleteCardsCountView)
                    deleteCardsCountView.findViewById<AppCompatButton>(R.id.deleteBtn)
                        .setOnClickListener {
                            // Only hands the ids to the ViewModel; deleteCardObserver reacts to
                            // the outcome.
                            val ids =
                                CardsHelper.processDeleteCardsIds(thirdPartyCardsAdapter.getCheckedCards())
                            cardsViewModel.deleteCreatedCards(ids)
                            deleteDialog?.dismiss()
                        }
                    deleteCardsCountView.findViewById<AppCompatButton>(R.id.cancelBtn)
                        .setOnClickListener {
                            deleteDialog?.dismiss()
                        }

                    deleteDialog?.show()
                } else {
                    context?.let { p0 ->
                        toast(
                            p0,
                            getString(R.string.atleast_one_card)
                        )
                    }
                }
            }
    }

    lateinit var thirdPartyCardsAdapter: ThirdPartyCreatedCardsAdapter
    /**
     * Starts the adapter empty. It receives this fragment for tap and long-press callbacks and
     * deleteCardsListener for changes in the checked count. Fetched cards arrive later through
     * updateCards.
     */
    fun setCreatedCardsData() {

        thirdPartyCardsAdapter = ThirdPartyCreatedCardsAdapter(arrayListOf(), this, deleteCardsListener)
        val cardRecycler: RecyclerView = requireView().findViewById(R.id.cardsSeeAllListView)
        cardRecycler.adapter = thirdPartyCardsAdapter
        cardRecycler.layoutManager = LinearLayoutManager(cardRecycler.context)
        requireView().findViewById<AppCompatTextView>(R.id.cardsHeader).text = cardHeader
    }

    /**
     * true shows a fresh dialog around the shared cardView after detaching it from any earlier
     * dialog; false dismisses the current dialog only if it is showing.
     */
    private fun showLoadingDialog(show: Boolean) {
        if (show) {
            val parent = cardView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(cardView)
            }
            loadingDialog = setAlertDialog(fragmentView.context, cardView).show()
        } else {
            loadingDialog?.let {
                if (it.isShowing) {
                    loadingDialog?.dismiss()
                }
            }
        }
    }

    /**
     * Cancelable, so the preview can also be closed with back or an outside touch as well as by
     * tapping the card.
     */
    fun setAlertDialog(context: Context, view: View): AlertDialog.Builder =
        AlertDialog.Builder(context, R.style.CustomDialog).setView(view).setCancelable(true)


    /**
     * Opens the preview dialog first and then fills cardView. Because the dialog holds that same
     * view instance, the new texts and images show in it.
     */
    override fun onCardLongClickListener(
        cardsData: CardsItem,
        cardPosition: Int,
        cardsCount: Int,
        llCardsroot: LinearLayout
    ) {

        if (loadingDialog != null && loadingDialog!!.isShowing) {
            return
        }
        showLoadingDialog(true)
        cardView.findViewById<AppCompatTextView>(R.id.bookTitle).text = cardsData.title
        cardView.findViewById<AppCompatTextView>(R.id.authorName).text = cardsData.authorName
        cardView.findViewById<AutoResizingTextView>(R.id.cardContentText).text = cardsData.content
        cardView.findViewById<TextView>(R.id.likesCount).text = cardsData.likesCount.toString()
        cardView.findViewById<TextView>(R.id.shareCount).text = cardsData.sharesCount.toString()
        cardView.findViewById<AppCompatTextView>(R.id.cardType).text = AppUtils.checkLabelValueString(cardsData.cardType)
        // With a profile, the author avatar (the URL, or the placeholder when there is none) and
        // the names are shown. Without one, the app logo replaces the avatar and both name fields
        // are hidden.
        if (cardsData.profile != null) {
            if (cardsData.profile.profilePicture != null) {
                GlideApp.with(cardView.context).load(cardsData.profile.profilePicture)
                    .placeholder(R.drawable.bg_with_dummyprofile)
                    .into(cardView.findViewById<CircleImageView>(R.id.userProfilePic))
                cardView.findViewById<CircleImageView>(R.id.userProfilePic).visibility = View.VISIBLE
                cardView.findViewById<IRAppImageView>(R.id.app_logo).visibility = View.GONE
            } else {
                GlideApp.with(cardView.context).load(R.drawable.bg_with_dummyprofile)
                    .into(cardView.findViewById<CircleImageView>(R.id.userProfilePic))
                cardView.findViewById<CircleImageView>(R.id.userProfilePic).visibility = View.VISIBLE
                cardView.findViewById<IRAppImageView>(R.id.app_logo).visibility = View.GONE
            }
            // Each name part goes through AppUtils.isNull before joining, with one space between
            // first and last name.
            cardView.findViewById<AppCompatTextView>(R.id.userFullName).text =
                TextUtils.concat(
                    AppUtils.isNull(cardsData.profile.firstName),
                    " ",
                    AppUtils.isNull(cardsData.profile.lastName)
                )
            cardView.findViewById<AppCompatTextView>(R.id.username).text =
                String.format(resources.getString(R.string.uname_field), cardsData.profile.userHandle)
            cardView.findViewById<AppCompatTextView>(R.id.userFullName).visibility = View.VISIBLE
            cardView.findViewById<AppCompatTextView>(R.id.username).visibility = View.VISIBLE
        } else {
            cardView.findViewById<CircleImageView>(R.id.userProfilePic).visibility = View.GONE
            cardView.findViewById<IRAppImageView>(R.id.app_logo).visibility = View.VISIBLE
            cardView.findViewById<AppCompatTextView>(R.id.userFullName).visibility = View.GONE
            cardView.findViewById<AppCompatTextView>(R.id.username).visibility = View.GONE
        }
        // The gradient is set as the background; a non-empty bgImage is then loaded into the same
        // view on top of it.
        cardView.findViewById<AppCompatImageView>(R.id.cardBackground).background =
            AppUtils.getGradientDrawableFromColors(cardsData.cardMeta.startColor, cardsData.cardMeta.endColor)

        if (cardsData.cardMeta.bgImage.isNotEmpty()) {
            GlideApp.with(fragmentView.context).load(cardsData.cardMeta.bgImage)
                .placeholder(R.drawable.banner_cover_placeholder)
                .into(cardView.findViewById(R.id.cardBackground) as AppCompatImageView)
        }

        // Only applies the tint when the flag is true; a filter left from an earlier preview is
        // not cleared when it is false.
        if (cardsData.cardMeta.cardtint) {
            cardView.findViewById<AppCompatImageView>(R.id.cardBackground)
                .setColorFilter(
                    ContextCompat.getColor(
                        fragmentView.context,
                        R.color.image_tint_color
                    )
                )
        }

        // Shows the position against the total, e.g. cardPosition 3 and cardsCount 10 give "3/10".
        cardView.findViewById<AppCompatTextView>(R.id.bookCount)
            .text = "${cardPosition}/${cardsCount}"

        // A tap on the previewed card closes the dialog; the request stops the parent from
        // intercepting this touch.
        cardView.findViewById<CardView>(R.id.card_constraint_view).setOnClickListener {
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                it.parent.requestDisallowInterceptTouchEvent(true)
                showLoadingDialog(false)
            }
        }
    }

    /**
     * Opens the tapped card in FullScreenCardFragment. Position and header go in the bundle, while
     * the list goes through the SessionManagerHelper singleton. The header picks created_cards or
     * else the liked list.
     */
    override fun onCardClickListener(cardPosition: Int, cardType: String) {
        val bundle = Bundle()
        bundle.putInt("position", cardPosition)
        bundle.putString("CardHeader", cardHeader)
        SessionManagerHelper.getInstance().createdLikedCardsItems = if (cardHeader == activity?.resources?.getString(R.string.created_cards)) createdCardsList as ArrayList<CardsItem> else likedCardsList as ArrayList<CardsItem>
        bundle.putSerializable("ProfileData", userProfile)
        fullScreenCardFragment = FullScreenCardFragment.newInstance()
        fullScreenCardFragment.arguments = bundle
        // The transaction is added to the back stack, so back returns to this screen.
        activity?.let { p0 ->
            p0.supportFragmentManager.beginTransaction()
                .replace(replaceFragmentResource(), fullScreenCardFragment, null)
                .addToBackStack(null).hide(this)
                .commit()
        }
    }

    /**
     * Own profile uses cards_fragment_view; any other case uses fl_childProfileView.
     */
    fun replaceFragmentResource(): Int {
        return if (isFromOwnProfile) {
            R.id.cards_fragment_view
        } else {
            R.id.fl_childProfileView
        }
    }

    /**
     * Each true value fetches again, and this relies on userProfile having been set from
     * "ProfileData". A false value hides the list and the error layouts and shows only the
     * no-network layout.
     */
    val networkObserver = Observer<Boolean> { isConnected ->
        this.isConnected = isConnected
        if (isConnected) {
            cardsViewModel.getCardsOfOtherUser(userProfile!!.login_id)
        } else {
            requireView().findViewById<RecyclerView>(R.id.cardsSeeAllListView).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                View.VISIBLE
        }
    }

    /**
     * Requesting shows the loader and hides the list and every error layout. Success hides the
     * loader and drives the list. Failure shows the oops layout.
     */
    val createdCardsObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                requireView().findViewById<View>(R.id.seeAllCardsLoadingView).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.cardsSeeAllListView).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                    View.GONE
                AppUtils.updateLoaderImage(fragmentView.context,
                    requireView().findViewById<View>(R.id.seeAllCardsLoadingView)
                        .findViewById<IRAppImageView>(R.id.loaderImage)
                )
                requireView().findViewById<View>(R.id.seeAllCardsLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
            }
            is IRNetworkResult.Success -> {
                requireView().findViewById<View>(R.id.seeAllCardsLoadingView).visibility = View.GONE
                // Any successful response, even one that is not 200, clears the shared
                // multi-select flag.
                SessionManagerHelper.getInstance().isMultipleDeleteCardsClicked = false
                if (it.response.code() == 200) {
                    val createdLikedCardsData = it.response.body() as? LikedCreatedCardResponse
                    if (createdLikedCardsData != null) {
                        // Close the screen once the list being shown has become empty
                        if ((likedCardsList.isNotEmpty() && createdLikedCardsData.liked_cards.size == 0) || (isDeleteBtnClicked && createdLikedCardsData.created_cards.size == 0)) {
                            requireView().findViewById<RecyclerView>(R.id.cardsSeeAllListView).visibility =
                                View.GONE
                            activity?.finish()
                        }

                        createdCardsList = createdLikedCardsData.created_cards ?: emptyList()
                        likedCardsList = createdLikedCardsData.liked_cards ?: emptyList()
                        // Only the list that matches the header is put into the adapter. When that
                        // list is empty, the list view stays GONE from the Requesting step and no
                        // error layout is shown.
                        if (createdCardsList.size > 0 && cardHeader == activity?.resources?.getString(R.string.created_cards)) {
                            thirdPartyCardsAdapter.updateCards(
                                createdCardsList.toArrayList(),
                                1.0f
                            )
                            requireView().findViewById<RecyclerView>(R.id.cardsSeeAllListView).visibility =
                                View.VISIBLE
                        }
                        if (likedCardsList.size > 0 && cardHeader == activity?.resources?.getString(R.string.liked_cards)) {
                            thirdPartyCardsAdapter.updateCards(likedCardsList.toArrayList(), 1.0f)
                            requireView().findViewById<RecyclerView>(R.id.cardsSeeAllListView).visibility =
                                View.VISIBLE
                        }
                    } else {
                        // A 200 response whose body is not a LikedCreatedCardResponse is shown as
                        // the oops layout.
                        val cardsOopsImage = resources.getIdentifier(CARDS_OOPS_IMAGE_RES_NAME, "raw", context?.packageName)
                        requireView().findViewById<LinearLayout>(R.id.cardsOopsLayout)
                            .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                            .loadSvgImage(cardsOopsImage,cardsOopsImage)
                        requireView().findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                            View.VISIBLE
                    }
                } else {
                    // Any code other than 200 shows the server-down layout with its raw SVG.
                    val serverDownImage = resources.getIdentifier(SERVER_DOWN_IMAGE_RES_NAME, "raw", context?.packageName)
                    requireView().findViewById<LinearLayout>(R.id.serverDownLayout)
                        .findViewById<IRAppImageView>(R.id.serverDownImage)
                        .loadSvgImage(serverDownImage, serverDownImage)

                    requireView().findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                        View.VISIBLE
                }
            }
            is IRNetworkResult.Failure -> {
                requireView().findViewById<View>(R.id.seeAllCardsLoadingView).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.cardsSeeAllListView).visibility = View.GONE
                val cardsOopsImage = resources.getIdentifier(CARDS_OOPS_IMAGE_RES_NAME, "raw", context?.packageName)
                requireView().findViewById<LinearLayout>(R.id.cardsOopsLayout)
                    .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                    .loadSvgImage(cardsOopsImage,cardsOopsImage)
                requireView().findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Tracks the delete request started from the confirmation dialog. While it runs, the loader
     * replaces the list and the dialog content is hidden.
     */
    val deleteCardObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                requireView().findViewById<View>(R.id.seeAllCardsLoadingView).visibility =
                    View.VISIBLE
                AppUtils.updateLoaderImage(fragmentView.context,
                    requireView().findViewById<View>(R.id.seeAllCardsLoadingView)
                        .findViewById<IRAppImageView>(R.id.loaderImage)
                )
                requireView().findViewById<View>(R.id.seeAllCardsLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                deleteCardsCountView.findViewById<LinearLayout>(R.id.deleteAlertCards).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.cardsSeeAllListView).visibility =
                    View.GONE
            }
            is IRNetworkResult.Success -> {
                // On 200 it signals the parent, fetches again and marks that a delete happened.
                // createdCardsObserver then rebuilds the list or finishes on an empty created
                // list, and clearClicked leaves selection mode.
                if (it.response.code() == 200) {
                    SessionManagerHelper.getInstance().isParentFragmentVisible.value = true
                    cardsViewModel.getCardsOfOtherUser(userProfile!!.login_id)
                    isDeleteBtnClicked = true
                    clearClicked()

                } else {
                    // Non-200 restores the list and shows the error body as a toast.
                    requireView().findViewById<View>(R.id.seeAllCardsLoadingView).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.cardsSeeAllListView).visibility =
                        View.VISIBLE
                    context?.let { p0 ->
                        var errorMsg = it.response.errorBody()?.string().toString()
                        toast(
                            p0, errorMsg
                        )
                    }
                }
            }
            is IRNetworkResult.Failure -> {
                // A failed request restores the list and shows the result's error message as a
                // toast.
                requireView().findViewById<View>(R.id.seeAllCardsLoadingView).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.cardsSeeAllListView).visibility =
                    View.VISIBLE
                context?.let { p0 ->
                    toast(
                        p0, it.errorMessage.toString()
                    )
                }
            }
        }
    }

    /**
     * Receives the checked count from the adapter. A positive count, e.g. 2, fills
     * delete_cards_selected in the header. A count of 0 runs the selectCards click handler, which
     * puts the header back to the select_cards text.
     */
    val deleteCardsListener =object:ThirdPartyCreatedCardsAdapter.deleteCardsSelectionListener {
        override fun deleteCardsClicked(cardsCount: Int) {
            if(cardsCount >0)
                requireView().findViewById<AppCompatTextView>(R.id.cardsHeader).text = String.format(
                    resources.getString(
                        R.string.delete_cards_selected
                    ),
                    cardsCount
                )
            else
                requireView().findViewById<AppCompatTextView>(R.id.selectCards).callOnClick()
        }
    }
}
