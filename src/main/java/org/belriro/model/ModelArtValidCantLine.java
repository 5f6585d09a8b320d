/*
 * Fills and checks shipments tied to sales orders for two specific document types. After each save
 * of such a shipment, modelChange adds shipment lines for order lines whose promised date differs
 * from the order's earliest one, spreading each ordered quantity over the warehouse's locators
 * with stock, smallest stock first. Before completion, docValidate blocks the document when an
 * item-type ordered product appears on no shipment line of the order. Both hooks depend on
 * initialize registering the validator for model changes and document events on the shipment
 * table.
 */
package org.belriro.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MOrder;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class ModelArtValidCantLine implements ModelValidator {
	private static CLogger log = CLogger.getCLogger(ModelArtValidCantLine.class);
	/** Client ID */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		// client = null for global validator
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing Model Price Validator: " + toString());
		}
		// Campo a validar
		engine.addModelChange(MInOut.Table_Name, this);
		// This registration is what lets docValidate receive the before-complete timing;
		// modelChange relies only on the model-change registration above.
		engine.addDocValidate(MInOut.Table_Name, this);
	} // initialize

	@Override
	public String modelChange(PO po, int type) throws Exception {
		log.info(po.get_TableName() + " Type: " + type);
		// Runs after every save of a shipment not yet complete (a complete one takes no new lines).
		// It handles order lines whose promised date differs from the earliest promised date of the
		// order and that are not yet on this shipment.
		if (type == TYPE_AFTER_CHANGE && po.get_Table_ID() == ((MInOut.Table_ID))) {
			MInOut mInOut = (MInOut) po;

			// Loaded in the shipment's transaction; its sales flag gates the work and its
			// warehouse bounds the locator search below.
			MOrder order = new MOrder(po.getCtx(), mInOut.getC_Order_ID(), po.get_TrxName());
			if (mInOut.getC_DocType_ID() == 2000155 || mInOut.getC_DocType_ID() == 2000103)
				if (order.isSOTrx() && !mInOut.isComplete()) {
					// order lines with a different promised date that are not yet in this shipment
					int countdiferentday = DB.getSQLValue(po.get_TrxName(),
							"select coalesce(count(c_orderline_id),0) from c_orderline where c_order_id = "
									+ mInOut.getC_Order_ID()
									+ " and datepromised not in (select min(ol.datepromised) from m_inout io "
									+ "join c_order ord on ord.c_order_id = io.c_order_id "
									+ "join c_orderline ol on ord.c_order_id = ol.c_order_id "
									+ "where io.m_inout_id = " + mInOut.get_ID() + ") "
									+ "and c_orderline_id not in (select c_orderline_id from m_inoutline where m_inout_id ="
									+ mInOut.get_ID() + " )");

					// The count is a quick check before the heavier query. Because order lines
					// already on this shipment are excluded, a later save finds them present and
					// adds nothing again, so repeated saves do not duplicate lines.
					if (countdiferentday > 0) {

						String sqlorderline = "select m_product_id,qtyentered,c_orderline_id from c_orderline where c_order_id = "
								+ mInOut.getC_Order_ID()
								+ " and datepromised not in (select min(ol.datepromised) from m_inout io "
								+ "join c_order ord on ord.c_order_id = io.c_order_id "
								+ "join c_orderline ol on ord.c_order_id = ol.c_order_id "
								+ "where io.m_inout_id = " + mInOut.get_ID() + ")"
								+ "and c_orderline_id not in (select c_orderline_id from m_inoutline where m_inout_id ="
								+ mInOut.get_ID() + " )";
						PreparedStatement pstmtorderline = null;
						ResultSet rsorderline = null;
						try {
							pstmtorderline = DB.prepareStatement(sqlorderline, po.get_TrxName());
							rsorderline = pstmtorderline.executeQuery();

							while (rsorderline.next()) {
								// Lists locators of the order's warehouse that hold positive stock
								// of the product, with on-hand summed per locator and sorted
								// ascending, so the smallest stocks are drawn first.
								String sqllocator = "SELECT m_locator_id, sum(qtyonhand) as qtyonhand from m_storage WHERE m_product_id = "
										+ rsorderline.getInt("m_product_id")
										+ " and m_locator_id in (SELECT m_locator_id from m_locator "
										+ "\t\t\t\t\t\t\t\t\t\t\t\t\t  where m_warehouse_id = "
										+ order.getM_Warehouse_ID() + ") " + "group by m_locator_id "
										+ "having sum(qtyonhand) > 0 " + "order by sum(qtyonhand) asc;";

								PreparedStatement pstmtlocator = null;
								ResultSet rslocator = null;
								try {
									pstmtlocator = DB.prepareStatement(sqllocator, po.get_TrxName());
									rslocator = pstmtlocator.executeQuery();
									/* obtenemos la sumatoria de los m_storage acumulados
									 * para los datos de cantidad de las lineas
									 */
									BigDecimal acumulador = Env.ZERO;
									BigDecimal diferencia = Env.ZERO;
									BigDecimal cantidad = Env.ZERO;
									BigDecimal cantidadPedida = rsorderline.getBigDecimal("qtyentered");
									// Each row adds its stock to the running total. Below the
									// ordered quantity the whole locator stock becomes a line; on
									// reaching it, the last line takes only the remainder.
									// Example: ordered 10, locators 3, 4, 6 give lines of 3 and 4
									// (total 7), then the total of 13 gives a difference of 3 and
									// a final line of 6 - 3 = 3, summing to 10. If all stock
									// totals less than the order, the lines cover only what is on
									// hand.
									while (rslocator.next()) {
										acumulador = acumulador.add(rslocator.getBigDecimal("qtyonhand"));
										if (acumulador.compareTo(cantidadPedida) >= 0) {

											if (acumulador.compareTo(cantidadPedida) > 0) {
												// The overshoot is taken off this locator's stock,
												// leaving exactly the quantity still needed.
												diferencia = acumulador.subtract(cantidadPedida);
												cantidad = rslocator.getBigDecimal("qtyonhand").subtract(diferencia);

												MInOutLine minl = new MInOutLine(mInOut);
												// The second argument also sets the line's unit of
												// measure from the product.
												minl.setM_Product_ID(rsorderline.getInt("m_product_id"), true);
												if (rslocator.getString("qtyonhand") != null) {
													minl.setQty(cantidad);
													minl.setQtyEntered(cantidad);
												} else {
													minl.setQty(Env.ONE);
													minl.setQtyEntered(Env.ONE);
												}
												if (rslocator.getInt("m_locator_id") > 0)
													minl.setM_Locator_ID(rslocator.getInt("m_locator_id"));
												else
													minl.setM_Locator_ID(1000066);
												// Linking the order line is what keeps it out of the
												// selection on the next save of the shipment.
												minl.setC_OrderLine_ID(rsorderline.getInt("c_orderline_id"));

												// saveEx throws when the line cannot be saved, and the
												// error reaches the user through the shipment's save.
												minl.saveEx(po.get_TrxName());
												break;
											} else if (acumulador.compareTo(cantidadPedida) == 0) {
												// The running total matches the ordered quantity
												// exactly, so this locator's whole stock is the
												// final part.
												cantidad = rslocator.getBigDecimal("qtyonhand");

												MInOutLine minl = new MInOutLine(mInOut);
												minl.setM_Product_ID(rsorderline.getInt("m_product_id"), true);
												if (rslocator.getString("qtyonhand") != null) {
													minl.setQty(cantidad);
													minl.setQtyEntered(cantidad);
												} else {
													minl.setQty(Env.ONE);
													minl.setQtyEntered(Env.ONE);
												}
												if (rslocator.getInt("m_locator_id") > 0)
													minl.setM_Locator_ID(rslocator.getInt("m_locator_id"));
												else
													minl.setM_Locator_ID(1000066);
												minl.setC_OrderLine_ID(rsorderline.getInt("c_orderline_id"));
												minl.saveEx(po.get_TrxName());
												log.config("saved?");
												break;
											}
											break;
										} else {
											// Stock so far falls short, so this locator's whole
											// stock goes into a line and the loop moves on to the
											// next locator.
											MInOutLine minl = new MInOutLine(mInOut);
											minl.setM_Product_ID(rsorderline.getInt("m_product_id"), true);
											if (rslocator.getString("qtyonhand") != null) {
												minl.setQty(rslocator.getBigDecimal("qtyonhand"));
												minl.setQtyEntered(rslocator.getBigDecimal("qtyonhand"));
											} else {
												minl.setQty(Env.ONE);
												minl.setQtyEntered(Env.ONE);
											}
											if (rslocator.getInt("m_locator_id") > 0)
												minl.setM_Locator_ID(rslocator.getInt("m_locator_id"));
											else
												minl.setM_Locator_ID(1000066);
											minl.setC_OrderLine_ID(rsorderline.getInt("c_orderline_id"));
											minl.saveEx(po.get_TrxName());

										}

									}

								} finally {
									// Closes each order line's locator query before the next order
									// line is processed.
									DB.close(rslocator, pstmtlocator);
								}
							}
						} finally {
							DB.close(rsorderline, pstmtorderline);
						}
					}

				}
		}
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		log.info(po.get_TableName() + " Timing: " + timing);

		if (timing == TIMING_BEFORE_COMPLETE && (po.get_Table_ID() == ((MInOut.Table_ID)))) {
			MInOut mInOut = (MInOut) po;
			log.config("estado " + mInOut.getDocStatus());

			// The document type is read from the database by shipment ID rather than taken from
			// the in-memory object.
			int Doctype = DB.getSQLValue(po.get_TrxName(),
					"select c_doctype_id from m_inout where m_inout_id =" + mInOut.getM_InOut_ID());
			if (Doctype == 2000155 || Doctype == 2000103) {

				// Counts order lines for item-type products (type 'I', compared
				// case-insensitively) whose product is on no product-bearing shipment line of any
				// shipment for this order, not only this one.
				int Cantidad = DB.getSQLValue(po.get_TrxName(),
						"select coalesce(count(ordl.m_product_id),0) from c_orderline ordl "
								+ "join m_product pro on pro.m_product_id = ordl.m_product_id "
								+ "where ordl.c_order_id = " + mInOut.getC_Order_ID()
								+ " and lower(pro.productType) like lower('I') "
								+ "and ordl.m_product_id not in(select iol.m_product_id from m_inoutline iol "
								+ "join m_inout io on iol.m_inout_id = io.m_inout_id "
								+ "where io.c_order_id = " + mInOut.getC_Order_ID() + " and iol.m_product_id is not null);");
				if (Cantidad > 0) {
					// Collects the names of ordered products that are missing from every shipment
					// of the order, joined with a comma and a space, for the error text.
					String producto = DB.getSQLValueString(po.get_TrxName(),
							"select string_agg(pro.name, ', ') from c_orderline ordl "
									+ "join m_product pro on pro.m_product_id = ordl.m_product_id "
									+ "where ordl.c_order_id = " + mInOut.getC_Order_ID() + " and "
									+ "ordl.m_product_id not in(select iol.m_product_id from m_inoutline iol "
									+ "join m_inout io on iol.m_inout_id = io.m_inout_id "
									+ "where io.c_order_id = " + mInOut.getC_Order_ID() + " and iol.m_product_id is not null);");
					// Throwing aborts the completion and carries this message back to the user.
					throw new AdempiereException(
							"falta el o los producto(s) " + producto + " de la nota de venta.");
				}
			}
		}

		return null;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		log.info("AD_User_ID=" + AD_User_ID);
		// Returning null accepts the login without changes.
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String toString() {
		// This name appears in the initialize log line when the validator is global.
		StringBuffer sb = new StringBuffer("ModelPrice");
		return sb.toString();
	}

}
