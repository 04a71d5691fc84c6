/* Stand-in for the maker's socket library: what the server wraps around a payload. */
package ycl.socket.msg.model;

public class Envelope<T> {
    public T data;

    /** An envelope around one socket message. */
    public static class MessageEnvelope extends Envelope<SocketMessage> {
    }
}
