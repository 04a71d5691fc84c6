/*
 * Reads, with Gson, the devices bound to the account from the "data" object. Each getter guards
 * against a missing part, so callers can chain getData().getBindDevices() without null checks.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * The devices bound to the account, read with Gson from the "data" object.
 */
@KeepAnnotation
public class GetDeviceInfoResponse extends GsonResponse {
    private Data data;

    public Data getData() {
        // When the reply has no data, a new empty Data is made on each call and is not stored.
        return data != null ? data : new Data();
    }

    @KeepAnnotation
    public static class Data {
        private List<BindDevice> bindDevices;

        public List<BindDevice> getBindDevices() {
            // Never null: no bindDevices gives an empty list.
            return bindDevices != null ? bindDevices : Collections.<BindDevice>emptyList();
        }
    }

    @KeepAnnotation
    public static class BindDevice {
        private String id;
        private String deviceName;
        private String deviceId;

        public String getId() {
            return id;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
