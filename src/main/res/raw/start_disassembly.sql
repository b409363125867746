-- Run by DatabaseRepairer while no AssemblePatterns row has Type 2 (ConvertFile.None): the
-- disassembly pattern (settings default disassemblyPosDef) and its two bill patterns. The English
-- names are renamed by the repairer on a localized database.
insert into BillsPatterns (GUID, Number, Code, Name, LatinName, Notes, IsView, Ord, Type, BillType, IsInput, ModifiedDate, UserGUID)
    select 'ECF98EDA-4A60-458C-A7A1-C4E298283255', coalesce(max(Number), 0) + 1, '', 'In:Disassembly', 'In:Disassembly', '', 1, 0, 0, 0, 1, '2000-01-01 00:00:00', '00000000-0000-0000-0000-000000000000' from BillsPatterns
GO
insert into BillsPatterns (GUID, Number, Code, Name, LatinName, Notes, IsView, Ord, Type, BillType, IsInput, ModifiedDate, UserGUID)
    select '4B20B42B-B4F9-400E-A688-07408133736F', coalesce(max(Number), 0) + 1, '', 'Out:Disassembly', 'Out:Disassembly', '', 1, 0, 0, 0, 0, '2000-01-01 00:00:00', '00000000-0000-0000-0000-000000000000' from BillsPatterns
GO
insert into AssemblePatterns (GUID, Number, Code, Name, LatinName, Notes, IsView, Type, BillsPatternsInGUID, BillsPatternsOutGUID, ModifiedDate, UserGUID)
    select '9DC8CE8C-9377-9CD9-B2DD-88FD3D813CF3', coalesce(max(Number), 0) + 1, '', 'Disassembly', 'Disassembly', '', 1, 2, 'ECF98EDA-4A60-458C-A7A1-C4E298283255', '4B20B42B-B4F9-400E-A688-07408133736F', '2000-01-01 00:00:00', '00000000-0000-0000-0000-000000000000' from AssemblePatterns
GO
