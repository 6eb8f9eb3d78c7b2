package kd.bos.mq;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Data;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Host platform stand-in: the message queue; each published message is kept as a host_mqmessage. */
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
                Data.save(new DynamicObject[]{kept});
            }

            @Override
            public void close() {
            }
        };
    }
}
