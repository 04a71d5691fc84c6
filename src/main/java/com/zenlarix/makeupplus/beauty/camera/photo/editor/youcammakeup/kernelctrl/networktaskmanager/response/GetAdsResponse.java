/*
 * Model tree for the ad configuration reply. It holds a status and a list of results, and each
 * result pairs an ad unit id with ad source items. The outer class adds no members of its own; Ads
 * is the shape the reply is parsed into.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetAdsResponse extends JsonBaseResponse {
    public static class Ads extends Model {
        public static class Result extends Model {
            public static class AdUnitItem extends Model {
                public String adSource;
                public String adSourceId;
                /**
                 * Both counts are plain ints, so they read as 0 when absent unless Model parsing
                 * sets them otherwise.
                 */
                public int showMaxTimesPerDay;
                public int showInTimes;
            }
            public static class AdUnit extends Model {
                public String adUnitID;
            }
            public ArrayList<AdUnitItem> adUnitItems;
            public AdUnit adUnit;
        }
        public String status;
        public ArrayList<Result> result;
    }
}
