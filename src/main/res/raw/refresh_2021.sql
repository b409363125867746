-- After recovery_2021, on a database that is not MSSQL (DatabaseUpdater, ConvertFile.None, one
-- transaction): the item values the recomputation of TotalFinal reads are set where missing.
update BillItems set TotalFinal = 0 where TotalFinal is null
GO
update BillItems set Extra = 0 where Extra is null
GO
update BillItems set Disc = 0 where Disc is null
GO
update BillItems set VAT = 0 where VAT is null
GO
update PosItems set TotalFinal = 0 where TotalFinal is null
GO
update PosItems set Extra = 0 where Extra is null
GO
update PosItems set Disc = 0 where Disc is null
GO
update PosItems set VAT = 0 where VAT is null
GO
