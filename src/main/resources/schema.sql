-- The tables and views that the jobs read and write, in plain DDL that SQL Server and H2 both accept.
CREATE TABLE Properties (PKEY varchar(100) NOT NULL PRIMARY KEY, PVALUE varchar(4000), PDESCRIPTION varchar(500),
    PGROUPNAME varchar(100), PTYPE smallint, ORDERNO int);
CREATE TABLE UserLogin (USERID int NOT NULL, LOGINDATETIME datetime2, LOGOUTDATETIME datetime2, DURATION int,
    APPLICATION varchar(20));
