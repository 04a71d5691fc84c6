/* Stand-in for the maker's socket library: one message on the socket, its type and its body as
 * JSON text. */
package ycl.socket.msg.model;

import ycl.socket.msg.JsonCodec;

public class SocketMessage {
    public String type;
    public String data;

    @Override
    public String toString() {
        return JsonCodec.INSTANCE.toJson(this);
    }
}
