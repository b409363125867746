-- Upgrades a main database from before 2021 (DatabaseUpdater: updateFile from Options.VersionCode,
-- ConvertFile.MssqlToSqlite). A block runs when its //version is above the stored one. The
-- guarded ALTERs run on MSSQL only; the updates run everywhere and change nothing twice.
//180000
--MSSQL_Begin
IF COL_LENGTH('Customers', 'IsViewPos') IS NULL
ALTER TABLE Customers ADD IsViewPos bit NULL DEFAULT 0
GO
--MSSQL_End
update Customers set IsViewPos = 1 where IsViewPos is null
GO
//190000
--MSSQL_Begin
IF COL_LENGTH('Materials', 'IsViewPos') IS NULL
ALTER TABLE Materials ADD IsViewPos bit NULL DEFAULT 0
GO
--MSSQL_End
update Materials set IsViewPos = 1 where IsViewPos is null
GO
//200000
--MSSQL_Begin
IF COL_LENGTH('Pos', 'PayPoints') IS NULL
ALTER TABLE Pos ADD PayPoints float NULL DEFAULT 0
GO
IF COL_LENGTH('Bills', 'PayPoints') IS NULL
ALTER TABLE Bills ADD PayPoints float NULL DEFAULT 0
GO
--MSSQL_End
update Pos set PayPoints = 0 where PayPoints is null
GO
update Bills set PayPoints = 0 where PayPoints is null
GO
//210000
--MSSQL_Begin
IF COL_LENGTH('BillItems', 'TotalFinal') IS NULL
ALTER TABLE BillItems ADD TotalFinal float NULL DEFAULT 0
GO
IF COL_LENGTH('PosItems', 'TotalFinal') IS NULL
ALTER TABLE PosItems ADD TotalFinal float NULL DEFAULT 0
GO
--MSSQL_End
update BillItems set TotalFinal = 0 where TotalFinal is null
GO
update PosItems set TotalFinal = 0 where TotalFinal is null
GO
//218234
--MSSQL_Begin
IF COL_LENGTH('Pos', 'TaxID') IS NULL
ALTER TABLE Pos ADD TaxID int NULL DEFAULT 0
GO
IF COL_LENGTH('PosBonds', 'TaxID') IS NULL
ALTER TABLE PosBonds ADD TaxID int NULL DEFAULT 0
GO
--MSSQL_End
update Pos set TaxID = 0 where TaxID is null
GO
update PosBonds set TaxID = 0 where TaxID is null
GO
