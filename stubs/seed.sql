-- STAND-IN for ADempiere's seed database (no registry serves it): the rows the engine needs to start,
-- the customer's base configuration that the plug-in names by id, missing functions and host tables.
-- Loaded by stubs/host.sh after the generated dictionary (target/dictionary.sql).
INSERT INTO AD_System (AD_System_ID, AD_Client_ID, Name, Version, ReplicationType, IsJustMigrated) VALUES (0, 0, 'System', '3.9.4', 'L', 'N');
INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language) VALUES (0, 'System', 'System', 'en_US'), (1000000, 'Cliente', 'Cliente', 'en_US');
INSERT INTO AD_Org (AD_Org_ID, AD_Client_ID, Value, Name) VALUES (0, 0, '0', '*'), (1000000, 1000000, 'Matriz', 'Matriz');
INSERT INTO AD_Language (AD_Language_ID, AD_Client_ID, AD_Language, Name, LanguageISO, CountryCode, IsBaseLanguage, IsSystemLanguage)
  VALUES (192, 0, 'en_US', 'English (USA)', 'en', 'US', 'Y', 'Y');
INSERT INTO AD_ClientShare (AD_ClientShare_ID, AD_Client_ID, AD_Table_ID, Name, ShareType) SELECT 100, 0, AD_Table_ID, 'none', 'x' FROM AD_Table WHERE 1=0;
INSERT INTO AD_Tree (AD_Tree_ID, AD_Client_ID, Name, TreeType, AD_Table_ID, IsAllNodes)
  SELECT 100 + AD_Table_ID, 0, TableName, 'OO', AD_Table_ID, 'Y' FROM AD_Table WHERE TableName IN ('AD_Org', 'M_Product', 'C_BPartner');
