package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.wxapi;

/**
 * The Weixin entry activity.
 */
public class WXEntryActivity extends com.perfectcorp.beautycircle.wxapi.WXEntryActivity {
}
