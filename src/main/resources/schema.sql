-- Tables that the code's own SQL names, with just the columns it names; the host stand-in lays them on
-- in-memory H2 at the start of each run.
CREATE TABLE IF NOT EXISTS t_hsas_payrollgrp (fid BIGINT PRIMARY KEY, forgid BIGINT);
