/*
 * Keeps name lists, one final list per locale code plus a def fallback, and turns them into a JSON
 * object through toNameJson. The conversion walks every LocaleEnum constant and picks the matching
 * list. It takes that list's first trimmed entry and stores it under the constant's name, so the
 * result holds at most one name per locale. Lists left at their empty default add no keys.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

@KeepAnnotation
public class LocalizedNames {
    /**
     * Fallback list, read for any LocaleEnum constant that has no case of its own in the switch of
     * toNameJson.
     */
    public final List<String> def = Collections.emptyList();
    public final List<String> enu = Collections.emptyList();
    public final List<String> cht = Collections.emptyList();
    public final List<String> chs = Collections.emptyList();
    public final List<String> jpn = Collections.emptyList();
    public final List<String> kor = Collections.emptyList();
    public final List<String> deu = Collections.emptyList();
    public final List<String> esp = Collections.emptyList();
    public final List<String> fra = Collections.emptyList();
    public final List<String> ita = Collections.emptyList();
    public final List<String> plk = Collections.emptyList();
    public final List<String> ptb = Collections.emptyList();
    public final List<String> ptg = Collections.emptyList();
    public final List<String> prt = Collections.emptyList();
    public final List<String> rus = Collections.emptyList();
    public final List<String> nld = Collections.emptyList();
    public final List<String> idn = Collections.emptyList();
    public final List<String> mys = Collections.emptyList();
    public final List<String> tha = Collections.emptyList();
    public final List<String> tur = Collections.emptyList();
    public final List<String> fas = Collections.emptyList();

    /**
     * Private and assigns nothing, so an instance made this way keeps all twenty-one lists empty,
     * and toNameJson adds no name for it.
     */
    private LocalizedNames() {}

    // Puts the first trimmed name of each locale into the JSON, keyed by the locale's name; empty names are skipped.
    public static JSONObject toNameJson(LocalizedNames names) {
        // Iterating LocaleEnum.values() visits each constant once, so one call writes each locale
        // key at most once.
        final TemplateConsts.LocaleEnum[] values = TemplateConsts.LocaleEnum.values();
        // Starts from whatever JSON LocalizedText produces. A put below replaces any value already
        // stored under the same locale key.
        final JSONObject nameJson = new PanelDataCenter.LocalizedText().toJson();
        for (TemplateConsts.LocaleEnum localeEnum : values) {
            try {
                // Reset for each locale, so a name found for one constant never carries into the
                // next.
                String lookName = "";
                switch (localeEnum) {
                    // The default label is written first but still matches only constants without
                    // an explicit case. Each such constant gets the def list's first name.
                    default:
                        if (!CollectionUtils.isEmpty(names.def)) {
                            // Only the first entry counts. With def = [" Rose ", "Lily"] the value
                            // is "Rose" and "Lily" is ignored; every case below follows the same
                            // rule for its own list.
                            lookName = names.def.get(0).trim();
                        }
                        break;
                    case enu:
                        if (!CollectionUtils.isEmpty(names.enu)) {
                            lookName = names.enu.get(0).trim();
                        }
                        break;
                    case cht:
                        if (!CollectionUtils.isEmpty(names.cht)) {
                            lookName = names.cht.get(0).trim();
                        }
                        break;
                    case chs:
                        if (!CollectionUtils.isEmpty(names.chs)) {
                            lookName = names.chs.get(0).trim();
                        }
                        break;
                    case jpn:
                        if (!CollectionUtils.isEmpty(names.jpn)) {
                            lookName = names.jpn.get(0).trim();
                        }
                        break;
                    case kor:
                        if (!CollectionUtils.isEmpty(names.kor)) {
                            lookName = names.kor.get(0).trim();
                        }
                        break;
                    case deu:
                        if (!CollectionUtils.isEmpty(names.deu)) {
                            lookName = names.deu.get(0).trim();
                        }
                        break;
                    case esp:
                        if (!CollectionUtils.isEmpty(names.esp)) {
                            lookName = names.esp.get(0).trim();
                        }
                        break;
                    case fra:
                        if (!CollectionUtils.isEmpty(names.fra)) {
                            lookName = names.fra.get(0).trim();
                        }
                        break;
                    case ita:
                        if (!CollectionUtils.isEmpty(names.ita)) {
                            lookName = names.ita.get(0).trim();
                        }
                        break;
                    case plk:
                        if (!CollectionUtils.isEmpty(names.plk)) {
                            lookName = names.plk.get(0).trim();
                        }
                        break;
                    case ptb:
                        if (!CollectionUtils.isEmpty(names.ptb)) {
                            lookName = names.ptb.get(0).trim();
                        }
                        break;
                    case ptg:
                        if (!CollectionUtils.isEmpty(names.ptg)) {
                            lookName = names.ptg.get(0).trim();
                        }
                        break;
                    case prt:
                        if (!CollectionUtils.isEmpty(names.prt)) {
                            lookName = names.prt.get(0).trim();
                        }
                        break;
                    case rus:
                        if (!CollectionUtils.isEmpty(names.rus)) {
                            lookName = names.rus.get(0).trim();
                        }
                        break;
                    case nld:
                        if (!CollectionUtils.isEmpty(names.nld)) {
                            lookName = names.nld.get(0).trim();
                        }
                        break;
                    case idn:
                        if (!CollectionUtils.isEmpty(names.idn)) {
                            lookName = names.idn.get(0).trim();
                        }
                        break;
                    case mys:
                        if (!CollectionUtils.isEmpty(names.mys)) {
                            lookName = names.mys.get(0).trim();
                        }
                        break;
                    case tha:
                        if (!CollectionUtils.isEmpty(names.tha)) {
                            lookName = names.tha.get(0).trim();
                        }
                        break;
                    case tur:
                        if (!CollectionUtils.isEmpty(names.tur)) {
                            lookName = names.tur.get(0).trim();
                        }
                        break;
                    case fas:
                        if (!CollectionUtils.isEmpty(names.fas)) {
                            lookName = names.fas.get(0).trim();
                        }
                        break;
                }
                // Skips the key when the list was empty or its first entry trims to nothing. For
                // example, jpn = ["   "] yields "" and no jpn key is written.
                if (!TextUtils.isEmpty(lookName)) {
                    nameJson.put(localeEnum.name(), lookName);
                }
            } catch (Throwable t) {
                // Any failure, such as a null first entry failing on trim, is logged with the
                // locale name. The loop then moves on, so one bad locale does not stop the others.
                Log.e("IDC-Name", "[extractLookNameToJSON] error occur on assign a name to JSON from a field: " + localeEnum.name() + ", exception: " + t.getMessage(), t);
            }
        }
        // With a null names argument every branch throws and is logged, so the JSON comes back
        // exactly as LocalizedText built it.
        return nameJson;
    }
}
