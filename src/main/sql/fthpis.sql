-- The project's own tables (MariaDB), beside jUDDI's (PUBLISHER, AUTH_TOKEN, BUSINESS_ENTITY,
-- BUSINESS_SERVICE, SERVICE_NAME, ...), which setup.sh creates first from the script in jUDDI's jar.
-- No foreign keys: some delete paths remove a parent first.

CREATE TABLE PROPERTY_ENTITY (      -- AttributeTable
  PROPERTY_KEY        VARCHAR(41)  NOT NULL,      -- setString(1)
  PROPERTYTYPE        VARCHAR(255) NULL,          -- setString(2,null) always; getString(1) discarded
  PROPERTYIDENTIFIER  VARCHAR(255) NULL,          -- setString(3); getString(2)
  PROPERTYVALUETYPE   VARCHAR(20)  NULL,          -- setString(4) 'text'|'xpath'|'number'; getString(3)
  PROPERTYVALUENUMBER FLOAT        NULL,          -- setFloat(5) (insertSQL1); getFloat(4)
  PROPERTYVALUESTRING VARCHAR(255) NULL,          -- setString(5) (insertSQL2); getString(5)
  PROPERTYVALUEXML    LONGBLOB     NULL,          -- setBlob(5,MyByteBlob) (insertSQL3); getBlob(6)
  PROPERTYVERSION     INT          NOT NULL DEFAULT 0, -- setInt(6); getInt(7)
  PRIMARY KEY (PROPERTY_KEY)
);

CREATE TABLE PROPERTY_CATEGORY (    -- AttributeCategoryTable
  PROPERTY_KEY   VARCHAR(41)  NOT NULL,  -- setString(1)
  CATEGORY_ID    INT          NOT NULL,  -- setInt(2); ORDER BY
  TMODEL_KEY_REF VARCHAR(255) NULL,      -- setString(3); getString(1)
  KEY_NAME       VARCHAR(255) NULL,      -- setString(4); getString(2)
  KEY_VALUE      VARCHAR(255) NULL,      -- setString(5); getString(3)
  PRIMARY KEY (PROPERTY_KEY, CATEGORY_ID)
);

CREATE TABLE SERVICE_PROPERTY (     -- ServiceAttributeTable
  SERVICE_KEY  VARCHAR(41) NOT NULL,     -- setString(1); getString(1) in select()
  PROPERTY_KEY VARCHAR(41) NOT NULL,     -- setString(2); getString(1) in selectByServiceKey()
  LAST_UPDATE  DATETIME    NOT NULL,     -- setTimestamp(3)
  PRIMARY KEY (SERVICE_KEY, PROPERTY_KEY)
);

CREATE TABLE LEASE (                -- LeaseTable (same table in both schemas)
  OBJECT_KEY           VARCHAR(41) NOT NULL, -- setString(1)
  LEASEAPPLIEDONDATE   DATETIME NULL,        -- setTimestamp(2)
  LEASESTARTFROMDATE   DATETIME NULL,        -- setTimestamp(3); getTimestamp("LEASESTARTFROMDATE")
  LEASEEXPIRATIONDATE  DATETIME NULL,        -- setTimestamp(4); getTimestamp(...); ">= ?" via setObject(java.sql.Date)
  LEASELASTRENEWALDATE DATETIME NULL,        -- setTimestamp(5)
  ISINFINITE           VARCHAR(5) NULL,      -- setString(6) 'true'/'false'/NULL; getString("ISINFINITE")
  PRIMARY KEY (OBJECT_KEY)                   -- insertObjectLease deletes the old row first
);

CREATE TABLE SESSION_ENTITY (       -- SessionEntityTable
  SESSION_KEY     VARCHAR(41)  NOT NULL, -- setString(1)
  AUTHORIZED_NAME VARCHAR(255) NULL,     -- setString(2); getString(1)
  PUBLISHER_ID    VARCHAR(20)  NULL,     -- setString(3); WHERE; getString(1) in selectPublisherID
  OPERATOR        VARCHAR(255) NULL,     -- setString(4); getString(2)
  LAST_UPDATE     DATETIME     NOT NULL, -- setTimestamp(5); ORDER BY S.LAST_UPDATE (FindSessionByLeaseQuery)
  PRIMARY KEY (SESSION_KEY)
);

CREATE TABLE SESSION_NAME (         -- SessionNameTable (jUDDI Name objects); FindSessionByNameQuery
  SESSION_KEY VARCHAR(41) NOT NULL, SESSION_NAME_ID INT NOT NULL, -- setString(1), setInt(2)
  LANG_CODE VARCHAR(5) NULL,        -- setString(3); getString(1)
  NAME VARCHAR(255) NOT NULL,       -- setString(4); getString(2)
  PRIMARY KEY (SESSION_KEY, SESSION_NAME_ID)
);

