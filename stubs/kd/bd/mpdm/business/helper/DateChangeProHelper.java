/*
 * Replacement for the sibling application's DateChangeProHelper: the book date of a bill of an
 * organisation, its report date unless that falls in a closed period of the organisation's
 * accounting organisation (AcctOrgCloseDateUtil), then the day after the close date.
 */
package kd.bd.mpdm.business.helper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;

public final class DateChangeProHelper {
    private DateChangeProHelper() {
    }

    public static Date getBookDate(Date reportDate, Long orgId) {
        Date date = reportDate != null ? reportDate : new Date();
        Date closeDate = AcctOrgCloseDateUtil.getAcctOrgCloseDate(orgId);
        return closeDate != null && !date.after(closeDate) ? new Date(closeDate.getTime() + TimeUnit.DAYS.toMillis(1)) : date;
    }
}
