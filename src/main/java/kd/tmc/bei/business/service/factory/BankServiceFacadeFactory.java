/*
 * Creates a new BankServiceFacadeImpl on every call. Any failure during construction becomes a
 * KDBizException that keeps only the original message.
 */
package kd.tmc.bei.business.service.factory;

import kd.bos.exception.KDBizException;
import kd.tmc.bei.business.service.factory.impl.BankServiceFacadeImpl;

/**
 * 银企互联服务工厂
 */
public class BankServiceFacadeFactory {
    public static IBankServiceFacade getBankService() {
        try {

            return new BankServiceFacadeImpl();
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

}
