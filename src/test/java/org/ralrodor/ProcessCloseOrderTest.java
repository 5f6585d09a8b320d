package org.ralrodor;

import static org.junit.Assert.assertEquals;

import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.util.DB;
import org.gardabex.HostFixture;
import org.junit.Test;

import stub.Client;

/** J14: ProcessCloseOrder releases the reservations of a completed order and closes it */
public class ProcessCloseOrderTest extends HostFixture {

	@Test
	public void closesOrderAndReleasesReservations() {
		MProduct p1 = product("I", 10, 0), p2 = product("I", 10, 0);
		MOrder order = order(true, partner(true));
		MOrderLine l1 = line(order, p1, 5), l2 = line(order, p2, 3);
		assertEquals("CO", Client.doc("C_Order", order.get_ID(), "CO"));
		DB.executeUpdateEx("INSERT INTO m_storagereservation VALUES (?, 1000000, 8), (?, 1000000, 3)", new Object[] { p1.get_ID(), p2.get_ID() }, null);

		assertEquals("Procesado", Client.process("ProcessCloseOrder", order.get_ID()));
		assertEquals(3, reserved(p1));
		assertEquals(0, reserved(p2));
		assertEquals(0, DB.getSQLValue(null, "SELECT sum(QtyReserved) FROM C_OrderLine WHERE C_OrderLine_ID IN (?, ?)", l1.get_ID(), l2.get_ID()));
		assertEquals("CL", new MOrder(order.getCtx(), order.get_ID(), null).getDocStatus());
	}

	@Test
	public void withoutRecordNothingChanges() {
		MOrder order = order(true, partner(true));
		assertEquals("Procesado", Client.process("ProcessCloseOrder", 0));
		assertEquals("DR", new MOrder(order.getCtx(), order.get_ID(), null).getDocStatus());
	}

	static int reserved(MProduct p) {
		return DB.getSQLValue(null, "SELECT qtyreserved FROM m_storagereservation WHERE m_product_id=?", p.get_ID());
	}
}
