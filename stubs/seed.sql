-- STAND-IN for ADempiere's seed database (no registry serves it): the rows the engine needs to start,
-- the customer's base configuration that the plug-in names by id, missing functions and host tables.
-- Loaded by stubs/host.sh after the generated dictionary (target/dictionary.sql).
INSERT INTO AD_System (AD_System_ID, AD_Client_ID, Name, Version, ReplicationType, IsJustMigrated) VALUES (0, 0, 'System', '3.9.4', 'L', 'N');
INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language) VALUES (0, 'System', 'System', 'en_US'), (1000000, 'Cliente', 'Cliente', 'en_US');
INSERT INTO AD_Org (AD_Org_ID, AD_Client_ID, Value, Name) VALUES (0, 0, '0', '*'), (1000000, 1000000, 'Matriz', 'Matriz');
INSERT INTO AD_EntityType (AD_EntityType_ID, AD_Client_ID, EntityType, Name) VALUES (10, 0, 'D', 'Dictionary'), (20, 0, 'U', 'User maintained');
INSERT INTO AD_Language (AD_Language_ID, AD_Client_ID, AD_Language, Name, LanguageISO, CountryCode, IsBaseLanguage, IsSystemLanguage)
  VALUES (192, 0, 'en_US', 'English (USA)', 'en', 'US', 'Y', 'Y');
INSERT INTO AD_ClientShare (AD_ClientShare_ID, AD_Client_ID, AD_Table_ID, Name, ShareType) SELECT 100, 0, AD_Table_ID, 'none', 'x' FROM AD_Table WHERE 1=0;
INSERT INTO AD_Tree (AD_Tree_ID, AD_Client_ID, Name, TreeType, AD_Table_ID, IsAllNodes)
  SELECT 100 + AD_Table_ID, 0, TableName, 'OO', AD_Table_ID, 'Y' FROM AD_Table WHERE TableName IN ('AD_Org', 'M_Product', 'C_BPartner');
-- the customer's client: role, user, accounting, calendar
INSERT INTO AD_Role (AD_Role_ID, Name, UserLevel, IsManual, IsAccessAllOrgs, IsCanApproveOwnDoc, IsCanReport, IsCanExport, IsShowAcct, PreferenceType, MaxQueryRecords, ConfirmQueryRecords, OverwritePriceLimit)
  VALUES (1000000, 'Admin', ' CO', 'N', 'Y', 'Y', 'Y', 'Y', 'Y', 'C', 0, 0, 'Y'), (1000001, 'Sin acciones', ' CO', 'N', 'Y', 'Y', 'Y', 'Y', 'Y', 'C', 0, 0, 'Y');
INSERT INTO AD_User (AD_User_ID, Name, Value, IsLoginUser, IsInternalUser) VALUES (1000000, 'Admin', 'admin', 'Y', 'Y');
INSERT INTO AD_User_Roles (AD_User_ID, AD_Role_ID) VALUES (1000000, 1000000);
INSERT INTO C_Currency (C_Currency_ID, AD_Client_ID, ISO_Code, CurSymbol, Description, StdPrecision, CostingPrecision) VALUES (100, 0, 'USD', '$', 'US Dollar', 2, 4);
INSERT INTO C_ConversionType (C_ConversionType_ID, AD_Client_ID, Value, Name, IsDefault) VALUES (114, 0, 'S', 'Spot', 'Y');
INSERT INTO C_Country (C_Country_ID, AD_Client_ID, CountryCode, Name, C_Currency_ID, DisplaySequence, DisplaySequenceLocal, AllowCitiesOutOfList)
  VALUES (100, 0, 'US', 'USA', 100, '@C@', '@C@', 'Y'), (152, 0, 'CL', 'Chile', 100, '@C@', '@C@', 'Y');
INSERT INTO C_Location (C_Location_ID, C_Country_ID, City, Address1) VALUES (1000000, 152, 'Santiago', 'Av. Principal 100');
INSERT INTO C_UOM (C_UOM_ID, AD_Client_ID, Name, UOMSymbol, X12DE355, StdPrecision, CostingPrecision, IsDefault) VALUES (100, 0, 'Each', 'Ea', 'EA', 0, 0, 'Y'),
  (101, 0, 'Kilogram', 'kg', 'KGM', 2, 2, 'N');
