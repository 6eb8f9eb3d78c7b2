package kd.bos.mq;

/** Host platform stand-in: sends messages to a topic. */
public interface MessagePublisher {
    void publish(Object message);

    void close();
}
