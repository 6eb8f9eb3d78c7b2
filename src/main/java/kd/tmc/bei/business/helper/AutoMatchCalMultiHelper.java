/*
 * Matches pending bank transaction details against business bills, company by company, and returns
 * each company's comparison results. autoMatchCal first calls getMatchDataList, which loads the
 * enabled smart-match rules for the business type and gathers field lists and pushable query
 * filters from the rule conditions. It then queries the transaction details by id and the bills by
 * business type, and splits both into one CompanyMatchData per company; bills of other
 * organisations sharing the same bank accounts are included. Each CompanyMatchData is then turned
 * by transCalMatchDate into flat maps plus one CompareRuleGroup per rule entry. calForThread runs
 * CompareEngine with SmartRecCompareStrategy over those maps.
 */
package kd.tmc.bei.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.compare.SmartRecCompareStrategy;
import kd.tmc.bei.common.helper.AmountHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.compare.CompareEngine;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.dao.CalMatchData;
import kd.tmc.fbp.common.dao.SmartMatch;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.MatchPlanEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Stateless static helper; the only static state is the logger and the fixed field list used to
 * query rules.
 */
public class AutoMatchCalMultiHelper {
	
	private static final Log logger = LogFactory.getLog(AutoMatchCalMultiHelper.class);
	
	/**
	 * Columns read from cas_smartmatch. Each returned row is one rule entry joined with one org
	 * entry, so a rule appears once per organisation it applies to.
	 */
	private static final String[] staticMatchField = new String[]{"id", "enabledate", "entryentity.id", "entryentity.seq",
		    "entryentity.e_rulesname", "entryentity.e_matchplan_real_TAG", "entryentity.detailcondition_real_TAG", "org_entry.u_org",
		    "entryentity.bizcondition_real_TAG", "entryentity.e_multiplematch", "entryentity.e_isenable", "entryentity.e_matchbyentry" };

	/**
	 * 计算匹配结果
	 * 
	 * @param companyPKs 公司组织集合
	 * @param tdIdMap 公司组织与其下交易明细id的映射
	 * @param biztype 匹配的业务类型
	 * @return 智能匹配规则与匹配结果映射集合
	 */
    public static List<Pair<Object, List<CompareResult>>> autoMatchCal(Set<Object> companyPKs, Map<Object, List<Object>> tdIdMap, MatchBizTypeEnum biztype){

        // Each CompanyMatchData already holds its rules, transaction details, bills and field
        // lists when this call returns.
        List<CompanyMatchData> companyMatchDataList = getMatchDataList(companyPKs, tdIdMap, biztype);
        logger.info("wtpc-companyMatchDataList-size:{}", companyMatchDataList.size());
        List<Pair<Object, List<CompareResult>>> resultList = new ArrayList<>(companyMatchDataList.size());
		logger.info("wtpc-dataList-size:{}", companyMatchDataList.size());
        for (CompanyMatchData matchData : companyMatchDataList) {
            List<DynamicObject> bizBillDCs = matchData.getBizBillDCs();
       		logger.info("wtpc-参与匹配业务单据id:{}", bizBillDCs.size());
            // calForThread returns null when the company has no transaction details, no rules or
            // no bills, so such companies add nothing to the result list.
            Pair<Object,List< CompareResult >> result = calForThread(matchData);
            if(Objects.nonNull(result)){
                resultList.add(result);
            }
        }
        return resultList;
    }

