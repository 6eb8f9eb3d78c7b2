/*
 * Recomputes the matching rule name of each selected transaction detail and saves the results in
 * one batch. For each detail it makes a remote call to getNameByDetailApi of RecPayRuleHelper in
 * the fi/cas service and writes the returned name to rulename. It then saves all updated details
 * together. getSelector lists the fields company, org, id and rulename.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 银行交易明细重新匹配规则名称
 */
public class TransDetailMatchRuleService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TransDetailMatchRuleService.class);

    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>(4);
        selectors.add("company");
        selectors.add("org");
        selectors.add("id");
        selectors.add("rulename");
        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Set<DynamicObject> updatedDetails = new HashSet<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject detail = dataEntities[i];
            // The empty default is never written. The call either returns a value that replaces
            // it, or its exception is logged and rethrown.
            String ruleName = "";
            try {
                // One remote call per detail, with the whole detail as the only argument. The
                // result is cast to String, so a non-String return fails with ClassCastException.
                ruleName = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "RecPayRuleHelper", "getNameByDetailApi", new Object[]{detail});
            } catch (Exception e) {
                logger.info("异常信息：{}",e);
                // Rethrowing stops the loop before the save, so the names already computed for
                // earlier details are not saved either.
                throw e;
            }

            detail.set("rulename", ruleName);
            updatedDetails.add(detail);
        }

        //保存
        if (updatedDetails.size() > 0) {
            try {
                TmcDataServiceHelper.save(updatedDetails.toArray(new DynamicObject[updatedDetails.size()]));
            }catch (Exception e){
                // Save failures are wrapped in an unchecked RuntimeException rather than reported
                // per detail.
                throw new RuntimeException(e);
            }
        }
    }
}
