package kd.sdk.tmc.bei.extpoint.transdetail;

import kd.bos.orm.query.QFilter;

/**
 * 扩展点：下载交易明细时，限定银行未再返回的本地明细中可删除的范围
 */
public interface IDeleteTransDetail {

    /**
     * @return 可删除的交易明细需满足的条件，与标准条件以且连接
     */
    QFilter getQfilterCanDelete();
}
