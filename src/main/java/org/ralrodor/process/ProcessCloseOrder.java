/*
 * Closes the order the process runs on by releasing its reservations. For each order line, the
 * line's reserved quantity is subtracted from the matching storage reservation row. Then
 * QtyReserved is zeroed on every line, and the order's docstatus is set to 'CL'. All statements
 * run in the process transaction. Nothing is done when the record id is not positive, and
 * "Procesado" is returned in every case.
 */
package org.ralrodor.process;

import java.util.logging.Level;

import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class ProcessCloseOrder extends SvrProcess{

	private int p_Order_ID = 0;
	
	@Override
	protected void prepare() {
		
		// Id of the record the process was started on; when it is 0 the whole body of doIt is
		// skipped.
		p_Order_ID = getRecord_ID();
		
	}

	@Override
	protected String doIt() throws Exception {
		
		if(p_Order_ID > 0)
		{
			MOrder order = new MOrder(getCtx(), p_Order_ID, get_TrxName());
			
			MOrderLine [] lines = order.getLines(false, null);
			
			for(int i = 0; i < lines.length; i++)
			{
				MOrderLine oLine = lines[i];
				
				try {
					// Each line's reserved quantity is taken off the product's reservation of the
					// order's kind (sales or purchase) and the line's attribute instance in the
					// order's warehouse; a failure stops the process.
					DB.executeUpdateEx("UPDATE m_storagereservation SET qtyreserved = qtyreserved-" + oLine.getQtyReserved() + 
							" WHERE m_product_id = " + oLine.getM_Product_ID() + " " +
							"and M_Warehouse_ID = "+ order.getM_Warehouse_ID() +
							" and M_AttributeSetInstance_ID = ? and IsSOTrx = ?",
							new Object[] { oLine.getM_AttributeSetInstance_ID(), order.isSOTrx() }, get_TrxName());
				} catch (Exception e) {
					log.log(Level.SEVERE, "update m_storagereservation", e);
					throw e;
				}
					
			}

			// Runs only after every reservation row has been reduced, because the loop reads each
			// line's QtyReserved before this statement clears it.
			try {
				DB.executeUpdateEx("UPDATE c_orderline SET QtyReserved = 0" +
						" WHERE c_order_id = " + order.getC_Order_ID(), 
						get_TrxName());
				DB.executeUpdateEx("UPDATE c_order SET docstatus = 'CL' WHERE c_order_id = " + order.getC_Order_ID(), 
						get_TrxName());
		
				
			} catch (Exception e) {
				log.log(Level.SEVERE, "update m_storagereservation", e);
				// Rethrowing makes the process fail instead of returning "Procesado" after a
				// partial close.
				throw e;
			}
			
		}
		
		return "Procesado";
	}

}
