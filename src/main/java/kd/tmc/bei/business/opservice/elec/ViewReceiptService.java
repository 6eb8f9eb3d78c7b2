/*
 * Resolves electronic bank receipts (bei_elecreceipt records) for business bills and turns them
 * into one viewable PDF URL or into per-bill download URLs. Callers pass reconciliation flags,
 * receipt numbers, receipt primary keys or source bill ids; vouchers are first mapped to their
 * source bills, and bills that are not fund bills are traced to downstream fund bills through BOTP
 * or through a configured receipt query scheme. For each receipt, getPdfUrl matches print
 * templates and then takes the generated print file, reprints to an attachment, or loads the
 * uploaded file, and collects byte arrays that finlyOpenForm merges and registers as one PDF.
 * Per-receipt failures go into a shared error list instead of stopping the loop. Callers then wrap
 * the outcome as a JSON ResultRpc (open type 0 for a URL, 2 for an error), log it, or show it in a
 * print preview tab.
 */
package kd.tmc.bei.business.opservice.elec;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.bei.common.constants.ResultRpc;
import kd.tmc.bei.common.enums.ReceiptQueryTypeEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 电子回单查联Service
 */
public class ViewReceiptService {

    private static final Log logger = LogFactory.getLog(ViewReceiptService.class);
    /**
     * Field keys reused by several queries below; the USERNAME value is also copied into the
     * ereceipt.authuser system property before a file receipt is read.
     */
    private static final String USERNAME = "username";
    private static final String BANKCHECKFLAG = "bankcheckflag";
    private static final String RECEIPTNO = "receiptno";

    /**
     * Looks up receipts whose match-detail entry carries any of the given reconciliation flags and
     * turns them into one merged PDF through getPdfUrl. The outcome is always a single-element
     * list holding the JSON of a ResultRpc: a URL with open type 0, or a message with open type 2
     * built by genErrResult.
     */
    public List<String> getElec(String viewPageId, Object[] bankcheckflags) {

        logger.info("联查电子回单开始");
        // Only the logging depends on the array being non-empty; the query below still runs with a
        // null or empty flag array.
        if (bankcheckflags != null && bankcheckflags.length > 0) {
            logger.info("viewPageId:" + viewPageId + ", 对账标识码:" + Arrays.asList(bankcheckflags));
        }
        // 查询到所有的电子回单数据 以及文件字段和路径字段
        // 根据对账标识码查询电子回单
        logger.info("根据对账标识码查询电子回单");
        // The filter is on the entry's flag field, so a receipt qualifies if any of its matched
        // details carries a requested flag; bank.bank_cate is aliased to bankcate because
        // getPdfUrl reads it under that name.
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password,matchdetailentry," +
                        "matchdetailentry.id,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag,bank.bank_cate bankcate",
                new QFilter[]{new QFilter("matchdetailentry.e_bankcheckflag", "in", bankcheckflags)});

        ResultRpc result;
        if (Objects.nonNull(receipts) && !receipts.isEmpty()) {

            List<String> errMsgList = new ArrayList<>();
            // getPdfUrl returns null when no receipt produced any bytes, and fills errMsgList with
            // one message per failed receipt or template.
            String pdfUrl = getPdfUrl(viewPageId, receipts, errMsgList);
            // A URL wins even when some receipts reported errors; in that case those messages are
            // not returned to the caller.
            if (pdfUrl != null) {
                result = new ResultRpc();
                result.setUrl(pdfUrl);
                result.setOpenType(0);
            } else {
                if (!errMsgList.isEmpty()) {
                    logger.info("生成PDF有错误信息:" + errMsgList);
                    // Several failures are returned as one comma-joined message, e.g. two template
                    // errors become "msgA,msgB".
                    result = genErrResult(String.join(",", errMsgList));
                } else {
                    // 返回错误，告知前端
                    result = genErrResult(new BeiBizResource().getGetEreceipturlError());
                }
            }

        } else {
            logger.info("未查询到电子回单");
            // An empty query result uses the same generic message as a receipt that produced
            // nothing.
            result = genErrResult(new BeiBizResource().getGetEreceipturlError());
        }

        List<String> resultList = new ArrayList<>();
        // The result is serialized with fastjson so the front end receives it as a JSON string
        // inside the list.
        resultList.add(JSON.toJSONString(result));

