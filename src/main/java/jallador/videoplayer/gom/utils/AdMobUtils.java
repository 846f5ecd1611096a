/*
 * Wires an AdMob banner into a screen, finding it by the adView and adview_container ids in either
 * a fragment's view or an activity. Both lookup overloads end in the two-argument overload. In the
 * pro version it stops the banner and removes it from its container. Otherwise it installs a
 * listener that hides the banner when an ad fails to load and shows it again when one arrives.
 */
package jallador.videoplayer.gom.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;

public class AdMobUtils {
	public static void setUpAdView(Fragment fragment){
		View view = null;
		// A null fragment, or one whose view has not been created yet, leaves view null, so
		// nothing happens.
		if (fragment!=null)
			view = fragment.getView();
		if (view!=null){
			final LinearLayout contenitore = (LinearLayout) view.findViewById(R.id.adview_container);
			final AdView adview = (AdView) view.findViewById(R.id.adView);
			if (adview != null)
				AdMobUtils.setUpAdView(adview,contenitore);
		}
	}
	
	public static void setUpAdView(Activity activity){
		if (activity!=null){
			final LinearLayout contenitore = (LinearLayout) activity.findViewById(R.id.adview_container);
			final AdView adview = (AdView) activity.findViewById(R.id.adView);
			if (adview != null && contenitore != null)
				AdMobUtils.setUpAdView(adview,contenitore);
		}
	}
	
	public static void setUpAdView(final AdView adview,final LinearLayout contenitore){
		if (App.isProVersion()){
			adview.stopLoading();
			contenitore.removeView(adview);
		}
		else {		     
			// Only the failure and receive callbacks act. GONE makes a failed banner take no
			// layout space, and VISIBLE restores it.
			adview.setAdListener(new AdListener() {
		    @Override
		    public void onDismissScreen(Ad arg0) {
		    }

		    @Override
		    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		    	adview.setVisibility(View.GONE);
		    }

		    @Override
		    public void onLeaveApplication(Ad arg0) {
		    }

		    @Override
		    public void onPresentScreen(Ad arg0) {
		    }

		    @Override
		    public void onReceiveAd(Ad arg0) {
		    	adview.setVisibility(View.VISIBLE);
		    }
			});
		}
	}
}
