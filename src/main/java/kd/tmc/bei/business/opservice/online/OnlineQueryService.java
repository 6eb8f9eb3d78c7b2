/*
 * Combines the real-time balance query and the transaction detail query into one operation that
 * fails with all their errors together. Each delegate service is created once per instance of this
 * class. Their getProcessOperateInfo methods are called in turn on the same entities, balance
 * first.
 */
package kd.tmc.bei.business.opservice.online;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 线上余额查询与交易明细查询
 */
public class OnlineQueryService extends AbstractTmcBizOppService {

    private BatchBalanceOnlineQueryService balanceService = new BatchBalanceOnlineQueryService();
    // 增加交易明细查询
    private TransDetailOnlineQueryService detailService = new TransDetailOnlineQueryService();

    /**
     * The detail service's field list includes accountbank and currency, which the balance query
     * also reads from the first entity.
     */
    @Override
    public List<String> getSelector(){
        // 使用交易明细查询所需的字段
        return detailService.getSelector();
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // The detail query still runs when the balance query has reported errors. Its errors are
        // appended after the balance ones, so the joined message lists balance failures first.
        List<OperateErrorInfo> balanceInfoList = balanceService.getProcessOperateInfo(dataEntities);
        List<OperateErrorInfo> detailInfoList = detailService.getProcessOperateInfo(dataEntities);
        if(!EmptyUtil.isEmpty(detailInfoList)){
            balanceInfoList.addAll(detailInfoList);
        }
        if (!CollectionUtils.isEmpty(balanceInfoList)) {
            // 错误信息以分号拼接后抛出
            List<String> errMsgList = balanceInfoList.stream().map(OperateInfo::getMessage).collect(Collectors.toList());
            throw new KDBizException(String.join(";", errMsgList));
        }
    }
}
