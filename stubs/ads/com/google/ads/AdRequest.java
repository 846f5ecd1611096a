// Stand-in for com.google.ads.AdRequest of the old AdMob SDK (not served anywhere): only its
// ErrorCode, the reason given to AdListener.onFailedToReceiveAd.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
