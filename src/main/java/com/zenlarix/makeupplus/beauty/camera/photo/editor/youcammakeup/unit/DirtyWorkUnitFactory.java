/*
 * Builds ActivityTask objects that open an editing session on apply and close it on revert, either
 * on a panel or on an activity. Each create method returns a builder: withSessionId and
 * withVariant set the session values, and apply() produces the task. Panel tasks call the panel's
 * own session methods. Activity tasks resolve the activity through a Callable each time and call
 * startSession or endSession on it. NO_OP does nothing either way.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.CallableUtils;

import java.util.concurrent.Callable;

/**
 * Creates tasks that start a session on a panel or an activity and end it again.
 */
public class DirtyWorkUnitFactory
{
    public static final ActivityTask NO_OP = new EmptyTask();

    public static TaskBuilder createForPanel(EditingSessionPanel.BasePanel panel) {
        // The panel is checked for null here, when the builder is made, not when the task runs.
        return new TaskBuilder.PanelTaskBuilder(ObjectUtils.checkNotNull(panel));
    }

    public static TaskBuilder createForActivity(BaseFragmentActivity activity) {
        // The callable always returns the same activity that was passed in, so a null activity
        // makes the task do nothing.
        return new TaskBuilder.CallableTaskBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return activity;
            }
        });
    }

    public static TaskBuilder createForEditView(EditViewActivity.ActivityProvider activityProvider) {
        // Unlike createForActivity, this fetches the edit activity from the provider at each apply
        // or revert, so the task acts on whatever activity is current at that moment.
        return new TaskBuilder.CallableTaskBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return activityProvider.getEditViewActivity();
            }
        });
    }

    public static abstract class TaskBuilder {
        /**
         * Both default to 0 when the with methods are not called.
         */
        long sessionId;
        int variant;

        public TaskBuilder withSessionId(long sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public TaskBuilder withVariant(int variant) {
            this.variant = variant;
            return this;
        }

        public abstract ActivityTask apply();

        private static class PanelTaskBuilder extends TaskBuilder {
            private final EditingSessionPanel.BasePanel panel;

            private PanelTaskBuilder(EditingSessionPanel.BasePanel panel) {
                this.panel = panel;
            }

            @Override
            public ActivityTask apply() {
                return new ActivityTask() {
                    @Override
                    public void apply() {
                        // sessionId and variant are read from the builder when the task is
                        // applied, not when it is built. Later with calls on the same builder
                        // therefore change what this task uses.
                        panel.setSession(panel.createSession(sessionId, variant));
                    }

                    @Override
                    public void revert() {
                        // Ends the panel's session without checking that apply ran first.
                        panel.endSession();
                    }
                };
            }
        }

        private static class CallableTaskBuilder extends TaskBuilder {
            private final Callable<BaseFragmentActivity> callable;

            private CallableTaskBuilder(Callable<BaseFragmentActivity> callable) {
                this.callable = callable;
            }

            @Override
            public ActivityTask apply() {
                // The activity is looked up again each time the task is applied or reverted.
                return new CallableActivityTask.ActivityTaskImpl(this);
            }
        }
    }

    public static class EmptyTask implements ActivityTask
    {
        @Override
        public void apply() {
        }

        @Override
        public void revert() {
        }
    }

    private static abstract class CallableActivityTask implements ActivityTask {

        private final Callable<BaseFragmentActivity> activityCallable;
        final int variant;
        final long sessionId;

        /**
         * Unlike panel tasks, these values are copied here, so changing the builder afterwards
         * does not affect this task.
         */
        CallableActivityTask(TaskBuilder.CallableTaskBuilder builder) {
            activityCallable = builder.callable;
            variant = builder.variant;
            sessionId = builder.sessionId;
        }

        @Override
        public void apply() {
            // When the lookup yields null, apply and revert skip the activity and do nothing.
            BaseFragmentActivity activity = CallableUtils.callSafely(activityCallable);
            if (activity != null) {
                applyTo(activity);
            }
        }

        @Override
        public void revert() {
            BaseFragmentActivity activity = CallableUtils.callSafely(activityCallable);
            if (activity != null) {
                revertTo(activity);
            }
        }

        abstract void applyTo(BaseFragmentActivity activity);

        abstract void revertTo(BaseFragmentActivity activity);

        private static class ActivityTaskImpl extends CallableActivityTask {
            ActivityTaskImpl(TaskBuilder.CallableTaskBuilder builder) {
                super(builder);
            }

            @Override
            void revertTo(BaseFragmentActivity activity) {
                activity.endSession();
            }

            @Override
            void applyTo(BaseFragmentActivity activity) {
                // Starts the session with the id and variant captured at construction.
                activity.startSession(sessionId, variant);
            }
        }
    }
}
