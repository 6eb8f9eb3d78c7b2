/*
 * Queries claim-center notice bills and claim bills, and sends claim-related messages through the
 * message center. sendClaimNoticeMessage turns each rule's user groups, orgs, roles and explicit
 * users into a set of user ids. It then builds ClaimNoticeMesParam objects and hands each to
 * sendNoticeMessage, which picks links and a message type from the notice type. updateClaimStatus
 * rewrites the status of claim bills that share a claim number, and getAllChildNoticeBill follows
 * margeid links through getChildNoticeBill down to the leaf notices.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecClaimHelper {


    /**
     * 获取指定ID中认领状态为已认领的到账通知单，
     * 不存在时返回null。
     */
    public static DynamicObject[] getAuditNotConfirm(Object[] ids){
        // Only id and billno are loaded; an empty result becomes null rather than an empty array,
        // so callers must check for null.
        QFilter filter = new QFilter("id", "in", ids)
                .and("claimstatus", "=", ClaimStatusEnum.CLAIMED.getValue());

        DynamicObject[] claimNoticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno", new QFilter[]{filter});
        if (!BeiHelper.isEmpty(claimNoticeBills)){
            return claimNoticeBills;
        }else {
            return null;
        }
    }

    /**
     * 查询认领状态不是确认的到账通知单，不存在时返回null
     */
    public static DynamicObject[] getClaimNoticeConfirm(Object[] ids){
        // Matches each listed notice whose claim status is anything other than confirmed; only id
        // and claimstatus are loaded, and no match gives null.
        QFilter filter = new QFilter("id", "in", ids)
                .and(new QFilter("claimstatus", "!=", ClaimStatusEnum.SURE.getValue()));
        DynamicObject[] claimNoticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus", new QFilter[]{filter});
        if (!BeiHelper.isEmpty(claimNoticeBills)){
            return claimNoticeBills;
        }else {
            return null;
        }
    }

    /**
     * 到账通知单,按通知类型发送消息</br>
     *
     * @param claimTypeMap 按规则分组的消息接收人及消息内容配置
     * @param noticeType   通知类型（cancel、notice）
     */
    public static List<Long> sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String noticeType) {
        List<Long> messIds = new ArrayList<>();
        // A null or empty rule map returns an empty list and sends nothing.
        if (EmptyUtil.isEmpty(claimTypeMap)) {
            return messIds;
        }
        Map<String, List<Object>> typeValue = null;

        // ruleList holds the user set for each rule, keyed like claimTypeMap; allUserId is the
        // union over all rules, which the notice branch later counts against.
        Map<Object, Set<Long>> ruleList = new HashMap<>(claimTypeMap.size());
        Set<Long> allUserId = new HashSet<>();
        Set<Long> userIds;
        for (Map.Entry<Object, Map<String, List<Object>>> rule : claimTypeMap.entrySet()) {
            typeValue = rule.getValue();
            List<Object> userGroupids = typeValue.get("usergroupids");
            List<Object> orgids = typeValue.get("orgids");
            List<Object> roleids = typeValue.get("roleids");
            List<Object> userids = typeValue.get("userids");

            userIds = new HashSet<>();
            // 组用户
            if (!EmptyUtil.isEmpty(userGroupids)) {
                Object userGroupId;
                for (int i = 0; i < userGroupids.size(); i++) {
                    // Group ids given as non-blank strings are parsed to Long; any other value
                    // goes into the filter unchanged.
                    userGroupId = (userGroupids.get(i) instanceof String) && !StringUtils.isBlank(userGroupids.get(i)) ? Long.valueOf((String) userGroupids.get(i)) : userGroupids.get(i);
                    // Only enabled groups contribute users; each row returned is the user of one
                    // group entry.
                    DynamicObjectCollection groupUsers = QueryServiceHelper.query("fbd_usergroup",
                            "entryentity.userfield", new QFilter[]{new QFilter("id", "=", userGroupId).and("enable", "=", "1")}, null);
                    userIds.addAll(groupUsers.stream().map(o -> o.getLong("entryentity.userfield")).collect(Collectors.toList()));
                }
            }
            //组织兰+用户角色兰=组织+角色内的用户（求交集）
            if (!EmptyUtil.isEmpty(orgids) && !EmptyUtil.isEmpty(roleids)) {
                Set<Long> orguserids = UserServiceHelper.getAllUsersOfOrg(0, orgids.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList()), true, false);
                List<Long> roleuserids = new ArrayList<>();
                for (int i = 0; i < roleids.size(); i++) {
                    roleuserids.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                }
                roleuserids = roleuserids.stream().filter(userId -> orguserids.contains(userId)).collect(Collectors.toCollection(ArrayList::new));
                userIds.addAll(roleuserids);
            } else {
                //组织内所有用户
                if (!EmptyUtil.isEmpty(orgids) && EmptyUtil.isEmpty(roleids)) {
                    userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgids.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList()), true, false));
                } else if (!EmptyUtil.isEmpty(roleids) && EmptyUtil.isEmpty(orgids)) {
                    // 角色下用户
                    for (int i = 0; i < roleids.size(); i++) {
                        userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                    }
                }
            }
            // Explicit user ids are added on top of the other sources once empty entries are
            // dropped; each value's toString must parse as a long.
            if (!EmptyUtil.isEmpty(userids)) {
                // 用户兰-用户
                userIds.addAll(userids.stream().filter(EmptyUtil::isNoEmpty).map(u -> Long.valueOf(u.toString())).collect(Collectors.toList()));
            }
            // 符合规则的用户放入set中
            ruleList.put(rule.getKey(), userIds);
            allUserId.addAll(userIds);
        }

        // Cancel mode sends one message per rule, with that rule's own title and content; only the
        // first element of each list is read.
        if (StringUtils.equals("cancel", noticeType)) {
            ClaimNoticeMesParam param = null;
            Map<String, List<Object>> claimType = null;
            List<Object> noticeMes = null;
            for (Map.Entry<Object, Set<Long>> cancelnotice : ruleList.entrySet()) {
                param = new ClaimNoticeMesParam();
                param.setTag(ResManager.loadKDString("收付认领", "ClaimRecWorkbenchPlugin_11", "fi-cas-formplugin", new Object[0]));
                claimType = claimTypeMap.get(cancelnotice.getKey());
                noticeMes = claimType.get("title");
                if (!EmptyUtil.isEmpty(noticeMes)) {
                    param.setTitle((String) noticeMes.get(0));
                }
                noticeMes = claimType.get("content");
                if (!EmptyUtil.isEmpty(noticeMes)) {
                    param.setContent((String) noticeMes.get(0));
                }
                // A rule that resolved to no users is still passed to sendNoticeMessage, with an
                // empty set.
                param.setUserIds(cancelnotice.getValue());
                param.setNoticeType(noticeType);

                messIds.add(sendNoticeMessage(param));
            }
        } else if (StringUtils.equals("notice", noticeType)) {
            // Notice mode counts how many rules list each user, so each user gets one message
            // whose title carries that count, instead of one message per rule.
            Map<Long, Integer> userCount = new HashMap<>(ruleList.size());
            int count = 0;
            for (Long userId : allUserId) {
                count = 0;
                for (Set<Long> set : ruleList.values()) {
                    if (set.contains(userId)) {
                        count++;
                    }
                }
                userCount.put(userId, count);
            }

            //<消息条数,用户集>
            Map<Integer, Set<Long>> noticeUsers = new HashMap<>(userCount.size());
            Set<Long> users = null;
            for (Map.Entry<Long, Integer> user : userCount.entrySet()) {
                users = noticeUsers.get(user.getValue());
                if (EmptyUtil.isEmpty(users)) {
                    users = new HashSet<>();
                }
                users.add(user.getKey());
                noticeUsers.put(user.getValue(), users);
            }
            ClaimNoticeMesParam param = null;
            for (Map.Entry<Integer, Set<Long>> notice : noticeUsers.entrySet()) {
                param = new ClaimNoticeMesParam();
                param.setTag(ResManager.loadKDString("收付认领", "ClaimRecWorkbenchPlugin_11", "fi-cas-formplugin", new Object[0]));
                param.setTitle(ResManager.loadKDString("%s笔款项需要认领，请尽快处理", "ClaimRecWorkbenchPlugin_12", "fi-cas-formplugin", notice.getKey()));
                param.setContent(ResManager.loadKDString("请进入PC端\"收付认领->认领公告\"菜单,或点击以下链接进行处理。", "ClaimRecWorkbenchPlugin_13", "fi-cas-formplugin", new Object[0]));
                param.setUserIds(notice.getValue());
                param.setNoticeType(noticeType);
                messIds.add(sendNoticeMessage(param));
            }
        }
        // Any other notice type still resolves users but sends nothing and returns an empty list.
        return messIds;
    }

    /**
     * 统一发送消息</br>
     *
     * @return 消息ID
     */
    public static Long sendNoticeMessage(ClaimNoticeMesParam param) {
        MessageInfo message = new MessageInfo();
        // 分类标签
        message.setTag(param.getTag());
        // 标题
        message.setTitle(param.getTitle());
        //描述
        message.setContent(param.getContent());

        // The notice type picks the PC link, the mobile link and the message type. Reject, pay,
        // agentpay and chargeback links open the record given by pkId, and a type matching none of
        // the branches, such as cancel, gets no link and no type.
        if (StringUtils.equals("reject", param.getNoticeType())) {
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimbill&pkId=" + param.getPkId());
            // 跳转到移动端链接
            message.setMobContentUrl(UrlService.getDomainContextUrl() + "/mobile.html?form=cas_claimbill_m&app=tr&pkId=" + param.getPkId());
            // 消息类型为：消息通知
            message.setType("casmessage");
        } else if (StringUtils.equals("notice", param.getNoticeType())) {
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimannounce&type=list&list_formId=cas_claim");
            // The mobile link for notices carries the current account id instead of a record id.
            String accountId = RequestContext.get().getAccountId();
            String url = String.format("%s/mobile.html?form=cas_claimnotice_m&app=tr&accountId=%s", UrlService.getDomainContextUrl(), accountId);
            message.setMobContentUrl(url);
            message.setType("casmessage");
        } else if (StringUtils.equals("pay", param.getNoticeType())) {
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankpaybill&pkId=" + param.getPkId());
            message.setType("message");
        } else if (StringUtils.equals("agentpay", param.getNoticeType())) {
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankagentpay&pkId=" + param.getPkId());
            message.setType("message");
        } else if (StringUtils.equals("chargeback", param.getNoticeType())) {
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimcenterbill&pkId=" + param.getPkId());
            message.setType("casmessage");
        } else if (StringUtils.equals("payInfoChg", param.getNoticeType())) {/**付款信息变更申请单*/
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_paychgbill&type=list&list_formId=bos_list");
            message.setType("message");
        }

        // 消息接受人 id
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        message.setNotifyType("");
        // Returns the id the message center assigns; sendClaimNoticeMessage collects these ids.
        return MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * 更新认领单认领状态</br>
     *
     * @param claimNo       到账通知单编号
     * @param noUpdateBillNos 无需更新数据的单据编号
     * @param updateStatus  需要更新的认领状态
     */
    public static void updateClaimStatus(String claimNo, Set<String> noUpdateBillNos, String updateStatus) {
        // An empty claim number or empty status makes the call do nothing.
        if (EmptyUtil.isNoEmpty(claimNo) && EmptyUtil.isNoEmpty(updateStatus)) {
            QFilter qFilter = new QFilter("claimno", "=", claimNo);
            // Bills listed in noUpdateBillNos are left out of the load, so they keep their status.
            if (EmptyUtil.isNoEmpty(noUpdateBillNos)) {
                qFilter.and(new QFilter("billno", "not in", noUpdateBillNos));
            }
            DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill", "id,claimstatus", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(claimBills)) {
                DynamicObject[] billsToSave = new DynamicObject[claimBills.length];
                DynamicObject claimBill = null;
                for (int i = 0; i < claimBills.length; i++) {
                    claimBill = claimBills[i];
                    // As soon as any bill already has the target status, the method returns and
                    // saves nothing, not even bills already changed in memory. With three bills
                    // where only the second matches, none is written.
                    if (StringUtils.equals(updateStatus, claimBill.getString("claimstatus"))) {
                        return;
                    }
                    claimBill.set("claimstatus", updateStatus);
                    billsToSave[i] = claimBill;
                }
                // Reached only when every loaded bill differed from updateStatus, so no slot in
                // the array is null.
                SaveServiceHelper.save(billsToSave);
            }
        }
    }

    /**
     * 获取当前到账通知单下所有末级子到账通知单，无子单时返回自身
     *
     * @param noticePk 父到账通知单ID
     */
    public static List<DynamicObject> getAllChildNoticeBill(Object noticePk) {
        List<DynamicObject> childNoticeSet = new ArrayList<>();
        // An empty key gives an empty list.
        if (EmptyUtil.isNoEmpty(noticePk)) {
            DynamicObject noticeBill = BusinessDataServiceHelper.loadSingle(noticePk, "cas_claimcenterbill");
            // Children are the bills whose margeid points at this one, and each child is resolved
            // recursively, so only leaves are collected. If A has children B and C and B has child
            // D, the result is [D, C].
            DynamicObject[] childNotices = getChildNoticeBill(noticeBill.getPkValue());
            if (EmptyUtil.isNoEmpty(childNotices)) {
                for (DynamicObject childNotice : childNotices) {
                    childNoticeSet.addAll(getAllChildNoticeBill(childNotice.getPkValue()));
                }
            } else {
                // A bill with no children is a leaf and returns itself.
                childNoticeSet.add(noticeBill);
            }
        }
        return childNoticeSet;
    }

    /**
     * 获取当前到账通知单的直接子到账通知单
     */
    public static DynamicObject[] getChildNoticeBill(Object noticePk) {
        // Only ids are loaded, which is enough because getAllChildNoticeBill reloads each child by
        // its key.
        QFilter margeid = new QFilter("margeid", "=", noticePk);
        return BusinessDataServiceHelper.load("cas_claimcenterbill", "id", new QFilter[]{margeid});
    }

}
