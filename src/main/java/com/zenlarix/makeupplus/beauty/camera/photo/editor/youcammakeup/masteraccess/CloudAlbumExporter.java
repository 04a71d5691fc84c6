/*
 * Exports an edited photo as a JPEG and writes cloud-album metadata beside it: a copy of the
 * original image, an optional look file and a JSON description of the applied makeup. Each public
 * export returns a ListenableFuture that is filled in later, from AsyncTasks run on a four-thread
 * executor. Each export encodes into a temporary save folder, then runs a chain: filter-guid
 * lookup, access check, metadata write, copy to the final path, and finally either completion or
 * deletion of both files with a failure. DetailMetadataWriter turns each active beauty mode into a
 * feature entry, and all its serializers write into one shared metadata object.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.camera.exif.ExifInterface;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Color;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.ColorFeature;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.EyeContact;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Eyebrow;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Feature;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.HairDye;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Item;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Lipstick;
import com.cyberlink.beautycircle.service.CloudAlbumService.ExtraUploadDesc;
import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodec;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageEncodeParam;
import com.cyberlink.youcammakeup.jniproxy.UIImageFormat;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Photo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoRecordDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EditCenterListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.HairDyeEditData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.PatternEditData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CloudAlbumFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.PhotoQuality;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter.SupportMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LastLocationManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPUtils;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.futures.FluentFutures;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorValue;
import com.pf.ymk.model.YMKPrimitiveData.LipstickStyle;
import com.pf.ymk.model.YMKPrimitiveData.ProductDataItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Callers reach this class only through getInstance, because the constructor is private. All
 * callers therefore share one codec, one executor and one pending guid.
 */
public class CloudAlbumExporter
{
	/**
	 * Every encode writes here first, and the image is copied to its real destination only after
	 * the metadata is saved. prepareDirectories deletes and recreates this folder at the start of
	 * exportByTaskId and exportBitmaps.
	 */
	static final String savePhotoDir = TempFolderHelper.getTempFolder() + "/save_photo";
	/**
	 * Each export leaves three files here, all named after the saved image's base name: the
	 * original copy (.jpg), the look file (.mklk) and the description (.json). prepareDirectories
	 * only creates this folder and never wipes it; deleteMatchingFiles removes its files by
	 * extension.
	 */
	public static final String metadataDir = CloudAlbumFolderHelper.getCloudAlbumFolder() + "/metadata";

	/**
	 * The AsyncTasks below share this encoder. It opens files through the stream factory set in
	 * the constructor.
	 */
	final UIImageCodec imageCodec;
	/**
	 * Four named threads run the AsyncTasks of exportBitmaps, exportBuffer, exportDatabaseItem and
	 * saveBitmapToFile, so up to four encodes can run at once.
	 */
	private final ExecutorService executor;
	/**
	 * Holds the guid that saveAlbumDataFromBitmap passes to the look export. It starts as an empty
	 * string and is reset to one by clearPendingGuid after metadata is written.
	 */
	private String pendingGuid;
	/**
	 * exportDatabaseItem uses this settings database to find the album of a non-buffer task id.
	 */
	private final PhotoRecordDao database;

	private CloudAlbumExporter()
	{
		imageCodec = new UIImageCodec();
		executor = Executors.newFixedThreadPool(4, ThreadFactories.named("CloudAlbumExporter"));
		pendingGuid = "";
		database = MediaRepository.getSettingsDb();

		// The codec opens every output file through Exporter.openOutputStream instead of opening
		// paths itself. Any path given to encodeToFile is therefore opened by that method's rules.
		imageCodec.setOutputStreamFactory(new UIImageCodec.OutputStreamFactory()
		{
			@Override
			public OutputStream openStream(String path) throws FileNotFoundException
			{
				return Exporter.openOutputStream(path);
			}
		});
	}

	/**
	 * The holder class is initialised on the first call. JVM class initialisation guarantees that
	 * one instance is built, even when several threads call at once.
	 */
	public static CloudAlbumExporter getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Deletes the save folder, then makes sure both folders exist. It returns false only when a
	 * folder neither exists nor can be created. If the delete fails and the folder is still there,
	 * exists() is true and the check passes.
	 */
	private static boolean prepareDirectories()
	{
		File savePhotoFolder = new File(savePhotoDir);
		File metadataFolder = new File(metadataDir);
		FileHelper.delete(savePhotoFolder);
		return (savePhotoFolder.exists() || savePhotoFolder.mkdirs())
			&& (metadataFolder.exists() || metadataFolder.mkdirs());
	}

	/**
	 * The stored value is read once, by the next saveAlbumDataFromBitmap call made with a
	 * non-empty look guid.
	 */
	public void setPendingGuid(String guid)
	{
		pendingGuid = guid;
	}

	public String getPendingGuid()
	{
		return pendingGuid;
	}

	/**
	 * Resets to an empty string, so getPendingGuid returns "" rather than null after a clear.
	 */
	final void clearPendingGuid()
	{
		pendingGuid = "";
	}

	/**
	 * Picks the export path from the kind of task. Buffer tasks fetch their task info and export
	 * the in-memory image through exportBuffer. Other tasks go through exportTask and the photo
	 * database. The returned future mirrors whichever inner export runs.
	 */
	public ListenableFuture<Exporter.ExportResult> exportByTaskId(final long taskId,
																  final String looKGuid,
																  final String noEffectPattern)
	{
		final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

		// The folders must exist before any encode, because encodeToFile writes into savePhotoDir.
		// On failure the caller gets an already-failed future with MakeDirs.
		if (!prepareDirectories())
		{
			future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
			return future;
		}

		if (ViewEngine.TaskRole.isBufferTask(taskId))
		{
			// Passing null as the second argument asks for the task info with no extra option. The
			// answer arrives asynchronously, in the callback below.
			ListenableFuture<BeautifierTaskInfo> getBufferTask = Exporter.getTaskInfo(taskId, null);
			FutureHelper.addCallback(getBufferTask, new FutureCallbackAdapter<BeautifierTaskInfo>(){
				@Override
				public void onSuccess(BeautifierTaskInfo info)
				{
					handleTaskInfo(info);
				}

				protected void handleTaskInfo(BeautifierTaskInfo info)
				{
					// A null task info reports the same OutOfMemory error as a failed lookup, so
					// the caller cannot tell the two cases apart.
					if (null == info)
					{
						future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
						return;
					}
					// GPS data is added only for task id -7L, and only while the save-location
					// setting is on. Any other buffer task is exported without a location.
					boolean addLocation = taskId == -7L &&
										   QuickLaunchPreferenceHelper.isSaveLocationEnabled();

					// Buffer exports are always encoded with ImageRotate0, because this path has
					// no stored orientation to apply.
					ListenableFuture<Exporter.ExportResult> exportTask = exportBuffer(
						taskId, UIImageOrientation.ImageRotate0, looKGuid, info.getImageHolder(), addLocation, noEffectPattern
					);

					// setFuture binds the outer future to the inner export, so the inner success
					// value or exception passes straight through to the caller.
					future.setFuture(exportTask);
				}

				@Override
				public void onFailure(Throwable e)
				{
					future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
				}
			});
		}
		else
		{
			// Non-buffer tasks also share the directory preparation done above. exportTask does
			// not repeat it.
			ListenableFuture<Exporter.ExportResult> exportTask = exportTask(taskId, looKGuid, noEffectPattern);
			future.setFuture(exportTask);
		}

		return future;
	}

