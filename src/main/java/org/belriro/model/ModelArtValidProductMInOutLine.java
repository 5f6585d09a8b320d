/*
 * Before a shipment of either of two document types changes its status, each of its lines is
 * checked, and the change is refused if any line lacks a product. Only model-change events on the
 * shipment table are registered in initialize, so docValidate and login merely log.
 */
package org.belriro.model;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;

public class ModelArtValidProductMInOutLine implements ModelValidator {

	/** Logger */

	private static CLogger log = CLogger.getCLogger(ModelArtValidProductMInOutLine.class);
	/** Client ID */

	private int m_AD_Client_ID = -1;

	public static final String DOCSTATUS_Drafted = "DR";
	public static final String DOCSTATUS_Completed = "CO";
	public static final String DOCSTATUS_InProgress = "IP";
	public static final String DOCSTATUS_Voided = "VO";

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		// Client = null for global validator
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + toString());
		}
		// Tables to be monitored
		engine.addModelChange(MInOut.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		log.info(po.get_TableName() + " Type: " + type);

		// Requiring a DocStatus change limits the check to status transitions, not ordinary edits
		// of header fields.
		if (type == TYPE_BEFORE_CHANGE && po.get_Table_ID() == ((MInOut.Table_ID))
				&& po.is_ValueChanged("DocStatus")) {
			MInOut inOut = (MInOut) po;

			if (inOut.getC_DocType_ID() == 2000103 || inOut.getC_DocType_ID() == 2000155) {

				// getLines returns the shipment's current lines; a shipment with no lines passes.
				MInOutLine[] iLines = inOut.getLines();
				MInOutLine iline;

				for (int i = 0; i < iLines.length; i++) {
					iline = iLines[i];
					// A product ID of zero or less means no product; the first such line stops the
					// check, and its line number goes into the message.
					if (iline.getM_Product_ID() <= 0) {
						throw new AdempiereException(
								"La linea " + iline.getLine() + " no hay producto.");
					}
				}
			}

		}
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {

		log.info(po.get_TableName() + " Timing: " + timing);

		return null;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		log.info("AD_User_ID=" + AD_User_ID);
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("QSS_Validator");
		return sb.toString();
	}
}
