package kd.tmc.bei.business.ocr.invoke;

import kd.tmc.bei.business.ocr.impl.ScanService2Impl;

public class ScanSystemFactory {
    private static volatile ScanService2Impl instance;

    public static ScanService2Impl getScanService() {
        // Double-checked locking, as in the other singletons, so two threads arriving at the same
        // moment share one instance.
        if (instance == null) {
            synchronized (ScanSystemFactory.class) {
                if (instance == null) {
                    instance = new ScanService2Impl();
                }
            }
        }
        return instance;
    }
}
