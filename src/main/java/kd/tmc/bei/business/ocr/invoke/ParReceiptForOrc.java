/*
 * Sends an electronic bank receipt image to the platform OCR service and parses the answer into an
 * OcrReceiptBean. Callers take the one shared instance from getInstance. doPost reads the whole
 * stream into Base64 and passes it, with a fixed business object and template number, to a dynamic
 * service call. It then turns the returned JSON string into the bean.
 */
package kd.tmc.bei.business.ocr.invoke;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.constants.OcrReceiptBean;

public class ParReceiptForOrc {

    private static final Log logger = LogFactory.getLog(ParReceiptForOrc.class);

    /**
     * volatile so that a thread which reads the field outside the lock sees a fully built
     * instance.
     */
    private static volatile ParReceiptForOrc instance = null;

    private ParReceiptForOrc(){}
    public static ParReceiptForOrc getInstance(){

        if (instance == null) {

            synchronized (ParReceiptForOrc.class) {

                if (instance == null) {

                    instance = new ParReceiptForOrc();
                }
            }
        }
        return instance;
    }

    /**
     * 电子回单OCR识别调用
     * @param filename 文件名称
     */
    public OcrReceiptBean doPost(InputStream ins, String filename) throws Exception {

        String businessObject = "bei_elecreceipt";
        String templateNumber = "OPM-BankReceipt";
        String imageData = getBase64String(ins);

        //使用动态服务调用，标准服务
        Object[] params = new Object[]{businessObject,templateNumber,imageData};
        // The call goes to distinguishOcrImage of OcrService under the ai and cvp ids. Its result
        // is cast to String, so any other return type fails here with a ClassCastException.
        String result = (String) DispatchServiceHelper.invokeBizService(
                        "ai","cvp","OcrService","distinguishOcrImage",params);

        logger.info("ocrResult: " + result);
        return JSON.parseObject(result, OcrReceiptBean.class);
    }

    /**
     * inputStream 转 Base64 String
     */
    private String getBase64String(InputStream ins) throws IOException {
        // Reads in 1024-byte chunks until read returns -1. The stream is not closed here, so the
        // caller still owns it, and an empty stream yields an empty Base64 string.
        byte[] buff = new byte[1024];
        int len = 0;

        try(ByteArrayOutputStream swapStream = new ByteArrayOutputStream()) {
            while( (len=ins.read(buff)) != -1){
                swapStream.write(buff, 0, len);
            }
            return Base64.getEncoder().encodeToString(swapStream.toByteArray());
        } catch (IOException e) {
            // The stack trace is logged and the same exception is rethrown, so doPost's caller
            // still receives the IOException.
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

}
