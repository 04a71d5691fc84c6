/* Stand-in for the maker's support additions: a JobIntentService whose finished work items do
 * not crash the app when the system has already dropped the job (SecurityException or
 * IllegalArgumentException from JobParameters.completeWork on Android 8). */
package android.support.v4.app;

import android.content.Intent;
import android.util.Log;

public abstract class PfSafeJobIntentService extends JobIntentService {

    private static final String TAG = "PfSafeJobIntentService";

    @Override
    GenericWorkItem dequeueWork() {
        GenericWorkItem item;
        try {
            item = super.dequeueWork();
        } catch (SecurityException e) {
            Log.w(TAG, "dequeueWork", e);
            return null;
        }
        return item != null ? new SafeWorkItem(item) : null;
    }

    private static final class SafeWorkItem implements GenericWorkItem {
        private final GenericWorkItem item;

        SafeWorkItem(GenericWorkItem item) {
            this.item = item;
        }

        @Override
        public Intent getIntent() {
            return item.getIntent();
        }

        @Override
        public void complete() {
            try {
                item.complete();
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "complete", e);
            }
        }
    }
}