INSERT INTO C_Calendar (C_Calendar_ID, Name) VALUES (1000000, 'Calendario');
INSERT INTO C_Year (C_Year_ID, C_Calendar_ID, FiscalYear) VALUES (1000000, 1000000, '2000-2099');
INSERT INTO C_Period (C_Period_ID, C_Year_ID, Name, PeriodNo, PeriodType, StartDate, EndDate) VALUES (1000000, 1000000, 'Abierto', 1, 'S', '2000-01-01', '2099-12-31');
INSERT INTO M_CostType (M_CostType_ID, Name, CostingMethod) VALUES (1000000, 'Costo', 'S');
INSERT INTO M_CostElement (M_CostElement_ID, Name, CostElementType, CostingMethod) VALUES (1000000, 'Standard', 'M', 'S');
INSERT INTO C_AcctSchema (C_AcctSchema_ID, Name, GAAP, CostingMethod, CostingLevel, C_Currency_ID, M_CostType_ID, AutoPeriodControl, Period_OpenHistory, Period_OpenFuture, CommitmentType, Separator, TaxCorrectionType, IsAccrual)
  VALUES (1000000, 'Contabilidad', 'XX', 'S', 'C', 100, 1000000, 'Y', 100000, 100000, 'N', '-', 'N', 'Y');
INSERT INTO AD_ClientInfo (AD_Client_ID, C_AcctSchema1_ID, C_Calendar_ID, C_UOM_Weight_ID, C_UOM_Volume_ID) VALUES (1000000, 1000000, 1000000, 100, 100);
INSERT INTO M_Warehouse (M_Warehouse_ID, AD_Org_ID, Value, Name, C_Location_ID, Separator) VALUES (1000000, 1000000, 'Bodega', 'Bodega', 1000000, '*');
INSERT INTO M_Locator (M_Locator_ID, AD_Org_ID, M_Warehouse_ID, Value, X, Y, Z, IsDefault, PriorityNo) VALUES
  (1000066, 1000000, 1000000, 'Principal', '0', '0', '0', 'Y', 50), (1000067, 1000000, 1000000, 'X', '1', '0', '0', 'N', 50),
  (1000068, 1000000, 1000000, 'Y', '2', '0', '0', 'N', 50), (1000069, 1000000, 1000000, 'Z', '3', '0', '0', 'N', 50);
INSERT INTO AD_OrgInfo (AD_Org_ID, C_Location_ID, M_Warehouse_ID, C_Calendar_ID, TaxID) VALUES (1000000, 1000000, 1000000, 1000000, '76.123.456-7');
-- taxes, charges, payment term, price lists, partners' and products' defaults, bank
INSERT INTO C_TaxCategory (C_TaxCategory_ID, Name, IsDefault) VALUES (1000000, 'Afecto', 'Y'), (1000001, 'Exento', 'N');
INSERT INTO C_Tax (C_Tax_ID, C_TaxCategory_ID, Name, Rate, IsDefault, IsTaxExempt, SOPOType, ValidFrom) VALUES
  (1000000, 1000000, 'IVA', 19, 'Y', 'N', 'B', '2000-01-01'), (2000002, 1000000, 'IVA 19%', 19, 'N', 'N', 'B', '2000-01-01'),
  (1000001, 1000001, 'Exento', 0, 'Y', 'Y', 'B', '2000-01-01'), (2000003, 1000001, 'Exento Boleta', 0, 'N', 'Y', 'B', '2000-01-01');
