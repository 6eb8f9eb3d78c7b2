/*
 * Sends bank transfer instructions back ("bit back"). The whole batch moves to the bit-back status
 * only if every bill is in an allowed state, and the upstream transfer bills are then sent back
 * too. getSelector adds to the inherited field list the fields that process reads and writes.
 * process first runs one guarded SQL update over all selected ids. Only when that update touches
 * every id does it call execSrcBillBitBack and then save the changed fields; otherwise it throws.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.opservice.forcequery.ForceQueryService;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.helper.BankTransBillHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 银行转账指令打回处理类
 */
public class BankTransBitBackService extends ForceQueryService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("isbitback");
        selectors.add("sourcebillid");
        selectors.add("billstatus");
        selectors.add("payunique");
        selectors.add("isupdatestate");
        selectors.add("billstatus");
        selectors.add("billno");
        selectors.add("company");
        selectors.add("bizdate");
        selectors.add("isbitback");
        selectors.add("bitbackopinion");
        selectors.add("accountbank");
        selectors.add("currency");
        selectors.add("actcount");
        selectors.add("actamount");
        selectors.add("paystate");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("bankcheckflag");
        selectors.add("submittime");
        selectors.add("entrys");
        selectors.add("status");
        selectors.add("transamt");
        selectors.add("subacct");
        selectors.add("sourceentryid");
        selectors.add("bankreturnmsg");
        selectors.add("bankcheckflag");
        selectors.add("amount");
        return selectors;
    }
    
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Takes the table name from the first entity's type alias, so the array must be non-empty
        // and every entity must share that type.
        String tableName = dataEntities[0].getDynamicObjectType().getAlias();
        List<Long> idList = Arrays.stream(dataEntities).map(o -> (Long)o.getPkValue()).collect(Collectors.toList());
        //更新单据状态
        String sql = "update " + tableName + " set fbillstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ")"
                + " and ((fbillstatus = ? and (fpaystate = ? or fpaystate = ?)) or (fbillstatus = ? and fpaystate = ?))";
        // The WHERE clause is the state guard. A row changes only if it is audited with pay state
        // TF or PS, or saved with pay state OP. The parameter array follows the placeholder order:
        // the new status first, then AUDIT, TF, PS, SAVE and OP. With one parameter set, the batch
        // returns one count.
        int[] updatedRows = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{BillStatusEnum.BIT_BACK.getValue(), BillStatusEnum.AUDIT.getValue(), BeBillStatusEnum.TF.getValue()
                , BeBillStatusEnum.PS.getValue(), BillStatusEnum.SAVE.getValue(), BeBillStatusEnum.OP.getValue()}));
        // For example, with 3 ids of which only 2 meet the guard, updatedRows[0] is 2, which is
        // not 3, so nothing upstream runs and the exception is thrown.
        if (updatedRows.length >= 1 && updatedRows[0] == idList.size()) {
            // Comes from the caller's operation variables and is passed unchanged to the upstream
            // operation and to each bill.
            String bitBackOpinion = this.getOperationVariable().get("bitbackopinion");
            //执行上游单据打回
            this.execSrcBillBitBack(dataEntities, bitBackOpinion);
            //更新当前单据字段值
            for (DynamicObject info : dataEntities) {
                // Sets payunique to the bill's own primary key.
                info.set("payunique", info.getPkValue());
                info.set("isbitback", "1");
                info.set("bitbackopinion", bitBackOpinion);
                // Sets the in-memory status to the value the SQL update just wrote, so the saved
                // entity carries the same status.
                info.set("billstatus", BillStatusEnum.BIT_BACK.getValue());
            }
            SaveServiceHelper.save(dataEntities);
        } else {
            throw new KDBizException(ResManager.loadKDString("只有“暂存”、“交易失败”或“部分失败”的单据才能打回。", "BankTransBitBackValidator_0", "tmc-bei-business",new Object[0]));
        }
    }
    
    /**
     * 执行上游单据打回
     * 
     * @param dataEntities 当前业务单据数据包
     * @param bitBackOpinion 打回意见
     */
    private void execSrcBillBitBack(DynamicObject[] dataEntities, String bitBackOpinion) {
        // Resolves the upstream bill's entity name from the first entity only.
        String transBillName = BankTransBillHelper.getTransBillEntity(dataEntities[0]);
        // Collects one source id per bill, in array order.
        Object[] sourceBillIds = Arrays.stream(dataEntities).map(o -> o.getLong("sourcebillid")).toArray();
        OperateOption operateOption = OperateOption.create();
        // These variables tell the upstream "beibitback" operation that the call is a bit-back and
        // give it the opinion.
        operateOption.setVariableValue("isbitback", "1");
        operateOption.setVariableValue("bitbackopinion", bitBackOpinion);
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("beibitback", transBillName, sourceBillIds, operateOption, true);
        // Any upstream failure aborts the process, with the upstream message put into the %s of
        // the localized text.
        if (!operationResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("执行上游打回操作异常：%s", "BankPayingBitBackValidator_3", "tmc-bei-business", new Object[]{operationResult.getMessage()}));
        }
    }
    
}
