package kd.tmc.fbp.common.compare.api.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.compare.CompareEngine;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.CompareStrategy;

/**
 * Treasury base library stand-in: matches bank records of two entities (such as receipts and
 * transaction details) with one rule group: the same org, bank account (accountbank), debit amount,
 * credit amount and business day (bizdate), one target per source.
 */
public class CompareApiImpl implements CompareApi {

    @Override
    public List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity,
                                       String orgProp) {
        List<CompareRule> rules = new ArrayList<>();
        for (String prop : new String[]{orgProp, "accountbank", "debitamount", "creditamount"}) {
            rules.add(rule(prop, CompareRule.Symbol.EQUALS));
        }
        rules.add(rule("bizdate", CompareRule.Symbol.DATE_DIFF));
        CompareRuleGroup group = new CompareRuleGroup();
        group.setCompareRuleList(rules);
        CompareEngine engine = new CompareEngine(rows(srcIds, srcEntity, rules), rows(tarIds, tarEntity, rules));
        return engine.compare(new CompareStrategy(Collections.singletonList(group)));
    }

    private static CompareRule rule(String prop, CompareRule.Symbol symbol) {
        CompareRule rule = new CompareRule();
        rule.setSymbol(symbol);
        rule.setPropNameSrc(prop);
        rule.setPropNameTgt(prop);
        return rule;
    }

    private static List<Map<String, Object>> rows(List<Object> ids, String entity, List<CompareRule> rules) {
        List<Map<String, Object>> rows = new ArrayList<>(ids.size());
        for (DynamicObject data : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity))) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", data.getPkValue());
            for (CompareRule rule : rules) {
                row.put(rule.getPropNameSrc(), data.get(rule.getPropNameSrc()));
            }
            rows.add(row);
        }
        return rows;
    }
}
