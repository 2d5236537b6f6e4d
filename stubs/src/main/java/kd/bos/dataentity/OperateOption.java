// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.dataentity;

/**
 * Stand-in of the platform's kd.bos.dataentity.OperateOption (not the platform itself): the
 * stand-in's operations take no options.
 */
public class OperateOption {
    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }
}
