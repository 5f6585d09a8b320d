/*
 * Completes pharmacy requisition inventories in bulk. Only when the OFBIsComplete parameter is Y
 * does it read every active inventory that is not completed and carries OFBIsComplete = 'Y'. For
 * each one it checks that the current role may run the chosen document action on that inventory's
 * document type. When the action is CO it completes the inventory and clears the flag. A missing
 * permission or a failed completion throws and ends the whole run, and the returned text reports
 * how many were completed.
 */
package org.qualerex.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInventory;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class ProcessMRequisitionPharmacy extends SvrProcess {

	/**
	 * With the default N, doIt skips all work and reports zero completions.
	 */
	private String p_OFBIsComplete = "N"; 
	private String p_Action = "";

	@Override
	protected void prepare() {
		ProcessInfoParameter[] para = getParameter();
		for (ProcessInfoParameter element : para) {
			String name = element.getParameterName();
			if (name.equals("OFBIsComplete")) {
				p_OFBIsComplete = element.getParameterAsString();
			
			} else if (name.equals("Action")) {
				p_Action = element.getParameterAsString();
			} else {
				log.log(Level.SEVERE, "Unknown Parameter: " + name);
			}
		}

	}

	@Override
	protected String doIt() throws Exception {
		int count = 0;
		if (p_OFBIsComplete.equals("Y")) {
			String sqlInventoryID = "select M_Inventory_ID from m_inventory where isactive = 'Y' and docstatus != 'CO' and OFBIsComplete = 'Y'";
			PreparedStatement pstmtinventory = null;
			ResultSet rsinventory = null;
			log.info("sql: " + sqlInventoryID);
			try {
				pstmtinventory = DB.prepareStatement(sqlInventoryID, get_TrxName());
				rsinventory = pstmtinventory.executeQuery();
				while (rsinventory.next()) {
					MInventory inventory = new MInventory(getCtx(), rsinventory.getInt("M_Inventory_ID"), get_TrxName());
					String newStatus = "DR";
					String actualStatus = inventory.getDocStatus();
					log.config("paction "+p_Action);
					log.config("estado actual "+actualStatus);
					// The requested action replaces the initial DR, so every inventory is checked
					// and processed with the same action.
					newStatus = p_Action;
					
					// The action code is bound as a parameter. The role and document type are
					// concatenated in, and a count of zero means the role lacks access to that
					// action.
					int cant = DB.getSQLValue(get_TrxName(),
							"SELECT COUNT(1) FROM AD_Document_Action_Access daa INNER JOIN AD_Ref_List rl ON (daa.AD_Ref_List_ID = rl.AD_Ref_List_ID) "
							+ " WHERE value = ? AND AD_Role_ID = "+Env.getAD_Role_ID(getCtx())+" AND C_DocType_ID = "+inventory.getC_DocType_ID(),
							newStatus);
					if (cant <= 0) {
						throw new AdempiereException("Error: Permisos de rol insuficientes");
					}

					// Actions other than CO still pass the permission check but leave the
					// inventory unchanged and uncounted.
					if (newStatus.compareTo("CO")==0) {
						inventory.setDocStatus("IP");
						if (!inventory.processIt(newStatus))
							throw new AdempiereException(inventory.getProcessMsg());
						// Clearing the flag keeps this inventory out of the query on later runs.
						inventory.set_CustomColumn("OFBIsComplete", "N");
						inventory.saveEx();
						count++;
					}
					
				}
			} finally {
				DB.close(rsinventory, pstmtinventory);
			}
		}
		return "Se completaron un total de " + count + " Requisiciones de Farmacias";

	}
}
