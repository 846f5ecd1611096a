// Stand-in for com.google.ads.Ad of the old AdMob SDK (not served anywhere): the type of an ad
// in AdListener's callbacks.
package com.google.ads;

public interface Ad {
}