	/**
	 * Builds one CompanyMatchData per company in companyIds. It runs two shared queries, one for
	 * transaction details and one for bills, and then splits the rows by company.
	 */
	private static List<CompanyMatchData> getMatchDataList(Set<Object> companyIds, Map<Object, List<Object>> tdIdMap, MatchBizTypeEnum bizType) {
    	String bizName = getBizName(bizType);
        //获取到符合条件的自动匹配规则
        DynamicObjectCollection smartMatchDOCs = AutoMatchCalMultiHelper.getSmartMatchDOC(bizType);
        Date enableDate = null;
        //查询出对应的交易明细
        //对应的明细查询字段，包含id和需要进行比对的
        Set<String> detailFields = Sets.newHashSetWithExpectedSize(10);
        Set<String> bizFields = Sets.newHashSetWithExpectedSize(10);

        //所有匹配到的交易明细<id>
        List<Object> tdIdList = new ArrayList<>();
        List<CompanyMatchData> companyMatchDataList = new ArrayList<>(10);
        // Rule rows are grouped by their organisation id. A company with no rows of its own falls
        // back to the rows grouped under 0L.
        Map<Long, List<DynamicObject>> smartMatchDOCMap = smartMatchDOCs.stream().collect(Collectors.groupingBy(v->v.getLong("org_entry.u_org")));
        
        boolean matchByEntryHasAny = false;

        //交易明细条件
        Set<QFilter> detailQFs = new HashSet<>(10);
        //业务单据条件
        Set<QFilter> bizQFs = new HashSet<>(10);
        // A company whose rules cannot all be pushed into the query needs it unfiltered.
        boolean detailQFsUnbound = false;
        boolean bizQFsUnbound = false;
        int index = 0;
        // The ids listed for every company are collected into one list so the transaction details
        // are fetched in a single batched query.
        for (Object companyId : companyIds) {
        	// tdIdMap must hold an entry for every id in companyIds, because the list returned by
        	// get is passed straight to addAll.
        	tdIdList.addAll(tdIdMap.get(companyId));
        	CompanyMatchData matchData = new CompanyMatchData();
        	DynamicObjectCollection finalSmartMatchDOCs = new DynamicObjectCollection();
        	if (smartMatchDOCMap.containsKey(companyId)) {
        		finalSmartMatchDOCs.addAll(smartMatchDOCMap.get(companyId));
        	} else if (smartMatchDOCMap.containsKey(0L)) {
        		finalSmartMatchDOCs.addAll(smartMatchDOCMap.get(0L));
        	}
            matchData.setBizName(bizName);
            matchData.setCompanyId(companyId);;
            matchData.setSmartmatchDCs(finalSmartMatchDOCs);
            companyMatchDataList.add(matchData);
            
            // The flags stay true while every rule condition seen so far for this company could be
            // turned into a query filter. Once a flag turns false, later rules of this company
            // skip the filter build for that side.
            boolean detailNotExistExpression = Boolean.TRUE;
            boolean bizNotExistExpression = Boolean.TRUE;
            
            Set<QFilter> companyDetailQFs = new HashSet<>(10);
            Set<QFilter> companyBizQFs = new HashSet<>(10);
            for (DynamicObject smartmatchDC : finalSmartMatchDOCs) {
            	Date enableDateDc = smartmatchDC.getDate("enabledate");
            	// The first rule row seen sets enableDate. A later row replaces it only when both
            	// dates are non-null and the row's date is earlier, so the earliest enable date
            	// across all companies' rules bounds both queries.
            	if (index == 0 || (null != enableDate && null != enableDateDc && enableDate.after(enableDateDc))) {
            		enableDate = enableDateDc;
            	}
            	index++;
            	String matchplan = smartmatchDC.getString("entryentity.e_matchplan_real_TAG");
            	String detailCondition = smartmatchDC.getString("entryentity.detailcondition_real_TAG");
            	String bizCondition = smartmatchDC.getString("entryentity.bizcondition_real_TAG");
            	boolean matchByEntry = smartmatchDC.getBoolean("entryentity.e_matchbyentry");
            	matchByEntryHasAny = matchByEntryHasAny || matchByEntry;
            	
            	// Rule entries with an empty match plan are skipped here, and they are skipped
            	// again when rule groups are built in transCalMatchDate.
            	if (!EmptyUtil.isEmpty(matchplan)) {
            		JSONArray matchplanArr = (JSONArray) JSONObject.parse(matchplan);
                    List<SmartMatch> smartMatches = matchplanArr.toJavaList(SmartMatch.class);
                    // buildNeedFields adds to and returns the same set. Because detailFields and
                    // bizFields are created once outside the company loop, every company ends up
                    // sharing one set that holds the fields of all companies' rules.
                    detailFields = buildNeedFields(detailFields, detailCondition);
                    bizFields = buildNeedFields(bizFields, bizCondition);
                    
                    //交易明细行条件
                    if (detailNotExistExpression) {
                    	// A rule whose detail condition is empty or uses an expression makes
                    	// buildQFilters report false. The company's collected detail filters are
                    	// then dropped, because its rows cannot be narrowed in the query.
                    	BuildFilterInfo result = buildQFilters(detailCondition, "bei_transdetail_cas");
                        detailNotExistExpression = result.getNotExistExpression();
                        if (detailNotExistExpression) {
                        	Set<QFilter> detailQF = result.getFilterList();
                            if (detailQF.size() > 0) {
                            	companyDetailQFs.addAll(detailQF);
                            }
                        } else {
                        	companyDetailQFs.clear();
                        }
                    }
                    
                    //单据头条件
        			if (bizNotExistExpression) {
        				// The bill-header condition is handled in the same way as the detail
        				// condition, against the bill entity chosen by the business type.
        				BuildFilterInfo result = buildQFilters(bizCondition, bizName);
                        bizNotExistExpression = result.getNotExistExpression();
                        if (bizNotExistExpression) {
                        	Set<QFilter> bizQF = result.getFilterList();
                            if (bizQF.size() > 0) {
                            	companyBizQFs.addAll(bizQF);
                            }
                        } else {
                        	companyBizQFs.clear();
                        }
        			}
        			// Each match-plan row names a transaction field and a bill field to compare,
        			// so both must be among the selected columns.
        			for (SmartMatch sm : smartMatches) {
        				detailFields.add(sm.getTransdetailfields());
        				bizFields.add(sm.getBizfields());
        			}
            	}
            }
            // Each company's filters are added to the shared sets and later ORed together, so a
            // row that satisfies any company's conditions is fetched.
            detailQFs.addAll(companyDetailQFs);
            bizQFs.addAll(companyBizQFs);
            // When any single company cannot bound its query, the flag stays set and the shared
            // filter set is cleared after the loop.
            detailQFsUnbound = detailQFsUnbound || !detailNotExistExpression;
            bizQFsUnbound = bizQFsUnbound || !bizNotExistExpression;
            
          //设置ID
            detailFields.add("id");

            detailFields.add("company");
            detailFields.add("bizdate");
            detailFields.add("createtime");
            detailFields.add("accountbank");
            bizFields.add("id");
            bizFields.add("createtime");

            // Agent-pay bills matched per entry need the entry id. Whenever either amount column
            // is requested, both are added so the encrypted amount can be decoded into e_amount.
            if (MatchBizTypeEnum.AGENTPAY == bizType && matchByEntryHasAny) {
            	//代付关联分录参数
                bizFields.add("entry.id");
                if (bizFields.contains("entry.e_encryptamount") || bizFields.contains("entry.e_amount")) {
                	bizFields.add("entry.e_encryptamount");
                	bizFields.add("entry.e_amount");
                }
                bizFields.add("entry.e_bankcheckflag");
            }

            // Transfer-up and transfer-down bills are split by company and carry entry data under
            // entrys. Other bill types are split by scorg for TRANSHANDLE and by org for the rest.
            if (MatchBizTypeEnum.TRANSUP == bizType || MatchBizTypeEnum.TRANSDOWN == bizType) {
                bizFields.add("entrys.id");
                bizFields.add("entrys.subacct_company");
                bizFields.add("company");
                bizFields.add("transbilldate");
                bizFields.add("entrys.bankcheckflag");
                bizFields.add("ismatchbyhead");
            }
            else {
                bizFields.add("bizdate");
                if (MatchBizTypeEnum.TRANSHANDLE == bizType) {
                    bizFields.add("scorg");
                    bizFields.add("beibankcheckflag");
                } else {
                    bizFields.add("org");
                    bizFields.add("bankcheckflag");
                }
            }
            
            // Both setters receive the shared sets, so later companies' additions still reach
            // earlier companies.
            if (Objects.isNull(matchData.getDetailFields())) {
            	matchData.setDetailFields(detailFields);
            }
            if (Objects.isNull(matchData.getBizFields())) {
            	matchData.setBizFields(bizFields);
            }
		}

        if (detailQFsUnbound) {
        	detailQFs.clear();
        }
        if (bizQFsUnbound) {
        	bizQFs.clear();
        }

        //银行交易流水
        QFilter qFilter = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        // getFilterFromList returns null when no filter is left, for example after an unbound rule
        // cleared the set.
        QFilter detailQFilter = getFilterFromList(detailQFs);
        qFilter.and(detailQFilter);

        // When no rule row carries an enable date, there is no lower bound on the transaction
        // business date.
        if (null != enableDate) {
        	qFilter.and(new QFilter("bizdate", ">=", enableDate));
        }
        // Details are loaded in batches by id from tdIdList and restricted to pending records plus
        // the combined rule filters.
        List<DynamicObject> transDetails = BatchQueryHelper.batchQuery(tdIdList,"bei_transdetail_cas", "id",
        		String.join(",", detailFields), qFilter);

        Map<String, DynamicProperty> transFilterProperties = null;
        if (!transDetails.isEmpty()) {
        	// The property map for condition evaluation is built from the first row only and
        	// shared by every company, because all rows come from one query with one field list.
        	transFilterProperties = getFilterProperties(transDetails.get(0), "bei_transdetail_cas");
        }
        
        // Details are split by their company value. A company with no rows gets an empty list in
        // the loop below.
        Map<Object, List<DynamicObject>> tdMap = transDetails.stream().collect(Collectors.groupingBy(v -> v.get("company")));
        
        Map<Object, List<Object>> tUseCompanys = new HashMap<>(companyMatchDataList.size());
        //账号的使用组织需要额外的sql语句查询
        List<Object> accountIdList = new ArrayList<>();
        for (CompanyMatchData matchData : companyMatchDataList) {
        	if (tdMap.containsKey(matchData.getCompanyId()) && tdMap.get(matchData.getCompanyId()) != null) {
        		matchData.setTransdetails(tdMap.get(matchData.getCompanyId()));
        	} else {
        		matchData.setTransdetails(new ArrayList<>(0));
        	}
        	matchData.setTransFilterProperties(transFilterProperties);
        	
        	// The distinct bank accounts of the company's details are used twice: to find other
        	// organisations using those accounts, and to restrict the bill query.
        	Set<Object> accountIdSet = matchData.getTransdetails().stream().filter(o -> o.get("accountbank") != null)
			.map(o -> o.get("accountbank")).collect(Collectors.toSet());
        	accountIdList.addAll(new ArrayList<>(accountIdSet));
        	
        	List<Object> tUseCompanyIds = getUseCompanyIds(accountIdSet);
        	// The company itself is removed, so its own bills are not added a second time below.
        	tUseCompanyIds.remove(matchData.getCompanyId());
        	tUseCompanys.put(matchData.getCompanyId(), tUseCompanyIds);
		}
        
        
        Set<String> finalBizFields = bizFields;
        //参与匹配的业务单据
        DynamicObjectCollection bizBillDCs = getTargetBizBills(enableDate, bizType, finalBizFields, matchByEntryHasAny, bizQFs, new HashSet<>(accountIdList));
        
        Map<Object, List<DynamicObject>> bizMap = null;
        // The grouping key must match the organisation field that the field lists added for this
        // business type.
        if (MatchBizTypeEnum.TRANSUP == bizType || MatchBizTypeEnum.TRANSDOWN == bizType) {
        	bizMap = bizBillDCs.stream().collect(Collectors.groupingBy(v -> v.get("company")));
        } else {
        	if (MatchBizTypeEnum.TRANSHANDLE == bizType) {
	            bizMap = bizBillDCs.stream().collect(Collectors.groupingBy(v -> v.get("scorg")));
            } else {
            	bizMap = bizBillDCs.stream().collect(Collectors.groupingBy(v -> v.get("org")));
            }
        }
		//查看所有业务单据属于的组织
		logger.info("wtpc-所有业务单据的组织{}", JSON.toJSONString(bizMap.keySet()));
		Map<String, DynamicProperty> bizFilterProperties = null;
		if (!bizBillDCs.isEmpty()) {
			bizFilterProperties = getFilterProperties(bizBillDCs.get(0), bizName);
		}
		List<DynamicObject> tBizBillDCs = null;
		for (CompanyMatchData matchData : companyMatchDataList) {
			tBizBillDCs = new ArrayList<>(0);
			// A company's bill list holds its own bills plus those of every organisation that uses
			// one of its detail accounts. Example: if company 1's account is also used by org 2,
			// company 1 gets the bills of both 1 and 2.
			if (bizMap.containsKey(matchData.getCompanyId())) {
				tBizBillDCs.addAll(bizMap.get(matchData.getCompanyId()));
			}
			for (Object tUseCompany : tUseCompanys.get(matchData.getCompanyId())) {
				if (bizMap.containsKey(tUseCompany)) {
					tBizBillDCs.addAll(bizMap.get(tUseCompany));	
				}
			}
			matchData.setBizBillDCs(tBizBillDCs);
			matchData.setBizFilterProperties(bizFilterProperties);
		}
		logger.info("wtpc-参与匹配业务单据共{}，交易明细共{}", bizBillDCs.size(), transDetails.size());
		return companyMatchDataList;
	}

