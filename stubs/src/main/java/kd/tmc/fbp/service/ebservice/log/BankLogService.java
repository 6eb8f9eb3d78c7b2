package kd.tmc.fbp.service.ebservice.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * Treasury base library stand-in: the bank log entry of one gateway call. save() keeps the entry
 * (its bills and request) in memory and logs it; update() logs the answer or error that came back.
 */
public class BankLogService {
    private static final Log logger = LogFactory.getLog(BankLogService.class);
    /** The saved entries of this process, oldest first. */
    private static final List<BankLogService> ENTRIES =
            Collections.synchronizedList(new ArrayList<>());

    private final BankLogInfo info;
    private String request;
    private String response;
    private Exception bizException;

    public BankLogService(BankLogInfo info) {
        this.info = info;
    }

    public void setRequest(EBRequest<?> request) {
        this.request = JSON.toJSONString(request);
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setBizException(Exception bizException) {
        this.bizException = bizException;
    }

    public void save() {
        ENTRIES.add(this);
        logger.info("bank log " + info.getEntityName() + " " + info.getBillNo() + ": " + request);
    }

    public void update() {
        logger.info("bank log " + info.getEntityName() + " " + info.getBillNo() + " answer: " + response
                + (bizException == null ? "" : ", error: " + bizException));
    }
}