CREATE TABLE SESSION_DESCR (        -- SessionDescTable (jUDDI Description objects)
  SESSION_KEY VARCHAR(41) NOT NULL, SESSION_DESCR_ID INT NOT NULL,
  LANG_CODE VARCHAR(5) NULL, DESCR VARCHAR(255) NOT NULL,
  PRIMARY KEY (SESSION_KEY, SESSION_DESCR_ID)
);

CREATE TABLE SESSION_SERVICE (      -- SessionServiceTable; FindServiceBySessionKeyBagQuery, FindSessionByServiceKey(Bag)Query
  SESSION_KEY VARCHAR(41) NOT NULL, -- setString(1); getString(1) in select()
  SERVICE_KEY VARCHAR(41) NOT NULL, -- setString(2); getString(1) in selectBySessionKey()
  LAST_UPDATE DATETIME    NOT NULL, -- setTimestamp(3); ORDER BY
  PRIMARY KEY (SESSION_KEY, SERVICE_KEY)
);

CREATE TABLE SESSION_CONTEXT (      -- SessionContextTable
  SESSION_KEY VARCHAR(41) NOT NULL, CONTEXT_KEY VARCHAR(41) NOT NULL,
  LAST_UPDATE DATETIME NOT NULL,    -- setTimestamp(3); ORDER BY in FindSessionByContextBagQuery
  PRIMARY KEY (SESSION_KEY, CONTEXT_KEY)
);

CREATE TABLE SERVICE_CONTEXT (      -- ServiceContextTable
  SERVICE_KEY VARCHAR(41) NOT NULL, CONTEXT_KEY VARCHAR(41) NOT NULL,
  LAST_UPDATE DATETIME NOT NULL,
  PRIMARY KEY (SERVICE_KEY, CONTEXT_KEY)
);

CREATE TABLE CONTEXT_ENTITY (       -- ContextTable
  CONTEXT_KEY       VARCHAR(41)  NOT NULL, -- setString(1)
  CONTEXTTYPE       VARCHAR(255) NULL,     -- setString(2,null) always
  OWNER_PUBLISHERID VARCHAR(20)  NULL,     -- setString(3, null) always; getString(2) unused
  OWNER_AUTH_INFO   VARCHAR(10)  NULL,     -- setString(4) 'ReadWrite'; getString(3)
  GROUP_AUTH_INFO   VARCHAR(10)  NULL,     -- setString(5) 'ReadWrite'|'Read'|NULL; getString(4)
  OTHERS_AUTH_INFO  VARCHAR(10)  NULL,     -- setString(6); getString(5)
  CONTEXTVALUEXML   LONGBLOB     NULL,     -- setBlob(7, MyByteBlob|null); getBlob(6)
  CONTEXTVERSION    INT          NOT NULL DEFAULT 0, -- setInt(8); getInt(7)
  PRIMARY KEY (CONTEXT_KEY)
);

CREATE TABLE CONTEXT_NAME (         -- ContextNameTable (String names); FindServiceByContextBagQuery; FindContextByNameQuery
  CONTEXT_KEY VARCHAR(41) NOT NULL, CONTEXT_NAME_ID INT NOT NULL,
  LANG_CODE VARCHAR(5) NULL,        -- always 'en'
  NAME VARCHAR(255) NULL,           -- setString(4); getString(2); N.NAME = ?
  PRIMARY KEY (CONTEXT_KEY, CONTEXT_NAME_ID)
);

CREATE TABLE CONTEXT_PUBLISHER (    -- ContextPublisherTable
  CONTEXT_KEY  VARCHAR(41) NOT NULL, -- setString(1); getString(1) in select()
  PUBLISHER_ID VARCHAR(20) NOT NULL, -- setString(2); getString(1) in selectByContextKey()
  LAST_UPDATE  DATETIME    NOT NULL, -- setTimestamp(3)
  PRIMARY KEY (CONTEXT_KEY, PUBLISHER_ID)
);

CREATE TABLE CONTEXT_ASSERTION (    -- AttributeAssertionTable (several rows per PROPERTY_KEY)
  PROPERTY_KEY VARCHAR(41)  NOT NULL, -- setString(1); getString(1)
  FROM_KEY     VARCHAR(41)  NULL,     -- setString(2); getString(2)
  PROPERTY_URI VARCHAR(255) NULL,     -- setString(3); getString(3)
  TO_KEY       VARCHAR(255) NULL,     -- setString(4); getString(4) (object key, free text in test)
  KEY (PROPERTY_KEY)
);

-- The publisher that the main() methods use, so that the first auth token can be had.
INSERT INTO PUBLISHER (PUBLISHER_ID,PUBLISHER_NAME,EMAIL_ADDRESS,IS_ENABLED,IS_ADMIN,MAX_BUSINESSES,MAX_SERVICES_PER_BUSINESS,MAX_BINDINGS_PER_SERVICE,MAX_TMODELS)
VALUES ('uddi_user','UDDI User',NULL,'true','true',25,20,10,100);
