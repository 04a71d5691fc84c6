package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pf.common.network.task.DownloadTaskBuilder;
import com.pf.common.utility.FileHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The look how-to buttons of the brand: each look promotion of the brand config names a look guid,
 * the kind of button shown on that look and the button's link and thumbnail. The thumbnails are
 * downloaded into consultation_look_howto/&lt;guid&gt;.
 */
public final class ConsultationLookHowToUnit {

    /** The button a look of the brand shows. */
    public enum LookButtonType {
        NONE,
        HOW_TO,
        FREE_GIFT,
        SHOPPING_CART;

        /** Matches the config's "lookButtonType" ignoring case and "_"; anything else gives NONE. */
        static LookButtonType of(String type) {
            final String name = type == null ? "" : type.replace("_", "");
            for (LookButtonType value : values()) {
                if (value.name().replace("_", "").equalsIgnoreCase(name)) {
                    return value;
                }
            }
            return NONE;
        }
    }

    /** Told the guid of the look that became the active one. */
    public interface ItemActivatedListener {
        void onItemActivated(String guid);
    }

    private static volatile String source = "";

    private ConsultationLookHowToUnit() {
    }

    /** Records where the looks are shown from (an empty string for none). */
    public static void setSource(String source) {
        ConsultationLookHowToUnit.source = source == null ? "" : source;
    }

    @Nullable
    private static ConsultationModeUnit.LookPromotion find(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        for (ConsultationModeUnit.LookPromotion promotion : ConsultationModeUnit.getCurrentBrandConfig().getLookHowToList()) {
            if (guid.equals(promotion.getGuid())) {
                return promotion;
            }
        }
        return null;
    }

    /** True when the brand config has a how-to entry for the look. */
    public static boolean hasHowTo(String guid) {
        return find(guid) != null;
    }

    /** The button the look shows; NONE when the brand has no entry for it. */
    public static LookButtonType getHowTo(String guid) {
        final ConsultationModeUnit.LookPromotion promotion = find(guid);
        return promotion == null ? LookButtonType.NONE : LookButtonType.of(promotion.getLookButtonType());
    }

    /** The link of the look's how-to button, or "" when there is none. */
    public static String getHowToText(String guid) {
        final ConsultationModeUnit.LookPromotion promotion = find(guid);
        return promotion == null ? "" : promotion.getLookButtonLink();
    }

    private static File folderOf(String guid) {
        return new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_look_howto/" + guid);
    }

    /** Number of thumbnails the brand's look promotions have to download. */
    static Single<Integer> getDownloadCount() {
        return Single.fromCallable(() -> {
            int count = 0;
            for (ConsultationModeUnit.LookPromotion promotion : ConsultationModeUnit.getCurrentBrandConfig().getLookHowToList()) {
                if (!TextUtils.isEmpty(promotion.getGuid()) && !TextUtils.isEmpty(promotion.getPromotionButtonThumbnail())) {
                    ++count;
                }
            }
            return count;
        });
    }

    /** Downloads each look promotion's thumbnail; the callback is told once per finished file. */
    static Completable download(final ConsultationModeUnit.ConsultationCallback callback) {
        return Completable.defer(() -> {
            final List<Completable> downloads = new ArrayList<>();
            for (ConsultationModeUnit.LookPromotion promotion : ConsultationModeUnit.getCurrentBrandConfig().getLookHowToList()) {
                final String guid = promotion.getGuid();
                final String url = promotion.getPromotionButtonThumbnail();
                if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(url)) {
                    continue;
                }
                final File folder = folderOf(guid);
                final File target = new File(folder, new File(URI.create(url).getPath()).getName());
                downloads.add(new DownloadTaskBuilder()
                        .url(URI.create(url))
                        .downloadFile(new File(folder, target.getName() + ".tmp"))
                        .folder(target)
                        .scheduler(NetworkSchedulers.get())
                        .toSingle()
                        .ignoreElement()
                        .doOnComplete(callback::onEnter));
            }
            return Completable.concat(downloads);
        }).doOnError(e -> ConsultationModeUnit.logErrorEvent("Test_Log", "download look how-to failed", e));
    }

    /** Deletes the downloaded files of the given looks. */
    static Completable deleteFiles(final List<String> guids) {
        return Completable.fromRunnable(() -> {
            for (String guid : guids) {
                if (!TextUtils.isEmpty(guid)) {
                    FileHelper.delete(folderOf(guid));
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
