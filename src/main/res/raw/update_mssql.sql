-- Upgrades the offline database (DataSync: updateFile from Offline.VersionCode,
-- ConvertFile.MssqlToSqlite). A block runs when its //version is above the stored one; every
-- statement changes nothing twice.
//2300302
update Pos set PayPoints = 0 where PayPoints is null
GO
update PosItems set IndexOffer = 0 where IndexOffer is null
GO
//2401225
update Pos set TaxID = 0 where TaxID is null
GO
update PosBonds set TaxID = 0 where TaxID is null
GO
