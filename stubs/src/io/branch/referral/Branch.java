// Stand-in for the Branch deep-link and attribution SDK (io.branch.referral.Branch). Branch's servers
// can't be reached here: a session reports the link it was opened with (its query parameters, as
// BranchUniversalObject writes them) or that no link was clicked; user actions and request metadata
// are kept in memory. Written in Java, like the SDK, because the app implements its listeners with
// both nullable and non-null parameter types.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared instance holds the tracking flag, the first-session flag and the metadata; each
 * session init builds referring parameters locally from the given Uri (or else the activity
 * intent's data), then posts them to the listener on the main thread, and only the first init
 * reports +is_first_session true.
 */
public class Branch {
    private static Branch instance;
    private static long playStoreReferrerCheckTimeout;

    private boolean trackingDisabled;
    private boolean facebookAppLinkCheckEnabled;
    private boolean firstSession = true;
    private final List<String> completedActions = new ArrayList<>();
    private final Map<String, String> requestMetadata = new LinkedHashMap<>();

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public interface BranchLinkShareListener {
        void onShareLinkDialogLaunched();

        void onShareLinkDialogDismissed();

        void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error);

        void onChannelSelected(String channelName);
    }

    /** Extra share-sheet callbacks; the app passes none. */
    public interface IChannelProperties {
        String getSharingTitleForChannel(String channel);

        String getSharingMessageForChannel(String channel);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) instance = new Branch();
        return instance;
    }

    public static synchronized Branch getInstance(Context context) {
        return getAutoInstance(context);
    }

    public static synchronized Branch getInstance() {
        return getAutoInstance(null);
    }

    /**
     * Only stores the value; nothing here waits on the Play Store install referrer, unlike the
     * SDK, which can delay session init for it.
     */
    public static void setPlayStoreReferrerCheckTimeout(long delay) {
        playStoreReferrerCheckTimeout = delay;
    }

    public static long getPlayStoreReferrerCheckTimeout() {
        return playStoreReferrerCheckTimeout;
    }

    public void disableTracking(boolean disableTracking) {
        trackingDisabled = disableTracking;
    }

    public boolean isTrackingDisabled() {
        return trackingDisabled;
    }

    public void enableFacebookAppLinkCheck() {
        facebookAppLinkCheckEnabled = true;
    }

    public void userCompletedAction(String action) {
        if (!trackingDisabled) completedActions.add(action);
    }

    public List<String> getCompletedActions() {
        return completedActions;
    }

    public void setRequestMetadata(String key, String value) {
        requestMetadata.put(key, value);
    }

    public Map<String, String> getRequestMetadata() {
        return requestMetadata;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder(getAutoInstance(activity), activity);
    }

    public static class InitSessionBuilder {
        private final Branch branch;
        private final Activity activity;
        private BranchReferralInitListener callback;
        private Uri data;

        InitSessionBuilder(Branch branch, Activity activity) {
            this.branch = branch;
            this.activity = activity;
        }

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        public void init() {
            Uri link = data;
            if (link == null && activity != null && activity.getIntent() != null) link = activity.getIntent().getData();
            final JSONObject params = branch.referringParams(link);
            final BranchReferralInitListener listener = callback;
            if (listener != null) {
                // The error passed is always null, so an init here never fails, unlike the SDK's,
                // which can report one such as no connectivity.
                new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinished(params, null));
            }
        }

        public void reInit() {
            init();
        }
    }

    private JSONObject referringParams(Uri link) {
        JSONObject params = new JSONObject();
        try {
            params.put("+is_first_session", firstSession);
            firstSession = false;
            if (link == null || link.isOpaque() || link.getQueryParameterNames().isEmpty()) {
                params.put("+clicked_branch_link", false);
                if (link != null) params.put("+non_branch_link", link.toString());
            } else {
                params.put("+clicked_branch_link", true);
                params.put("~referring_link", link.toString());
                for (String name : link.getQueryParameterNames()) {
                    params.put(name, link.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }
}
