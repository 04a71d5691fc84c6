/*
 * Holds one JSON batch from the server: a timestamp and a list of message envelopes, decoded with
 * the shared JsonCodec. fromJson turns malformed JSON into InvalidObjectException, and getMessages
 * offers the envelopes read-only.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.IterableUtils;

import java.io.InvalidObjectException;
import java.util.Collections;
import java.util.List;

import ycl.socket.msg.JsonCodec;
import ycl.socket.msg.model.Envelope;

@KeepAnnotation
public final class MessagePack {
    @SerializedName("timestamp")
    public final long timeMs;
    private final List<Envelope.MessageEnvelope> message;

    /**
     * Gson calls this no-argument constructor and then overwrites only the keys found, so a batch
     * without them keeps Long.MIN_VALUE and an empty list.
     */
    private MessagePack() {
        timeMs = Long.MIN_VALUE;
        message = Collections.emptyList();
    }

    /**
     * Only JSON syntax errors are converted; the thrown exception carries a fixed text and not the
     * parser's message.
     */
    public static MessagePack fromJson(String body) throws InvalidObjectException {
        try {
            return JsonCodec.INSTANCE.fromJson(body, MessagePack.class);
        } catch (JsonSyntaxException e) {
            throw new InvalidObjectException("invalid JSON");
        }
    }

    /**
     * Read-only, so callers walking the envelopes cannot change the batch.
     */
    Iterable<? extends Envelope<?>> getMessages() {
        return IterableUtils.readOnly(
                IterableUtils.concat(message));
    }

    @Override
    public String toString() {
        return "\"MessagePack\":" + JsonCodec.INSTANCE.toJson(this);
    }
}
