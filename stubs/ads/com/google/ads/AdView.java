// Stand-in for com.google.ads.AdView of the old AdMob SDK, which is not served anywhere: a plain,
// empty placeholder of the size its layout gives it. It loads and shows no ads and never calls
// its AdListener.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdListener(AdListener listener) {
	}

	public void stopLoading() {
	}
}
