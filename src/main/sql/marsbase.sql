-- The local base marsbase.s3db: build/res.sh makes the asset from this script.
-- Keys are GUID strings without braces; dates are text yyyy-MM-dd; settings are Var* rows
-- whose MasterID is Var.VarID() = 'MARS2019-FFFF-FFFF-FFFF-FFFFFFFFFFFF'.

CREATE TABLE Object (
    _id      INTEGER PRIMARY KEY AUTOINCREMENT,
    Rowguid  TEXT NOT NULL UNIQUE,
    ClassID  TEXT,
    ParentID TEXT,
    GroupID  TEXT,
    Code     TEXT,
    Title    TEXT,
    Active   INTEGER DEFAULT 1,
    Price_1  REAL,
    Price_2  REAL,
    Price_3  REAL
);

CREATE INDEX ix_Object_Class_Code ON Object (ClassID, Code);

CREATE INDEX ix_Object_Parent     ON Object (ParentID);

CREATE TABLE VarMvl (
    _id       INTEGER PRIMARY KEY AUTOINCREMENT,
    MasterID  TEXT,
    FieldName TEXT,
    Mvl       TEXT
);

CREATE INDEX ix_VarMvl ON VarMvl (MasterID, FieldName);

CREATE TABLE VarLvl (
    _id       INTEGER PRIMARY KEY AUTOINCREMENT,
    MasterID  TEXT,
    FieldName TEXT,
    Lvl       INTEGER
);

CREATE INDEX ix_VarLvl ON VarLvl (MasterID, FieldName);

CREATE TABLE VarIvl (
    _id       INTEGER PRIMARY KEY AUTOINCREMENT,
    MasterID  TEXT,
    FieldName TEXT,
    Ivl       INTEGER
);

CREATE INDEX ix_VarIvl ON VarIvl (MasterID, FieldName);

CREATE TABLE VarFvl (
    _id       INTEGER PRIMARY KEY AUTOINCREMENT,
    MasterID  TEXT,
    FieldName TEXT,
    Fvl       REAL
);

CREATE INDEX ix_VarFvl ON VarFvl (MasterID, FieldName);

CREATE TABLE VarRvl (
    _id       INTEGER PRIMARY KEY AUTOINCREMENT,
    MasterID  TEXT,
    FieldName TEXT,
    Rvl       TEXT
);

CREATE INDEX ix_VarRvl ON VarRvl (MasterID, FieldName);

CREATE TABLE VarDvl (
    _id       INTEGER PRIMARY KEY AUTOINCREMENT,
    MasterID  TEXT,
    FieldName TEXT,
    Dvl       TEXT
);

CREATE TABLE VarTvl (
    _id       INTEGER PRIMARY KEY AUTOINCREMENT,
    MasterID  TEXT,
    FieldName TEXT,
    Tvl       TEXT
);

CREATE TABLE VarPic (
    _id       INTEGER PRIMARY KEY AUTOINCREMENT,
    MasterID  TEXT,
    FieldName TEXT,
    Pic       BLOB
);

CREATE INDEX ix_VarPic ON VarPic (MasterID);

CREATE TABLE DocHeader (
    Rowguid      TEXT PRIMARY KEY,
    VDCID        TEXT,
    TypeDoc      INTEGER,
    TypePay      INTEGER,
    TypePrice    INTEGER,
    DocDate      TEXT,
    DocNum       INTEGER,
    AgentID      TEXT,
    ContragentID TEXT,
    MolID        TEXT,
    BaseName     TEXT,
    Closed       INTEGER NOT NULL DEFAULT 0,
    DocSum       REAL    NOT NULL DEFAULT 0,
    Sum_1        REAL    DEFAULT 0,
    Sum_S        REAL    NOT NULL DEFAULT 0,
    Sum_N        REAL    DEFAULT 0,
    Sum_D        REAL    DEFAULT 0,
    Sum_P        REAL    DEFAULT 0
);

CREATE INDEX ix_DocHeader_Date ON DocHeader (DocDate, TypeDoc);

CREATE INDEX ix_DocHeader_Agent ON DocHeader (AgentID);

CREATE TABLE DocAction (
    Rowguid TEXT PRIMARY KEY,
    DocID   TEXT,
    Ord     INTEGER,
    GoodsID TEXT,
    MsrID   TEXT,
    Price   REAL DEFAULT 0,
    Prc     REAL DEFAULT 0,
    San     REAL DEFAULT 0,
    San_1   REAL DEFAULT 0,
    San_2   REAL DEFAULT 0,
    Pul     REAL DEFAULT 0
);

CREATE INDEX ix_DocAction_Doc   ON DocAction (DocID);

CREATE INDEX ix_DocAction_Goods ON DocAction (GoodsID);

CREATE TABLE StockGoods (
    _id        INTEGER PRIMARY KEY AUTOINCREMENT,
    StockID    TEXT,
    StockCode  TEXT,
    StockTitle TEXT,
    GoodsID    TEXT,
    GoodsCode  TEXT,
    GoodsTitle TEXT,
    BarCode    TEXT,
    Model      TEXT,
    MsrTitle   TEXT,
    GroupTitle TEXT,
    DocDate    TEXT,
    Price      REAL,
    San        REAL,
    Sales      REAL
);

CREATE INDEX ix_StockGoods_Goods ON StockGoods (GoodsID, StockID);

CREATE TABLE PlanT (
    _id     INTEGER PRIMARY KEY AUTOINCREMENT,
    Rowguid TEXT,
    CntID   TEXT,
    pDate   TEXT,
    Val     INTEGER,
    MolID   TEXT
);

CREATE INDEX ix_PlanT ON PlanT (CntID, pDate);

CREATE TABLE Doc01 (
    Rowguid  TEXT PRIMARY KEY,
    Closed   INTEGER NOT NULL DEFAULT 0,
    DocDate  TEXT,
    DocNum   INTEGER,
    DocSum   REAL DEFAULT 0,
    DbtID    TEXT,
    CrtID    TEXT,
    Dbt_1_ID TEXT,
    Crt_1_ID TEXT
);

CREATE TABLE Doc350 (
    Rowguid    TEXT PRIMARY KEY,
    Closed     INTEGER NOT NULL DEFAULT 0,
    DocDate    TEXT,
    Ord        INTEGER,
    AgentID    TEXT,
    ComputerID TEXT,
    K_0        REAL DEFAULT 0
);

INSERT INTO VarMvl (MasterID, FieldName, Mvl)
VALUES ('MARS2019-FFFF-FFFF-FFFF-FFFFFFFFFFFF', 'PRICELOAD', '2');
