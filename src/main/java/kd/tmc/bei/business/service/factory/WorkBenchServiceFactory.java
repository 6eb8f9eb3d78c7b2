/*
 * Provides the workbench service. getWorkBenchService is static and returns the
 * WorkBenchServiceImpl singleton as its concrete type. getInstance returns a factory singleton
 * held in the nested Singleton class, which is created when that class first loads.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.business.service.factory.impl.WorkBenchServiceImpl;

public class WorkBenchServiceFactory {

    public WorkBenchServiceFactory() {
    }

    public static WorkBenchServiceFactory getInstance() {
        return WorkBenchServiceFactory.Singleton.instance;
    }

    public static WorkBenchServiceImpl getWorkBenchService() {
        return WorkBenchServiceImpl.getInstance();
    }

    static final class Singleton {
        private static WorkBenchServiceFactory instance = new WorkBenchServiceFactory();
    }
}
