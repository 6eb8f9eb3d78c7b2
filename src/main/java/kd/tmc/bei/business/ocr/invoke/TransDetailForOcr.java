/*
 * Sends a bank transaction detail image to the platform OCR service and parses the answer into an
 * OcrTransDetailBean. Callers take the one shared instance from getInstance. doPost encodes the
 * whole stream as Base64 and passes it with its own business object and template number. It then
 * tags the returned requestId with the caller's file number.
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
import kd.tmc.bei.common.bean.OcrTransDetailBean;

public class TransDetailForOcr {

    private static final Log logger = LogFactory.getLog(TransDetailForOcr.class);

    /**
     * volatile so that a thread which reads the field outside the lock sees a fully built
     * instance.
     */
    private static volatile TransDetailForOcr instance = null;

    private TransDetailForOcr(){}
    public static TransDetailForOcr getInstance(){

        if (instance == null) {

            synchronized (TransDetailForOcr.class) {

                if (instance == null) {

                    instance = new TransDetailForOcr();
                }
            }
        }
        return instance;
    }

    /**
     * 交易明细OCR识别调用
     */
    public OcrTransDetailBean doPost(InputStream ins, String fileNumber) throws Exception {

        String businessObject = "bei_betransdetail_imp";
        String templateNumber = "OPM-StatesmentRec";
        String imageData = getBase64String(ins);

        //使用动态服务调用，标准服务
        Object[] params = new Object[]{businessObject,templateNumber,imageData};
        // Same OCR entry point as the receipt call; only the business object and template number
        // differ.
        String result = (String) DispatchServiceHelper.invokeBizService(
                        "ai","cvp","OcrService","distinguishOcrImage",params);
        OcrTransDetailBean ocrTransDetailBean = JSON.parseObject(result, OcrTransDetailBean.class);
        //OCR 流水识别时在requestId后加入文件序号
        ocrTransDetailBean.setRequestId(ocrTransDetailBean.getRequestId() + "_" + fileNumber);

        return ocrTransDetailBean;
    }

    /**
     * inputStream 转 Base64 String
     */
    private String getBase64String(InputStream ins) throws IOException {
        // Reads in 1024-byte chunks until read returns -1 and leaves the stream open for the
        // caller. Unlike the receipt version, an IOException is rethrown without being logged.
        byte[] buff = new byte[1024];
        int len = 0;

        try(ByteArrayOutputStream swapStream = new ByteArrayOutputStream()) {
            while( (len=ins.read(buff)) != -1){
                swapStream.write(buff, 0, len);
            }
            return Base64.getEncoder().encodeToString(swapStream.toByteArray());
        } catch (IOException e) {
            throw e;
        }
    }
}
