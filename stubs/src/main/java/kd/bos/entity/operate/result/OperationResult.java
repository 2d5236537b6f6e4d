// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the platform's kd.bos.entity.operate.result.OperationResult (not the platform
 * itself): successful when no pk had an error. Each error is an IOperateInfo of its pk; the
 * message is only a summary.
 */
public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        return errors.isEmpty() ? null : errors.size() + " 条数据操作失败。";
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public void addErrorInfo(Object pk, String message) {
        errors.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pk;
            }

            @Override
            public String getMessage() {
                return message;
            }
        });
    }
}
