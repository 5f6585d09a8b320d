/*
 * Checks that completing a customer shipment is refused while a line moves more than its order
 * line reserved (7 against 5 here) and allowed once the line is cut to 5. A vendor return with no
 * order line then completes, so the check does not stop lines without an order line.
 */
package org.qualerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MOrder;
import org.compiere.model.MProduct;
import org.gardabex.HostFixture;
import org.junit.Test;

import stub.Client;

/** A material shipment moves no more than its order line has reserved */
public class ModelCCValidInOutLineFromOrderTest extends HostFixture {

	@Test
	public void shipmentOverReservedQuantityRefused() {
		MProduct p = product("I", 10, 0);
		MOrder o = order(true, partner(true));
		line(o, p, 5);
		Client.doc("C_Order", o.get_ID(), "CO");
		MInOut io = new MInOut(o, 2000155, day(0));
		io.saveEx();
		MInOutLine l = new MInOutLine(io);
		l.setOrderLine(o.getLines(true, null)[0], 1000066, BigDecimal.valueOf(7));
		l.setQty(BigDecimal.valueOf(7));
		l.saveEx();
		try {
			Client.doc("M_InOut", io.get_ID(), "CO");
			fail("completed");
		} catch (IllegalStateException e) {
			assertEquals("La cantidad del producto " + p.getName() + " no debe ser mayor a la de la orden " + o.getDocumentNo(), e.getMessage());
		}
		// Exactly the ordered quantity passes, since only a greater quantity is refused.
		l.setQty(BigDecimal.valueOf(5));
		l.saveEx();
		assertEquals("CO", Client.doc("M_InOut", io.get_ID(), "CO"));
		MInOut ret = new MInOut(o, 1000003, day(0)); // a return to the vendor: no order line
		ret.setIsSOTrx(false);
		ret.setMovementType(MInOut.MOVEMENTTYPE_VendorReturns);
		ret.saveEx();
		MInOutLine r = new MInOutLine(ret);
		r.setProduct(p);
		r.setM_Locator_ID(1000066);
		r.setQty(BigDecimal.ONE);
		r.saveEx();
		assertEquals("CO", Client.doc("M_InOut", ret.get_ID(), "CO"));
	}
}
