/*
 * Replacement for the sibling application's MaterialMuConvHelper: the materials whose unit
 * conversions the current thread will ask for, loaded ahead. The store answers conversions
 * directly, so the list is only kept.
 */
package kd.bd.mpdm.business.helper;

import java.util.HashSet;
import java.util.Set;

public final class MaterialMuConvHelper {
    private static final ThreadLocal<Set<Long>> MATERIALS = ThreadLocal.withInitial(HashSet::new);

    private MaterialMuConvHelper() {
    }

    public static void setMaterialCacheLst(Set<Long> materialIds) {
        MATERIALS.get().addAll(materialIds);
    }
}
