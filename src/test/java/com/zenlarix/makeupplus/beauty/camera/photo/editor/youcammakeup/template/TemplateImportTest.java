/*
 * Checks that a makeup template imported from an XML file lands in the template tables, and that
 * PanelDataCenter, PaletteInfoQuery and YmkDatabase.ProductTemplateQuery answer from it. Before
 * every test the app is started, BROW is written as makeup_template.xml into its own folder under
 * the app's files directory, and it is imported, so each test sees the same palette, brow pattern,
 * wig pattern and glasses pattern. Two tests export the brow sku with exportSku and import the
 * written file again, to show that masks, brow modes and shade code come back. The collage test
 * writes its own template.json folders to disk and does not use the imported template.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.ProductTemplate;
import com.pf.ymk.template.TemplateConsts;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.palette.PaletteInfoQuery;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item.LocalizedNames;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** What a downloaded template file puts in the template tables, and what the template queries answer from it. */
@RunWith(RobolectricTestRunner.class)
public class TemplateImportTest {

    /**
     * One palette and three patterns. The brow pattern points at the palette by guid, shares its
     * sku and item, and holds two masks: the first is mirrored with arch 20 and thickness 30 but
     * has no position, and the second has only position contour. The wig and glasses patterns
     * carry no palette and no masks, so they exercise only the lookups that depend on the feature.
     */
    private static final String BROW = "<makeup>"
            + "<palette guid=\"brow_palette\" feature=\"EYE_BROW\" sku=\"sku_brow\" item=\"brow_item\" name=\"Ash\" colorNumber=\"#03\">"
            + "<color value=\"#5A3E2B\" intensity=\"60\"/></palette>"
            + "<pattern guid=\"brow_pattern\" feature=\"EYE_BROW\" sku=\"sku_brow\" item=\"brow_item\" name=\"Soft Arch\" palette=\"brow_palette\""
            + " eyebrowMode=\"ORIGINAL\" eyebrow3d=\"ORIGINAL\">"
            + "<mask src=\"left.png\" eyebrowMode=\"ORIGINAL\" arch=\"20\" thickness=\"30\" mirrored=\"true\"/>"
            + "<mask src=\"right.png\" position=\"contour\"/></pattern>"
            + "<pattern guid=\"wig_pattern\" feature=\"WIG\" name=\"Bob\"/>"
            + "<pattern guid=\"glasses_pattern\" feature=\"EYE_WEAR\" name=\"Round\"/></makeup>";

    /**
     * Directory the template file is written to; mask src values are relative, and the tests
     * expect their paths resolved against this folder.
     */
    private File folder;

