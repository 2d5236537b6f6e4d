/*
 * Runs the calendar data upgrade by calling CalendarUpdateDataService.exec between two log lines.
 * Any exception propagates to startInit, which stores it as a failure when the task runs in the
 * background.
 */
package kd.bd.mpdm.mservice.init.impl;

import kd.bd.mpdm.mservice.upgrade.calendar.CalendarUpdateDataService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CalendarSetDataInitImpl extends AbstractDataInitImpl {
    protected static final Log logger = LogFactory.getLog(BomVersionRuleDataInitImpl.class);

    @Override
    public void execInit(Long id) {
        logger.info("------------CalendarSetDataInitImpl init begin----------------");
        CalendarUpdateDataService calendarUpdateDataService = new CalendarUpdateDataService();
        calendarUpdateDataService.exec();
        logger.info("------------CalendarSetDataInitImpl init end----------------");
    }
}
