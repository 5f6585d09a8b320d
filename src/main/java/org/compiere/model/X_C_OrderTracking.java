/** Generated-style model for the plug-in's table C_OrderTracking (follow-up of open sales orders) */
package org.compiere.model;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

public class X_C_OrderTracking extends PO {

	private static final long serialVersionUID = 1L;

	/** TableName=C_OrderTracking */
	public static final String Table_Name = "C_OrderTracking";
	/**
	 * Resolved once when the class loads, so the table must already be registered in the
	 * dictionary before this class is first used.
	 */
	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	/** Standard Constructor */
	public X_C_OrderTracking(Properties ctx, int C_OrderTracking_ID, String trxName) {
		super(ctx, C_OrderTracking_ID, trxName);
	}

	/** Load Constructor */
	public X_C_OrderTracking(Properties ctx, ResultSet rs, String trxName) {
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

	public void setC_Order_ID(int C_Order_ID) {
		// Ids below 1 are stored as null, so passing 0 clears the order reference instead of
		// saving an invalid key.
		set_Value("C_Order_ID", C_Order_ID < 1 ? null : Integer.valueOf(C_Order_ID));
	}

	public int getC_Order_ID() {
		return get_ValueAsInt("C_Order_ID");
	}

	public void setC_BPartner_ID(int C_BPartner_ID) {
		// Follows the same rule as the order id: 0 or a negative id leaves the partner column
		// empty.
		set_Value("C_BPartner_ID", C_BPartner_ID < 1 ? null : Integer.valueOf(C_BPartner_ID));
	}

	public void setDueDate(Timestamp DueDate) {
		set_Value("DueDate", DueDate);
	}

	public Timestamp getDueDate() {
		// The value is cast with no null check, so a record without a due date returns null rather
		// than a default.
		return (Timestamp) get_Value("DueDate");
	}

	public void setContact(String Contact) {
		set_Value("Contact", Contact);
	}

	public void setEMail(String EMail) {
		set_Value("EMail", EMail);
	}

	public void setPhone(String Phone) {
		set_Value("Phone", Phone);
	}

	public void setLink_Whats_App(String Link_Whats_App) {
		set_Value("Link_Whats_App", Link_Whats_App);
	}

	public void setAnswer(String Answer) {
		set_Value("Answer", Answer);
	}

	/**
	 * The probability is kept as free text, not as a number, so no range is enforced here.
	 */
	public void setProbabilityClose(String ProbabilityClose) {
		set_Value("ProbabilityClose", ProbabilityClose);
	}

	/** Document Status: DR, IP, CO */
	public void setDocStatus(String DocStatus) {
		set_Value("DocStatus", DocStatus);
	}

	public String getDocStatus() {
		return (String) get_Value("DocStatus");
	}

	/** Close Status: W (won), L (lost) */
	public String getCloseStatus() {
		return (String) get_Value("CloseStatus");
	}

	public void setText(String Text) {
		set_Value("Text", Text);
	}

	public void setProcessed(boolean Processed) {
		// The value is wrapped as a Boolean so the PO layer stores it as the column's Y/N flag.
		set_Value("Processed", Boolean.valueOf(Processed));
	}
}
