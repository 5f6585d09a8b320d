package org.galdaza.model;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Validator for sales invoices. It raises line prices to the product's limit when a line is saved,
 * and it blocks completion while any line stays below that limit.
 */
public class ModQDCValidLimitPrice implements ModelValidator {
	/**	Logger			*/
	private static CLogger log = CLogger.getCLogger(ModQDCValidLimitPrice.class);
	/**	Client			*/
	private int				m_AD_Client_ID = -1;
	/**
	 *	Initialize Validation
	 *	@param engine validation engine
	 *	@param client client
	 */
	public void initialize (ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing Model Price Validator: " + toString());
		}
		//Validamos comprobante con Timing 7
		engine.addDocValidate(MInvoice.Table_Name, this); //Complete
		//Validamos Linea al registrar factura
		engine.addModelChange(MInvoiceLine.Table_Name, this);

	}

	/**
	 *	User Login.
	 *	Called when preferences are set
	 *	@param AD_Org_ID org
	 *	@param AD_Role_ID role
	 *	@param AD_User_ID user
	 *	@return error message or null
	 */
	public String login (int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		log.info("AD_User_ID=" + AD_User_ID);
		return null;
	}	//	login

	/**
	 * 	Model Change of a monitored Table.
	 *	@param po persistent object
	 *	@param type TYPE_
	 *	@return null if no 'error'
	 *	@throws Exception if error
	 */

	public String modelChange (PO po, int type) throws Exception {
		log.info(po.get_TableName() +  " Type: "+type);
		// This runs before the line is written, so the price changes below become part of the same
		// save.
		if ((type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE) && po.get_Table_ID() == MInvoiceLine.Table_ID) {
			MInvoiceLine invl = (MInvoiceLine) po;
			// Only lines on sales invoices that already carry a positive price limit are adjusted.
			// Purchase lines and lines with a zero limit pass unchanged.
			if(invl.getC_Invoice().isSOTrx() && invl.getPriceLimit().compareTo(Env.ZERO) > 0){

				// The limit comes from active product prices in versions whose name matches
				// 'ventas' regardless of case, rounded to two decimals. When no row matches, the
				// result is null and the check is skipped.
				BigDecimal priceLimit = DB.getSQLValueBD(po.get_TrxName(), (new StringBuilder()
						.append("select coalesce(round(pp.PriceLimit,2),0) from m_productprice pp ")
						.append("left join m_pricelist_version pl on(pp.m_pricelist_version_id = pl.m_pricelist_version_id) ")
						.append("where pp.isactive = 'Y' and lower(pl.name) like lower('ventas') and pp.m_product_id =")
						.append(invl.getM_Product_ID())).toString());

				if(priceLimit != null && invl.getPriceEntered().compareTo(priceLimit) < 0){
					invl.setPriceEntered(priceLimit);
					// Net amount is recomputed from the limit, for example 12.50 × qty 4 = 50.00.
					invl.setLineNetAmt(priceLimit.multiply(invl.getQtyEntered()));
					invl.setPriceActual(priceLimit);
					invl.setTaxAmt();
				}
			}
		}
		return null;
	}
	/**
	 * 	Called if a Document occurs
	 *	@param po persistent object
	 *	@param timing see TIMING_ constants
	 *	@return error message or null
	 */
	public String docValidate (PO po, int timing) {
		log.info(po.get_TableName() + " Timing: "+timing);
		if ((timing == TIMING_BEFORE_COMPLETE) && po.get_Table_ID() == MInvoice.Table_ID) {
			MInvoice inv = (MInvoice)po;
			MInvoiceLine line;
			if(inv.isSOTrx()){
				MInvoiceLine[] lines = inv.getLines();
				for(int i = 0; i < lines.length ; i++){
					line = lines[i];
					// Lines with a zero or negative entered price are never compared against the
					// limit.
					if(line.getPriceEntered().compareTo(Env.ZERO) > 0){
						BigDecimal priceLimit = DB.getSQLValueBD(po.get_TrxName(), (new StringBuilder()
								.append("select coalesce(round(pp.PriceLimit,2),0) from m_productprice pp ")
								.append("left join m_pricelist_version pl on(pp.m_pricelist_version_id = pl.m_pricelist_version_id) ")
								.append("where pp.isactive = 'Y' and lower(pl.name) like lower('ventas') and pp.m_product_id =")
								.append(line.getM_Product_ID())).toString());
						if(priceLimit != null && line.getPriceEntered().compareTo(priceLimit) < 0){
							// Throwing aborts completion, and the message names the first line
							// found below the limit.
							throw new AdempiereException("La linea "+line.getLine()+" Tiene un precio inferior al minimo.");
						}
					}
				}
			}

		}         
		return null;
	}
	/**
	 *	Get Client to be monitored
	 *	@return AD_Client_ID client
	 */
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}	//	getAD_Client_ID

	/**
	 * 	String Representation
	 *	@return info
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer ("ModelPrice");
		return sb.toString();
	}	//	toString

}
