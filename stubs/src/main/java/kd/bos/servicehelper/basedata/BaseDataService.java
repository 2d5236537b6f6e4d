// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.servicehelper.basedata;

/**
 * Stand-in of the platform's kd.bos.servicehelper.basedata.BaseDataService (not the platform
 * itself): the stand-in keeps no base-data filter cache, so there is nothing to clear.
 */
public class BaseDataService {
    public void clearBaseDataFilterCache(String entityName, Long orgId) {
    }
}
