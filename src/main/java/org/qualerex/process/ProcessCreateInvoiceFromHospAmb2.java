/*
 * Builds up to two customer invoices from the lab detail lines of one hospitalization record: a
 * taxed one and an exempt one. Each branch counts the eligible lines, creates the invoice header,
 * adds one invoice line per detail line with a positive quantity, links the invoice to the
 * hospitalization, completes it and then exports it through a generator picked by the document
 * type's name. The hospitalization must have a partner location and no linked invoice. All reads
 * and writes use the process transaction, and the return value joins the invoice numbers with the
 * export messages.
 */
package org.qualerex.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.X_CC_Hospitalization;
import org.compiere.model.X_MED_LabDetail;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.gardabex.process.ExportDTEInvoiceFOL2Clinica;
import org.gardabex.process.ExportDTEInvoiceFOL2Clinica21Linea;

public class ProcessCreateInvoiceFromHospAmb2 extends SvrProcess{
	private int p_Hospitalization_ID = 0;

	@Override
	protected void prepare() {
		// The record the process runs on is the hospitalization, so its ID comes from the process
		// record and not from a parameter.
		p_Hospitalization_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		// With no record the process only returns this message and creates nothing.
		if(p_Hospitalization_ID == 0) return "Procesado con errores";
		String salida = "";
		String msg = "";

		X_CC_Hospitalization hosp = new X_CC_Hospitalization(getCtx(), p_Hospitalization_ID, get_TrxName());
		log.config("processd: "+hosp.isProcessed());
		// The coalesce makes the query return 0 when the partner has no location row, which the
		// check below turns into an error.
		String sqlvalidateaddress = "SELECT coalesce(max(c_bpartner_location_id),0) FROM c_bpartner_location WHERE c_bpartner_id = "+hosp.getC_BPartner_ID();
		int add = DB.getSQLValue(get_TrxName(), sqlvalidateaddress);
		
		if (add == 0) {
			throw new AdempiereException("El paciente no tiene direccion asociada");
		}
		
		// A rerun is refused once the taxed or the exempt invoice is linked, which happens below
		// before completion.
		if (hosp.get_ValueAsInt("C_Invoice_ID") > 0 || hosp.get_ValueAsInt("C_InvoiceRef_ID") > 0) {
			throw new AdempiereException("Ya existe una boleta asociada");
		}
		
		//BOLETA AFECTA
		int cantAfecta = DB.getSQLValue(get_TrxName(), "SELECT COUNT(1) FROM med_labdetail m "
				+ " INNER JOIN m_product mp ON (m.M_product_ID = mp.m_product_id) WHERE cc_hospitalization_id = "+p_Hospitalization_ID+" AND mp.IsTaxed = 'Y'"
						+ " AND m.MED_PhysicalBond <> 'Y' AND InsurerLine <= 0");
		
		// This count joins products with an inner join, so it only counts detail lines with a
		// product. Lines without one are picked up by the line query below only once a taxed
		// product line has already made this branch run.
		if (cantAfecta > 0) {
			log.config("Creando boleta afecta");
			MInvoice inv = new MInvoice(getCtx(), 0, get_TrxName());
			inv.setAD_Org_ID(hosp.getAD_Org_ID());
			inv.setC_DocTypeTarget_ID(2000171);
			inv.setC_BPartner_ID(hosp.getC_BPartner_ID());
			// Both dates come from the hospitalization's last update time, not from the current
			// date.
			inv.setDateInvoiced(hosp.getUpdated());
			inv.setDateAcct(hosp.getUpdated());
			inv.setDescription(hosp.get_ValueAsString("text"));
			inv.save();
			salida += "Se ha generado la factura "+inv.getDocumentNo();
			
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			String sqlgetlabdetail = "SELECT med_labdetail_id "
					+ " FROM med_labdetail m "
					+ " LEFT JOIN m_product mp ON (m.M_product_ID = mp.m_product_id) WHERE cc_hospitalization_id = "+p_Hospitalization_ID+" AND (mp.IsTaxed = 'Y' OR mp.IsTaxed IS NULL)"
							+ " AND m.MED_PhysicalBond <> 'Y' AND InsurerLine <= 0";
			pstmt = DB.prepareStatement(sqlgetlabdetail, get_TrxName());
			rs = pstmt.executeQuery();
	
			X_MED_LabDetail lab = null;
			while (rs.next()) {
				lab = new X_MED_LabDetail(getCtx(), rs.getInt(1), get_TrxName());
				// Lines with zero or negative quantity are skipped, which also keeps the price
				// division below from dividing by zero.
				if (lab.getQty().compareTo(Env.ZERO)<=0)
					continue;
				MInvoiceLine invl = new MInvoiceLine(getCtx(), 0, get_TrxName());
				invl.setAD_Org_ID(inv.getAD_Org_ID());
				invl.setC_Invoice_ID(inv.get_ID());
				if(lab.getM_Product_ID() > 0) {
					invl.setM_Product_ID(lab.getM_Product_ID());
				}else {
					invl.setC_Charge_ID(2000000);//default charge for lines without product
				}
				invl.setQtyEntered(lab.getQty());
				// The gross amount is divided by the quantity and then by 1.19, each time at the
				// amount's own scale. For an amount of 11900 and a quantity of 2 this gives 5950,
				// then 5000.
				BigDecimal price = lab.getAmount().divide(lab.getQty(),RoundingMode.HALF_UP).divide(new BigDecimal(1.19),RoundingMode.HALF_UP);
				invl.setPriceActual(price.setScale(0, RoundingMode.HALF_UP));
				invl.setPriceEntered(price.setScale(0, RoundingMode.HALF_UP));
				
				invl.setQtyInvoiced(lab.getQty());
				// The line net amount is set to the detail amount as it is, 11900 in the example,
				// not to price times quantity.
				invl.setLineNetAmt(lab.getAmount());	
				invl.setC_Tax_ID(2000002); //19%
				invl.save();
			}
			
			// The invoice is linked to the hospitalization before completion; a failed completion
			// stops the process, which undoes the link and the invoice.
			hosp.set_CustomColumn("C_Invoice_ID", inv.get_ID());
			hosp.save();
			// processIt returns false on failure, and the exception carries the invoice's process
			// message back to the caller.
			if (!inv.processIt("CO"))
				throw new AdempiereException(inv.getProcessMsg());
			inv.saveEx(get_TrxName());
			ExportDTEInvoiceFOL2Clinica exportDTEInvoiceFOL2Clinica = new ExportDTEInvoiceFOL2Clinica();

			log.config("1 - Nombre de DocType: "+inv.getC_DocType().getName());
			// The name test ignores case. Any document type whose name contains "boleta" gets the
			// boleta XML, and every other type gets the generic one. The result becomes the start
			// of msg.
			if(inv.getC_DocType().getName().toLowerCase().contains("boleta")){
				msg = exportDTEInvoiceFOL2Clinica.CreateXMLCGBoleta(inv);
			} else {
				msg = exportDTEInvoiceFOL2Clinica.CreateXMLCG(inv);
			}

		}
		
		//BOLETA EXENTA
		int cantExenta = DB.getSQLValue(get_TrxName(), "SELECT COUNT(1) FROM med_labdetail m "
				+ " INNER JOIN m_product mp ON (m.M_product_ID = mp.m_product_id) WHERE cc_hospitalization_id = "+p_Hospitalization_ID+" AND mp.IsTaxed <> 'Y'"
						+ " AND m.MED_PhysicalBond <> 'Y' AND InsurerLine <= 0");
		
		// The count takes every product whose tax flag is not Y. The line query below takes only
		// products flagged N.
		if (cantExenta > 0) {
			log.config("Creando boleta exenta");
			MInvoice invEx = new MInvoice(getCtx(), 0, get_TrxName());
			invEx.setAD_Org_ID(hosp.getAD_Org_ID());
			invEx.setC_DocTypeTarget_ID(2000172);
			invEx.setC_BPartner_ID(hosp.getC_BPartner_ID());
			invEx.setDateInvoiced(hosp.getUpdated());
			invEx.setDateAcct(hosp.getUpdated());
			invEx.setDescription(hosp.get_ValueAsString("text"));
			invEx.save();
			salida += " - Se ha generado la factura exenta "+invEx.getDocumentNo();
			
			PreparedStatement pstmtEx = null;
			ResultSet rsEx = null;
			String sqlgetlabdetailEx = "SELECT med_labdetail_id"+
					" FROM med_labdetail m"+ 
					" INNER JOIN m_product mp ON (m.M_product_ID = mp.m_product_id) WHERE cc_hospitalization_id = "+p_Hospitalization_ID+" AND mp.IsTaxed = 'N'"+
					" AND m.MED_PhysicalBond <> 'Y' AND InsurerLine <= 0";
			pstmtEx = DB.prepareStatement(sqlgetlabdetailEx, get_TrxName());
			rsEx = pstmtEx.executeQuery();
	
			X_MED_LabDetail labEx = null;
			while (rsEx.next()) {
				labEx = new X_MED_LabDetail(getCtx(), rsEx.getInt(1), get_TrxName());
				if (labEx.getQty().compareTo(Env.ZERO)<=0)
					continue;
				MInvoiceLine invl = new MInvoiceLine(getCtx(), 0, get_TrxName());
				invl.setC_Invoice_ID(invEx.get_ID());
				invl.setAD_Org_ID(invEx.getAD_Org_ID());
				if(labEx.getM_Product_ID()>0) {
					invl.setM_Product_ID(labEx.getM_Product_ID());
				}else {
					invl.setC_Charge_ID(2000000); //default charge for lines without product
				}
				invl.setQtyEntered(labEx.getQty());
				// Unit price keeping the amount's scale, rounded half up: 100 / 3 = 33.
				invl.setPriceActual(labEx.getAmount().divide(labEx.getQty(),RoundingMode.HALF_UP));
				invl.setPriceEntered(labEx.getAmount().divide(labEx.getQty(),RoundingMode.HALF_UP));
				invl.setQtyInvoiced(labEx.getQty());
				invl.setLineNetAmt(labEx.getAmount());
				invl.setC_Tax_ID(2000003); //EXENTO
				invl.save();
			}
					
			// This column is the second link that the rerun check tests, so after this save the
			// exempt invoice also blocks a rerun.
			hosp.set_CustomColumn("C_InvoiceRef_ID", invEx.get_ID());
			hosp.save();
			if (!invEx.processIt("CO"))
				throw new AdempiereException(invEx.getProcessMsg());
			invEx.saveEx(get_TrxName());
			ExportDTEInvoiceFOL2Clinica21Linea exportDTEInvoiceFOL2Clinica21Linea = new ExportDTEInvoiceFOL2Clinica21Linea();

			log.config("2 - Nombre de DocType: "+invEx.getC_DocType().getName());
			if(invEx.getC_DocType().getName().toLowerCase().contains("boleta")){
				// The exempt invoice is exported by a different generator class from the taxed
				// one, and its message is appended after a dash.
				msg += "-"+exportDTEInvoiceFOL2Clinica21Linea.CreateXMLCGBoleta(invEx);
			} else {
				msg += "-"+exportDTEInvoiceFOL2Clinica21Linea.CreateXMLCG(invEx);
			}

		}

		// When neither branch runs, both strings are empty and the result is just "-".
		return salida+"-"+msg;
	}

}
