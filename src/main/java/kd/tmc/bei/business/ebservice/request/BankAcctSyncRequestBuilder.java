/*
 * Builds the syncAccount request that registers, updates or deletes bank accounts through the
 * bank-enterprise interface. buildRequest pairs a fixed header with a body from buildBody.
 * buildBody sets the operation code and maps each stored account record through buildAccount. For
 * every account, buildAccount loads its financial institution record, and only when not deleting
 * it also fills in location, CNAPS number, digital-currency fields and branch code. The isDelete
 * flag given to the constructor decides both the operation code and which fields are read.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.Account;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.SyncAccountBody;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.SyncAccountRequest;

public class BankAcctSyncRequestBuilder implements IEBRequestBuilder {
	private static Log logger = LogFactory.getLog(BankAcctSyncRequestBuilder.class);
	
	private DynamicObject bankAcct;
	/**
	 * Records iterated by buildAccount. The single-account constructor appends to this initialised
	 * list, while the list constructor replaces it with the caller's list reference.
	 */
	private List<DynamicObject> bankAccts = new ArrayList<>();
	
	/**
	 * Chooses operation code 2 over 1 and skips the location, CNAPS, digital-currency and branch
	 * fields for each account.
	 */
	private boolean isDelete;
	
	public BankAcctSyncRequestBuilder(DynamicObject bankAcct, boolean isDelete) {
		super();
		this.bankAcct = bankAcct;
		this.isDelete = isDelete;
		bankAccts.add(bankAcct);
	}
	
	/**
	 * The caller's list is kept as the same reference, so changes the caller makes before
	 * buildRequest show up in the request.
	 */
	public BankAcctSyncRequestBuilder(List<DynamicObject> bankAccts, boolean isDelete) {
		super();
		this.bankAccts = bankAccts;
		this.isDelete = isDelete;
	}

	@Override
	public EBRequest buildRequest() {
		SyncAccountRequest request = new SyncAccountRequest();
		request.setHeader(this.buildHeader());			
		request.setBody(this.buildBody());
		
		return request;
	}

	/**
	 * Currency is fixed to CNY and no account number is set, because the body can carry several
	 * accounts.
	 */
	private EBHeader buildHeader() {
		EBHeader header = new EBHeader();					
		header.setClientName(ResManager.loadKDString("星河下一代云ERP", "AbstractBankServiceStragety_0",
				"tmc-bei-business", new Object[] {}));
		header.setClientVersion("V1.0");
		
		header.setCurrency("CNY");
		// The tenant id and account id are joined as strings before Base64 encoding, e.g. tenant
		// "t1" and account "100" encode the bytes of "t1100".
		String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
		header.setIdentificationCode(identificationCode);
		header.setRequestTime(System.currentTimeMillis());
		header.setBizType("syncAccount");
		header.setSubBizType("default");
		header.setOperationName("syncAccount");
		return header;
	}
	
	private SyncAccountBody buildBody() {
		SyncAccountBody body = new SyncAccountBody();
		if (isDelete) {
			body.setOperationCode(2);
		} else {
			body.setOperationCode(1);
		}
		
		List<Account> accounts = new ArrayList<>();
		accounts.addAll(buildAccount(bankAccts, isDelete));
		
		// One Account is produced per input record, so the total count always equals the size of
		// bankAccts, and is 0 for an empty list.
		body.setTotalCount(accounts.size());
		
		body.setAccounts(accounts);
		return body;
	}
	
	/**
	 * Maps each account record to an Account and reads the full bd_finorginfo record of its bank
	 * once per record. Each record must have a default currency and a bank reference, or a
	 * NullPointerException ends the build.
	 */
	private List<Account> buildAccount(List<DynamicObject> infos, boolean isDelete){
		List<Account> accounts = new ArrayList<>(infos.size());
		
		for (DynamicObject info : infos) {
			Account acct = new Account();
			acct.setAccNo(info.getString("bankaccountnumber"));
			acct.setAccName(info.getString("acctname"));
			acct.setCurrency(info.getDynamicObject("defaultcurrency").getString("number"));
			
			DynamicObject bank = TmcDataServiceHelper.loadSingle(info.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
			acct.setSwiftCode(bank.getString("swift_code"));
			
			String bankFunc = info.getString("bebankfunc");
			
			// This is a substring test on the raw function string, unlike the comma-split token
			// test used for the note flag below.
			if(StringUtils.isNotEmpty(bankFunc) && bankFunc.contains(BankFuncEnum.RECEIPT.getValue())) {
				acct.setHasReceipt(Boolean.TRUE);
			}
			else {
				acct.setHasReceipt(Boolean.FALSE);
			}

			// Failures here are only logged and then rethrown, so one bad account aborts the whole
			// request.
			try {
				if (!isDelete) {
					acct.setBankName(info.getDynamicObject("bank").getString("name"));
					// The three-letter code from bd_country is preferred and the country number is
					// the fallback. When the bank has no country, "CHN" is sent.
					DynamicObject country = bank.getDynamicObject("country");//获取银行国家
					if(country != null) {
						country = BusinessDataServiceHelper.loadSingle(Long.valueOf(country.getLong("id")),"bd_country","id,number,threecountrycode");
						if(StringUtils.isNotEmpty(country.getString("threecountrycode"))) {
							acct.setCountry(country.getString("threecountrycode"));
						}
						else {
							acct.setCountry(country.getString("number"));
						}
						
					}
					else {
						acct.setCountry("CHN");
					}
					DynamicObject province = bank.getDynamicObject("province");//获取银行省份
					String provincestr = "";
					// If the name already ends with either the province suffix (key _0) or the
					// city suffix (key _1), it is sent unchanged. Otherwise the four names under
					// keys _2 to _5 get the city suffix and every other name gets the province
					// suffix. When there is no province, nothing is set and provincestr stays
					// empty.
					if(province != null) {
						provincestr = province.getString("name");
						if(!provincestr.endsWith(ResManager.loadKDString("省", "AcctSyncServiceStragety_0", "tmc-bei-business",
								new Object[] {})) && !provincestr.endsWith(ResManager.loadKDString("市", "AcctSyncServiceStragety_1", "tmc-bei-business",
										new Object[] {}))) {
							if(!provincestr.equals(ResManager.loadKDString("北京", "AcctSyncServiceStragety_2", "tmc-bei-business",
									new Object[] {})) && !provincestr.equals(ResManager.loadKDString("上海", "AcctSyncServiceStragety_3", "tmc-bei-business",
											new Object[] {})) && !provincestr.equals(ResManager.loadKDString("天津", "AcctSyncServiceStragety_4", "tmc-bei-business",
													new Object[] {})) && !provincestr.equals(ResManager.loadKDString("重庆", "AcctSyncServiceStragety_5", "tmc-bei-business",
															new Object[] {}))) {
								provincestr = new StringBuilder(provincestr).append(ResManager.loadKDString("省", "AcctSyncServiceStragety_0", "tmc-bei-business",
										new Object[] {})).toString();
							}else {
								provincestr = new StringBuilder(provincestr).append(ResManager.loadKDString("市", "AcctSyncServiceStragety_1", "tmc-bei-business",
										new Object[] {})).toString();
							}
							
							
						}
						acct.setProvince(provincestr);
					}
					DynamicObject city = bank.getDynamicObject("city");//获取银行城市
					// The bank must have a city, or this throws a NullPointerException. The city
					// suffix is added only when it is absent.
					String citystr = city.getString("name");
					if(!citystr.endsWith(ResManager.loadKDString("市", "AcctSyncServiceStragety_1", "tmc-bei-business",
							new Object[] {}))) {
						acct.setCity(new StringBuilder(citystr).append(ResManager.loadKDString("市", "AcctSyncServiceStragety_1", "tmc-bei-business",
								new Object[] {})).toString());
					}
					else {
						acct.setCity(citystr);
					}
					
					acct.setCnaps(bank.getString("union_number"));
					// The address joins the normalised province with the raw city name, not with
					// the suffixed city. With an empty province it is just the city name.
					acct.setBankAddress(provincestr+citystr);
					acct.setHasEcny(info.getBoolean("iselecpayment"));
					acct.setAccEcnyLevel(info.getString("elecpaymentlevel"));
					acct.setAccEcnyType(info.getString("elecpaymenttype"));
					// Runs a separate query by the same bank id and may yield null when no row is
					// found.
					acct.setBranchNo(getInstitUtionCodeByBankId(bank.getLong("id")));
				}
			} catch (Exception e) {
				logger.error("BankAcctSyncRequestBuilder buildAccount exception:" + e);
				throw e;
			}
			// Account type, note flag and login id are set for both delete and non-delete
			// requests.
			acct.setAccType(info.getString("additionalproperty"));
			String beBankFunc = info.getString("bebankfunc");
			// The function string is split on commas and "ecd" must match a whole item, so an item
			// such as "ecd2" does not count.
			boolean isContainsEcd = StringUtils.isNotEmpty(beBankFunc) && Arrays.stream(beBankFunc.split(","))
			        .collect(Collectors.toSet())
			        .contains("ecd");
			acct.setHasNote(isContainsEcd);// 支持商业汇票
			
			if(isDelete){
				// On delete the interface is re-read from the stored bd_accountbanks row by
				// primary key instead of from the passed object.
				DynamicObject bdBankAcct = TmcDataServiceHelper.loadSingle(info.getPkValue(), "bd_accountbanks", "id, bankinterface");
				acct.setBankLoginId(bdBankAcct.getString("bankinterface"));
			}
			else{
				acct.setBankLoginId(info.getString("bankinterface"));//不是删除时直接取账户上的银企互联接口
			}
			accounts.add(acct);
		}
		
		return accounts;	
	}
	/*根据金融机构ID查询其银行类别的机构代码
	 * 
	 */
	private String getInstitUtionCodeByBankId(Long bankId) {
		// Returns the institution code of the bank category from the first row found for this id.
		// Returns null when the id is empty or no row matches.
		if (EmptyUtil.isNoEmpty(bankId)) {
			QFilter filter = new QFilter("id", "=", bankId);
			DynamicObjectCollection finOrgInfos = QueryServiceHelper.query("bd_finorginfo", "bank_cate.institutioncode",
					filter.toArray());

			if (EmptyUtil.isNoEmpty(finOrgInfos)) {
				return finOrgInfos.get(0).getString("bank_cate.institutioncode");
			}
		}
		return null;
	}

}
