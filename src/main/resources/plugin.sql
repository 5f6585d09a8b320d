-- The plug-in's own database part, applied to the ADempiere database after the host's own tables:
-- its tables and columns with their dictionary rows, its message, its settings, and the
-- registrations that make the host call its validators and processes.

CREATE FUNCTION ofb_table(t VARCHAR) RETURNS void AS $$
BEGIN
  EXECUTE format('CREATE TABLE %s (%s_ID NUMERIC(10) PRIMARY KEY, AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0,'
    || ' IsActive CHAR(1) DEFAULT ''Y'', Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10), Updated TIMESTAMP DEFAULT now(),'
    || ' UpdatedBy NUMERIC(10))', t, t);
  INSERT INTO AD_Table (AD_Table_ID, AD_Client_ID, AD_Org_ID, TableName, Name, AccessLevel, EntityType, ReplicationType, IsDeleteable, IsChangeLog, IsView, IsActive)
    SELECT max(AD_Table_ID) + 1, 0, 0, t, t, '3', 'U', 'L', 'Y', 'N', 'N', 'Y' FROM AD_Table;
  INSERT INTO AD_Sequence (AD_Sequence_ID, AD_Client_ID, AD_Org_ID, Name, IsTableID, IsAutoSequence, IncrementNo, StartNo, CurrentNext, CurrentNextSys, IsActive)
    SELECT max(AD_Sequence_ID) + 1, 0, 0, t, 'Y', 'Y', 1, 1000000, 1000000, 1000000, 'Y' FROM AD_Sequence;
  PERFORM ofb_column(t, t || '_ID', 13, NULL, NULL);
  PERFORM ofb_column(t, 'AD_Client_ID', 19, NULL, '@#AD_Client_ID@');
  PERFORM ofb_column(t, 'AD_Org_ID', 19, NULL, '@#AD_Org_ID@');
  PERFORM ofb_column(t, 'IsActive', 20, NULL, 'Y');
  PERFORM ofb_column(t, 'Created', 16, NULL, NULL);
  PERFORM ofb_column(t, 'CreatedBy', 18, NULL, NULL);
  PERFORM ofb_column(t, 'Updated', 16, NULL, NULL);
  PERFORM ofb_column(t, 'UpdatedBy', 18, NULL, NULL);
END $$ LANGUAGE plpgsql;

-- a column and its dictionary row; sqltype NULL: the column is in the table already
CREATE FUNCTION ofb_column(t VARCHAR, c VARCHAR, ref INTEGER, sqltype VARCHAR, def VARCHAR) RETURNS void AS $$
BEGIN
  IF sqltype IS NOT NULL THEN
    EXECUTE format('ALTER TABLE %s ADD COLUMN %s %s', t, c, sqltype);
  END IF;
  INSERT INTO AD_Element (AD_Element_ID, AD_Client_ID, AD_Org_ID, ColumnName, Name, PrintName, EntityType, IsActive)
    SELECT max(AD_Element_ID) + 1, 0, 0, c, c, c, 'U', 'Y' FROM AD_Element HAVING NOT EXISTS (SELECT 1 FROM AD_Element WHERE upper(ColumnName) = upper(c));
  INSERT INTO AD_Column (AD_Column_ID, AD_Client_ID, AD_Org_ID, AD_Table_ID, AD_Element_ID, ColumnName, Name, AD_Reference_ID, FieldLength,
      IsKey, IsParent, IsMandatory, IsUpdateable, IsTranslated, IsIdentifier, IsEncrypted, IsAllowLogging, DefaultValue, EntityType, Version, IsActive)
    SELECT (SELECT max(AD_Column_ID) + 1 FROM AD_Column), 0, 0, tb.AD_Table_ID, e.AD_Element_ID, c, c, ref, CASE WHEN ref IN (10, 14) THEN 2000 ELSE 22 END,
      CASE WHEN ref = 13 THEN 'Y' ELSE 'N' END, 'N', 'N', 'Y', 'N', 'N', 'N', 'Y', def, 'U', 0, 'Y'
    FROM AD_Table tb, AD_Element e WHERE upper(tb.TableName) = upper(t) AND upper(e.ColumnName) = upper(c);
END $$ LANGUAGE plpgsql;

