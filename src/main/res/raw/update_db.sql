-- Run by DatabaseRepairer on every repair (ConvertFile.None, not on MSSQL): the flags and values
-- the stock and bond rebuilds that follow filter and sum on are set where missing.
update Bills set IsRecycleBin = 0 where IsRecycleBin is null
GO
update BillsPatterns set IsInput = 0 where IsInput is null
GO
update BillItems set BonusQty = 0 where BonusQty is null
GO
update Pos set IsRecycleBin = 0 where IsRecycleBin is null
GO
update Pos set IsExport = 0 where IsExport is null
GO
update PosPatterns set TypeMerge = 0 where TypeMerge is null
GO
update PosItems set BonusQty = 0 where BonusQty is null
GO
update Users set StoreGUID = '00000000-0000-0000-0000-000000000000' where StoreGUID is null
GO
