/*
 * Lets the user build a card from passed-in content and a book suggestion, style it with a
 * gradient color or a picked and cropped image, and post it through CardsViewModel. onCreateView
 * reads the arguments and registers three LiveData observers. onViewCreated then fills the
 * preview, creates the color adapter and installs the click handlers. The styling state lives in
 * cardMeta, profile_imagepath and profileImageTypeData: a color click clears the image, and
 * sendDataToServer reads all three when Post is tapped. The creation observer logs analytics,
 * shows a success view and pops the back stack after a short delay.
 */
package co.oblatia.android.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.CardCreation.Model.Suggestions
import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.adapter.ColorsAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toast
import co.oblatia.android.model.Book
import co.oblatia.android.model.CardCreation
import co.oblatia.android.model.CardMeta
import co.oblatia.android.model.ColorsList
import co.oblatia.android.model.ProfileImageTypeData
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.TAGSFORCARDCREATION
import co.oblatia.android.view.AutoResizingTextView
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.switchmaterial.SwitchMaterial
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Acts as the color adapter's click target and as the listener for the tint switch, so both
 * callbacks below write into the same card styling state.
 */
class CardCreationFragment : Fragment(), ColorsAdapter.setColorClickListeners, CompoundButton.OnCheckedChangeListener {

    lateinit var fragmentView: View
    private lateinit var loadingView: View
    private lateinit var cardsViewModel: CardsViewModel
    /**
     * Only networkObserver updates this. It starts false, so Post refuses to send and shows the
     * no-internet toast until the network LiveData has emitted true.
     */
    var isConnected:Boolean=false
    lateinit var colorsAdapter: ColorsAdapter
    lateinit var colorsList:ColorsList
    /**
     * Set only when a color is clicked. Every read is guarded with isInitialized, so with no color
     * chosen no card_meta is sent and the tint switch records nothing.
     */
    lateinit var cardMeta:CardMeta
    /**
     * Built together with profile_imagepath when an image is picked. A later color click empties
     * its data and mime_type fields instead of replacing the object.
     */
    lateinit var profileImageTypeData: ProfileImageTypeData
    /**
     * Holds the encoded picked image. An empty value means there is no image, and sendDataToServer
     * adds bg_image only when it is non-empty.
     */
    var profile_imagepath:String=""
    var suggestionX:Suggestions? = null
    private lateinit var  userPrefsHelper: UserAccountPrefsHelper
    var searchedBooks:Book?=null
    var content:String?=null
    var label:String=""
    /**
     * Chooses the payload shape in sendDataToServer: a reference to the suggestion, or full title,
     * content and book fields.
     */
    var isConentSameToSuggestions=false
    var tint:Boolean=false
    var isCardCreationFromBookOverView=false
    private var loadingDialog: AlertDialog? = null
    private lateinit var editProfileFragment: EditProfileFragment
    var isFromProfile=false
    private val INCOMPLETE_PROFILE: String = "incomplete_icon"

    companion object {

        /**
         * Creates the fragment with an empty arguments bundle. The keys read in onCreateView have
         * to be put into it before the view is created.
         */
        @JvmStatic
        fun newInstance() =
            CardCreationFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }

    /**
     * A true value is only recorded. A false value also closes any open loading dialog and shows
     * the no-internet toast, so a post in progress does not leave the spinner up.
     */
    private val networkObserver = Observer<Boolean> { result->
        isConnected = result
        if (!isConnected) {
            if (loadingDialog?.isShowing == true) {
                showLoadingDialog(false)
            }
            context?.let {
                toast(it, resources.getString(R.string.no_internet_taost_message))
            }
        }
    }