    /**
     * ORs every filter in the set into the first one taken from the set. An empty or null set
     * yields null.
     */
    private static QFilter getFilterFromList(Set<QFilter> qFs) {
    	QFilter qFilter = null;
    	if(qFs != null && qFs.size() > 0) {
    		for (QFilter qf : qFs) {
				if (qFilter == null) {
					qFilter = qf;
				} else {
					qFilter.or(qf);
				}
			}
    	}
		return qFilter;
	}

	/**
	 * Maps the business type to the bill entity name. Types not listed yield an empty string.
	 */
	private static String getBizName(MatchBizTypeEnum bizType) {
		String bizName = "";
        if(MatchBizTypeEnum.PAY == bizType){
            bizName = "cas_paybill";
        }else if(MatchBizTypeEnum.REC == bizType){
            bizName = "cas_recbill";
        }else if(MatchBizTypeEnum.AGENTPAY == bizType){
            bizName = "cas_agentpaybill";
        }else if(MatchBizTypeEnum.TRANSUP == bizType){
            bizName = "fca_transupbill";
        }else if(MatchBizTypeEnum.TRANSDOWN == bizType){
            bizName = "fca_transdownbill";
        }else if(MatchBizTypeEnum.TRANSHANDLE == bizType){
            bizName = "ifm_transhandlebill";
        }
		return bizName;
	}