INSERT INTO C_Charge (C_Charge_ID, Name, C_TaxCategory_ID) VALUES (2000000, 'Cargo general', 1000000), (1000366, 'Flete', 1000000);
INSERT INTO C_PaymentTerm (C_PaymentTerm_ID, Value, Name, NetDays, IsDefault, IsValid) VALUES (1000000, '30', '30 dias', 30, 'Y', 'Y');
INSERT INTO M_PriceList (M_PriceList_ID, Name, C_Currency_ID, IsSOPriceList, IsDefault, PricePrecision) VALUES (1000000, 'Ventas', 100, 'Y', 'Y', 2), (1000001, 'Compras', 100, 'N', 'Y', 2);
INSERT INTO M_PriceList_Version (M_PriceList_Version_ID, M_PriceList_ID, Name, ValidFrom) VALUES (1000000, 1000000, 'Ventas', '2000-01-01'), (1000001, 1000001, 'Compras', '2000-01-01');
INSERT INTO C_BP_Group (C_BP_Group_ID, Value, Name, IsDefault, M_PriceList_ID, PO_PriceList_ID) VALUES (1000000, 'General', 'General', 'Y', 1000000, 1000001);
INSERT INTO M_Product_Category (M_Product_Category_ID, Value, Name, IsDefault, MMPolicy, PlannedMargin) VALUES (1000000, 'General', 'General', 'Y', 'F', 0);
INSERT INTO C_Bank (C_Bank_ID, Name, RoutingNo, IsOwnBank, C_Location_ID, BankType) VALUES (1000000, 'Banco', '001', 'Y', 1000000, 'B');
INSERT INTO C_BankAccount (C_BankAccount_ID, AD_Org_ID, C_Bank_ID, C_Currency_ID, AccountNo, BankAccountType, IsDefault) VALUES (1000000, 1000000, 1000000, 100, '123456', 'C', 'Y');
-- document types (GL category, numbering per table)
INSERT INTO GL_Category (GL_Category_ID, Name, CategoryType, IsDefault) VALUES (1000000, 'Estandar', 'D', 'Y');
INSERT INTO C_DocType (C_DocType_ID, Name, PrintName, DocBaseType, DocSubTypeSO, IsSOTrx, C_DocTypeShipment_ID, C_DocTypeInvoice_ID, GL_Category_ID, DocumentCopies, IsDefault) VALUES
  (1000000, 'Nota de Venta', 'Nota de Venta', 'SOO', 'SO', 'Y', 2000155, 1000010, 1000000, 1, 'Y'),
  (1000001, 'Orden de Compra', 'Orden de Compra', 'POO', NULL, 'N', 1000002, 1000011, 1000000, 1, 'Y'),
  (2000155, 'Despacho', 'Despacho', 'MMS', NULL, 'Y', NULL, NULL, 1000000, 1, 'Y'),
  (2000103, 'Guia de Despacho', 'Guia de Despacho', 'MMS', NULL, 'Y', NULL, NULL, 1000000, 1, 'N'),
  (1000002, 'Recepcion', 'Recepcion', 'MMR', NULL, 'N', NULL, NULL, 1000000, 1, 'Y'),
  (1000003, 'Devolucion a Proveedor', 'Devolucion a Proveedor', 'MMS', NULL, 'N', NULL, NULL, 1000000, 1, 'N'),
  (1000010, 'Factura', 'Factura', 'ARI', NULL, 'Y', NULL, NULL, 1000000, 1, 'Y'),
  (2000171, 'Boleta Afecta', 'Boleta Afecta', 'ARI', NULL, 'Y', NULL, NULL, 1000000, 1, 'N'),
  (2000172, 'Boleta Exenta', 'Boleta Exenta', 'ARI', NULL, 'Y', NULL, NULL, 1000000, 1, 'N'),
  (1000011, 'Factura Proveedor', 'Factura Proveedor', 'API', NULL, 'N', NULL, NULL, 1000000, 1, 'Y'),
  (1000020, 'Requisicion Farmacia', 'Requisicion Farmacia', 'MMI', NULL, 'N', NULL, NULL, 1000000, 1, 'Y'),
  (1000030, 'Cobro', 'Cobro', 'ARR', NULL, 'Y', NULL, NULL, 1000000, 1, 'Y'),
  (1000031, 'Asignacion', 'Asignacion', 'CMA', NULL, 'N', NULL, NULL, 1000000, 1, 'Y');
INSERT INTO AD_Sequence (AD_Sequence_ID, Name, IsTableID, IsAutoSequence, IncrementNo, StartNo, CurrentNext, CurrentNextSys)
  SELECT 900000 + AD_Table_ID, 'DocumentNo_' || TableName, 'N', 'Y', 1, 1000, 1000, 1000 FROM AD_Table
  WHERE TableName IN ('C_Order', 'M_InOut', 'C_Invoice', 'M_Inventory', 'C_Payment', 'C_AllocationHdr');
-- document actions the role may use (ProcessMRequisitionPharmacy reads them)
INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Client_ID, AD_Reference_ID, Value, Name) VALUES
  (101, 0, 135, 'CO', 'Complete'), (102, 0, 135, 'PR', 'Prepare'), (103, 0, 135, 'VO', 'Void'), (104, 0, 135, 'CL', 'Close');
INSERT INTO AD_Document_Action_Access (AD_Role_ID, C_DocType_ID, AD_Ref_List_ID) SELECT 1000000, 1000020, AD_Ref_List_ID FROM AD_Ref_List WHERE AD_Reference_ID = 135;
-- STAND-IN for the host's reservation table m_storagereservation, which the plug-in lowers by SQL and
-- 3.9.4 lacks: 3.9.4 keeps reservations in M_Storage (MOrder.reserveStock), sales ones in QtyReserved
-- and purchase ones in QtyOrdered. The view gives a product's reserved quantity per warehouse,
-- attribute instance and kind (IsSOTrx); lowering it releases that much from the M_Storage rows of
-- that product, warehouse and instance that hold such a reservation, one after another.
CREATE VIEW m_storagereservation AS SELECT s.M_Product_ID, l.M_Warehouse_ID, s.M_AttributeSetInstance_ID, r.IsSOTrx,
    sum(CASE r.IsSOTrx WHEN 'Y' THEN s.QtyReserved ELSE s.QtyOrdered END) AS QtyReserved
  FROM M_Storage s JOIN M_Locator l ON l.M_Locator_ID = s.M_Locator_ID CROSS JOIN (VALUES ('Y'), ('N')) r(IsSOTrx)
  GROUP BY s.M_Product_ID, l.M_Warehouse_ID, s.M_AttributeSetInstance_ID, r.IsSOTrx;
