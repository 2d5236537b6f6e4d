/*
 * Default query extension that does nothing, leaving the filter string and both maps unchanged.
 */
package kd.bd.mpdm.mservice.manuversion;

import java.util.Map;

import kd.bd.mpdm.mservice.api.manuversion.IAutoSetManuVersionQueryExt;

public class AutoSetManuVersionQueryExt implements IAutoSetManuVersionQueryExt {
    @Override
    public void setFilterManuVersion(StringBuilder filterStr, Map<String, Object> paramsMap, Map<String, Object> dataMaps) {
    }
}
