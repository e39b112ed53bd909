-- Tables that the code's own SQL names, with just the columns it names; the host stand-in lays them on
-- in-memory H2 at the start of each run.

CREATE TABLE t_hsas_nonrecurbizdata (
    fid BIGINT PRIMARY KEY,
    fbizdatarecordid BIGINT,
    fopreason VARCHAR(800),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fauditstatus VARCHAR(1)
);

CREATE TABLE t_hsas_approvebillent (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fauditstatus CHAR(1),
    fcaltableid BIGINT, fpaydetailid BIGINT, fcalpersonid BIGINT);

CREATE TABLE t_hsas_calperson_s (fid BIGINT PRIMARY KEY, fcalstatus VARCHAR(2));

CREATE TABLE t_hsas_payrollgrp (fid BIGINT PRIMARY KEY, forgid BIGINT);