-- order tracking
SELECT ofb_table('C_OrderTracking');
SELECT ofb_column('C_OrderTracking', 'C_Order_ID', 19, 'NUMERIC(10)', NULL);
SELECT ofb_column('C_OrderTracking', 'C_BPartner_ID', 19, 'NUMERIC(10)', NULL);
SELECT ofb_column('C_OrderTracking', 'DueDate', 16, 'TIMESTAMP', NULL);
SELECT ofb_column('C_OrderTracking', 'Contact', 10, 'VARCHAR(2000)', NULL);
SELECT ofb_column('C_OrderTracking', 'EMail', 10, 'VARCHAR(2000)', NULL);
SELECT ofb_column('C_OrderTracking', 'Phone', 10, 'VARCHAR(2000)', NULL);
SELECT ofb_column('C_OrderTracking', 'Link_Whats_App', 10, 'VARCHAR(2000)', NULL);
SELECT ofb_column('C_OrderTracking', 'Answer', 14, 'VARCHAR(2000)', NULL);
SELECT ofb_column('C_OrderTracking', 'ProbabilityClose', 10, 'VARCHAR(2000)', NULL);
SELECT ofb_column('C_OrderTracking', 'DocStatus', 10, 'VARCHAR(2)', 'DR');
SELECT ofb_column('C_OrderTracking', 'CloseStatus', 10, 'VARCHAR(2)', NULL);
SELECT ofb_column('C_OrderTracking', 'Text', 14, 'VARCHAR(2000)', NULL);
SELECT ofb_column('C_OrderTracking', 'Processed', 20, 'CHAR(1) DEFAULT ''N''', 'N');

-- hospitalizations and their billable lab details
SELECT ofb_table('CC_Hospitalization');
SELECT ofb_column('CC_Hospitalization', 'C_BPartner_ID', 19, 'NUMERIC(10)', NULL);
SELECT ofb_column('CC_Hospitalization', 'Text', 14, 'VARCHAR(2000)', NULL);
SELECT ofb_column('CC_Hospitalization', 'Processed', 20, 'CHAR(1) DEFAULT ''N''', 'N');
SELECT ofb_column('CC_Hospitalization', 'C_Invoice_ID', 19, 'NUMERIC(10)', NULL);
SELECT ofb_column('CC_Hospitalization', 'C_InvoiceRef_ID', 18, 'NUMERIC(10)', NULL);
SELECT ofb_table('MED_LabDetail');
SELECT ofb_column('MED_LabDetail', 'CC_Hospitalization_ID', 19, 'NUMERIC(10)', NULL);
SELECT ofb_column('MED_LabDetail', 'M_Product_ID', 19, 'NUMERIC(10)', NULL);
SELECT ofb_column('MED_LabDetail', 'Qty', 29, 'NUMERIC DEFAULT 0', '0');
SELECT ofb_column('MED_LabDetail', 'Amount', 12, 'NUMERIC DEFAULT 0', '0');
SELECT ofb_column('MED_LabDetail', 'MED_PhysicalBond', 20, 'CHAR(1) DEFAULT ''N''', 'N');
SELECT ofb_column('MED_LabDetail', 'InsurerLine', 11, 'NUMERIC(10) DEFAULT 0', '0');

-- freight tariffs: a band of kilos of a city charge
SELECT ofb_table('CityChargeLine');
SELECT ofb_column('CityChargeLine', 'CityCharge_ID', 11, 'NUMERIC(10)', NULL);
SELECT ofb_column('CityChargeLine', 'Kilos1', 22, 'NUMERIC DEFAULT 0', '0');
SELECT ofb_column('CityChargeLine', 'Kilos2', 22, 'NUMERIC DEFAULT 0', '0');
SELECT ofb_column('CityChargeLine', 'Tariff', 12, 'NUMERIC DEFAULT 0', '0');

-- columns on ADempiere's tables
SELECT ofb_column('C_Order', 'IsFleet', 20, 'CHAR(1) DEFAULT ''N''', 'N');
SELECT ofb_column('C_Order', 'CityCharge_ID', 11, 'NUMERIC(10)', NULL);
SELECT ofb_column('C_OrderLine', 'IsFleet', 20, 'CHAR(1) DEFAULT ''N''', 'N');
SELECT ofb_column('C_OrderLine', 'CantidadPallet', 29, 'NUMERIC', NULL);
SELECT ofb_column('C_OrderLine', 'M_ProductRef_ID', 18, 'NUMERIC(10)', NULL);
SELECT ofb_column('C_OrderLine', 'SalePrice', 12, 'NUMERIC', NULL);
SELECT ofb_column('C_OrderLine', 'ServiceCost', 12, 'NUMERIC', NULL);
SELECT ofb_column('M_Product', 'IsTaxed', 20, 'CHAR(1) DEFAULT ''N''', 'N');
SELECT ofb_column('M_Inventory', 'OFBIsComplete', 20, 'CHAR(1) DEFAULT ''N''', 'N');

DROP FUNCTION ofb_table(VARCHAR);
DROP FUNCTION ofb_column(VARCHAR, VARCHAR, INTEGER, VARCHAR, VARCHAR);

