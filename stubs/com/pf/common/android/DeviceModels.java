/* Stand-in for the maker's common library: device model identities (manufacturer + model). */
package com.pf.common.android;

import android.os.Build;

import java.util.Locale;

public final class DeviceModels {

    private DeviceModels() {
    }

    public static final class Model {
        /** The device this runs on. */
        public static final Model CURRENT = new Model(Build.MANUFACTURER, Build.MODEL);

        private final String manufacturer;
        private final String model;

        public Model(String manufacturer, String model) {
            this.manufacturer = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
            this.model = model == null ? "" : model.toUpperCase(Locale.US);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Model)) {
                return false;
            }
            Model other = (Model) o;
            return manufacturer.equals(other.manufacturer) && model.equals(other.model);
        }

        @Override
        public int hashCode() {
            return 31 * manufacturer.hashCode() + model.hashCode();
        }
    }
}
