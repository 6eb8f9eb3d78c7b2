package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Data;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Host platform stand-in: the message centre; a sent message is kept as a host_message. */
public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        DynamicObject kept = BusinessDataServiceHelper.newDynamicObject("host_message");
        kept.set("title", message.getTitle());
        kept.set("content", message.getContent());
        kept.set("tag", message.getTag());
        kept.set("type", message.getType());
        kept.set("contenturl", message.getContentUrl());
        kept.set("userids", String.valueOf(message.getUserIds()));
        Data.save(new DynamicObject[]{kept});
        return (Long) kept.getPkValue();
    }
}
