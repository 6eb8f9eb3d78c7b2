/*
 * Fetches the list of bank login channels for one bank account from the bank-enterprise service
 * and turns the reply into lookup maps. validate checks that the account has an opening bank and,
 * for type "0" institutions, a bank category. getKeyword reads the same fields to build the search
 * keyword for the request builder. handleResultBody fills the shared EBGetLoginListResult with a
 * login map and per-login account type maps. The error and rollback hooks put a status and a
 * message on that same object.
 */
package kd.tmc.bei.business.ebservice.service.acct;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.GetLoginListRequestBuilder;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.BeBizErrorCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.listbanklogin.BankAccTypes;
import kd.tmc.fbp.webapi.ebentity.biz.listbanklogin.LoginDetail;

public class GetLoginListService implements IEBService<EBGetLoginListResult> {
    private DynamicObject bankAcct;
    private EBGetLoginListResult result;

    public GetLoginListService(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
        result = new EBGetLoginListResult();
    }

    @Override
    public boolean validate() {
        DynamicObject finOrg = bankAcct.getDynamicObject("bank");
        if (finOrg != null) {
            String finorgType = bankAcct.getString("finorgtype");
            // Only institutions of type "0" need a bank category; other types pass with just the
            // opening bank.
            if (finorgType.equals("0")) {
                DynamicObject bankCate = finOrg.getDynamicObject("bank_cate");
                if (bankCate == null) {
                    result.setErrMsg(new BeBizErrorCode().BANKCATE_ISNULL().getMessage());
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    return false;
                }
            }
        } else {
            result.setErrMsg(new BeBizErrorCode().BANK_ISNULL().getMessage());
            result.setStatusCode(EBResultStatusCode.ERROR);
            return false;
        }
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        JSONObject bodyObj = JSON.parseObject(resultBody);
        // The details node is serialized and parsed again to get typed LoginDetail objects; a
        // missing or empty node leads to the error branch at the end.
        String detailsStr = JSONObject.toJSONString(bodyObj.get("details"));
        List<LoginDetail> details = JSON.parseObject(detailsStr, new TypeReference<List<LoginDetail>>(){});
        // 组装返回的LoginId和LoginName
        if (details != null && !CollectionUtils.isEmpty(details)) {
            // loginMap goes from login id to display name. For example, a detail with id L1, an
            // empty alias and version name V gives L1 -> V, while a non-empty alias A gives L1 ->
            // A. A repeated login id keeps the last detail.
            Map<String, String> loginMap = new HashMap<>(details.size());
            Map<String, Map<String, String>> loginIdBankTypeMap = new HashMap<>(10);
            for (LoginDetail detail : details) {
                String loginAlias = detail.getLoginAlias();
                if (EmptyUtil.isEmpty(loginAlias)) {
                    loginMap.put(detail.getLoginID(), detail.getBankVersionName());
                } else {
                    loginMap.put(detail.getLoginID(), loginAlias);
                }
                // 组装返回的accType和typeName
                Map<String, String> bankTypeMap = new HashMap<>(10);
                List<BankAccTypes> bankAccTypes = detail.getBankAccTypes();
                if (bankAccTypes != null && bankAccTypes.size() > 0) {
                    for (BankAccTypes item : bankAccTypes) {
                        bankTypeMap.put(item.getType(), item.getTypeName());
                    }
                }
                loginIdBankTypeMap.put(detail.getLoginID(), bankTypeMap);
            }
            result.setStatusCode(EBResultStatusCode.SUCCESS);
            result.setLoginMap(loginMap);
            result.setBankAccTypeMap(loginIdBankTypeMap);
            // Returning here keeps the success result from being overwritten by the error below.
            return;
        }

        // 失败
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(new EBBizErrorCode().ERROR_BEBANKINTER().getMessage());
    }

    // 取keyword：银行类金融机构取银行类别名称，其他取金融机构名称
    private String getKeyword() {
        // Yields null when the account has no opening bank, or when a type "0" bank lacks a
        // category; once validate has passed, the type "0" path always finds a category.
        String keyword = null;
        DynamicObject finorg = bankAcct.getDynamicObject("bank");
        if (finorg != null) {
            String finorgType = bankAcct.getString("finorgtype");
            if (finorgType.equals("0")) {
                DynamicObject bankCate = finorg.getDynamicObject("bank_cate");
                if (bankCate != null) {
                    keyword = bankCate.getString("name");
                }
            } else {
                keyword = finorg.getString("name");
            }
        }
        return keyword;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new GetLoginListRequestBuilder(getKeyword());
    }

    public String getEntityName() {
        return "bd_accountbanks";
    }


    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankAcctLog(bankAcct);
    }

    @Override
    public EBGetLoginListResult getEBResult() {
        return this.result;
    }

    /**
     * Like getBankLogInfo, this works from the single bank account given to the constructor.
     */
    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bankAcct);
    }
}
