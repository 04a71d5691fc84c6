/* Stand-in for the maker's social-network library: server time and texts of the one-on-one consultation
 * service. There is no such service, so every request fails. */
package com.cyberlink.beautycircle.utility.doserver;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DoNetworkMisc {
    private DoNetworkMisc() {
    }

    public enum KeyOfServerTexts {
        CALL_PAGE_TITLE
    }

    public static class ServerTime {
        long time;

        /** The server clock, in milliseconds. */
        public long getTime() {
            return time;
        }
    }

    public static class ServerText {
        String text;

        public String getText() {
            return text;
        }
    }

    public static class ServerTexts {
        List<ServerText> texts = new ArrayList<>();

        public List<ServerText> getTexts() {
            return texts;
        }
    }

    public static PromisedTask<?, ?, ServerTime> queryServerTime() {
        return unavailable("queryServerTime");
    }

    public static PromisedTask<?, ?, ServerTime> getServerTime() {
        return unavailable("getServerTime");
    }

    public static PromisedTask<?, ?, ServerTexts> getServerTexts(List<KeyOfServerTexts> keys, Object locale) {
        return unavailable("getServerTexts");
    }

    public static PromisedTask<?, ?, ServerTexts> queryServerTexts(List<KeyOfServerTexts> keys, Object locale) {
        return unavailable("queryServerTexts");
    }

    /** The consultation service is not available: the task fails the way a failed request does. */
    private static <T> PromisedTask<?, ?, T> unavailable(final String call) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T run(Void v) {
                cancel(new PromisedTask.TaskError(new IOException(call + ": consultation service not available")));
                return null;
            }
        }.execute(null);
    }
}
