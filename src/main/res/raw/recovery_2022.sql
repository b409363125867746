-- Upgrades a main database from before 2300500 (DatabaseUpdater: updateFile from Options.VersionCode,
-- ConvertFile.MssqlToSqlite). A block runs when its //version is above the stored one. The
-- guarded ALTER/CREATE run on MSSQL only, the ALTER of //2300500 everywhere (a database stored
-- before it lacks the column); the updates run everywhere and change nothing twice.
//220000
--MSSQL_Begin
IF COL_LENGTH('Users', 'BranchGUID') IS NULL
ALTER TABLE Users ADD BranchGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
GO
--MSSQL_End
update Users set BranchGUID = '00000000-0000-0000-0000-000000000000' where BranchGUID is null
GO
//226460
--MSSQL_Begin
IF OBJECT_ID('OffersFormSource') IS NULL
CREATE TABLE OffersFormSource (
GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
Number int NULL DEFAULT 0,
ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
PatternGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
ModifiedDate datetime NULL,
UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO
--MSSQL_End
//2300302
--MSSQL_Begin
IF COL_LENGTH('Bills', 'QtyItems') IS NULL
ALTER TABLE Bills ADD QtyItems float NULL DEFAULT 0
GO
IF COL_LENGTH('Pos', 'QtyItems') IS NULL
ALTER TABLE Pos ADD QtyItems float NULL DEFAULT 0
GO
--MSSQL_End
update Bills set QtyItems = 0 where QtyItems is null
GO
update Pos set QtyItems = 0 where QtyItems is null
GO
//2300500
ALTER TABLE Groups ADD IsViewWaiters bit NULL DEFAULT 1
GO
update Groups set IsViewWaiters = 1 where IsViewWaiters is null
GO
