package kd.bos.basedataref;

/**
 * Stand-in of the platform's kd.bos.basedataref.BaseDataCheckRefrenceResult (not the platform
 * itself): the entity that references a checked pk.
 */
public class BaseDataCheckRefrenceResult {
    private final String refEntityName;

    public BaseDataCheckRefrenceResult(String refEntityName) {
        this.refEntityName = refEntityName;
    }

    @Override
    public String toString() {
        return refEntityName;
    }
}
