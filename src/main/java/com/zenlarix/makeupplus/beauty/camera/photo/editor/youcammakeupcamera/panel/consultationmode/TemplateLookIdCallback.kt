/*
 * Runs after a downloaded look package has been parsed. It records in AiBaCache that the requested
 * lookId maps to the look id found in the package. resolveLookId and applyLook later read that
 * mapping through getLookIdForResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look.LookInfo
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache
import com.pf.common.utility.CollectionUtils

internal class TemplateLookIdCallback(lookId: String) : DownloadMakeupHelper.ParsingCallback {

    private val lookId: String

    override fun onFinishedParsing(temp: TemplateUtils.ProcessResult?) {
        // Without a result or any look infos, nothing is mapped. When several are present, only
        // the first LookInfo is used.
        if (temp == null || CollectionUtils.isEmpty(temp.lookInfos)) return
        val responLook = temp.lookInfos[0] as LookInfo
        val templateLookId = responLook.lookId

        AiBaCache.mapResponseToLookId(lookId, templateLookId)
    }

    init {
        this.lookId = lookId
    }
}
