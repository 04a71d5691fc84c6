package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.util.List;

/**
 * Racing mode of each requested ad unit, read with Gson. results is null when the reply has none.
 */
public class RacingModeResponse extends GsonResponse {
    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }

    public static class Result {
        private String adUnitID;
        private boolean racingMode;

        public String getAdUnitId() {
            return adUnitID;
        }

        public boolean isRacingMode() {
            return racingMode;
        }
    }
}
