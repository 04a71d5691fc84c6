/*
 * Base for the live camera's makeup panels, which are fragments that a camera controller drives.
 * setCameraCtrl gives the panel its controller, and the effect, face tracking, view, category and
 * message sink references all come from it. onActivityCreated reads the launching intent's flags
 * and builds the product info unit. It then slides the content view in once the completable
 * finishes and sets up the consultation button and camera controls. Extras given through setExtras
 * wait in a one-shot slot until onResume takes them. Subscriptions live in a CompositeDisposable
 * that exists only from onCreate to onDestroy, and static helpers fill custom color keys on the
 * selected SKU's colors.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ProductItemInfoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageSink;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.BaseCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraPanelListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.AccessibilityGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.pf.common.debug.NotAnError;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.util.List;
import java.util.Random;

public abstract class BaseMakeupPanel extends Fragment implements DisposableHost, AccessibilityGestureListener {

  private static final String TAG = "LiveBaseFragment";

  /**
   * Static, so one busy-session slot is shared by every panel instance; setupBackButton closes
   * whatever session it holds before storing a new one.
   */
  protected static final BusySession.SessionHolder sessionHolder = new BusySession.SessionHolder();
  /**
   * Starts with the no-op unit; onDestroy unregisters the current unit and puts the no-op unit
   * back.
   */
  public final ConsultationButtonHolder consultationButton = new ConsultationButtonHolder();
  //////////// Interface /////////////////////////////////////////////////////////////////////////////
  protected boolean hairCategory;
  /**
   * Read from the activity intent in onActivityCreated, like extraFlag, hasMeetingInfo and
   * hairCategory; all are false until then.
   */
  protected boolean liveCamera;
  /**
   * True when the launching intent has a MEETING_INFO extra; passed to the button unit when
   * ConsultationButtonHolder.setup creates it.
   */
  protected boolean hasMeetingInfo;
  /**
   * Taken from a hosting BaseFragmentActivity or made fresh for any other activity; getBusySession
   * and setupBackButton dereference it, so they must not run before onActivityCreated.
   */
  protected BaseFragmentActivity.Support support;
  //////////// Feature: PENDING ARGUMENTS ////////////////////////////////////////////////////////////
  private Bundle pendingArguments;
  /**
   * effectCtrl, faceTracker, cameraView and categoryProvider are all filled in by setCameraCtrl
   * and stay null until it runs.
   */
  protected ApplyEffectCtrl effectCtrl;
  /** The live engine of the camera, which tracks the face in the preview. */
  protected LiveMakeupCtrl faceTracker;
  /**
   * Public, so it can also be assigned directly, but that leaves the derived fields and
   * messageSink as they were; setCameraCtrl updates them together.
   */
  public BaseCameraCtrl cameraCtrl;
  protected LiveCameraView cameraView;
  protected LiveCategoryProvider categoryProvider;

  protected boolean extraFlag;
  /**
   * Built in onActivityCreated; null before that.
   */
  protected ProductItemInfoUnit productInfoUnit;
  /**
   * Gate for the slide-in: the content view stays invisible until this completes. It is already
   * complete by default, so the panel animates on its first layout; a value set before that layout
   * delays it.
   */
  protected Completable completable = Completable.complete();
  //////////// Member ////////////////////////////////////////////////////////////////////////////////
  private CompositeDisposable disposables;
  //////////// Property //////////////////////////////////////////////////////////////////////////////
  private int cachedMode = ConsultationModeUnit.getCurrentBrandConfig().getBrandWallStyle();

  //////////// Interface /////////////////////////////////////////////////////////////////////////////

  protected MessageSink messageSink = MessageSink.NOP;
  /**
   * False until setProcessing is called.
   */
  private boolean processing;

  public abstract BeautyMode getBeautyMode();

  /**
   * Defaults to the beauty mode's deep link type; getPanelType and both brand-pattern checks go
   * through this method, so an override changes them together.
   */
  protected String getDeepLinkType() {
    return getBeautyMode().getDeepLinkType();
  }

  /** The panel's deep link type, which a teach mode message carries as its type. */
  public final String getPanelType() {
    return getDeepLinkType();
  }

  /** Whether the panel is busy with work of its own; the camera keeps back from closing it then. */
  public boolean isProcessing() {
    return processing;
  }

  protected void setProcessing(boolean processing) {
    this.processing = processing;
  }

  /** Drops the panel's current selection when the panel is hidden; panels that select items override it. */
  public void deselectCurrentItem() {
  }

  /**
   * 進入美妝或髮妝直播後, 是否要立即聯絡 (Consultation)
   */
  protected boolean isInitConsultationDeepLink() {
    // The panel matches when the current brand config's pattern names contain its deep link type;
    // a null or empty list gives false.
    List<String> consultations = ConsultationModeUnit.getCurrentBrandConfig().getPatternNames();
    if (CollectionUtils.isEmpty(consultations)) {
      return false;
    } else {
      return consultations.contains(getDeepLinkType());
    }
  }

  /**
   * Reads the same brand-config pattern names as isInitConsultationDeepLink; a null or empty list
   * gives false.
   */
  protected boolean isQuickLaunchDeepLink() {
    List<String> quickLaunchFeatures = ConsultationModeUnit.getCurrentBrandConfig().getPatternNames();
    if (CollectionUtils.isEmpty(quickLaunchFeatures)) {
      return false;
    } else {
      return quickLaunchFeatures.contains(getDeepLinkType());
    }
  }

  /**
   * 快速上妝開關值
   */
  protected void updateQuickLaunchPanel(final boolean isEditMode) {
    // Only controllers that also implement CameraPanelListener are touched. The panel is enabled
    // only when the deep link matches and isEditMode is true; a matching link with isEditMode
    // false disables it.
    if (cameraCtrl instanceof CameraPanelListener) {
      ((CameraPanelListener) cameraCtrl).setPanelEnabled(isQuickLaunchDeepLink() && isEditMode);
    }
  }

  @Override
  public void addDisposable(final Disposable disposable) {
    // Before onCreate and after onDestroy the composite is null, so the call is logged with a
    // stack trace and the disposable is neither stored nor disposed here.
    if (disposables == null) {
      Log.e(TAG, "call addDisposable before fragment create!", new Throwable());
      return;
    }
    disposables.add(disposable);
  }

  @Override
  public void removeDisposable(final Disposable disposable) {
    // Same guard as addDisposable: outside the create-to-destroy span the call is only logged.
    if (disposables == null) {
      Log.e(TAG, "call removeDisposable before fragment create!", new Throwable());
      return;
    }
    disposables.remove(disposable);
  }

  @Override
  public void onCreate(Bundle savedInstState) {
    super.onCreate(savedInstState);
    // Made here, so each create gets a fresh set, and add or remove calls made before this point
    // are rejected.
    disposables = new CompositeDisposable();
  }

  /**
   * Release all objects that requires manual 'closing'.
   */
  @Override
  public void onDestroy() {
    // Unregisters before swapping in NO_OP, so a later setup call creates a new unit instead of
    // reusing this one. Disposing the composite cancels every tracked subscription, including a
    // pending slide-in, and nulling it makes later add calls log and return.
    consultationButton.unit.unregister();
    consultationButton.unit = VideoConsultationPanelButtonUnit.NO_OP;
    disposables.dispose();
    disposables = null;
    super.onDestroy();
  }

  //////////// Feature: PENDING ARGUMENTS ////////////////////////////////////////////////////////////

  protected void onCachedModeChanged(int mode) {
    // Do nothing by default
  }

  public final int getCachedMode() {
    return cachedMode;
  }

  /**
   * onCachedModeChanged fires only when the value differs; setting the current mode again does
   * nothing.
   */
  public final void setCachedMode(int cachedMode) {
    if (cachedMode != getCachedMode()) {
      this.cachedMode = cachedMode;
      onCachedModeChanged(cachedMode);
    }
  }

  /**
   * One-shot read: returns the stored bundle and clears the slot, so a second call before the next
   * setPendingArguments returns null.
   */
  public Bundle takePendingArguments() {
    final Bundle arguments = pendingArguments;
    pendingArguments = null;
    return arguments;
  }

  public void setPendingArguments(Bundle pendingArguments) {
    this.pendingArguments = pendingArguments;
  }

  /**
   * Hands the panel the extras of the category it shows; they are taken on its next resume.
   */
  public void setExtras(Bundle extras) {
    setPendingArguments(extras);
  }

  /**
   * Shows the panel's state again for the same beauty mode, as a new intent does.
   */
  public void reload() {
    // Runs the same hook as a new intent, without going through pending arguments or onResume.
    onNewIntentReceived();
  }

  /**
   * Called when the camera got a new intent for this panel. Does nothing by default.
   */
  public void onNewIntentReceived() {
  }

  //////////// Overrides /////////////////////////////////////////////////////////////////////////////

  public void onPanelReady() {
    // Empty operation
  }

  public void onPanelHidden() {
    // Empty operation
  }

  @Override
  public void onActivityCreated(Bundle savedInstState) {
    super.onActivityCreated(savedInstState);

    final Activity activity = ObjectUtils.checkNotNull(getActivity());

    if (activity instanceof BaseFragmentActivity) {
      support = ((BaseFragmentActivity) activity).getSupport();
    } else {
      support = new BaseFragmentActivity.Support(activity);
    }

    liveCamera = CameraCtrl.isLiveCamera(activity.getIntent());
    extraFlag = CameraCtrl.isExtraFlagSet(activity.getIntent());
    hasMeetingInfo = activity.getIntent().hasExtra("MEETING_INFO");
    hairCategory = CameraCtrl.isHairCategory(activity.getIntent());
    Log.d(TAG, "isHairCategory assign to " + hairCategory);

    // getProductInfoView runs here, when the fragment's view exists, so it can choose the shop or
    // generic info block; getBeautyMode comes from the subclass.
    productInfoUnit = new ProductItemInfoUnit(getBeautyMode(), getProductInfoView());
    ///////////////////////////////////////////////////////////////////

    final View view = getContentView();

    // With no content view, no slide-in runs and onPanelAnimated is never called from here.
    if (view != null) {
      view.addOnLayoutChangeListener(
          new View.OnLayoutChangeListener() {
            // The same task object wraps the completable and is checked at animation end, so
            // onPanelAnimated runs only if effectTask.pass() holds when the animation finishes.
            private final ActivityUtils.EffectTask effectTask = PermissionChecker.of(BaseMakeupPanel.this);

            @Override
            public void onLayoutChange(
                final View v,
                final int left,
                final int top,
                final int right,
                final int bottom,
                final int oldLeft,
                final int oldTop,
                final int oldRight,
                final int oldBottom) {
              // Removed first so that only the first layout triggers the slide-in; later relayouts
              // do not replay it.
              v.removeOnLayoutChangeListener(this);
              // Kept invisible until the completable finishes, so the panel is not seen in place
              // before it slides in.
              v.setVisibility(View.INVISIBLE);
              // Tracked so that onDestroy disposes it. Errors go to an empty consumer, which
              // leaves the view invisible.
              addDisposable(
                  completable
                      .observeOn(AndroidSchedulers.mainThread())
                      .compose(RxHangUpCompletable.of(effectTask))
                      .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                          // Loaded when the completable completes, using getActivity() as it is at
                          // that moment.
                          final Animator animator =
                              AnimatorInflater.loadAnimator(getActivity(), R.animator.panel_slide_fade_in_top);

                          animator.setTarget(v);
                          animator.addListener(
                              new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                  if (effectTask.pass()) {
                                    onPanelAnimated();
                                  }
                                }
                              });
                          animator.start();
                          // Made visible right after start, so the view first appears at the
                          // animator's starting state.
                          v.setVisibility(View.VISIBLE);
                        }
                      }, io.reactivex.internal.functions.Functions.emptyConsumer()));
            }
          });
    }

    setupConsultationButton();

    updateCameraControls();
  }

  /**
   * Returns the root view, or null, when there is no view, the activity is not alive, or either
   * info block is missing. Otherwise it shows exactly one block, the shop block when the intent is
   * from a shop, hides the other and returns the shown one.
   */
  protected View getProductInfoView() {
    final View view = getView();
    if (view == null || !ActivityUtils.isAlive(getActivity())) {
      return view;
    }

    final View genericProductInfo = view.findViewById(R.id.generic_product_info);
    final View shopProductInfo = view.findViewById(R.id.shop_product_info);
    if (genericProductInfo == null || shopProductInfo == null) {
      return view;
    }

    if (CameraCtrl.isFromShop(getActivity().getIntent())) {
      shopProductInfo.setVisibility(View.VISIBLE);
      genericProductInfo.setVisibility(View.GONE);
      return shopProductInfo;
    } else {
      shopProductInfo.setVisibility(View.GONE);
      genericProductInfo.setVisibility(View.VISIBLE);
      return genericProductInfo;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////

  protected void setupConsultationButton() {

    // Sets up with no click listener; the button type comes from getButtonType, which is NONE
    // unless a subclass overrides it.
    consultationButton.setup(null);
  }

  protected VideoConsultationPanelButtonUnit.Type getButtonType() {
    return VideoConsultationPanelButtonUnit.Type.NONE;
  }

  /**
   * Reached only after the slide-in animation ends and effectTask passes.
   */
  protected void onPanelAnimated() {
    consultationButton.showTeachIndicator();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////

  protected void updateCameraControls() {
    // Only CameraCtrl controllers get the flags. Both need quick launch disabled and exclusive
    // mode inactive. Old snapshot also needs controller support or DataEditCenter support for this
    // mode, and data edit needs an edit-available look and an editable registry. With quick launch
    // enabled, both are set false.
    if (cameraCtrl instanceof CameraCtrl) {
      boolean enableOldSnapshot =
          (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && !ExclusiveModeUnit.isActive())
              && (((CameraCtrl) cameraCtrl).supportsOldSnapshot() || DataEditCenter.isSupported(getBeautyMode()));

      // A look is built on each call only to ask isEditAvailable.
      DataEditCenter dataEditCenter = LiveMakeupDataFactory.buildMakeupLook();
      boolean enableDataEdit =
          (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && !ExclusiveModeUnit.isActive())
              && dataEditCenter.isEditAvailable()
              && BeautyEffectRegistry.getInstance().isEditable();

      ((CameraCtrl) cameraCtrl).setOldSnapshotEnabled(enableOldSnapshot);
      ((CameraCtrl) cameraCtrl).setDataEditEnabled(enableDataEdit);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////

  public abstract View getContentView();

  //////////////////////////////////////////////////////////////////////////////////////////////////

  public final void setCameraCtrl(BaseCameraCtrl cameraCtrl) {
    // The controller also serves as the category provider and the camera view. The effect and face
    // controllers come from its camera, so a null camera throws here after the first three fields
    // are already set.
    this.cameraCtrl = cameraCtrl;
    this.categoryProvider = cameraCtrl;
    this.cameraView = cameraCtrl;
    this.effectCtrl = cameraCtrl.getCamera().getApplyEffectCtrl();
    this.faceTracker = cameraCtrl.getCamera().getLiveMakeupCtrl();

    // Any controller that is not a sink resets messageSink to NOP, so a sink from an earlier
    // controller is not kept.
    if (cameraCtrl instanceof MessageSink) {
      messageSink = (MessageSink) cameraCtrl;
    } else {
      messageSink = MessageSink.NOP;
    }
  }

  public SkuPanel.FeatureRoomListener getSkuListener() {
    return SkuPanel.FeatureRoomListener.DEFAULT;
  }

  public BaseCameraCtrl getCameraCtrl() {
    return cameraCtrl;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////

  abstract public String getScreenName();

  //////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onResume() {
    super.onResume();

    // Taking the arguments clears the slot, so extras from setExtras are handled on one resume
    // only.
    Bundle arguments = takePendingArguments();

    if (arguments != null && arguments.getBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", false)) {
      // The flag is removed from the bundle, which the caller may still hold, so handing the same
      // bundle in again does not replay onNewIntentReceived.
      arguments.remove("BUNDLE_KEY_CALL_ON_NEW_INTENT");
      ////////////////////////
      onNewIntentReceived();
      ////////////////////////
    }

    // In teaching mode, a MEETING_INFO extra whose allowClose is false hides the close button
    // container; a missing extra or allowClose true leaves it alone.
    if (consultationButton.isTeachingMode()) {
      if (ActivityUtils.isAlive(getActivity())) {
        MeetingInfo info = getActivity().getIntent().getParcelableExtra("MEETING_INFO");
        if (info != null) {
          if (!info.allowClose) {
            hideCloseBtnContainer();
          }
        }
      }
    }
  }

  /**
   * Looks the container up in the activity, not in this fragment's view; a missing id is ignored.
   */
  private void hideCloseBtnContainer() {
    if (ActivityUtils.isAlive(getActivity())) {
      View btnContainer = getActivity().findViewById(R.id.livePanelCloseBtnContainer);
      if (btnContainer != null) {
        btnContainer.setVisibility(View.GONE);
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static YMKPrimitiveData.ColorValue resolveFirstColor(
      SkuUnit2 skuUnit, BeautyMode beautyMode, ColorListAdapter<?, ?> colorListAdapter) {

    // Returns null when the selected SKU's color list is null or empty.
    if (CollectionUtils.isEmpty(colorListAdapter.getSelectedItem().getSku().getColors())) {
      return null;
    }

    // cloning a YMKPrimitiveData.ColorValue to get all the value needed
    YMKPrimitiveData.ColorValue colorValue = colorListAdapter.getSelectedItem().getSku().getColors().get(0);
    YMKPrimitiveData.ColorValue regColorValue = BeautyEffectRegistry.getInstance().getColor(beautyMode);
    // When the registry holds an equal color for this mode, the registry instance is used instead,
    // so its fields, such as the custom key, replace the SKU's.
    if (regColorValue != null && regColorValue.equals(colorValue)) {
      colorValue = regColorValue;
    }

    // Short circuit
    YMKPrimitiveData.ColorValue colorValueClone = new YMKPrimitiveData.ColorValue(colorValue);

    // -1 means no custom key; any other key is returned unchanged on the new copy.
    if (colorValue.getCustomKey() != -1) { // already with custom color key value
      return colorValueClone;
    }

    ///// From now on, should always evaluate the color value from SkuUnit

    int indexInUnit = skuUnit.getColorIndices(
                new SkuUnit2.ColorIndices.Builder()
                    .setIndex((int) BeautyEffectRegistry.getColorIndex(beautyMode))
                    .build())
            .getFirst();

    // The key is the first index SkuUnit2 gives for the registry's color index of this mode. It is
    // set on the new object only, so the SKU's or the registry's color is left untouched.
    colorValueClone.setCustomKey(indexInUnit);

    return colorValueClone;
  }

  public static List<YMKPrimitiveData.ColorValue> resolveColors(
      SkuUnit2 skuUnit, BeautyMode beautyMode, ColorListAdapter<?, ?> colorListAdapter) {

    // The registry list replaces the SKU list only when it is non-empty, equal to it, and the
    // selected palette GUID equals the registry's GUID for this mode.
    List<YMKPrimitiveData.ColorValue> colorValueList = colorListAdapter.getSelectedItem().getSku().getColors();
    List<YMKPrimitiveData.ColorValue> regColorValueList = BeautyEffectRegistry.getInstance().getColors(beautyMode);
    if (!CollectionUtils.isEmpty(regColorValueList)
        && regColorValueList.equals(colorValueList)
        && colorListAdapter.getSelectedItem().getPaletteGuid().equals(BeautyEffectRegistry.getInstance().getPaletteGuid(beautyMode))) {
      colorValueList = regColorValueList;
    }

    ///// From now on, should always evaluate the color value from SkuUnit
    int indexInUnit = skuUnit.getColorIndices(
                new SkuUnit2.ColorIndices.Builder()
                    .setIndex((int) BeautyEffectRegistry.getColorIndex(beautyMode))
                    .build())
            .getFirst();

    // Unlike resolveFirstColor, keys are written onto the chosen list's own elements; elements
    // that already have a key other than -1 keep it.
    for (YMKPrimitiveData.ColorValue colorValue : colorValueList) {
      if (colorValue.getCustomKey() == -1) { // no custom color key value
        colorValue.setCustomKey(indexInUnit);
      }
    }

    return colorValueList;
  }

  public static List<YMKPrimitiveData.ColorValue> resolveColorsWithoutRegistry(
      SkuUnit2 skuUnit, BeautyMode beautyMode, ColorListAdapter<?, ?> colorListAdapter) {

    // Fills keys the same way as resolveColors but always on the selected SKU's own list and never
    // consults registry colors.
    List<YMKPrimitiveData.ColorValue> colorValueList = colorListAdapter.getSelectedItem().getSku().getColors();

    ///// From now on, should always evaluate the color value from SkuUnit
    int indexInUnit = skuUnit.getColorIndices(
                new SkuUnit2.ColorIndices.Builder()
                    .setIndex((int) BeautyEffectRegistry.getColorIndex(beautyMode))
                    .build())
            .getFirst();

    for (YMKPrimitiveData.ColorValue colorValue : colorValueList) {
      if (colorValue.getCustomKey() == -1) { // no custom color key value
        colorValue.setCustomKey(indexInUnit);
      }
    }

    return colorValueList;
  }

  public static void markTryoutNoKiss() {
    // Both markers set the first flag true; they differ only in the second.
    YMKTryoutEvent.setFlags(true, false);
  }

  public static void markTryoutWithKiss() {
    YMKTryoutEvent.setFlags(true, true);
  }

  /**
   * Feature-room listener of a live panel. When the SKU panel's feature room opens, the panel sends
   * its own feature event through sendFeatureEvent, which each panel overrides.
   */
  public class PanelEventListener extends SkuPanel.FeatureRoomReporter {
    @Override
    public void onOpen() {
      sendFeatureEvent();
    }

    /**
     * Empty by default, so onOpen sends nothing unless a panel overrides this.
     */
    public void sendFeatureEvent() {
    }
  }

  /////////////// ButtonStatus Related Class =================================================================================================
  public class ConsultationButtonHolder {

    /**
     * Package-visible so that onDestroy can reset it; NO_OP means no unit has been created yet.
     */
    VideoConsultationPanelButtonUnit unit = VideoConsultationPanelButtonUnit.NO_OP;

    public void setup(final View.OnClickListener listener) {

      // Creates the unit once; later calls reuse it and only rerun setupButton. The unit gets
      // messageSink at creation, so it receives NOP if setCameraCtrl has not yet supplied a sink.
      if (unit == VideoConsultationPanelButtonUnit.NO_OP) {
        unit = VideoConsultationPanelButtonUnit.create(getButtonType(), hasMeetingInfo, BaseMakeupPanel.this, messageSink);
      }

      unit.setupButton(getButtonType(), listener);
    }

    public boolean isTeachingMode() {
      return unit.isTeachingMode();
    }

    public boolean isTeachingLiveReady() {
      // True only when there is a sink and the unit reports teaching live.
      return messageSink != null && unit.isTeachingLive();
    }

    public boolean isTeachingWithoutMeeting() {
      return unit.isTeachingWithoutMeeting();
    }

    void showTeachIndicator() {
      unit.showTeachIndicator();
    }

    public void show() {
      unit.show();
    }

    public void hide() {
      unit.hide();
    }

    public void setLookDetailsVisible(String shortCut) {
      unit.setLookDetailsVisible(shortCut);
    }

    public void setAddToCartVisible(String shortCut) {
      unit.setAddToCartVisible(shortCut);
    }

    public void setNoButtonVisible(String shortCut) {
      unit.setNoButtonVisible(shortCut);
    }

    public boolean hasActiveMeeting() {
      return unit.hasActiveMeeting();
    }

    /**
     * False outside teaching mode; in teaching mode it is true only when there is no active
     * meeting.
     */
    public boolean isTeachingModeWithoutMeeting() {
      if (isTeachingMode()) {
        return !hasActiveMeeting();
      }
      return false;
    }

    public MeetingInfo getMeetingInfo() {
      return unit.getMeetingInfo();
    }
  }

  public interface ModeListener {
    void onModeChanged(int buildInBrandId);
  }

  /**
   * Each call makes a new default session from support, so it needs onActivityCreated to have run.
   */
  public BusySession getBusySession() {
    return support.createDefaultSession();
  }

  /**
   * Closes the session left in the shared static holder, possibly by another panel, before
   * installing a new one, so the holder keeps at most one back-button session.
   */
  public void setupBackButton() {

    // Logs an empty message with a NotAnError throwable to record the calling stack.
    Log.d(TAG, "", new NotAnError());

    if (sessionHolder.hasSession()) {
      sessionHolder.close();
    }

    // The cast expects support's default session to be a UiSession; any other type throws
    // ClassCastException.
    final UiSession session = (UiSession) support.createDefaultSession();
    sessionHolder.setSession(session);

    session.attachView(ViewUtils.findView(getActivity(), R.id.cameraBackButton));
    session.setEnabled(true);

    session.showDialog(() -> handleBackPressed(session));
  }

  /**
   * Closes the given session first, then forwards back to the activity only if it is still alive,
   * and always returns false.
   */
  private boolean handleBackPressed(UiSession self) {
    self.close();
    Activity activityRef = getActivity();
    if (ActivityUtils.isAlive(activityRef)) {
      activityRef.onBackPressed();
    }
    return false;
  }

  /////////////////////////////////////////////////////////

  public int pickRandomIndex(final int numColor, final int bias) {
    // Counts of one, zero or less all give 0, which also keeps nextInt from getting a bound below
    // 1, a case in which it throws.
    if (numColor <= 1) {
      return 0;
    }
    // Picks from 1..numColor-1, never 0. For example, numColor 5 gives nextInt(4) + 1, which is in
    // 1..4. A result equal to bias is drawn again, so the returned index differs from bias, except
    // with two colors, where 1 is the only index and is returned even when it equals bias.
    final int guess = new Random().nextInt(numColor - 1) + 1; // focus on #1 ~ #(n-1), discard #0
    // Each retry is a recursive call that draws again; with numColor 3 and bias 1, each draw has a
    // one-in-two chance of hitting the bias and retrying.
    return guess == bias && numColor > 2 ? pickRandomIndex(numColor, bias) : guess;
  }
}
