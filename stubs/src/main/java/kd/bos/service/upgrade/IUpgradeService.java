// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.service.upgrade;

/**
 * Stand-in of the platform's kd.bos.service.upgrade.IUpgradeService (not the platform itself): the
 * platform's upgrade calls it before running an upgrade SQL file.
 */
public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
