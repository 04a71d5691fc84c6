/* Stand-in for the maker's socket library: the codec messages are written with. */
package ycl.socket.msg;

public final class SocketMessages {

    public static final JsonCodec CODEC = JsonCodec.INSTANCE;

    private SocketMessages() {
    }
}
