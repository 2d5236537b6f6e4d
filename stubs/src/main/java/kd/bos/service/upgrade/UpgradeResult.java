// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.service.upgrade;

/**
 * Stand-in of the platform's kd.bos.service.upgrade.UpgradeResult (not the platform itself): not
 * successful until set so.
 */
public class UpgradeResult {
    private boolean success;
    private String log;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
