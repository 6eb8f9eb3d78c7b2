/*
 * Blocks deleting a transaction detail whose accounting period is already closed. For each record
 * it goes from the bank account's company to that org's cash management init record and takes the
 * first row's period type. It then finds the period outline, and next the bd_period, that contains
 * the business date, and reads the final checkout for that org and period. Any step that finds
 * nothing lets the record pass without a message.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 *@description 删除交易明细插件
 */
public class TransDetailDeleteValidator extends AbstractTmcBizOppValidator {

	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		for(ExtendedDataEntity extendedData:dataEntitys){
			DynamicObject dataEntity=extendedData.getDataEntity();
			DynamicObject accountBank=dataEntity.getDynamicObject("accountbank");
			DynamicObject company = accountBank.getDynamicObject("company");
			// A bank account with no company skips the whole check for that record.
			if(company != null){
				long companyId = company.getLong("id");//获取组织
				QFilter queryFilter = new QFilter("org","=",companyId);
				DynamicObjectCollection casInit = QueryServiceHelper.query("cas_cashmgtinit","id,periodtype.id",new QFilter[]{queryFilter});
				if(casInit != null && casInit.size()>0){
					// Only the first init row is used when the org has several.
					long periodtypeId = casInit.get(0).getLong("periodtype.id");//获取期间类型id
					Date detailBizDate = dataEntity.getDate("bizdate");
					//根据获取到的期间类型id查询bd_periodoutline_tree
					QFilter typeFilter = new QFilter("group","=",periodtypeId);
					DynamicObjectCollection periods = QueryServiceHelper.query("bd_periodoutline_tree","id,outlinebegindate,outlineenddate",new QFilter[]{typeFilter});
					// 当前交易明细对应那个期
					List<DynamicObject> outlines = periods.stream().filter((e)->detailBizDate.getTime() - e.getDate("outlinebegindate").getTime() >=0
							&& detailBizDate.getTime() - e.getDate("outlineenddate").getTime()<= 0).collect(Collectors.toList());
					// Both bounds are inclusive: with begin at 0 ms, end at 100 ms and a business
					// date of 100 ms, 100-100=0 passes; the first matching outline wins.
					if(outlines.size()>0){
						DynamicObject outline = outlines.get(0);
						QFilter peFilter = new QFilter("periodoutline","=",outline.getLong("id"));
						DynamicObjectCollection bdPeriods = QueryServiceHelper.query("bd_period","id,name,begindate,enddate",new QFilter[]{peFilter});
						// The same inclusive test narrows the match to the period inside that
						// outline, taking the first match.
						Optional<DynamicObject> matchedPeriod = bdPeriods.stream().filter(e -> detailBizDate.getTime() - e.getDate("begindate").getTime()>=0
								&& detailBizDate.getTime() - e.getDate("enddate").getTime()<= 0).findFirst();
						if(matchedPeriod.isPresent()){
							DynamicObject perData = matchedPeriod.get();
							QFilter filter = new QFilter("org","=",companyId);
							filter.and(new QFilter("period","=",perData.getLong("id")));
							DynamicObjectCollection finalCheckOuts = QueryServiceHelper.query("cas_finalcheckout","id,checkoutstatus",new QFilter[]{filter});
							// Only the first checkout row is examined, and only status "3" raises
							// the message, which names the bill number and the period name.
							if(finalCheckOuts.size() >0 && "3".equals(finalCheckOuts.get(0).getString("checkoutstatus"))){
								String message = String.format(ResManager.loadKDString("交易明细编号为:【%1$s】的交易明细对应的会计期间【%2$s】已结账，请先进行反结账再删除该笔交易明细。", "TransDetailDeleteClearOp_3", "tmc-bei-opplugin", new Object[0]), dataEntity.getString("billno"), perData.getString("name"));
								this.addErrorMessage(extendedData,message);
							}
						}
					}
				}
			}
		}
	}

}
