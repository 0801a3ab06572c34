/*
 * Stand-in for the host platform's BaseDataServiceHelper: the basedata an organisation may use,
 * that created by it or by one of its superior organisations (bos_org "parent").
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Object> orgIds = new ArrayList<>();
        DynamicObject org = Store.read("bos_org", orgId);
        orgIds.add(orgId);
        for (int depth = 0; org != null && org.getDynamicObject("parent") != null && depth < 20; depth++) {
            orgIds.add(org.getDynamicObject("parent").getPkValue());
            org = Store.read("bos_org", org.getDynamicObject("parent").getPkValue());
        }
        return new QFilter("createorg", "in", orgIds);
    }
}
