/*
 * Validates a save of the bank-enterprise service configuration, checking only the first entity in
 * dataEntities. It first adds error messages for missing required fields of each enabled service
 * and for bank categories repeated in the applicability-scope rows. When a configuration record
 * already exists, it reloads that record to compare the old and new enable flags and scope
 * categories. It then loads in-transit bills of four bank bill types and resolves their banks to
 * bank categories. Changing an enable flag, or adding or removing a scope category that in-transit
 * bills use, is rejected, and several of these paths return early so later checks are skipped.
 */
package kd.tmc.bei.business.validate.serviceconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class ServiceConfigSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("isenable");
        selector.add("isenable2");
        selector.add("serveraddress");
        selector.add("serveraddress2");
        selector.add("appid");
        selector.add("appsecret");
        selector.add("usertype");
        selector.add("useraccount");
        selector.add("publiccaname");
        selector.add("isopenapi");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Only the first entity is examined, and every message below is attached to it.
        ExtendedDataEntity data = dataEntities[0];
        DynamicObject item = data.getDataEntity();
        if (item.getBoolean("isenable")) {
            if (StringUtils.isEmpty(item.getString("serveraddress").replace("http://", ""))) {
                this.addMessage(data, ResManager.loadKDString("独立版银企云服务启用时，服务器地址不能为空。",
                        "ServiceConfigSaveValidator_0", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
            }

            if(StringUtils.isEmpty(item.getString("customerid"))){
                this.addMessage(data, ResManager.loadKDString("客户ID号不能为空。",
                        "ServiceConfigSaveValidator_9", "tmc-bei-business", new Object[0]), ErrorLevel.Error);

            }
        }
        // The OpenAPI field checks apply only when the second service is enabled and OpenAPI is
        // on. Each failing group adds its own message, so several can be reported in one save.
        if (item.getBoolean("isenable2") && item.getBoolean("isopenapi")) {
            if (StringUtils.isEmpty(item.getString("serveraddress2").replace("http://", ""))) {
                this.addMessage(data, ResManager.loadKDString("OpenAPI开启时，服务器地址不能为空。",
                        "ServiceConfigSaveValidator_1", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
            }
            if (StringUtils.isEmpty(item.getString("appid")) || StringUtils.isEmpty(item.getString("appsecret"))) {
                this.addMessage(data, ResManager.loadKDString("开放平台认证系统编码和Access Token加密认证密钥不能为空。",
                        "ServiceConfigSaveValidator_2", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
            }
            if (StringUtils.isEmpty(item.getString("usertype")) || StringUtils.isEmpty(item.getString("useraccount"))) {
                this.addMessage(data, ResManager.loadKDString("OpenAPI开启时，用户类型和用户名不能为空。",
                        "ServiceConfigSaveValidator_3", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
            }
            if (StringUtils.isEmpty(item.getString("publiccaname"))) {
                this.addMessage(data, ResManager.loadKDString("系统公钥证书必须上传。",
                        "ServiceConfigSaveValidator_4", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
            }
            if(StringUtils.isEmpty(item.getString("customerid2"))){
                this.addMessage(data, ResManager.loadKDString("客户ID号不能为空。",
                        "ServiceConfigSaveValidator_10", "tmc-bei-business", new Object[0]), ErrorLevel.Error);

            }
        }
        // Duplicate scope categories are checked only when both services are enabled, and only
        // with more than one scope row, since a single row cannot repeat.
        if (item.getBoolean("isenable") && item.getBoolean("isenable2")) {
            // 检测适用范围
            DynamicObjectCollection appScopes_new = item.getDynamicObjectCollection("appscope_entity");
            if (appScopes_new != null && appScopes_new.size() > 1) {
                // key = 银行类别id
                Map<Long, List<Long>> idSeqMap = new HashMap<>();
                List<Long> reBankCgSeq = new ArrayList<>(appScopes_new.size());
                for (DynamicObject entry : appScopes_new) {
                    // 适用范围银行类别，未填写的行不参与重复校验
                    if (entry.getDynamicObject("e_bankcgno") == null) {
                        continue;
                    }
                    Long id = (Long) entry.getDynamicObject("e_bankcgno").getPkValue();
                    List<Long> seqList = idSeqMap.getOrDefault(id, new ArrayList<>(10));
                    Long seq = entry.getLong("seq");
                    seqList.add(seq);
                    idSeqMap.put(id, seqList);
                    if (seqList.size() > 1) {
                        reBankCgSeq.add(seq);
                    }
                }
                if (reBankCgSeq.size() > 0) {
                    String reTips = ResManager.loadKDString("适用范围第%s行银行类别已存在，请勿重复填写。",
                            "ServiceConfigSaveValidator_11", "tmc-bei-business", new Object[0]);
                    List<String> msgList = new ArrayList<>(reBankCgSeq.size());
                    for (Long seq : reBankCgSeq) {
                        // The resource text has one %s placeholder, filled with the row's seq. The
                        // per-row messages are joined with CRLF into a single error.
                        String msg = String.format(reTips, seq);
                        msgList.add(msg);
                    }
                    String content = String.join("\r\n", msgList);
                    this.addMessage(data, content, ErrorLevel.Error);
                }
            }
        }

        // Loads every stored configuration with only its id and no filter. When none is stored, as
        // on a first save, none of the in-transit checks below run.
        DynamicObject[] servConfInits = TmcDataServiceHelper.load("bei_serviceconfig", "id", null);
        if (servConfInits.length > 0) {
            // 有在途单据不允许修改是否启用
            // 查询根据传入的数据新旧值
            String id = servConfInits[0].getString("id");
            boolean isProcessingBill = false;
            // Reloads the first stored configuration in full so its saved enable flags and scope
            // rows serve as the old values for comparison.
            DynamicObject servConfInit = TmcDataServiceHelper.loadSingle(id, "bei_serviceconfig");
            boolean isEnableService1_new = item.getBoolean("isenable");
            boolean isEnableService2_new = item.getBoolean("isenable2");
            boolean isEnableService1_old = servConfInit.getBoolean("isenable");
            boolean isEnableService2_old = servConfInit.getBoolean("isenable2");
            DynamicObjectCollection appScopes_new = item.getDynamicObjectCollection("appscope_entity");
            DynamicObjectCollection appScopes_old = servConfInit.getDynamicObjectCollection("appscope_entity");
            // 适用范围银行类别的id集合
            Set<Long> bankCgNoIds_new = appScopes_new.stream().filter(appScope -> appScope.getDynamicObject("e_bankcgno") != null)
                    .map(appScope -> (Long) appScope.getDynamicObject("e_bankcgno").getPkValue()).collect(Collectors.toSet());
            Set<Long> bankCgNoIds_old = appScopes_old.stream().filter(appScope -> appScope.getDynamicObject("e_bankcgno") != null)
                    .map(appScope -> (Long) appScope.getDynamicObject("e_bankcgno").getPkValue()).collect(Collectors.toSet());
            boolean isChangeAppScope = false;
            // A size difference settles the change on its own. With equal sizes, containsAll in
            // one direction is enough. Example: old {A,B} and new {A,C} have equal size but new
            // lacks B, so the scope counts as changed.
            if (bankCgNoIds_new.size() != bankCgNoIds_old.size()) {
                isChangeAppScope = true;
            } else if (!bankCgNoIds_new.containsAll(bankCgNoIds_old)) {
                isChangeAppScope = true;
            }
            // 查询在途的银行单据
            QFilter payStateFilter = new QFilter("paystate", "in", new String[]{BeBillStatusEnum.OS.getValue(),BeBillStatusEnum.BP.getValue(),BeBillStatusEnum.OF.getValue(),BeBillStatusEnum.NC.getValue()});
            QFilter bankPayStateFilter = new QFilter("bankpaystate", "in", new String[]{BeBillStatusEnum.OS.getValue(),BeBillStatusEnum.BP.getValue(),BeBillStatusEnum.OF.getValue(),BeBillStatusEnum.NC.getValue()});
            DynamicObject[] bankPayBills = TmcDataServiceHelper.load("bei_bankpaybill", "id,accountbank.bank", new QFilter[]{bankPayStateFilter});
            DynamicObject[] bankAgentPays = TmcDataServiceHelper.load("bei_bankagentpay", "id,accountbank.bank", new QFilter[]{payStateFilter});
            DynamicObject[] bankTranSupBills = TmcDataServiceHelper.load("bei_banktransupbill", "id,accountbank.bank", new QFilter[]{payStateFilter});
            DynamicObject[] bankTransDownBills = TmcDataServiceHelper.load("bei_banktransdownbill", "id,accountbank.bank", new QFilter[]{payStateFilter});
            // Each bill's account bank is reduced to its id, skipping bills without one, and the
            // four sets are merged into banks.
            Set<Long> payBillBanks = Stream.of(bankPayBills).filter(bankPayBill -> bankPayBill.getDynamicObject("accountbank.bank") != null)
                    .map(bankPayBill -> (Long) bankPayBill.getDynamicObject("accountbank.bank").getPkValue()).collect(Collectors.toSet());
            Set<Long> agentPayBanks = Stream.of(bankAgentPays).filter(bankAgentPay -> bankAgentPay.getDynamicObject("accountbank.bank") != null)
                    .map(bankAgentPay -> (Long) bankAgentPay.getDynamicObject("accountbank.bank").getPkValue()).collect(Collectors.toSet());
            Set<Long> transUpBanks = Stream.of(bankTranSupBills).filter(bankTranSupBill -> bankTranSupBill.getDynamicObject("accountbank.bank") != null)
                    .map(bankTranSupBill -> (Long) bankTranSupBill.getDynamicObject("accountbank.bank").getPkValue()).collect(Collectors.toSet());
            Set<Long> transDownBanks = Stream.of(bankTransDownBills).filter(bankTransDownBill -> bankTransDownBill.getDynamicObject("accountbank.bank") != null)
                    .map(bankTransDownBill -> (Long) bankTransDownBill.getDynamicObject("accountbank.bank").getPkValue()).collect(Collectors.toSet());
            Set<Long> banks = new HashSet<>(10);
            banks.addAll(payBillBanks);
            banks.addAll(agentPayBanks);
            banks.addAll(transUpBanks);
            banks.addAll(transDownBanks);
            QFilter bankIdFilter = new QFilter("id", "in", banks);
            // Bank ids are translated to bank categories through bd_finorginfo, giving bankCates:
            // the categories with in-transit bills that the scope ids are compared against.
            DynamicObject[] bankInfos = TmcDataServiceHelper.load("bd_finorginfo", "id,bank_cate", new QFilter[]{bankIdFilter});
            Set<Long> bankCates = Stream
                    .of(bankInfos)
                    .filter(bankBill -> bankBill.getDynamicObject("bank_cate") != null)
                    .map(bankBill -> (Long) bankBill.getDynamicObject("bank_cate").getPkValue())
                    .collect(Collectors.toSet());

            // Toggling either service while any in-transit bill of the four types exists is
            // refused, whatever bank the bill belongs to. The method then returns, so no scope
            // message is added.
            if (isEnableService1_new != isEnableService1_old || isEnableService2_new != isEnableService2_old) {
                if (bankPayBills.length > 0 || bankAgentPays.length > 0 || bankTranSupBills.length > 0 || bankTransDownBills.length > 0) {
                    this.addMessage(data, ResManager.loadKDString("保存失败，请先等待在途银行单据处理完成，再修改银企服务配置。",
                            "ServiceConfigSaveValidator_5", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    isProcessingBill = true;
                    return;
                }
            }
            if (!isProcessingBill) {
                // Scope changes are checked against in-transit bills only when both services are
                // enabled in the new data. Any other combination goes to the else branch.
                if (isChangeAppScope && isEnableService1_new && isEnableService2_new) {
                    // When the old scope is empty and the new one is not, every category with
                    // in-transit bills must be in the new scope. Example: bankCates {A,B} with new
                    // scope {A} fails on B, so one message is added and the method returns.
                    if (bankCgNoIds_old.size() == 0 && bankCgNoIds_new.size() > 0) {
                        // 从一个都没现在有的变化,查询改动的是否是在途的
                        for (Long bankCateId : bankCates) {
                            if (!bankCgNoIds_new.contains(bankCateId)) {
                                this.addMessage(data, ResManager.loadKDString("保存失败，请先等待在途银行单据处理完成，再修改银企服务配置。",
                                        "ServiceConfigSaveValidator_5", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                                return;
                            }
                        }

                    } else if (bankCgNoIds_old.size() > 0) {
                        // 查询在途可变项
                        for (Long bankCgNoId : bankCgNoIds_new) {
                            if (!bankCgNoIds_old.contains(bankCgNoId) && bankCates.contains(bankCgNoId)) {
                                this.addMessage(data, ResManager.loadKDString("保存失败，请先等待该银行返回在途业务支付情况，再修改适用范围。",
                                        "ServiceConfigSaveValidator_7", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                                break;
                            }
                        }
                        // Clearing the whole scope fails if an in-transit category lies outside
                        // the old scope. The method returns here either way, so the
                        // removed-category loop below never runs for an empty new scope.
                        if (bankCgNoIds_new.size() == 0) {
                            for (Long bankCate : bankCates) {
                                if (!bankCgNoIds_old.contains(bankCate)) {
                                    this.addMessage(data, ResManager.loadKDString("保存失败，请先等待在途银行单据处理完成，再修改适用范围。",
                                            "ServiceConfigSaveValidator_8", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                                    return;
                                }
                            }
                            return;
                        }
                        // 被移除的银行类别是否有在途单据
                        for (Long bankCgNoId : bankCgNoIds_old) {
                            if (!bankCgNoIds_new.contains(bankCgNoId) && bankCates.contains(bankCgNoId)) {
                                this.addMessage(data, ResManager.loadKDString("保存失败，请先等待该银行返回在途业务支付情况，再修改适用范围。",
                                        "ServiceConfigSaveValidator_7", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                            }
                        }
                    }
                } else {
                    // Scope rows are refused when only the second service is enabled. This branch
                    // also runs when the scope did not change.
                    if (!isEnableService1_new && isEnableService2_new) {
                        if (bankCgNoIds_new.size() > 0) {
                            this.addMessage(data, ResManager.loadKDString("不需要配置适用范围。",
                                    "ServiceConfigSaveValidator_6", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                        }
                    }
                }
            }
        }

    }


}
