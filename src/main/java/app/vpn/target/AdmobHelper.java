/*
 * Wraps the Google Mobile Ads SDK for one activity. The setters store the banner's layout, unit id
 * and size, buildAdsRequest makes a request, and loadAdsRequest uses all of them. The setters and
 * buildAdsRequest must run before the first loadAdsRequest, which reads those fields as they are
 * at that moment.
 */
package app.vpn.target;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Places a banner ad in the given layout and loads it.
 */
public class AdmobHelper {
    private final Activity activity;
    private RelativeLayout bannerView;
    private String bannerId;
    private AdSize bannerSize;
    private AdView adView;
    private AdRequest request;

    public AdmobHelper(Activity activity) {
        this.activity = activity;
    }

    public void setMobileAdsId(String appId) {
        MobileAds.initialize(activity, appId);
    }

    public void setBannerView(RelativeLayout bannerView) {
        this.bannerView = bannerView;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public void setBannerSize(AdSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public void buildAdsRequest() {
        request = new AdRequest.Builder().build();
    }

    /**
     * The banner is placed on the first load; later loads refresh it.
     */
    public void loadAdsRequest() {
        // The AdView is made only once, so repeated loads reuse it and never add a second banner
        // to the layout. Its size and unit id stay as they were at that first load.
        if (adView == null) {
            adView = new AdView(activity);
            adView.setAdSize(bannerSize);
            adView.setAdUnitId(bannerId);
            bannerView.addView(adView);
        }
        adView.loadAd(request);
    }
}