	/**
	 * Exports a bitmap supplied by the caller instead of a task buffer. The thumbnail becomes the
	 * metadata's original copy, and dataEditCenter supplies the features in place of the current
	 * editor state.
	 */
	@SuppressLint("StaticFieldLeak")
	public ListenableFuture<Exporter.ExportResult> exportBitmaps(final Bitmap thumnail, final Bitmap image, final String looKGuid, final DataEditCenter dataEditCenter)
	{
		final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

		if (!prepareDirectories())
		{
			future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
			return future;
		}

		// executeOnExecutor sends the task to this class's thread pool instead of the default
		// serial AsyncTask queue, so it can run beside other exports.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// With quick launch enabled, both the folder check and the file name below use the
				// quick-launch location.
				final String resolutionPath = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ? Exporter.getQuickLaunchFolderPath() : Exporter.getExportFolderPath();
				File resoutionFile = new File(resolutionPath);
				// The access check is skipped when the export folder is already ready.
				// checkFolderAccess receives the future; when it returns false this method only
				// stops and sets no error of its own.
				boolean resolutionFolderAccessible = Exporter.isExportFolderReady() || Exporter.checkFolderAccess(future, resoutionFile);
				if (!resolutionFolderAccessible)
					return null;

				// A new holder wraps the caller's bitmap. It is released here only when the encode
				// fails; otherwise it goes to completeExport.
				ImageHolder imageHolder = new ImageHolder();
				imageHolder.setBitmap(image);
				final UIImageOrientation orientation = UIImageOrientation.ImageRotate0;

				try
				{
					final UIImageBuffer imageData = imageHolder.getImageBuffer();
					final UIImageEncodeParam encodeParams = new UIImageEncodeParam(100, orientation);

					final File originalDestination = new File(QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ?
						Exporter.newQuickLaunchFilePath() :
						Exporter.newBufferFilePath());

					// The temporary file takes the final file's name inside savePhotoDir. The
					// image stays there until copyToDestination moves it to originalDestination.
					final File saveDestination = new File(savePhotoDir, originalDestination.getName());

					// The EXIF block always starts from Exporter.exifDefaults. GPS tags are added
					// below only when a last location exists.
					ExifInterface exifWriter = new ExifInterface();
					exifWriter.setTags(Exporter.exifDefaults);
					Exporter.ExportLocation location = null;
					// The location and its extra data are prepared only when the setting is on and
					// a last location exists. Otherwise the export carries no location.
					if (QuickLaunchPreferenceHelper.isSaveLocationEnabled())
					{
						Location lastLocation = LastLocationManager.getInstance().getLastLocation();
						if (null != lastLocation) {
							location = new Exporter.ExportLocation();
							location.hasLocation = true;
							location.latitude = lastLocation.getLatitude();
							location.longitude = lastLocation.getLongitude();

							exifWriter.addGpsTags(lastLocation.getLatitude(), lastLocation.getLongitude());
						}
					}
					// This final copy lets the anonymous chain stages capture the location, which
					// may be null.
					final Exporter.ExportLocation exportLocation = location;

					// On an encode error, this path releases the holder and fails with the codec's
					// own error code. Unlike exportBuffer, it leaves any partly written file in
					// place.
					final UIImageCodecErrorCode errorCode = imageCodec.encodeToFile(saveDestination.getPath(), imageData, encodeParams, exifWriter);
					if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR)
					{
						imageHolder.release();
						future.setException(Exporter.toException(new Exporter.Error(errorCode)));
						return null;
					}

					// The chain has four stages. First the look guid becomes a filter guid, then
					// ExportOptions is built, then metadata is written and the image copied, and
					// finally the export completes or is cleaned up. An exception in any stage
					// fails the chain and with it the returned future.
					FluentFutures chain = FluentFutures.from(PanelDataCenter.getLookFilterGuid(looKGuid));
					chain = chain.transformAsync(new AsyncFunction<String, Object>()
					{
						@Override
						public ListenableFuture<Object> apply(String noEffectGuid)
								throws Exception
						{
							// Pairs the filter guid with the access result computed for the
							// caller's dataEditCenter.
							return loadExportOptions(dataEditCenter, noEffectGuid);
						}
					});

					chain = chain.transform(new Function<ExportOptions, Boolean>()
					{
						@Override
						public Boolean apply(ExportOptions options)
						{
							try
							{
								// A null options value throws here. propagate rethrows it, so the
								// copy never runs.
								ObjectUtils.checkNotNull(options);
								saveDataAndShare(options);
								// The Boolean returned by the copy decides the last stage: true
								// completes the export, while false or null deletes both files.
								return Exporter.copyToDestination(saveDestination.getPath(), originalDestination.getPath(), "image/*");
							}
							catch (Throwable e)
							{
								// propagate turns checked throwables into unchecked ones, because
								// Function.apply cannot declare them.
								throw ThrowableHelper.propagate(e);
							}
						}

						private void saveDataAndShare(ExportOptions options) throws Throwable
						{
							// saveAlbumDataFromBitmap logs and swallows its own errors. A metadata
							// failure therefore does not stop the copy that follows.
							saveAlbumDataFromBitmap(
								thumnail, saveDestination,
								imageData.getWidth(), imageData.getHeight(),
								looKGuid, dataEditCenter,
								options);
						}
					});

					chain = chain.transformAsync(new AsyncFunction<Boolean, Object>()
					{
						@Override
						public ListenableFuture<Object> apply(Boolean input) throws Exception
						{
							return exportFallback(
								originalDestination,
								errorCode,
								imageHolder,
								orientation,
								exportLocation,
								input);
						}

						// Boolean.TRUE.equals treats a null copy result as false. Both null and
						// false take the cleanup branch.
						private ListenableFuture exportFallback(
								final File originalDestination,
								final UIImageCodecErrorCode errorCode,
								final ImageHolder imageHolder,
								final UIImageOrientation orientation,
								final Exporter.ExportLocation location,
								final Boolean isOnSDCard)
								throws Exception
						{
							// Any copy result other than true deletes both files and reports
							// UIIMGCODEC_DISK_FULL, not the encode's code.
							if (!Boolean.TRUE.equals(isOnSDCard))
								return cleanupAndFail(saveDestination, originalDestination, imageHolder,
										UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
							// Task id -1L is passed because a bitmap export has no task. errorCode
							// is always UIIMGCODEC_NOERROR here, since failed encodes return
							// before the chain is built.
							return Exporter.completeExport(-1L, originalDestination, errorCode, imageHolder, orientation, location);
						}
					});
					// The future takes whatever the last stage yields, which is the result of
					// completeExport or of cleanupAndFail.
					future.setFuture((ListenableFuture<Exporter.ExportResult>) chain);
				}
				catch (Throwable e)
				{
					Log.e("CloudAlbumExporter", "", e);
					future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
				}
				return null;
			}

			private ListenableFuture loadExportOptions(final DataEditCenter dataEditCenter,
															   final String noEffectGuid)
					throws Exception
			{
				// The access check runs against the caller's dataEditCenter, not the current
				// editor data.
				return FluentFutures.from(IAPUtils.hasAccessAsync(dataEditCenter))
						.transform(new Function<IAPUtils.ItemAccessResult, ExportOptions>(){
							@Override
							public ExportOptions apply(IAPUtils.ItemAccessResult accessResult)
							{
								return toExportOptions(noEffectGuid, accessResult);
							}
						});
			}

