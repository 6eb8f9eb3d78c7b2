/*
 * Validates the parameters of an automatic bank balance run and stages the matching transaction
 * details. Only the first entity is read, and its start and end dates are range-checked. Its org,
 * account and currency entries become id lists, with queries on bd_accountbanks filling in
 * accounts or currencies that are left blank. Those ids plus the date range select imported
 * details from bei_betransdetail_imp, and a non-empty result is serialized to Base64 and put in
 * the shared sessionless cache under a key built from the request trace id.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>校验业务时间范围；同步自动生成银行余额</p>
 */
public class SyncAutoBalanceValdator extends AbstractTmcBizOppValidator {

    /**
     * Static, so every instance of this validator shares one cache handle.
     */
    private static final DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();

    public void validate(ExtendedDataEntity[] extendDetailDatas) throws KDBizException {

        // 1. 校验业务时间范围
        DynamicObject dataEntity = extendDetailDatas[0].getDataEntity();
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        // A difference of 90 passes and 91 adds an error; adding the error does not return, so the
        // queries below still run.
        int diffDays = DateUtils.getDiffDays(startDate,endDate);
        if(diffDays > 90){
            this.addErrorMessage(extendDetailDatas[0],
                    ResManager.loadKDString("开始日期与结束日期范围不允许超过90天。", "SyncAutoBalanceValdator_1", "tmc-bei-business", new Object[0]));
        }

        // 2. 计算满足条件的交易明细
        // 2.1 获取过滤条件
        DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
        // Each org entry row points to the selected org through fbasedataid, and only that org's
        // id is kept.
        List<Long> orgIds = orgs.stream().map(s->s.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());

        DynamicObjectCollection accountBanks = dataEntity.getDynamicObjectCollection("accountbank");
        DynamicObjectCollection currencys = dataEntity.getDynamicObjectCollection("currency");
        List<Long> accountBankIds ;
        Set<Long> currencyIds;
        // 未录入银行账户时，获取默认情况
        if(EmptyUtil.isEmpty(accountBanks)){
            QFilter qFilter = SyncAutoBalanceHelper.getAccountBankQfilter(orgIds);
            accountBanks = QueryServiceHelper.query("bd_accountbanks",
                    "id, currency.fbasedataid.id as currencyid", qFilter.toArray());
            accountBankIds = accountBanks.stream().map(s->s.getLong("id")).collect(Collectors.toList());
            currencyIds  = accountBanks.stream().map(o->o.getLong("currencyid")).collect(Collectors.toSet());
        }else {
            accountBankIds = accountBanks.stream().map(s->s.getDynamicObject("fbasedataid")
                    .getLong("id")).collect(Collectors.toList());
            // 币别
            if(EmptyUtil.isNoEmpty(currencys)){
                currencyIds = currencys.stream().map(o->o.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
            }else {
                // When accounts are given but no currency is, the currencies are taken from the
                // chosen accounts themselves.
                QFilter qFilter = new QFilter("id","in", accountBankIds);
                accountBanks = QueryServiceHelper.query("bd_accountbanks",
                        "id, currency.fbasedataid.id as currencyid", qFilter.toArray());
                currencyIds  = accountBanks.stream().map(o->o.getLong("currencyid")).collect(Collectors.toSet());
            }
        }
        // 2.2 获取交易明细
        String detailSelectField = "id,billno,company,currency,accountbank,bizdate,transbalance,biztime,sortno";
        QFilter qFilter = new QFilter("company","in", orgIds);
        // Only these three data sources qualify, and both bizdate bounds below are inclusive.
        qFilter.and("datasource","in",new String[]{DataSourceEnum.IMPORT.getValue(),
                DataSourceEnum.RECEIPTGEN.getValue(),DataSourceEnum.FROMIMG.getValue()});
        qFilter.and("accountbank","in", accountBankIds);
        qFilter.and("currency","in", currencyIds);
        qFilter.and("bizdate", ">=", startDate);
        qFilter.and("bizdate", "<=", endDate);
        DynamicObject[] transDetailColl = BusinessDataServiceHelper.load("bei_betransdetail_imp",
                detailSelectField, qFilter.toArray());
        if (EmptyUtil.isEmpty(transDetailColl)){
            this.addErrorMessage(extendDetailDatas[0],
                    ResManager.loadKDString("所选范围不存在可自动生成余额的交易明细数据，请重新选择。", "SyncAutoBalanceValdator_2", "tmc-bei-business", new Object[0]));
        } else {
            // 序列化交易明细数据，按 traceId 存入缓存，有效期一小时
            String serializedDetails = SerializationUtils.serializeToBase64(transDetailColl);
            String traceId = RequestContext.get().getTraceId();
            // The key joins a fixed prefix with the trace id, so requests with different trace ids
            // keep separate entries; the lifetime argument is 60*60*1000 = 3,600,000.
            cache.put("auto_balance_cache_transdetail_data_" + traceId, serializedDetails, 60 * 60 * 1000);
        }



    }
}
