/*
 * Validates imported bank transaction detail rows before they are saved, attaching error messages
 * to each failing row rather than throwing. getSelector makes the fields read here available on
 * the entities. validate first runs two batch-wide queries: the settlement centre bank ids, and
 * the already imported records that share any of the batch's detail ids. Each row then goes to
 * updateDataValidate or newDataValidate depending on whether it was loaded from the database.
 * After that come the amount, currency, cached account-level and period-closing checks, and
 * finally checkSortNos, which checks sort numbers across the whole batch.
 */
package kd.tmc.bei.business.validate.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.BeiParameterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易明细引入保存校验器
 */
public class DetailImportSaveValdator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Starts from the superclass field list and appends the properties read by validate and
		// its helpers, so they are loaded on each row.
		List<String> selector = super.getSelector();
		selector.add("receredtype");
		selector.add("claimnoticebillno");
		selector.add("isdowntobankstate");
		selector.add("bankcheckflag");
		selector.add("detailid");
		selector.add("billno");
		selector.add("creditamount");
		selector.add("debitamount");
		selector.add("company");
		selector.add("bizdate");
		selector.add("biztime");
		selector.add("isdownbankjournal");
		selector.add("ismatchereceipt");
		selector.add("accountbank");
		selector.add("currency");
		//交易明细对方账号
		selector.add("oppbanknumber");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendDetailDatas) throws KDBizException {
		// Both option flags fall back to an empty string, and an empty value is treated the same
		// as "true", so the related check runs unless the caller explicitly passes another value.
		Map<String, String> variables = getOption().getVariables();
		String checkInterFace = "";
		String settleAccountsInterFace = "";
		if (variables.containsKey("checkInterFace")) {
			checkInterFace = variables.get("checkInterFace");
		}
		if (variables.containsKey("settleAccountsInterFace")) {
			settleAccountsInterFace = variables.get("settleAccountsInterFace");
		}
		// Builds the set of bank ids used as settlement centres. It stays null when no setting
		// exists, and the inner-account check below guards against that.
		QFilter settCenterSetting = new QFilter("settlecenter", QCP.is_notnull, null);
		DynamicObjectCollection setCenterSettings = QueryServiceHelper.query("ifm_settcentersetting",
				"settlecenter.id as settlecenter", new QFilter[] { settCenterSetting });
		Set<Long> settleCenterIds = null;
		if (EmptyUtil.isNoEmpty(setCenterSettings)) {
			settleCenterIds = setCenterSettings.stream().map(s -> s.getLong("settlecenter")).collect(Collectors.toSet());
		}
		// Only non-null, non-blank detail ids go into the lookup, so rows without a serial number
		// never match an existing record.
		List<Object> detailIds = Arrays.stream(extendDetailDatas).map(ExtendedDataEntity::getDataEntity)
				.map(b -> b.get("detailid")).filter(Objects::nonNull).filter(c -> !c.toString().trim().isEmpty())
				.collect(Collectors.toList());
		DynamicObjectCollection prefDatas = QueryServiceHelper.query("bei_betransdetail_imp",
				"id,detailid", new QFilter[]{new QFilter("detailid", QCP.in, detailIds)});
		// Groups existing imported records by their detail id. The helpers look a row up in this
		// map to tell its own stored record from another record with the same serial number.
		Map<Object, List<DynamicObject>> prefDatasMapping = prefDatas.stream().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(o -> o.get("detailid")));
		//按银行账户和交易日期缓存校验结果，同一账户同一日期只校验一次，其他数据直接从缓存中取
		Map<String, List<String>> accCheckResult = new HashMap<>(16);
		for (ExtendedDataEntity extendDetailData : extendDetailDatas) {
			DynamicObject dataEntity = extendDetailData.getDataEntity();
			// Rows already stored are treated as overwrites and must pass the stricter state
			// checks, while new rows only need a unique serial number.
			boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
			if (fromDatabase) {
				updateDataValidate(extendDetailData,prefDatasMapping);
			} else {
				newDataValidate(extendDetailData,prefDatasMapping);
			}

			//收付款金额须有且只有一个不为零
			BigDecimal creditAmt = Optional.ofNullable(dataEntity.getBigDecimal("creditamount")).
					orElse(BigDecimal.ZERO);
			BigDecimal debitAmt = Optional.ofNullable(dataEntity.getBigDecimal("debitamount")).
					orElse(BigDecimal.ZERO);
			// Exactly one of the two amounts must be non-zero, and a null amount counts as zero.
			// For example, credit 100 with debit 0 passes, while both 0, or credit 100 with debit
			// 5, fails.
			if (creditAmt.compareTo(BigDecimal.ZERO) ==0 && debitAmt.compareTo(BigDecimal.ZERO) == 0 ||
					creditAmt.compareTo(BigDecimal.ZERO) != 0 && debitAmt.compareTo(BigDecimal.ZERO) != 0) {
				this.addErrorMessage(extendDetailData,
						ResManager.loadKDString("交易明细中的收付款金额不合法，不能导入。", "TransDetailImportNewOp_1",
								"tmc-bei-business", new Object[0]));
			}

			DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");

			// The normalised date feeds both the cache key and the interface and inner-account
			// comparisons. The period lookup further down uses the raw date instead.
			Date bizdate = DateUtils.getDataFormat(dataEntity.getDate("bizdate"),true);

			if(EmptyUtil.isNoEmpty(accountBank)){
				QFilter qFilter = new QFilter("id", QCP.equals,accountBank.getPkValue());
				// Reloads the account through the cache helper with the extra fields the following
				// checks read, such as the virtual flag, interface flag, currency list, bank and
				// company.
				accountBank =  TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks",
						"id,name,bankaccountnumber,isvirtual,issetbankinterface,currency,bank,company",qFilter.toArray());
				String bankNumber = accountBank.getString("bankaccountnumber");

				DynamicObject currency = dataEntity.getDynamicObject("currency");
				DynamicObjectCollection accountCurrency = accountBank.getDynamicObjectCollection("currency");
				// The account's currency list is matched by number. If no entry matches, or the
				// row has no currency, the row fails, but the account checks below still run.
				List<DynamicObject> matchedCurrencies = accountCurrency.stream().filter(s -> currency != null &&
						s.get("fbasedataid.number").equals(currency.getString("number"))).collect(Collectors.toList());

				if(matchedCurrencies.size() == 0){
					this.addErrorMessage(extendDetailData,
							ResManager.loadKDString("填写的币别在对应银行账户中不存在，请先维护对应币别再引入。", "TransDetailImportNewOp_4",
									"tmc-bei-business", new Object[0]));
				}
				// Account-level results are cached by account number and business date. A later
				// row on the same account and date reuses the stored messages instead of querying
				// again; the interface and inner-account checks compare the row's date, so a row
				// of another date is checked again.
				String checkKey = bankNumber + "-" + bizdate;
				List<String> checkResult = accCheckResult.getOrDefault(checkKey, null);
				if (checkResult != null) {
					for (String result : checkResult) {
						this.addErrorMessage(extendDetailData, result);
					}
				} else {
					// Collects only the account-level messages, so a later row with the same key
					// can replay exactly these messages.
					List<String> checkList = new ArrayList<>(10);
					//银行账户不能为虚拟银行
					boolean isvirtual = accountBank.getBoolean("isvirtual");
					if (isvirtual) {
						String message = ResManager.loadKDString("银行账户【%s】的银行类别是虚拟银行，不能导入。",
								"TransDetailImportNewOp_2", "tmc-bei-business", bankNumber);
						this.addErrorMessage(extendDetailData, message);
						checkList.add(message);
					}

					//银行账户启用银企接口时，交易日期须小于银企接口查询功能的预计开通时间
					if (EmptyUtil.isEmpty(checkInterFace) || "true".equals(checkInterFace)) {
						boolean issetBankInterface = accountBank.getBoolean("issetbankinterface");
						//启用银企接口
						if (issetBankInterface) {
							// Looks for an enabled entry for the query function on this account.
							// Only the first returned row's predicted open date is examined.
							QFilter queryFilter = new QFilter("id", QCP.equals, accountBank.getLong("id"))
									.and("entry.e_enable", QCP.equals, "1")
									.and("entry.e_bankfunction", QCP.equals, BankFuncEnum.QUERY.getValue());
							DynamicObjectCollection banks = QueryServiceHelper.query("am_accountbank",
									"id,bankaccountnumber,entry,entry.e_predictopendate",
									new QFilter[]{queryFilter});
							if (!EmptyUtil.isEmpty(banks)) {
								// When the predicted open date is null the row passes. Otherwise a
								// business date on or after that date is rejected, since from then
								// on details are expected through the interface.
								if(banks.get(0).getDate("entry.e_predictopendate") != null){
									Date predictOpendate = DateUtils.getDataFormat(banks.get(0).getDate("entry.e_predictopendate"),true);
									//账户启用银企接口校验
									if(bizdate.compareTo(predictOpendate) >= 0){
										String message = ResManager.loadKDString("银行账户“%s”已开通银企接口且交易日期大于等于该账户银企接口查询功能的预计开通时间，不能导入。",
												"TransDetailImportNewOp_3", "tmc-bei-business", bankNumber);
										this.addErrorMessage(extendDetailData, message);
										checkList.add(message);
									}
								}
							} else {
								// Reached when the account has the interface enabled but has no
								// enabled query-function entry.
								String message = ResManager.loadKDString("银行账户：%s未开通银企接口的查询功能，不能导入。",
										"TransDetailImportNewOp_16", "tmc-bei-business", bankNumber);
								this.addErrorMessage(extendDetailData, message);
								checkList.add(message);
							}
						}

					}

					//银行账户为初始化的内部账户时，交易明细的交易日期须小于内部账户对应的余额日期
					Long bankid = accountBank.getDynamicObject("bank").getLong("id");
					if(settleCenterIds != null && settleCenterIds.contains(bankid)){
						QFilter qFilterIfm = new QFilter("isinit",QCP.equals,"1");
						qFilterIfm.and("inneraccount.number",QCP.equals,bankNumber);
						DynamicObjectCollection innerAccountInit = QueryServiceHelper.query("ifm_inneraccountinit",
								"amountdate",new QFilter[]{qFilterIfm});
						if(EmptyUtil.isNoEmpty(innerAccountInit)){
							// Only the first initialised record's balance date is used. A business
							// date equal to it already fails, because the rule is strictly
							// earlier.
							Date bankDate = DateUtils.getDataFormat(innerAccountInit.get(0).getDate("amountdate"),true);
							if(bizdate.compareTo(bankDate) >= 0){
								String message = ResManager.loadKDString("引入交易明细的银行账户是初始化的结算中心内部账户，此交易明细的交易日期需小于该内部账户对应的余额日期。",
										"TransDetailImportNewOp_6", "tmc-bei-business");
								this.addErrorMessage(extendDetailData, message);
								checkList.add(message);
							}
						}
					}
					// The list is stored even when it is empty, so an account and date that passed
					// also skips these queries on later rows.
					accCheckResult.put(checkKey, checkList);
				}

				//结账状态控制，参数bei015允许时跳过该校验
				if (EmptyUtil.isEmpty(settleAccountsInterFace) || "true".equals(settleAccountsInterFace)) {
					DynamicObject company = accountBank.getDynamicObject("company");
					// When the company's bei015 parameter is true, closed periods are allowed and
					// the whole lookup is skipped.
					boolean isPermitClose = BeiParameterHelper.getAppBoolParameter(Long.parseLong(company.getPkValue().toString()), "bei015");
					if(!isPermitClose) {
						QFilter queryFilter = new QFilter("org", QCP.equals, company.getPkValue());
						DynamicObject[] casInit = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,periodtype", new QFilter[]{queryFilter});
						if (EmptyUtil.isNoEmpty(casInit)) {
							//根据银行账户承载的财务组织,财务初始化信息找到对应的会计期间方案
							DynamicObject periodType = casInit[0].getDynamicObject("periodtype");
							if (periodType != null) {
								Date detailBizDate = dataEntity.getDate("bizdate");
								QFilter typeFilter = new QFilter("group", QCP.equals, periodType.getLong("id"));
								DynamicObject[] periods = BusinessDataServiceHelper.load("bd_periodoutline_tree", "id,outlinebegindate,outlineenddate", new QFilter[]{typeFilter});
								//查询出该组织的会计期间
								List<DynamicObject> outlines = Arrays.stream(periods).filter(e -> (detailBizDate.getTime() - e.getDate("outlinebegindate").getTime()) >= 0
										&& (detailBizDate.getTime() - e.getDate("outlineenddate").getTime() <= 0)).collect(Collectors.toList());
								if (outlines.size() > 0) {
									DynamicObject outline = outlines.get(0);
									QFilter peFilter = new QFilter("periodoutline", QCP.equals, outline.getLong("id"));
									DynamicObjectCollection bdPeriods = QueryServiceHelper.query("bd_period", "id,name,begindate,enddate", new QFilter[]{peFilter});
									// Within the chosen outline, the first period whose inclusive
									// range covers the business date gives the period to check.
									Optional<DynamicObject> matchedPeriod = bdPeriods.stream().filter(e -> (detailBizDate.getTime() - e.getDate("begindate").getTime()) >= 0
											&& (detailBizDate.getTime() - e.getDate("enddate").getTime() <= 0)).findFirst();
									if (matchedPeriod.isPresent()) {
										DynamicObject perData = matchedPeriod.get();
										QFilter filter = new QFilter("org", QCP.equals, company.getPkValue());
										filter.and(new QFilter("period", QCP.equals, perData.getLong("id")));
										DynamicObjectCollection finalCheckOuts = QueryServiceHelper.query("cas_finalcheckout", "id,checkoutstatus", new QFilter[]{filter});
										if (finalCheckOuts.size() > 0) {
											// Only the first checkout record for that organisation
											// and period is read. A status of "3" rejects the row
											// with the period-closed message, which names the
											// period.
											if ("3".equals(finalCheckOuts.get(0).getString("checkoutstatus"))) {
												String message = String.format(ResManager.loadKDString("该交易明细对应的会计期间【%s】已结账，请先进行反结账再导入该笔交易明细。",
														"TransDetailImportNewOp_18", "tmc-bei-business"), perData.getString("name"));
												this.addErrorMessage(extendDetailData, message);
											}
										}
									}
								}
							}

						}

					}
				}


			}

		}
		// Runs after the per-row loop because its rule depends on the whole batch, not on single
		// rows.
		checkSortNos(extendDetailDatas);
	}

	private void checkSortNos(ExtendedDataEntity[] extendDetailDatas) {
		List<DynamicObject> details = Arrays.stream(extendDetailDatas)
				.map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
		// The key joins the account number and the currency number with "---". A missing account
		// or currency uses the literal placeholder "accountbank" or "currency", so rows without
		// one still group together.
		Map<String, List<DynamicObject>> groupMap = details.stream()
				.collect(Collectors.groupingBy(v -> {
					String acctBankPropVal = v.getDynamicObject("accountbank") == null
							? "accountbank" : v.getDynamicObject("accountbank").getString("bankaccountnumber");
					String currencyPropVal = v.getDynamicObject("currency") == null
							? "currency" : v.getDynamicObject("currency").getString("number");
					return acctBankPropVal + "---" + currencyPropVal;
				}));
		Map<String, Boolean> checkFlagMap = new HashMap<>(16);
		//先循环单子分一下组，检查一下单子上面是否填了排序号
		for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
			//每个组的集合数据
			List<DynamicObject> dataList = entry.getValue();
			//填了排序号的单子
			List<Integer> sortNoList = dataList.stream().map(b -> b.getInt("sortno"))
					.filter(c -> c != 0).collect(Collectors.toList());
			// A group is flagged only when some, but not all, rows have a non-zero sort number.
			// For example, sort numbers 1, 0 and 2 give 2 of 3, so the group is flagged. All zero,
			// or all filled, passes.
			boolean checkFlag = sortNoList.size() > 0 && sortNoList.size() < dataList.size();
			checkFlagMap.put(entry.getKey(), checkFlag);
		}
		for (ExtendedDataEntity extendedDataEntity : extendDetailDatas) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			//按账户和币种取所在分组的标记：组内只有部分填写了排序号时报错
			DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
			String acctBankPropVal = accountBank == null
					? "accountbank" : accountBank.getString("bankaccountnumber");
			DynamicObject currency = dataEntity.getDynamicObject("currency");
			String currencyPropVal = currency == null
					? "currency" : currency.getString("number");
			// This key must be built exactly as in the grouping lambda. That makes every row's key
			// present in checkFlagMap, and every row of a flagged group receives the error.
			String key = acctBankPropVal + "---" + currencyPropVal;

			if (checkFlagMap.get(key)) {
				String errMsg = String.format(ResManager.loadKDString(
						"账户“%1$s”（%2$s）本次引入数据中只有部分填写了排序号，请全部填写排序号后再引入；也可以全部清空，系统将自动根据数据引入时间进行排序。",
						"DetailImportSaveValdator_1", "tmc-bei-business"),
						acctBankPropVal, currencyPropVal);
				addErrorMessage(extendedDataEntity, errMsg);
			}
		}
	}

	/**
	 * 校验简单更新数据
	 */
	private void updateDataValidate(ExtendedDataEntity detailData, Map<Object, List<DynamicObject>> prefDatasMapping) {
		// The state checks below are independent, so a row can collect several messages at once.
		DynamicObject dataEntity = detailData.getDataEntity();
		String receredtype = dataEntity.getString("receredtype");
		// 已入账的明细不能更新
		if(ReceredTypeEnum.RECERED.getValue().equals(receredtype)){
			this.addErrorMessage(detailData,
					ResManager.loadKDString("操作失败，交易明细已入账。", "TransDetailImportNewOp_8",
							"tmc-bei-business", new Object[0]));
		}

		String claimnoticebillno = dataEntity.getString("claimnoticebillno");
		if(StringUtils.isNotEmpty(claimnoticebillno)){
			this.addErrorMessage(detailData,
					ResManager.loadKDString("操作失败，交易明细已存在收款认领通知。", "TransDetailImportNewOp_9",
							"tmc-bei-business", new Object[0]));
		}

		boolean isDownloadToBankState = dataEntity.getBoolean("isdowntobankstate");
		if(isDownloadToBankState){
			this.addErrorMessage(detailData,
					ResManager.loadKDString("操作失败，交易明细已下推对账单。", "TransDetailImportNewOp_10",
							"tmc-bei-business", new Object[0]));
		}

		boolean isDownBankJournal = dataEntity.getBoolean("isdownbankjournal");
		if(isDownBankJournal){
			this.addErrorMessage(detailData,
					ResManager.loadKDString("操作失败，交易明细已下载日记账。", "TransDetailImportNewOp_13",
							"tmc-bei-business", new Object[0]));
		}

		boolean isMatchEreceipt = dataEntity.getBoolean("ismatchereceipt");
		if(isMatchEreceipt){
			this.addErrorMessage(detailData,
					ResManager.loadKDString("该交易明细数据已匹配电子回单，不能被覆盖。", "TransDetailImportNewOp_15",
							"tmc-bei-business", new Object[0]));
		}

		//检查是否存在相同detailid的数据
		String detailId = dataEntity.getString("detailid");
		// The lookup uses the detail id as a string. A stored record with the same id is the row
		// itself, and only a record with a different id counts. For example, row id 10 with
		// matches of ids 10 and 11 is rejected because of 11.
		if (prefDatasMapping.containsKey(detailId)) {
			boolean hasOtherRecord =
					prefDatasMapping.get(detailId).stream().anyMatch(item -> item.getLong("id") != dataEntity.getLong("id"));
			if (hasOtherRecord) {
				String errMsg = String.format(
						ResManager.loadKDString("引入失败，已存在相同流水号“%s”的记录。",
								"TransDetailImportNewOp_7",
								"tmc-bei-business"), detailId);
				addErrorMessage(detailData, errMsg);
			}
		}
	}

	/**
	 * 校验简单新增数据
	 */
	private void newDataValidate(ExtendedDataEntity detailData, Map<Object, List<DynamicObject>> prefDatasMapping) {
		//检查是否存在相同detailid的数据
		DynamicObject dataEntity = detailData.getDataEntity();
		Object detailId = dataEntity.get("detailid");
		// A blank serial number skips the duplicate check, matching its exclusion from the batch
		// lookup.
		if (null == detailId || detailId.toString().trim().isEmpty()) {
			return;
		}

		// A new row has no stored record of its own, so any existing record with the same detail
		// id is a duplicate.
		boolean exists = prefDatasMapping.containsKey(detailId);
		if (exists) {
			String errMsg = String.format(
					ResManager.loadKDString("引入失败，已存在相同流水号“%s”的记录。",
							"TransDetailImportNewOp_7",
							"tmc-bei-business"), detailId);
			addErrorMessage(detailData, errMsg);
		}
	}

}
