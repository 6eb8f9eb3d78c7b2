/*
 * Scheduled receipt download: works out a date range from the schedule variable and runs a receipt
 * sync task over the selected records.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.opservice.detail.DetailDownScheduleService;
import kd.tmc.bei.business.opservice.detail.SyncReceiptTask;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 电子回单--下载电子回单（根据定时调度周期选择单据操作；所选字段同交易明细下载）
 */
public class ReceiptDownScheduleService extends DetailDownScheduleService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //获取调度参数【前几天】，有值时为前几天至昨天，否则为当天
        String cycle = operationVariable.get("schedule_cycle");
        Date startdate = DateUtils.getCurrentDate();
        Date enddate = DateUtils.getCurrentDate();
        // With cycle "3" the range runs from three days back to one day back, and a non-numeric
        // cycle makes parseInt throw. The task's run method is then called directly, so
        // downloading happens in the calling thread and finishes before process returns.
        if (StringUtils.isNotEmpty(cycle)) {
            enddate = DateUtils.getLastDay(enddate, 1);
            startdate = DateUtils.getLastDay(startdate, Integer.parseInt(cycle));
        }
        //逐个账户、币别下载，各账户的错误记入操作结果
        new SyncReceiptTask(startdate, enddate, operationResult, Arrays.asList(dataEntities)).run();
    }
}
