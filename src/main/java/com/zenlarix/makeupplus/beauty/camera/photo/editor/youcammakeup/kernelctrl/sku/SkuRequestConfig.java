/*
 * Holds the options for one SKU request, set through SkuRequestConfigBuilder and fixed once built.
 * The country code, language code and SKU locale are not builder options: each config reads them
 * from the global utilities when it is constructed. withTag copies every builder option of an
 * existing config, replacing only the tag.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuLocaleUtility;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.LanguageUtils;
import com.pf.common.utility.SessionIdProvider;

public class SkuRequestConfig {
  /**
   * SkuDownloadTask passes this country code to RequestSkuTask as the default host.
   */
  final String defaultHost = CountrySettings.getCountryCode();
  /** The app language and the SKU locale when the config is built: what its SKUs are requested in. */
  final String languageCode = LanguageUtils.getLanguageCode();
  final String skuLocale = SkuLocaleUtility.getSkuLocale();
  final boolean background;
  final boolean forceRefresh;
  final boolean useCache;
  final boolean cancelable;
  final boolean ordered;
  final boolean silent;
  final NetworkTaskManager.TaskPriority priority;
  final String tag;
  final String taskType;
  final boolean ignoreStatus;

  private SkuRequestConfig(SkuRequestConfigBuilder builder) {
    background = builder.background;
    forceRefresh = builder.forceRefresh;
    useCache = builder.useCache;
    cancelable = builder.cancelable;
    ordered = builder.ordered;
    silent = builder.silent;
    priority = builder.priority;
    tag = builder.tag;
    taskType = builder.taskType;
    ignoreStatus = builder.ignoreStatus;
  }

  /**
   * The copy re-reads country, language and SKU locale at this moment instead of carrying the
   * original's values, so they can differ from config's if those settings changed in between.
   */
  static SkuRequestConfig withTag(SkuRequestConfig config, String tag) {
    return new SkuRequestConfigBuilder()
        .withBackground(config.background)
        .withForceRefresh(config.forceRefresh)
        .withUseCache(config.useCache)
        .withCancelable(config.cancelable)
        .withPriority(config.priority)
        .withOrdered(config.ordered)
        .withSilent(config.silent)
        .setIgnoreStatus(config.ignoreStatus)
        .withTag(tag)
        .withTaskType(config.taskType)
        .build();
  }

  /**
   * build does not reset the builder, so configs built twice from it share the same tag and
   * options.
   */
  public static final class SkuRequestConfigBuilder {
    private boolean background;

    private boolean forceRefresh;

    /**
     * Defaults to true; every other flag defaults to false.
     */
    private boolean useCache = true;

    private boolean cancelable;

    /**
     * Defaults to NORMAL and, like the other options, is copied unchanged by withTag.
     */
    private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

    private boolean ordered;

    private boolean silent;

    /**
     * A fresh session id per builder, so configs built without withTag get distinct tags.
     */
    private String tag = SessionIdProvider.newSessionId();

    private String taskType = "DOWNLOAD";

    private boolean ignoreStatus;

    public SkuRequestConfigBuilder withBackground(boolean background) {
      this.background = background;
      return this;
    }

    public SkuRequestConfigBuilder withForceRefresh(boolean forceRefresh) {
      this.forceRefresh = forceRefresh;
      return this;
    }

    public SkuRequestConfigBuilder withUseCache(boolean useCache) {
      this.useCache = useCache;
      return this;
    }

    public SkuRequestConfigBuilder withCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public SkuRequestConfigBuilder withPriority(NetworkTaskManager.TaskPriority priority) {
      this.priority = priority;
      return this;
    }

    public SkuRequestConfigBuilder withOrdered(boolean ordered) {
      this.ordered = ordered;
      return this;
    }

    public SkuRequestConfigBuilder withSilent(boolean silent) {
      this.silent = silent;
      return this;
    }

    public SkuRequestConfigBuilder withTag(String tag) {
      this.tag = tag;
      return this;
    }

    public SkuRequestConfigBuilder withTaskType(String taskType) {
      this.taskType = taskType;
      return this;
    }

    public SkuRequestConfigBuilder setIgnoreStatus(boolean ignoreStatus) {
      this.ignoreStatus = ignoreStatus;
      return this;
    }

    public SkuRequestConfig build() {
      return new SkuRequestConfig(this);
    }
  }
}
