/** Generated-style model for the plug-in's table CC_Hospitalization (a patient's hospital stay) */
package org.compiere.model;

import java.sql.ResultSet;
import java.util.Properties;

public class X_CC_Hospitalization extends PO {

	private static final long serialVersionUID = 1L;

	/** TableName=CC_Hospitalization */
	public static final String Table_Name = "CC_Hospitalization";
	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	/** Standard Constructor */
	public X_CC_Hospitalization(Properties ctx, int CC_Hospitalization_ID, String trxName) {
		super(ctx, CC_Hospitalization_ID, trxName);
	}

	/** Load Constructor */
	public X_CC_Hospitalization(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}

	/** AccessLevel 3 - Client - Org */
	protected int get_AccessLevel() {
		return 3;
	}

	/** Load Meta Data */
	protected POInfo initPO(Properties ctx) {
		return POInfo.getPOInfo(ctx, Table_ID, get_TrxName());
	}

	/** Patient */
	public int getC_BPartner_ID() {
		return get_ValueAsInt("C_BPartner_ID");
	}

	public boolean isProcessed() {
		return get_ValueAsBoolean("Processed");
	}
}
