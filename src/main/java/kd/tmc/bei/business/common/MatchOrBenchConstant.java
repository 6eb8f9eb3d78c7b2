/*
 * Shared string keys for the workbench: upstream/downstream bill roles, receive/pay direction
 * values, parameter names passed between steps, and the entity names of the check header and
 * detail tables.
 */
package kd.tmc.bei.business.common;

public class MatchOrBenchConstant {

    public static final String UP_BILL = "upbill";//上下游单据类型-上游单据
    public static final String DOWN_BILL = "downbill";//上下游单据类型-下游单据
    public static final String REC = "rec";//收付方向-收
    public static final String PAY = "pay";//收付方向-付
    /**
     * The upper-case values serve as parameter keys, while the lower-case ones are stored field
     * values or entity names.
     */
    public static final String WORKBENCH_INFO_PARAM = "WORKBENCH_INFO_PARAM";//待办事项相关信息
    public static final String BUSINESS_BILL = "BUSINESS_BILL";//当前业务规则关联的主数据单据
    public static final String DO_EXECUTE = "DO_EXECUTE";//是否执行后续相关联的操作
    public static final String OPTION = "OPTION";//自定义参数
    public static final String BEI_WORKBENCH = "bei_workbench";//工作台- 上下游核对主表
    public static final String BEI_WORKBENCH_DETAIL = "bei_workbench_detail";//工作台 - 上下游核对分录表
}