	/**
	 * Returns the distinct use-organisation ids recorded in t_bd_accountbanks_U for the given bank
	 * accounts, or an empty list when there are none.
	 */
	private static List<Object> getUseCompanyIds(Set<Object> accountIdSet) {
    	if (accountIdSet != null && accountIdSet.size() >= 1) {
    		String sql = "select distinct a.fuseorgid from t_bd_accountbanks_U a where a.fdataid in (%s)";
        	// The ids are placed into the SQL text as strings, so the account id values must
        	// render as plain numbers.
        	List<String> idList = accountIdSet.stream().distinct().map(o -> o.toString()).collect(Collectors.toList());
    		List<String> batchIds = null;
        	Set<Long> useOrgIds = new HashSet<>(10);
        	//分批查询，每批最多900个
        	int tMaxSize = 900;
    		// Each pass takes at most 900 ids from the head of idList.
    		while (idList.iterator().hasNext()) {
    			if (idList.size() > tMaxSize) {
    				batchIds = idList.subList(0, tMaxSize);
    			}else {
    				batchIds = idList;
    			}
    			// The rows are read from the basedata route, and the shared set removes duplicate
    			// organisations across batches.
    			DB.query(DBRoute.basedata, String.format(sql, String.join(",", batchIds)), rs -> {
                    while (rs.next()) {
                    	useOrgIds.add(rs.getLong("fuseorgid"));
                    }
                    return null;
                });
    			// batchIds is a subList view, or the list itself, so clearing it also removes
    			// those ids from idList. This is what ends the loop. Example: 2000 ids run as
    			// batches of 900, 900 and 200.
    			batchIds.clear();
    		}
    		
    		return new ArrayList<>(useOrgIds);
		} else {
			return new ArrayList<>(0);
		}
	}


	/**
	 * Converts one company's data and runs the comparison. The returned pair holds the id of the
	 * company's first rule row and the engine results.
	 */
	private static Pair<Object,List<CompareResult>> calForThread(CompanyMatchData matchData) {
        logger.info("------异步调用计算开始,: " + Thread.currentThread().getName() + ": " + Thread.currentThread().getId());
		// A null result means there were no details, rules or bills, and the comparison is
		// skipped.
		CalMatchData md = transCalMatchDate(matchData);
		if (md == null) {
			return null;
		}
		List<Map<String, Object>> tarDataList = md.getTarDataList();
		List<Object> tarIdList = tarDataList.stream().map(i-> i.get("id")).collect(Collectors.toList());
		logger.info("wtpc-最终传输到匹配引擎的业务单据 id:" + JSON.toJSONString(tarIdList));
		CompareEngine engine = new CompareEngine(md.getSrcDataList(), md.getTarDataList());
        logger.info("自动匹配==========源数据数量:"+md.getSrcDataList().size()+"; 目标数据数量:"+md.getTarDataList().size());

        // The strategy receives every rule group, and each group limits which source and target
        // ids it may pair.
        SmartRecCompareStrategy strategy = new SmartRecCompareStrategy(md.getCompareRuleGroupList());
        List<CompareResult> resultList = engine.compare(strategy);
        logger.info("------异步调用计算完成,: " + Thread.currentThread().getName() + ": " + Thread.currentThread().getId() + "------");
        return Pair.of(md.getRuleId(),resultList);
	}

