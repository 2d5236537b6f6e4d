/*
 * Reads work card data for a set of card ids, filtered by model, manufacturer, org and optionally
 * cabin configuration, returning card id -> part name -> rows. A batch form takes one parameter
 * map per query, and generatePhoto snapshots cards.
 */
package kd.bd.mpdm.mservice.api.workcard;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 工卡数据服务
 */
public interface IWorkCardDataService {

    /**
     * The New overloads take model ids as Long, the older ones as String; each comes with and
     * without cabinconfigId.
     */
    Map<String, Map<String, List<Map<String, Object>>>> getWorkCardDataNew(Set<Long> cardId, Long modelone, Long modeltwo, String manuFacturer, Long orgid, Long cabinconfigId);

    Map<String, Map<String, List<Map<String, Object>>>> getWorkCardDataNew(Set<Long> cardId, Long modelone, Long modeltwo, String manuFacturer, Long orgid);

    Map<String, Map<String, List<Map<String, Object>>>> getWorkCardData(Set<Long> cardId, String modelone, String modeltwo, String manuFacturer, Long orgid, Long cabinconfigId);

    Map<String, Map<String, List<Map<String, Object>>>> getWorkCardData(Set<Long> cardId, String modelone, String modeltwo, String manuFacturer, Long orgid);

    Map<String, Map<String, List<Map<String, Object>>>> getBatchWorkCardData(List<Map<String, Object>> paramList, Long orgid);

    void generatePhoto(Set<Long> cardidSet);
}
