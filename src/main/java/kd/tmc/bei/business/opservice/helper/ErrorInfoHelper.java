/*
 * Both converters walk the results in order and hand each message and account id to addErrorInfo,
 * which keeps only failed results. The returned list can therefore be shorter than the input, and
 * it is empty for empty input.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 将银企接口结果中的失败信息转换为操作错误信息，错误信息的主键为失败结果对应的银行账户id
 */
public class ErrorInfoHelper {

    /**
     * 交易明细下载结果
     */
    public static List<OperateErrorInfo> convertErrorInfos(List<TransDetailResult> results) {
        // The capacity is the result count, which is the most errors the loop can add.
        List<OperateErrorInfo> errorInfos = new ArrayList<>(results.size());
        for (TransDetailResult result : results) {
            addErrorInfo(errorInfos, result.getErrMsg(), result.getBillId());
        }
        return errorInfos;
    }

    /**
     * 余额查询结果
     */
    public static List<OperateErrorInfo> convertBalanceErrorInfos(List<BalanceResult> results) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>(results.size());
        for (BalanceResult result : results) {
            addErrorInfo(errorInfos, result.getErrMsg(), result.getBillId());
        }
        return errorInfos;
    }

    private static void addErrorInfo(List<OperateErrorInfo> errorInfos, String errMsg, Long billId) {
        // 无失败信息的结果为成功结果，不转换
        if (EmptyUtil.isNotBlank(errMsg)) {
            // The account id is passed through unchanged and is null when the result never had one
            // set.
            errorInfos.add(new OperateErrorInfo(errMsg, ErrorLevel.Error, billId));
        }
    }
}
