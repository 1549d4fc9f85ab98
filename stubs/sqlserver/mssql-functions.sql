-- SQL Server stand-in (stubs/): what H2 in MODE=MSSQLServer lacks of the T-SQL that the project's
-- queries use, loaded by the stand-in's JDBC URL before schema.sql.
CREATE SCHEMA IF NOT EXISTS dbo;
CREATE ALIAS IF NOT EXISTS SYSDATETIME FOR 'java.time.LocalDateTime.now()';
CREATE ALIAS IF NOT EXISTS PATINDEX FOR 'com.evberex.communicationsuite.stubs.SqlServerFunctions.patindex';
CREATE ALIAS IF NOT EXISTS PWDCOMPARE FOR 'com.evberex.communicationsuite.stubs.SqlServerFunctions.pwdcompare';
CREATE ALIAS IF NOT EXISTS ISNUMERIC FOR 'com.evberex.communicationsuite.stubs.SqlServerFunctions.isnumeric';
CREATE ALIAS IF NOT EXISTS DATALENGTH FOR 'com.evberex.communicationsuite.stubs.SqlServerFunctions.datalength';
CREATE ALIAS IF NOT EXISTS FORMAT FOR 'com.evberex.communicationsuite.stubs.SqlServerFunctions.format';
CREATE ALIAS IF NOT EXISTS IIF FOR 'com.evberex.communicationsuite.stubs.SqlServerFunctions.iif';
