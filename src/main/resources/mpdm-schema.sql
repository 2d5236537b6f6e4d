-- Tables of this app (t_mpdm_*) that the code's SQL names, with the columns it names.
CREATE TABLE t_mpdm_datainitconfig (fid BIGINT PRIMARY KEY, fexecstatus CHAR(1), fexecendtime TIMESTAMP, fexecresult VARCHAR(255), fexecresult_tag VARCHAR, fexeccount INT DEFAULT 0);

CREATE TABLE t_mpdm_transactout (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fbomtype BIGINT DEFAULT 0, fbomexpandconfig BIGINT DEFAULT 0);
CREATE TABLE t_mpdm_transoutbomtypes (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_mpdm_bomtype (fid BIGINT PRIMARY KEY, fpurpose VARCHAR(10));
CREATE TABLE t_mpdm_bomexpandconfig (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fenable CHAR(1), fstatus CHAR(1), fcreatorid BIGINT, fcreatetime TIMESTAMP, fverconfig VARCHAR(10), freplacenorule VARCHAR(10));
CREATE TABLE t_mpdm_bomexpandconfig_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE t_mpdm_bomexpconfigentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fpurpose VARCHAR(10), fbomtype BIGINT, fpriority INT);

CREATE TABLE t_mpdm_eqmodel (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(100), fstatus CHAR(1), fenable CHAR(1));
CREATE TABLE t_mpdm_eqmodel_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));

CREATE TABLE t_mpdm_calendar (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstatus CHAR(1), fcreatorid BIGINT, fmodifierid BIGINT, fenable CHAR(1),
    fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, fcreateorgid BIGINT, forgid BIGINT, fctrlstrategy VARCHAR(10),
    fissunrest CHAR(1), fismonrest CHAR(1), fistuerest CHAR(1), fiswedrest CHAR(1), fisthurest CHAR(1), fisfrirest CHAR(1), fissatrest CHAR(1),
    fishalfsunrest CHAR(1), fishalfmonrest CHAR(1), fishalftuerest CHAR(1), fishalfwedrest CHAR(1), fishalfthurest CHAR(1), fishalffrirest CHAR(1), fishalfsatrest CHAR(1),
    fexpiringyearfrom INT, fexpiringmonthfrom INT, fexpiringyearto INT, fexpiringmonthto INT,
    fisdefalt CHAR(1), fisindividuation CHAR(1), fisrsyncplancalendar CHAR(1), fsrccalendarid BIGINT, fstartdate TIMESTAMP, fenddate TIMESTAMP);
CREATE TABLE t_mpdm_calendarentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fworkdate TIMESTAMP, fdatetype VARCHAR(10));
CREATE TABLE t_mpdm_calendar_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE t_mpdm_calendar_u (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_mpdm_calendarset (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fstatus CHAR(1), fcreatorid BIGINT, fmodifierid BIGINT, fenable CHAR(1),
    fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, fobjecttype CHAR(1), forgid BIGINT, fworkshopid BIGINT, fworkcenterid BIGINT);
CREATE TABLE t_mpdm_calendarsetentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fcalendarid BIGINT, fiseffectproduct CHAR(1), fiseffectplan CHAR(1), fiseffectproject CHAR(1), fclasssystemid BIGINT);
CREATE TABLE t_mpdm_calendarset_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), fremark VARCHAR(255));
CREATE TABLE t_mpdm_workshopsetup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fcreateorgid BIGINT, fcalendar BIGINT, fclasssystem BIGINT, fstatus CHAR(1), fenable CHAR(1));
CREATE TABLE t_mpdm_workcentre (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fcreateorgid BIGINT, fcalendar BIGINT, fworkshop BIGINT, fstatus CHAR(1), fenable CHAR(1));
CREATE TABLE t_mpdm_workcentre_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE t_mpdm_workcentreentryb (fentryid BIGINT PRIMARY KEY, fresourcenumber VARCHAR(100), fresource BIGINT);
