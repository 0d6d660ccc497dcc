/*
 * Interstitial helper under the name "appbrain" that never loads or shows anything: its type is
 * NONE, preload is empty, and every status check returns false whatever activity is passed.
 */
package com.tordelix.Jason.Derulo;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

	@Override
	public final String getName() {
		return "appbrain";
	}

	@Override
	protected final int getType() {
		return InterstitialType.NONE;
	}

	@Override
	protected final boolean isPreloaded() {
		return false;
	}

	@Override
	protected final void preload() {

	}

	@Override
	protected final boolean isLoading() {
		return false;
	}

	@Override
	protected final boolean isAvailable(Activity activity) {
		return false;
	}

	@Override
	protected final boolean shouldShow(Activity activity) {
		return false;
	}
}
