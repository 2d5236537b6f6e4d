/*
 * Builds the extension proxy for manufacturing-version query filtering, passing a new
 * AutoSetManuVersionQueryExt as the default implementation under the key
 * MPDM_AUTOSETMANUVERSION_QUERY.
 */
package kd.bd.mpdm.mservice.manuversion;

import kd.bd.mpdm.mservice.api.manuversion.IAutoSetManuVersionQueryExt;
import kd.bos.extplugin.PluginProxy;

public class AutoSetManuVersionQueryDataHelper {
    public static PluginProxy<IAutoSetManuVersionQueryExt> genExtPluginProxy() {
        IAutoSetManuVersionQueryExt extPluginClass = new AutoSetManuVersionQueryExt();
        return PluginProxy.create(extPluginClass, IAutoSetManuVersionQueryExt.class, "MPDM_AUTOSETMANUVERSION_QUERY", null);
    }
}
