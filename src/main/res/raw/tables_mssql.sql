-- Tables of a new database (run by DataSync with ConvertFile.MssqlToSqlite) and the rows the
-- code expects in it: the Admin user (empty password), the version, USD, the cash customer and
-- the rows the default settings point at. One statement per GO.
CREATE TABLE Users (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BranchGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Mac nvarchar(250) NULL DEFAULT '',
    Password nvarchar(250) NULL DEFAULT '',
    PrinterGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    StoreGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsDistribution bit NULL DEFAULT 0
)
GO

CREATE TABLE Currency (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyVal float NULL DEFAULT 0,
    IsDef bit NULL DEFAULT 0,
    PartLatinName nvarchar(250) NULL DEFAULT '',
    PartName nvarchar(250) NULL DEFAULT '',
    PartPrecision int NULL DEFAULT 0
)
GO

CREATE TABLE Accounts (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Credit float NULL DEFAULT 0,
    Debit float NULL DEFAULT 0,
    FinalGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsForceCostCenter bit NULL DEFAULT 0,
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    TaxGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Type int NULL DEFAULT 0,
    TypeBalance int NULL DEFAULT 0,
    UseCurrencyID int NULL DEFAULT 0,
    TaxNumber nvarchar(50) NULL DEFAULT ''
)
GO

CREATE TABLE Customers (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AccountGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Address nvarchar(250) NULL DEFAULT '',
    Address2 nvarchar(250) NULL DEFAULT '',
    Addy2GUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AddyGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Barcode nvarchar(250) NULL DEFAULT '',
    CommercialRegistry nvarchar(250) NULL DEFAULT '',
    CostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CustomizeField1 nvarchar(250) NULL DEFAULT '',
    CustomizeField2 nvarchar(250) NULL DEFAULT '',
    CustomizeField3 nvarchar(250) NULL DEFAULT '',
    DateJoin datetime NULL,
    Email nvarchar(250) NULL DEFAULT '',
    Fingerprint nvarchar(250) NULL DEFAULT '',
    IsViewPos bit NULL DEFAULT 0,
    IsWeb bit NULL DEFAULT 0,
    Latitude float NULL DEFAULT 0,
    Longitude float NULL DEFAULT 0,
    Mobile nvarchar(250) NULL DEFAULT '',
    Password nvarchar(250) NULL DEFAULT '',
    Phone nvarchar(250) NULL DEFAULT '',
    TaxNumber nvarchar(50) NULL DEFAULT '',
    DefPrice int NULL DEFAULT 0
)
GO

