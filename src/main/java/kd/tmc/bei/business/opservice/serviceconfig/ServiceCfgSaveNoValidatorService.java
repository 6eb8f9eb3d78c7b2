/*
 * Clears the cached access token and then saves the service configuration records. Any exception,
 * including one from the save, is turned into a failed operation result with a formatted message
 * instead of being thrown.
 */
package kd.tmc.bei.business.opservice.serviceconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.common.resource.ServiceConfigResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.security.utils.HufuManager;
import kd.tmc.fbp.service.ebservice.token.AccessTokenManager;

public class ServiceCfgSaveNoValidatorService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ServiceCfgSaveNoValidatorService.class);


    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        try{
            String hufuValue = HufuManager.getValue();
            // Logs only whether the Hufu value is non-null, never the value itself.
            logger.info("ServiceCfgSaveNoValidator HufuValue present=========" + (hufuValue != null));
            // The token is removed before the save, so it stays cleared even if the save then
            // fails.
            AccessTokenManager.removeAccessToken();
            TmcDataServiceHelper.save(dynamicObjects);
        }catch (Exception e){
            // The save-error resource text is a format string whose placeholder receives the
            // exception message.
            String message = String.format(new ServiceConfigResource().getSaveError(), e.getMessage());
            this.operationResult.setMessage(message);
            this.operationResult.setSuccess(Boolean.valueOf(false));
        }
    }
}
