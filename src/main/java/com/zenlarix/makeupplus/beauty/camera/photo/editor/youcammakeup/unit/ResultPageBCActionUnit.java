/*
 * Chooses up to three post cards for the result page or the launcher, fetches their posts, binds
 * them into views and reports card and post events. The first constructor derives a target action
 * code and up to five feature action names from the edit data and stores them with
 * PreferenceHelper; the second constructor takes these values ready-made. initCards builds the
 * target card, the feature card and an optional trending card, then starts one query per card.
 * Each query fetches posts by code, drops overexposed posts using a per-type view history and
 * keeps a rotating three-post window; a CardViewBinder then fills the view on the main thread.
 * When a card has posts, it reports itself at once on the result page, or through updateVisibility
 * on the launcher. A click marks the post in the history and opens its deep link.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.BcEventSource;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHostImpl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDailyHoroscopeEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKResultPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.ActionTable;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.perfectcorp.model.Model;
import com.perfectcorp.utility.Storage;
import com.perfectcorp.utility.UriParser;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.utility.PromisedTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import w.PfImageView;
import w.ScrollView;

/**
 * Holds one set of cards. initCards may run only once per instance, and featureRoomActions is used
 * up as the cards query it.
 */
public final class ResultPageBCActionUnit {
    /**
     * Maps page keys (look guids) to fixed action codes. A look whose guid is a key here uses that
     * code as its target action, ahead of any brand or lip rule. Several keys share one code, so
     * different looks can resolve to the same action.
     */
    private static final ImmutableMap<String, String> clActionNames = new ImmutableMap.Builder<String, String>()
            .put("151209_AmyAdams_thumb", "CL_Amy_Adams")
            .put("160401_Mothers_day_01", "CL_Beyonce")
            .put("160401_Mothers_day_01_usa", "CL_Beyonce")
            .put("20151204_InStyle_Emma_Roberts", "CL_Emma_Roberts")
            .put("160401_Mothers_day_02", "CL_Gwyneth_Paltrow")
            .put("160401_Mothers_day_02_usa", "CL_Gwyneth_Paltrow")
            .put("160401_Mothers_day_04", "CL_Jessica_Alba")
            .put("160401_Mothers_day_04_usa", "CL_Jessica_Alba")
            .put("160401_Mothers_day_03", "CL_Jennifer_Lopez")
            .put("160401_Mothers_day_03_usa", "CL_Jennifer_Lopez")
            .put("160323_Karrueche_Tran", "CL_Karrueche")
            .put("160503_metgala_01", "CL_Kristen_Stewart")
            .put("160503_metgala_us_01", "CL_Kristen_Stewart")
            .put("160503_metgala_02", "CL_Kylie_Jenner")
            .put("160503_metgala_us_02", "CL_Kylie_Jenner")
            .put("160229_mod_01", "CL_Olivia_Holt")
            .put("Rocky_Barnes_thumb_01", "CL_Rocky_Barnes")
            .put("20151223_Serayah_McNeill", "CL_Serayah")
            .put("160503_metgala_03", "CL_Taylor_Swift")
            .put("160503_metgala_us_03", "CL_Taylor_Swift")
            .put("zd_151021_01", "CL_Zendaya").build();
    /**
     * Action name sent for each beauty mode. Its key set is also the list of modes that
     * BeautyModeFilter considers, in insertion order, so a mode missing here never becomes a
     * feature action.
     */
    private static final ImmutableMap<BeautyMode, String> beautyModeNames = new ImmutableMap.Builder<BeautyMode, String>()
            .put(BeautyMode.LIP_STICK, "Lipstick")
            .put(BeautyMode.SKIN_TONER, "Foundation")
            .put(BeautyMode.EYE_BROW, "Eyebrows")
            .put(BeautyMode.EYE_LASHES, "Eye_lashes")
            .put(BeautyMode.EYE_LINES, "Eye_Liner")
            .put(BeautyMode.FACE_RESHAPER, "Face_Reshape")
            .put(BeautyMode.BLUSH, "Blush")
            .put(BeautyMode.TEETH_WHITENER, "Teeth_Whitener")
            .put(BeautyMode.FACE_CONTOUR, "Face_Contour")
            .put(BeautyMode.CONTOUR_NOSE, "Nose_Enhance")
            .put(BeautyMode.SHINE_REMOVAL, "Shine_Removal")
            .put(BeautyMode.EYE_SHADOW, "Eye_Shadow")
            .put(BeautyMode.WIG, "Wig")
            .put(BeautyMode.EYE_ENLARGER, "Eye_Enlarger")
            .put(BeautyMode.HAIR_DYE, "Hair_Color")
            .put(BeautyMode.EYE_WEAR, "Eye_Wear")
            .put(BeautyMode.BLEMISH_REMOVAL, "Blemish_Removal")
            .put(BeautyMode.EYE_BAG_REMOVAL, "Eye_bag_Removal")
            .put(BeautyMode.SKIN_SMOOTHER, "Skin_Smoother")
            .build();
    /**
     * Eye lash action name by the sub type of the applied item. Mascara and no sub type share the
     * name that the plain eye lash mode has in beautyModeNames.
     */
    private static final ImmutableMap<ItemSubType, String> itemSubTypeNames = ImmutableMap.of(
            ItemSubType.EYELASHES, "Fake_Eyelash",
            ItemSubType.MASCARA, "Eye_lashes",
            ItemSubType.NONE, "Eye_lashes");
    /**
     * Maps a lipstick palette guid to a colour group. It is used only when no page-key rule and no
     * brand rule gives a code; a guid not listed here gives LipColorAction.NONE, whose code is
     * empty.
     */
    private static final ImmutableMap<String, LipColorAction> lipColorActions = new ImmutableMap.Builder<String, LipColorAction>()
            .put("EA_20151109_LS_01_01", LipColorAction.BROWN)
            .put("EA_20151109_LS_01_02", LipColorAction.PINK)
            .put("EA_20151109_LS_01_05", LipColorAction.NUDE)
            .put("EA_20151109_LS_01_03", LipColorAction.RED)
            .put("EA_20151109_LS_01_04", LipColorAction.ORANGE)
            .put("EA_20151109_LS_01_06", LipColorAction.NUDE)
            .put("EA_20151109_LS_01_07", LipColorAction.PINK)
            .put("EA_20151109_LS_02_01", LipColorAction.RED)
            .put("EA_20151109_LS_02_02", LipColorAction.ORANGE)
            .put("EA_20151109_LS_02_03", LipColorAction.NUDE)
            .put("EA_20151109_LS_02_04", LipColorAction.RED)
            .put("EA_20151109_LS_02_05", LipColorAction.PINK)
            .put("EA_20151109_LS_02_06", LipColorAction.RED)
            .put("EA_20151109_LS_02_07", LipColorAction.BROWN)
            .put("EA_20151224_LS_01_01", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_01", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_02", LipColorAction.PINK)
            .put("EA_8CR2_20151109_LS_01_07", LipColorAction.NUDE)
            .put("EA_8CR2_20151109_LS_01_03", LipColorAction.BROWN)
            .put("EA_8CR2_20151109_LS_01_04", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_05", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_06", LipColorAction.PINK)
            .put("EA_8CR2_20151109_LS_01_08", LipColorAction.PURPLE)
            .put("EA_8CR2_20151109_LS_01_09", LipColorAction.NUDE)
            .put("LAG_20160326_LS_01_01", LipColorAction.RED)
            .put("LAG_20160326_LS_01_02", LipColorAction.RED)
            .put("LAG_20160326_LS_01_03", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_01_04", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_01_05", LipColorAction.NUDE)
            .put("LAG_20160326_LS_02_01", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_02_02", LipColorAction.RED)
            .put("LAG_20160326_LS_02_03", LipColorAction.NUDE)
            .put("lipstick_palette_02_01", LipColorAction.PINK)
            .put("lipstick_palette_02_02", LipColorAction.NUDE)
            .put("lipstick_palette_02_03", LipColorAction.PURPLE)
            .put("lipstick_palette_02_04", LipColorAction.PURPLE)
            .put("lipstick_palette_01_01", LipColorAction.PINK)
            .put("lipstick_palette_01_02", LipColorAction.PINK)
            .put("lipstick_palette_01_23_150903", LipColorAction.PINK)
            .put("lipstick_palette_01_03", LipColorAction.RED)
            .put("lipstick_palette_01_04", LipColorAction.RED)
            .put("lipstick_palette_01_05", LipColorAction.RED)
            .put("lipstick_palette_01_06", LipColorAction.PINK)
            .put("lipstick_palette_01_07", LipColorAction.NUDE)
            .put("lipstick_palette_01_08", LipColorAction.RED)
            .put("lipstick_palette_01_09", LipColorAction.PINK)
            .put("lipstick_palette_01_10", LipColorAction.PINK)
            .put("lipstick_palette_01_19", LipColorAction.PINK)
            .put("lipstick_palette_01_39", LipColorAction.PURPLE)
            .put("lipstick_palette_01_11", LipColorAction.PURPLE)
            .put("lipstick_palette_01_25", LipColorAction.PURPLE)
            .put("lipstick_palette_01_36", LipColorAction.PURPLE)
            .put("lipstick_palette_01_12", LipColorAction.PURPLE)
            .put("lipstick_palette_01_33", LipColorAction.PURPLE)
            .put("lipstick_palette_01_30", LipColorAction.PURPLE)
            .put("lipstick_palette_01_35", LipColorAction.PINK)
            .put("lipstick_palette_01_31", LipColorAction.RED)
            .put("lipstick_palette_01_13", LipColorAction.RED)
            .put("lipstick_palette_01_20", LipColorAction.RED)
            .put("lipstick_palette_01_34", LipColorAction.ORANGE)
            .put("lipstick_palette_01_38", LipColorAction.ORANGE)
            .put("lipstick_palette_01_24_150903", LipColorAction.NUDE)
            .put("lipstick_palette_01_18", LipColorAction.NUDE)
            .put("lipstick_palette_01_32", LipColorAction.NUDE)
            .put("lipstick_palette_01_37", LipColorAction.RED)
            .put("lipstick_palette_01_27", LipColorAction.RED)
            .put("lipstick_palette_01_40", LipColorAction.RED)
            .put("lipstick_palette_01_21", LipColorAction.RED)
            .put("lipstick_palette_01_29", LipColorAction.BROWN)
            .put("lipstick_palette_01_15", LipColorAction.PURPLE)
            .put("lipstick_palette_01_26", LipColorAction.PURPLE)
            .put("lipstick_palette_01_28", LipColorAction.PURPLE)
            .put("lipstick_palette_01_47", LipColorAction.ORANGE)
            .build();
    /**
     * Picks which remaining feature code each feature query uses; pickBrandActionCode makes its
     * own Random instead.
     */
    private final Random random = new Random();
    /**
     * Per-type rotation index, keyed by the ActionType constant's toString(). buildResultItem
     * reads it to choose the displayed window, and prefetchImages advances it by three.
     */
    private final PreferenceStore log = new PreferenceStore("ResultPageBCActionUnit");
    /**
     * Every card subscription is registered here.
     */
    private final DisposableHost disposables;
    private final DataEditCenter editCenter;
    /**
     * Code the target card queries. It may be empty; the target card then falls back to a feature
     * query, and the event logger relabels both cards.
     */
    private final String actionTarget;
    /**
     * Feature action names not yet queried. queryFeatureRoomAction removes one per call, so the
     * list must be mutable and shrinks as the cards load.
     */
    private final List<String> featureRoomActions;
    /**
     * Look guid in the result-page form; used to check for a CL action code.
     */
    private final String pageKey;
    /**
     * Decides history files, event reporting, click referrers and how a loaded card reports
     * itself.
     */
    private final Source source;
    /**
     * Cards in creation order. A non-empty list means initCards has already run.
     */
    private final List<BaseCard> cards = new LinkedList<>();
    /**
     * Built once from source and actionTarget; every card forwards its callbacks here.
     */
    final CardEventLogger cardEvents;
    /**
     * Kept from initCards for launcher cards, which re-check visibility when their posts arrive.
     */
    private ScrollView scrollView;
    /**
     * Run by the first card that finishes loading, then cleared.
     */
    private Runnable onCardsReady;

    /**
     * The order of assignments matters. editCenter and pageKey must be set before resolveAction
     * reads them. actionTarget must be set before createEventLogger, which calls hasTargetAction.
     * A null editCenter is replaced with the current edit data from EditorFacade.
     */
    public ResultPageBCActionUnit(final DataEditCenter editCenter, final DisposableHost disposables) {
        this.editCenter = editCenter == null
                ? EditorFacade.getCurrentEditData() : editCenter;
        this.pageKey = this.editCenter.getLookGuid();
        this.actionTarget = resolveAction();
        featureRoomActions = pickFeatureModes();
        this.source = Source.RESULT_PAGE;

        cardEvents = createEventLogger(source);
        this.disposables = disposables;

        // Stores the three derived values through PreferenceHelper once the logger is built.
        PreferenceHelper.setTargetAction(actionTarget);
        PreferenceHelper.setFeatureRoomActions(featureRoomActions);
        PreferenceHelper.setPageKey(pageKey);
    }

    /**
     * Launcher form: it has no edit data and derives nothing. actionTarget must be non-null
     * because hasTargetAction calls isEmpty on it. featureRoomActions must be mutable because
     * feature queries remove from it. Nothing is written to PreferenceHelper.
     */
    public ResultPageBCActionUnit(final String actionTarget,
                                  final List<String> featureRoomActions,
                                  final String pageKey,
                                  final DisposableHostImpl disposables) {
        this.editCenter = null;
        this.actionTarget = actionTarget;
        this.featureRoomActions = featureRoomActions;
        this.pageKey = pageKey;
        this.source = Source.LAUNCHER;

        cardEvents = createEventLogger(source);
        this.disposables = disposables;
    }

    /**
     * Collects a brand action for each beauty mode that has a defined feature type, is not a
     * template mode and has an applied palette whose guid is in ActionTable.brandActions, then
     * returns one at random. Duplicates are kept, so with actions [A, A, B], A wins two times in
     * three. Returns an empty string when nothing matches, which sends resolveAction on to the lip
     * rule.
     */
    private static String pickBrandActionCode(DataEditCenter editCenter) {
        String defaultAction = "";
        List<ActionTable.BrandAction> actions = new ArrayList<>();
        for (BeautyMode bm : BeautyMode.values()) {
            // Undefined and template modes never contribute a brand action.
            if (bm.getFeatureType() == SkuBeautyMode.FeatureType.UNDEFINED
                    || SkuTemplateUtils.isTemplateMode(bm)) {
                continue;
            }
            DataEditCenter.EditCenterListener setting = editCenter.getEditItem(bm);
            // Modes with no applied item, or an item without a palette guid, are skipped.
            if (setting == null || setting.getPaletteGuid() == null) {
                continue;
            }
            // Palettes with no brand entry add nothing.
            ActionTable.BrandAction action = ActionTable.brandActions.get(setting.getPaletteGuid());
            if (action != null) {
                actions.add(action);
            }
        }

        return !actions.isEmpty() ? actions.get(new Random().nextInt(actions.size())).mActionCode : defaultAction;
    }

    /**
     * True only for a non-empty page key that is listed in clActionNames.
     */
    private static boolean isClActionKey(final String pageKey) {
        return !TextUtils.isEmpty(pageKey) && clActionNames.containsKey(pageKey);
    }

    private Source getSource() {
        return source;
    }

    /**
     * Order of precedence for the target code: a CL page key first, then a random brand action,
     * then the lipstick colour group. Each step runs only when the one before gives nothing.
     * Example: with a non-CL guid, no brand palette and lipstick palette EA_20151109_LS_01_03, the
     * result is RED's code. The result can be empty.
     */
    private String resolveAction() {
        if (isClActionKey(pageKey)) {
            return ObjectUtils.requireNonNull(clActionNames.get(pageKey));
        }

        String actionCode = pickBrandActionCode(editCenter);
        return !TextUtils.isEmpty(actionCode) ? actionCode : resolveLipAction();
    }

    private String resolveLipAction() {
        // A missing lipstick item and an empty palette guid both give NONE's empty code.
        if (editCenter.getEditItem(BeautyMode.LIP_STICK) == null || TextUtils.isEmpty(editCenter.getEditItem(BeautyMode.LIP_STICK).getPaletteGuid())) {
            return LipColorAction.NONE.mActionCode;
        }

        final String lipActionCode = editCenter.getEditItem(BeautyMode.LIP_STICK).getPaletteGuid();
        // An unlisted guid also gives the empty code.
        return lipColorActions.containsKey(lipActionCode)
                ? ObjectUtils.requireNonNull(lipColorActions.get(lipActionCode)).mActionCode
                : LipColorAction.NONE.mActionCode;
    }

    /**
     * Feature actions come from the modes applied in the edit data, shuffled and capped at five.
     */
    private List<String> pickFeatureModes() {
        return selectFeatureActions(BeautyModeFilter.getAvailableModes(editCenter));
    }

    /**
     * Shuffles the caller's list in place, then maps the first min(size, 5) modes to action names.
     * With 7 available modes it returns 5 random names; with 2 it returns both in random order.
     * With none it returns an empty list, which makes every feature query empty.
     */
    private List<String> selectFeatureActions(final List<BeautyMode> modes) {
        Collections.shuffle(modes);

        final List<String> actions = new ArrayList<>();
        // The cap of five bounds how many feature queries can return posts.
        final int num = Math.min(modes.size(), 5);

        for (int i = 0; i < num; i++) {
            actions.add(getModeActionName(modes.get(i)));
        }
        return actions;
    }

    private String getModeActionName(final BeautyMode mode) {
        // eye lashes are named by the sub type of the applied item
        if (mode == BeautyMode.EYE_LASHES) {
            final String skuGuid = editCenter.getEditItem(mode).getSkuGuid();
            final ItemSubType itemSubType = ItemSubType.fromSku(BeautyMode.EYE_LASHES, skuGuid);
            // The returned name depends only on the sub type found for the applied SKU guid.
            return itemSubTypeNames.get(itemSubType);
        }
        // Every mode that reaches here came from the key set of beautyModeNames, so this lookup
        // finds a name.
        return beautyModeNames.get(mode);
    }

    /**
     * Reads the first result list of a response that hasResultItems has already checked. It drops
     * posts seen at least twice, using the history file for this type, then shows a three-post
     * window that ends at the stored rotation index. Example with 10 remaining posts and index 3:
     * the window is [0,3). Once prefetchImages has downloaded posts 3 to 5, the index is 6 and the
     * next call shows [3,6).
     */
    private GetResultPagesResponse.ResultListItem buildResultItem(final GetResultPagesResponse response,
                                                                  final ActionType type) {
        final GetResultPagesResponse.ResultListItem result = response.getResultItems().get(0);
        final List<GetResultPagesResponse.ArticleItem> all = result.items;
        final String historyFile = type.historyFileFor(source);
        final HistoryCounter history = new HistoryCounter(historyFile);

        // Changes result.items in place, because all refers to the same list.
        history.removeOverexposed(all);

        // Defaults to 3, so the first call shows the first three posts.
        final int start = log.getInt(type.toString(), 3);
        // Prefetches from a copy taken before the window replaces result.items. The prefetch can
        // move the index for the next call, never for this one.
        prefetchImages(new ArrayList<>(result.items), type.toString());
        // The end is clamped to the list size and the start to zero. With index 9 and 7 posts the
        // window is [4,7); with 2 posts and index 3 it is [0,2).
        result.items = new ArrayList<>(all.subList(Math.max(0, Math.min(start, all.size()) - 3), Math.min(start, all.size())));

        // Only the displayed posts get their count raised before the history is written back. For
        // launcher cards both steps do nothing.
        history.countViews(result.items);
        history.save();
        return result;
    }

    /**
     * Replaces any earlier callback. It fires once, for whichever card loads first.
     */
    public void setOnCardsReady(final Runnable callback) {
        this.onCardsReady = callback;
    }

    /**
     * A second call is logged and ignored. Cards are created in a fixed order (target, feature,
     * then trending if asked for), each bound to its view by id within parent, and they start
     * their queries in that order. The order matters when actionTarget is empty: the target card
     * then takes a random feature code first, and the feature card gets another one.
     */
    public void initCards(final Activity activity,
                          final View parent,
                          final ScrollView scrollView,
                          final boolean showTrending) {
        if (!cards.isEmpty()) {
            Log.warn("ResultPageBCActionUnit", "cards already initialized.", new NotAnError());
            return;
        }

        this.scrollView = scrollView;

        // Each card sends its callbacks to the matching CardEventLogger methods.
        cards.add(new TargetCard(activity, parent, ActionType.TARGET_ACTION) {
            @Override
            void onShown() {
                cardEvents.onTargetShown();
            }

            @Override
            void onHidden() {
                cardEvents.onTargetHidden();
            }

            @Override
            void onItemClicked(final GetResultPagesResponse.ArticleItem item) {
                cardEvents.onTargetClicked(item);
            }

            @Override
            void onItemShown(final GetResultPagesResponse.ArticleItem item) {
                cardEvents.onTargetPostShown(item);
            }
        });

        cards.add(new FeatureRoomCard(activity, parent, ActionType.FEATURE_ROOM_ACTION) {
            @Override
            void onShown() {
                cardEvents.onFeatureShown();
            }

            @Override
            void onHidden() {
                cardEvents.onFeatureHidden();
            }

            @Override
            void onItemClicked(final GetResultPagesResponse.ArticleItem item) {
                cardEvents.onFeatureClicked(item);
            }

            @Override
            void onItemShown(final GetResultPagesResponse.ArticleItem item) {
                cardEvents.onFeaturePostShown(item);
            }
        });

        // Only the trending card also reports taps on its button.
        if (showTrending) {
            cards.add(new TrendingCard(activity, parent, ActionType.GENERAL_ACTION_TRENDING) {
                @Override
                void onShown() {
                    cardEvents.onTrendingShown();
                }

                @Override
                void onHidden() {
                    cardEvents.onTrendingHidden();
                }

                @Override
                void onItemClicked(final GetResultPagesResponse.ArticleItem item) {
                    cardEvents.onTrendingClicked(item);
                }

                @Override
                void onItemShown(final GetResultPagesResponse.ArticleItem item) {
                    cardEvents.onTrendingPostShown(item);
                }

                @Override
                void onCardTapped() {
                    cardEvents.onTrendingMore();
                }
            });
        }

        // Starts every query. The results arrive later on the main thread.
        for (BaseCard card : cards) {
            card.loadCard();
        }
    }

    /**
     * Fires shown events for each visible card right away. It does not set the shown flags, so a
     * later updateVisibility can report the same cards again.
     */
    public void showCards() {
        for (BaseCard card : cards) {
            if (card.isVisible()) {
                card.onShown();
                card.showItems();
            }
        }
    }

    /**
     * For each visible card: the first time any part is on screen, it fires onShown and the
     * per-post events; the first time the card is fully on screen, it fires onHidden. Each flag
     * stays set until resetCardFlags, so scrolling back and forth does not repeat events. A null
     * scroll view does nothing.
     */
    public void updateVisibility(final ScrollView scrollView) {
        if (scrollView == null) {
            return;
        }

        for (BaseCard card : cards) {
            if (!card.isVisible()) {
                continue;
            }

            boolean shown = scrollView.isChildVisible(card.getView());
            // A fully visible card is also partly visible, so tracked is checked only when shown
            // is true.
            boolean tracked = shown && scrollView.isChildFullyVisible(card.getView());

            if (shown && !card.isShown()) {
                card.onShown();
                card.showItems();
                card.setShown(true);
            }

            if (tracked && !card.isTracked()) {
                card.onHidden();
                card.setTracked(true);
            }
        }
    }

    /**
     * Clears both flags so the next updateVisibility reports the cards again.
     */
    public void resetCardFlags() {
        for (BaseCard card : cards) {
            card.resetFlags();
        }
    }

    /**
     * False for an empty target code, which resolveAction returns when no rule matches.
     */
    private boolean hasTargetAction() {
        return !actionTarget.isEmpty();
    }

    /**
     * Fetches posts for the target code. Responses without posts become an empty Maybe; the rest
     * are trimmed on the main thread using the TARGET_ACTION history and rotation.
     */
    private io.reactivex.Maybe<GetResultPagesResponse.ResultListItem> queryTargetAction() {
        // With no target code, a feature query fills the target card instead, using that query's
        // FEATURE_ROOM_ACTION history and rotation.
        if (actionTarget.isEmpty()) {
            return queryFeatureRoomAction();
        }

        final Collection<String> codes = new ArrayList<>();
        codes.add(actionTarget);
        Log.debug("ResultPageBCActionUnit", "QueryBC TargetAction=" + actionTarget);

        return new NetworkRequestFactory.ResultPagesFetch(codes)
                .fetch()
                .filter(new Predicate<GetResultPagesResponse>() {
                    @Override
                    public boolean test(final GetResultPagesResponse response) throws Exception {
                        return hasResultItems(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
                    @Override
                    public GetResultPagesResponse.ResultListItem apply(final GetResultPagesResponse response)
                            throws Exception {
                        return buildResultItem(response, ActionType.TARGET_ACTION);
                    }
                });
    }

    /**
     * Requires that the first result list holds at least one post, because buildResultItem reads
     * index 0 without checking.
     */
    private boolean hasResultItems(final GetResultPagesResponse response) {
        if (response == null) {
            return false;
        }

        final List<GetResultPagesResponse.ResultListItem> allItems = response.getResultItems();

        if (allItems == null || allItems.isEmpty()) {
            return false;
        }

        final GetResultPagesResponse.ResultListItem item = allItems.get(0);
        return item != null && item.items != null && !item.items.isEmpty();
    }

    /**
     * Removes one random remaining feature code when called, not when subscribed, so two calls
     * query two different codes. Example with [Blush, Wig]: the first call may take Wig and leave
     * [Blush] for the second; a third call returns Maybe.empty().
     */
    private io.reactivex.Maybe<GetResultPagesResponse.ResultListItem> queryFeatureRoomAction() {
        // Once every code has been used, or none was chosen, the card gets no posts.
        if (featureRoomActions.isEmpty()) {
            return io.reactivex.Maybe.empty();
        }

        final Collection<String> codes = new ArrayList<>();
        final int pos = random.nextInt(featureRoomActions.size());
        final String action = featureRoomActions.remove(pos);

        codes.add(action);
        Log.debug("ResultPageBCActionUnit", "QueryBC FeatureRoomAction=" + action);

        return new NetworkRequestFactory.ResultPagesFetch(codes)
                .fetch()
                .filter(new Predicate<GetResultPagesResponse>() {
                    @Override
                    public boolean test(final GetResultPagesResponse response) throws Exception {
                        return hasResultItems(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
                    @Override
                    public GetResultPagesResponse.ResultListItem apply(final GetResultPagesResponse response)
                            throws Exception {
                        return buildResultItem(response, ActionType.FEATURE_ROOM_ACTION);
                    }
                });
    }

    /**
     * Trending always queries the fixed name of GENERAL_ACTION_TRENDING.
     */
    private io.reactivex.Maybe<GetResultPagesResponse.ResultListItem> queryTrending() {
        final Collection<String> codes = new ArrayList<>();
        codes.add(ActionType.GENERAL_ACTION_TRENDING.getName());
        Log.debug("ResultPageBCActionUnit", "QueryBC Trending TD");

        return new NetworkRequestFactory.ResultPagesFetch(codes)
                .fetch()
                .filter(new Predicate<GetResultPagesResponse>() {
                    @Override
                    public boolean test(final GetResultPagesResponse response) throws Exception {
                        return hasResultItems(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
                    @Override
                    public GetResultPagesResponse.ResultListItem apply(final GetResultPagesResponse response)
                            throws Exception {
                        return buildResultItem(response, ActionType.GENERAL_ACTION_TRENDING);
                    }
                });
    }

    /**
     * Downloads up to three post images, starting at the stored index. If fewer than three images
     * remain from there, it starts again at 0. The index moves by three only after three downloads
     * succeed. With fewer than three posts, or with any failed download, it stays put, and the
     * same window is shown next time. Example with 10 posts: at index 9, 9+3 > 10, so images 0 to
     * 2 are fetched and the index becomes 3.
     */
    private void prefetchImages(final List<GetResultPagesResponse.ArticleItem> items,
                                final String key) {
        int start = log.getInt(key, 3);

        // Wrapping here is what lets buildResultItem cycle back to the first window.
        if (start + 3 > items.size()) {
            start = 0;
        }

        // Captured as final for the listener and the task. After the wrap it can differ from the
        // stored value.
        final int prefetches = start;

        new PromisedTask<Void, Void, Void>() {
            // One listener counts successes across all downloads of this task.
            private RequestListener<File> listener = new RequestListener<File>() {
                int count;

                @Override
                public boolean onLoadFailed(final GlideException e,
                                            final Object model,
                                            final Target<File> target,
                                            final boolean isFirstResource) {
                    // Returning false keeps Glide's default handling. Failures are not counted.
                    return false;
                }

                @Override
                public boolean onResourceReady(final File resource,
                                               final Object model,
                                               final Target<File> target,
                                               final DataSource dataSource,
                                               final boolean isFirstResource) {
                    ++count;

                    // The third success writes start+3, so 3 becomes 6.
                    if (count == 3) {
                        log.putInt(key, prefetches + 3);
                    }

                    return false;
                }
            };

            @Override
            protected Void run(final Void none) throws TaskError {
                // At most three items from the computed start. The end is kept within the list.
                for (GetResultPagesResponse.ArticleItem item :
                        items.subList(prefetches, Math.min(prefetches + 3, items.size()))) {
                    // submit() fetches the file without a view target.
                    Glide.with(AppContext.get()).download(item.url).listener(listener).submit();
                }
                return null;
            }
        }.execute(null);
    }

    /**
     * Sets the post's view count to 100 in the background, in the history file for the card's
     * type. Launcher cards have no history file, so for them this does nothing.
     */
    private void recordHistory(final String url, final ActionType type) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final HistoryCounter history = new HistoryCounter(type.historyFileFor(source));
                // a clicked post exceeds the view limit and is filtered out afterwards
                history.putCount(url, 100);
                history.save();
            }
        });
    }

    /**
     * Builds the event reporting for each source. On the result page, the target and feature cards
     * are labelled by whether a target code exists. With one: target is BC_TARGET_ACTION and
     * feature is BC_FEATURE_ACTION_1. Without one: target is BC_FEATURE_ACTION_1 and feature is
     * BC_FEATURE_ACTION_2, matching the target card's fallback to a feature query. actionTarget
     * must already be set.
     */
    private CardEventLogger createEventLogger(Source source) {
        switch (source) {
            case RESULT_PAGE:
                final YMKResultPageEvent.Operation target = hasTargetAction()
                        ? YMKResultPageEvent.Operation.BC_TARGET_ACTION : YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1;
                final YMKResultPageEvent.Operation feature = hasTargetAction()
                        ? YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1 : YMKResultPageEvent.Operation.BC_FEATURE_ACTION_2;

                // A click sends two events: one with the card's operation and false, then a
                // POST_CLICK carrying the post id parsed from the deep link. The hidden callbacks
                // send nothing in this logger.
                return new CardEventLogger() {
                    @Override
                    public void onTargetShown() {
                        new YMKResultPageEvent(target).send();
                    }

                    @Override
                    public void onTargetClicked(final GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(target, false).send();
                        new YMKResultPageEvent(target,
                                YMKResultPageEvent.Operation.POST_CLICK, UriParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void onTargetPostShown(final GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(target,
                                YMKResultPageEvent.Operation.POST_SHOW, UriParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void onTargetHidden() {
                    }

                    @Override
                    public void onFeatureClicked(final GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(feature, false).send();
                        new YMKResultPageEvent(feature,
                                YMKResultPageEvent.Operation.POST_CLICK, UriParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void onFeaturePostShown(final GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(feature,
                                YMKResultPageEvent.Operation.POST_SHOW, UriParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void onFeatureHidden() {
                    }

                    @Override
                    public void onFeatureShown() {
                        new YMKResultPageEvent(feature).send();
                    }

                    @Override
                    public void onTrendingShown() {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING).send();
                    }

                    @Override
                    public void onTrendingClicked(final GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false).send();
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING,
                                YMKResultPageEvent.Operation.POST_CLICK, UriParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void onTrendingPostShown(final GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING,
                                YMKResultPageEvent.Operation.POST_SHOW, UriParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void onTrendingMore() {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false).send();
                    }

                    @Override
                    public void onTrendingHidden() {
                    }
                };
            // Launcher events go through the daily-horoscope builder: showCard when partly
            // visible, viewCard when fully visible, clickCard for posts, and FIND_INSPIRATION for
            // the trending button. The per-post shown callbacks send nothing.
            case LAUNCHER:
                return new CardEventLogger() {
                    @Override
                    public void onTargetShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .showCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION)
                                .send();
                    }

                    @Override
                    public void onTargetClicked(final GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                .clickCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION)
                                .send();
                    }

                    @Override
                    public void onTargetPostShown(final GetResultPagesResponse.ArticleItem item) {
                    }

                    @Override
                    public void onTargetHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .viewCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION)
                                .send();
                    }

                    @Override
                    public void onFeatureShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .showCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION)
                                .send();
                    }

                    @Override
                    public void onFeatureClicked(final GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                .clickCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION)
                                .send();
                    }

                    @Override
                    public void onFeatureHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .viewCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION)
                                .send();
                    }

                    @Override
                    public void onFeaturePostShown(final GetResultPagesResponse.ArticleItem item) {
                    }

                    @Override
                    public void onTrendingShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .showCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    @Override
                    public void onTrendingClicked(final GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                .clickCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    @Override
                    public void onTrendingPostShown(final GetResultPagesResponse.ArticleItem item) {
                    }

                    @Override
                    public void onTrendingHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .viewCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    @Override
                    public void onTrendingMore() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.FIND_INSPIRATION)
                                .clickCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }
                };
            // Any other source is reported and gets a logger that does nothing.
            default:
                Log.report("ResultPageBCActionUnit", new Throwable("invalid source"));

                return new CardEventLogger() {
                    @Override
                    public void onTargetShown() {

                    }

                    @Override
                    public void onTargetClicked(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTargetHidden() {

                    }

                    @Override
                    public void onTargetPostShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onFeatureShown() {

                    }

                    @Override
                    public void onFeatureClicked(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onFeatureHidden() {

                    }

                    @Override
                    public void onFeaturePostShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTrendingShown() {

                    }

                    @Override
                    public void onTrendingClicked(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTrendingHidden() {

                    }

                    @Override
                    public void onTrendingPostShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTrendingMore() {

                    }
                };
        }
    }

    /**
     * name is the string used in history file names and error logs, not the constant name.
     */
    public enum Source {
        LAUNCHER("launcher"), RESULT_PAGE("result_age");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * name is the request code for trending and part of the history file names. The rotation key
     * in buildResultItem uses the constant's toString() instead, for example TARGET_ACTION.
     */
    enum ActionType {
        TARGET_ACTION("TargetAction"), FEATURE_ROOM_ACTION("FeatureRoomAction"), GENERAL_ACTION_TRENDING("TD");

        private final String name;

        ActionType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * For result-page sources the file is the action name, a dash, the source's name and
         * .history; TD with the result page starts with "TD-".
         */
        private String historyFileFor(Source source) {
            // no history for launcher
            if (Source.LAUNCHER == source) {
                return null;
            }

            return name + "-" + source.name + ".history";
        }
    }

    /**
     * One callback per card event. Shown callbacks mean the card is partly on screen;
     * updateVisibility calls the hidden callbacks when a card first becomes fully visible. Each
     * PostShown callback runs once per displayed post.
     */
    interface CardEventLogger {
        void onTargetShown();

        void onTargetClicked(GetResultPagesResponse.ArticleItem item);

        void onTargetHidden();

        void onTargetPostShown(GetResultPagesResponse.ArticleItem item);

        void onFeatureShown();

        void onFeatureClicked(GetResultPagesResponse.ArticleItem item);

        void onFeatureHidden();

        void onFeaturePostShown(GetResultPagesResponse.ArticleItem item);

        void onTrendingShown();

        void onTrendingClicked(GetResultPagesResponse.ArticleItem item);

        void onTrendingHidden();

        void onTrendingPostShown(GetResultPagesResponse.ArticleItem item);

        void onTrendingMore();
    }

    /**
     * Per-post view counts keyed by deep link string, loaded from and saved to a Storage entry.
     * With a null key every method does nothing, which is how launcher cards skip history.
     */
    private static class HistoryCounter {
        private final String historyKey;
        private final Model.JSONMap<Integer> viewCounts;

        HistoryCounter(String key) {
            if (key == null) {
                viewCounts = null;
                historyKey = null;
            } else {
                viewCounts = Model.parseMap(Integer.class, Storage.load(false, key));
                historyKey = key;
            }
        }

        public void save() {
            if (viewCounts == null) {
                return;
            }

            // Writes the whole map back as JSON under the same key it was loaded from.
            Storage.save(false, Model.toJson(viewCounts).toString(), historyKey);
        }

        /**
         * Drops null posts and posts whose deep link has a count of 2 or more; posts without a
         * deep link are never dropped. A post therefore appears in at most two windows (count 0 to
         * 1 to 2, then dropped). A clicked post is set to 100 and is dropped from the next query
         * on.
         */
        void removeOverexposed(final List<GetResultPagesResponse.ArticleItem> items) {
            if (items == null || viewCounts == null) {
                return;
            }

            Iterator<GetResultPagesResponse.ArticleItem> iter = items.iterator();

            while (iter.hasNext()) {
                final GetResultPagesResponse.ArticleItem item = iter.next();
                if (item == null) {
                    // Null entries are removed here too, so later steps need no null check on the
                    // item itself.
                    iter.remove();
                    continue;
                }

                // Counts are keyed by the deep link's string form, the same key countViews and
                // recordHistory use.
                final Integer i = item.deeplink != null ? viewCounts.get(item.deeplink.toString()) : null;

                if (i != null && i >= 2) {
                    iter.remove();
                }
            }
        }

        /**
         * Adds one to the count of each displayed post that has a deep link; a post with no entry
         * starts at 1.
         */
        void countViews(final List<GetResultPagesResponse.ArticleItem> items) {
            if (items == null || viewCounts == null) {
                return;
            }

            for (GetResultPagesResponse.ArticleItem item : items) {
                if (item.deeplink == null) {
                    continue;
                }
                final Integer i = viewCounts.get(item.deeplink.toString());
                viewCounts.put(item.deeplink.toString(), i != null ? i + 1 : 1);
            }
        }

        /**
         * Overwrites any existing count. Without history it does nothing.
         */
        public Integer putCount(final String url, final Integer count) {
            if (viewCounts != null) {
                return viewCounts.put(url, count);
            }

            return null;
        }
    }

    /**
     * State of one card: its view, found by id (null if parent lacks that id); the posts last
     * bound; and two flags. shown records that partial visibility was reported, and tracked
     * records that full visibility was reported.
     */
    abstract class BaseCard {
        final Activity activity;
        final ActionType actionType;
        final View cardView;
        boolean shown;
        boolean tracked;
        List<GetResultPagesResponse.ArticleItem> items;

        BaseCard(final Activity activity, final View parent, final int cardViewId, final ActionType actionType) {
            this.activity = activity;
            this.actionType = actionType;
            this.cardView = parent.findViewById(cardViewId);
        }

        public View getView() {
            return cardView;
        }

        /**
         * Called once a card has bound posts. The ready callback runs only for the first card to
         * get here. Result-page cards report themselves at once. Launcher cards call
         * updateVisibility instead, which reports only what the scroll view shows.
         */
        void onCardLoaded() {
            if (onCardsReady != null) {
                onCardsReady.run();
                onCardsReady = null;
            }

            switch (source) {
                case RESULT_PAGE:
                    onShown();
                    showItems();
                    break;
                case LAUNCHER:
                    // With a null scrollView this reports nothing until a later updateVisibility
                    // call.
                    updateVisibility(scrollView);
                    break;
            }
        }

        abstract void loadCard();

        /**
         * A card counts only after its view is VISIBLE. showCards and updateVisibility skip any
         * other card.
         */
        boolean isVisible() {
            return cardView != null && cardView.getVisibility() == View.VISIBLE;
        }

        abstract void onShown();

        abstract void onHidden();

        abstract void onItemClicked(GetResultPagesResponse.ArticleItem item);

        abstract void onItemShown(GetResultPagesResponse.ArticleItem item);

        /**
         * Replaces the posts that showItems reports.
         */
        void setItems(final List<GetResultPagesResponse.ArticleItem> items) {
            this.items = items;
        }

        /**
         * Sends onItemShown for each bound post, and nothing before posts arrive.
         */
        void showItems() {
            if (items == null || items.isEmpty()) {
                return;
            }

            for (GetResultPagesResponse.ArticleItem item : items) {
                onItemShown(item);
            }
        }

        void setShown(boolean shown) {
            this.shown = shown;
        }

        boolean isShown() {
            return shown;
        }

        void setTracked(boolean tracked) {
            this.tracked = tracked;
        }

        boolean isTracked() {
            return tracked;
        }

        /**
         * Lets both latched events fire again.
         */
        void resetFlags() {
            setShown(false);
            setTracked(false);
        }
    }

    abstract class TargetCard extends BaseCard {
        TargetCard(final Activity activity, final View parent, final ActionType actionType) {
            super(activity, parent, R.id.bcCardTarget, actionType);
        }

        /**
         * The binder fills the view and then hands the bound posts back. Only a visible card keeps
         * them and runs onCardLoaded. The subscription is added to the host's disposables.
         */
        @Override
        public void loadCard() {
            final CardViewBinder binder = new CardViewBinder(activity, cardView, actionType, ResultPageBCActionUnit.this) {
                @Override
                void onItemsLoaded(final List<GetResultPagesResponse.ArticleItem> items) {
                    if (isVisible()) {
                        TargetCard.this.setItems(items);
                        TargetCard.this.onCardLoaded();
                    }
                }

                @Override
                void onPostClicked(final GetResultPagesResponse.ArticleItem item) {
                    onItemClicked(item);
                }
            };

            disposables.addDisposable(
                    queryTargetAction()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(binder.createBinder(), binder.createErrorHandler()));
        }
    }

    abstract class FeatureRoomCard extends BaseCard {
        FeatureRoomCard(final Activity activity, final View parent, final ActionType actionType) {
            super(activity, parent, R.id.bcCardFeatureRoom, actionType);
        }

        /**
         * Same flow as the target card, but queries a feature code.
         */
        @Override
        public void loadCard() {
            final CardViewBinder binder = new CardViewBinder(activity, cardView, actionType, ResultPageBCActionUnit.this) {
                @Override
                void onItemsLoaded(final List<GetResultPagesResponse.ArticleItem> items) {
                    if (isVisible()) {
                        FeatureRoomCard.this.setItems(items);
                        FeatureRoomCard.this.onCardLoaded();
                    }
                }

                @Override
                void onPostClicked(final GetResultPagesResponse.ArticleItem item) {
                    onItemClicked(item);
                }
            };

            disposables.addDisposable(
                    queryFeatureRoomAction()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(binder.createBinder(), binder.createErrorHandler()));
        }
    }

    abstract class TrendingCard extends BaseCard {
        TrendingCard(final Activity activity, final View parent, final ActionType actionType) {
            super(activity, parent, R.id.bcCardTrending, actionType);
        }

        /**
         * Same flow again, using the fixed trending query.
         */
        @Override
        public void loadCard() {
            final CardViewBinder binder = new CardViewBinder(activity, cardView, actionType, ResultPageBCActionUnit.this) {
                @Override
                void onItemsLoaded(final List<GetResultPagesResponse.ArticleItem> items) {
                    if (isVisible()) {
                        TrendingCard.this.setItems(items);
                        TrendingCard.this.onCardLoaded();
                    }
                }

                @Override
                void onPostClicked(final GetResultPagesResponse.ArticleItem item) {
                    onItemClicked(item);
                }

                // Only trending forwards the button tap. The other binders keep the empty default.
                @Override
                protected void onCardTapped() {
                    TrendingCard.this.onCardTapped();
                }
            };

            disposables.addDisposable(
                    queryTrending()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(binder.createBinder(), binder.createErrorHandler()));
        }

        abstract void onCardTapped();
    }

    /**
     * Fills one card view from a result on the main thread and wires its clicks. Being static, it
     * reaches the unit only through the reference it is given.
     */
    private static abstract class CardViewBinder {
        private final Activity activity;
        private final View cardView;
        private final ActionType actionType;
        private final ResultPageBCActionUnit unit;
        private final ClickListenerFactory throttle;
        private final Source source;
        private final List<GetResultPagesResponse.ArticleItem> loadedItems = new LinkedList<>();

        CardViewBinder(final Activity activity, final View cardView, final ActionType actionType,
                       final ResultPageBCActionUnit unit) {
            this.activity = activity;
            this.cardView = cardView;
            this.actionType = actionType;
            this.unit = unit;

            // Clicks are throttled by the activity's factory. An activity without
            // ClickListenerFactory.Provider fails here, when loadCard builds the binder.
            if (activity instanceof ClickListenerFactory.Provider) {
                throttle = ((ClickListenerFactory.Provider) activity).getClickListenerFactory();
            } else {
                throw new IllegalArgumentException("activity should implement throttle");
            }

            // Copied once, so click handling and error logs follow the unit's source.
            this.source = unit.getSource();
        }

        private static boolean isValidResult(GetResultPagesResponse.ResultListItem result) {
            return result != null && result.items != null && !result.items.isEmpty();
        }

        /**
         * Ignores results without posts, and results that arrive when the permission check fails;
         * the card's visibility is then left unchanged. Otherwise it shows the card, sets the
         * title, wires the optional button and up to three post slots, and reports the bound posts
         * through onItemsLoaded. A Maybe emits at most once, so this runs at most once per binder.
         */
        Consumer<GetResultPagesResponse.ResultListItem> createBinder() {
            return new Consumer<GetResultPagesResponse.ResultListItem>() {
                @Override
                public void accept(final GetResultPagesResponse.ResultListItem result) throws Exception {
                    if (!isValidResult(result)
                            || !PermissionChecker.of(activity).pass()) {
                        return;
                    }

                    final List<GetResultPagesResponse.ArticleItem> items = result.items;
                    cardView.setVisibility(View.VISIBLE);

                    // An empty actionTip falls back to the default trending title string.
                    final TextView title = (TextView) cardView.findViewById(R.id.sharePageBCRTitle);
                    if (title != null) {
                        final String tip = result.actionTip;
                        title.setText(TextUtils.isEmpty(tip)
                                ? Globals.getInstance().getString(R.string.card_bc_trending_title)
                                : tip);
                    }

                    // Only layouts that contain this button get the discovery link.
                    final View button = cardView.findViewById(R.id.sharePageBCRTrendingBtn);
                    if (button != null) {
                        button.setOnClickListener(
                                throttle.wrap(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        // For guests on the result page, the BcEventSource fields
                                        // are set to "null" before leaving. Taps from the launcher
                                        // leave them as they are.
                                        if (AccountManager.getAccount() == null) {
                                            switch (source) {
                                                case RESULT_PAGE:
                                                    BcEventSource.sourceId = "null";
                                                    BcEventSource.sourceType = "null";
                                                    break;
                                            }
                                        }

                                        onCardTapped();
                                        Intents.openMainTab(activity, MainActivity.TabPage.DISCOVERY);
                                    }
                                })
                        );
                    }

                    // Slots are looked up by id. The loop stops at the first missing slot.
                    final View[] posts = new View[]{
                            cardView.findViewById(R.id.post1),
                            cardView.findViewById(R.id.post2),
                            cardView.findViewById(R.id.post3)
                    };

                    for (int i = 0; i < posts.length; i++) {
                        final View post = posts[i];
                        if (post == null) {
                            break;
                        }

                        // Extra slots are hidden when fewer than three posts arrive; with 2 posts,
                        // post3 is GONE.
                        if (i >= items.size()) {
                            post.setVisibility(View.GONE);
                            continue;
                        }

                        final GetResultPagesResponse.ArticleItem item = items.get(i);
                        // Only bound posts are reported, so the card's posts match what is on
                        // screen.
                        loadedItems.add(item);

                        final PfImageView image = (PfImageView) post.findViewById(R.id.bcrPostImage);
                        image.setImageURI(item.url);

                        final TextView postTitle = (TextView) post.findViewById(R.id.bcrPostTitle);
                        postTitle.setText(item.title);

                        final View author = post.findViewById(R.id.post_author_outter);
                        final PfImageView avatar = (PfImageView) post.findViewById(R.id.post_avatar);
                        final TextView name = (TextView) post.findViewById(R.id.post_author);

                        // The author row is shown only when both an avatar and a user name exist.
                        if (item.avatar == null || TextUtils.isEmpty(item.userName)) {
                            if (author != null) {
                                author.setVisibility(View.GONE);
                            }
                        } else {
                            if (avatar != null) {
                                avatar.setImageURI(item.avatar);
                            }

                            if (name != null) {
                                name.setText(item.userName);
                            }
                        }

                        post.setOnClickListener(
                                throttle.wrap(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        // A post without a deep link ignores clicks: no event, no
                                        // history entry, no navigation.
                                        if (item.deeplink == null) {
                                            return;
                                        }

                                        if (AccountManager.getAccount() == null) {
                                            BcEventSource.sourceId = "null";
                                            BcEventSource.sourceType = "null";
                                        }

                                        // Reports the click before recording history and opening
                                        // the link. The referrer string depends on the source.
                                        onPostClicked(item);

                                        final String referrer = source == Source.LAUNCHER ? "YMK_Launcher_Card" : "Result_Page";
                                        // Marks the post as clicked so later queries of this type
                                        // leave it out.
                                        unit.recordHistory(item.deeplink.toString(), actionType);
                                        Intents.openDeepLink(activity, item.deeplink, referrer, null);
                                    }
                                })
                        );
                    }

                    // Passes the field list of bound posts, not result.items.
                    onItemsLoaded(loadedItems);
                }
            };
        }

