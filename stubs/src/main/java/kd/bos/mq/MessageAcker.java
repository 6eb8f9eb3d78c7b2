package kd.bos.mq;

/** Host platform stand-in: a consumer's answer to a message: done (ack) or dropped (discard). */
public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