			private ExportOptions toExportOptions(String noEffctGuid,
												  IAPUtils.ItemAccessResult itemAccessResult)
			{
				return new ExportOptions(noEffctGuid, itemAccessResult);
			}
		}.executeOnExecutor(executor);

		return future;
	}

	/**
	 * Handles the non-buffer route. It fetches the task info and hands its image holder to
	 * exportDatabaseItem. A null info or a failed lookup becomes an OutOfMemory error.
	 */
	private ListenableFuture<Exporter.ExportResult> exportTask(final long taskId,
															   final String looKGuid,
															   final String noEffectPattern)
	{
		final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

		ListenableFuture<BeautifierTaskInfo> getBufferTask = Exporter.getTaskInfo(taskId, null);
		FutureHelper.addCallback(getBufferTask, new FutureCallback<BeautifierTaskInfo>()
		{
			@Override
			public void onSuccess(BeautifierTaskInfo info)
			{
				if (null == info)
				{
					future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
				}
				else
				{
					final ImageHolder imageHolder = info.getImageHolder();
					// A null holder from the task info is not checked here. exportDatabaseItem
					// rejects it with InvalidBuffer.
					ListenableFuture<Exporter.ExportResult> exportTask = exportDatabaseItem(taskId, looKGuid,
																							imageHolder, noEffectPattern);
					future.setFuture(exportTask);
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
			}
		});

		return future;
	}

	/**
	 * Encodes the holder of a buffer task. Unlike exportBitmaps, the metadata comes from
	 * saveAlbumDataFromFile with the current editor data, and encode errors delete the files
	 * through cleanupAndFail.
	 */
	@SuppressLint("StaticFieldLeak")
	private ListenableFuture<Exporter.ExportResult> exportBuffer(final long taskId,
																 final UIImageOrientation orientation,
																 final String looKGuid,
																 final ImageHolder imageHolder,
																 final boolean addLocation,
																 final String finalPattern)
	{
		final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				final String resolutionPath = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ? Exporter.getQuickLaunchFolderPath() : Exporter.getExportFolderPath();
				File resoutionFile = new File(resolutionPath);
				// This is the same folder gate as in exportBitmaps: a ready export folder skips
				// checkFolderAccess.
				boolean resolutionFolderAccessible = Exporter.isExportFolderReady() || Exporter.checkFolderAccess(future, resoutionFile);
				if (!resolutionFolderAccessible)
				{
					return null;
				}

				// The null-holder check comes after the folder check, so an inaccessible folder is
				// reported first.
				if (null == imageHolder)
				{
					/* Report the missing buffer */
					future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
					return null;
				}

				try
				{
					final UIImageBuffer imageData = imageHolder.getImageBuffer();
					final UIImageEncodeParam encodeParams = new UIImageEncodeParam(100, orientation);

					final File originalDestination = new File(QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ?
						Exporter.newQuickLaunchFilePath() :
						Exporter.newBufferFilePath());

					final File saveDestination = new File(savePhotoDir, originalDestination.getName());

					ExifInterface exifWriter = new ExifInterface();
					exifWriter.setTags(Exporter.exifDefaults);
					Exporter.ExportLocation location = null;
					// The caller decides whether a location is wanted. Even then, EXIF GPS tags
					// and the export location are set only when LastLocationManager has a last
					// location.
					if (addLocation)
					{
						Location lastLocation = LastLocationManager.getInstance().getLastLocation();
						if (null != lastLocation) {
							location = new Exporter.ExportLocation();
							location.hasLocation = true;
							location.latitude = lastLocation.getLatitude();
							location.longitude = lastLocation.getLongitude();

							exifWriter.addGpsTags(lastLocation.getLatitude(), lastLocation.getLongitude());
						}
					}
					final Exporter.ExportLocation exportLocation = location;

					final UIImageCodecErrorCode errorCode = imageCodec.encodeToFile(saveDestination.getPath(), imageData, encodeParams, exifWriter);
					if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR)
					{
						// On a failed encode, both destination files are deleted, the holder is
						// released, and the failure carries the codec's error code.
						future.setFuture(cleanupAndFail(saveDestination, originalDestination, imageHolder, errorCode));
					}
					else
					{
						FluentFutures chain = FluentFutures.from(PanelDataCenter.getLookFilterGuid(looKGuid));

						chain = chain.transformAsync(new AsyncFunction<String, Object>() {
							@Override
							public ListenableFuture<Object> apply(String pattern) throws Exception {
								// The pattern passed in is the look's filter guid. It ends up as
								// ExportOptions.filterGuid.
								return loadExportOptions(pattern);
							}
						});

						chain = chain.transform(new Function<ExportOptions, Boolean>() {
							@Override
							public Boolean apply(ExportOptions options)
							{
								try
								{
									ObjectUtils.checkNotNull(options);
									saveAndShare(options);
									return Exporter.copyToDestination(saveDestination.getPath(),
													  originalDestination.getPath(),
													  "image/*");
								}
								catch (Throwable e)
								{
									throw ThrowableHelper.propagate(e);
								}
							}

							private void saveAndShare(ExportOptions options) throws Throwable
							{
								// This path passes taskId and finalPattern, so the original copy
								// comes from saveOriginalImage and the look export uses
								// finalPattern.
								saveAlbumDataFromFile(
										taskId, saveDestination,
										imageData.getWidth(), imageData.getHeight(),
										looKGuid, options, finalPattern);
								// pendingGuid is reset after the metadata is written, although
								// this path never reads it.
								clearPendingGuid();
							}
						});

						chain = chain.transformAsync(new AsyncFunction<Boolean, Object>() {
							@Override
							public ListenableFuture<Object> apply(Boolean input) throws Exception
							{
								return exportFallback(
										saveDestination,
										errorCode,
										imageHolder,
										orientation,
										exportLocation,
										originalDestination,
										input);
							}

							private ListenableFuture exportFallback(
									final File saveDestination,
									final UIImageCodecErrorCode errorCode,
									final ImageHolder imageHolder,
									final UIImageOrientation orientation,
									final Exporter.ExportLocation location,
									final File originalDestination,
									final Boolean isOnSDCard)
									throws Exception
							{
								// Only a copy result of exactly true completes the export. A null
								// or false result deletes both files and fails with errorCode.
								if (isOnSDCard != null && isOnSDCard == true) {
									return Exporter.completeExport(-1L, originalDestination, errorCode, imageHolder, orientation, location);
								}
								else
									return cleanupAndFail(saveDestination, originalDestination, imageHolder, errorCode);
							}
						});
						future.setFuture((ListenableFuture<Exporter.ExportResult>) chain);
					}
				}
				catch (Throwable e)
				{
					Log.e("CloudAlbumExporter", "", e);
					future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
				}
				return null;
			}

			private ListenableFuture loadExportOptions(final String filterGuid) throws Exception
			{
				// Access is checked against EditorFacade.getCurrentEditData(), the same data that
				// saveAlbumDataFromFile serialises.
				return FluentFutures.from(IAPUtils.hasAccessAsync(EditorFacade.getCurrentEditData()))
						.transform(new Function<IAPUtils.ItemAccessResult, ExportOptions>(){
							@Override
							public ExportOptions apply(IAPUtils.ItemAccessResult accessResult)
							{
								return toExportOptions(filterGuid, accessResult);
							}
						});
			}

			private ExportOptions toExportOptions(String filterGuid,
												  IAPUtils.ItemAccessResult itemAccessResult)
			{
				return new ExportOptions(filterGuid, itemAccessResult);
			}
		}.executeOnExecutor(executor);

		return future;
	}

	/**
	 * Exports a database photo. It picks an orientation, may upscale the buffer, copies EXIF from
	 * the album's file, and accepts JPEG output only.
	 */
	@SuppressLint("StaticFieldLeak")
	private ListenableFuture<Exporter.ExportResult> exportDatabaseItem(final long taskId,
																	   final String looKGuid,
																	   final ImageHolder imageHolder,
																	   final String noEffectPattern)
	{
		// The album is looked up on the calling thread. A null holder (InvalidBuffer) or a missing
		// album (FileNotFound) returns a failed future before any task is started.
		final PhotoAlbum photoAlbum = database.getAlbum(taskId);
		final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

//		early return
		if (null == imageHolder) {
			future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
			return future;
		}

		if (null == photoAlbum) {
			future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.FileNotFound)));
			return future;
		}

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				final String resolutionPath = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ? Exporter.getQuickLaunchFolderPath() : Exporter.getExportFolderPath();
				File resoutionFile = new File(resolutionPath);
				// Unlike the other two exports, this path always runs checkFolderAccess and never
				// takes the isExportFolderReady shortcut.
				boolean resolutionFolderAccessible = Exporter.checkFolderAccess(future, resoutionFile);
				if (!resolutionFolderAccessible) {
					return null;
				}

				Photo photoInfo = MediaRepository.getSettingsDb().getPhoto(taskId);

				// Orientation comes from the live image state first, then the photo record, then
				// ImageRotate0 when neither exists.
				ImageStateInfo imageStateInfo = StatusManager.getInstance().getImageStateInfo(taskId);
				final UIImageOrientation orientation;
				if (null != imageStateInfo) {
					orientation = imageStateInfo.orientation;
				} else {
					orientation = photoInfo != null ? photoInfo.getOrientation() : UIImageOrientation.ImageRotate0;
				}

				ImageHolder holder = imageHolder;
				if (photoInfo != null)
				{
					// Upscaling happens only under SMART_HD, and only when the buffer is smaller
					// than the original but within a factor of 1.3. For example, an original
					// longest side of 4000 and a buffer of 3200 gives 3200 × 1.3 = 4160 > 4000, so
					// the scale is 1.25. A buffer of 2000 gives 2600, which is not above 4000, so
					// no scaling happens.
					int originalSize = Math.max(photoInfo.getWidth(), photoInfo.getHeight());
					int actualSize = Math.max((int) holder.getWidth(), (int) holder.getHeight());
					PhotoQuality selectedQuality = PreferenceHelper.getPhotoQuality();
					if (actualSize < originalSize && (actualSize * 1.3) > originalSize && PhotoQuality.SMART_HD == selectedQuality)
					{
						float scale = (float) originalSize / actualSize;
						holder = ViewEngine.getInstance().scaleImage(imageHolder, scale);
					}
				}

				final UIImageBuffer imageData = holder.getImageBuffer();
				final UIImageEncodeParam encodeParams = new UIImageEncodeParam(100, orientation);
				String photoPath = photoAlbum.getPath();

				ExifInterface exifWriter = new ExifInterface();
				exifWriter.setTags(Exporter.exifDefaults);
				// EXIF is read from the album's source file. If reading or preparing it throws,
				// the error is only logged, and exifData stays null for the encode.
				ExifInterface exifData = null;
				try
				{
					exifWriter.readExif(photoPath);
					exifData = Exporter.prepareExif(exifWriter);
				}
				catch (Throwable e)
				{
					Log.e("CloudAlbumExporter", "", e);
				}

				final File originalDestination;

				try
				{
					String destinationPath = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ? Exporter.newQuickLaunchFilePath() : Exporter
						 .newPhotoFilePath();

					// Only JPEG output is accepted. Any other format fails with
					// UnsupportExportFormat before a destination file is created.
					if (encodeParams.getFormat() != UIImageFormat.FORMAT_JPEG)
					{
						future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.UnsupportExportFormat)));
						return null;
					}

					originalDestination = new File(destinationPath);
					final File saveDestination = new File(savePhotoDir, originalDestination.getName());

					final UIImageCodecErrorCode errorCode = imageCodec.encodeToFile(saveDestination.getPath(), imageData, encodeParams, exifData);
					// The size is read before the scaled holder is released, because imageData
					// belongs to that holder.
					final long exportWidth = imageData.getWidth();
					final long exportHeight = imageData.getHeight();
					// Only a scaled copy made above is released here. The caller's holder is kept
					// for completeExport or cleanupAndFail, which release or use it later.
					if (holder != imageHolder)
						holder.release();
					if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR)
					{
						future.setFuture(cleanupAndFail(saveDestination, originalDestination, imageHolder, errorCode));
					}
					else
					{
						FluentFutures chain = FluentFutures.from(PanelDataCenter.getLookFilterGuid(looKGuid));

						chain = chain.transformAsync(new AsyncFunction<String, Object>() {
							@Override
							public ListenableFuture<Object> apply(String pattern) throws Exception {
								return loadExportOptions(pattern);
							}
						});

						chain = chain.transform(new Function<ExportOptions, Boolean>() {
							@Override
							public Boolean apply(ExportOptions options)
							{
								try
								{
									ObjectUtils.checkNotNull(options);
									saveAndShare(options);
									return Exporter.copyToDestination(saveDestination.getPath(), originalDestination.getPath(), "image/*");
								}
								catch (Throwable e)
								{
									throw ThrowableHelper.propagate(e);
								}
							}

							private void saveAndShare(ExportOptions options) throws Throwable
							{
								// The metadata records the encoded size. After Smart HD scaling,
								// that size matches the upscaled image, not the holder's.
								saveAlbumDataFromFile(
										taskId, saveDestination,
										exportWidth, exportHeight,
										looKGuid, options, noEffectPattern);
								clearPendingGuid();
							}
						});

						// This final copy lets the last stage capture the EXIF, which may be null.
						final ExifInterface exif = exifData;
						chain = chain.transformAsync(new AsyncFunction<Boolean, Object>() {
							@Override
							public ListenableFuture<Object> apply(Boolean input) throws Exception
							{
								return finishExport(exif, taskId, saveDestination, errorCode, imageHolder,
										orientation, originalDestination, input);
							}

							private ListenableFuture finishExport(final ExifInterface exif, final long taskId,
																  final File saveDestination,
																  final UIImageCodecErrorCode errorCode,
																  final ImageHolder buffer,
																  final UIImageOrientation orientation,
																  final File originalDestination,
																  Boolean mountedOnSDCard) throws Exception
							{
								// The copy result must not be null before it is unboxed in the if
								// below.
								ObjectUtils.checkNotNull(mountedOnSDCard);
								if (mountedOnSDCard)
									return Exporter.completeExport(taskId, originalDestination, errorCode, buffer, orientation, Exporter.toExportLocation(exif));
								else
									return cleanupAndFail(saveDestination, originalDestination, buffer,
											UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
							}
						});
						future.setFuture((ListenableFuture<Exporter.ExportResult>) chain);
					}
				}
				catch (Throwable e)
				{
					Log.e("CloudAlbumExporter", "", e);
					future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
				}
				return null;
			}

			private ListenableFuture loadExportOptions(final String filterGuid) throws Exception
			{
				return FluentFutures.from(IAPUtils.hasAccessAsync(EditorFacade.getCurrentEditData()))
						.transform(new Function<IAPUtils.ItemAccessResult, ExportOptions>(){
							@Override
							public ExportOptions apply(IAPUtils.ItemAccessResult accessResult)
							{
								return toExportOptions(filterGuid, accessResult);
							}
						});
			}

			private ExportOptions toExportOptions(String filterGuid,
												  IAPUtils.ItemAccessResult itemAccessResult)
			{
				return new ExportOptions(filterGuid, itemAccessResult);
			}
		}.executeOnExecutor(executor);

		return future;
	}

	/**
	 * Deletes both files without checking whether the deletes succeed, releases the holder, and
	 * returns a future that has already failed with the given code. Callers must not use the
	 * holder afterwards.
	 */
	private ListenableFuture<Exporter.ExportResult> cleanupAndFail(File saveDestination,
																   File originalDestination,
																   ImageHolder imageHolder,
																   UIImageCodecErrorCode errorCode)
	{

		// The failure is set before returning, so any setFuture call that receives this future
		// fails at once.
		SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

		//clean up and fail
		originalDestination.delete();
		saveDestination.delete();
		imageHolder.release();
		future.setException(Exporter.toException(new Exporter.Error(errorCode)));

		return future;
	}

	/**
	 * Writes the original image for the metadata folder. A database task copies its stored file
	 * synchronously and returns a completed future. A buffer task exports the current session
	 * image through the global Exporter.
	 */
	private static ListenableFuture<File> saveOriginalImage(final long taskId, final String destination) throws IOException
	{
		final SettableFuture<File> future = SettableFuture.create();
		// A non-buffer id is resolved to its stored file path and copied byte for byte, with no
		// re-encoding.
		if (!ViewEngine.TaskRole.isBufferTask(taskId))
		{
			File src = new File(MediaRepository.getSettingsDb().getPhotoPath(taskId));
			File dest = new File(destination);
			FileHelper.copy(src, dest);
			return Futures.immediateFuture(dest);
		}

		SessionState currentState = EditorFacade.statusManager.getCurrentImageState().getSessionState();
		final ImageStateInfo imageStateInfo = currentState != null ? currentState.getImageStateInfo() : null;
		final ImageHolder holder = currentState == null ? null : currentState.getImage();
		// Throws when the session lacks its state info, image holder or image buffer. Callers see
		// this as a thrown exception, not as a failed future.
		if (null == imageStateInfo || null == holder || holder.getImageBuffer() == null)
		{
			throw new IllegalStateException("Buffer of CompareState is null");
		}

		final Exporter.ExportPaths exportPaths = ViewEngine.getInstance().getExportPaths(imageStateInfo.imageId);

		ListenableFuture<Exporter.ExportResult> exportTask = Globals.getInstance().getExporter().exportImage(
			imageStateInfo.orientation,
			holder,
			destination,
			exportPaths
		);

		FutureHelper.addCallback(exportTask, new FutureCallback<Exporter.ExportResult>()
		{
			@Override
			public void onSuccess(Exporter.ExportResult result)
			{
				// The session holder is released on both success and failure, before the returned
				// future completes.
				holder.release();
				future.set(result.getFile());
			}

			@Override
			public void onFailure(Throwable t)
			{
				holder.release();
				// The failure becomes an IOException whose message holds the cause's text. The
				// original throwable is not attached as the cause.
				future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + t));
			}
		});

		return future;
	}
	/**
	 * Encodes a bitmap to the destination on the executor. An EXIF block is written only when a
	 * location is available; otherwise null is passed to the codec.
	 */
	private ListenableFuture<File> saveBitmapToFile(final Bitmap bitmap, final String destination) throws IOException
	{
		final SettableFuture<File> future = SettableFuture.create();
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				ImageHolder imageHolder = new ImageHolder();
				imageHolder.setBitmap(bitmap);
				final UIImageBuffer imageData = imageHolder.getImageBuffer();
				final UIImageEncodeParam encodeParams = new UIImageEncodeParam(100, UIImageOrientation.ImageRotate0);
				final File saveDestination = new File(destination);
				ExifInterface exifWriter = null;

				Exporter.ExportLocation location = null;

				if (QuickLaunchPreferenceHelper.isSaveLocationEnabled())
				{
					Location lastLocation = LastLocationManager.getInstance().getLastLocation();
					if (null != lastLocation) {
						location = new Exporter.ExportLocation();
						location.hasLocation = true;
						location.latitude = lastLocation.getLatitude();
						location.longitude = lastLocation.getLongitude();

						exifWriter = new ExifInterface();
						exifWriter.setTags(Exporter.exifDefaults);
						exifWriter.addGpsTags(lastLocation.getLatitude(), lastLocation.getLongitude());
					}
				}

				final UIImageCodecErrorCode errorCode = imageCodec.encodeToFile(saveDestination.getPath(), imageData, encodeParams, exifWriter);
				// The temporary holder is released right after the encode, whatever its result,
				// because only the file is returned.
				imageHolder.release();
				if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR)
				{
					future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + errorCode));
				}
				else
				{
					future.set(saveDestination);
				}
				return null;
			}
		}.executeOnExecutor(executor);

		return future;
	}

	/**
	 * Deletes every file in metadataDir whose extension matches, ignoring case. If the folder is
	 * missing or cannot be listed, listFiles returns null and nothing happens.
	 */
	public static void deleteMatchingFiles(final String extension)
	{
		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String file)
			{
				// The filter receives a bare name. Wrapping it in a File and calling getName keeps
				// it a plain name for getExtension.
				File filename = new File(file);
				return extension.equalsIgnoreCase(FileHelper.getExtension(filename.getName()));
			}
		};

		File directory = new File(CloudAlbumExporter.metadataDir);
		File[] files = directory.listFiles(filter);

		if (null == files)
			return;

		for (File file : files)
		{
			FileHelper.delete(file);
		}
	}

	/**
	 * Writes the three metadata files for a task export, all named after the saved image's base
	 * name. For a base name of IMG_1, they are IMG_1.jpg, IMG_1.mklk and IMG_1.json. Every error
	 * is logged and swallowed, so the caller still goes on to copy.
	 */
	static void saveAlbumDataFromFile(long taskId,
									  File source,
									  long destWidth,
									  long destHeight,
									  String looKGuid,
									  ExportOptions options,
									  String noEffectPattern) throws Throwable
	{
		try {
			ExtraUploadDesc desc = new ExtraUploadDesc();

			String fileName = FileHelper.getBaseName(source.getPath());
			desc.origPath = metadataDir + "/" + fileName + ".jpg";

			// Waits at most 10 seconds for the original. A timeout or failure throws into the
			// catch below, which skips both the look file and the JSON.
			saveOriginalImage(taskId, desc.origPath).get(10, TimeUnit.SECONDS);

			DataEditCenter data = EditorFacade.getCurrentEditData();
			if (!TextUtils.isEmpty(looKGuid)) {
				// The look file is exported with the current edit data and noEffectPattern, then
				// moved in by rename. The result of renameTo is not checked, so lookPath is set
				// even if the move fails.
				String currentSku = TemplateUtils.exportLookFile(data, null, noEffectPattern);
				File sourceFile = new File(currentSku);

				File targetFile = new File(metadataDir, fileName + ".mklk");
				sourceFile.renameTo(targetFile);
				desc.lookPath = targetFile.getPath();
			}

			// The features come from the current editor data, the same object passed to the look
			// export above.
			desc.metadata = buildMetadataJson(data, looKGuid, options, destWidth, destHeight);

			File metadatafile = new File(metadataDir, fileName + ".json");
			// The description is written as UTF-8 text and overwrites any earlier file of the same
			// name.
			Files.asCharSink(metadatafile, Charsets.UTF_8).write(desc.toString());
		}
		catch (Throwable e)
		{
			Log.e("CloudAlbumExporter", "saveCloudAlbumData", e);
		}
	}

	/**
	 * Uses the same file layout as saveAlbumDataFromFile, but the original comes from the caller's
	 * bitmap and the features from the caller's dataEditCenter. Errors are logged and swallowed in
	 * the same way.
	 */
	final void saveAlbumDataFromBitmap(final Bitmap bitmap,
									   File source,
									   long destWidth,
									   long destHeight,
									   final String looKGuid,
									   DataEditCenter dataEditCenter,
									   final ExportOptions options) throws Throwable
	{
		try {
			ExtraUploadDesc desc = new ExtraUploadDesc();

			String fileName = FileHelper.getBaseName(source.getPath());
			desc.origPath = metadataDir + "/" + fileName + ".jpg";

			saveBitmapToFile(bitmap, desc.origPath).get(10, TimeUnit.SECONDS);

			if (!TextUtils.isEmpty(looKGuid)) {
				// The look mode depends on the filter guid: an empty one exports with
				// SupportMode.ALL, any other with SupportMode.LIVE.
				SupportMode mode = TextUtils.isEmpty(options.filterGuid) ? SupportMode.ALL : SupportMode.LIVE;
				String currentSku = TemplateUtils.exportLookFile(dataEditCenter, mode, getPendingGuid());
				// The pending guid is cleared only when a look guid was given. Without one, it
				// stays set for a later export.
				clearPendingGuid();

				File sourceFile = new File(currentSku);

				File targetFile = new File(metadataDir, fileName + ".mklk");
				sourceFile.renameTo(targetFile);
				desc.lookPath = targetFile.getPath();
			}

			desc.metadata = buildMetadataJson(dataEditCenter, looKGuid, options, destWidth, destHeight);

			File metadatafile = new File(metadataDir, fileName + ".json");
			Files.asCharSink(metadatafile, Charsets.UTF_8).write(desc.toString());
		}
		catch (Throwable e)
		{
			Log.e("CloudAlbumExporter", "saveCloudAlbumData", e);
		}
	}

	/**
	 * Builds the JSON string. It holds fixed version fields, the look and filter guids, the
	 * exported width and height cast to int, collection fields when purchased, and one entry per
	 * active feature.
	 */
	private static String buildMetadataJson(DataEditCenter dataEditCenter,
											String lookGuid,
											ExportOptions options,
											long width,
											long height)
	{
		CloudAlbumDetailMetadata metadata = new CloudAlbumDetailMetadata();
		metadata.makeupVer = "38.0";
		metadata.lookGuid = lookGuid;
		metadata.filterGuid = options.filterGuid;
		{
			// These checks require a new CloudAlbumDetailMetadata to create photoInfo and
			// photoInfo.after itself. Neither is assigned here.
			ObjectUtils.checkNotNull(metadata.photoInfo);
			ObjectUtils.checkNotNull(metadata.photoInfo.after);
			metadata.photoInfo.after.width = (int)width;
			metadata.photoInfo.after.height = (int)height;
		}
		// Collection fields are set only when the access result reports a purchase. CoGuid is
		// added only when the collection guid is not empty.
		if (options.collage.purchased) {
			metadata.CoVer = "4.0";
			metadata.actionType = "MkCollection";
			if (!TextUtils.isEmpty(options.collage.collectionGuid)) {
				metadata.CoGuid = options.collage.collectionGuid;
			}
		}
		DetailMetadataWriter.applyFeatures(dataEditCenter, metadata);

		return metadata.toString();
	}

	/**
	 * Carries what the metadata step needs from the chain: the look's filter guid, and the access
	 * result under the name collage.
	 */
	static final class ExportOptions
	{
		final String filterGuid;
		final IAPUtils.ItemAccessResult collage;

		ExportOptions(String filterGuid, IAPUtils.ItemAccessResult itemAccessResult)
		{
			this.filterGuid = filterGuid;
			this.collage = itemAccessResult;
		}
	}

	/**
	 * Translates the edit state's active beauty modes into fields of CloudAlbumDetailMetadata,
	 * with one serializer per feature.
	 */
	private static class DetailMetadataWriter
	{
		/**
		 * Every serializer writes into the same metadata object. Each getFeature creates its slot
		 * the first time it is called, so only modes that are active get an entry.
		 */
		static void applyFeatures(final DataEditCenter editCenter, CloudAlbumDetailMetadata metadata)
		{
			ImmutableList<FeatureSerializer> serializers = ImmutableList.of(
				new BlushSerializer(editCenter, metadata),
				new SkinTonerSerializer(editCenter, metadata),
				new EyeShadowSerializer(editCenter, metadata),
				new EyeContactSerializer(editCenter, metadata),
				new EyeBrowSerializer(editCenter, metadata),
				new EyeLineSerializer(editCenter, metadata),
				new EyeLashSerializer(editCenter, metadata),
				new EyeLashSerializer(editCenter, metadata),
				new LipstickSerializer(editCenter, metadata),
				new WigSerializer(editCenter, metadata),
				new HairDyeSerializer(editCenter, metadata),
				new EyeWearSerializer(editCenter, metadata),
				new HairBandSerializer(editCenter, metadata),
				new NecklaceSerializer(editCenter, metadata),
				new EarringsSerializer(editCenter, metadata),
				new HatSerializer(editCenter, metadata),
				new FaceContourSerializer(editCenter, metadata),
				new FaceHighlightSerializer(editCenter, metadata),
				new FaceArtSerializer(editCenter, metadata),
				new DoubleEyelidSerializer(editCenter, metadata)
			);

			// A failure in one mode is swallowed and the loop goes on. If one of several matches
			// for a mode throws, the rest of that mode's matches are skipped.
			for (BeautyMode mode : editCenter.getActiveModes())
			{
				try
				{
					List<FeatureSerializer> matches = findSerializers(serializers, mode);
					for (FeatureSerializer match : matches)
					{
						match.writeFeature();
					}
				}
				catch (Throwable e)
				{
					// a mode that cannot be serialized is skipped
				}
			}
		}

		/**
		 * Returns every serializer whose mode equals the given one, in list order. An empty result
		 * throws UnsupportedOperationException, which applyFeatures catches, so the mode is
		 * skipped.
		 */
		static List<FeatureSerializer> findSerializers(Iterable<FeatureSerializer> serializers, BeautyMode mode)
		{
			List<FeatureSerializer> matches = new ArrayList<>();
			for (FeatureSerializer serializer : serializers)
			{
				if (serializer.getBeautyMode() == mode)
				{
					matches.add(serializer);
				}
			}
			if (CollectionUtils.isEmpty(matches))
			{
				throw new UnsupportedOperationException("Can't find a FeatureSerializer");
			}
			return matches;
		}

		/**
		 * Blush colours come from the SKU palette instead of the edit state. Every palette colour
		 * takes the intensity of the first edited colour.
		 */
		static class BlushSerializer extends FeatureSerializer
		{
			BlushSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			Collection<YMKPrimitiveData.ColorValue> getColors()
			{
				EditCenterListener featureState = getFeatureState();

				// With no edited colours this returns an empty list, and the base writeFeature
				// then writes no colour list.
				if (CollectionUtils.isEmpty(featureState.getColors()))
					return Collections.emptyList();

				SkuUnit2.PaletteHolder holder = new SkuUnit2.PaletteHolder(featureState.getSku(), featureState.getPaletteGuid());
				List<ColorValue> colors = holder.getColors();

				for (ColorValue color : colors)
				{
					// For example, an edited intensity of 60 with a three-colour palette gives all
					// three colours 60. The base writeFeature may still replace that value with
					// the feature's own intensity.
					color.setIntensity(featureState.getColors().get(0).getIntensity());
				}
				return colors;
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getBlush();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.blush)
					metadata.blush = new ColorFeature();
				return metadata.blush;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.BLUSH;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}
		}

		/**
		 * Uses the base writeFeature unchanged, with the palette guid as the SKU item id.
		 */
		static class SkinTonerSerializer extends FeatureSerializer
		{
			SkinTonerSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getSkinToner();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.skin_toner)
					metadata.skin_toner = new ColorFeature();
				return metadata.skin_toner;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.SKIN_TONER;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}
		}

		/**
		 * Uses the base behaviour, with the edit state's eye shadow colours and palette guid.
		 */
		static class EyeShadowSerializer extends FeatureSerializer
		{
			EyeShadowSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getEyeShadow();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.eye_shadow)
					metadata.eye_shadow = new ColorFeature();
				return metadata.eye_shadow;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.EYE_SHADOW;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}
		}

		static class EyeContactSerializer extends FeatureSerializer
		{
			EyeContactSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			/**
			 * After the common fields, adds the lens radius. The cast drops any fraction, so 12.7
			 * becomes 12.
			 */
			@Override
			void writeFeature()
			{
				super.writeFeature();

				EyeContact feature = getEyeContact();

				feature.radius = (int) state.getEyeContact().getSize();
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getEyeContact();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.eye_contact)
					metadata.eye_contact = new EyeContact();
				return metadata.eye_contact;
			}

			/**
			 * The cast relies on getFeature creating an EyeContact when the slot is empty.
			 */
			private EyeContact getEyeContact()
			{
				return (EyeContact) getFeature();
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.EYE_CONTACT;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPatternGuid();
			}
		}

		static class EyeBrowSerializer extends FeatureSerializer
		{
			EyeBrowSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			/**
			 * The hidden intensity is always written. The five shape fields are written only when
			 * the eyebrow has a shape adjustment; otherwise they keep their defaults.
			 */
			@Override
			void writeFeature()
			{
				super.writeFeature();

				getEyebrow().hiddenIntensity = state.getEyebrow().getHiddenIntensity();
				if (state.getEyebrow().hasShapeAdjustment())
				{
					getEyebrow().browdefinition = state.getEyebrow().getDefinition();
					getEyebrow().browcurvature = state.getEyebrow().getArch();
					getEyebrow().browthickness = state.getEyebrow().getThickness();
					getEyebrow().browpositionx = state.getEyebrow().getHorizontalOffset();
					getEyebrow().browpositiony = state.getEyebrow().getVerticalOffset();
				}
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getEyebrow();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.eye_brow)
					metadata.eye_brow = new Eyebrow();
				return metadata.eye_brow;
			}

			private Eyebrow getEyebrow()
			{
				return (Eyebrow) getFeature();
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.EYE_BROW;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}
		}

		/**
		 * Uses the base behaviour for the eyeliner state.
		 */
		static class EyeLineSerializer extends FeatureSerializer
		{
			EyeLineSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getEyeLiner();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.eye_line)
					metadata.eye_line = new ColorFeature();
				return metadata.eye_line;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.EYE_LINES;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}
		}

		/**
		 * Uses the base behaviour for the lash state, filling eye_lash.
		 */
		static class EyeLashSerializer extends FeatureSerializer
		{
			EyeLashSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getEyeLash();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.eye_lash)
					metadata.eye_lash = new ColorFeature();
				return metadata.eye_lash;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.EYE_LASHES;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}
		}

		static class LipstickSerializer extends FeatureSerializer
		{
			LipstickSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			/**
			 * After the common fields, stores a style guid. It takes the edit state's own style
			 * first, then the style of the palette's lipstick, and null when neither exists.
			 */
			@Override
			void writeFeature()
			{
				super.writeFeature();

				EditCenterListener featureState = getFeatureState();
				Lipstick feature = getLipstick();

				String pattern = featureState.getStyleGuid();
				if (TextUtils.isEmpty(pattern))
				{
					LipstickStyle style = PanelDataCenter.getLipstickStyle(featureState.getPaletteGuid());
					pattern = null != style ? style.getStyleId() : null;
				}
				feature.styleGuid = pattern;
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getLipstick();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.lipstick)
					metadata.lipstick = new Lipstick();
				return metadata.lipstick;
			}

	    	private Lipstick getLipstick()
			{
				return (Lipstick) getFeature();
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.LIP_STICK;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}
		}

		static class WigSerializer extends FeatureSerializer
		{
			WigSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			/**
			 * After the common fields, loads the pattern for the current pattern guid through
			 * PanelDataCenter. Nothing from that call is written to the metadata.
			 */
			@Override
			void writeFeature()
			{
				super.writeFeature();

				EditCenterListener featureState = getFeatureState();
				Feature feature = getFeature();
				PanelDataCenter.loadPattern(featureState.getPatternGuid());
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getWig();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.wig)
					metadata.wig = new ColorFeature();
				return metadata.wig;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.WIG;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPatternGuid();
			}

			/**
			 * Wig intensity is stored inverted. An intensity of 80 is written as 20, and -1 with a
			 * colour intensity of 30 is written as 70.
			 */
			@Override
			int resolveIntensity(int intensity, int defaultIntensity)
			{
				intensity = intensity == -1 ? defaultIntensity : intensity;
				return 100 - intensity;
			}
		}

		static class HairDyeSerializer extends FeatureSerializer
		{
			HairDyeSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			/**
			 * Does not call the base writeFeature. When the SKU is not bound, it writes either a
			 * SKU set with one item per palette guid or a single SKU, then writes its patterns and
			 * colours with shimmer always 0.
			 */
			@Override
			void writeFeature()
			{
				DataEditCenter.HairDyeEditData featureState = (HairDyeEditData) getFeatureState();
				HairDye feature = getHairDye();

				if (!isSkuBound())
				{
					if (!TextUtils.isEmpty(featureState.getSkuSetGuid()))
					{
						feature.skuSetId = featureState.getSkuSetGuid();
						feature.items = new ArrayList<>();

						for (String patternGuid : featureState.getPaletteGuids())
						{
							// Each palette guid is resolved to a product item, whose SKU id and
							// guid become one Item.
							ProductDataItem haidyePattern = PanelDataCenter.getProductItem(patternGuid);
							Item item = new Item();
							item.skuId = haidyePattern.getSkuId();
							item.skuItemId = haidyePattern.getGuid();
							feature.items.add(item);
						}
					}
					else
					{
						feature.skuId = featureState.getSku().getSkuGuid();
						feature.skuItemId = getSkuItemId();
					}
				}
				feature.patternGuids = !TextUtils.isEmpty(featureState.getPatternGuid()) ? Lists.newArrayList(featureState.getPatternGuid()) : null;
				if (!CollectionUtils.isEmpty(getColors()))
				{
					feature.colors = new ArrayList<>();

					List<ColorValue> colors = (List<ColorValue>)getColors();
					// A reversed state writes the colours last to first. With three colours, i = 0
					// reads index 2 and i = 2 reads index 0.
					boolean reversed = featureState.isReversed();
					for (int i = 0; i < colors.size(); i++)
					{
						ColorValue color = colors.get(reversed ? colors.size() - 1 - i : i);
						Color serializedColor = new Color();
						serializedColor.rgb = TemplateUtils.toRgbString(color.getColor());
						// Intensity follows the base rule: the feature intensity, or the colour's
						// own when the feature's is -1.
						serializedColor.intensity = resolveIntensity((int) featureState.getIntensity(), color.getIntensity());
						serializedColor.shimmer = 0;
						feature.colors.add(serializedColor);
					}
				}
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getHairDye();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.hair_dye)
					metadata.hair_dye = new HairDye();
				return metadata.hair_dye;
			}

			private HairDye getHairDye()
			{
				return (HairDye) getFeature();
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.HAIR_DYE;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}
		}

		/**
		 * The slot is a plain Feature, so the base writeFeature skips colours; its instanceof
		 * ColorFeature check fails. Only the SKU fields and pattern guid are written.
		 */
		static class EyeWearSerializer extends FeatureSerializer
		{
			EyeWearSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getEyeWear();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.eye_wear)
					metadata.eye_wear = new Feature();
				return metadata.eye_wear;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.EYE_WEAR;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPatternGuid();
			}
		}

		/**
		 * Like eye wear, a plain Feature whose SKU item id is the pattern guid.
		 */
		static class HairBandSerializer extends FeatureSerializer
		{
			HairBandSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getHairBand();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.hair_band)
					metadata.hair_band = new Feature();
				return metadata.hair_band;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.HAIR_BAND;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPatternGuid();
			}
		}

		/**
		 * Like eye wear, a plain Feature whose SKU item id is the pattern guid.
		 */
		static class NecklaceSerializer extends FeatureSerializer
		{
			NecklaceSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getNecklace();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.necklace)
					metadata.necklace = new Feature();
				return metadata.necklace;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.NECKLACE;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPatternGuid();
			}
		}

		/**
		 * Like eye wear, a plain Feature whose SKU item id is the pattern guid.
		 */
		static class EarringsSerializer extends FeatureSerializer
		{
			EarringsSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getEarrings();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.earrings)
					metadata.earrings = new Feature();
				return metadata.earrings;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.EARRINGS;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPatternGuid();
			}
		}

		/**
		 * Like eye wear, a plain Feature whose SKU item id is the pattern guid.
		 */
		static class HatSerializer extends FeatureSerializer
		{
			HatSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getHat();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.hat)
					metadata.hat = new Feature();
				return metadata.hat;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.HAT;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPatternGuid();
			}
		}

		static class FaceContourSerializer extends FeatureSerializer
		{
			FaceContourSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getContourColor();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.face_contour)
					metadata.face_contour = new ColorFeature();
				return metadata.face_contour;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.FACE_CONTOUR;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}

			/**
			 * Differs from the base in two ways: each colour keeps its own intensity with no
			 * feature-level override, and shimmer is always 0.
			 */
			@Override
			void writeFeature()
			{
				EditCenterListener featureState = getFeatureState();
				Feature feature = getFeature();
				if (!isSkuBound())
				{
					feature.skuId = featureState.getSku().getSkuGuid();
					feature.skuItemId = getSkuItemId();
				}
				feature.patternGuids = !TextUtils.isEmpty(featureState.getPatternGuid()) ? Lists.newArrayList(featureState.getPatternGuid()) : null;
				if (!CollectionUtils.isEmpty(getColors()) && feature instanceof ColorFeature)
				{
					((ColorFeature) feature).colors = new ArrayList<>();

					List<ColorValue> colors = (List<ColorValue>) getColors();
					for (ColorValue color : colors)
					{
						Color serializedColor = new Color();
						serializedColor.rgb = TemplateUtils.toRgbString(color.getColor());
						serializedColor.intensity = color.getIntensity();
						serializedColor.shimmer = 0;
						((ColorFeature) feature).colors.add(serializedColor);
					}
				}
			}

			@Override
			Collection<YMKPrimitiveData.ColorValue> getColors()
			{
				List<ColorValue> colorValues = new ArrayList<>();
				// Only the colour at the chosen index is exported. A negative index or an empty
				// colour list yields an empty list and so no colour entry.
				int chosenColorId = state.getContourColor().getColorIndex();
				if (!CollectionUtils.isEmpty(state.getContourColor().getColors()) && chosenColorId >= 0)
				{
					colorValues.add(state.getContourColor().getColors().get(chosenColorId));
				}
				return colorValues;
			}
		}

		static class FaceHighlightSerializer extends FeatureSerializer
		{
			FaceHighlightSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getHighlightColor();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.face_highlight)
					metadata.face_highlight = new ColorFeature();
				return metadata.face_highlight;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.FACE_CONTOUR;
			}

			@Override
			String getSkuItemId() {
				return getFeatureState().getPaletteGuid();
			}

			/**
			 * Writes the highlight colour the same way as the contour: its own intensity and
			 * shimmer 0.
			 */
			@Override
			void writeFeature()
			{
				EditCenterListener featureState = getFeatureState();
				Feature feature = getFeature();
				if (!isSkuBound())
				{
					feature.skuId = featureState.getSku().getSkuGuid();
					feature.skuItemId = getSkuItemId();
				}
				feature.patternGuids = !TextUtils.isEmpty(featureState.getPatternGuid()) ? Lists.newArrayList(featureState.getPatternGuid()) : null;
				if (!CollectionUtils.isEmpty(getColors()) && feature instanceof ColorFeature)
				{
					((ColorFeature) feature).colors = new ArrayList<>();

					List<ColorValue> colors = (List<ColorValue>) getColors();
					for (ColorValue color : colors)
					{
						Color serializedColor = new Color();
						serializedColor.rgb = TemplateUtils.toRgbString(color.getColor());
						serializedColor.intensity = color.getIntensity();
						serializedColor.shimmer = 0;
						((ColorFeature) feature).colors.add(serializedColor);
					}
				}
			}

			@Override
			Collection<YMKPrimitiveData.ColorValue> getColors()
			{
				List<ColorValue> colorValues = new ArrayList<>();
				// As for the contour, a negative index or no colours means no colour entry.
				int chosenColorId = state.getHighlightColor().getColorIndex();
				if (!CollectionUtils.isEmpty(state.getHighlightColor().getColors()) && chosenColorId >= 0)
				{
					colorValues.add(state.getHighlightColor().getColors().get(chosenColorId));
				}
				return colorValues;
			}
		}

		static class FaceArtSerializer extends FeatureSerializer
		{
			FaceArtSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			/**
			 * After the common fields, replaces patternGuids with the list of face-art layer ids,
			 * or null when there are none. The cast requires getIds to return an ArrayList.
			 */
			@Override
			void writeFeature()
			{
				super.writeFeature();
				DataEditCenter.FaceArtLayers featureState = state.getFaceArt();
				getFeature().patternGuids = !CollectionUtils.isEmpty(featureState.getIds()) ? (ArrayList<String>)featureState.getIds() : null;
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getFaceArt();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.face_art)
					metadata.face_art = new ColorFeature();
				return metadata.face_art;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.FACE_ART;
			}

			/**
			 * Face art has no single SKU item, so an empty id is written whenever the SKU is not
			 * bound.
			 */
			@Override
			String getSkuItemId() {
				return "";
			}
		}

		static class DoubleEyelidSerializer extends FeatureSerializer
		{
			DoubleEyelidSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata) {
				super(state, metadata);
			}

			@Override
			EditCenterListener getFeatureState() {
				return state.getDoubleEyelid();
			}

			@Override
			Feature getFeature()
			{
				if (null == metadata.eye_lid)
					metadata.eye_lid = new ColorFeature();
				return metadata.eye_lid;
			}

			@Override
			BeautyMode getBeautyMode() {
				return BeautyMode.DOUBLE_EYELID;
			}

			/**
			 * The double eyelid also writes an empty SKU item id.
			 */
			@Override
			String getSkuItemId() {
				return "";
			}
		}

		/**
		 * Base for all serializers. Subclasses supply the edit state, the metadata slot, the mode
		 * they answer to and the SKU item id; the shared writeFeature fills the slot from these.
		 */
		abstract static class FeatureSerializer
		{
			final DataEditCenter state;
			final CloudAlbumDetailMetadata metadata;

			FeatureSerializer(DataEditCenter state, CloudAlbumDetailMetadata metadata)
			{
				this.state = state;
				this.metadata = metadata;
			}

			/**
			 * SKU fields are written only for an unbound SKU. Pattern guids become a one-item
			 * list, or null. Colours are written only for a ColorFeature slot and only when
			 * getColors returns a non-empty result.
			 */
			void writeFeature()
			{
				EditCenterListener featureState = getFeatureState();
				Feature feature = getFeature();
				if (!isSkuBound())
				{
					feature.skuId = featureState.getSku().getSkuGuid();
					feature.skuItemId = getSkuItemId();
				}
				feature.patternGuids = !TextUtils.isEmpty(featureState.getPatternGuid()) ? Lists.newArrayList(featureState.getPatternGuid()) : null;
				// getColors is called once here and again below. For BlushSerializer, that means
				// the palette is built twice.
				if (!CollectionUtils.isEmpty(getColors()) && feature instanceof ColorFeature)
				{
					((ColorFeature) feature).colors = new ArrayList<>();

					Collection<ColorValue> colors = getColors();
					for (ColorValue color : colors)
					{
						Color serializedColor = new Color();
						serializedColor.rgb = TemplateUtils.toRgbString(color.getColor());
						serializedColor.intensity = resolveIntensity((int) featureState.getIntensity(), color.getIntensity());
						// The shimmer flag is stored as 1 or 0.
						serializedColor.shimmer = color.isShimmer() ? 1 : 0;
						((ColorFeature) feature).colors.add(serializedColor);
					}
				}
			}

			Collection<YMKPrimitiveData.ColorValue> getColors()
			{
				return getFeatureState().getColors();
			}

			boolean isSkuBound()
			{
				// SkuManager2.isSkuBound decides the bound test from the feature's SKU. When it
				// returns true, skuId and skuItemId are left unset.
				return SkuManager2.isSkuBound(getFeatureState().getSku());
			}

			// -1 means no intensity was chosen, so the color's own intensity is used
			int resolveIntensity(int intensity, int defaultIntensity)
			{
				return intensity == -1 ? defaultIntensity : intensity;
			}

			abstract EditCenterListener getFeatureState();
			abstract Feature getFeature();
			abstract BeautyMode getBeautyMode();
			abstract String getSkuItemId();
		}
	}

	/**
	 * The JVM initialises this holder class on first access, which makes getInstance lazy without
	 * any locking here.
	 */
	private static class SingletonHolder
	{
		private static final CloudAlbumExporter INSTANCE = new CloudAlbumExporter();
	}
}
