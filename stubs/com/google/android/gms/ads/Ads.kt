// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not served here. There is no
// ad server: every loadAd reports onAdFailedToLoad with code 3 (no fill) on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

object MobileAds {
    // The listener is called on the main looper once "initialised".
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        Handler(Looper.getMainLooper()).post { listener() }
    }
}

class AdView(context: Context) : FrameLayout(context) {

    var adUnitId: String = ""

    var adListener: AdListener = AdListener()

    private var size: AdSize? = null

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    // Nothing loads or refreshes here, so there is nothing to release.
    fun destroy() {}

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            adListener.onAdFailedToLoad(LoadAdError(NO_FILL, "No fill: there is no ad server here."))
        }
    }

    private companion object {
        const val NO_FILL = 3
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        // The width is kept; the height is the usual banner height.
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize(width, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class LoadAdError(val code: Int, val message: String)
