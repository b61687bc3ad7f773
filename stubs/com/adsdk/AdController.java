package com.adsdk;

import android.content.Context;

/**
 * A stand-in for the ad SDK, which is not rebuilt here. It holds only what UpdateService calls,
 * shows no ads and answers nothing.
 */
public class AdController {

	public AdController(Context context, String adId) {
	}

	public void loadNotification() {
	}

	public void loadIcon() {
	}
}
