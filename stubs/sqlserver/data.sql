-- SQL Server stand-in (stubs/): the settings rows the service reads, and the dbo names
-- the code writes to, run after schema.sql.
INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME, PTYPE, ORDERNO)
    VALUES ('SystemCheckPeriod', '1', 'In hours', 'System Monitoring', 0, 1);
-- Settings that the reports and settings pages read with no fallback, with plain values.
INSERT INTO Properties (PKEY, PVALUE) VALUES ('BusyCauseCodes', '17'), ('IncludeUsersFromSameUnit', '0'),
    ('WillAggregateWorkForPersonal', '0'), ('WillAggregateWorkForDepartment', '0'), ('TelnoLocalMaxLen', '7'),
    ('IncludeGroupCalls', '0'), ('ExportLimit', '10000'), ('ExportQueryDurationLimit', '60'), ('ContactReportTimeout', '30'),
    ('ENDWORKHOUR', '18:00'), ('STARTWORKHOUR', '09:00'), ('WORKDAYS', '1,2,3,4,5'), ('NewWebIP', 'http://localhost:8080'),
    ('MobileGateway', 'localhost'), ('DashboardEngineStartRange', '7');
CREATE SYNONYM IF NOT EXISTS dbo.EmailQueue FOR PUBLIC.EmailQueue;
-- SQL Server fills FavouriteReport.ADDDATETIME by default. On H2 a column DEFAULT would come back among
-- the generated keys beside the identity, which the code reads as the single key, so a trigger fills it
-- (newRow[8]: ADDDATETIME is the table's ninth column).
CREATE TRIGGER IF NOT EXISTS FavouriteReportAdded BEFORE INSERT ON FavouriteReport FOR EACH ROW AS
    'org.h2.api.Trigger create() { return (connection, oldRow, newRow) -> { if (newRow[8] == null) newRow[8] = java.time.LocalDateTime.now(); }; }';
-- The same for ScheduledReport.ADDDATETIME (newRow[7]: the table's eighth column).
CREATE TRIGGER IF NOT EXISTS ScheduledReportAdded BEFORE INSERT ON ScheduledReport FOR EACH ROW AS
    'org.h2.api.Trigger create() { return (connection, oldRow, newRow) -> { if (newRow[7] == null) newRow[7] = java.time.LocalDateTime.now(); }; }';
