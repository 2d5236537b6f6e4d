// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's kd.bos.servicehelper.UnitConvertHelper (not the platform itself):
 * converts by the stored bd_measureunitconv objects (srcunit, desunit, numerator, denominator,
 * optionally material), one for the material first.
 */
public final class UnitConvertHelper {
    private UnitConvertHelper() {
    }

    public static BigDecimal calculateNewQty(BigDecimal qty, Long srcUnitId, Long desUnitId, Long materialId, StringBuilder msg) {
        if (srcUnitId.equals(desUnitId)) {
            return qty;
        }
        DynamicObject general = null;
        QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        for (DynamicObject conv : ORM.find("bd_measureunitconv", new QFilter[]{filter})) {
            Object material = conv.get("material");
            if (material != null && ((DynamicObject) material).getPkValue().equals(materialId)) {
                return convert(qty, conv);
            }
            if (material == null && general == null) {
                general = conv;
            }
        }
        if (general == null) {
            msg.append("no conversion from unit ").append(srcUnitId).append(" to unit ").append(desUnitId);
            return qty;
        }
        return convert(qty, general);
    }

    private static BigDecimal convert(BigDecimal qty, DynamicObject conv) {
        BigDecimal numerator = new BigDecimal(conv.get("numerator").toString());
        BigDecimal denominator = new BigDecimal(conv.get("denominator").toString());
        return qty.multiply(numerator).divide(denominator, 10, RoundingMode.HALF_UP);
    }
}