    @Before
    public void importBrowTemplate() throws Exception {
        // The app must be running first, because the import and every query below use
        // AppContext.getDatabase().
        AppHost.start(AppHost.intentFor("", ""));
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "brow_template");
        folder.mkdirs();
        File file = new File(folder, "makeup_template.xml");
        Files.write(file.toPath(), BROW.getBytes(StandardCharsets.UTF_8));
        // A non-null error from the import fails the setup, so no test runs when the import
        // reports an error.
        assertNull(TemplateUtils.importTemplate(AppContext.getDatabase(), file, YMKPrimitiveData.SourceType.DOWNLOAD).getError());
    }

    @Test
    public void aPatternKeepsItsMasksInOrderWithItsBrowModesAndContourPosition() {
        List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks("brow_pattern");

        assertEquals(2, masks.size());
        assertEquals(new File(folder, "left.png").getPath(), masks.get(0).getPath());
        assertEquals(20, masks.get(0).getArch());
        assertEquals(30, masks.get(0).getThickness());
        assertTrue(masks.get(0).isMirrored());
        // A mask without a position attribute reads as NONE.
        assertEquals(YMKPrimitiveData.Mask.Position.NONE, masks.get(0).getPosition());
        assertEquals(YMKPrimitiveData.Mask.Position.CONTOUR, masks.get(1).getPosition());
        // Its palette link sits at the face contour positions its masks name: the contour panels find it there.
        assertEquals(java.util.Collections.singletonList("brow_pattern"), PanelDataCenter.queryPatternIds("brow_palette", "",
                java.util.Collections.singletonList(TemplateConsts.PatternPosition.CONTOUR.getValue()), null).getValue());
        // A position that none of the masks name gives an empty list rather than null.
        assertTrue(PanelDataCenter.queryPatternIds("brow_palette", "",
                java.util.Collections.singletonList(TemplateConsts.PatternPosition.HIGHLIGHT.getValue()), null).getValue().isEmpty());
        assertTrue(PanelDataCenter.getPatternData("brow_pattern").getEyebrow3d().isEnabled());
        // A pattern declared without masks yields an empty list, not null.
        assertTrue(PanelDataCenter.getMasks("glasses_pattern").isEmpty());
    }

    @Test
    public void patternsAreFoundByGuidAsTheirFeatureNeedsThem() {
        // The beauty mode comes from the pattern's feature attribute, EYE_WEAR here.
        assertEquals(BeautyMode.EYE_WEAR, PanelDataCenter.findByGuid("glasses_pattern").getBeautyMode());
        assertNull(PanelDataCenter.findByGuid("not_downloaded"));
        // The WIG feature makes getPatternData return the WigPattern subtype.
        assertTrue(PanelDataCenter.getPatternData("wig_pattern") instanceof YMKPrimitiveData.WigPattern);
        // For an unknown guid, getPatternData gives the Pattern.NULL object where findByGuid gives
        // null, so callers of each must check differently.
        assertEquals(YMKPrimitiveData.Pattern.NULL, PanelDataCenter.getPatternData("not_downloaded"));
    }

    @Test
    public void shadeCodeAndProductNameComeFromTheImportedTemplateWhichIsNeverPurchased() {
        SQLiteDatabase db = AppContext.getDatabase();
        assertEquals("#03", PaletteInfoQuery.query(db, "brow_palette").getColorNumber());
        // The same palette is also found by its item value, with the same shade code.
        assertEquals("#03", PaletteInfoQuery.query(db, "brow_item").getColorNumber());
        assertNull(PaletteInfoQuery.query(db, "unknown"));

        ProductTemplate template = YmkDatabase.ProductTemplateQuery.query(db, "brow_pattern");
        // The stored name is JSON for LocalizedNames; with only one name attribute in the XML, the
        // locale text is that name.
        assertEquals("Soft Arch", new PanelDataCenter.LocalizedText(new Gson().fromJson(template.getName(), LocalizedNames.class)).getLocaleText());
        // Templates imported with SourceType.DOWNLOAD are stored as not purchased.
        assertFalse(template.isPurchased());
        assertNull(YmkDatabase.ProductTemplateQuery.query(db, "unknown"));
    }

    @Test
    public void anExportedSkuImportsBackAndAMissingExportIsNotUploaded() throws Exception {
        // exportSku writes the sku's templates to a file and returns its path.
        File exported = new File(TemplateUtils.exportSku("sku_brow"));
        // Deleting the palette row first shows that the shade code checked below comes from the
        // re-imported file, not from the row the setup left.
        AppContext.getDatabase().delete(AppContext.getTableName(AppContext.getDatabase(), "PaletteInfo"), "GUID=?", new String[]{"brow_palette"});
        assertNull(TemplateUtils.importTemplate(AppContext.getDatabase(), exported, YMKPrimitiveData.SourceType.DOWNLOAD).getError());

        assertEquals("#03", PaletteInfoQuery.query(AppContext.getDatabase(), "brow_palette").getColorNumber());
        // For a missing file, the IOException comes back as the emitted value of updateSku rather
        // than being thrown.
        assertTrue(TemplateUtils.updateSku(new File(folder, "none.xml").getPath()).blockingGet() instanceof IOException);
    }

    @Test
    public void anExportedSkuImportsBackWithItsMasksAndBrowModes() throws Exception {
        File exported = new File(TemplateUtils.exportSku("sku_brow"));
        assertNull(TemplateUtils.importTemplate(AppContext.getDatabase(), exported, YMKPrimitiveData.SourceType.DOWNLOAD).getError());

        List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks("brow_pattern");
        assertEquals(2, masks.size());
        // After the round trip, the mask path still points at the original template folder.
        assertEquals(new File(folder, "left.png").getPath(), masks.get(0).getPath());
        assertTrue(PanelDataCenter.getPatternData("brow_pattern").getEyebrow3d().isEnabled());
    }

    @Test(expected = IOException.class)
    public void aSkuWithoutTemplatesCannotBeExported() throws Exception {
        // A sku with no imported templates makes exportSku throw IOException.
        TemplateUtils.exportSku("sku_unknown");
    }

    @Test
    public void anEventsCollagesAreTheDownloadedOnesThatNameIt() throws Exception {
        // Collages are read from folders on disk, one per template under this brand folder, each
        // holding a template.json.
        File brand = new File(RuntimeEnvironment.getApplication().getFilesDir(), "collage/5/_");
        // Two collages tied to different events: spring to ev1, summer to ev2.
        for (String[] collage : new String[][]{{"spring", "ev1"}, {"summer", "ev2"}}) {
            File template = new File(brand, collage[0]);
            template.mkdirs();
            Files.write(new File(template, "template.json").toPath(), new JSONObject().put("id", collage[0]).put("type", "classic")
                    .put("photoCount", 1).put("eventId", collage[1]).toString().getBytes(StandardCharsets.UTF_8));
        }

        // Only the collage whose eventId is ev1 should come back.
        List<CollageTemplateSource.CollageTemplate> collages = PanelDataCenter.getCollagesByEvent("ev1");

        assertEquals(1, collages.size());
        assertEquals("spring", collages.get(0).id);
    }
}
