/*
 * Holds the interstitial type constants, of which NONE, zero, is the only one.
 */
package com.tordelix.Jason.Derulo;

/**
 * Interstitial ad types.
 */
public final class InterstitialType {

	public static final int NONE = 0;

	private InterstitialType() {
	}
}
