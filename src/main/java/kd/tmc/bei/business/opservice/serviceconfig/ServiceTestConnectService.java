/*
 * Tests the bank service connection for the service configuration form and copies the outcome into
 * the operation result. When the first entity's "mcup" field is not "1", connection data is
 * refreshed through HufuMcUpdateService before the test. Errors become a connect-error message
 * instead of an exception.
 */
package kd.tmc.bei.business.opservice.serviceconfig;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.service.factory.BankServiceFacadeFactory;
import kd.tmc.bei.common.init.HufuMcUpdateService;
import kd.tmc.bei.common.resource.ServiceConfigResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ServiceTestConnectService extends AbstractTmcBizOppService {


    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        try {
            //更新使能非云管控连接信息资料
            if (!"1".equals(dataEntities[0].getString("mcup"))) {
                HufuMcUpdateService.update();
            }
            Map<String, Object> resultMap = BankServiceFacadeFactory.getBankService().testConnect();
            // The "iserror" value is unboxed, so a missing entry throws a NullPointerException
            // that the catch block reports as a connect error.
            if ((Boolean) resultMap.get("iserror")) {
                operationResult.setSuccess(false);
            } else {
                operationResult.setSuccess(true);
            }
            //操作结果展示
            operationResult.setMessage((String)resultMap.get("message"));
            // Successful primary keys are passed on when the result map contains them, otherwise
            // null.
            operationResult.setSuccessPkIds(resultMap.get("successPkIds") == null ? null : (List<Object>) resultMap.get("successPkIds"));
        } catch (Exception e) {
            String message = String.format(new ServiceConfigResource().getConnectError(), e.getMessage());
            this.operationResult.setMessage(message);
            this.operationResult.setSuccess(Boolean.valueOf(false));
        }
        // Set after the try/catch, so the message is suppressed on success and on failure alike.
        this.operationResult.setShowMessage(false);
    }

}
