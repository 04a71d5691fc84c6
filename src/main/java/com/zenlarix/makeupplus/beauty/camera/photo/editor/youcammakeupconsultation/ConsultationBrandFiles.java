/*
 * Downloads, finds and clears the locally stored promotion page of a brand, keyed by a guid. The
 * guid comes from the current brand config's action URL. Its server path is fetched with a content
 * list request, and ConsultationConfig.PageDownloader fills the download folder's
 * consultation_promotion_page/<guid> folder. promotionPageCache builds a new FilePageCache on each
 * call, pairing that folder with the guid's entry in QuickLaunchSettings. Because of that, every
 * download, lookup and clear for one guid meets the same folder and the same stored index path.
 * getPromotionPageFile returns a file only after a download has completed and before a clear has
 * run.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.PromotionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 主要提供品牌页面的下载和资源管理.
 */
public final class ConsultationBrandFiles {
  /**
   * 处理品牌主题资源.
   *
   * @return 下载操作的执行体
   */
  static Completable downloadPromotionPage(final ConsultationModeUnit.ConsultationCallback callback) {
    // The action URL and its guid are read when this method is called, not at subscription, so the
    // returned Completable keeps the brand that was current at call time.
    final String url = ConsultationModeUnit.getCurrentBrandConfig().getActionUrl();
    if (ActionUrlHelper.isPromotionPageUrl(url)){
      ConsultationModeUnit.logEvent("Test_Log", "start download promotion page");
      return downloadPromotionPage(ActionUrlHelper.getPromotionPageGuid(url), callback)
          .doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
              ConsultationModeUnit.logErrorEvent("Test_Log", "download promotion page failed",e);
            }
          })
          .doFinally(new Action() {
            @Override
            public void run() throws Exception {
              ConsultationModeUnit.logEvent("Test_Log", "download promotion page finish");
            }
          });
    }
    // Reached when the action URL is not a promotion page URL; callers then get a completed
    // Completable rather than an error, so a brand without a promotion page counts as success.
    ConsultationModeUnit.logEvent("Test_Log", "download promotion page complete with empty result");
    return Completable.complete();
  }

  /**
   * 下载品牌主题.
   *
   * @param guid 品牌主题的 guid, 回调使用 {@link ConsultationModeUnit.ConsultationCallback#EMPTY}
   * @return 下载操作的执行体
   */
  public static Completable downloadPromotionPage(final String guid) {
    // Callers with no interest in progress pass through with the EMPTY callback, so onEnter still
    // runs but does nothing.
    return downloadPromotionPage(guid, ConsultationModeUnit.ConsultationCallback.EMPTY);
  }

  /**
   * 下载品牌主题.
   *
   * @param guid     品牌主题的 guid
   * @param callback 下载操作的回调
   * @return 返回操作的执行体, 执行体正常结束的话, 页面下载到本地, 以{@link #getPromotionPageFile(String)}获取档案
   */
  private static Completable downloadPromotionPage(final String guid, final ConsultationModeUnit.ConsultationCallback callback) {
    // The server path must arrive before a PageDownloader is built, so a failed fetch skips both
    // the download and onEnter.
    return fetchPromotionPagePath(guid)
        .flatMapCompletable(new Function<String, Completable>() {
          @Override
          public Completable apply(@NonNull String url) throws Exception {
            return new ConsultationConfig.PageDownloader(guid, url, promotionPageCache(guid))
                .download()
                .ignoreElement()
                .doOnComplete(new Action() {
                  @Override
                  public void run() throws Exception {
                    // Runs after the page is ready, which includes the case where download()
                    // reuses an existing folder and stored file without any network access.
                    callback.onEnter();
                  }
                });
          }
        });
  }

  /**
   * 获取品牌主题下载下来的档案
   *
   * @param guid 品牌主题的guid
   * @return 若有对应的品牌主题档案, 将会返回档案, 否则返回 null
   */
  @Nullable
  public static File getPromotionPageFile(final String guid) {
    // Returns null when the stored index path no longer points to an existing file, for example
    // after the clear below has deleted the folder.
    return promotionPageCache(guid).getCachedFile();
  }

  /**
   * 清除所有已下载的品牌主题.
   *
   * <p>
   * 此操作会删除下载目录中每个品牌主题的档案, 并清除记录的地址.
   *
   * @return 清除操作的执行体
   */
  static Completable downloadCachedPromotionPages() {
    // Each entry name under consultation_promotion_page is treated as a guid, which matches the
    // folder layout that promotionPageCache uses for downloads.
    return Single.fromCallable(new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page");
        if (folder.exists()) {
          final String[] guids = folder.list();
          // list() returns null if the path is not a directory or cannot be read; that case and an
          // empty folder both give an empty list.
          if (guids != null && guids.length > 0) {
            return Lists.newArrayList(guids);
          }
        }
        return Collections.emptyList();
      }
    })
        .flatMapCompletable(new Function<List<String>, CompletableSource>() {
          @Override
          public CompletableSource apply(@android.support.annotation.NonNull List<String> guids) throws Exception {
            final List<Completable> clearCacheList = Lists.newArrayList();
            for (final String guid : guids) {
              clearCacheList.add(promotionPageCache(guid).clearCache());
            }
            // With an empty list the merge completes at once; otherwise all clears run on the io
            // scheduler, and the merge fails if any of them fails.
            return Completable.merge(clearCacheList).subscribeOn(Schedulers.io());
          }
        });
  }

  /**
   * 获取当前品牌所有的品牌主题下载数
   *
   * @return 品牌主题的张数
   */
  static Single<Integer> countPromotionPageDownloads() {
    ConsultationModeUnit.logEvent("Test_Log", "start create promotion page download count single");
    // The brand config is read at subscription, not when the Single is built. The result is only 0
    // or 1, because one action URL can name at most one promotion page.
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        ConsultationModeUnit.logEvent("Test_Log", "promotion page download count single begin");
        if (ActionUrlHelper.isPromotionPageUrl(ConsultationModeUnit.getCurrentBrandConfig().getActionUrl())) {
          ConsultationModeUnit.logEvent("Test_Log", "promotion page download count single return 1");
          return 1;
        }
        ConsultationModeUnit.logEvent("Test_Log", "promotion page download count single return 0");
        return 0;
      }
    });
  }

  /**
   * 从服务器获取品牌主题的地址.
   *
   * @param guid 品牌主题的 guid
   * @return 品牌主题的地址
   */
  private static Single<String> fetchPromotionPagePath(final String guid) {
    return fetchPromotionPageResponse(guid)
        .map(new Function<PromotionResponse.PromotionPageMap, String>() {
          @Override
          public String apply(@NonNull PromotionResponse.PromotionPageMap responseEntry) throws Exception {
            // The response was requested for this single guid, so its entry is looked up by the
            // same guid and only its path is kept.
            return responseEntry.getValue(guid).path;
          }
        });
  }

  /**
   * 获取品牌主题的响应
   *
   * @param promotionPageGuid 需要由服务器获取的品牌页面 id
   * @return 服务器回覆的响应
   */
  public static Single<PromotionResponse.PromotionPageMap> fetchPromotionPageResponse(final String promotionPageGuid) {
    // The request carries a one-element list holding the guid and runs on the io scheduler.
    return (new NetworkRequestFactory.ContentListFetch(ImmutableList.of(promotionPageGuid)))
        .build().subscribeOn(Schedulers.io());
  }

  /**
   * 建立品牌主题的缓存管理器
   */
  private static ConsultationConfig.PageCache promotionPageCache(final String guid) {
    // The store keeps, per guid, the absolute index.html path that PageDownloader sets through
    // setStoredPath; clearing it and deleting this folder is what the clear method relies on.
    return new ConsultationConfig.FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/" + guid), new ConsultationConfig.PageVersionStore() {
      @Override
      public String getStoredValue() {
        return QuickLaunchSettings.getPromotionPageVersion(guid);
      }

      @Override
      public void setStoredValue(final String value) {
        QuickLaunchSettings.setPromotionPageVersion(guid, value);
      }

      @Override
      public void clearStoredValue() {
        QuickLaunchSettings.clearPromotionPageVersion(guid);
      }
    });
  }
}
