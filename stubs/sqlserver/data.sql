-- SQL Server stand-in (stubs/): the settings rows the service reads at start-up, and the dbo names
-- the code writes to, run after schema.sql.
INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME, PTYPE, ORDERNO)
    VALUES ('SystemCheckPeriod', '1', 'In hours', 'System Monitoring', 0, 1);
CREATE SYNONYM IF NOT EXISTS dbo.EmailQueue FOR PUBLIC.EmailQueue;