        protected void onCardTapped() {
        }

        /**
         * Errors are only logged; the card stays as it was.
         */
        Consumer<Throwable> createErrorHandler() {
            return new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable e) throws Exception {
                    Log.e("ResultPageBCActionUnit",
                            "get action card failed with source=" + source.name + " type=" + actionType.name, e);
                }
            };
        }

        abstract void onItemsLoaded(List<GetResultPagesResponse.ArticleItem> items);

        abstract void onPostClicked(GetResultPagesResponse.ArticleItem item);
    }

    /**
     * Selects applied modes that can become feature actions.
     */
    private static final class BeautyModeFilter {
        private static final ImmutableSet<BeautyMode> blemishModes =
                ImmutableSet.of(BeautyMode.BLEMISH_REMOVAL, BeautyMode.RED_EYE_REMOVAL);
        private static final ImmutableSet<BeautyMode> faceShapeModes =
                ImmutableSet.of(BeautyMode.EYE_ENLARGER, BeautyMode.EYE_BAG_REMOVAL,
                        BeautyMode.SHINE_REMOVAL, BeautyMode.SKIN_SMOOTHER, BeautyMode.CONTOUR_NOSE,
                        BeautyMode.FACE_RESHAPER, BeautyMode.TEETH_WHITENER, BeautyMode.EYE_SPARKLE);
        private static final ImmutableSet<BeautyMode> makeupModes =
                ImmutableSet.of(BeautyMode.EYE_SHADOW, BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT,
                        BeautyMode.DOUBLE_EYELID, BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND,
                        BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT, BeautyMode.EYE_LINES,
                        BeautyMode.EYE_LASHES, BeautyMode.BLUSH, BeautyMode.SKIN_TONER,
                        BeautyMode.LIP_STICK, BeautyMode.FACE_CONTOUR, BeautyMode.HAIR_DYE,
                        BeautyMode.FACE_ART, BeautyMode.MUSTACHE);

        /**
         * Walks beautyModeNames in its order, so modes that appear only in the sets above are
         * never returned.
         */
        private static List<BeautyMode> getAvailableModes(final DataEditCenter editCenter) {
            final List<BeautyMode> results = new ArrayList<>();

            for (BeautyMode mode : beautyModeNames.keySet()) {
                if (isModeAvailable(editCenter, mode)) {
                    results.add(mode);
                }
            }

            return results;
        }

        /**
         * A mode qualifies when it is in one of the three groups and the edit data has it. Every
         * key of beautyModeNames is in some group, so for those keys this comes down to hasMode.
         */
        private static boolean isModeAvailable(final DataEditCenter editCenter, final BeautyMode mode) {
            return blemishModes.contains(mode) && editCenter.hasMode(mode)
                || faceShapeModes.contains(mode) && editCenter.hasMode(mode)
                || makeupModes.contains(mode) && editCenter.hasMode(mode);
        }
    }

    /**
     * Lipstick colour groups and their action codes. NONE's empty code means no target action,
     * which sends the target card to a feature query.
     */
    private enum LipColorAction {
        NONE(""),
        RED("ARL"), PINK("APIL"), PURPLE("APUL"), BROWN("ABL"), NUDE("ANL"), ORANGE("AOL");

        private final String mActionCode;

        LipColorAction(String code) {
            mActionCode = code;
        }
    }
}
