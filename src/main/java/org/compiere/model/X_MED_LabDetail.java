/** Generated-style model for the plug-in's table MED_LabDetail (billable items of a hospitalization) */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.util.Env;

public class X_MED_LabDetail extends PO {

	private static final long serialVersionUID = 1L;

	/** TableName=MED_LabDetail */
	public static final String Table_Name = "MED_LabDetail";
	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	/** Standard Constructor */
	public X_MED_LabDetail(Properties ctx, int MED_LabDetail_ID, String trxName) {
		super(ctx, MED_LabDetail_ID, trxName);
	}

	/** Load Constructor */
	public X_MED_LabDetail(Properties ctx, ResultSet rs, String trxName) {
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

	public int getM_Product_ID() {
		return get_ValueAsInt("M_Product_ID");
	}

	public BigDecimal getQty() {
		BigDecimal bd = (BigDecimal) get_Value("Qty");
		return bd == null ? Env.ZERO : bd;
	}

	/** Amount of the line, tax included */
	public BigDecimal getAmount() {
		BigDecimal bd = (BigDecimal) get_Value("Amount");
		return bd == null ? Env.ZERO : bd;
	}
}
