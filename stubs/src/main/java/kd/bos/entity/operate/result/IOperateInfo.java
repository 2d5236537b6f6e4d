// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.entity.operate.result;

/**
 * Stand-in of the platform's kd.bos.entity.operate.result.IOperateInfo (not the platform itself):
 * one error of an operation.
 */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