    /**
     * Builds the engine input. Details become source maps, bills become target maps, and each rule
     * entry becomes a CompareRuleGroup whose id sets record which rows satisfy its conditions.
     */
    private static CalMatchData transCalMatchDate(CompanyMatchData matchData) {
    	
    	String bizName = matchData.getBizName();
		List<DynamicObject> transDetails = matchData.getTransdetails();
    	// Returning null here, or when rules or bills are missing below, tells calForThread to
    	// skip the company.
    	if (CollectionUtils.isEmpty(transDetails)) {
    		return null;
    	}
    	Set<String> detailFields = matchData.getDetailFields();
    	Set<String> detailDateFields = getDateFields("bei_transdetail_cas");
    	Set<String> bizFields = matchData.getBizFields();
    	Set<String> bizDateFields = getDateFields(bizName);
    
        
        //生成规则组List
        List<CompareRuleGroup> compareRuleGroupList = new ArrayList<>(10);
        
        DynamicObjectCollection smartmatchDCs = matchData.getSmartmatchDCs();
        if (smartmatchDCs == null || smartmatchDCs.isEmpty()) {
        	return null;
        }
        //转换为源数据结构MAP,源数据,交易流水
        List<Map<String, Object>> srcDataList = new ArrayList<>(transDetails.size());
        // Date fields are stored as "yyyy-MM-dd" strings, with an empty string for a null date, so
        // that day-level equality is compared as text.
        for (DynamicObject orgTransdetail : transDetails) {
        	Map<String, Object> srcDataMap = new HashMap<>();
            for (String detailField : detailFields) {
            	if (detailDateFields.contains(detailField)) {
            		Date date = orgTransdetail.getDate(detailField);
            		String dateStr = "";
            		if (!EmptyUtil.isEmpty(date)) {
            			dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
            		} 
            		// bizdate and createtime are also kept as Date values under __bizdate and
            		// __createtime. The business date is first passed through
            		// DateUtils.getDataFormat.
            		if ("bizdate".equals(detailField)) {
            			if (!EmptyUtil.isEmpty(date)) {
            				date = DateUtils.getDataFormat(date, true);
            			}
            			srcDataMap.put("__bizdate", date);
    				} else if ("createtime".equals(detailField)) {
    					srcDataMap.put("__createtime", date);
    				}
            		srcDataMap.put(detailField, dateStr);
            	} else {
            		Object detailValue = orgTransdetail.get(detailField);
                    // Trailing zeros are stripped so equal amounts compare equal. Example: 100.00
                    // becomes the plain string "100" and then BigDecimal 100, the same value that
                    // 100.0 produces.
                    if (detailValue instanceof BigDecimal) {
                    	detailValue = new BigDecimal(((BigDecimal) detailValue).stripTrailingZeros().toPlainString());
                    }
                    srcDataMap.put(detailField, detailValue);
            	}
			}
            srcDataList.add(srcDataMap);
        }
        
        logger.info("=========符合自动匹配规则条数smartmatchDCs:"+smartmatchDCs.size());

        //转换为目标数据结构MAP,目标数据,业务单据
        List<DynamicObject> bizBillDCs = matchData.getBizBillDCs();
        if (bizBillDCs == null || bizBillDCs.isEmpty()) {
        	return null;
        }
        logger.info("wtpc-transCalMatchDate:" + bizBillDCs.size());
        List<Map<String, Object>> tarDataList = new ArrayList<>(bizBillDCs.size());
        // Bills are flattened the same way as details. A bill's bizdate or transbilldate fills
        // __bizdate.
        for (DynamicObject bizBillDy : bizBillDCs) {
            Map<String, Object> recBillMap = Maps.newHashMapWithExpectedSize(bizFields.size());
            for (String bizField : bizFields) {
            	if (bizDateFields.contains(bizField)) {
            		Date date = bizBillDy.getDate(bizField);
            		String dateStr = "";
            		if (!EmptyUtil.isEmpty(date)) {
            			dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
            		}
            		if ("bizdate".equals(bizField)
            				|| "transbilldate".equals(bizField)) {
            			if (!EmptyUtil.isEmpty(date)) {
            				date = DateUtils.getDataFormat(date, true);
            			}
            			recBillMap.put("__bizdate", date);
    				} else if ("createtime".equals(bizField)) {
    					recBillMap.put("__createtime", date);
    				}
            		recBillMap.put(bizField, dateStr);
            	} else {
            		Object bizValue = bizBillDy.get(bizField);
                    if (bizValue instanceof BigDecimal) {
                    	bizValue = new BigDecimal(((BigDecimal) bizValue).stripTrailingZeros().toPlainString());
                    }
                    recBillMap.put(bizField, bizValue);
            	}
			}
            
          //每个分录生成一组数据
            Object id = recBillMap.get("id");
            // When the row carries an entry id, two targets are emitted. The first copy keeps the
            // bill id. The second swaps keys so that id holds the entry id and entry.id holds the
            // bill id. Example: bill 7 with entry 70 gives {id 7, entry.id 70} and {id 70,
            // entry.id 7}.
            for (String entryKey : Arrays.asList("entry.id", "entrys.id")) {
            	if (recBillMap.containsKey(entryKey)) {
            		tarDataList.add(new HashMap<>(recBillMap));
            		recBillMap.put("id", recBillMap.get(entryKey));
                	recBillMap.put("entry.id", id);
    			}
			}
            
            // The row is always emitted; when entry keys exist, it is the swapped form.
            tarDataList.add(recBillMap);
        }
        
        // One rule group per rule row, taken in the query order of entry sequence.
        for (DynamicObject smartmatchDC : smartmatchDCs) {
        	String matchplan = smartmatchDC.getString("entryentity.e_matchplan_real_TAG");
        	if (EmptyUtil.isEmpty(matchplan)) {
        		continue;
        	}
        	Long entryRuleId = smartmatchDC.getLong("entryentity.id");
        	String detailCondition = smartmatchDC.getString("entryentity.detailcondition_real_TAG");
        	String bizCondition = smartmatchDC.getString("entryentity.bizcondition_real_TAG");
        	Boolean isMultMatch = smartmatchDC.getBoolean("entryentity.e_multiplematch");
        	boolean matchByEntry = smartmatchDC.getBoolean("entryentity.e_matchbyentry");
        	JSONArray matchplanArr = (JSONArray) JSONObject.parse(matchplan);
            List<SmartMatch> smartMatches = matchplanArr.toJavaList(SmartMatch.class);

            //生成规则List
            List<CompareRule> rules = new ArrayList<>(smartMatches.size());
            // Source ids are the details that pass the rule's detail condition, or all details
            // when the condition is empty. The property map is null only when the detail query
            // returned nothing.
            Set<Object> srcIdSet = new HashSet<>(10);
            Map<String, DynamicProperty> transFilterProperties = matchData.getTransFilterProperties();
            if (transFilterProperties != null) {
            	matchRule(transFilterProperties, "bei_transdetail_cas", matchData.getTransdetails(), detailCondition, srcIdSet, false);
            }
            Set<Object> tarIdSet = new HashSet<>(10);
            Map<String, DynamicProperty> bizFilterProperties = matchData.getBizFilterProperties();
            if (bizFilterProperties != null) {
            	// For per-entry agent-pay or transfer rules, target ids are entry ids, which match
            	// the swapped target maps built above.
            	matchRule(bizFilterProperties, bizName, bizBillDCs, bizCondition, tarIdSet, matchByEntry);
            }

            //分录规则转换
            for (SmartMatch sm : smartMatches) {
            	// Each match-plan row becomes one CompareRule, in plan order.
            	rules.add(transRule(sm));
            }
            CompareRuleGroup compareRuleGroup = new CompareRuleGroup();
            compareRuleGroup.setCompareRuleList(rules);
            // This flag decides whether the group may produce more than one result for a record.
            compareRuleGroup.setEnableMultiRes(isMultMatch);
            compareRuleGroup.setSrcIdSet(srcIdSet);
            compareRuleGroup.setTarIdSet(tarIdSet);
            compareRuleGroup.setRuleId(entryRuleId);

            compareRuleGroupList.add(compareRuleGroup);
		}
        CalMatchData md = new CalMatchData();
        // The pair key is the header id of the first rule row, even when the company's rows come
        // from several rule headers.
        md.setRuleId(smartmatchDCs.get(0).getLong("id"));
        md.setCompareRuleGroupList(compareRuleGroupList);
        md.setSrcDataList(srcDataList);
        md.setTarDataList(tarDataList);
    	return md;
	}

