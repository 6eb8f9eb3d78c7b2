/*
 * Turns bank-side payment bills into SyncStatusInfo records that carry bank status back to their
 * source bills. createSyncStatusInfo picks a builder by entity name. Each builder emits one record
 * per bank bill in list order, always with status code SUCCESS, the bill's primary key as bank
 * bill id and its sourcebillid as pay bill id. Pay bills yield a single detail built from header
 * fields, while agent and transfer bills yield one detail per row of their "entrys" collection.
 * Nothing is kept between calls.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * <p>工厂函数，生成网银联接口同步结果
 */
public class SyncStatusInfoFactory {
	
	public static List<SyncStatusInfo> createSyncStatusInfo(String entityName, List<DynamicObject> bankBillList) {
		// Names are compared by calling equals on the literal, so a null entityName falls through
		// to the exception instead of throwing NullPointerException. Matching is exact and
		// case-sensitive.
		if ("bei_bankpaybill".equals(entityName)) {
			return createSyncPayBillStatusInfo(bankBillList);
		} else if ("bei_bankagentpay".equals(entityName)) {
			return createSyncAgentPayBillStatusInfo(bankBillList);
		} else if ("bei_banktransupbill".equals(entityName) || "bei_banktransdownbill".equals(entityName)) {
			// Both transfer types share one builder, which receives the name again so it can pick
			// the target entity type.
			return createSyncTransPayBillStatusInfo(bankBillList, entityName);
		} else {
			// The message comes from resource key BankPayBillFactory_0, with the entity name in
			// place of %s.
			throw new KDBizException(String.format(ResManager.loadKDString("不支持的付款单据类型: %s。", "BankPayBillFactory_0", "tmc-bei-business", new Object[0]), entityName));
		}
	}
	
	/**
	 * 付款单
	 */
	public static List<SyncStatusInfo> createSyncPayBillStatusInfo(List<DynamicObject> bankPayBillList) {
		
		List<SyncStatusInfo> infoList = new ArrayList<>(bankPayBillList.size());

		for (DynamicObject bankPayBill : bankPayBillList) {
			SyncStatusInfo syncInfo = new SyncStatusInfo();
			// Each pay bill's record gets exactly one detail, filled from the bill header below.
			List<SyncStatusDetail> detailList = new ArrayList<>(bankPayBillList.size());
			syncInfo.setDetailList(detailList);
			syncInfo.setEntityType("cas_paybill");
			SyncStatusDetail syncDetail = new SyncStatusDetail();
			detailList.add(syncDetail);
			syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
			// The primary key is cast to Long, and the header status is copied from bankpaystate.
			syncInfo.setBankBillId((Long) bankPayBill.getPkValue());
			syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
			syncInfo.setBankPayStatus(bankPayBill.getString("bankpaystate"));
			syncDetail.setEbStatusMsg(bankPayBill.getString("bankreturnmsg"));
			syncDetail.setBankDetailSeqId(bankPayBill.getString("statementrefno"));
			// The pay date is copied only when bankpaystate equals the TS value of
			// BeBillStatusEnum. For any other state, the detail's pay date is left unset.
			if (BeBillStatusEnum.TS.getValue().equals(bankPayBill.getString("bankpaystate"))){
				syncDetail.setPayDate(bankPayBill.getDate("paytime"));
			}
			infoList.add(syncInfo);
		}
		
		return infoList;
	}
	
	/**
	 * 代发单
	 */
	public static List<SyncStatusInfo> createSyncAgentPayBillStatusInfo(List<DynamicObject> bankAgentBillList) {
		
		List<SyncStatusInfo> infoList = new ArrayList<>(bankAgentBillList.size());

		for (DynamicObject bankAgentBill : bankAgentBillList) {
			SyncStatusInfo syncInfo = new SyncStatusInfo();
			// Agent bills take the header status from paystate rather than bankpaystate.
			List<SyncStatusDetail> syncStatusList = new ArrayList<>(bankAgentBillList.size());
			syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
			syncInfo.setBankBillId((Long)bankAgentBill.getPkValue());
			syncInfo.setPayBillId(bankAgentBill.getLong("sourcebillid"));
			syncInfo.setDetailList(syncStatusList);
			syncInfo.setEntityType("cas_agentpaybill");
			syncInfo.setBankPayStatus(bankAgentBill.getString("paystate"));
			DynamicObjectCollection entryList = bankAgentBill.getDynamicObjectCollection("entrys");
			// One detail is made per entry, in entry order, so an empty entrys collection yields a
			// record with an empty detail list. bankcheckflag becomes the bank detail sequence id,
			// and sourceentryid links the detail to its source entry.
			for (DynamicObject entry : entryList) {
				SyncStatusDetail syncDetail = new SyncStatusDetail();
				syncStatusList.add(syncDetail);
				syncDetail.setEbStatusMsg(entry.getString("bankreturnmsg"));
				syncDetail.setBankDetailSeqId(entry.getString("bankcheckflag"));
				syncDetail.setBankEntryPayStatus(entry.getString("status"));
				syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));
			}
			infoList.add(syncInfo);
		}
		
		return infoList;
	}
	
	/**
	 * 上划单、下拨单
	 */
	public static List<SyncStatusInfo> createSyncTransPayBillStatusInfo(List<DynamicObject> bankTransBillList, String entityName) {
		
		List<SyncStatusInfo> infoList = new ArrayList<>(bankTransBillList.size());

		for (DynamicObject bankTransBill : bankTransBillList) {
			SyncStatusInfo syncInfo = new SyncStatusInfo();
			List<SyncStatusDetail> syncStatusList = new ArrayList<>(bankTransBillList.size());
			syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
			syncInfo.setBankBillId((Long)bankTransBill.getPkValue());
			syncInfo.setPayBillId(bankTransBill.getLong("sourcebillid"));
			syncInfo.setDetailList(syncStatusList);
			// Only "bei_banktransupbill" selects "fca_transupbill". Any other name gets
			// "fca_transdownbill", including one passed directly to this public method.
			if ("bei_banktransupbill".equals(entityName)) {
				syncInfo.setEntityType("fca_transupbill");
			} else {
				syncInfo.setEntityType("fca_transdownbill");
			}
			syncInfo.setBankPayStatus(bankTransBill.getString("paystate"));
			DynamicObjectCollection entryList = bankTransBill.getDynamicObjectCollection("entrys");
			for (DynamicObject entry : entryList) {
				SyncStatusDetail syncDetail = new SyncStatusDetail();
				syncStatusList.add(syncDetail);
				// Unlike the agent builder, this one writes the entry's bankreturnmsg both as the
				// bank message and as the status message.
				syncDetail.setBankMsg(entry.getString("bankreturnmsg"));
				syncDetail.setEbStatusMsg(entry.getString("bankreturnmsg"));
				syncDetail.setBankDetailSeqId(entry.getString("bankcheckflag"));
				syncDetail.setBankEntryPayStatus(entry.getString("status"));
				syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));
			}
			infoList.add(syncInfo);
		}
		
		return infoList;
		
	}

}
