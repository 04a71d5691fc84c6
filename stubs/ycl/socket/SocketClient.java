/* Stand-in for the maker's socket library: holder of the message handler type. No server can be
 * reached here. */
package ycl.socket;

public final class SocketClient {

    private SocketClient() {
    }

    public interface MessageHandler<T> {
        void onMessage(SocketClient socket, T message);
    }
}