	/**
	 * Loads bills through the base filter from AutoMatchHelper, which takes the business type, the
	 * accounts and the enable date, together with the ORed rule filters.
	 */
	private static DynamicObjectCollection getTargetBizBills(Date enableDate, MatchBizTypeEnum biztype, 
			Set<String> finalBizFields, boolean matchByEntry, Set<QFilter> bizQFs, Set<Object> accountIdSet) {
    	
		String bizEntityName = getBizName(biztype);
    	QFilter billFilter = AutoMatchHelper.getBillFilter(biztype, true, accountIdSet, enableDate);
    	QFilter qFilter = getFilterFromList(bizQFs);
    	
        long time = System.currentTimeMillis();
        //查询待匹配的业务单据列表
        DynamicObjectCollection billCol = QueryServiceHelper.query(bizEntityName, String.join(",", finalBizFields),
                new QFilter[]{billFilter,qFilter});
        logger.info("根据基础过滤条件获取到的业务单据数量：{}", billCol.size());
        long costMs = System.currentTimeMillis() - time;
        logger.info("getBizListCostMS: {}", costMs);
        String tEncryptAmountKey = "entry.e_encryptamount";
        // For per-entry agent pay, e_amount is overwritten with the amount decoded by AmountHelper
        // from e_encryptamount, on every row where that field is non-empty.
        if (MatchBizTypeEnum.AGENTPAY == biztype && matchByEntry && finalBizFields.contains(tEncryptAmountKey)) {
        	//解析金额,通过此字段
                billCol.stream().filter(bill -> EmptyUtil.isNoEmpty(bill.getString(tEncryptAmountKey)))
                    .forEach(bill -> bill.set("entry.e_amount", AmountHelper.decodeAmount(bill.getString(tEncryptAmountKey))));
        }
        return billCol;
	}

