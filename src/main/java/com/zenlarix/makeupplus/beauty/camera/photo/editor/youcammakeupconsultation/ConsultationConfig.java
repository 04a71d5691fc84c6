/*
 * Downloads brand web pages into fixed folders under the download folder and gives out their local
 * files, paths and file URLs. Each page has a cache factory that pairs a folder under
 * consultation_web_page with a QuickLaunchSettings entry holding the absolute path of that page's
 * index.html. PageDownloader skips the network when the folder and the stored file both still
 * exist. Otherwise it downloads the URL into the folder, then searches the result for index.html
 * and stores its path. The getters read that stored path back and give null or an empty string
 * until a download has completed; clearAllWebPages removes both the stored path and the folder.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.network.task.DownloadTaskBuilder;
import com.pf.common.utility.FileHelper;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public final class ConsultationConfig {

  /**
   * Builds one downloader per non-empty brand config field, runs them concurrently, and calls
   * onEnter once for each page that finishes.
   */
  static Completable downloadWebPages(final ConsultationModeUnit.ConsultationCallback callback) {
    ConsultationModeUnit.logEvent("Test_Log", "start download web page");
    // Observable.just takes the brand config when this method is called, so a brand switch after
    // that does not change which pages are fetched.
    return Observable
        .just(ConsultationModeUnit.getCurrentBrandConfig())
        .flatMapIterable(new Function<ConsultationModeUnit.BrandConfig, Iterable<PageDownloader>>() {
          @Override
          public Iterable<PageDownloader> apply(final ConsultationModeUnit.BrandConfig brandConfig) throws Exception {
            ConsultationModeUnit.logEvent("Test_Log", "start create web page downloader from setting");
            return buildPageDownloaders(brandConfig);
          }
        })
        .flatMapCompletable(new Function<PageDownloader, CompletableSource>() {
          @Override
          public CompletableSource apply(final PageDownloader downloader) throws Exception {
            // Errors are delayed in this flatMapCompletable, so one failed page does not cancel
            // the others; the error reaches doOnError only after every page has ended.
            return downloader
                .download()
                .ignoreElement()
                .doOnComplete(new Action() {
                  @Override
                  public void run() throws Exception {
                    callback.onEnter();
                  }
                });
          }
        }, true)
        .doOnError(new Consumer<Throwable>() {
          @Override
          public void accept(Throwable e) throws Exception {
            ConsultationModeUnit.logErrorEvent("Test_Log", "download web page failed",e);
          }
        })
        .doFinally(new Action() {
          @Override
          public void run() throws Exception {
            ConsultationModeUnit.logEvent("Test_Log", "download web page finish");
          }
        });
  }

  public static  Single<String> downloadIbonPage(final String url) {
    // Uses the fixed name IBON_PAGE and emits it on success. This page is not among the
    // downloaders in buildPageDownloaders, so downloadWebPages never fills its cache; only this
    // method does.
    return new PageDownloader("IBON_PAGE", url, ibonPageCache()).download();
  }

  /**
   * The brand config is read at call time and the result is wrapped in Single.just. The four
   * checks mirror buildPageDownloaders, so the count equals the number of pages downloadWebPages
   * will run.
   */
  static Single<Integer> countWebPageDownloads() {
    ConsultationModeUnit.logEvent("Test_Log", "Start create web page download count single");
    final ConsultationModeUnit.BrandConfig brandConfig = ConsultationModeUnit.getCurrentBrandConfig();
    int count = 0;
    // The count ranges from 0 to 4, one for each non-empty field among share link, promo image URL,
    // search keyword and template metadata.
    if (!TextUtils.isEmpty(brandConfig.getShareLink())) {
      ++count;
    }
    if (!TextUtils.isEmpty(brandConfig.getPromoImageUrl())) {
      ++count;
    }
    if (!TextUtils.isEmpty(brandConfig.getSearchKeyword())) {
      ++count;
    }
    if (!TextUtils.isEmpty(brandConfig.getTemplateMetadata())) {
      ++count;
    }
    ConsultationModeUnit.logEvent("Test_Log", "Finish create web page download count single");
    return Single.just(Integer.valueOf(count));
  }

  static Completable clearAllWebPages() {
    // The five clears are collected eagerly but only run on subscription. Each one drops the
    // stored path and deletes its folder.
    return Completable.merge(ImmutableList.of(
        qrCodePageCache().clearCache(),
        sharePageCache().clearCache(),
        ibonPageCache().clearCache(),
        expiredBrandPageCache().clearCache(),
        virtualTryonFilterPageCache().clearCache()
    )).subscribeOn(Schedulers.io());
  }

  @Nullable
  public static File getQrCodePageFile() {
    return qrCodePageCache().getCachedFile();
  }

  public static String getQrCodePagePath() {
    final File qrCodeFile = qrCodePageCache().getCachedFile();
    // An empty string instead of null signals a missing page, for example before the first
    // download or after clearAllWebPages.
    return qrCodeFile != null ? qrCodeFile.getAbsolutePath() : "";
  }

  static boolean isQrCodePageAvailable() {
    // True only while the stored index path points to an existing file.
    return getQrCodePageFile() != null;
  }

  @Nullable
  public static File getSharePageFile() {
    return sharePageCache().getCachedFile();
  }

  @Nullable
  public static File getIbonPageFile() {
    return ibonPageCache().getCachedFile();
  }

  @Nullable
  public static File getExpiredBrandPageFile() {
    return expiredBrandPageCache().getCachedFile();
  }

  @Nullable
  public static File getVirtualTryonFilterPageFile() {
    return virtualTryonFilterPageCache().getCachedFile();
  }

  public static String getIbonPageUrl() {
    final File ibonPageFile = getIbonPageFile();
    if (ibonPageFile != null) {
      return "file://" + ibonPageFile + "?locale=" + Value.getPlatformInfo();
    } else {
      return "";
    }
  }

  public static String getSharePageUrl() {
    final File sharePageFile = getSharePageFile();
    if (sharePageFile != null) {
      // Same scheme as the ibon URL, but it takes the locale from QuickLaunchSettings and adds
      // android=1.
      return "file://" + sharePageFile + "?locale=" + QuickLaunchSettings.getLocale() + "&android=1";
    } else {
      return "";
    }
  }

  public static String getExpiredBrandPageUrl() {
    final File sharePageFile = getExpiredBrandPageFile();
    if (sharePageFile != null) {
      // Takes the settings locale like the share page, without the android flag.
      return "file://" + sharePageFile + "?locale=" + QuickLaunchSettings.getLocale();
    } else {
      return "";
    }
  }

  public static String getVirtualTryonFilterPageUrl(){
    final File virtualTryonFilterPage = getVirtualTryonFilterPageFile();
    if (virtualTryonFilterPage != null){
      // Unlike the other page URLs, this one carries no query string.
      return "file://" + virtualTryonFilterPage;
    } else {
      return "";
    }
  }

  /**
   * Each page type takes its URL from a different config field: share link for QR_CODE_PAGE, promo
   * image URL for SHARE_PAGE, search keyword for EXPIRED_BRAND_PAGE and template metadata for
   * VIRTUAL_TRYON_FILTER_PAGE. Null or empty fields are skipped, which matters because the
   * PageDownloader constructor rejects null.
   */
  private static Iterable<PageDownloader> buildPageDownloaders(final ConsultationModeUnit.BrandConfig config) {
    final Collection<PageDownloader> pages = new ArrayList<>();
    final String shareLink = config.getShareLink();
    if (!TextUtils.isEmpty(shareLink)) {
      pages.add(new PageDownloader("QR_CODE_PAGE", shareLink, qrCodePageCache()));
    }
    final String promoImageUrl = config.getPromoImageUrl();
    if (!TextUtils.isEmpty(promoImageUrl)) {
      pages.add(new PageDownloader("SHARE_PAGE", promoImageUrl, sharePageCache()));
    }
    final String searchKeyword = config.getSearchKeyword();
    if (!TextUtils.isEmpty(searchKeyword)) {
      pages.add(new PageDownloader("EXPIRED_BRAND_PAGE", searchKeyword, expiredBrandPageCache()));
    }
    final String templateMetadata = config.getTemplateMetadata();
    if (!TextUtils.isEmpty(templateMetadata)){
      pages.add(new PageDownloader("VIRTUAL_TRYON_FILTER_PAGE", templateMetadata, virtualTryonFilterPageCache()));
    }
    return pages;
  }

  private static PageCache qrCodePageCache() {
    // A new cache object is built on each call. Its state lives only in the folder on disk and the
    // settings entry, so separate instances for the same page agree with each other.
    return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/QR_CODE_PAGE"), new PageVersionStore() {
      @Override
      public String getStoredValue() {
        return QuickLaunchSettings.getQrCodePageVersion();
      }

      @Override
      public void setStoredValue(final String value) {
        QuickLaunchSettings.setQrCodePageVersion(value);
      }

      @Override
      public void clearStoredValue() {
        QuickLaunchSettings.clearQrCodePageVersion();
      }
    });
  }

  private static PageCache sharePageCache() {
    return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/SHARE_PAGE"), new PageVersionStore() {
      @Override
      public String getStoredValue() {
        return QuickLaunchSettings.getSharePageVersion();
      }

      @Override
      public void setStoredValue(final String value) {
        QuickLaunchSettings.setSharePageVersion(value);
      }

      @Override
      public void clearStoredValue() {
        QuickLaunchSettings.clearSharePageVersion();
      }
    });
  }

  private static PageCache ibonPageCache() {
    return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/IBON_PAGE"), new PageVersionStore() {
      @Override
      public String getStoredValue() {
        return QuickLaunchSettings.getIbonPageVersion();
      }

      @Override
      public void setStoredValue(final String value) {
        QuickLaunchSettings.setIbonPageVersion(value);
      }

      @Override
      public void clearStoredValue() {
        QuickLaunchSettings.clearIbonPageVersion();
      }
    });
  }

  private static PageCache expiredBrandPageCache() {
    return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/EXPIRED_BRAND_PAGE"), new PageVersionStore() {
      @Override
      public String getStoredValue() {
        return QuickLaunchSettings.getExpiredBrandPageVersion();
      }

      @Override
      public void setStoredValue(final String value) {
        QuickLaunchSettings.setExpiredBrandPageVersion(value);
      }

      @Override
      public void clearStoredValue() {
        QuickLaunchSettings.clearExpiredBrandPageVersion();
      }
    });
  }

  private static PageCache virtualTryonFilterPageCache(){
    return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/VIRTUAL_TRYON_FILTER_PAGE"), new PageVersionStore() {
      @Override
      public String getStoredValue() {
        return QuickLaunchSettings.getVirtualTryonFilterPageVersion();
      }

      @Override
      public void setStoredValue(final String s) {
        QuickLaunchSettings.setVirtualTryonFilterPageVersion(s);
      }

      @Override
      public void clearStoredValue() {
        QuickLaunchSettings.clearVirtualTryonFilterPageVersion();
      }
    });

  }

  /**
   * FilePageCache is the implementation used here. In it, getCachedFile returns the stored file
   * only while it exists, and clearCache does nothing until subscribed.
   */
  interface PageCache {
    File getDirectory();

    /**
     * Receives the absolute path of the located index.html, not the folder.
     */
    void setStoredPath(String path);

    File getCachedFile();

    Completable clearCache();
  }

  /**
   * The value kept here is the index.html path passed to setStoredPath by PageDownloader; each
   * cache factory maps it to its own settings entry.
   */
  interface PageVersionStore {
    String getStoredValue();

    void setStoredValue(String value);

    void clearStoredValue();
  }


  /**
   * Downloads one page into its cache folder and emits pageName once index.html has been found and
   * its path stored.
   */
  static final class PageDownloader {
    private final String pageName;
    private final String url;
    private final PageCache pageCache;

    PageDownloader(final String pageName, final String url, final PageCache pageCache) {
      // All three arguments are required; a null one throws NullPointerException here rather than
      // later during download.
      this.pageName = Objects.requireNonNull(pageName);
      this.url = Objects.requireNonNull(url);
      this.pageCache = Objects.requireNonNull(pageCache);
    }

    Single<String> download() {
      // The directory is taken when download() is called; the existence checks inside flatMap run
      // only at subscription.
      return Single.just(pageCache.getDirectory())
          .flatMap(new Function<File, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(final File parentFolder) throws Exception {
              final File cachedFile = pageCache.getCachedFile();
              // An existing page is reused only if both the folder and the stored index file still
              // exist. If either is missing, the page is downloaded again even when a stale path
              // is still stored.
              if (parentFolder.exists() && cachedFile != null && cachedFile.exists()) {
                // Both branches emit a path that the next step searches for index.html: here it is
                // the folder itself.
                return Single.just(parentFolder.getPath());
              }
              return downloadPage(parentFolder);
            }

            private SingleSource<String> downloadPage(final File parentFolder) throws IOException {
              // URI.create throws IllegalArgumentException for a malformed URL, and because this
              // runs inside flatMap it fails the Single.
              final URI srcUrl = URI.create(url);
              // Downloads through a temp file derived from the URL, into parentFolder, on the
              // network scheduler.
              return new DownloadTaskBuilder()
                  .url(srcUrl)
                  .downloadFile(DownloadFolderHelper.createTempDownloadFile(srcUrl))
                  .folder(parentFolder)
                  .scheduler(NetworkSchedulers.get())
                  .toSingle()
                  .map(new Function<DownloadResult, String>() {
                    @Override
                    public String apply(final DownloadResult downloadResult) throws Exception {
                      // The emitted path is that of the file reported by the DownloadResult, and
                      // the next step searches from it.
                      return downloadResult.getFile().getPath();
                    }
                  });
            }
          })
          .map(new Function<String, String>() {
            @Override
            public String apply(@NonNull final String parentFolderPath) throws Exception {
              // The same recursive search runs for reused and freshly downloaded pages, so an
              // index.html nested in a subfolder is still found.
              final File htmlFile = findIndexFile(new File(parentFolderPath), "index.html");
              if (htmlFile == null) {
                // Throwing here fails the Single and leaves the stored path unchanged; in
                // downloadWebPages this surfaces through the logged error.
                throw new FileNotFoundException("index html is missing");
              }
              // Storing the absolute path lets getCachedFile find the page later without searching
              // again.
              pageCache.setStoredPath(htmlFile.getAbsolutePath());
              return pageName;
            }

            // Depth-first search that returns the first match. In a directory it first visits only
            // the entries whose name equals indexFileName ignoring case; if there are none, it
            // visits every entry in listFiles order. For example, a folder holding assets/ and
            // site/index.html has no top-level match, so assets/ and then site/ are searched, and
            // site/index.html is returned.
            private File findIndexFile(final File dir, final String indexFileName) {
              if (dir.isDirectory()) {
                File[] files = dir.listFiles(new FilenameFilter() {
                  @Override
                  public boolean accept(final File dir, final String name) {
                    return name.equalsIgnoreCase(indexFileName);
                  }
                });
                // Falls back to the full listing when no entry matches by name, so that subfolders
                // are searched.
                if (files == null || files.length <= 0) {
                  files = dir.listFiles();
                }
                for (final File file : files) {
                  final File result = findIndexFile(file, indexFileName);
                  if (result != null) {
                    return result;
                  }
                }
                return null;
              } else if (TextUtils.equals(dir.getName(), indexFileName)) {
                return dir;
              }
              return null;
            }
          });
    }
  }

  /**
   * Binds the folder that downloads fill and clearCache deletes to the store holding the index
   * path.
   */
  static final class FilePageCache implements PageCache {
    private final File directory;
    private final PageVersionStore store;

    FilePageCache(final File directory, final PageVersionStore store) {
      this.directory = Objects.requireNonNull(directory);
      this.store = Objects.requireNonNull(store);
    }

    @Override
    public File getDirectory() {
      return directory;
    }

    @Override
    public File getCachedFile() {
      // Returns null whenever the stored path no longer names an existing file, for example after
      // the folder has been deleted.
      final File file = new File(this.store.getStoredValue());
      if (file.exists()) {
        return file;
      } else {
        return null;
      }
    }

    @Override
    public void setStoredPath(final String path) {
      this.store.setStoredValue(path);
    }

    @Override
    public Completable clearCache() {
      return Completable.fromRunnable(new Runnable() {
        @Override
        public void run() {
          // Runs only when subscribed. The stored path is cleared before the folder is deleted, so
          // the next download() call finds no cached file and fetches the page again.
          store.clearStoredValue();
          FileHelper.delete(directory);
        }
      });
    }

  }
}
