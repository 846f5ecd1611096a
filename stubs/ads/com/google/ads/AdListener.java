// Stand-in for com.google.ads.AdListener of the old AdMob SDK (not served anywhere): the
// callbacks of an AdView, which the stand-in AdView never calls.
package com.google.ads;

public interface AdListener {
	public void onDismissScreen(Ad ad);

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	public void onLeaveApplication(Ad ad);

	public void onPresentScreen(Ad ad);

	public void onReceiveAd(Ad ad);
}
