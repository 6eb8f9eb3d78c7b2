/*
 * Sends claim notices for selected bank transaction details by matching each one to a
 * receipt/payment rule and reading that rule entry's notification setting. Rules are matched and
 * rule entries are queried in one batch each, and each detail then goes to a success or fail list.
 * Successful details are pushed and saved through "pushandsave" on bei_transdetail_cas, and their
 * settings and rule names are put in the shared app cache. Only the records that were saved get
 * messages, and each message tells a user how many items they must claim. Failed details become
 * one error entry. process fills successPkIdList, and afterProcess copies it into the operation
 * result, so process must run first.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.bei.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NoticeClaimService extends AbstractTmcBizOppService {

    /**
     * App-level cache under cas/intelrec/claim; process puts each notified detail's setting JSON
     * under the detail id and its rule name under the id followed by "rulesname".
     */
    private static final IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");

    private static final Log LOGGER = LogFactory.getLog(NoticeClaimService.class);

    // 通知成功
    private List<Object> successPkIdList = new ArrayList<>(10);

    @Override
    public List<String> getSelector() {
        // Extra fields loaded onto each entity before process runs; the initial capacity is only a
        // sizing hint.
        List<String> lst = new ArrayList<>(3);
        lst.add("receredtype");//单据类型
        lst.add("claimnoticebillno");
        lst.add("debitamount");//本方借方金额
        lst.add("creditamount");//本方贷方金额
        return lst;
    }

    /**
     * Each entity ends up in exactly one of successDetails or failDetails; ruleNotice maps detail
     * id strings to the setting JSON that noticeMessage parses.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> successDetails = new ArrayList<>(10);
        List<DynamicObject> failDetails = new ArrayList<>(10);
        Map<String, String> ruleNotice = new HashMap<>(16);

        // 批量匹配收付款规则
        Object[] unNoticeIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        // One call matches every selected detail, instead of one call per record.
        List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.matchNoticeClaim(unNoticeIds);
        // The distinct entry rule ids let the rule entries be fetched below in a single query.
        Set<Object> entryRuleIdSet = matchResultBeanList.stream().map(MatchResultBean::getEntryRuleId).collect(Collectors.toSet());
        // The merge function keeps the later bean, so if two beans share a detail id, the last one
        // wins.
        Map<Object, MatchResultBean> matchResultBeanMap = matchResultBeanList.stream().
                collect(Collectors.toMap(MatchResultBean::getId, e -> e, (v1, v2) -> v2));

        // Only the entry id and the notification tag are read, and rows come back keyed by these
        // dotted field names.
        DynamicObjectCollection ruleList = QueryServiceHelper.query("cas_recpayrule",
                "entryentity.id,entryentity.e_savenotifi_TAG",
                new QFilter[]{new QFilter("entryentity.id", "in", entryRuleIdSet)});
        // Duplicate entry ids keep the last row, as in the bean map.
        Map<Object, DynamicObject> ruleMap = ruleList.stream().collect(Collectors.toMap(
                e -> e.get("entryentity.id"), e -> e, (v1, v2) -> v2
        ));

        for (DynamicObject dataEntity : dataEntities) {
            //校验匹配明细的通知认领标志
            Object id = dataEntity.getPkValue();
            DynamicObject ruleResult = null;
            MatchResultBean matchResultBean = matchResultBeanMap.get(id);
            String ruleName = " ";
            // A detail counts as matched only when a bean exists for it and the bean's entry rule
            // id is found among the queried rows; otherwise ruleResult stays null and the detail
            // fails.
            if (matchResultBean != null) {
                ruleResult = ruleMap.get(matchResultBean.getEntryRuleId());
                ruleName = matchResultBean.getNewRuleName();
            }
            if (ruleResult != null) {//匹配到了方案
                String notify = ruleResult.getString("entryentity.e_savenotifi_TAG");
                // A blank tag means the rule entry sets no notification, so the detail fails even
                // though a rule matched.
                if (StringUtils.isNotBlank(notify)) {
                    successDetails.add(dataEntity);

                    // These cache entries are written before pushandsave runs, and they are not
                    // removed if the save fails for this id.
                    cache.put(id.toString(), notify);
                    ruleNotice.put(id.toString(), notify);
                    //规则名称
                    cache.put(id + "rulesname", ruleName);
                } else {
                    // 该流水未在账户方案中通知认领（通知认领标识没配）
                    failDetails.add(dataEntity);
                }
            } else {
                // 该流水无匹配到指定的账户方案
                failDetails.add(dataEntity);
            }
        }
        if (!successDetails.isEmpty()) {
            LOGGER.info("pushandsave:{}", successDetails);
            // The success ids in the returned result, not this list, decide which details count as
            // saved and notified.
            OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow(
                    "pushandsave", "bei_transdetail_cas",
                    successDetails.stream().map(e -> e.get("id")).toArray(),
                    OperateOption.create());
            // Replaces the field so that afterProcess can publish only the ids that pushandsave
            // reported as successful.
            successPkIdList = operationResult.getSuccessPkIds();
            LOGGER.info("notice");

            // Notices go out only for the records whose claim notice pushandsave saved.
            ruleNotice.keySet().retainAll(successPkIdList.stream().map(String::valueOf).collect(Collectors.toSet()));
            noticeMessage(ruleNotice);
        }
        // One localized sentence per failed detail, filled with its billno and joined with no
        // separator, e.g. two failures give "B1：…B2：…".
        StringBuilder recPayRuleFailMessage = new StringBuilder();//收付款匹账户方案失败消息
        if (!failDetails.isEmpty()) {
            StringBuilder failIdBuilder = new StringBuilder();
            for (DynamicObject detail : failDetails) {
                recPayRuleFailMessage.append(String.format(ResManager.loadKDString(
                        "%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。",
                        "ClaimRecWorkbenchList_1", "tmc-bei-business", new Object[0]), detail.get("billno")));

                failIdBuilder.append(detail.getPkValue()).append(",");
            }
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(recPayRuleFailMessage.toString());
            // All failures go into a single Error-level entry on this operation's result.
            this.operationResult.addErrorInfo(errorInfo);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Overwrites the success ids with those reported by pushandsave; if no detail qualified,
        // the list stays as the empty one from the field initializer.
        operationResult.setSuccessPkIds(successPkIdList);
    }

    /**
     * Works out the recipients of each record from its setting JSON, counts for each user how many
     * records they appear on, groups users by that count, and sends one message per distinct
     * count.
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        List<Set<Long>> userIdsPerRecord = new ArrayList<>(ruleNotice.size());
        Set<Long> allUserId = new HashSet<>();
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            // The JSON may hold usergroupids, orgids, roleids and userids; each one that is absent
            // or empty is skipped.
            Map<String, Object> map = SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            List<Long> userGroupids = (List<Long>) map.get("usergroupids");
            List<Long> orgids = (List<Long>) map.get("orgids");
            List<String> roleids = (List<String>) map.get("roleids");
            List<Object> userids = (List<Object>) map.get("userids");
            Set<Long> userIds = new HashSet<>();
            if(!EmptyUtil.isEmpty(userGroupids)) {
                for (Long userGroupid : userGroupids) {
                    // Each group is queried on its own, and only enabled groups ("enable" = "1")
                    // add their users.
                    DynamicObjectCollection groupUsers = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[]{new QFilter("id","=",userGroupid).and("enable","=","1")},null);
                    userIds.addAll(groupUsers.stream().map(o1 -> o1.getLong("entryentity.userfield")).collect(Collectors.toList()));
                }
            }
            if(!EmptyUtil.isEmpty(orgids)) {
                userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0,orgids,true,false));
            }
            if(!EmptyUtil.isEmpty(roleids)) {
                for (String roleid : roleids) {
                    // The role id is passed as a string; the users of every listed role are added.
                    userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleid)));
                }
            }
            if(!EmptyUtil.isEmpty(userids)) {
                // Empty entries are dropped, and the rest are turned into Long through toString,
                // so both numbers and numeric strings work.
                userIds.addAll(userids.stream().filter(u-> EmptyUtil.isNoEmpty(u)).map(u -> Long.valueOf(u.toString())).collect(Collectors.toList()));
            }
            //每条流水的通知用户
            userIdsPerRecord.add(userIds);
            // Each record has its own set, so a user reached through several sources on one record
            // counts once for that record.
            allUserId.addAll(userIds);
        }
        Map<Long, Integer> userCount = new HashMap<>(allUserId.size());
        //统计每个用户需要认领的笔数
        int count = 0;
        // A user's count is the number of record sets that contain them: with three records, a
        // user in records 1 and 3 gets 2.
        for (Long userId : allUserId) {
            count = 0;
            for (Set<Long> set : userIdsPerRecord) {
                if (set.contains(userId)) {
                    count++;
                }
            }
            userCount.put(userId, count);
        }
        //按笔数分组用户
        Map<Integer, Set<Long>> noticeUsers = new HashMap<>(userCount.size());
        // Inverts the counts, e.g. {A:2, B:2, C:1} becomes {2:[A,B], 1:[C]}.
        for (Map.Entry<Long, Integer> user : userCount.entrySet()) {
            Set<Long> users = noticeUsers.get(user.getValue());
            if (EmptyUtil.isEmpty(users)) {
                users = new HashSet<>();
            }
            users.add(user.getKey());
            noticeUsers.put(user.getValue(), users);
        }
        //通知
        for (Map.Entry<Integer, Set<Long>> notice : noticeUsers.entrySet()) {
            // One message is built per distinct count, so users who share a count share a message
            // whose title shows that number.
            ClaimNoticeMesParam param = new ClaimNoticeMesParam();
            param.setTag(ResManager.loadKDString("收付认领", "RecNoticeClaimOp_1",
                    "fi-cas-opplugin", new Object[0]));
            param.setTitle(String.format(ResManager.loadKDString("%s笔款项需要认领，请尽快处理",
                    "RecNoticeClaimOp_0",
                    "fi-cas-opplugin", new Object[0]), notice.getKey()));
            param.setContent(ResManager.loadKDString("请进入“资金结算”或“出纳”应用，“收付认领->认领公告”菜单进行处理",
                    "RecNoticeClaimOp_2",
                    "fi-cas-opplugin", new Object[0]));
            param.setUserIds(notice.getValue());
            param.setNoticeType("notice");
            RecClaimHelper.sendNoticeMessage(param);
        }
    }

}
