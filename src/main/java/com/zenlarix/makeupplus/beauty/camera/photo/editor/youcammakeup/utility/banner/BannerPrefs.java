/*
 * Keeps banner state in one PreferenceStore named "YOUPERFECT_BANNER": the locale last used for
 * banners, raw fetch results and download history per key, per-unit last request times, and the
 * default landing brand JSON. Result and history keys are built by adding "_RESULT" or "_HISTORY"
 * to the given id and are also recorded in a tracked key set, so clearResults can delete them
 * later. Request times and the landing brand are not tracked that way. Readers hand the stored
 * JSON, or "" when absent, to BannerUtils parsers for conversion.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BannerPrefs {
	private static PreferenceStore getPrefs() {
		return BannerPrefs.PrefsHolder.prefs;
	}

	static void setCountry(String country) {
		getPrefs().putString("CURRENT_COUNTRY", country);
	}

	static String getCountry() {
		return getPrefs().getString("CURRENT_COUNTRY", "");
	}

	static void setLanguage(String language) {
		getPrefs().putString("CURRENT_LANGUAGE", language);
	}

	static String getLanguage() {
		return getPrefs().getString("CURRENT_LANGUAGE", "");
	}

	/**
	 * Deletes every tracked result and history key, then resets the tracked set to empty; last
	 * request times and the landing brand entry are kept.
	 */
	static void clearResults() {
		Iterator iterator = getResultKeys().iterator();

		while(iterator.hasNext()) {
			String adUnitItemID = (String)iterator.next();
			getPrefs().remove(adUnitItemID);
		}

		getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", new HashSet());
	}

	// Tracks every stored key so that clearResults can remove them
	private static void addResultKey(String adUnitItemID) {
		// Works on the fresh copy from getResultKeys and writes the whole set back; adding a key
		// that is already present leaves the set unchanged.
		Set set = getResultKeys();
		set.add(adUnitItemID);
		getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", set);
	}

	/**
	 * Returns a new HashSet copy of the stored set, or an empty one when nothing is stored, so
	 * callers can add to it before writing it back.
	 */
	private static Set<String> getResultKeys() {
		HashSet defValues = new HashSet();
		Set resultSet = getPrefs().getStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", defValues);
		return Sets.newHashSet((Iterable)(CollectionUtils.isEmpty(resultSet)?defValues:resultSet));
	}

	public static void saveResult(String adUnitItemID, String value) {
		StringBuilder builder = new StringBuilder();
		builder.append(adUnitItemID);
		builder.append("_RESULT");
		String key = builder.toString();
		// The key is recorded before the value is written; for example, id "A1" is stored under
		// "A1_RESULT".
		addResultKey(key);
		getPrefs().putString(key, value);
	}

	public static ItemListResponse getResult(String adUnitItemID) {
		StringBuilder builder = new StringBuilder();
		builder.append(adUnitItemID);
		builder.append("_RESULT");
		String key = builder.toString();
		// An absent key yields "", and a parse failure makes parseResponse return null.
		String jsonData = getPrefs().getString(key, "");
		return BannerUtils.parseResponse(jsonData);
	}

	static void saveHistory(String adUnitItemID, String value) {
		StringBuilder builder = new StringBuilder();
		builder.append(adUnitItemID);
		builder.append("_HISTORY");
		String key = builder.toString();
		addResultKey(key);
		getPrefs().putString(key, value);
	}

	static ArrayList<BannerConfig.BannerItem> getHistory(String adUnitItemID) {
		StringBuilder builder = new StringBuilder();
		builder.append(adUnitItemID);
		builder.append("_HISTORY");
		String key = builder.toString();
		String jsonData = getPrefs().getString(key, "");
		return BannerUtils.parseHistory(jsonData);
	}

	/**
	 * Returns isCacheStale with a one-day window (86400000 ms): true when no time was stored, when
	 * the stored time is not before now, or when a day or more has passed. For example, a request
	 * saved 3 hours ago gives 10800000 < 86400000, so the result is false.
	 */
	static boolean wasRequestedToday(String adUnit) {
		if(TextUtils.isEmpty(adUnit)) {
			return false;
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append(adUnit);
			builder.append("_LAST_REQUEST_TIME");
			String key = builder.toString();
			long lastRequestTime = getPrefs().getLong(key, 0L);
			return BannerUtils.isCacheStale(lastRequestTime, 86400000L);
		}
	}

	public static void setLastRequestTime(String adUnit, long requestTime) {
		// Empty units and negative times are ignored; 0 is stored, and isCacheStale treats it like
		// no request.
		if(!TextUtils.isEmpty(adUnit) && requestTime >= 0L) {
			StringBuilder builder = new StringBuilder();
			builder.append(adUnit);
			builder.append("_LAST_REQUEST_TIME");
			String key = builder.toString();
			getPrefs().putLong(key, requestTime);
		}
	}

	public static void saveDefaultLandingBrand(String value) {
		// Stored under the type string "DEFAULT_LANDING_BRAND" rather than a tracked suffixed key,
		// so clearResults leaves it in place.
		String key = BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType();
		getPrefs().putString(key, value);
	}

	public static Map<String, List<BannerConfig.BannerItem>> getDefaultLandingBrandMap() {
		String key = BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType();
		String jsonData = getPrefs().getString(key, "");
		return BannerUtils.parseBrandMap(jsonData);
	}

	/**
	 * The holder delays creating the store until getPrefs first touches it, through the JVM's lazy
	 * class initialization.
	 */
	private static class PrefsHolder {
		static final PreferenceStore prefs = new PreferenceStore("YOUPERFECT_BANNER");
	}
}
