/*
 * Replacement for the sibling application's ManuFetchEntryBeanUtils: the time range of a report
 * row against an operation, from its activity rows' earliest actual begin and latest actual finish,
 * the report date standing in for either when there are no activity rows.
 */
package kd.bd.mpdm.common.manuftech.bean;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

public final class ManuFetchEntryBeanUtils {
    private ManuFetchEntryBeanUtils() {
    }

    public static ManuFetchEntryBean buildBean(Long oprEntry, Optional<DynamicObject> min, Optional<DynamicObject> max, Date reportDate) {
        ManuFetchEntryBean bean = new ManuFetchEntryBean();
        bean.setOprEntry(oprEntry);
        bean.setMin(min.map(row -> row.getDate("repactualbegintime")).orElse(reportDate));
        bean.setMax(max.map(row -> row.getDate("repactualfinishtime")).orElse(reportDate));
        return bean;
    }
}