        return resultList;

    }

    /**
     * Same flow as getElec, but the receipts are selected by their own receiptno field; the query
     * leaves out the match-detail entry fields because the filter does not need them.
     */
    public List<String> getElecByReceiptno(String viewPageId, Object[] receiptnos) {
        logger.info("联查电子回单开始");
        if (receiptnos != null && receiptnos.length > 0) {
            logger.info("viewPageId:" + viewPageId + ", 电子回单号:" + Arrays.asList(receiptnos));
        }
        // 查询到所有的电子回单数据 以及文件字段和路径字段
        // 根据回单号查询电子回单
        logger.info("根据电子回单号查询电子回单");
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,receiptno,fileserverurl,tcpurl,uploadfilename,username,password,bank.bank_cate bankcate",
                new QFilter[]{new QFilter(RECEIPTNO, "in", receiptnos)});

        ResultRpc result;
        if (Objects.nonNull(receipts) && !receipts.isEmpty()) {

            List<String> errMsgList = new ArrayList<>();
            String pdfUrl = getPdfUrl(viewPageId, receipts, errMsgList);
            if (pdfUrl != null) {
                result = new ResultRpc();
                result.setUrl(pdfUrl);
                result.setOpenType(0);
            } else {
                if (!errMsgList.isEmpty()) {
                    logger.info("生成PDF有错误信息:" + errMsgList);
                    result = genErrResult(String.join(",", errMsgList));
                } else {
                    // 返回错误，告知前端
                    result = genErrResult(new BeiBizResource().getGetEreceipturlError());
                }
            }

        } else {
            logger.info("未查询到电子回单");
            result = genErrResult(new BeiBizResource().getGetEreceipturlError());
        }

        List<String> resultList = new ArrayList<>();
        resultList.add(JSON.toJSONString(result));

        return resultList;
    }

    /**
     * Maps each source bill id to the ids of its electronic receipts. Fund bills are resolved
     * directly; vouchers are swapped for their single-type source bills and mapped back at the
     * end; other bills are traced to a downstream fund bill through BOTP, or, failing that,
     * through the receipt query scheme for their type. When the input bills are vouchers, the
     * caller's billIds set is cleared and refilled.
     */
    public Map<Long, Set<Long>> getReceiptIdByIds(String billType, Set<Long> billIds) {
        // 资金收付单与回单多对多  此处取回单id
        Map<Long, Set<Long>> returnData = new HashMap<>(billIds.size());
        logger.info("联查电子回单开始");
        // An empty id set skips all queries and returns the empty map.
        if (!billIds.isEmpty()) {
            logger.info("联查源单 " + billType + billIds);
            // 联查回单时 如果源单为凭证 则查询上游资金付款单中的回单
            Map<Long, Long> voucherMap = new HashMap<>(16);
            // Vouchers have no receipts of their own, so their source bills are looked up and used
            // instead.
            if (SourceBillTypeEnum.VOUCHER.getValue().equals(billType)) {
                DynamicObjectCollection vouchers = QueryServiceHelper.query(billType,
                        "id, sourcebilltype.number, sourcebill", new QFilter[]{new QFilter("id", "in", billIds)});
                // isNoEmpty being false means the vouchers could not be found, and an empty map is
                // returned.
                if (!EmptyUtil.isNoEmpty(vouchers)) {
                    logger.warn("凭证查询为空");
                    return returnData;
                }
                // 判断源单是否为同一个单据类型, 如果都是收付配置中的资金收付类型，则可以进行回单联查
                Set<String> sourceBillSet = vouchers.stream().map(v -> v.getString("sourcebilltype.number"))
                        .collect(Collectors.toSet());
                // The following lookups take one bill type, so vouchers whose source bills are of
                // different types are rejected with an empty result.
                if (sourceBillSet.size() != 1) {
                    logger.error("凭证联查电子回单失败 所选凭证中包含多种源单类型" + sourceBillSet);
                    return returnData;
                } else {
                    // The caller's set is reused: voucher ids are replaced by source bill ids, and
                    // billType switches to the source type for the rest of the method.
                    billIds.clear();
                    String sourceBillType = sourceBillSet.iterator().next();
                    billType = sourceBillType;
                    logger.info("凭证联查电子回单 源单类型 " + sourceBillType);
                }
                for (DynamicObject voucher : vouchers) {
                    Long sourceBillId = voucher.getLong("sourcebill");
                    billIds.add(sourceBillId);
                    // voucherMap runs from source bill id back to voucher id; if two vouchers
                    // share one source bill, the later one overwrites the earlier entry.
                    voucherMap.put(sourceBillId, voucher.getLong("id"));
                }
            }

            // 获取全部资金收付单据类型
            List<String> fundBillTypes = QueryServiceHelper.query("bei_fundbilltype", "id, number",
                    new QFilter[]{}).stream().map(o -> o.getString("number")).collect(Collectors.toList());
            // 删除凭证类型
            fundBillTypes.remove(SourceBillTypeEnum.VOUCHER.getValue());

            // 单据不为收付单据 查询下游BOTP关联的收付单据
            if (!fundBillTypes.contains(billType)) {
                // The query scheme runs once for all bills; each bill without a downstream fund bill
                // takes its own result from it.
                Map<Long, Set<Long>> schemeData = null;
                // Each bill is traced on its own, so one bill with a fund-bill target does not
                // stop the scheme lookup for another bill.
                for (Long billId : billIds) {
                    // 查找下游
                    Map<String, HashSet<Long>> targetBillMap = BFTrackerServiceHelper.findTargetBills(billType,
                            new Long[]{billId});
                    // Only the first target type that is a fund bill type is used; the break below
                    // ignores any further fund-bill targets of the same bill.
                    for (Map.Entry<String, HashSet<Long>> setEntry : targetBillMap.entrySet()) {
                        String billFormId = setEntry.getKey();
                        if (!fundBillTypes.contains(billFormId)) {
                            continue;
                        }
                        // The receipt sets of all downstream fund bills are merged into one set
                        // for this source bill, e.g. {101:[r1], 102:[r2]} gives [r1, r2].
                        Map<Long, Set<Long>> receiptIds = findReceiptIdByids(billFormId, setEntry.getValue());
                        if (!receiptIds.isEmpty()) {
                            Set<Long> receipts = receiptIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                            returnData.put(billId, receipts);
                            logger.info(billType + billId + " 联查到电子回单" + receipts);
                        } else {
                            logger.warn(billType + billId + "下游付款单未关联电子回单");
                        }
                        // A "found" key is written into the BOTP result map as a marker, so the
                        // check below knows a fund bill target was handled, even when it had no
                        // receipts.
                        targetBillMap.put("found", setEntry.getValue());
                        break;
                    }
                    // 未查询到下游收付单据
                    if (!targetBillMap.containsKey("found")) {
                        // 根据回单方案查询到上游资金收付单 然后根据其对账标识码查询回单
                        try {
                            // The scheme lookup covers all bills in one call and runs at most
                            // once, the first time any bill lacks a fund-bill target; later bills
                            // reuse its result.
                            if (schemeData == null) {
                                schemeData = findReceiptIdByQueryScheme(billType, billIds);
                                logger.info("回单联查方案" + billType + "查询回单结果 " + schemeData);
                            }
                        } catch (KDBizException e) {
                            // The scheme lookup's business errors, such as a missing scheme or no
                            // bill passing its filter, reach the caller with only their message.
                            throw new KDBizException(e.getMessage());
                        }
                        // A bill that the scheme could not resolve gets no entry at all, not an
                        // empty set.
                        if (schemeData.containsKey(billId)) {
                            returnData.put(billId, schemeData.get(billId));
                        }
                    }

                }
            } else {
                // 源单为收付单据
                returnData = findReceiptIdByids(billType, billIds);
                logger.info("资金收付单据" + billType + "查询回单结果 " + returnData);
            }

            // Returning early also skips the voucher re-keying, which would have nothing to move.
            if (returnData.isEmpty()) {
                logger.warn("暂无关联的电子回单");
                return returnData;
            }
            // 处理凭证联电子回单
            if (!voucherMap.isEmpty()) {
                // Receipts found under a source bill id are moved to the voucher id the caller
                // asked about; e.g. voucher 9 sourced from pay bill 5 turns {5:[r1]} into
                // {9:[r1]}.
                for (Map.Entry<Long, Long> billSet : voucherMap.entrySet()) {
                    if (returnData.containsKey(billSet.getKey())) {
                        returnData.put(billSet.getValue(), returnData.get(billSet.getKey()));
                        returnData.remove(billSet.getKey());
                    }
                }
            }
            return returnData;
        } else {
            logger.error("获取单据id失败 单据id为空");
            return returnData;
        }
    }


    /**
     * Error results carry a message and open type 2 and never a URL; successful results are built
     * inline with open type 0.
     */
    private ResultRpc genErrResult(String msg) {
        ResultRpc resultRpc = new ResultRpc();
        resultRpc.setMsg(msg);
        resultRpc.setOpenType(2);
        return resultRpc;
    }

    /**
     * Builds one merged PDF URL for the given receipt primary keys, kept in the order the keys
     * were passed. It returns an empty string when no receipt is found and null when none produced
     * PDF bytes; per-receipt errors are only logged.
     */
    public String getReceiptPdfUrl(String pageId, Object[] pks) {

        List<Long> pkList = new ArrayList<>(10);
        for (Object pk : pks) {
            // Each key is parsed from its string form, so a non-numeric key throws
            // NumberFormatException before any query runs.
            pkList.add(Long.valueOf(pk.toString()));
        }
        AtomicInteger sort = new AtomicInteger();
        // Ranks start at the list size instead of zero; only their relative order matters. E.g.
        // keys [30, 10, 20] get ranks 3, 4 and 5, and a repeated key keeps the rank of its last
        // position.
        sort.set(pkList.size());
        Map<Long, Integer> sortMap = new HashMap<>(16);
        pkList.forEach(e -> {
            sortMap.put(e, sort.getAndIncrement());
        });
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password,bank.bank_cate bankcate",
                new QFilter[]{new QFilter("id", "in", pkList)});

        if (Objects.nonNull(receipts) && !receipts.isEmpty()) {
            // The query does not keep the order of the keys, so rows are re-sorted by rank to
            // restore it before the pages are merged.
            receipts = receipts.stream().sorted(Comparator.comparing(s -> sortMap.get(s.getLong("id"))))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            List<String> errList = new ArrayList<>(4);
            String pdfUrl = getPdfUrl(pageId, receipts, errList);
            if (!errList.isEmpty()) {
                logger.error(errList.toString());
            }
            return pdfUrl;

        } else {
            return "";
        }
    }

    /**
     * Resolves the given receipt keys in the order they were passed and shows them in the view as
     * one PDF; when none of the keys matches a receipt, nothing is shown and no message appears.
     */
    public void openReceiptById(IFormView view, Object[] pks) {

        List<Long> pkList = new ArrayList<>(10);
        for (Object pk : pks) {
            pkList.add(Long.valueOf(pk.toString()));
        }
        AtomicInteger sort = new AtomicInteger();
        sort.set(pkList.size());
        Map<Long, Integer> sortMap = new HashMap<>(16);
        pkList.forEach(e -> {
            sortMap.put(e, sort.getAndIncrement());
        });
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password,bank.bank_cate bankcate",
                new QFilter[]{new QFilter("id", "in", pkList)});

        if (Objects.nonNull(receipts) && !receipts.isEmpty()) {
            receipts = receipts.stream().sorted(Comparator.comparing(s -> sortMap.get(s.getLong("id"))))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
        } else {
            return;
        }
        showReceipt(view, receipts);
    }

    /**
     * Any recorded error is shown as a notification instead of the PDF, even if some receipts did
     * produce one; with no errors and no URL nothing happens.
     */
    private void showReceipt(IFormView view, DynamicObjectCollection receipts) {
        // 根据模板生成pdf, 生成错误消息列表
        List<String> errMsgList = new ArrayList<>();
        String pdfUrl = getPdfUrl(view.getPageId(), receipts, errMsgList);

        if (!errMsgList.isEmpty()) {
            view.showErrorNotification(String.join(",", errMsgList));
        } else if (pdfUrl != null) {
            openForm(view, pdfUrl);
        }
    }

    /**
     * Collects PDF content for each receipt into two lists: listPdf holds temp-file URLs of
     * printed templates, and resList holds raw bytes from reprints, uploaded files and image
     * conversions. After the loop the printed files are read and appended after the raw bytes,
     * then everything is merged into one registered PDF. It returns that URL, or null when nothing
     * was collected, and adds its failures to errMsgList.
     */
    private String getPdfUrl(String pageId, DynamicObjectCollection receipts, List<String> errMsgList) {

        List<String> listPdf = new ArrayList<>(10);
        List<byte[]> resList = new ArrayList<>(10);
        // The three localized messages are loaded once and reused for every receipt.
        String getEreceipturlError = new BeiBizResource().getGetEreceipturlError();
        String templateError = new BeiBizResource().getTemplateError();
        String getTemplateError = new BeiBizResource().getGetTemplateError();

        // 电子回单对接认证所需数据
        Long userId = RequestContext.get().getCurrUserId();
        // The current user's phone and the enabled image configuration are only used when a
        // receipt has a fileserverurl; get(0) then takes the first returned row.
        DynamicObjectCollection userObj = QueryServiceHelper.query("bos_user", "id,phone", new QFilter("id",
                "=", userId).toArray());
        DynamicObjectCollection configObj = QueryServiceHelper.query("bas_imageconfig",
                "imageurl,clientid,clientsecret", new QFilter("enable", "=", "A").toArray());

        logger.info("ViewReceiptService.getPdfUrl receipts.length=" + receipts.size());
        for (DynamicObject receipt : receipts) {
            // The id is parsed from its string form so it is a Long that matches the template map
            // key.
            Long receiptID = Long.valueOf(receipt.getString("id"));
            try {

                Set<Long> pkIds = new HashSet<>(2);
                pkIds.add(receiptID);
                // Templates are matched for one receipt at a time, so a receipt with several
                // templates adds one PDF per template.
                Map<Object, Set<MatcherTpl>> receiptTemplate = ReceiptPrintHelper.getMatchReceiptTemplate("bei",
                        "bei_elecreceipt", pkIds, ViewType.LIST, pageId);
                // Entries under the empty key are dropped, so an empty map here means no template
                // matched this receipt.
                receiptTemplate.remove("");
                logger.info("ViewReceiptService templateForm.size=" + receiptTemplate.size());
                if (!receiptTemplate.isEmpty()) {
                    // The per-receipt set is looked up by the Long id; a receipt that only has
                    // entries under another key makes this lookup return null and lands in the
                    // generic template error below.
                    for (MatcherTpl template : receiptTemplate.get(receiptID)) {

                        String templateId = template.getTplId();

                        logger.info("ViewReceiptService templateForm.keySet=" + templateId);
                        // createPdfUrl is given the template's number, resolved from its id, while
                        // doNewPrint below takes the id itself.
                        String templateFormId = MetadataDao.getNumberById(templateId);
                        logger.info("ViewReceiptService templateFormId=" + templateFormId);
                        // An empty URL means the template had no generated print file for this
                        // receipt.
                        String url = PrintServiceHelper.createPdfUrl(pageId, "bei_elecreceipt", templateFormId, new Long[]{receiptID});

                        logger.info("ViewReceiptService url=" + url);

                        // The bank category number is needed for the check below and is read again
                        // for each template of the receipt.
                        Long bankCateId = receipt.getLong("bankcate");
                        String aBank = "BC-0024";
                        String bankCateNum = "";
                        if (EmptyUtil.isNoEmpty(bankCateId)) {
                            DynamicObject bankCate = QueryServiceHelper.queryOne("bd_bankcgsetting", "id, number, name",
                                    new QFilter[]{new QFilter("id", "in", bankCateId)});
                            bankCateNum = bankCate.getString("number");
                        }
                        // With no print URL and a bank category number other than the fixed
                        // BC-0024 code, the receipt is reprinted and its attachment files are
                        // read; otherwise flow goes on to the file or URL handling.
                        if (!StringUtils.isNotEmpty(url) && !aBank.equals(bankCateNum)) {
                            // 未生成pdf链接时 重新打印并读取附件数据
                            PrtAttach attach = ReceiptPrintHelper.doNewPrint(pageId, "bei_elecreceipt", templateId,
                                    receipt.get("id"));
                            if (Objects.nonNull(attach)) {
                                List<PrtAttach.AttachDetail> attachDetail = attach.getAttachDetail();
                                for (PrtAttach.AttachDetail detail : attachDetail) {
                                    // Attachment files are read in the "new" mode of
                                    // getPdfPutStream and appended as separate PDFs.
                                    byte[] pdfPutStream = BeiHelper.getPdfPutStream(detail.getFilePath(), "new");
                                    resList.add(pdfPutStream);
                                }
                            }
                            // A reprinted receipt is done with this template and never reaches the
                            // file-receipt branch.
                            continue;
                        }
                        // 是否通过文件获取回单
                        if (receipt.getBoolean("fileflag")) {
                            logger.info("设置username-------" + receipt.getString(USERNAME));
                            // The property is JVM-wide and is set to this receipt's username
                            // before the file is located and read.
                            System.setProperty("ereceipt.authuser", receipt.getString(USERNAME));
                            // 通过路径查找pdf
                            String uploadFileName = ReceiptPrintHelper.getRealUploadUrl(receipt);
                            // A blank file name records the URL error but does not skip the
                            // receipt; the steps below still run and any exception they throw is
                            // caught further down.
                            if (StringUtils.isBlank(uploadFileName)) {
                                errMsgList.add(getEreceipturlError);
                            }
                            logger.info("文件类型回单uploadfilename字段值：" + uploadFileName);
                            String fileServerUrl = receipt.getString("fileserverurl");
                            try {
                                // A non-empty fileserverurl takes priority over the uploaded file
                                // name: the image is fetched with the image-config credentials and
                                // the user's phone, then converted to PDF bytes.
                                if (!EmptyUtil.isEmpty(fileServerUrl)) {
                                    // 从影像系统获取回单
                                    ScanSystemFactory.getScanService();
                                    InputStream image = ScanServiceImpl.getImage(configObj.get(0).getString("clientid"),
                                            configObj.get(0).getString("clientsecret"),
                                            configObj.get(0).getString("imageurl"),
                                            userObj.get(0).getString("phone"),
                                            fileServerUrl);
                                    // 流文件转pdf
                                    ReceiptPrintHelper.imageConvertPdf("", resList, image);
                                } else {
                                    // 分文件类型处理 pdf ofd jpg文件
                                    if (uploadFileName.endsWith("pdf") || uploadFileName.endsWith("PDF")) {
                                        // pdf数据转存
                                        logger.info("PDF文件类型回单 url：" + uploadFileName);
                                        // This overload appends the PDF bytes to resList itself.
                                        BeiHelper.getPdfPutStream(uploadFileName, resList);
                                    } else if (uploadFileName.endsWith("ofd") || uploadFileName.endsWith("OFD")) {
                                        logger.info("OFD文件类型回单 url：" + uploadFileName);
                                        // 获取文件
                                        byte[] input = BeiHelper.getPdfPutStream(uploadFileName, "old");
                                        // ofd转pdf
                                        byte[] bytes = OfdConvertUtil.convertToPdfNew(input);
                                        // ofd转pdf数据转存
                                        resList.add(bytes);
                                    } else {
                                        // 其它文件类型数据转存
                                        logger.info("其他文件类型回单 url：" + uploadFileName);
                                        // Any other extension is treated as an image and converted
                                        // to a PDF by file name.
                                        ReceiptPrintHelper.imageConvertPdf(uploadFileName, resList, null);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while reading one file receipt records the URL error
                                // and moves on to the next template, so other receipts still reach
                                // the merge.
                                logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                                errMsgList.add(getEreceipturlError);
                            }
                            continue;
                        }
                        // Reached only when fileflag is false and either a URL exists or the bank
                        // category is BC-0024; the URL is read later from the temp file cache.
                        listPdf.add(url);

                    }
                    logger.info("ViewReceiptService listPdf=" + listPdf);
                    logger.info("ViewReceiptService resList=" + resList);
                    // Skips the template error below, which is meant only for receipts without any
                    // matched template.
                    continue;
                }
                // Reached only when the template map was empty after removing the empty key.
                errMsgList.add(templateError);
            } catch (KDBizException k) {
                // Business exceptions keep their own message; any other failure is logged with its
                // stack trace and reported as the generic template error.
                errMsgList.add(k.getMessage());
            } catch (Exception e) {
                logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                errMsgList.add(getTemplateError);
            }
        }
        // 根据listpdf打开PDF
        readTemplate(listPdf, resList);
        // A merge failure throws KDBizException from here; this is outside the per-receipt try
        // blocks, so it reaches the caller.
        String pdfUrl = finlyOpenForm(resList);
        logger.info("pdfUrl: " + pdfUrl);
        return pdfUrl;
    }

    /**
     * Reads each temp-file URL into a byte array and appends it to resList; a file that fails with
     * an IOException is logged and skipped, and the others are still read.
     */
    private void readTemplate(List<String> listPdf, List<byte[]> resList) {
        //pdf文件处理
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String tempFileUrl : listPdf) {
            try (InputStream ins = tempFileCache.getInputStream(tempFileUrl)) {
                // The buffer size and the read target both come from a single available() call
                // made before reading starts.
                byte[] bytes = new byte[ins.available()];
                int bytesRead = 0, bytesToRead, result;
                bytesToRead = ins.available();
                // read may return fewer bytes than asked, so the loop keeps reading until the
                // target is reached; e.g. a target of 1000 read as 600 then 400 ends with
                // bytesRead 1000.
                while (bytesRead < bytesToRead) {
                    result = ins.read(bytes, bytesRead, bytesToRead - bytesRead);
                    bytesRead += result;
                    if (result == -1) {
                        break;
                    }
                }
                resList.add(bytes);
            } catch (IOException e) {
                logger.info("IO流失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }


    /**
     * Turns the collected byte arrays into one registered PDF URL: none gives null, one array is
     * used as is, and several are merged in list order first.
     */
    private String finlyOpenForm(List<byte[]> resList) {

        if (!resList.isEmpty()) {
            byte[] mergeMultiPdf;
            if (resList.size() > 1) {
                try {
                    mergeMultiPdf = PrintServiceHelper.mergeMultiPdf(resList);
                } catch (Exception e) {
                    // Merge failures are rethrown as a business exception carrying the full stack
                    // trace text.
                    throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            } else {
                mergeMultiPdf = resList.get(0);
            }
            NotePrintService notePrintService = new NotePrintService();
            LocaleString localeString = new LocaleString("receipt");
            // The merged bytes are registered under the name "receipt", and the returned URL is
            // what callers open or send to the front end.
            return notePrintService.createPdfUrl(localeString, mergeMultiPdf);
        } else {
            return null;
        }
    }

    /**
     * Without a main view the URL is opened directly; inside a main view a print preview tab is
     * opened from the parent view instead.
     */
    private void openForm(IFormView view, String pdfUrl) {
        IFormView mainView = view.getMainView();
        if (mainView == null) {
            view.openUrl(pdfUrl);
        } else {
            // The print preview receives the PDF URL through its "src" parameter.
            FormShowParameter parm = buildParameter(pdfUrl);
            parm.setCaption(ResManager.loadKDString("联查回单", "ViewReceiptService_0", "tmc-bei-business", new Object[0]));
            view.getParentView().showForm(parm);
            // The show-form request is queued on the parent view, and sendFormAction is called on
            // the parent view so that request goes out with this view's response.
            view.sendFormAction(view.getParentView());
        }

    }

    /**
     * Builds the show parameter for the bos_printpreview form as a new main tab, passing the PDF
     * URL as the "src" custom parameter.
     */
    private FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        return para;
    }


    /**
     * 功能描述：查询收付单据关联电子回单的url
     */
    public Map<Long, List<String>> findReceiptUrlByIds(String viewPageId, String billType, Set<Long> ids) {
        // Maps each fund bill id to the download URLs of its receipts; the overloaded getPdfUrl
        // fills this map, and bills without a matching receipt get no entry.
        Map<Long, List<String>> returnData = new HashMap<>(16);
        // Pay bill variants and the IFM receive bill are read as the base pay or receive bill, so
        // getFundBills and the BOTP detail lookup use the base type.
        if (SourceBillTypeEnum.PAYBILL_SYNONYM.getValue().equals(billType)
                || SourceBillTypeEnum.PAYBILL_CASH.getValue().equals(billType)
                || SourceBillTypeEnum.PAYBILL_DCEP.getValue().equals(billType)) {
            billType = SourceBillTypeEnum.PAYBILL.getValue();
        } else if (SourceBillTypeEnum.RECBILLIFM.getValue().equals(billType)) {
            billType = SourceBillTypeEnum.RECBILL.getValue();
        }
        DynamicObjectCollection bills = getFundBills(billType, ids);
        List<DynamicObject> billsListBankCheck = new ArrayList<>(10);
        Set<Long> detailIds = new HashSet<>(10);
        for (DynamicObject bill : bills) {
            // Bills with BOTP-linked transaction details are later matched by receipt number;
            // bills without them are matched by reconciliation flag.
            Set<Long> idsSet = CasBotpHelper.getBotpRtansDetails(bill.getLong("id"), billType);
            if (idsSet.isEmpty()) {
                billsListBankCheck.add(bill);
            } else {
                detailIds.addAll(idsSet);
            }
        }
        // The transaction details supply the receipt numbers; blank numbers are removed on the
        // next lines so they cannot match receipts that lack a number.
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id,company,accountbank,currency,receiptno",
                new QFilter[]{new QFilter("id", "in", detailIds)});
        List<String> receiptNos = details.stream().map(detail -> detail.getString(RECEIPTNO)).collect(Collectors.toList());
        receiptNos = receiptNos.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // A bill's flag can hold several comma-joined codes (exchange bills join three of them),
        // so each is split out; e.g. "F1,F2" gives F1 and F2, and nulls are dropped by the blank
        // filter below.
        List<String> bankCheckFlags0 = billsListBankCheck.stream().map(bill -> bill.getString(BANKCHECKFLAG))
                .collect(Collectors.toList()), bankCheckFlags = new ArrayList<>(bankCheckFlags0.size());
        for (String str : bankCheckFlags0) {
            if (str != null && str.contains(",")) {
                String[] split = str.split(",");
                Collections.addAll(bankCheckFlags, split);
            } else {
                bankCheckFlags.add(str);
            }
        }
        bankCheckFlags = bankCheckFlags.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // A receipt qualifies by matched flag or by receipt number, so one query covers both kinds
        // of bills.
        DynamicObjectCollection query = QueryServiceHelper.query("bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,receiptno,fileserverurl,tcpurl,uploadfilename,username,password,matchdetailentry," +
                        "matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag,bank.bank_cate bankcate",
                new QFilter[]{new QFilter("matchdetailentry.e_bankcheckflag", "in", bankCheckFlags)
                        .or(new QFilter(RECEIPTNO, "in", receiptNos))});
        DynamicObject[] receipts = query.toArray(new DynamicObject[]{});
        List<String> errMsgList = new ArrayList<>();
        // The errors collected here are not returned; only the map of URLs reaches the caller.
        getPdfUrl(viewPageId, receipts, errMsgList, bills, returnData, billType);
        return returnData;
    }

    /**
     * 功能描述：查询收付单据关联电子回单的ID
     */
    public Map<Long, Set<Long>> findReceiptIdByids(String billType, Set<Long> ids) {
        // Same type normalization as findReceiptUrlByIds, so a pay bill variant is looked up and
        // matched as a plain pay bill.
        if (SourceBillTypeEnum.PAYBILL_SYNONYM.getValue().equals(billType)
                || SourceBillTypeEnum.PAYBILL_CASH.getValue().equals(billType)
                || SourceBillTypeEnum.PAYBILL_DCEP.getValue().equals(billType)) {
            billType = SourceBillTypeEnum.PAYBILL.getValue();
        } else if (SourceBillTypeEnum.RECBILLIFM.getValue().equals(billType)) {
            billType = SourceBillTypeEnum.RECBILL.getValue();
        }
        logger.info("findReceiptIdByids 开始联查电子回单 " + billType + ids);
        DynamicObjectCollection bills = getFundBills(billType, ids);
        // 资金收付单与回单多对多  此处取回单id
        Map<Long, Set<Long>> returnData = new HashMap<>(bills.size());
        List<DynamicObject> billsListBankCheck = new ArrayList<>(10);
        Set<Long> detailIds = new HashSet<>(10);
        // Each bill's BOTP detail ids are kept here so the second pass decides between
        // receipt-number and flag matching without calling BOTP again.
        Map<Long, Set<Long>> detailMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Set<Long> idsSet = CasBotpHelper.getBotpRtansDetails(bill.getLong("id"), billType);
            detailMap.put(bill.getLong("id"), idsSet);
            if (idsSet.isEmpty()) {
                billsListBankCheck.add(bill);
            } else {
                detailIds.addAll(idsSet);
            }
        }
        logger.info("findReceiptIdByids detailIds: " + detailIds);

        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id,company,accountbank,currency,receiptno",
                new QFilter[]{new QFilter("id", "in", detailIds)});
        List<String> receiptNos = details.stream().map(detail -> detail.getString(RECEIPTNO)).collect(Collectors.toList());
        receiptNos = receiptNos.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        List<String> bankCheckFlags0 = billsListBankCheck.stream().map(bill -> bill.getString(BANKCHECKFLAG))
                .collect(Collectors.toList()), bankCheckFlags = new ArrayList<>(bankCheckFlags0.size());
        for (String str : bankCheckFlags0) {
            // Null flags are skipped here, and blank pieces produced by splitting are removed by
            // the filter after the loop.
            if (str == null) {
                continue;
            } else if (str.contains(",")) {
                String[] split = str.split(",");
                Collections.addAll(bankCheckFlags, split);
            } else {
                bankCheckFlags.add(str);
            }
        }
        bankCheckFlags = bankCheckFlags.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        DynamicObjectCollection query = QueryServiceHelper.query("bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,receiptno,fileserverurl,tcpurl,uploadfilename,username,password,matchdetailentry," +
                        "matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag,bank.bank_cate bankcate",
                new QFilter[]{new QFilter("matchdetailentry.e_bankcheckflag", "in", bankCheckFlags)
                        .or(new QFilter(RECEIPTNO, "in", receiptNos))});
        // An array is used because the receipts are streamed again for every bill in the loop
        // below.
        DynamicObject[] receipts = query.toArray(new DynamicObject[]{});
        // Second pass: each bill gets its own receipt set, chosen from the receipts queried above
        // by the same rule used to select them.
        for (DynamicObject bill : bills) {
            String bankCheckFlag = bill.getString(BANKCHECKFLAG);
            if (bankCheckFlag == null) {
                bankCheckFlag = "";
            }
            List<String> splitBankCheckFlag = new ArrayList<>(5);
            // A null flag is replaced by an empty string before splitting, so this step cannot
            // throw; e.g. "A,B" gives [A, B].
            String[] split = bankCheckFlag.split(",");
            splitBankCheckFlag.addAll(Arrays.asList(split));
            logger.info("findReceiptIdByids " + bill.getPkValue() + "对账标识码 " + splitBankCheckFlag);
            Set<Long> idsSet = detailMap.get(bill.getLong("id"));
            if (idsSet.isEmpty()) {
                // 根据对账标识码匹配电子回单
                Set<Long> collectSet = Stream.of(receipts).filter(receipt -> splitBankCheckFlag.contains(receipt.getString("matchdetailentry.e_bankcheckflag")))
                        .map(receipt -> receipt.getLong("id")).collect(Collectors.toSet());
                // Keyed by bill id, so if the bill query returns the same bill id more than once,
                // the later row's set replaces the earlier one.
                returnData.put(bill.getLong("id"), collectSet);
            } else {
                // Transaction details are queried again for each bill to get only that bill's
                // receipt numbers, not the numbers of all bills.
                DynamicObjectCollection detailsTemp = getDetails(idsSet);
                List<String> receiptno = detailsTemp.stream().map(detail -> detail.getString(RECEIPTNO)).collect(Collectors.toList());
                Set<Long> collectSet = Stream.of(receipts).filter(receipt -> receiptno.contains(receipt.getString(RECEIPTNO)))
                        .map(receipt -> receipt.getLong("id")).collect(Collectors.toSet());
                returnData.put(bill.getLong("id"), collectSet);
            }
            // 付款单和收款单  联查内部电子回单
            if (SourceBillTypeEnum.PAYBILL.getValue().equals(billType) || SourceBillTypeEnum.RECBILL.getValue().equals(billType)) {
                Set<Long> interBankReceipts = getInterBankReceipts(bill, SourceBillTypeEnum.PAYBILL.getValue().equals(billType));
                if (!interBankReceipts.isEmpty()) {
                    Long billId = bill.getLong("id");
                    if (returnData.containsKey(billId)) {
                        Set<Long> idSet = returnData.get(billId);
                        // Internal receipts are added to the set already matched for this bill
                        // rather than replacing it.
                        idSet.addAll(interBankReceipts);
                        returnData.put(billId, idSet);
                    } else {
                        returnData.put(billId, interBankReceipts);
                    }
                    logger.info("资金单据 " + billType + bill.getLong("id") + " 查询到内部电子回单 " + interBankReceipts);
                }
            }
        }

        return returnData;
    }

    /**
     * Resolves source bills through the bei_receiptqueryscheme configured for their type. The
     * scheme can first narrow the bills with a stored filter, then each bill walks the scheme's
     * link entries in order, each step mapping the current id set from a source to a target type
     * by field relation or BOTP. A walk ending on bei_elecreceipt gives receipt ids directly; one
     * ending on a fund bill, when istofundbill is set, gives the receipts of those fund bills. A
     * missing scheme or no bill passing its filter throws a KDBizException.
     */
    public Map<Long, Set<Long>> findReceiptIdByQueryScheme(String billType, Set<Long> billIds) {

        Map<Long, Set<Long>> returnData = new HashMap<>(16);
        // 获取单据类型对应的联查回单id
        // 1.获取回单查询方案
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("bei_receiptqueryscheme",
                new QFilter[]{new QFilter("sourcebill", "=", billType)});
        if (EmptyUtil.isEmpty(scheme)) {
            String warns = String.format(ResManager.loadKDString("源单类型%s暂无电子回单联查方案，请在【银企互联】->【基础设置】->【电子回单联查方案】中设置。",
                    "ViewReceiptService_1", "tmc-bei-business", new Object[]{}), billType);
            logger.warn(warns);
            throw new KDBizException(warns);
        }
        // 2.根据方案筛选源单单据
        if (!scheme.getString("queryfilter").isEmpty()) {
            QFilter qFilter = loadQueryFilter(scheme.getString("filtercondition"),
                    billType);
            // The id restriction is added only when a filter was built from the stored condition.
            if (qFilter != null) {
                qFilter.and("id", "in", billIds);
            }
            DynamicObjectCollection bills = QueryServiceHelper.query(billType, "id", new QFilter[]{qFilter});
            // 判断是否满足当前方案要求
            if (bills.isEmpty()) {
                String warns = String.format(ResManager.loadKDString("没有满足当前电子回单联查方案%s源单查询条件的单据。",
                        "ViewReceiptService_2", "tmc-bei-business", new Object[]{}), scheme.getString("name"));
                logger.warn("单据" + billType + billIds + "中 没有满足当前回单联查方案源单查询条件的单据");
                throw new KDBizException(warns);
            }
            AtomicInteger sort = new AtomicInteger();
            // Same ranking as in getReceiptPdfUrl: ranks begin at the set size and only their
            // order matters, so the filtered bills keep the caller's iteration order.
            sort.set(billIds.size());
            Map<Long, Integer> sortMap = new HashMap<>(16);
            billIds.forEach(e -> {
                sortMap.put(e, sort.getAndIncrement());
            });
            // billIds now refers to a new ordered set of the bills that passed the filter; the
            // caller's set is not changed.
            billIds = bills.stream().sorted(Comparator.comparing(s -> sortMap.get(s.getLong("id"))))
                    .map(b -> b.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
        }
        boolean isToFundBill;
        // 3.处理单据联查链路信息
        DynamicObjectCollection linkEntry = scheme.getDynamicObjectCollection("linkentry");
        // 先拿到目标单据集合  然后再去联查下游的电子回单id
        isToFundBill = scheme.getBoolean("istofundbill");
        // The label lets a misconfigured or DAP step stop the walk for all remaining bills, not
        // just the current one.
        mtrace:
        for (Long billId : billIds) {
            // After the link loop, targetBillType holds the last step's target; an empty value
            // marks a broken chain.
            String sourceBillType = "", targetBillType = "";
            Set<Long> sourceBillIds = new HashSet<>(16);
            sourceBillIds.add(billId);
            logger.info(billType + " 单据" + billId + " 开始电子回单查询链路联查");
            // Steps run in entry order and sourceBillIds is carried forward, so each step starts
            // from the previous step's targets.
            for (DynamicObject link : linkEntry) {
                sourceBillType = link.getDynamicObject("sourcebillname").getString("number");
                targetBillType = link.getDynamicObject("targetbillname").getString("number");
                String queryRule = link.getString("queryrule");
                // A step without source or target type stops all remaining bills; what has been
                // collected so far is still returned.
                if (sourceBillType.isEmpty() || targetBillType.isEmpty()) {
                    logger.error("回单查询链路单据信息为空 请检查方案配置信息");
                    break mtrace;
                }

                // DAP、关系、BOTP
                if (ReceiptQueryTypeEnum.DAP.getName().equals(queryRule)) {
                    logger.info(sourceBillType + "通过DAP关系联查目标单" + targetBillType);
                    break mtrace;
                } else if (ReceiptQueryTypeEnum.RELATION.getName().equals(queryRule)) {
                    // 关系单据特殊处理  无BOTP关联关系 通过单据之间的关联字段关联信息进行联查
                    String sourceQueryField = link.getString("sourcequeryfield");
                    String targetQueryField = link.getString("targetqueryfield");
                    if (sourceQueryField.isEmpty() || targetQueryField.isEmpty()) {
                        logger.error("回单查询链路单据关联字段信息为空 请检查方案配置信息");
                        break mtrace;
                    }
                    QFilter filter = new QFilter("id", "in", sourceBillIds);
                    // Relation steps match field values: each source bill's link field is compared
                    // for equality with the target type's link field.
                    DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceBillType, "id, " + sourceQueryField,
                            new QFilter[]{filter});
                    // The id set is cleared before it is refilled, so after this step it holds
                    // target bill ids only.
                    sourceBillIds.clear();
                    for (DynamicObject sourceBill : sourceBills) {
                        DynamicObjectCollection targetBills = QueryServiceHelper.query(targetBillType, "id, " + targetQueryField,
                                new QFilter[]{new QFilter(targetQueryField, "=", sourceBill.get(sourceQueryField))});
                        if (EmptyUtil.isNoEmpty(targetBills)) {
                            sourceBillIds.addAll(targetBills.stream().map(b -> b.getLong("id")).collect(Collectors.toSet()));
                        }
                    }
                    if (EmptyUtil.isNoEmpty(sourceBillIds)) {
                        logger.info("电子回单查询链路 源单" + sourceBillType + "通过关联关系联查目标单" + targetBillType + sourceBillIds);
                    } else {
                        logger.warn("电子回单查询链路 源单" + sourceBillType + "通过关联关系联查找不到目标单据" + targetBillType);
                        // This break ends only the link loop and leaves targetBillType set, so the
                        // bill is still handled below with an empty id set.
                        break;
                    }
                } else {
                    // BOTP is asked for the downstream bills of all current ids at once.
                    Map<String, HashSet<Long>> targetBillMap = BFTrackerServiceHelper.findTargetBills(sourceBillType,
                            sourceBillIds.toArray(new Long[0]));
                    for (Map.Entry<String, HashSet<Long>> setEntry : targetBillMap.entrySet()) {
                        // Targets of other types are ignored; only the step's configured target
                        // type moves the walk forward.
                        if (!targetBillType.equals(setEntry.getKey())) {
                            // 只查询目标单就行了
                            continue;
                        } else if (setEntry.getValue().iterator().hasNext()) {
                            HashSet<Long> next = setEntry.getValue();
                            logger.info("电子回单查询链路 " + sourceBillType + sourceBillIds + "通过BOTP联查目标单" + targetBillType + next);
                            sourceBillIds.clear();
                            sourceBillIds.addAll(next);
                            // A "found" key is written into the BOTP result map as a marker for
                            // the check below.
                            targetBillMap.put("found", setEntry.getValue());
                            break;
                        }
                    }
                    if (!targetBillMap.containsKey("found")) {
                        logger.warn(sourceBillType + "单据" + sourceBillIds + "通过BOTP联查找不到目标单据" + targetBillType);
                        // Clearing the target type marks a broken chain, so the check below skips
                        // this bill.
                        targetBillType = "";
                        break;
                    }
                }

            }

            if (targetBillType.isEmpty()) {
                // 回单查询链路中断 处理下一张单据
                continue;
            } else {
                // With istofundbill set, a fund-bill target is resolved through
                // findReceiptIdByids, and the receipts of all its bills are merged under the
                // original bill id.
                if (isToFundBill && !targetBillType.equals("bei_elecreceipt")) {
                    // 判断是否是收付单据
                    List<String> fundBillTypes = QueryServiceHelper.query("bei_fundbilltype", "id, number",
                            new QFilter[]{}).stream().map(o -> o.getString("number")).collect(Collectors.toList());
                    // Vouchers are listed as fund bill types but are removed, so a chain ending on
                    // a voucher is not resolved.
                    fundBillTypes.remove(SourceBillTypeEnum.VOUCHER.getValue());
                    if (fundBillTypes.contains(targetBillType)) {
                        Map<Long, Set<Long>> receiptMap = findReceiptIdByids(targetBillType, sourceBillIds);
                        if (!receiptMap.isEmpty()) {
                            returnData.put(billId, receiptMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
                        }
                    } else {
                        logger.warn("目标单据" + targetBillType + "非资金收付单据");
                    }
                } else if (targetBillType.equals("bei_elecreceipt")) {
                    // When the last step already targets bei_elecreceipt, the carried ids are
                    // receipt ids; any other target with istofundbill off records nothing.
                    returnData.put(billId, sourceBillIds);
                }
            }
        }
        return returnData;
    }

    /**
     * description 获取内部电子回单
     *
     * @param bill
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getInterBankReceipts(DynamicObject bill, boolean isPay) {
        // accountbank is the alias getFundBills gives the bill's bank account (payeracctbank for
        // pay bills); only pay and receive bills reach this method.
        Long bankId = bill.getLong("accountbank");
        // 查询账户类型 满足条件时联查内部网银生成的电子回单
        DynamicObject accountBankDy = QueryServiceHelper.queryOne("am_accountbank", "id, finorgtype, authquerpt",
                new QFilter[]{new QFilter("id", "=", bankId)});
        if (accountBankDy != null) {
            String finorgType = accountBankDy.getString("finorgtype");
            boolean authQuerpt = accountBankDy.getBoolean("authquerpt");
            // Internal receipts are looked up only for accounts whose finorgtype is "1" and whose
            // authquerpt flag is set; otherwise an empty set is returned.
            if ("1".equalsIgnoreCase(finorgType) && authQuerpt) {
                long id = bill.getLong("id");
                // The ifm service gets this bill's id and the payment direction; its result is
                // used as the receipt numbers to look up.
                Object result = DispatchServiceHelper.invokeBizService("tmc", "ifm", "queryBankReceiptService", "getBankReceipts", new Object[]{Collections.singleton(id), isPay});
                if (result != null) {
                    return QueryServiceHelper.query("bei_elecreceipt", "id, receiptno",
                                    new QFilter[]{new QFilter(RECEIPTNO, "in", result)})
                            .stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                }
            }
        }
        // The empty set returned here is immutable; the caller only checks whether it is empty and
        // never adds to it.
        return Collections.emptySet();
    }

    /**
     * Reads transaction details by id; callers use only their receiptno field.
     */
    private DynamicObjectCollection getDetails(Set<Long> idsSet) {
        return QueryServiceHelper.query("bei_transdetail", "id, company, accountbank, currency, receiptno", new QFilter[]{new QFilter("id",
                "in", idsSet)});
    }

    /**
     * For each receipt, builds its download URLs and attaches them to every bill it belongs to. A
     * printed non-file receipt gives its print URL with print.do replaced by download.do, a
     * printed file receipt gives its upload path, and an unprinted one is reprinted and gives its
     * attachment paths. A bill is linked by receipt number when it has BOTP transaction details,
     * and otherwise by reconciliation flag.
     */
    private void getPdfUrl(String pageId, DynamicObject[] receipts, List<String> errMsgList, DynamicObjectCollection bills, Map<Long, List<String>> returnData, String billType) {
        // 根据模板生成回单url, 生成错误消息列表

        Object[] pks = new Object[receipts.length];
        for (int i = 0; i < receipts.length; i++) {
            pks[i] = receipts[i].getPkValue();
        }
        String templateError = new BeiBizResource().getTemplateError();
        String getTemplateError = new BeiBizResource().getGetTemplateError();
        for (DynamicObject receipt : receipts) {
            List<String> returnUrls = new ArrayList<>(10);
            Long receiptID = Long.valueOf(receipt.getString("id"));
            try {
                Set<Long> pkIds = new HashSet<>(2);
                pkIds.add(receiptID);
                Map<Object, Set<MatcherTpl>> receiptTemplate = ReceiptPrintHelper.getMatchReceiptTemplate("bei",
                        "bei_elecreceipt", pkIds, ViewType.LIST, pageId);
                receiptTemplate.remove("");
                if (!receiptTemplate.isEmpty()) {
                    // This path passes the template id straight to createPdfUrl, without resolving
                    // its number first.
                    for (MatcherTpl template : receiptTemplate.get(receiptID)) {
                        String templateId = template.getTplId();
                        String url = PrintServiceHelper.createPdfUrl(pageId, "bei_elecreceipt", templateId, new Long[]{receiptID});
                        if (StringUtils.isNotEmpty(url)) {
                            // 模板已打印 直接返回url即可 无需再生成并预览pdf数据
                            if (!receipt.getBoolean("fileflag")) {
                                // replaceFirst treats its first argument as a regex, hence the
                                // escaped dot; e.g. ".../print.do?id=1" becomes
                                // ".../download.do?id=1".
                                url = url.replaceFirst("print\\.do", "download.do");
                                returnUrls.add(url);
                            } else {
                                // 文件类型回单返回文件路径
                                logger.info("设置username-------" + receipt.getString(USERNAME));
                                // As in the other getPdfUrl, the JVM-wide property is set to this
                                // receipt's username before its upload path is resolved.
                                System.setProperty("ereceipt.authuser", receipt.getString(USERNAME));
                                // 通过路径查找pdf信息
                                String uploadfilename = ReceiptPrintHelper.getRealUploadUrl(receipt);
                                logger.info("文件类型回单uploadfilename字段的值：" + uploadfilename);
                                returnUrls.add(uploadfilename);
                            }

                        } else {
                            // 重新打印 返回附件下载路径
                            PrtAttach attach = ReceiptPrintHelper.doNewPrint(pageId, "bei_elecreceipt", templateId,
                                    receipt.getPkValue());
                            if (Objects.nonNull(attach)) {
                                List<PrtAttach.AttachDetail> attachDetail = attach.getAttachDetail();
                                //处理附件路径
                                for (PrtAttach.AttachDetail detail : attachDetail) {
                                    String filePath = detail.getFilePath();
                                    // Attachment paths go through the same print.do to download.do
                                    // rewrite as printed URLs.
                                    filePath = filePath.replaceFirst("print\\.do", "download.do");
                                    returnUrls.add(filePath);
                                }
                            }
                        }
                    }
                } else {
                    // A receipt without a matched template gets no URLs, but the bill loop below
                    // still runs for it.
                    errMsgList.add(templateError);
                }

            } catch (Exception e) {
                logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                // After a failure, returnUrls holds whatever was collected before it, and those
                // URLs are still attached to the matching bills.
                errMsgList.add(getTemplateError);
            }

            // 构造返回单据id与回单url对应关系
            for (DynamicObject bill : bills) {
                Set<Long> idsSet = CasBotpHelper.getBotpRtansDetails(bill.getLong("id"), billType);
                if (!idsSet.isEmpty()) {
                    DynamicObjectCollection detailsTemp = getDetails(idsSet);
                    List<String> receiptno = detailsTemp.stream().map(detail -> detail.getString(RECEIPTNO)).collect(Collectors.toList());
                    // A bill with transaction details takes this receipt only if the receipt
                    // number is one of its details' numbers.
                    if (receiptno.contains(receipt.getString(RECEIPTNO))) {
                        List<String> list = returnData.get(bill.getLong("id"));
                        // URLs from several receipts are appended to the same bill's list in
                        // receipt order.
                        if (list == null) {
                            list = new ArrayList<>(5);
                            list.addAll(returnUrls);
                        } else {
                            list.addAll(returnUrls);
                        }
                        returnData.put(bill.getLong("id"), list);
                    }
                } else {
                    String bankCheckFlag = bill.getString(BANKCHECKFLAG);
                    if (bankCheckFlag == null) {
                        // A bill with neither transaction details nor a flag can never be matched
                        // by flag.
                        continue;
                    }
                    String[] split = null;
                    if (bankCheckFlag.contains(",")) {
                        split = bankCheckFlag.split(",");
                    }
                    String bankCheckFlagStr = receipt.getString("matchdetailentry.e_bankcheckflag");
                    logger.info("获取回单url链接，对账标识码为：{}", bankCheckFlagStr);
                    // A single flag must equal the receipt's entry flag exactly, while a comma
                    // list needs only to contain it; e.g. bill "A,B" matches a receipt whose entry
                    // flag is "B".
                    if ((split == null && StringUtils.equals(bill.getString(BANKCHECKFLAG), bankCheckFlagStr))
                            || split != null && Arrays.asList(split).contains(bankCheckFlagStr)) {
                        // 根据对账标识码查询电子回单
                        List<String> list = returnData.get(bill.getLong("id"));
                        if (list == null) {
                            list = new ArrayList<>(5);
                            list.addAll(returnUrls);
                        } else {
                            list.addAll(returnUrls);
                        }
                        returnData.put(bill.getLong("id"), list);
                    }
                }
            }
        }
    }

    /**
     * Queries the given bills and aliases each type's reconciliation flag field to bankcheckflag
     * (and, for pay and receive bills, the account to accountbank), so callers read every type the
     * same way.
     */
    private DynamicObjectCollection getFundBills(String billType, Set<Long> ids) {
        DynamicObjectCollection bills;
        if (SourceBillTypeEnum.PAYBILL.getValue().equals(billType)
                || SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, bankcheckentity.ebankcheckflag bankcheckflag, payeracctbank accountbank",
                    new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.RECBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, bankcheckentity.ebankcheckflag bankcheckflag, accountbank",
                    new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.TRANSFERBILL.getValue().equals(billType)) {
            // Transfer bills have no flag of their own; the pay bills named in their entries are
            // loaded instead, so the returned rows carry pay bill ids.
            List<String> payBillNos = QueryServiceHelper.query(billType, "id, cas_transferapply_entry.e_paybillno paybillno",
                            new QFilter[]{new QFilter("id", "in", ids)}).stream()
                    .map(p -> p.getString("paybillno")).collect(Collectors.toList());
            logger.info(billType + ids + " query cas_paybill paybillNos: " + payBillNos);
            bills = QueryServiceHelper.query(SourceBillTypeEnum.PAYBILL.getValue(),
                    "id, bankcheckentity.ebankcheckflag bankcheckflag", new QFilter[]{new QFilter("billno", "in", payBillNos)});
        } else if (SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billType) ||
                SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, entrys.bankcheckflag bankcheckflag",
                    new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billType)) {
            // The buy, sell and fee flags are joined into one comma-separated value, e.g. "A,B,C",
            // which callers split back apart.
            bills = QueryServiceHelper.query(billType, "id, buybankcheckflag || ',' || sellingbankcheckflag || ',' || feebankcheckflag as bankcheckflag",
                    new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.TRANSHANDLEBILL.getValue().equals(billType)) {
            // 转手续费单联查电子回单
            bills = QueryServiceHelper.query(billType, "id, beibankcheckflag bankcheckflag",
                    new QFilter[]{new QFilter("id", "in", ids)});
        } else {
            // Other types are expected to have a bankcheckflag field of their own.
            bills = QueryServiceHelper.query(billType, "id, bankcheckflag",
                    new QFilter[]{new QFilter("id", "in", ids)});
        }
        return bills;

    }

    /**
     * Builds a QFilter from the scheme's JSON filter condition against the entity's metadata; a
     * blank condition gives null, meaning no extra restriction.
     */
    private QFilter loadQueryFilter(String condition, String entityId) {
        if (StringUtils.isBlank(condition)) {
            return null;
        } else {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(condition,
                    FilterCondition.class);
            MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityId);
            FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, true);
            filterBuilder.buildFilter(true);
            return filterBuilder.getQFilter();
        }
    }

}
