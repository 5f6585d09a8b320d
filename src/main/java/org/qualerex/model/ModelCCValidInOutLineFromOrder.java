package org.qualerex.model;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;

/**
 * Document validator that stops a material shipment from completing when a product line moves more
 * than its order line has reserved.
 */
public class ModelCCValidInOutLineFromOrder
	implements ModelValidator {
	private static CLogger log = CLogger.getCLogger(ModelCCValidInOutLineFromOrder.class);
	/**
	 * Stays -1 when the validator is registered globally, with no client.
	 */
	private int m_AD_Client_ID = -1;

	/*
	 * ESTADOS DEL DOCUMENTO - LISTA DE REFERENCIA INICIO Constante: DR = Drafted
	 * (Borrador) Constante: CO = Completed (Completo) Constante: IP = In Progress
	 * (En proceso) Constante: VO = Voided (Anulado)
	 */
	public final static String DOCSTATUS_Drafted = "DR";
	public final static String DOCSTATUS_Completed = "CO";
	public final static String DOCSTATUS_InProgress = "IP";
	public final static String DOCSTATUS_Voided = "VO";

	/*
	 * ESTADOS DEL DOCUMENTO - LISTA DE REFERENCIA FIN
	 */
	/**
	 * Initialize Validation
	 * 
	 * @param engine
	 *            validation engine
	 * @param client
	 *            client
	 */
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {

		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// Only document events are registered, so modelChange is never called for this table.
		engine.addDocValidate("M_InOut", this);

	} // initialize

	/**
	 * Model Change of a monitored Table. Called after PO.beforeSave/PO.beforeDelete
	 * when you register it as ModelChange
	 * 
	 * @param po
	 *            persistent object
	 * @param type
	 *            TYPE_
	 * @return error message or null
	 * @throws Exception
	 */
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

	public String docValidate(PO po, int timing) {
		// Before completing a shipment, no line may move more than is reserved on its order line
		if (timing == TIMING_BEFORE_COMPLETE && po.get_Table_ID() == MInOut.Table_ID) {
			MInOut mio = (MInOut) po;
			MInOutLine[] loslineas = mio.getLines(false);
			for (int iLS = 0; iLS < loslineas.length; iLS++) {
				// MMS is the material shipment base type; other M_InOut documents are left
				// unchecked.
				if (mio.getC_DocType().getDocBaseType().equals("MMS")) {
					MInOutLine mioline = loslineas[iLS];
					// Lines without a product, such as charge lines, or without an order line skip
					// the check.
					if (mioline.getM_Product_ID() > 0 && mioline.getC_OrderLine_ID() > 0) {
						// The quantities are compared as they are, so moving 2.5 against 2 reserved
						// is refused.
						BigDecimal qtyreserved = mioline.getC_OrderLine().getQtyReserved();
						BigDecimal qtymove = mioline.getMovementQty();
						if (qtymove.compareTo(qtyreserved) > 0) {
							// Throwing rather than returning a message aborts the completion with
							// this text.
							throw new AdempiereException("La cantidad del producto " + mioline.getM_Product().getName()
									+ " no debe ser mayor a la de la orden "
									+ mioline.getC_OrderLine().getC_Order().getDocumentNo());
						}
					}
				}
			}
		}

		return null;
	} // docValidate

	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		log.info("AD_User_ID=" + AD_User_ID);
		return null;
	} // login

	/**
	 * Get Client to be monitored
	 * 
	 * @return AD_Client_ID client
	 */
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	/**
	 * String representation
	 * 
	 * @return validator name
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("QSS_Validator");
		return sb.toString();
	} // toString

}
