-- Part of the platform stand-in (not the platform itself): the other apps' tables that this
-- app's SQL names, with the columns it names.
CREATE TABLE t_bd_bomversionrule (fid BIGINT PRIMARY KEY, fisdefault CHAR(1), fisdefaultroute CHAR(1), fisdefaultprograme CHAR(1));
CREATE TABLE t_bd_materialmftinfo (fid BIGINT PRIMARY KEY, fmasterid BIGINT);

CREATE TABLE t_mrp_plancalendar (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstatus CHAR(1), fcreatorid BIGINT, fmodifierid BIGINT, fenable CHAR(1), fisdefalt CHAR(1),
    fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, fcreateorgid BIGINT, forgid BIGINT, fctrlstrategy VARCHAR(10),
    fissunrest CHAR(1), fismonrest CHAR(1), fistuerest CHAR(1), fiswedrest CHAR(1), fisthurest CHAR(1), fisfrirest CHAR(1), fissatrest CHAR(1),
    fishalfsunrest CHAR(1), fishalfmonrest CHAR(1), fishalftuerest CHAR(1), fishalfwedrest CHAR(1), fishalfthurest CHAR(1), fishalffrirest CHAR(1), fishalfsatrest CHAR(1),
    fexpiringyearfrom INT, fexpiringmonthfrom INT, fexpiringyearto INT, fexpiringmonthto INT);
CREATE TABLE t_mrp_plancalendarentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fworkdate TIMESTAMP, fdatetype VARCHAR(10));
CREATE TABLE t_mrp_plancalendar_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));

CREATE TABLE t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fparentid BIGINT DEFAULT 0);
CREATE TABLE t_fmm_defaultorg (fcreateorgid BIGINT, fcalendar BIGINT, fclasssysteam BIGINT, fstatus CHAR(1), fenable CHAR(1));

CREATE TABLE T_META_ENTITYDESIGN (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100));

CREATE TABLE t_bas_assistantdataentry (fentryid BIGINT PRIMARY KEY, fmasterid BIGINT, fgroupid BIGINT, fnumber VARCHAR(100), fstatus CHAR(1), fseq INT, fenable CHAR(1),
    flevel INT, flongnumber VARCHAR(255), fisleaf CHAR(1), fparent BIGINT, fname VARCHAR(255), ffullname VARCHAR(255), fcreateorgid BIGINT, fctrlstrategy VARCHAR(10));
CREATE TABLE t_bas_assistantdataentry_l (fpkid VARCHAR(36) PRIMARY KEY, fentryid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), ffullname VARCHAR(255));

CREATE TABLE T_POM_MFTREPORTSUMMARY (fid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT);
CREATE TABLE T_OM_PROCESSRPTENT (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT);
CREATE TABLE T_SFC_PROCESSRPTENT (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT);
CREATE TABLE T_PROP_MFTREPORTSUMMARY (fid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT);
CREATE TABLE T_PROP_PROCESSRPTENT (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT);