    /**
     * Handles the result of sendCreateCardData. Success first closes the loading dialog and then
     * branches on the HTTP status. Requesting does nothing.
     */
    private val cardCreationResponseObserver = Observer<IRNetworkResult> { result->
        when (result) {
            is IRNetworkResult.Success -> {
                if (loadingDialog?.isShowing == true) {
                    showLoadingDialog(false)
                }
                // Only a 200 response whose body casts to CardCreation and carries a card reaches
                // the success path.
                if (result.response.code() == 200) {
                    val data = result.response.body() as? CardCreation
                    data?.let {res->
                        if (res.card != null) {

                            // Trimmed content longer than 100 characters is logged as
                            // substring(0,99), which is its first 99 characters. A 150-character
                            // text logs 99 characters, and an 80-character one is logged whole.
                            if(res.card.content.trim().length>100){
                                AnalyticsUtils.logCardCreate(
                                    fragmentView.context,
                                    "card created",
                                    userPrefsHelper.loginId,
                                    res.card.content.trim().substring(0,99),
                                    res.card.title,res.card.author_name,
                                    AppUtils.checkLabelValueString(res.card.card_type),
                                    "",
                                )

                            }else{
                                AnalyticsUtils.logCardCreate(
                                    fragmentView.context,
                                    "card created",
                                    userPrefsHelper.loginId,
                                    res.card.content.trim(),
                                    res.card.title,res.card.author_name,
                                    AppUtils.checkLabelValueString(res.card.card_type),
                                    "",
                                    )
                            }
                            // The success view stays on screen for 1200 ms. The delayed block then
                            // pops back to and including the entry named by
                            // AddCardContentFragment.javaClass.name and sets createdCardInserted
                            // to true, so observers of that LiveData learn that a card was added.
                            requireView().findViewById<ConstraintLayout>(R.id.card_success_view).visibility = View.VISIBLE
                            try{
                                Handler(Looper.getMainLooper()).postDelayed({
                                    activity?.supportFragmentManager?.popBackStack(AddCardContentFragment.javaClass.name,
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE)
                                    SessionManagerHelper.getInstance().createdCardInserted.value=true
                                }, 1200)

                            } catch (e: IllegalStateException) {
                                e.printStackTrace()
                            }
                        }

                    }

                } else if (result.response.code() in 400..499) {
                    // A 4xx, a 504 and any other 5xx each show the server's error message in an
                    // alert. showDialogInFragment shows it only while the fragment is visible.
                    showDialogInFragment(
                        AppUtils.getAlertDialog(
                            fragmentView.context, AppUtils.getErrorMessageFromResponse(result.response)
                        )
                    )

                } else if (result.response.code() == 504) {
                    showDialogInFragment(
                        AppUtils.getAlertDialog(
                            fragmentView.context, AppUtils.getErrorMessageFromResponse(result.response)
                        )
                    )

                } else if (result.response.code() >= 500) {
                    showDialogInFragment(
                        AppUtils.getAlertDialog(
                            fragmentView.context, AppUtils.getErrorMessageFromResponse(result.response)
                        )
                    )

                }

            }
            is IRNetworkResult.Failure -> {
                // The toast text includes the Failure object's string form.
                context?.let {
                    toast(it, "Card Not Saved $result")
                }
            }
            is IRNetworkResult.Requesting -> {
            }
        }
    }