	/**
	 * Adds to idSet the id of every record in dataCols that satisfies conditionStr. With an empty
	 * condition, every record's id is added.
	 */
	private static void matchRule(Map<String, DynamicProperty> filterProperties, String entityName, List<DynamicObject> dataCols, String conditionStr, Set<Object> idSet, boolean matchByEntry) {
		if (EmptyUtil.isNoEmpty(conditionStr)) {
			// The condition is turned into a full formula for the entity, then evaluated per
			// record through FormulaGetHandle using the property map. Boolean.FALSE is passed as
			// the default result.
			CRCondition filterObj = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
			String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, Boolean.FALSE);
            for (DynamicObject dataCol : dataCols) {
    			if ((Boolean)basebillFilterHandle.GetVchFldValue(filterProperties, dataCol, null)) {
					// The per-entry id is used only for cas_agentpaybill (entry.id) and for the
					// two transfer bills (entrys.id). Other entities always use id.
					if (matchByEntry && "cas_agentpaybill".equals(entityName)) {
						idSet.add(dataCol.get("entry.id"));
					} else if (matchByEntry && ("fca_transupbill".equals(entityName) || "fca_transdownbill".equals(entityName))) {
						idSet.add(dataCol.get("entrys.id"));
					} else {
						idSet.add(dataCol.get("id"));
					}
				}
            }
		} else {
			for (DynamicObject dataCol : dataCols) {
				if (matchByEntry && "cas_agentpaybill".equals(entityName)) {
					idSet.add(dataCol.get("entry.id"));
				} else if (matchByEntry && ("fca_transupbill".equals(entityName) || "fca_transdownbill".equals(entityName))) {
					idSet.add(dataCol.get("entrys.id"));
				} else {
					idSet.add(dataCol.get("id"));
				}
		    }
		}
	}

	/**
	 * Collects the property paths the formula evaluator can read from rows shaped like info, keyed
	 * by path, such as "a" or "a.b" for base-data field a with sub-field b.
	 */
	private static Map<String, DynamicProperty> getFilterProperties(DynamicObject info, String entityName) {
		Map<String, DynamicProperty> fldProperties = new HashMap<>(16);
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
        	// Properties without an alias are skipped, as are names containing "_id".
        	if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
        	String propName = property.getName();
        	if (propName.contains("_id")) {
                continue;
            }
        	// Base-data properties are expanded into their sub-fields. A sub-field that is itself
        	// base data is expanded one more level, so paths are at most three parts long.
        	if (property instanceof BasedataProp) {
        		BasedataProp bdProp = (BasedataProp) property;
        		DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
        		for (IDataEntityProperty prop : bdProperties) {
        			if (StringUtils.isBlank(prop.getAlias())) {
                        continue;
                    }
        			String secPropName = propName + "." +prop.getName();
        			if (prop instanceof BasedataProp) {
                		BasedataProp tProp = (BasedataProp) prop;
                		DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                		for (IDataEntityProperty tp : tProperties) {
                			if (StringUtils.isBlank(tp.getAlias())) {
                                continue;
                            }
                            selProps.add(secPropName + "." + tp.getName());
                		}
                	} else {
                		selProps.add(secPropName);
                	}
				}
        	} else {
        		selProps.add(propName);
        	}
        }
        
        // Only paths present in the queried row's type are kept, because the query selected just
        // some columns.
        DynamicObjectType dType = info.getDynamicObjectType();
        for (String prop : selProps) {
        	if (dType.getProperty(prop) != null) {
        		fldProperties.put(prop, dType.getProperty(prop));
        	}
        }
        return fldProperties;
	}
	
	/**
	 * Adds the field name of each filter row in the serialized condition to neededFields and
	 * returns the same set.
	 */
	private static Set<String> buildNeedFields(Set<String> neededFields, String conditionStr) {
		if (!EmptyUtil.isEmpty(conditionStr)) {
			CRCondition filterObj = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
			List<SimpleFilterRow> filterRow = filterObj.getFilterCondition().getFilterRow();
			for (SimpleFilterRow simpleFilterRow : filterRow) {
				String fieldName = simpleFilterRow.getFieldName();
				neededFields.add(fieldName);
			}
		}
		return neededFields;
	}
	
	/**
	 * Turns a serialized condition into query filters. notExistExpression is true only when the
	 * condition is non-empty and has no expression; in every other case the filter set is empty.
	 */
	private static BuildFilterInfo buildQFilters(String conditionStr, String mainEntityType) {
		BuildFilterInfo result = new BuildFilterInfo();
		Set<QFilter> filterList = new HashSet<>();
		if (!EmptyUtil.isEmpty(conditionStr)) {
			CRCondition filterObj = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
			//检验表达式是否有值 没值才支持拼接过滤条件
			if (filterObj.getExpression().isEmpty()) {
				// The filter rows are converted by FilterBuilder into one QFilter for the entity.
				MainEntityType dataType = EntityMetadataCache.getDataEntityType(mainEntityType);
				FilterBuilder fb = new FilterBuilder(dataType, filterObj.getFilterCondition(), true);
				fb.buildFilter(true);
				QFilter conditionFilter = fb.getQFilter();
				filterList.add(conditionFilter);
				result.setFilterList(filterList);
				result.setNotExistExpression(Boolean.TRUE);
			} else {
				// A condition with an expression cannot be pushed into the query, so false tells
				// the caller to leave that side unfiltered.
				filterList.clear();
				result.setFilterList(filterList);
				result.setNotExistExpression(Boolean.FALSE);
			}
		} else {
			// An empty condition is also reported as false, which makes the caller drop the
			// company's filters for that side.
			filterList.clear();
			result.setFilterList(filterList);
			result.setNotExistExpression(Boolean.FALSE);
		}
		return result;
    }
	
	/**
	 * 查询符合条件的自动匹配规则
	 */
	public static DynamicObjectCollection getSmartMatchDOC(MatchBizTypeEnum biztype) {

		QFilter rulCommonFilter = getRulCommonFilter(biztype.getValue());
		// Rows come back ordered by entry sequence, which fixes the order of rule groups.
		return QueryServiceHelper.query("cas_smartmatch",
				String.join(",", staticMatchField),
				new QFilter[] { rulCommonFilter }, "entryentity.seq asc");
	}
	
	/**
	 * Reports whether an enabled rule header exists for the type that either lists one of the
	 * companies or has no organisation. Entry-level enablement is not checked here.
	 */
	public static boolean isExistSmartRule(Set<Object> companyPKs, MatchBizTypeEnum biztype) {
		QFilter commonFilter = new QFilter("biztype", "=", biztype.getValue())
				.and(new QFilter("enable", "=", "1"));
		// A null organisation counts as a rule for all companies.
		QFilter orgFilter = new QFilter("org_entry.u_org", "in", companyPKs).or(QFilter.isNull("org_entry.u_org"));
		if (TmcDataServiceHelper.exists("cas_smartmatch", new QFilter[] {commonFilter, orgFilter})) {
			return true;
		}
		return false;
	}

	/**
	 * 自动匹配规则的过滤条件
	 * @param type 业务类型
	 */
	private static QFilter getRulCommonFilter(String type) {

		// Requires the rule header and the rule entry to both be enabled.
		QFilter filter = new QFilter("biztype", "=", type)
				.and(new QFilter("enable", "=", "1"))
				.and(new QFilter("entryentity.e_isenable", "=", "1"));

		logger.info("自动匹配规则的过滤条件" + filter.toString());

		return filter;
	}

	/**
	 * Returns the full names of the entity's filter fields typed as date, time, date-time,
	 * modify-date or create-date. These fields are flattened to date strings.
	 */
	private static Set<String> getDateFields(String entryName) {
		Set<String> dateFields = new HashSet<>();
		MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
		List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
		for (FilterField transField : transFields) {
			IDataEntityProperty fieldProp = transField.getFieldProp();
			// Fields of any other type keep their raw value in the flattened maps.
			if (fieldProp instanceof DateProp || fieldProp instanceof TimeProp
					|| fieldProp instanceof DateTimeProp || fieldProp instanceof ModifyDateProp 
					|| fieldProp instanceof CreateDateProp) {
				dateFields.add(transField.getFullFieldName());
			}
		}
		return dateFields;
	}
	
	/**
	 * Converts one match-plan row into a CompareRule. The plan's transaction field is the source
	 * property and its bill field is the target.
	 */
	private static CompareRule transRule(SmartMatch sm) {

        CompareRule rule = new CompareRule();
        rule.setSymbol(transSymbol(sm.getRelation()));
        // For string matching, extraVal 1 marks LIKE, -1 marks LIKERIGHT and 0 marks any other
        // mode, such as LIKEBOTH.
        if (CompareRule.Symbol.STR_MATCH.equals(rule.getSymbol())) {
        	if (MatchPlanEnum.LIKE.getValue().equals(sm.getRelation())) {
        		rule.setExtraVal(1);
        	} else if (MatchPlanEnum.LIKERIGHT.getValue().equals(sm.getRelation())) {
        		rule.setExtraVal(-1);
			} else {
				rule.setExtraVal(0);
			}
        }
        // A non-empty num replaces that extraVal. Text that is not an integer is rethrown as
        // IllegalArgumentException.
        if (!StringUtils.isEmpty(sm.getNum())) {
            try {
                rule.setExtraVal(Integer.valueOf(sm.getNum()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
        }
        rule.setPropNameSrc(sm.getTransdetailfields());
        rule.setPropNameTgt(sm.getBizfields());
        // Null matching is set only when the text is non-blank. "true" in any letter case gives
        // true, and any other text gives false.
        if (StringUtils.isNotBlank(sm.getIsnullmatch())) {
        	rule.setNullMatch(Boolean.parseBoolean(sm.getIsnullmatch()));
		}
        return rule;
    }
	
	/**
	 * Maps a plan relation to an engine symbol. Any relation not listed, including null, gives
	 * EQUALS.
	 */
	private static CompareRule.Symbol transSymbol(String relation) {

        if(MatchPlanEnum.DIFF.getValue().equals(relation)){
            return CompareRule.Symbol.DATE_DIFF;
        }else if(MatchPlanEnum.LIKE.getValue().equals(relation) || MatchPlanEnum.LIKERIGHT.getValue().equals(relation)
        		|| MatchPlanEnum.LIKEBOTH.getValue().equals(relation)){
            return CompareRule.Symbol.STR_MATCH;
        }else {
            return CompareRule.Symbol.EQUALS;
        }
    }
	
	/**
	 * 金额密文反解析
	 */
    public static BigDecimal decodeAmountOld(String encryptAmount){
        // A null or blank input yields zero.
        if(encryptAmount== null || encryptAmount.trim().isEmpty()){
            return BigDecimal.ZERO;
        }
        // The Base64 text is decoded and the bytes are read as a decimal string in the platform
        // charset. Invalid Base64 or non-numeric text makes this call throw.
        byte[] origin = Base64.getDecoder().decode(encryptAmount);
        return new BigDecimal(new String(origin));
    }
    
}
