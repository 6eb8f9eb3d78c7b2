package kd.tmc.fbp.common.util;

import com.alibaba.fastjson.JSON;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.tmc.fbp.common.bean.Reconciliation;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;

/** Treasury base library stand-in: reads an electronic statement's OFD file (layout in OfdConvertUtil). */
public class OFDReconciliationUtils {

    public Reconciliation parseOFDStructuredData(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return JSON.parseObject(OfdConvertUtil.readContent(in), Reconciliation.class);
        }
    }
}
