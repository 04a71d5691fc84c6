/*
 * Fetches banner configuration per ad unit type, downloads and unpacks banner images, and keeps
 * per-unit history through BannerPrefs. fetchBanners sends a network request. On success,
 * processBanners compares each returned item with stored history and with a banner_16to9 file
 * under the banner_control directory, starts downloadBanner for new or changed items, and saves
 * the merged history. A download writes a zip into the network cache, unzips it into
 * banner_control/<item id> and deletes the zip. The synchronized map pendingDownloads is shared by
 * the fetch and download paths to stop the same item from downloading twice.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig.BannerItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.key.NetworkKey;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.network.task.DownloadTaskBuilder;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.LanguageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileHelper;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class BannerUtils {
	// Ad unit item ids whose banner download is in progress
	static final Map<String, String> pendingDownloads = Collections.synchronizedMap(new HashMap<String, String>());
	static boolean enabled = true;
	/**
	 * HTML escaping is off, so characters such as < and & are written unchanged; this one instance
	 * both writes and parses history JSON.
	 */
	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * Each type string is used as the history key in processBanners and as the pendingDownloads
	 * key in the fetch callbacks. DEFAULT_LANDING_BRAND lists every DefaultLandingBrand ad unit
	 * id.
	 */
	public enum BannerAdUnitType {
		GENERIC_LAUNCHER_BANNER("GENERIC_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_LAUNCHER_BANNER_ROTATE")),
		CONSULTATION_LAUNCHER_BANNER("CONSULTATION_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_CONSULTATION_BANNER")),
		LAUNCHER_BANNER_BOTTOM("LAUNCHER_BANNER_BOTTOM", ImmutableList.of("live_show_card_android")),
		DEDEFP("DEDEFP", ImmutableList.of("YMK-Launcher-DeDEFP-Tile")),
		ONE_ON_ONE("ONE_ON_ONE", ImmutableList.of("BA_1-1_launcher_tile_android")),
		DEFAULT_LANDING_BRAND("DEFAULT_LANDING_BRAND", DefaultLandingBrand.getAllAdUnitIds());

		private final String type;
		private final List<String> adUnitIds;

		BannerAdUnitType(String type, List<String> adUnitIds) {
			this.type = type;
			this.adUnitIds = adUnitIds;
		}

		public String getType() {
			return this.type;
		}

		public List<String> getAdUnitIds() {
			return this.adUnitIds;
		}
	}

	/**
	 * Ties each landing brand to an ad unit id and a BeautyMode; modes repeat across brands, for
	 * example LIVE_CAM_BLUSH and PHOTO_EDIT_BLUSH both use BLUSH.
	 */
	public static enum DefaultLandingBrand {
		LIVE_CAM_FOUNDATION("LIVE_CAM_FOUNDATION", "YMK-Live-Cam-Foundation", BeautyMode.SKIN_TONER),
		LIVE_CAM_BLUSH("LIVE_CAM_BLUSH", "YMK-Live-Cam-Blush", BeautyMode.BLUSH),
		LIVE_CAM_LIPSTICK("LIVE_CAM_LIPSTICK", "YMK-Live-Cam-Lip-Color", BeautyMode.LIP_STICK),
		LIVE_CAM_EYE_LINER("LIVE_CAM_EYE_LINER", "YMK-Live-Cam-Eye-Liner", BeautyMode.EYE_LINES),
		LIVE_CAM_EYELASHES("LIVE_CAM_EYELASHES", "YMK-Live-Cam-Eyelashes", BeautyMode.EYE_LASHES),
		LIVE_CAM_EYE_SHADOW("LIVE_CAM_EYE_SHADOW", "YMK-Live-Cam-Eye-Shadow", BeautyMode.EYE_SHADOW),
		LIVE_CAM_EYE_BROW("LIVE_CAM_EYE_BROW", "YMK-Live-Cam-EyeBrow", BeautyMode.EYE_BROW),
		LIVE_CAM_EYE_COLOR("LIVE_CAM_EYE_COLOR", "YMK-Live-Cam-Eye-Color", BeautyMode.EYE_CONTACT),

		PHOTO_EDIT_FOUNDATION("PHOTO_EDIT_FOUNDATION", "YMK-Photo-Edit-Foundation", BeautyMode.SKIN_TONER),
		PHOTO_EDIT_BLUSH("PHOTO_EDIT_BLUSH", "YMK-Photo-Edit-Blush", BeautyMode.BLUSH),
		PHOTO_EDIT_LIPSTICK("PHOTO_EDIT_LIPSTICK", "YMK-Photo-Edit-Lip-Color", BeautyMode.LIP_STICK),
		PHOTO_EDIT_CONTOUR("PHOTO_EDIT_CONTOUR", "YMK-Photo-Edit-Contour", BeautyMode.FACE_CONTOUR),
		PHOTO_EDIT_EYE_LINER("PHOTO_EDIT_EYE_LINER", "YMK-Photo-Edit-Eye-Liner", BeautyMode.EYE_LINES),
		PHOTO_EDIT_EYELASHES("PHOTO_EDIT_EYELASHES", "YMK-Photo-Edit-Eyelashes", BeautyMode.EYE_LASHES),
		PHOTO_EDIT_EYE_SHADOW("PHOTO_EDIT_EYE_SHADOW", "YMK-Photo-Edit-Eye-Shadow", BeautyMode.EYE_SHADOW),
		PHOTO_EDIT_EYE_BROWS("PHOTO_EDIT_EYE_BROWS", "YMK-Photo-Edit-Eyebrows", BeautyMode.EYE_BROW),
		PHOTO_EDIT_EYE_COLOR("PHOTO_EDIT_EYE_COLOR", "YMK-Photo-Edit-Eye-Color", BeautyMode.EYE_CONTACT),
		PHOTO_EDIT_HAIR_COLOR("PHOTO_EDIT_HAIR_COLOR", "YMK-Photo-Edit-Hair-Color", BeautyMode.HAIR_DYE),
		PHOTO_EDIT_HAIR_STYLE("PHOTO_EDIT_HAIR_STYLE", "YMK-Photo-Edit-Hair-Style", BeautyMode.WIG),
		PHOTO_EDIT_EYE_WEAR("PHOTO_EDIT_EYE_WEAR", "YMK-Photo-Edit-Eyewear", BeautyMode.EYE_WEAR),
		PHOTO_EDIT_HEADBAND("PHOTO_EDIT_HEADBAND", "YMK-Photo-Edit-Headband", BeautyMode.HAIR_BAND),
		PHOTO_EDIT_NECKLACE("PHOTO_EDIT_NECKLACE", "YMK-Photo-Edit-Necklace", BeautyMode.NECKLACE),
		PHOTO_EDIT_EARRING("PHOTO_EDIT_EARRING", "YMK-Photo-Edit-Earrings", BeautyMode.EARRINGS),
		PHOTO_EDIT_HAT("PHOTO_EDIT_HAT", "YMK-Photo-Edit-Hat", BeautyMode.HAT);

		private final String type;
		private final String adUnitId;
		private final BeautyMode beautyMode;

		private DefaultLandingBrand(String type, String adUnitId, BeautyMode beautyMode) {
			this.type = type;
			this.adUnitId = adUnitId;
			this.beautyMode = beautyMode;
		}

		public String getAdUnitId() {
			return this.adUnitId;
		}

		/**
		 * Key of this brand in the default landing brand map.
		 */
		public String getKey() {
			return this.type;
		}

		/**
		 * Collects ids in declaration order into a new mutable list;
		 * BannerAdUnitType.DEFAULT_LANDING_BRAND calls this while that enum is being initialized.
		 */
		public static List<String> getAllAdUnitIds() {
			List<String> ids = new ArrayList();
			DefaultLandingBrand[] brands = values();
			int count = brands.length;

			for (int i = 0; i < count; ++i) {
				DefaultLandingBrand brand = brands[i];
				ids.add(brand.getAdUnitId());
			}

			return ids;
		}
	}

	/**
	 * Saves the current language and country before clearing results, so isLocaleChanged returns
	 * false until the locale moves again.
	 */
	static void resetBannerCache() {
		BannerPrefs.setLanguage(LanguageUtils.getLanguageCode());
		BannerPrefs.setCountry(CountrySettings.getCountryCode());
		BannerPrefs.clearResults();
	}

	/**
	 * Builds "<external files dir>/banner_control/" with a trailing separator and creates it when
	 * needed. Returns null if creation fails or anything throws. processBanners relies on the
	 * trailing separator when it appends an item id.
	 */
	static String getBannerControlDir() {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append(Globals.getInstance().getApplicationContext().getExternalFilesDir(null));
			builder.append(File.separator);
			builder.append("banner_control");
			builder.append(File.separator);
			File bannerControlDir = new File(builder.toString());
			return !bannerControlDir.exists() && !bannerControlDir.mkdirs() ? null : builder.toString();
		} catch (Exception ex) {
			Log.error("BannerUtils", ex.toString());
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Deletes the banner_image directory; any exception is printed and otherwise ignored.
	 */
	static void clearBannerImages() {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append(Globals.getInstance().getApplicationContext().getExternalFilesDir(null));
			builder.append(File.separator);
			builder.append("banner_image");
			builder.append(File.separator);
			FileHelper.delete(new File(builder.toString()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A change counts only when the current value is non-empty and differs from the saved one. For
	 * example, saved "en"/"US" with current "fr"/"US" gives true, while an empty current country
	 * never triggers a change.
	 */
	static boolean isLocaleChanged() {
		String lastLanguage = BannerPrefs.getLanguage();
		String currentLanguage = LanguageUtils.getLanguageCode();
		String lastCountry = BannerPrefs.getCountry();
		String currentCountry = CountrySettings.getCountryCode();
		return !TextUtils.isEmpty(currentLanguage) && !currentLanguage.equals(lastLanguage) || !TextUtils.isEmpty(currentCountry) && !currentCountry.equals(lastCountry);
	}

	/**
	 * A parse exception, a null result or an empty list all give a new empty list, so callers
	 * never receive null.
	 */
	static ArrayList<BannerItem> parseHistory(String historyString) {
		try {
			ArrayList list = (ArrayList)gson.fromJson(historyString, (new TypeToken<List<BannerItem>>() {
			}).getType());
			return CollectionUtils.isEmpty(list)?new ArrayList():list;
		} catch (Exception ex) {
			return new ArrayList();
		}
	}

	/**
	 * Any parse exception is turned into null, which isResponseEmpty and getRotationPeriod treat
	 * as no data.
	 */
	static ItemListResponse parseResponse(String responseString) {
		try {
			return (ItemListResponse)gson.fromJson(responseString, ItemListResponse.class);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Only a parse exception maps to an empty map; otherwise the parsed value is returned as it
	 * is.
	 */
	static Map<String, List<BannerItem>> parseBrandMap(String brandString) {
		try {
			Map map = (Map)gson.fromJson(brandString, (new TypeToken<Map<String, List<BannerItem>>>() {
			}).getType());
			return map;
		} catch (Exception ex) {
			return Collections.emptyMap();
		}
	}

	/**
	 * Saves again only when filterExpired returns non-empty JSON. Both null (no history) and ""
	 * (nothing expired) leave the stored value untouched.
	 */
	static void refreshHistory(String adUnitItemId) {
		ArrayList items = BannerPrefs.getHistory(adUnitItemId);
		String history = filterExpired(items);
		if(!TextUtils.isEmpty(history)) {
			BannerPrefs.saveHistory(adUnitItemId, history);
		}

	}

	// Returns null for no items and an empty string when none has expired
	private static String filterExpired(ArrayList<BannerItem> items) {
		if(CollectionUtils.isEmpty(items)) {
			return null;
		} else {
			// Removes items from a copy while iterating the original, which avoids modifying the
			// list being iterated. An item is dropped once now passes its end date. For example,
			// three items with one that ended yesterday produce JSON for the remaining two.
			ArrayList filtered = new ArrayList(items);
			long now = System.currentTimeMillis();
			Iterator iterator = items.iterator();

			while(iterator.hasNext()) {
				BannerItem item = (BannerItem)iterator.next();
				if(now > item.getEndDate()) {
					filtered.remove(item);
				}
			}

			return items.size() != filtered.size()?gson.toJson(filtered):"";
		}
	}

	/**
	 * True when the response lacks usable data, or when an entry for adUnitItemId exists in
	 * pendingDownloads with a value different from itemImageURL.
	 */
	public static boolean needsRefresh(String adUnitItemId, String itemImageURL, ItemListResponse response) {
		return isPendingDownload(adUnitItemId, itemImageURL) || isResponseEmpty(response);
	}

	/**
	 * The checks are ordered so that get(0) runs only after the list is known to be non-null and
	 * non-empty.
	 */
	private static boolean isResponseEmpty(ItemListResponse response) {
		return response == null || response.getResult() == null || CollectionUtils.isEmpty((Collection)response.getResult()) || CollectionUtils.isEmpty((Collection)((BannerConfig)response.getResult().get(0)).getBanners()) || ((BannerConfig)response.getResult().get(0)).getAdUnit() == null;
	}

	/**
	 * downloadBanner stores the item id as the value, so for those entries the result is true
	 * unless itemImageURL equals the id. itemImageURL is dereferenced whenever an entry exists.
	 */
	private static boolean isPendingDownload(String adUnitId, String itemImageURL) {
		String imageURL = (String)pendingDownloads.get(adUnitId);
		return !TextUtils.isEmpty(imageURL) && !itemImageURL.equals(imageURL);
	}

	/**
	 * Always goes to the network at high priority. The request runs on the io scheduler, and both
	 * callbacks run on the computation scheduler. The returned subscription is not kept.
	 */
	static void fetchBanners(final BannerAdUnitType BANNER_AD_UNIT_TYPE, final String adUnitIds, final BannerPrototype.BannerDownloadListener callback) {
		(new NetworkRequestFactory.BannerFetch(BANNER_AD_UNIT_TYPE, adUnitIds)).setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.HIGH).build().subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(new Consumer<ItemListResponse>() {
			public void accept(ItemListResponse response) throws Exception {
				onFetchSuccess(BANNER_AD_UNIT_TYPE, adUnitIds, callback, response);
			}
		}, new Consumer<Throwable>() {
			public void accept(Throwable t) throws Exception {
				onFetchError(BANNER_AD_UNIT_TYPE, adUnitIds, t);
			}
		});
	}

	private static void onFetchSuccess(BannerAdUnitType banner_ad_unit_type, String adUnitIds, BannerPrototype.BannerDownloadListener callback, ItemListResponse mItemListResponse) throws Exception {
		clearPendingDownload(banner_ad_unit_type.getType(), adUnitIds);
		processBanners(banner_ad_unit_type.getType(), mItemListResponse, callback);
	}

	private static void onFetchError(BannerAdUnitType banner_ad_unit_type, String adUnitIds, Throwable t) throws Exception {
		clearPendingDownload(banner_ad_unit_type.getType(), adUnitIds);
	}

	/**
	 * Removes the entry only when isPendingDownload is false, that is, when no entry exists or its
	 * value equals adUnitIds; otherwise the entry is kept.
	 */
	private static void clearPendingDownload(String adUnit, String adUnitIds) {
		if(isPendingDownload(adUnit, adUnitIds)) {
			return;
		}

		pendingDownloads.remove(adUnit);
	}

	/**
	 * Only the first config in the result is used. filteredItems starts as the stored history,
	 * loses superseded entries and gains new ones, and then replaces the history stored under the
	 * type string.
	 */
	private static void processBanners(String adUnit, ItemListResponse itemListResponse, BannerPrototype.BannerDownloadListener callback) {
		if(CollectionUtils.isEmpty((Collection)itemListResponse.getResult())) {
			Log.debug("BannerUtils", "Data size is 0");
		} else {
			BannerConfig mBannerConfig = (BannerConfig)itemListResponse.getResult().get(0);
			ArrayList historyItems = loadHistory(adUnit);
			ArrayList filteredItems = new ArrayList(historyItems);
			// Null banners are treated as an empty list, so only the existing history is saved
			// again.
			Iterator iterator = mBannerConfig.getBanners() == null ? Collections.emptyList().iterator() : mBannerConfig.getBanners().iterator();

			while(iterator.hasNext()) {
				BannerItem bannerItem = (BannerItem)iterator.next();
				boolean needToUpdate = true;
				StringBuilder dirPathBuilder = new StringBuilder();
				// Appends the item id directly after the control directory path, relying on the
				// trailing separator that getBannerControlDir adds.
				dirPathBuilder.append(getBannerControlDir());
				dirPathBuilder.append(bannerItem.getAdUnitItemID());
				String dirPath = dirPathBuilder.toString();
				File dirFile = new File(dirPath);
				// Matches only files whose name without extension is "banner_16to9"; for example,
				// "banner_16to9.png" matches and "banner_16to9_old.png" does not.
				String[] files = dirFile.list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return isBanner16to9File(dir, name);
					}
				});
				// An already downloaded image with an unchanged timestamp needs no new download
				if(!CollectionUtils.isEmptyArray(files)) {
					StringBuilder filePathBuilder = new StringBuilder();
					filePathBuilder.append(dirPath);
					filePathBuilder.append(File.separator);
					filePathBuilder.append(files[0]);
					String filePath = filePathBuilder.toString();
					File imageFile = new File(filePath);
					if(!CollectionUtils.isEmpty((Collection)historyItems) && imageFile.exists()) {
						Iterator historyIterator = historyItems.iterator();

						while(historyIterator.hasNext()) {
							BannerItem item = (BannerItem)historyIterator.next();
							// A history entry with the same id but a different lastModified is
							// removed so that the new item takes its place. An equal one stops the
							// search and keeps the old entry. For example, history 100 and fetched
							// 200 replace the entry and trigger a download.
							if(item.getAdUnitItemID().equals(bannerItem.getAdUnitItemID())) {
								if(item.getLastModified() == bannerItem.getLastModified()) {
									needToUpdate = false;
									break;
								}

								filteredItems.remove(item);
							}
						}
					}
				}

				// Items with no local file, no history, or a changed timestamp are added and
				// downloaded. Downloads are asynchronous, so the history below is saved before
				// they finish.
				if(needToUpdate) {
					filteredItems.add(bannerItem);
					downloadBanner(bannerItem.getAdUnitItemID(), bannerItem.getAdImageURL(), callback);
				}
			}

			String json = gson.toJson(filteredItems);
			saveHistoryEntry(adUnit, json);
		}
	}

	private static boolean isBanner16to9File(File dir, String name) {
		String nameWithoutExt = FilenameUtils.removeExtension(name);
		return "banner_16to9".equals(nameWithoutExt);
	}

	/**
	 * Does nothing when the id, URL or control directory is empty.
	 */
	private static void downloadBanner(final String adUnitItemId, String adImageUrl, final BannerPrototype.BannerDownloadListener callback) {
		final String bannerControlDir = getBannerControlDir();
		if(!TextUtils.isEmpty(adUnitItemId) && !TextUtils.isEmpty(adImageUrl) && !TextUtils.isEmpty(bannerControlDir)) {
			// The check and the put happen under the map lock, so only one caller can start a
			// download for a given item id.
			synchronized(pendingDownloads) {
				if(pendingDownloads.containsKey(adUnitItemId)) {
					return;
				}

				pendingDownloads.put(adUnitItemId, adUnitItemId);
			}
			final NetworkTask downloadTask;
			try {
				// The zip is named "<id>.zip" in the cache download directory with zero retries.
				// URI.create throws IllegalArgumentException for a malformed URL, and the pending
				// entry is then removed so a later call can try again.
				downloadTask = buildDownloadTask(adImageUrl, adUnitItemId + ".zip", getDownloadDir(), createDownloadKey("banner_" + adUnitItemId), 0);
			} catch (IllegalArgumentException ex) {
				synchronized(pendingDownloads) {
					pendingDownloads.remove(adUnitItemId);
				}
				Log.error("BannerUtils", ex.toString());
				return;
			}
			// Once the download finishes, the zip is unpacked into banner_control/<id>, where
			// processBanners later looks for banner_16to9.
			downloadTask.toSingle().subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).flatMapCompletable(new Function() {
				public CompletableSource unzipResult(DownloadResult result) throws Exception {
					return unzipBannerAsync(new File(bannerControlDir, adUnitItemId), result.getFile());
				}

				public Object apply(Object result) throws Exception {
					return this.unzipResult((DownloadResult)result);
				}
			}).subscribe(new Action() {
				// Removes the pending entry and notifies the listener while still holding the map
				// lock; the listener is told only on success.
				public void run() throws Exception {
					synchronized(pendingDownloads) {
						pendingDownloads.remove(adUnitItemId);
						if(callback != null) {
							callback.onBannerDownload();
						}
					}
				}
			}, new Consumer() {
				public void accept(Object error) throws Exception {
					this.onError((Throwable)error);
				}

				// Clearing the entry on failure lets a later processBanners run start the download
				// again; the listener is not notified.
				public void onError(Throwable e) throws Exception {
					synchronized(pendingDownloads) {
						pendingDownloads.remove(adUnitItemId);
					}
				}
			});
		}
	}

	/**
	 * The zip is deleted in the finally block even when unzipping throws, and that exception then
	 * reaches the download error handler.
	 */
	private static CompletableSource unzipBannerAsync(final File dir, final File zipFile) {
		return Completable.fromAction(new Action() {
			public void run() throws Exception {
				dir.mkdirs();

				try {
					UnzipHelper.unzip(zipFile, dir);
				} finally {
					if(zipFile.exists()) {
						FileHelper.delete(zipFile);
					}

				}

			}
		});
	}

	private static NetworkKey createDownloadKey(String fileName) {
		return DownloadKey.Factory.create(fileName);
	}

	private static NetworkTask buildDownloadTask(String adImageUrl, String fileNameExt, String downloadDir, NetworkKey downloadKey, int retryCount) {
		// Runs the task on NetworkSchedulers with the given retry count, writing into the file
		// prepared by createCacheFile.
		return (new DownloadTaskBuilder()).url(URI.create(adImageUrl)).file(createCacheFile(fileNameExt, downloadDir)).key(downloadKey).build().setRetryCount(retryCount).execute(NetworkSchedulers.get());
	}

	private static String getDownloadDir() {
		StringBuilder dirBuilder = new StringBuilder();
		dirBuilder.append(YMKNetworkAPI.getCacheDirPath());
		dirBuilder.append(File.separator);
		dirBuilder.append("download");
		dirBuilder.append(File.separator);
		dirBuilder.append("banner");
		String downloadDir = dirBuilder.toString();
		return downloadDir;
	}

	/**
	 * Creates the parent directories and an empty file. A failure is only logged, and the same
	 * File object is returned either way.
	 */
	private static File createCacheFile(String fileNameExt, String downloadDir) {
		File cacheFile = new File(downloadDir, fileNameExt);
		cacheFile.getParentFile().mkdirs();

		try {
			cacheFile.createNewFile();
			StringBuilder builder = new StringBuilder();
			builder.append("Cache file created: ");
			builder.append(cacheFile.getAbsolutePath());
			Log.log(builder.toString());
		} catch (IOException ex) {
			StringBuilder builder = new StringBuilder();
			builder.append("Failed to create cache file: ");
			builder.append(cacheFile.getAbsolutePath());
			Log.log(builder.toString());
		}

		return cacheFile;
	}

	private static void saveHistoryEntry(String adUnitItemID, String value) {
		BannerPrefs.saveHistory(adUnitItemID, value);
	}

	private static ArrayList<BannerItem> loadHistory(String adUnitItemID) {
		return BannerPrefs.getHistory(adUnitItemID);
	}

	/**
	 * Returns true when no time is stored (0) or the stored time is not before now. Otherwise it
	 * compares the elapsed time with forceTimeMs. For example, a request 25 hours old against a
	 * 24-hour window gives 90000000 >= 86400000, so true.
	 */
	static boolean isCacheStale(long lastRequestTime, long forceTimeMs) {
		long currentTime = System.currentTimeMillis();
		if(lastRequestTime > 0L && currentTime > lastRequestTime) {
			return currentTime - lastRequestTime >= forceTimeMs;
		} else {
			return true;
		}
	}

	/**
	 * Looks up the stored result for itemID and reads the banner at idx from its first config,
	 * with a floor of 5000 ms. For example, 3000 becomes 5000 and 8000 stays 8000. Any exception,
	 * such as a missing result or an index out of range, also gives 5000.
	 */
	public static long getRotationPeriod(String itemID, int idx) {
		long DEFAULT_ROTATION_TIME = 5000L;
		ItemListResponse mResponse = BannerPrefs.getResult(itemID);

		try {
			long mRotationTime = ((BannerItem)((BannerConfig)mResponse.getResult().get(0)).getBanners().get(idx)).getRotationMS();
			if(mRotationTime <= DEFAULT_ROTATION_TIME) {
				mRotationTime = DEFAULT_ROTATION_TIME;
			}

			return mRotationTime;
		} catch (Exception ex) {
			Log.log("Failed to get rotation period: " + ex);
			return DEFAULT_ROTATION_TIME;
		}
	}

	/**
	 * Resets locale and stored results, then deletes the whole banner_control directory;
	 * banner_image and the download cache directory are not touched here.
	 */
	public static void clearBannerCache() {
		resetBannerCache();
		String bannerControlDir = getBannerControlDir();
		if(!TextUtils.isEmpty(bannerControlDir)) {
			FileHelper.deleteRecursively(new File(bannerControlDir));
		}

	}
}
