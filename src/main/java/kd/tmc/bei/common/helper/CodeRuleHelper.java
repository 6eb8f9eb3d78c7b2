package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据编号：按单据实体的编码规则生成，与资金公共的编号同一序列
 */
public class CodeRuleHelper {

    /**
     * @param entityName 单据实体
     * @param bill       单据
     * @param orgId      组织id
     * @param ruleId     编码规则id，为空时取实体的编码规则
     */
    public static String generateNumber(String entityName, DynamicObject bill, String orgId, String ruleId) {
        // The fully qualified name is required because this class has the same simple name.
        return kd.tmc.fbp.common.helper.CodeRuleHelper.generateNumber(entityName, bill, orgId, ruleId);
    }
}
