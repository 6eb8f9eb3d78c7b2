package kd.bos.host.service.cas;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;

/** Cash management stand-in: the receipt-payment rule service (fi/cas RecPayRuleHelper); names a detail by the cas_recpayrule rule that fits it. */
public class RecPayRuleHelper {

    /** The name of the rule that fits the detail, empty when none fits. */
    public String getNameByDetailApi(DynamicObject detail) {
        List<MatchResultBean> results = RecPayRuleMatchUtil.match(new Object[]{detail.getPkValue()});
        return results.isEmpty() ? "" : results.get(0).getNewRuleName();
    }
}
