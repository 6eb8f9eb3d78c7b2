package kd.tmc.bei.business.ocr.invoke;

import kd.tmc.bei.business.ocr.impl.ScanService2Impl;

public class ScanSystemFactory {
    private static volatile ScanService2Impl instance;

    public static ScanService2Impl getScanService() {
        // There is no lock here, unlike the other singletons, so two threads arriving at the same
        // moment may each create their own instance.
        if (instance == null) {
            instance = new ScanService2Impl();
        }
        return instance;
    }
}