-- message and settings
INSERT INTO AD_Message (AD_Message_ID, AD_Client_ID, AD_Org_ID, Value, MsgText, MsgType, EntityType, IsActive)
  SELECT max(AD_Message_ID) + 1, 0, 0, 'OFB_ValidOrderWithTracking',
    'No se puede completar la orden porque tiene seguimientos en estado Borrador o En Proceso relacionados.', 'E', 'U', 'Y' FROM AD_Message;
INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, Name, Value, Description, ConfigurationLevel, EntityType, IsActive)
  SELECT (SELECT coalesce(max(AD_SysConfig_ID), 0) FROM AD_SysConfig) + n, 0, 0, s.name, s.value, s.description, 'C', 'U', 'Y'
  FROM (VALUES (1, 'OFB_TgGranTotalOrder', '100', 'Grand total from which an open sales order is tracked'),
    (2, 'OFB_DateCreateOrderTracking', '2024-01-01', 'Sales orders created after this date are tracked'),
    (3, 'OFB_TgExpirationDays', '3', 'Days until an order tracking is due'),
    (4, 'OFB_DTEFolder', '/tmp', 'Folder of the DTE XML files')) AS s(n, name, value, description);

-- validators (global) and processes
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, Name, ModelValidationClass, SeqNo, EntityType, IsActive)
  SELECT (SELECT coalesce(max(AD_ModelValidator_ID), 0) FROM AD_ModelValidator) + n, 0, 0, v.class, v.class, n * 10, 'U', 'Y'
  FROM (VALUES (1, 'org.belriro.model.ModelArtValidCantLine'), (2, 'org.belriro.model.ModelArtValidProductMInOutLine'),
    (3, 'org.belriro.model.ModelArtValidWithOrderTracking'), (4, 'org.belriro.model.ModelUpdatePaymentAssignmentDate'),
    (5, 'org.galdaza.model.ModQDCValidLimitPrice'), (6, 'org.qualerex.model.ModelCCValidInOutLineFromOrder'),
    (7, 'org.ralrodor.model.ModSEUpdateFieldsOLine')) AS v(n, class);
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, Value, Name, ClassName, AccessLevel, EntityType, IsReport, IsActive)
  SELECT (SELECT coalesce(max(AD_Process_ID), 0) FROM AD_Process) + n, 0, 0, p.value, p.name, p.class, '3', 'U', 'N', 'Y'
  FROM (VALUES (1, 'CreateOrderTrackingBelriro', 'Crear seguimientos de ordenes', 'org.belriro.process.CreateOrderTrackingBelriro'),
    (2, 'ProcessOrderTracking', 'Procesar seguimiento', 'org.belriro.process.ProcessOrderTracking'),
    (3, 'ProcessCreateInvoiceFromHospAmb2', 'Generar boletas de hospitalizacion', 'org.qualerex.process.ProcessCreateInvoiceFromHospAmb2'),
    (4, 'ProcessMRequisitionPharmacy', 'Completar requisiciones de farmacia', 'org.qualerex.process.ProcessMRequisitionPharmacy'),
    (5, 'ProcessCloseOrder', 'Cerrar orden', 'org.ralrodor.process.ProcessCloseOrder'),
    (6, 'ProcessSEUpdateFieldsOLine', 'Calcular flete', 'org.ralrodor.process.ProcessSEUpdateFieldsOLine')) AS p(n, value, name, class);
INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, AD_Process_ID, Name, ColumnName, AD_Reference_ID, FieldLength, SeqNo, DefaultValue, IsMandatory, EntityType, IsActive)
  SELECT (SELECT coalesce(max(AD_Process_Para_ID), 0) FROM AD_Process_Para) + n, 0, 0, pr.AD_Process_ID, p.name, p.name, p.ref, 2, n * 10, p.def, 'Y', 'U', 'Y'
  FROM (VALUES (1, 'ProcessOrderTracking', 'Action', 10, 'CO'), (2, 'ProcessMRequisitionPharmacy', 'OFBIsComplete', 20, 'Y'),
    (3, 'ProcessMRequisitionPharmacy', 'Action', 10, 'CO')) AS p(n, process, name, ref, def)
  JOIN AD_Process pr ON pr.Value = p.process;
INSERT INTO AD_Process_Access (AD_Process_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite, IsActive)
  SELECT p.AD_Process_ID, r.AD_Role_ID, r.AD_Client_ID, 0, 'Y', 'Y' FROM AD_Process p, AD_Role r
  WHERE p.Value IN ('CreateOrderTrackingBelriro', 'ProcessOrderTracking', 'ProcessCreateInvoiceFromHospAmb2', 'ProcessMRequisitionPharmacy',
    'ProcessCloseOrder', 'ProcessSEUpdateFieldsOLine') AND r.AD_Client_ID <> 0 AND r.IsActive = 'Y';
