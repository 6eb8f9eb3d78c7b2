package kd.bos.mq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Data;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host platform stand-in: the message queue. Each published message is kept as a host_mqmessage
 * and handed at once to the consumer registered for its region and topic in a classpath file
 * mq/consumers.txt (lines "region topic consumer-class"); the record's status then says what the
 * consumer answered (ack, discard) or kept when none is registered.
 */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String topic) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                DynamicObject kept = BusinessDataServiceHelper.newDynamicObject("host_mqmessage");
                kept.set("region", region);
                kept.set("topic", topic);
                kept.set("body", JSON.toJSONString(message));
                kept.set("status", "kept");
                Data.save(new DynamicObject[]{kept});
                MessageConsumer consumer = consumer(region, topic);
                if (consumer != null) {
                    // The consumer runs inside publish, on the caller's thread, and resend is
                    // always false here, whereas the platform's queue delivers later and may
                    // redeliver a message.
                    consumer.onMessage(message, kept.getPkValue().toString(), false, new MessageAcker() {
                        @Override
                        public void ack(String messageId) {
                            kept.set("status", "ack");
                        }

                        @Override
                        public void discard(String messageId) {
                            kept.set("status", "discard");
                        }
                    });
                    Data.save(new DynamicObject[]{kept});
                }
            }

            @Override
            public void close() {
            }
        };
    }

    private static MessageConsumer consumer(String region, String topic) {
        try {
            Enumeration<URL> files = MQFactory.class.getClassLoader().getResources("mq/consumers.txt");
            while (files.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] words = line.trim().split("\\s+");
                        if (words.length == 3 && words[0].equals(region) && words[1].equals(topic)) {
                            return (MessageConsumer) Class.forName(words[2]).getDeclaredConstructor().newInstance();
                        }
                    }
                }
            }
            return null;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
