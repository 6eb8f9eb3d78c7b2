/*
 * Supplies the user-facing texts of the bank-enterprise features: balance download failures, locks
 * while electronic receipts or statements are being synced, missing receipt or statement files,
 * unmatched print templates and PDF merging. Each method does a fresh lookup by its own key under
 * SYSTEM_TYPE and keeps no state, so one instance can be shared. Texts with placeholders come back
 * unfilled, and the caller must format them.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企互联业务提示信息
 */
public class BeiBizResource {

    /**
     * Resource group for every key in this class; ServiceConfigResource uses the same group, so
     * keys stay distinct only through their class-name prefix.
     */
    private static final String SYSTEM_TYPE = "tmc-bei-common";

    /** 参数：银行账号、币别、错误信息 */
    public String getTipsDownloadFail() {
        // Placeholders are positional, so a translation may reorder them while String.format still
        // takes account, currency and error in that order.
        return ResManager.loadKDString("银行账号%1$s，币别%2$s，余额下载失败：%3$s", "BeiBizResource_0", SYSTEM_TYPE);
    }

    /** 参数：银行账号 */
    public String getReceipt_Lock() {
        return ResManager.loadKDString("银行账号%s正在同步电子回单，请稍后再试。", "BeiBizResource_1", SYSTEM_TYPE);
    }

    public String getNoUnmatChreceipt() {
        return ResManager.loadKDString("暂无未匹配电子回单。", "BeiBizResource_2", SYSTEM_TYPE);
    }

    /**
     * Unlike the receipt lock text, this one has no placeholder, so the account cannot be shown in
     * it.
     */
    public String getElecStatement_Lock() {
        return ResManager.loadKDString("该银行账号正在下载电子对账单，请稍后再试。", "BeiBizResource_3", SYSTEM_TYPE);
    }

    public String getGetEreceipturlError() {
        return ResManager.loadKDString("获取电子回单文件失败。", "BeiBizResource_4", SYSTEM_TYPE);
    }

    public String getTemplateError() {
        return ResManager.loadKDString("电子回单未匹配到打印模板，请先设置电子回单打印模板。", "BeiBizResource_5", SYSTEM_TYPE);
    }

    public String getGetTemplateError() {
        return ResManager.loadKDString("获取电子回单打印模板失败。", "BeiBizResource_6", SYSTEM_TYPE);
    }

    public String getStatementTemplateError() {
        return ResManager.loadKDString("电子对账单未匹配到打印模板，请先设置电子对账单打印模板。", "BeiBizResource_7", SYSTEM_TYPE);
    }

    public String getStatementSetUpTemplateError() {
        return ResManager.loadKDString("获取电子对账单打印模板失败，请检查打印模板设置。", "BeiBizResource_8", SYSTEM_TYPE);
    }

    public String dealPdfError() {
        return ResManager.loadKDString("合并PDF文件失败。", "BeiBizResource_9", SYSTEM_TYPE);
    }

    public String getGetStatementUrlError() {
        return ResManager.loadKDString("获取电子对账单文件失败。", "BeiBizResource_10", SYSTEM_TYPE);
    }

    public String getNoReceiptnoError() {
        return ResManager.loadKDString("交易明细没有电子回单号。", "BeiBizResource_11", SYSTEM_TYPE);
    }

    public String getNoreceiptError() {
        return ResManager.loadKDString("未找到该回单号的电子回单。", "BeiBizResource_12", SYSTEM_TYPE);
    }

    public String getNodetailReceiptError() {
        return ResManager.loadKDString("交易明细不存在。", "BeiBizResource_13", SYSTEM_TYPE);
    }
}