CREATE FUNCTION m_storagereservation_update() RETURNS TRIGGER AS $$
DECLARE s RECORD; rest NUMERIC := OLD.QtyReserved - NEW.QtyReserved;
BEGIN
  FOR s IN SELECT st.M_Storage_ID, CASE OLD.IsSOTrx WHEN 'Y' THEN st.QtyReserved ELSE st.QtyOrdered END AS Qty
      FROM M_Storage st JOIN M_Locator l ON l.M_Locator_ID = st.M_Locator_ID
      WHERE st.M_Product_ID = OLD.M_Product_ID AND l.M_Warehouse_ID = OLD.M_Warehouse_ID
        AND st.M_AttributeSetInstance_ID = OLD.M_AttributeSetInstance_ID LOOP
    EXIT WHEN rest <= 0;
    CONTINUE WHEN s.Qty <= 0;
    IF OLD.IsSOTrx = 'Y' THEN
      UPDATE M_Storage SET QtyReserved = QtyReserved - least(rest, s.Qty) WHERE M_Storage_ID = s.M_Storage_ID;
    ELSE
      UPDATE M_Storage SET QtyOrdered = QtyOrdered - least(rest, s.Qty) WHERE M_Storage_ID = s.M_Storage_ID;
    END IF;
    rest := rest - least(rest, s.Qty);
  END LOOP;
  RETURN NEW;
END $$ LANGUAGE plpgsql;
CREATE TRIGGER m_storagereservation_update INSTEAD OF UPDATE ON m_storagereservation FOR EACH ROW EXECUTE FUNCTION m_storagereservation_update();
-- functions of ADempiere's database that documents call (plain versions: no BOM pricing, no currency rounding)
CREATE FUNCTION bomPriceStd(p NUMERIC, v NUMERIC) RETURNS NUMERIC AS 'SELECT PriceStd FROM M_ProductPrice WHERE M_Product_ID=p AND M_PriceList_Version_ID=v' LANGUAGE sql STABLE;
CREATE FUNCTION bomPriceList(p NUMERIC, v NUMERIC) RETURNS NUMERIC AS 'SELECT PriceList FROM M_ProductPrice WHERE M_Product_ID=p AND M_PriceList_Version_ID=v' LANGUAGE sql STABLE;
CREATE FUNCTION bomPriceLimit(p NUMERIC, v NUMERIC) RETURNS NUMERIC AS 'SELECT PriceLimit FROM M_ProductPrice WHERE M_Product_ID=p AND M_PriceList_Version_ID=v' LANGUAGE sql STABLE;
CREATE FUNCTION currencyConvert(amt NUMERIC, cfrom NUMERIC, cto NUMERIC, d TIMESTAMPTZ, ctype NUMERIC, client NUMERIC, org NUMERIC) RETURNS NUMERIC AS $$
  SELECT CASE WHEN cfrom = cto THEN amt ELSE (SELECT amt * MultiplyRate FROM C_Conversion_Rate WHERE C_Currency_ID = cfrom AND C_Currency_ID_To = cto
    AND C_ConversionType_ID = coalesce(nullif(ctype, 0), (SELECT min(C_ConversionType_ID) FROM C_ConversionType WHERE IsDefault = 'Y'))
    AND AD_Client_ID IN (0, client) AND AD_Org_ID IN (0, org) AND IsActive = 'Y' AND d BETWEEN ValidFrom AND coalesce(ValidTo, d)
    ORDER BY AD_Client_ID DESC, AD_Org_ID DESC, ValidFrom DESC LIMIT 1) END$$ LANGUAGE sql STABLE;
CREATE FUNCTION trunc(d TIMESTAMP, f VARCHAR) RETURNS TIMESTAMP AS $$SELECT date_trunc(CASE upper(f) WHEN 'MM' THEN 'month' WHEN 'Q' THEN 'quarter' WHEN 'Y' THEN 'year' ELSE 'day' END, d)$$ LANGUAGE sql IMMUTABLE;
-- ADempiere's messages: the host loads AD_Message only when it holds at least 100 rows; the seed
-- database's own texts are not served, so each column name stands as its own message.
INSERT INTO AD_Message (AD_Message_ID, AD_Client_ID, Value, MsgText, MsgType, EntityType) SELECT AD_Element_ID, 0, ColumnName, ColumnName, 'I', 'D' FROM AD_Element;
