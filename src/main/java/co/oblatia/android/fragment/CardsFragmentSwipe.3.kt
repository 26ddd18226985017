package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.fragment.app.Fragment
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.utils.OnDayNightStateChanged
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeableMethod

class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories ,
    OnDayNightStateChanged {

    var isFromClick: Boolean = false
    var shouldForceFollowingEndPoint: Boolean = false
    var isTrendingFromFollowing: Boolean = false
    var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED: Int = 0
        private set
    val TAG_NO_RECOMMENDATION_FILTER_APPLIED = 4798
    var doWeNeedToForceRefreshUI = false
    var cardsSpinnerArrayStandAlone: ArrayList<String> = ArrayList()
    var cardsSpinnerArrayBookPreview: ArrayList<String> = ArrayList()
    lateinit var profileDataPref: profileDataPref
    var isCardFilterListApplied = false
    var bookSummaryType: String = ""
    var bookCateogryName: String = ""
    var isConnected: Boolean = false

    /**
     * Built on first access because requireContext() throws until the fragment is attached, so
     * reading manager before attach crashes. This fragment receives the swipe callbacks.
     */
    internal val manager: CardStackLayoutManager by lazy { CardStackLayoutManager(requireContext(), this).apply {
        setStackFrom(StackFrom.Top)
        setVisibleCount(3)
        setTranslationInterval(8.0f)
        // Cards beneath the top one are drawn smaller, set by 0.95, so the stack shows depth.
        setScaleInterval(0.95f)
        // A drag must pass 0.3 of the swipe distance to count as a swipe; shorter drags snap the
        // card back.
        setSwipeThreshold(0.3f)
        setMaxDegree(20.0f)
        setDirections(Direction.HORIZONTAL)
        setCanScrollHorizontal(true)
        setCanScrollVertical(true)
        setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
        setOverlayInterpolator(LinearInterpolator())
    } }

    var userFirstVisit: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

}
