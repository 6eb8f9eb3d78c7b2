package kd.tmc.fbp.common.util;

import com.alibaba.fastjson.JSON;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.tmc.fbp.common.bean.Receipt;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;

/** Treasury base library stand-in: reads an electronic receipt's OFD file (layout in OfdConvertUtil). */
public class OFDReceiptUtils {

    public Receipt parseOFDStructuredData(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return JSON.parseObject(OfdConvertUtil.readContent(in), Receipt.class);
        }
    }
}