    /**
     * Runs on every emission of inCompleteFiled, whatever the value. It hides the
     * incomplete-profile prompt, reloads the header from prefs and re-adds the colors. Delivery
     * through viewLifecycleOwner happens only once the view is started, which is after
     * onViewCreated has created colorsAdapter.
     */
    private val inCompleteFilledObserver = Observer<Boolean> { result->
        requireView().findViewById<ConstraintLayout>(R.id.inComplete_profile_view).visibility=View.GONE
        setProfileData()
        colorsAdapter.addColors(colorsList.Card_meta)
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_card_creation, container, false)
        // Inflated once and reused for every loading dialog. showLoadingDialog detaches it from
        // its previous parent before reuse.
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        // All six values come from the bundle. Missing strings default to "" and missing booleans
        // to false.
        arguments?.let {
            searchedBooks = it.getSerializable("SearchedBooks") as Book
            suggestionX = it.getSerializable("suggestion_data") as Suggestions
            content = it.getString("Content","")
            label = it.getString("label","")
            isConentSameToSuggestions = it.getBoolean("isContentSameOrNot",false)
            isCardCreationFromBookOverView = it.getBoolean("isCardFromBookOver",false)
        }
        // The gradient list loaded here is handed to the adapter in onViewCreated and again
        // whenever the incomplete-profile prompt is closed.
        colorsList = SessionManagerHelper.getInstance().parseGradientColors(fragmentView.context)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        // Scoped to this fragment, so the creation LiveData lives as long as the fragment does.
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        // All three observers use viewLifecycleOwner. They stop when the view is destroyed and
        // deliver only while it is started, which is why they can touch views safely.
        cardsViewModel.cardCreationResponse.observe(viewLifecycleOwner, cardCreationResponseObserver)
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)
        SessionManagerHelper.getInstance().inCompleteFiled.observe(viewLifecycleOwner, inCompleteFilledObserver)

        return fragmentView
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * The order matters: setUpRecyclerView creates colorsAdapter, which addColors needs, and every
     * step uses requireView, which exists only from this point on.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setContentToCard()
        setUpRecyclerView()
        setOnClickListeners()
        requireView().findViewById<SwitchMaterial>(R.id.switchImageDark).setOnCheckedChangeListener(this)
        colorsAdapter.addColors(colorsList.Card_meta)

    }

    /**
     * Two TAGSFORCARDCREATION values map to "Quote" and "Insight", a label equal to highlight_text
     * shows add_to_highlight_text, and any other label is shown as is. The tint row starts hidden
     * because no image has been picked yet.
     */
    fun setContentToCard(){
        setProfileData()
        requireView().findViewById<LinearLayout>(R.id.tintMode).visibility=View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.cardType).text = if(label==TAGSFORCARDCREATION.QUOTES.value) "Quote" else if(label==TAGSFORCARDCREATION.INSIGHTS.value) "Insight" else if(label==getString(R.string.highlight_text)) getString(R.string.add_to_highlight_text) else label
        requireView().findViewById<AutoResizingTextView>(R.id.cardText).text = content
        requireView().findViewById<AppCompatTextView>(R.id.bookTitle).text= suggestionX?.title
        requireView().findViewById<AppCompatTextView>(R.id.bookAuthor).text = suggestionX?.author_name
    }
    /**
     * The adapter starts with an empty list and is filled later through addColors. The list
     * scrolls horizontally.
     */
    fun setUpRecyclerView(){
        colorsAdapter = ColorsAdapter(emptyList(), this)
        val linearLayoutManager = LinearLayoutManager(
            fragmentView.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        requireView().findViewById<RecyclerView>(R.id.rlColors).apply {
            adapter = colorsAdapter
            layoutManager = linearLayoutManager
        }
    }

    /**
     * With a stored profile, Glide loads the picture into the avatar with a placeholder. The name
     * falls back to the account email when both first and last name are "", and the handle row is
     * hidden when userhandle is "" or formatted through uname_field otherwise. Without a profile,
     * only the app logo is shown.
     */
    fun setProfileData(){
        val profileDataInPref = userPrefsHelper.profileDataInPref
        if (profileDataInPref != null) {
            requireView().findViewById<CircleImageView>(R.id.oblatiaLogo).visibility = View.VISIBLE
            requireView().findViewById<IRAppImageView>(R.id.app_logo).visibility = View.GONE
            GlideApp.with(fragmentView.context)
                    .load(profileDataInPref.profile_picture)
                    .placeholder(R.drawable.bg_with_dummyprofile)
                    .into(requireView().findViewById<ImageView>(R.id.oblatiaLogo))

                requireView().findViewById<AppCompatTextView>(R.id.userFullName).text =
                    if (profileDataInPref.firstname == "" && profileDataInPref.lastname == "") userPrefsHelper.emailFromAccount else TextUtils.concat(
                        AppUtils.isNull(profileDataInPref.firstname), " ", AppUtils.isNull(profileDataInPref.lastname)
                    )
            if (profileDataInPref.userhandle == "") {
                requireView().findViewById<AppCompatTextView>(R.id.username).visibility = View.GONE
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.username).visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.username).text = java.lang.String.format(
                    resources.getString(
                        R.string.uname_field
                    ), profileDataInPref.userhandle
                )
            }
            } else {
                requireView().findViewById<IRAppImageView>(R.id.app_logo).visibility = View.VISIBLE
                requireView().findViewById<CircleImageView>(R.id.oblatiaLogo).visibility =
                    View.GONE
            }
    }

    fun setOnClickListeners(){
        // Highlights the picker, calls the adapter's checkedPositionToNull(-1) and launches
        // ImagePicker with cropping, 1024 compression, a 1080 x 1080 size limit and PNG/JPEG
        // gallery types. The result comes back through onActivityResult.
        requireView().findViewById<AppCompatImageView>(R.id.imagePicker).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.ll_imagePicker).setBackgroundResource(R.drawable.stroke_color_imagepicker)
            requireView().findViewById<AppCompatImageView>(R.id.imagePicker).setColorFilter(resources.getColor(R.color.skip_bg_color))
            colorsAdapter.checkedPositionToNull(-1)
            ImagePicker.with(this)
                .crop()                    //Crop image(Optional)
                .compress(1024)            //Final image size will be less than 1 MB(Optional)
                .maxResultSize(
                    1080,
                    1080
                )   //Final image resolution will be less than 1080 x 1080(Optional)
                .galleryMimeTypes(  //Exclude gif images
                    arrayOf(
                        "image/png",
                        "image/jpg",
                        "image/jpeg"
                    )
                )
                .start()
        }

        // Pops the top back-stack entry, then notifies AddCardContentFragment.labelsAdapter so its
        // list redraws.
        requireView().findViewById<AppCompatImageView>(R.id.card_back).setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
            AddCardContentFragment.labelsAdapter.notifyDataSetChanged()
        }
        // Opens EditProfileFragment in addCardActContainer with the stored profile and the origin
        // flag, with isLoginFromAccountActivity put as false. The fragment is added rather than
        // replaced and goes on the back stack, so Back returns to this card.
        requireView().findViewById<AppCompatButton>(R.id.inCompleteBtn).setOnClickListener {
            HapticFeedbackUtil.vibrate(
                requireContext(),
                128
            )
            editProfileFragment = EditProfileFragment.newInstance()
            val bundle = Bundle()
            val userdata = userPrefsHelper.profileDataInPref
            bundle.putSerializable("userdata", userdata)
            bundle.putBoolean("isCardFromBookOver", isCardCreationFromBookOverView)
            if(isCardCreationFromBookOverView){
                bundle.putBoolean("isLoginFromAccountActivity", false)
            }else{
                bundle.putBoolean("isLoginFromAccountActivity", false)
            }
            editProfileFragment.arguments = bundle

            if(isCardCreationFromBookOverView){
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    add(R.id.addCardActContainer, editProfileFragment)
                    addToBackStack(null)
                    commit()
                }
            }else {
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    add(R.id.addCardActContainer, editProfileFragment)
                    addToBackStack(null)
                    commit()
                }
            }
        }
        // Dismisses the prompt without editing the profile and re-adds the colors, as
        // inCompleteFilledObserver does.
        requireView().findViewById<AppCompatTextView>(R.id.notNowBtn).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.inComplete_profile_view).visibility=View.GONE
            colorsAdapter.addColors(colorsList.Card_meta)

        }
        // The checks run in order: connectivity, then the account email (an empty one opens
        // AccountActivity in a new task), then a non-empty first name, last name and handle after
        // AppUtils.isNull. If any of those three is empty, the incomplete-profile prompt is shown
        // instead of posting.
        setSingleOnClickListener(view = requireView().findViewById(R.id.postCard)) {
            HapticFeedbackUtil.vibrate(
                requireContext(),
                129
            )
            val profileDataInPref= userPrefsHelper.profileDataInPref
            if(isConnected){


                if (userPrefsHelper.emailFromAccount == ""){
                    context?.let {
                        val accountActivity = Intent(it, AccountActivity::class.java)
                            accountActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(accountActivity, null)
                    }
                }else{

                    if(AppUtils.isNull(profileDataInPref?.firstname)!="" && AppUtils.isNull(profileDataInPref?.lastname)!=""  && AppUtils.isNull(profileDataInPref?.userhandle)!=""){

                        // sendDataToServer adds card_meta only once a color has been picked.
                        val sendData=sendDataToServer()
                        // The loading text is set before the dialog is shown, because the same
                        // loadingView is reused for every dialog.
                        loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text=fragmentView.context.resources.getString(R.string.post_card)
                        showLoadingDialog(true)
                        cardsViewModel.sendCreateCardData(sendData as HashMap<String, HashMap<String, Any>>)
                    }else{
                        requireView().findViewById<ConstraintLayout>(R.id.inComplete_profile_view).visibility=View.VISIBLE
                    }
                }


            }else{
                context?.let {
                    toast(it, getString(R.string.no_internet_taost_message))
                }
            }

        }

    }

    /**
     * Wraps the fields in {"card": {...}}. When the content matches the suggestion, only
     * suggestion_id and card_type are sent. Otherwise title, the trimmed preview text, book_id and
     * card_type are sent. For example, with no color and no image, a non-matching card carries
     * exactly those four keys, and their values may be null.
     */
    fun sendDataToServer(): HashMap<String, HashMap<String, Any?>>{
        val cardData= java.util.HashMap<String,Any?>()
        if(isConentSameToSuggestions){
            cardData["suggestion_id"]=suggestionX?.suggestion_id
            cardData["card_type"]=label
            // Sent only after a color click has initialized cardMeta.
            if (this::cardMeta.isInitialized) cardData["card_meta"]=cardMeta
            if(profile_imagepath!=""){
                cardData["bg_image"]=(if (this::profileImageTypeData.isInitialized) profileImageTypeData else "")
            }
        }else{
            cardData["title"]= suggestionX?.title
            cardData["content"]=requireView().findViewById<AutoResizingTextView>(R.id.cardText).text.toString().trim()
            cardData["book_id"]=suggestionX?.book_id
            cardData["card_type"]=label
            if (this::cardMeta.isInitialized) cardData["card_meta"]=cardMeta
            if(profile_imagepath!=""){
                cardData["bg_image"]=(if (this::profileImageTypeData.isInitialized) profileImageTypeData else "")
            }
        }

        // google_book_meta is attached only when the searched book is flagged as a Google book, in
        // both payload shapes.
        if(searchedBooks?.is_google_book == true){
            cardData["google_book_meta"]=searchedBooks?.google_book_meta
        }
        val map2=HashMap<String,HashMap<String,Any?>>()
        map2["card"]=cardData
      return map2
    }

    /**
     * A color click replaces any image. It clears the image URI, hides the tint row, paints the
     * gradient, empties profile_imagepath and the image data so no bg_image is sent, removes the
     * picker highlight and logs the start/end colors.
     */
    override fun setOnItemClickListeners(colors: CardMeta) {
        this.cardMeta = colors
        requireView().findViewById<AppCompatImageView>(R.id.cardBackground).setImageURI(null)
        requireView().findViewById<LinearLayout>(R.id.tintMode).visibility=View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.cardBackground).background = AppUtils.getGradientDrawableFromColors (colors.startColor, colors.endColor)
        profile_imagepath=""
        if (this::profileImageTypeData.isInitialized) {
            profileImageTypeData.data = ""
            profileImageTypeData.mime_type=""
        }
        requireView().findViewById<LinearLayout>(R.id.ll_imagePicker).setBackground(null)
        requireView().findViewById<AppCompatImageView>(R.id.imagePicker).setColorFilter(null)
        AnalyticsUtils.logCreateCardBg(fragmentView.context,
            "create card background changed",
            userPrefsHelper.loginId,
            colors.startColor + "/" + colors.endColor)
    }

    /**
     * Any RESULT_OK is handled as a picker result, whatever the requestCode. A previously chosen
     * cardMeta is kept, so a card with a picked image still sends that color's card_meta.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                val uri = data?.data!!
                requireView().findViewById<AppCompatImageView>(R.id.cardBackground).setImageURI(uri)
                // The mime type falls back to "" when AppUtils cannot determine it.
                val mime_type=AppUtils.getMimeType(fragmentView.context,uri)?:""
                val encodedImage=MediaStore.Images.Media.getBitmap(activity?.contentResolver, uri)
                // The bitmap read from the content resolver is encoded to a string. Setting it
                // makes profile_imagepath non-empty, which turns on bg_image in sendDataToServer.
                profile_imagepath=AppUtils.getEncodedStringData(encodedImage)
                profileImageTypeData=ProfileImageTypeData(mime_type,profile_imagepath)
                // The tint row is shown only when an image is on the card. A color click hides it
                // again.
                requireView().findViewById<LinearLayout>(R.id.tintMode).visibility=View.VISIBLE
                AnalyticsUtils.logCreateCardBg(fragmentView.context,
                    "create card background image added",
                    userPrefsHelper.loginId,
                    "")
            }
            ImagePicker.RESULT_ERROR -> {
                Toast.makeText(fragmentView.context, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
            }
            else -> {}
        }
    }

    /**
     * The tint choice is stored in cardMeta only if a color was picked. The preview gets a
     * card_transparent color filter when the switch is on and none when it is off.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (this::cardMeta.isInitialized) cardMeta.cardtint = isChecked
        if(isChecked){
            requireView().findViewById<AppCompatImageView>(R.id.cardBackground).setColorFilter(ContextCompat.getColor(fragmentView.context, R.color.card_transparent))

        }else{
            requireView().findViewById<AppCompatImageView>(R.id.cardBackground).setColorFilter(null)
        }
    }

    /**
     * Shows the dialog only while the fragment is visible. loadingView is first removed from its
     * earlier parent, because a view can belong to only one parent at a time. Hiding dismisses the
     * dialog only if it is showing.
     */
    private fun showLoadingDialog(show: Boolean) {
        if (show && isVisible) {
            if (loadingView.parent != null) {
                val  parents = loadingView.parent as ViewGroup
                parents.removeView(loadingView)
            }

            if(isVisible){
                loadingDialog = AppUtils.getLoadingAlertDialog(fragmentView.context, loadingView)?.show()
            }
        } else {
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Drops the alert when the fragment is not visible or the builder is null.
     */
    private fun showDialogInFragment(builder: AlertDialog.Builder?) {
        if (isVisible && builder != null) {
            builder.show()
        }
    }

}
