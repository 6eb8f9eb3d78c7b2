/*
 * Splits a list of bank bills into groups of bills that may be sent together. Bills share a group
 * when they have the same bank account and currency. Bank payment and agent-pay bills must also
 * match on the overseas-transfer flag and business type, and bank payment bills further on the
 * link-pay flag and the parent and child accounts.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行单据归类处理器
 *
 */
public class BankBillMergeHandler {

    /**
     * 分组字段之间的分隔符
     */
    private static final String GROUP_SEPARATOR = "__";

    /**
     * Null or empty input returns an immutable empty list. Groups come out in hash-map order, not
     * input order, while bills keep their input order inside each group.
     */
    public static List<List<DynamicObject>> merge(List<DynamicObject> bankBillList) {
        if (bankBillList == null || bankBillList.size() == 0)
            return Collections.emptyList();
        // The entity type of the first bill decides the key fields for every bill, so the list is
        // expected to hold a single bill type.
        String entityName = bankBillList.get(0).getDataEntityType().getName();
        // 归类结果集
        List<List<DynamicObject>> groupList = new ArrayList<>(10);
        // 归类，分组条件直接取业务字段
        Map<String, List<DynamicObject>> billsByGroupKey = bankBillList.stream().collect(Collectors.groupingBy(bankBill -> {
            // A null field value is joined as the text "null", so bills that lack the same field
            // still share a group.
            List<String> groupStringList = new ArrayList<>(3);

            String bankAcctId = bankBill.getString("accountbank.id");
            String currencyId = bankBill.getString("currency.id");

            groupStringList.add(bankAcctId);
            groupStringList.add(currencyId);

            if ("bei_bankpaybill".equals(entityName) || "bei_bankagentpay".equals(entityName)) {
                String isOverseaPay = bankBill.getString("istranspay");
                groupStringList.add(isOverseaPay);
                String businessType = bankBill.getString("businesstype");
                groupStringList.add(businessType);
            }
            // 银行付款单额外按联动支付标识及上下级账户分组
            if ("bei_bankpaybill".equals(entityName)) {
                String isLinkPay = bankBill.getString("islinkpay");
                String parentAcctBankId = bankBill.getString("parentacctbank.id");
                String childAcctBankId = bankBill.getString("childacctbank.id");

                groupStringList.add(isLinkPay);
                groupStringList.add(parentAcctBankId);
                groupStringList.add(childAcctBankId);
            }
            // 归类条件
            return String.join(GROUP_SEPARATOR, groupStringList);
        }));

        groupList.addAll(billsByGroupKey.values());
        return groupList;
    }

}
