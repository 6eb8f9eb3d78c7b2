/*
 * Gives callers the automatic matching service. getInstance returns a lazily created factory
 * singleton, but getAutoMatchService is static and returns the AutoMatchServiceImpl singleton
 * without needing that factory instance.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.business.service.factory.impl.AutoMatchServiceImpl;

/**
 * 自动匹配服务工厂
 */
public class AutoMatchServiceFactory {

    /*** 通过静态内部类实现单例 */
    private static final class Singleton {
        private static final AutoMatchServiceFactory INSTANCE = new AutoMatchServiceFactory();
    }

    public static AutoMatchServiceFactory getInstance(){
        return Singleton.INSTANCE;
    }

	public static IAutoMatchService getAutoMatchService() {
		return AutoMatchServiceImpl.getInstance();
	}
}
