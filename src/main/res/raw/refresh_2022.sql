-- After recovery_2022, on a database that is not MSSQL (DatabaseUpdater, ConvertFile.None, one
-- transaction): the values the repairs that follow compare against are set where missing.
update Users set BranchGUID = '00000000-0000-0000-0000-000000000000' where BranchGUID is null
GO
update BillItems set BonusQty = 0 where BonusQty is null
GO
update PosItems set BonusQty = 0 where BonusQty is null
GO
update Bills set CurrencyVal = 0 where CurrencyVal is null
GO
update Bonds set CurrencyVal = 0 where CurrencyVal is null
GO
update EntryBonds set CurrencyVal = 0 where CurrencyVal is null
GO
update EntryBondsItems set CurrencyVal = 0 where CurrencyVal is null
GO