CREATE TABLE Hosts (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Phone nvarchar(250) NULL DEFAULT '',
    BranchGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Tables (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Showrooms (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Printers (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Company int NULL DEFAULT 0,
    Contact int NULL DEFAULT 0,
    Footer int NULL DEFAULT 0,
    IsBuzzer bit NULL DEFAULT 0,
    IsOpenDrawer bit NULL DEFAULT 0,
    IsPrintImage bit NULL DEFAULT 0,
    Model int NULL DEFAULT 0,
    Server nvarchar(250) NULL DEFAULT '',
    Size int NULL DEFAULT 0
)
GO

CREATE TABLE Prices (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Parts (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BranchGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsMaster bit NULL DEFAULT 0,
    IsWithoutPrint bit NULL DEFAULT 0,
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    PrinterGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsOrderScreen bit NULL DEFAULT 0,
    ClientIP nvarchar(250) NULL DEFAULT ''
)
GO

CREATE TABLE Groups (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Ord int NULL DEFAULT 0,
    IsViewPos bit NULL DEFAULT 0,
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsViewWaiters bit NULL DEFAULT 1
)
GO

CREATE TABLE Materials (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Barcode nvarchar(250) NULL DEFAULT '',
    Barcode2 nvarchar(250) NULL DEFAULT '',
    Barcode3 nvarchar(250) NULL DEFAULT '',
    Barcode4 nvarchar(250) NULL DEFAULT '',
    Barcode5 nvarchar(250) NULL DEFAULT '',
    Color int NULL DEFAULT 0,
    ColorGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Consumer float NULL DEFAULT 0,
    Consumer2 float NULL DEFAULT 0,
    Consumer3 float NULL DEFAULT 0,
    Consumer4 float NULL DEFAULT 0,
    Consumer5 float NULL DEFAULT 0,
    CurrencyGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyVal float NULL DEFAULT 0,
    DefExtra float NULL DEFAULT 0,
    DefUnit int NULL DEFAULT 0,
    Form int NULL DEFAULT 0,
    GroupGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IncQty float NULL DEFAULT 0,
    IsAssemble bit NULL DEFAULT 0,
    IsPriceFromDetail bit NULL DEFAULT 0,
    IsViewPos bit NULL DEFAULT 0,
    Last float NULL DEFAULT 0,
    Last2 float NULL DEFAULT 0,
    Last3 float NULL DEFAULT 0,
    Last4 float NULL DEFAULT 0,
    Last5 float NULL DEFAULT 0,
    Ord int NULL DEFAULT 0,
    PartGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    PriceGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Qty float NULL DEFAULT 0,
    QtyPos float NULL DEFAULT 0,
    Size int NULL DEFAULT 0,
    SizeGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    TaxGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Type int NULL DEFAULT 0,
    Unit2 nvarchar(250) NULL DEFAULT '',
    Unit2Fact float NULL DEFAULT 0,
    Unit3 nvarchar(250) NULL DEFAULT '',
    Unit3Fact float NULL DEFAULT 0,
    Unit4 nvarchar(250) NULL DEFAULT '',
    Unit4Fact float NULL DEFAULT 0,
    Unit5 nvarchar(250) NULL DEFAULT '',
    Unit5Fact float NULL DEFAULT 0,
    Unity nvarchar(250) NULL DEFAULT '',
    Weigh float NULL DEFAULT 0,
    PriceNull float NULL DEFAULT 0,
    PriceNull2 float NULL DEFAULT 0,
    PriceNull3 float NULL DEFAULT 0,
    PriceNull4 float NULL DEFAULT 0,
    PriceNull5 float NULL DEFAULT 0,
    Wholesale float NULL DEFAULT 0,
    Wholesale2 float NULL DEFAULT 0,
    Wholesale3 float NULL DEFAULT 0,
    Wholesale4 float NULL DEFAULT 0,
    Wholesale5 float NULL DEFAULT 0,
    WholesaleHalf float NULL DEFAULT 0,
    WholesaleHalf2 float NULL DEFAULT 0,
    WholesaleHalf3 float NULL DEFAULT 0,
    WholesaleHalf4 float NULL DEFAULT 0,
    WholesaleHalf5 float NULL DEFAULT 0,
    Distributor float NULL DEFAULT 0,
    Distributor2 float NULL DEFAULT 0,
    Distributor3 float NULL DEFAULT 0,
    Distributor4 float NULL DEFAULT 0,
    Distributor5 float NULL DEFAULT 0,
    Export float NULL DEFAULT 0,
    Export2 float NULL DEFAULT 0,
    Export3 float NULL DEFAULT 0,
    Export4 float NULL DEFAULT 0,
    Export5 float NULL DEFAULT 0,
    Mafraq float NULL DEFAULT 0,
    Mafraq2 float NULL DEFAULT 0,
    Mafraq3 float NULL DEFAULT 0,
    Mafraq4 float NULL DEFAULT 0,
    Mafraq5 float NULL DEFAULT 0,
    Offer float NULL DEFAULT 0,
    Offer2 float NULL DEFAULT 0,
    Offer3 float NULL DEFAULT 0,
    Offer4 float NULL DEFAULT 0,
    Offer5 float NULL DEFAULT 0,
    LastCustom float NULL DEFAULT 0,
    LastCustom2 float NULL DEFAULT 0,
    LastCustom3 float NULL DEFAULT 0,
    LastCustom4 float NULL DEFAULT 0,
    LastCustom5 float NULL DEFAULT 0
)
GO

CREATE TABLE Cost (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Type int NULL DEFAULT 0
)
GO

CREATE TABLE Stores (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Notes (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE NotesCancel (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    GroupGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Ord int NULL DEFAULT 0,
    Color int NULL DEFAULT 0
)
GO

CREATE TABLE Gallery (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Taxes (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Price float NULL DEFAULT 0,
    Type int NULL DEFAULT 0
)
GO

CREATE TABLE Serial (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE BillsPatterns (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BillType int NULL DEFAULT 0,
    CostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefCardAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefGiftAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefPaypalAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsInput bit NULL DEFAULT 0,
    IsNotPostWarehouses bit NULL DEFAULT 0,
    IsPrice bit NULL DEFAULT 0,
    Ord int NULL DEFAULT 0,
    PrintInfo nvarchar(1000) NULL DEFAULT '',
    Type int NULL DEFAULT 0,
    IsAutoEntry bit NULL DEFAULT 0,
    IsNotGenerateEntry bit NULL DEFAULT 0,
    IsCostBelongsItems bit NULL DEFAULT 0,
    IsCostBelongsCustomer bit NULL DEFAULT 0,
    IsCostBelongsAccTotal bit NULL DEFAULT 0,
    IsCostBelongsAccTotalContra bit NULL DEFAULT 0,
    DefCashAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefBillAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefDiscAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefExtraAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefDiscItemAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefExtraItemAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefTaxAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefVatAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefStoreGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefBonusAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefBankAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefBonusContraAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefBonusPrice int NULL DEFAULT 0,
    IsIncludeCustCashEntry bit NULL DEFAULT 0
)
GO

CREATE TABLE BondsPatterns (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsFieldCredit bit NULL DEFAULT 0,
    IsFieldDebit bit NULL DEFAULT 0,
    Ord int NULL DEFAULT 0,
    Type int NULL DEFAULT 0
)
GO

CREATE TABLE PosPatterns (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BillsPatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BranchGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Color1 int NULL DEFAULT 0,
    Color2 int NULL DEFAULT 0,
    DefCurrencyGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefCustGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefDisc float NULL DEFAULT 0,
    DefExtra float NULL DEFAULT 0,
    DefGroupGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DefPayCust int NULL DEFAULT 0,
    DefPayType int NULL DEFAULT 0,
    DefPrice0 int NULL DEFAULT 0,
    DefPrice1 int NULL DEFAULT 0,
    DefPrice2 int NULL DEFAULT 0,
    DefPrice3 int NULL DEFAULT 0,
    DefStateBill int NULL DEFAULT 0,
    DefStateExternal int NULL DEFAULT 0,
    DefTax float NULL DEFAULT 0,
    DefTypeBill int NULL DEFAULT 0,
    DefTypeBillHost int NULL DEFAULT 0,
    DefUnit int NULL DEFAULT 0,
    InternalVatGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsAddress bit NULL DEFAULT 0,
    IsAllowCancel bit NULL DEFAULT 0,
    IsAllowRepeatNumberRegester bit NULL DEFAULT 0,
    IsBarcode bit NULL DEFAULT 0,
    IsButDelivery bit NULL DEFAULT 0,
    IsCalVAT bit NULL DEFAULT 0,
    IsChangePrice bit NULL DEFAULT 0,
    IsCloseAfterPrint bit NULL DEFAULT 0,
    IsDeleteFinal bit NULL DEFAULT 0,
    IsDiscRate bit NULL DEFAULT 0,
    IsDiscValue bit NULL DEFAULT 0,
    IsExtraRate bit NULL DEFAULT 0,
    IsExtraValue bit NULL DEFAULT 0,
    IsFieldBonusQty bit NULL DEFAULT 0,
    IsFieldColor bit NULL DEFAULT 0,
    IsFieldSize bit NULL DEFAULT 0,
    IsMandatoryAccCurrency bit NULL DEFAULT 0,
    IsMandatoryDeliver bit NULL DEFAULT 0,
    IsMandatoryNumberRegester bit NULL DEFAULT 0,
    IsNewAfterOrder bit NULL DEFAULT 0,
    IsNotes bit NULL DEFAULT 0,
    IsPrintOrdersAuto bit NULL DEFAULT 0,
    IsReadOnlyVAT bit NULL DEFAULT 0,
    IsShowBarcode bit NULL DEFAULT 0,
    IsShowCloseBills bit NULL DEFAULT 0,
    IsShowDate bit NULL DEFAULT 0,
    IsShowDelivery bit NULL DEFAULT 0,
    IsShowDisc bit NULL DEFAULT 0,
    IsShowDiscTable bit NULL DEFAULT 0,
    IsShowEditor bit NULL DEFAULT 0,
    IsShowExtra bit NULL DEFAULT 0,
    IsShowExtraTable bit NULL DEFAULT 0,
    IsShowGift bit NULL DEFAULT 0,
    IsShowGroupMaster bit NULL DEFAULT 0,
    IsShowHoldBills bit NULL DEFAULT 0,
    IsShowHost bit NULL DEFAULT 0,
    IsShowLocation bit NULL DEFAULT 0,
    IsShowMerge bit NULL DEFAULT 0,
    IsShowNumberRegester bit NULL DEFAULT 0,
    IsShowOrder bit NULL DEFAULT 0,
    IsShowPayFirst bit NULL DEFAULT 0,
    IsShowPayFirstBank bit NULL DEFAULT 0,
    IsShowPayFirstPoints bit NULL DEFAULT 0,
    IsShowPayType bit NULL DEFAULT 0,
    IsShowPrint bit NULL DEFAULT 0,
    IsShowSearch bit NULL DEFAULT 0,
    IsShowSerachDetails bit NULL DEFAULT 0,
    IsShowState bit NULL DEFAULT 0,
    IsShowStateBill bit NULL DEFAULT 0,
    IsShowTable bit NULL DEFAULT 0,
    IsShowTax bit NULL DEFAULT 0,
    IsShowType bit NULL DEFAULT 0,
    IsShowUserOnlyBills bit NULL DEFAULT 0,
    IsTable bit NULL DEFAULT 0,
    IsTableUsed bit NULL DEFAULT 0,
    IsUnity bit NULL DEFAULT 0,
    IsUseDiscRatio bit NULL DEFAULT 0,
    IsUseExtraRatio bit NULL DEFAULT 0,
    IsUseQuickPrice bit NULL DEFAULT 0,
    IsUseTaxRatio bit NULL DEFAULT 0,
    IsValidationNumberRegester bit NULL DEFAULT 0,
    IsVAT bit NULL DEFAULT 0,
    IsVATRate bit NULL DEFAULT 0,
    Ord int NULL DEFAULT 0,
    PatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    PosReturnGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    PrinterGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    PrintInfo nvarchar(1000) NULL DEFAULT '',
    StoreGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Type int NULL DEFAULT 0,
    TypeMerge int NULL DEFAULT 0
)
GO

CREATE TABLE PosBondsPatterns (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    MergePatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    PrintInfo nvarchar(1000) NULL DEFAULT ''
)
GO

CREATE TABLE EntryBonds (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyVal float NULL DEFAULT 0,
    Date datetime NULL,
    DeviceSave int NULL DEFAULT 0,
    IsOffline bit NULL DEFAULT 0,
    IsPosted bit NULL DEFAULT 1,
    IsRecycleBin bit NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT '',
    Printer int NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    DateTime datetime NULL
)
GO

CREATE TABLE EntryBondsItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AccountGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ContraAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Credit float NULL DEFAULT 0,
    CurrencyGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyVal float NULL DEFAULT 0,
    Date datetime NULL,
    Debit float NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT '',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ParentVatGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DateTime datetime NULL
)
GO

CREATE TABLE Bills (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BillsPatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Color int NULL DEFAULT 0,
    CostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyVal float NULL DEFAULT 0,
    CustAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CustGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Date datetime NULL,
    DeliveryDate datetime NULL,
    DeviceSave int NULL DEFAULT 0,
    Disc float NULL DEFAULT 0,
    DiscCelsius float NULL DEFAULT 0,
    EditorGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    EntryGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Extra float NULL DEFAULT 0,
    ExtraCelsius float NULL DEFAULT 0,
    IsImport int NULL DEFAULT 0,
    IsOffline bit NULL DEFAULT 0,
    IsPosted bit NULL DEFAULT 0,
    IsRecycleBin bit NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT '',
    NumberRegester int NULL DEFAULT 0,
    Paid float NULL DEFAULT 0,
    PayBank float NULL DEFAULT 0,
    PayCash float NULL DEFAULT 0,
    PayPoints float NULL DEFAULT 0,
    PayType int NULL DEFAULT 0,
    QtyItems float NULL DEFAULT 0,
    ReferenceGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    SecurityID int NULL DEFAULT 0,
    StoreGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Tax float NULL DEFAULT 0,
    TaxCelsius float NULL DEFAULT 0,
    Total float NULL DEFAULT 0,
    TotalFinal float NULL DEFAULT 0,
    TotalMats float NULL DEFAULT 0,
    TotalNet float NULL DEFAULT 0,
    DateTime datetime NULL,
    Printer int NULL DEFAULT 0
)
GO

CREATE TABLE BillItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BatchNumber nvarchar(250) NULL DEFAULT '',
    BonusQty float NULL DEFAULT 0,
    CostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Disc float NULL DEFAULT 0,
    DiscCelsius float NULL DEFAULT 0,
    ExpireDate datetime NULL,
    Extra float NULL DEFAULT 0,
    ExtraCelsius float NULL DEFAULT 0,
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Notes nvarchar(1000) NULL DEFAULT '',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Price float NULL DEFAULT 0,
    Printer int NULL DEFAULT 0,
    Qty float NULL DEFAULT 0,
    StoreGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    TotalFinal float NULL DEFAULT 0,
    Unity int NULL DEFAULT 0,
    VAT float NULL DEFAULT 0,
    VATCelsius float NULL DEFAULT 0,
    VATExclusive float NULL DEFAULT 0,
    VatGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    VATInclusive float NULL DEFAULT 0
)
GO

CREATE TABLE Pos (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AddressID int NULL DEFAULT 0,
    CloseType int NULL DEFAULT 0,
    CurrencyGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyVal float NULL DEFAULT 0,
    CustomerGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Date datetime NULL,
    DeliveryDate datetime NULL,
    DeviceSave int NULL DEFAULT 0,
    Disc float NULL DEFAULT 0,
    DiscCelsius float NULL DEFAULT 0,
    EditorGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ExportGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Extra float NULL DEFAULT 0,
    ExtraCelsius float NULL DEFAULT 0,
    HostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsExport int NULL DEFAULT 0,
    IsOffline bit NULL DEFAULT 0,
    IsRecycleBin bit NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT '',
    NumberDay int NULL DEFAULT 0,
    NumberRegester int NULL DEFAULT 0,
    Paid float NULL DEFAULT 0,
    PayBank float NULL DEFAULT 0,
    PayCash float NULL DEFAULT 0,
    PayPoints float NULL DEFAULT 0,
    PayType int NULL DEFAULT 0,
    Persons int NULL DEFAULT 0,
    PosPatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Printer int NULL DEFAULT 0,
    QtyItems float NULL DEFAULT 0,
    ReferenceGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    SecurityID int NULL DEFAULT 0,
    StateBill int NULL DEFAULT 0,
    TableGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Tax float NULL DEFAULT 0,
    TaxCelsius float NULL DEFAULT 0,
    TaxID int NULL DEFAULT 0,
    Total float NULL DEFAULT 0,
    TotalFinal float NULL DEFAULT 0,
    TotalMats float NULL DEFAULT 0,
    TotalNet float NULL DEFAULT 0,
    TypeBill int NULL DEFAULT 0,
    UserCreateGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    WebGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DateTime datetime NULL
)
GO

CREATE TABLE PosItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BatchNumber nvarchar(250) NULL DEFAULT '',
    BonusQty float NULL DEFAULT 0,
    Color int NULL DEFAULT 0,
    Disc float NULL DEFAULT 0,
    DiscCelsius float NULL DEFAULT 0,
    Extra float NULL DEFAULT 0,
    ExtraCelsius float NULL DEFAULT 0,
    IndexOffer int NULL DEFAULT 0,
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Notes nvarchar(1000) NULL DEFAULT '',
    NumberOrder int NULL DEFAULT 0,
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Price float NULL DEFAULT 0,
    Printer int NULL DEFAULT 0,
    Qty float NULL DEFAULT 0,
    Size int NULL DEFAULT 0,
    TotalFinal float NULL DEFAULT 0,
    Unity int NULL DEFAULT 0,
    VAT float NULL DEFAULT 0,
    VATCelsius float NULL DEFAULT 0,
    VATExclusive float NULL DEFAULT 0,
    VatGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    VATInclusive float NULL DEFAULT 0
)
GO

CREATE TABLE PosBonds (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AccountGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BondsPatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ContraAccGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Credit float NULL DEFAULT 0,
    Date datetime NULL,
    Debit float NULL DEFAULT 0,
    DeviceSave int NULL DEFAULT 0,
    EditorGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ExportGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsExport bit NULL DEFAULT 0,
    IsOffline bit NULL DEFAULT 0,
    IsRecycleBin bit NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT '',
    NumberRegester int NULL DEFAULT 0,
    Printer int NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    TaxID int NULL DEFAULT 0,
    VAT float NULL DEFAULT 0,
    VATCelsius float NULL DEFAULT 0,
    VATExclusive float NULL DEFAULT 0,
    VATInclusive float NULL DEFAULT 0,
    DateTime datetime NULL
)
GO

CREATE TABLE Bonds (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AccountGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BondsPatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyVal float NULL DEFAULT 0,
    Date datetime NULL,
    DeviceSave int NULL DEFAULT 0,
    EditorGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    EntryGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsImport bit NULL DEFAULT 0,
    IsOffline bit NULL DEFAULT 0,
    IsRecycleBin bit NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT '',
    NumberRegester int NULL DEFAULT 0,
    Printer int NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    DateTime datetime NULL
)
GO

CREATE TABLE TransferPatterns (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE TransferOperation (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BillInGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BillOutGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Date datetime NULL,
    DeviceSave int NULL DEFAULT 0,
    IsOffline bit NULL DEFAULT 0,
    IsRecycleBin bit NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT '',
    SecurityID int NULL DEFAULT 0,
    TransferPatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE UserPower (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AddID int NULL DEFAULT 0,
    BrowseID int NULL DEFAULT 0,
    DeleteID int NULL DEFAULT 0,
    KeyName nvarchar(250) NULL DEFAULT '',
    ModifiedID int NULL DEFAULT 0,
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ViewID int NULL DEFAULT 0
)
GO

CREATE TABLE Patients (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Appointments (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE TypeApp (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Reviews (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE SalarySystems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Shifts (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Jobs (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE HrParts (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Employees (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Permanences (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Date datetime NULL,
    EmployeeGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DateTime datetime NULL
)
GO

CREATE TABLE OrdersWeb (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE OrdersItemsWeb (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE PaymentsWeb (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE CurrencyBulletin (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CurrencyVal float NULL DEFAULT 0,
    Date datetime NULL
)
GO

CREATE TABLE UserStatus (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Options (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    KeyName nvarchar(250) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    SystemID nvarchar(50) NULL DEFAULT '',
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Number int NULL DEFAULT 0,
    Date datetime NULL,
    ModifiedDate datetime NULL
)
GO

CREATE TABLE UserAcc (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AccountGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Network (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE StoresInventory (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Qty float NULL DEFAULT 0,
    StoreGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE StoresPos (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Qty float NULL DEFAULT 0,
    StoreGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE LocationUser (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BillGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Latitude float NULL DEFAULT 0,
    Longitude float NULL DEFAULT 0,
    Type int NULL DEFAULT 0
)
GO

CREATE TABLE OffersForm (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    DiscOffer float NULL DEFAULT 0,
    FromDate datetime NULL,
    FromTime datetime NULL,
    GroupGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsDiscRate bit NULL DEFAULT 0,
    IsFriday bit NULL DEFAULT 0,
    IsFullDate bit NULL DEFAULT 1,
    IsFullDay bit NULL DEFAULT 1,
    IsFullTime bit NULL DEFAULT 1,
    IsMonday bit NULL DEFAULT 0,
    IsSaturday bit NULL DEFAULT 0,
    IsSunday bit NULL DEFAULT 0,
    IsThursday bit NULL DEFAULT 0,
    IsTuesday bit NULL DEFAULT 0,
    IsWednesday bit NULL DEFAULT 0,
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Name nvarchar(250) NULL DEFAULT '',
    Qty float NULL DEFAULT 0,
    ToDate datetime NULL,
    ToTime datetime NULL,
    Type int NULL DEFAULT 0,
    BillPatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    PosPatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE OffersFormItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Price float NULL DEFAULT 0,
    Qty float NULL DEFAULT 0,
    Unity int NULL DEFAULT 0,
    BonusQty float NULL DEFAULT 0,
    CostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Disc float NULL DEFAULT 0,
    DiscCelsius float NULL DEFAULT 0,
    Extra float NULL DEFAULT 0,
    ExtraCelsius float NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT '',
    Printer int NULL DEFAULT 0,
    StoreGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    TotalFinal float NULL DEFAULT 0,
    VAT float NULL DEFAULT 0,
    VATCelsius float NULL DEFAULT 0,
    VATExclusive float NULL DEFAULT 0,
    VatGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    VATInclusive float NULL DEFAULT 0
)
GO

CREATE TABLE OffersFormWithout (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE OffersFormSource (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    PatternGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Branchs (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ScreenGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Photo00GUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Photo01GUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Photo02GUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE AssemblePatterns (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Type int NULL DEFAULT 0,
    BillsPatternsInGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BillsPatternsOutGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Fav (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ButGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Name nvarchar(250) NULL DEFAULT ''
)
GO

CREATE TABLE PriceBranch (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BranchGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    PriceType int NULL DEFAULT 0,
    Unity int NULL DEFAULT 0,
    Price float NULL DEFAULT 0,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Addy (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE AssembleMaterial (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    IsFlexible bit NULL DEFAULT 0,
    IsRequired bit NULL DEFAULT 0,
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Qty float NULL DEFAULT 0,
    Unity int NULL DEFAULT 0
)
GO

CREATE TABLE Reservations (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE BillExtra (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Subscriptions (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE SubscriptionBonds (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE SubscriptionBondItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE SubscriptionSystem (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE PosSeparate (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE AssembleOperation (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AssemblePatternsGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BillInGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BillOutGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Date datetime NULL,
    DeviceSave int NULL DEFAULT 0,
    IsOffline bit NULL DEFAULT 0,
    IsRecycleBin bit NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT '',
    SecurityID int NULL DEFAULT 0
)
GO

CREATE TABLE BarcodeMat (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Barcode nvarchar(100) NULL DEFAULT '',
    ColorGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    SizeGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Banknotes (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE CostItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Rate float NULL DEFAULT 0
)
GO

CREATE TABLE BalanceReconciliation (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AccountGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Credit float NULL DEFAULT 0,
    Date datetime NULL,
    Debit float NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT ''
)
GO

CREATE TABLE RoleSystem (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    State int NULL DEFAULT 0,
    DateTime datetime NULL
)
GO

CREATE TABLE PaymentTerms (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Date datetime NULL,
    RefGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE ListOptions (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Translation (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Name nvarchar(250) NULL DEFAULT '',
    Value nvarchar(1000) NULL DEFAULT ''
)
GO

CREATE TABLE AccountItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    AccountGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Rate float NULL DEFAULT 0
)
GO

CREATE TABLE PartItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE Property (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE PropertyItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Color int NULL DEFAULT 0,
    ParentGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE InventoryStore (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Color int NULL DEFAULT 0,
    CostGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    MaterialGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Qty float NULL DEFAULT 0,
    Size int NULL DEFAULT 0,
    StoreGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Unity int NULL DEFAULT 0
)
GO

CREATE TABLE GroupItems (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    Code nvarchar(100) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    LatinName nvarchar(250) NULL DEFAULT '',
    Notes nvarchar(1000) NULL DEFAULT '',
    IsView bit NULL DEFAULT 0,
    SecurityID int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

CREATE TABLE VisitsList (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    CustomerGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Date datetime NULL,
    IsConform bit NULL DEFAULT 0,
    Latitude float NULL DEFAULT 0,
    Longitude float NULL DEFAULT 0,
    Notes nvarchar(1000) NULL DEFAULT ''
)
GO

CREATE TABLE CallLog (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    Number int NULL DEFAULT 0,
    ModifiedDate datetime NULL,
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    BranchGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000',
    Phone nvarchar(250) NULL DEFAULT '',
    DateTime datetime NULL
)
GO

CREATE TABLE Offline (
    GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,
    KeyName nvarchar(250) NULL DEFAULT '',
    Name nvarchar(250) NULL DEFAULT '',
    SystemID nvarchar(50) NULL DEFAULT '',
    UserGUID uniqueidentifier NULL DEFAULT '00000000-0000-0000-0000-000000000000'
)
GO

insert into Options (GUID, KeyName, Name, UserGUID, SystemID)
    values ('3C1E7B52-9A0D-4F6B-8E27-5D1A9C3F7E10', 'Version', '24.0.1.225', '00000000-0000-0000-0000-000000000000', '')
GO

insert into Options (GUID, KeyName, Name, UserGUID, SystemID)
    values ('7A94D0C8-2B6E-4C13-A5F8-E0B7193D6C24', 'VersionCode', '2300500', '00000000-0000-0000-0000-000000000000', '')
GO

insert into Users (Number, GUID, Code, Name, LatinName, Notes, Password, Mac, IsView, BranchGUID, StoreGUID, PrinterGUID, ModifiedDate, UserGUID)
    values (1, '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2', '1', 'Admin', 'Admin', '', 'l7wuRaqJ9SjPUoDHr2mJ2w==', '', 1, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Currency (Number, GUID, Code, Name, LatinName, PartName, PartLatinName, Notes, CurrencyVal, PartPrecision, IsDef, IsView, UserGUID, ModifiedDate)
    values (1, '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9', 'USD', 'US Dollar', 'US Dollar', 'Cent', 'Cent', '', 1, 100, 1, 1, '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2', '2000-01-01 00:00:00')
GO

insert into Accounts (Number, GUID, Code, Name, LatinName, Notes, IsView, Type, TypeBalance, ParentGUID, FinalGUID, CostGUID, ModifiedDate, UserGUID)
    values (1, 'E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C', '1', 'Cash box', 'Cash box', '', 1, 0, 0, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Accounts (Number, GUID, Code, Name, LatinName, Notes, IsView, Type, TypeBalance, ParentGUID, FinalGUID, CostGUID, ModifiedDate, UserGUID)
    values (2, '35FEBB40-3C8C-4128-B25F-57DA55DB125A', '2', 'Bank', 'Bank', '', 1, 0, 0, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Accounts (Number, GUID, Code, Name, LatinName, Notes, IsView, Type, TypeBalance, ParentGUID, FinalGUID, CostGUID, ModifiedDate, UserGUID)
    values (3, 'EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38', '3', 'Customers', 'Customers', '', 1, 0, 0, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Accounts (Number, GUID, Code, Name, LatinName, Notes, IsView, Type, TypeBalance, ParentGUID, FinalGUID, CostGUID, ModifiedDate, UserGUID)
    values (4, '1A1C59D1-7CED-409A-87F6-FA7580CADADB', '4', 'Suppliers', 'Suppliers', '', 1, 0, 0, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Accounts (Number, GUID, Code, Name, LatinName, Notes, IsView, Type, TypeBalance, ParentGUID, FinalGUID, CostGUID, ModifiedDate, UserGUID)
    values (5, 'EFBA7AFC-7FAC-47DA-8AEC-4A2FD5489C48', '5', 'Employees', 'Employees', '', 1, 0, 0, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Accounts (Number, GUID, Code, Name, LatinName, Notes, IsView, Type, TypeBalance, ParentGUID, FinalGUID, CostGUID, ModifiedDate, UserGUID)
    values (6, '95124C29-8EF8-462B-8A56-5540646CA31F', '6', 'End period inventory', 'End period inventory', '', 1, 0, 0, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Accounts (Number, GUID, Code, Name, LatinName, Notes, IsView, Type, TypeBalance, ParentGUID, FinalGUID, CostGUID, ModifiedDate, UserGUID)
    values (7, '280C65EE-D462-45F1-A169-5F4AD3ED9210', '7', 'Last time goods', 'Last time goods', '', 1, 0, 0, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Customers (Number, GUID, Code, Name, LatinName, Notes, AccountGUID, IsView, IsViewPos, ModifiedDate, UserGUID)
    values (1, 'E7F21F09-86BA-4784-BE31-7E13BB6A9492', '1', 'Cash customer', 'Cash customer', '', 'E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C', 1, 1, '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Customers (Number, GUID, Code, Name, LatinName, Notes, Phone, Address, AccountGUID, IsView, IsViewPos, ModifiedDate, UserGUID)
    values (2, '8A17E273-2DB1-44A6-BEB7-66318D4F9A39', '2', 'Company', 'Company', '', '', '', '00000000-0000-0000-0000-000000000000', 0, 0, '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Stores (Number, GUID, Code, Name, LatinName, Notes, IsView, ModifiedDate, UserGUID)
    values (1, '42E60A23-3964-4611-B721-D43E472BE292', '1', 'Main store', 'Main store', '', 1, '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into Printers (Number, GUID, Code, Name, LatinName, Notes, IsView, Company, Model, Contact, Server, Size, Footer, ModifiedDate, UserGUID)
    values (1, '8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2', '1', 'Printer', 'Printer', '', 1, 0, 0, 0, '', 0, 0, '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into BillsPatterns (Number, GUID, Code, Name, LatinName, Notes, IsView, Ord, Type, BillType, IsInput, IsAutoEntry, DefStoreGUID, DefCashAccGUID, DefBankAccGUID, DefBillAccGUID, ModifiedDate, UserGUID)
    values (1, 'F28C48FC-AEAE-4090-AF45-11F4574B11D7', '1', 'Sales', 'Sales', '', 1, 1, 1, 1, 0, 1, '42E60A23-3964-4611-B721-D43E472BE292', 'E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C', '35FEBB40-3C8C-4128-B25F-57DA55DB125A', 'DC6ECB9A-21D7-4165-BCC3-D6F3F0267B46', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into BillsPatterns (Number, GUID, Code, Name, LatinName, Notes, IsView, Ord, Type, BillType, IsInput, DefStoreGUID, ModifiedDate, UserGUID)
    values (2, '8DC7CE8C-5277-5CD9-B2DD-89FD4D713CF2', '2', 'Store in', 'Store in', '', 1, 2, 0, 0, 1, '42E60A23-3964-4611-B721-D43E472BE292', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into BillsPatterns (Number, GUID, Code, Name, LatinName, Notes, IsView, Ord, Type, BillType, IsInput, DefStoreGUID, ModifiedDate, UserGUID)
    values (3, '8DC7CE8C-5278-5CD9-B2DD-89FD4D713CF2', '3', 'Store out', 'Store out', '', 1, 3, 0, 0, 0, '42E60A23-3964-4611-B721-D43E472BE292', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into BillsPatterns (Number, GUID, Code, Name, LatinName, Notes, IsView, Ord, Type, BillType, IsInput, DefStoreGUID, ModifiedDate, UserGUID)
    values (4, '8DC7CE8C-5279-5CD9-B2DD-89FD4D713CF2', '4', 'Ready products in', 'Ready products in', '', 1, 4, 0, 0, 1, '42E60A23-3964-4611-B721-D43E472BE292', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into BillsPatterns (Number, GUID, Code, Name, LatinName, Notes, IsView, Ord, Type, BillType, IsInput, DefStoreGUID, ModifiedDate, UserGUID)
    values (5, '8DC7CE8C-527A-5CD9-B2DD-89FD4D713CF2', '5', 'Raw products out', 'Raw products out', '', 1, 5, 0, 0, 0, '42E60A23-3964-4611-B721-D43E472BE292', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into PosPatterns (Number, GUID, Code, Name, LatinName, Notes, IsView, Ord, Type, TypeMerge, BillsPatternsGUID, StoreGUID, DefCustGUID, DefCurrencyGUID, PrinterGUID, DefPrice0, DefUnit, IsShowPrint, IsShowSearch, ModifiedDate, UserGUID)
    values (1, '8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2', '1', 'POS', 'POS', '', 1, 1, 0, 0, 'F28C48FC-AEAE-4090-AF45-11F4574B11D7', '42E60A23-3964-4611-B721-D43E472BE292', 'E7F21F09-86BA-4784-BE31-7E13BB6A9492', '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9', '8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2', 6, 1, 1, 1, '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO

insert into AssemblePatterns (Number, GUID, Code, Name, LatinName, Notes, IsView, Type, BillsPatternsInGUID, BillsPatternsOutGUID, ModifiedDate, UserGUID)
    values (1, '9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2', '1', 'Assembly', 'Assembly', '', 1, 1, '8DC7CE8C-5279-5CD9-B2DD-89FD4D713CF2', '8DC7CE8C-527A-5CD9-B2DD-89FD4D713CF2', '2000-01-01 00:00:00', '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2')
GO
