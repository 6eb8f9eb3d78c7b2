/*
 * Clears the cached access token when the service configuration is saved, logging only whether a
 * Hufu value is present. No data is written in this step, and any exception becomes a failed
 * operation result with a formatted message.
 */
package kd.tmc.bei.business.opservice.serviceconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.common.resource.ServiceConfigResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.security.utils.HufuManager;
import kd.tmc.fbp.service.ebservice.token.AccessTokenManager;

/**
* @Description：银企服务参数配置表单--保存操作
*/
public class ServiceConfigSaveService  extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ServiceConfigSaveService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
                 try {
                     // Read before the token is removed, so an exception here skips the removal
                     // and goes straight to the catch block.
                     String hufuValue = HufuManager.getValue();
                     logger.info("HufuValue present=========" + (hufuValue != null));
                     AccessTokenManager.removeAccessToken();
                 } catch (Exception e) {
                     // The exception message fills the placeholder of the save-error resource
                     // text.
                     String message = String.format(new ServiceConfigResource().getSaveError(), e.getMessage());
                     this.operationResult.setMessage(message);
                     this.operationResult.setSuccess(Boolean.valueOf(false));
                 }
    }
}
