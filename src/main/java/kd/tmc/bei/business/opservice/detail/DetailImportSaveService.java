/*
 * Prepares imported offline transaction details for saving: it fills in missing bank receipt
 * codes, gives sort numbers to account-and-currency groups in which no detail has one, and stamps
 * modify times. A group key joins the account number and the currency number with "---". process
 * first works out a flag for each group and then applies it row by row, rebuilding the same key.
 * Before commit, balances are generated from the details.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 银行交易明细-导入明细【离线】-保存
 * <p>
 * 1.银行回执编号为空时自动生成
 * 2.同账户同币种的明细均无排序号时自动生成排序号
 * 3.提交前自动生成余额
 */
public class DetailImportSaveService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(DetailImportSaveService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("receredtype");//回执应答标志
        selector.add("claimnoticebillno");//原申请单号
        selector.add("isdowntobankstate");//明细下载成功转换未达
        selector.add("bankcheckflag");//银行回执编号
        selector.add("company");//公司
        selector.add("currency");//币种
        selector.add("creditamount");//收入金额
        selector.add("receredtype");//回执状态
        selector.add("datasource");//交易数据数据来源
        selector.add("billno");//交易单号
        selector.add("accountbank");//银行账户
        selector.add("bizdate");//交易日期
        selector.add("transbalance");//余额
        selector.add("sortno");
        selector.add("biztime");
        selector.add("modifytime");
        selector.add("lastmodifytime");
        selector.add("uniqueSeq");
        return selector;
    }

    @Override
    public void process(DynamicObject[] details) throws KDException {
        //初始化排序号判断条件，key为账户+币种，保证一批次下同账户相同币种
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(details)
                .collect(Collectors.groupingBy(v -> (v.getDynamicObject("accountbank") == null ? "accountbank" : v.getDynamicObject("accountbank").getString("bankaccountnumber")) + "---" + (v.getDynamicObject("currency") == null ? "currency" : v.getDynamicObject("currency").getString("number"))));
        Map<String, Boolean> needResortMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> dataList = entry.getValue();
            // A sort number of 0 counts as absent. A group is renumbered only when all its rows
            // have 0, so a group that is partly numbered is left untouched.
            List<Integer> sortNoList = dataList.stream().map(b -> b.getInt("sortno")).filter(c -> c != 0).collect(Collectors.toList());
            boolean needReSort = sortNoList.size() < 1;
            needResortMap.put(entry.getKey(), needReSort);
        }
        // A single counter runs across the whole batch rather than one per group.
        long count = 0L;
        for (DynamicObject detail : details) {
            String checkFlag = detail.getString("bankcheckflag");
            if (StringUtils.isEmpty(checkFlag)) {
                detail.set("bankcheckflag", GenBankcheckCode.genCode());//银行回执编号
            }

            DynamicObject accountBank = detail.getDynamicObject("accountbank");
            // Must rebuild the grouping key exactly as above; a key that is not in the map makes
            // get return null, and unboxing it throws.
            String acctBankPropVal = accountBank == null ? "accountbank" : accountBank.getString("bankaccountnumber");
            DynamicObject currency = detail.getDynamicObject("currency");
            String currencyPropVal = currency == null ? "currency" : currency.getString("number");
            String key = acctBankPropVal + "---" + currencyPropVal;
            if (needResortMap.get(key)) {
                // The sort number is the current time in milliseconds times 100000, plus the
                // counter modulo 100000. At time t, the third renumbered row gets t×100000+2. The
                // counter wraps after 100000 rows.
                detail.set("sortno", DateUtils.getCurrentTime().getTime() * 100000 + (count++ % 100000));
            }
            detail.set("modifytime", DateUtils.getCurrentTime());
            detail.set("lastmodifytime", DateUtils.getCurrentTime());
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] details) throws KDException {
        // The parent hook runs first; balances are then generated for every detail in the batch,
        // after process has filled receipt codes and sort numbers.
        super.beforeCommit(details);
        logger.info("离线明细引入保存：自动生成余额开始");
        SyncAutoBalanceHelper.checkAndAutoBalance(details, false, null);
        logger.info("离线明细引入保存：自动生成余额结束");
    }

}
