package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

/**
 * Consultation state of one live makeup panel: whether a consultation (video meeting) runs, whether
 * this side teaches or holds the control, and the palette item the panel shows last. It reads the
 * panel's consultation button and message sink each time, so it follows setCameraCtrl and
 * setupConsultationButton without being rebuilt. Tryout events are built from it.
 */
public class LiveMakeupItem {

    private final BaseMakeupPanel panel;
    private String paletteGuid = "";

    public LiveMakeupItem(BaseMakeupPanel panel) {
        this.panel = panel;
    }

    /**
     * The panel's consultation button is in teaching mode.
     */
    public boolean isTeachingMode() {
        return panel.consultationButton.isTeachingMode();
    }

    /**
     * The teaching session is live on the message sink.
     */
    public boolean isTeachingLive() {
        return panel.consultationButton.isTeachingLiveReady();
    }

    /**
     * A consultation is connected, so selections and failures are reported to the other side.
     */
    public boolean isConsulting() {
        return panel.messageSink.isConnected();
    }

    /**
     * Effects applied here are synced with the other side: a consultation is connected, so each
     * apply is handed to the message sink to be acknowledged.
     */
    public boolean isSyncEnabled() {
        return isConsulting();
    }

    /**
     * Teach mode is active and this side holds the control, so its selections are sent as
     * control messages.
     */
    public boolean hasControl() {
        return panel.messageSink.isTeachModeActive() && panel.messageSink.isControlAllowed();
    }

    /**
     * The palette item guid the panel shows; "" when none.
     */
    public String getPaletteGuid() {
        return paletteGuid;
    }

    public void setPaletteGuid(String paletteGuid) {
        this.paletteGuid = paletteGuid == null ? "" : paletteGuid;
    }

    /**
     * The panel finished entering: its consultation button is shown.
     */
    public void onPanelEntered() {
        panel.consultationButton.show();
    }

    /**
     * The panel is closing: its consultation button is hidden.
     */
    public void onPanelClosed() {
        panel.consultationButton.hide();
    }
}
