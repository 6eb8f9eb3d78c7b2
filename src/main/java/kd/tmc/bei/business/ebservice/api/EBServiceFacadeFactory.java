/*
 * Gives every caller one shared EBServiceFacadeImpl, created when the class loads.
 */
package kd.tmc.bei.business.ebservice.api;

/**
 * 银企接口门面工厂
 */
public class EBServiceFacadeFactory {

    private static final IEBServiceFacade BANK_SERVICE = new EBServiceFacadeImpl();

    /**
     * 门面无状态，所有调用方共用一个实例
     */
    public static IEBServiceFacade getBankService() {
        return BANK_SERVICE;
    }
}
