/*
 * Builds a completed sales order, a draft sales order and a completed purchase order on shared
 * products, then runs ProcessCloseOrder on the draft and on the completed sales order. Reserved
 * and ordered quantities are read back as sums over M_Storage and C_OrderLine.
 */
package org.ralrodor;

import static org.junit.Assert.assertEquals;

import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.util.DB;
import org.gardabex.HostFixture;
import org.junit.Test;

import stub.Client;

/** ProcessCloseOrder releases the reservations of a completed order and closes it */
public class ProcessCloseOrderTest extends HostFixture {

	@Test
	public void closesOrderAndReleasesReservations() {
		MProduct p1 = product("I", 10, 0), p2 = product("I", 10, 0);
		MOrder order = order(true, partner(true)), draft = order(true, partner(true)), po = order(false, partner(true));
		MOrderLine l1 = line(order, p1, 5), l2 = line(order, p2, 3);
		line(draft, p1, 4);
		line(po, p1, 4);
		Client.doc("C_Order", po.get_ID(), "CO");
		assertEquals("CO", Client.doc("C_Order", order.get_ID(), "CO"));
		// The draft reports Procesado too, but the reservation stays at 5, which is the completed
		// order's 5 units of p1; the draft's 4 units add nothing.
		assertEquals("Procesado", Client.process("ProcessCloseOrder", draft.get_ID()));
		assertEquals(5, reserved(p1));

		assertEquals("Procesado", Client.process("ProcessCloseOrder", order.get_ID()));
		assertEquals(0, reserved(p1));
		assertEquals(0, reserved(p2));
		// Closing must clear the reservations on the order lines as well as in storage.
		assertEquals(0, DB.getSQLValue(null, "SELECT sum(QtyReserved) FROM C_OrderLine WHERE C_OrderLine_ID IN (?, ?)", l1.get_ID(), l2.get_ID()));
		assertEquals("CL", new MOrder(order.getCtx(), order.get_ID(), null).getDocStatus());
		// The completed purchase order's 4 units on order stay, since closing a sales order leaves
		// them alone.
		assertEquals(4, DB.getSQLValue(null, "SELECT sum(QtyOrdered) FROM M_Storage WHERE M_Product_ID=?", p1.get_ID()));
	}

	@Test
	public void withoutRecordNothingChanges() {
		MOrder order = order(true, partner(true));
		// With record 0 the process still answers Procesado, and the draft order keeps its status.
		assertEquals("Procesado", Client.process("ProcessCloseOrder", 0));
		assertEquals("DR", new MOrder(order.getCtx(), order.get_ID(), null).getDocStatus());
	}

	static int reserved(MProduct p) {
		return DB.getSQLValue(null, "SELECT sum(QtyReserved) FROM M_Storage WHERE M_Product_ID=?", p.get_ID());
	}
}
