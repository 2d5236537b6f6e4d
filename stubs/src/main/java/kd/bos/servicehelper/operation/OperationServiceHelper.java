// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's kd.bos.servicehelper.operation.OperationServiceHelper (not the
 * platform itself): save checks that a non-empty number is unique in the entity; submit, audit and
 * unaudit set status B, C, A; enable and disable set enable 1, 0; delete removes. An unknown pk or
 * operation is an error for that pk.
 */
public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /**
     * Here the option is ignored and no validators or operation plugins run, unlike the platform's
     * operations.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            operate(operationKey, entityName, object, result);
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            List<DynamicObject> found = ORM.find(entityName, new QFilter[]{new QFilter("id", "=", pk)});
            if (found.isEmpty()) {
                result.addErrorInfo(pk, "数据不存在：" + pk);
            } else {
                operate(operationKey, entityName, found.get(0), result);
            }
        }
        return result;
    }

    private static void operate(String operationKey, String entityName, DynamicObject object, OperationResult result) {
        switch (operationKey) {
            case "save":
                String number = object.getString("number");
                if (number != null && !number.isBlank()) {
                    QFilter sameNumber = new QFilter("number", "=", number);
                    if (object.getPkValue() != null) {
                        sameNumber.and("id", "!=", object.getPkValue());
                    }
                    if (!ORM.find(entityName, new QFilter[]{sameNumber}).isEmpty()) {
                        result.addErrorInfo(object.getPkValue(), "编码“" + number + "”已存在。");
                        return;
                    }
                }
                break;
            case "submit":
                object.set("status", "B");
                break;
            case "audit":
                object.set("status", "C");
                break;
            case "unaudit":
                object.set("status", "A");
                break;
            case "enable":
                object.set("enable", "1");
                break;
            case "disable":
                object.set("enable", "0");
                break;
            case "delete":
                ORM.remove(entityName, new QFilter[]{new QFilter("id", "=", object.getPkValue())});
                result.addSuccessPkId(object.getPkValue());
                return;
            default:
                result.addErrorInfo(object.getPkValue(), "不支持的操作：" + operationKey);
                return;
        }
        ORM.save(entityName, object);
        result.addSuccessPkId(object.getPkValue());
    }
}
