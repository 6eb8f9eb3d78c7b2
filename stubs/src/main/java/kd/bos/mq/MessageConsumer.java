package kd.bos.mq;

/** Host platform stand-in: receives the messages of the topic it is registered for. */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
