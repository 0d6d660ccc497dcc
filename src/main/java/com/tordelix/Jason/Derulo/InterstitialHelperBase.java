/*
 * Declares what an interstitial ad helper must answer: its type, its preload and loading state,
 * and whether an ad is available and should be shown for an activity. getName defaults to none.
 */
package com.tordelix.Jason.Derulo;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers.
 */
public abstract class InterstitialHelperBase {

	public String getName() {
		return "none";
	}

	protected abstract int getType();

	protected abstract boolean isPreloaded();

	protected abstract void preload();

	protected abstract boolean isLoading();

	protected abstract boolean isAvailable(Activity activity);

	protected abstract boolean shouldShow(Activity activity);
}
