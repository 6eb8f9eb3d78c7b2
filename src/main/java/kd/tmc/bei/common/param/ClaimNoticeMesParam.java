/*
 * Holds the content of one claim notice message as plain fields without checks: tag, title and
 * text, the receiving users, the notice type, and the id of the bill the message links to.
 */
package kd.tmc.bei.common.param;

import java.util.Set;

/**
 * 认领通知消息参数
 */
public class ClaimNoticeMesParam {
    /** 分类标签 */
    private String tag;
    private String title;
    private String content;
    /** 接收人 */
    private Set<Long> userIds;
    /** 通知类型：notice、cancel、reject、pay、agentpay、chargeback、payInfoChg */
    private String noticeType;
    /** 消息链接的单据id */
    private Long pkId;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the set that was passed in, not a copy, so changes through either reference are seen
     * by both.
     */
    public Set<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }

    /**
     * The type is free text, and the class does not check it against the listed values.
     */
    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public Long getPkId() {
        return pkId;
    }
}
