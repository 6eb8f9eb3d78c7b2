/*
 * Fills the bank check code entry "bankcheckentity" of historical records in five entity types, in
 * order: cas_paybill, cas_recbill, cas_agentpaybill, cas_claimcenterbill and cas_bankjournal. For
 * each type, updataBill loads records whose entry check code is null in batches of up to 999,
 * ordered by id. It splits the record's comma-separated check code into new entry rows and saves
 * each batch in its own new transaction. The public method reports the outcome as an RpcResult
 * serialized to JSON.
 */
package kd.tmc.bei.business.service;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankCheckFlagUpdateService {


    private static final Log logger = LogFactory.getLog(BankCheckFlagUpdateService.class);


    /**
     *
     *<p>(对账标识码历史数据刷新)
     */
    public String transDetailAndBillUpdata(){
        // Serialized whether or not an error occurs; on error it carries status ERROR and the
        // exception message.
        RpcResult recResult=new RpcResult();
        try {
            logger.info("kd.tmc.bei.service.BankCheckFlagUpdateService");
            logger.info(ResManager.loadKDString("开始执行对账标识码历史数据升级","InitService_02","tmc-bei-mservice",new Object[0]));
            // The five updates run in this fixed order. An exception stops the remaining ones, but
            // batches already saved stay committed because each batch uses its own transaction.
            this.updataPaymentBill();
            this.updataReceivingBill();
            this.updataAgentBill();
            this.updateClaimNoticeBill();
            this.updateBankJournal();
            logger.info(ResManager.loadKDString("对账标识码历史数据升级完毕","InitService_03","tmc-bei-mservice",new Object[0]));
        }catch(Exception e){
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
        }
        return JSON.toJSONString(recResult);
    }


    private void updateBankJournal() {
        logger.info( "updateBankJournal------------------------------1");
        //bankcheckflag不为空,bankcheckentity ebankcheckflag属性全部填入数据
        //但是要防止本方法被调用两次导致错误 bankcheckentity.ebankcheckflag 为空即可
        QFilter updateDataFilter=QFilter.isNull("bankcheckentity.ebankcheckflag");
        String selectProperties = "id,bankcheckflag,bankcheckflag_tag,bankcheckentity.ebankcheckflag";
        updataBill(updateDataFilter,"cas_bankjournal",selectProperties);
    }

    private void updateClaimNoticeBill() {
        logger.info( "updateClaimNoticeBill------------------------------1");
        //bankcheckflag不为空,bankcheckentity ebankcheckflag属性全部填入数据
        //但是要防止本方法被调用两次导致错误 bankcheckentity.ebankcheckflag 为空即可
        QFilter updateDataFilter=QFilter.isNull("bankcheckentity.ebankcheckflag");
        String selectProperties = "id,bankcheckflag,bankcheckflag_tag,bankcheckentity.ebankcheckflag";
        // updataBill does not read bankcheckflag_tag for this entity, so only bankcheckflag is
        // used even though the tag is selected.
        updataBill(updateDataFilter,"cas_claimcenterbill",selectProperties);

    }


    private void updataAgentBill() {
        logger.info( "updateAgentPayBill------------------------------1");
        //bankcheckflag不为空,bankcheckentity ebankcheckflag属性全部填入数据
        //但是要防止本方法被调用两次导致错误 bankcheckentity.ebankcheckflag 为空即可
        QFilter updateDataFilter=QFilter.isNull("bankcheckentity.ebankcheckflag");
        String selectProperties = "id,bankcheckflag,bankcheckflag_tag,bankcheckentity.ebankcheckflag";
        updataBill(updateDataFilter,"cas_agentpaybill",selectProperties);
    }

    private void updataReceivingBill(){
        logger.info( "updateReceivingBill------------------------------1");
        //bankcheckflag不为空,bankcheckentity ebankcheckflag属性全部填入数据
        //但是要防止本方法被调用两次导致错误 bankcheckentity.ebankcheckflag 为空即可
        String selectProperties = "id,bankcheckflag,bankcheckflag_tag,bankcheckentity.ebankcheckflag";
        QFilter updateDataFilter=QFilter.isNull("bankcheckentity.ebankcheckflag");
        updataBill(updateDataFilter,"cas_recbill",selectProperties);
    }

    private void updataPaymentBill() {
        logger.info( "updatePaymentBill------------------------------1");
        //bankcheckflag不为空,bankcheckentity ebankcheckflag属性全部填入数据
        //但是要防止本方法被调用两次导致错误 bankcheckentity.ebankcheckflag 为空即可
        QFilter updateDataFilter=QFilter.isNull("bankcheckentity.ebankcheckflag");
        String selectProperties = "id,bankcheckflag,bankcheckflag_tag,bankcheckentity.ebankcheckflag";
        updataBill(updateDataFilter,"cas_paybill",selectProperties);
    }

    /**
     * 按id分批加载单据，根据对账码字段生成对账码分录后保存
     * @param tQFilter 待更新数据过滤条件
     * @param entityName 单据标识
     * @param selectProperties 加载字段
     */
    private void updataBill(QFilter tQFilter,String entityName,String selectProperties){
        logger.info(String.format("updata {%s}------------------------------1",entityName));
        QFilter idFilter=null;
        // Id cursor: each batch loads only ids greater than the last one seen. Because results are
        // ordered by id, a record that gains no rows and still matches the filter is not loaded
        // twice in one run.
        Long beginId=0L;
        int i = 0;
        do {
            int size=0;
            idFilter=new QFilter("id",">",beginId);
            DynamicObject[] updateDo=BusinessDataServiceHelper.load(entityName,selectProperties,new QFilter[]{idFilter,tQFilter},"id",999);
            if(updateDo!=null&&updateDo.length>0){
                size=updateDo.length;
                for(DynamicObject entity:updateDo){
                    // Set for every record, so after the loop it holds the largest id in the
                    // batch.
                    beginId=entity.getLong("id");
                    DynamicObjectCollection bankCheckEntity= entity.getDynamicObjectCollection("bankcheckentity");
                    String bankCheckFlagTag="";
                    String bankCheckFlag=entity.getString("bankcheckflag");
                    if(!"cas_claimcenterbill".equalsIgnoreCase(entityName)) {
                        bankCheckFlagTag= entity.getString("bankcheckflag_tag");
                    }
                    // The tag takes priority over the flag. For example, tag "A,B" with flag "C"
                    // adds entries A and B only, and an empty tag with flag "C" adds C.
                    if(!EmptyUtil.isEmpty(bankCheckFlagTag)){
                        addNewEntry(bankCheckFlagTag,bankCheckEntity);
                    }else if(!EmptyUtil.isEmpty(bankCheckFlag)){
                        addNewEntry(bankCheckFlag,bankCheckEntity);
                    }
                }
            }
            // An empty batch is the only way out of the loop, because i is never changed and the
            // while condition stays true.
            if(size<=0){
                break;
            }
            //每次循环重新提交
            try (TXHandle tx = TX.requiresNew()) {
                logger.info(String.format("updata {%s}------------------------------3",entityName));
                // The whole batch is saved, including records that received no new rows.
                SaveServiceHelper.save(updateDo);
            }
            logger.info(String.format("updata {%s}------------------------------4",entityName));
        }while (i<=50000);
    }


    /**
     * 根据对账码内容增加新分录并赋值
     * @param bankCheckFlags 逗号分隔的对账码
     * @param bankCheckEntity 对账码分录集合
     */
    private void addNewEntry(String bankCheckFlags, DynamicObjectCollection bankCheckEntity) {
        // 拿到对账码
        String[] flagList = bankCheckFlags.split(",");
        // split drops trailing empty strings, so "A,,B," gives ["A", "", "B"]. The empty item is
        // skipped below, which adds two rows: A and B. Duplicates are not removed, so "A,A" adds
        // two A rows.
        if (flagList.length > 0) {
            for (String flag : flagList) {
                if (!EmptyUtil.isEmpty(flag)) {
                    DynamicObject entryEntity = bankCheckEntity.addNew();
                    entryEntity.set("ebankcheckflag", flag);
                }
            }
        }
    }



}
