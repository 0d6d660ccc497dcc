/*
 * Interstitial helper that does nothing, with type NONE, an empty preload and false from every
 * check.
 */
package com.tordelix.Jason.Derulo;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {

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

	/**
	 * Returns false for any activity, null included, since the argument is never read.
	 */
	@Override
	protected final boolean shouldShow(Activity activity) {
		return false;
	}
}
