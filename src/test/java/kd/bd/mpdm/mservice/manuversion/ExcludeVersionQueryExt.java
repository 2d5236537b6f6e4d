package kd.bd.mpdm.mservice.manuversion;

import java.util.Map;

import kd.bd.mpdm.mservice.api.manuversion.IAutoSetManuVersionQueryExt;

/**
 * A customer's extension of MPDM_AUTOSETMANUVERSION_QUERY, registered for the tests: a request that
 * names "excludeVersion" never gets that version.
 */
public class ExcludeVersionQueryExt implements IAutoSetManuVersionQueryExt {
    @Override
    public void setFilterManuVersion(StringBuilder filterStr, Map<String, Object> paramsMap, Map<String, Object> dataMaps) {
        // Requests without the key leave the filter and parameters unchanged.
        if (dataMaps.containsKey("excludeVersion")) {
            // The filter refers to the parameter excludeversion in lower case, which the next line
            // binds from the camel-case request key.
            filterStr.append(" and id != excludeversion");
            paramsMap.put("excludeversion", dataMaps.get("excludeVersion"));
        }
    }
}
