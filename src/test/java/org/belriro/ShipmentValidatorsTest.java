/*
 * Covers the validators on customer shipments. One adds lines when a shipment is saved: where line
 * B is promised later than line A, it adds lines for B's product, drawing on locator stock
 * smallest first until the ordered quantity is met. Another refuses completion while an ordered
 * product is missing or a line has no product. Each test builds a completed order with two lines
 * and a shipment holding only the first line. lines() then shows which locators and quantities the
 * validator chose.
 */
package org.belriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;

import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MStorage;
import org.compiere.util.Env;
import org.gardabex.HostFixture;
import org.junit.Test;

import stub.Client;

/** Validators of customer shipments */
public class ShipmentValidatorsTest extends HostFixture {

	/**
	 * Locator ids used for stock; lines() reports them by these letters and any other locator as
	 * '?'.
	 */
	static final int X = 1000067, Y = 1000068, Z = 1000069;

	static void stock(MProduct p, int locator, int qty) {
		// Raises the on-hand quantity of p at the locator by qty.
		MStorage.add(Env.getCtx(), Client.WAREHOUSE, locator, p.get_ID(), 0, 0, BigDecimal.valueOf(qty), null, null, null);
	}

	/** A completed sales order: line A of p1 promised day 1, line B of p2 promised day 3 (or 1) */
	static MOrder order(boolean isSOTrx, MProduct p1, MProduct p2, int promisedB) {
		MOrder o = order(isSOTrx, partner(true));
		MOrderLine a = line(o, p1, 10), b = line(o, p2, 10);
		a.setDatePromised(day(1));
		a.saveEx();
		b.setDatePromised(day(promisedB));
		b.saveEx();
		assertEquals("CO", Client.doc("C_Order", o.get_ID(), "CO"));
		return o;
	}

	/** A shipment of the order holding its first line, then edited and saved by the user */
	static MInOut shipment(MOrder o, int docType, int qty) {
		// Only the order's first line is copied here; lines for the second come from the validator
		// or are added by the test.
		MInOut io = new MInOut(o, docType, day(0));
		io.saveEx();
		MInOutLine l = new MInOutLine(io);
		l.setOrderLine(o.getLines(true, null)[0], 1000066, BigDecimal.valueOf(qty));
		l.setQty(BigDecimal.valueOf(qty));
		l.saveEx();
		// Saving again through the client acts as the user edit that triggers the validators;
		// reloading then shows the lines they added.
		Client.save("M_InOut", io.get_ID(), "Description=revisado");
		return new MInOut(Env.getCtx(), io.get_ID(), null);
	}

	/**
	 * Lists p's lines as locator letter plus moved quantity in getLines order, for example 'X4 Y5
	 * Z1'. An empty string means p has no line.
	 */
	static String lines(MInOut io, MProduct p) {
		StringBuilder sb = new StringBuilder();
		for (MInOutLine l : io.getLines(true))
			if (l.getM_Product_ID() == p.get_ID())
				sb.append(l.getM_Locator_ID() == X ? "X" : l.getM_Locator_ID() == Y ? "Y" : l.getM_Locator_ID() == Z ? "Z" : "?")
						.append(l.getMovementQty().intValue()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void addsLinesByLocatorStock() {
		MProduct p1 = product("I", 10, 0), p2 = product("I", 10, 0);
		p2.setC_UOM_ID(101); // ordered as 10.00
		p2.saveEx();
		stock(p2, Z, 8);
		stock(p2, X, 4);
		stock(p2, Y, 5);
		// 10 are wanted, and the stocks X4, Y5 and Z8 are taken smallest first: X gives 4, Y gives
		// 5, and Z the remaining 1.
		assertEquals("X4 Y5 Z1", lines(shipment(order(true, p1, p2, 3), 2000155, 10), p2));
	}

	@Test
	public void addsWhatStockThereIsAndOnlyToSalesShipments() {
		MProduct p1 = product("I", 10, 0), p2 = product("I", 10, 0), p3 = product("I", 10, 0), p4 = product("I", 10, 0);
		stock(p2, X, 3);
		stock(p2, Y, 2);
		// X3 and Y2 cover only 5 of 10, so both are taken whole, the smaller first, and the
		// shortfall gets no line.
		assertEquals("Y2 X3", lines(shipment(order(true, p1, p2, 3), 2000103, 10), p2));
		stock(p4, Z, 3);
		stock(p4, Y, 7);
		assertEquals("Z3 Y7", lines(shipment(order(true, p1, p4, 3), 2000155, 10), p4));
		// p3 has no stock, so no line is added.
		assertEquals("", lines(shipment(order(true, p1, p3, 3), 2000103, 10), p3));
		// Under this other document type the validator adds nothing.
		assertEquals("", lines(shipment(order(true, p1, p2, 3), 1000002, 10), p2));
		// A purchase order's shipment gets no added lines.
		assertEquals("", lines(shipment(order(false, p1, p2, 3), 2000155, 10), p2));
	}

	@Test
	public void completionRefusedWhileItemsUnshipped() {
		MProduct p1 = product("I", 10, 0), p2 = product("I", 10, 0);
		// Both lines are promised on day 1, so no lines are added and the shipment is refused
		// until a line for p2 is added by hand.
		MOrder o = order(true, p1, p2, 1);
		MInOut io = shipment(o, 2000155, 10);
		refused(io, "falta el o los producto(s) " + p2.getName() + " de la nota de venta.");
		MInOutLine l = new MInOutLine(io);
		l.setOrderLine(o.getLines(true, null)[1], 1000066, BigDecimal.TEN);
		l.setQty(BigDecimal.TEN);
		l.saveEx();
		assertEquals("CO", Client.doc("M_InOut", io.get_ID(), "CO"));
	}

	@Test
	public void statusChangeRefusedForLineWithoutProduct() {
		MOrder o = order(true, partner(true));
		MProduct unshipped = product("I", 10, 0);
		line(o, product("I", 10, 0), 10);
		line(o, unshipped, 1);
		MOrderLine freight = new MOrderLine(o);
		// A charge line carries no product, and its shipment line below is saved with locator 0.
		freight.setC_Charge_ID(2000000);
		freight.setQty(BigDecimal.ONE);
		freight.setPrice(BigDecimal.TEN);
		freight.saveEx();
		Client.doc("C_Order", o.get_ID(), "CO");
		MInOut io = shipment(o, 2000103, 10);
		MInOutLine charge = new MInOutLine(io);
		charge.setOrderLine(freight, 0, BigDecimal.ONE);
		charge.setQty(BigDecimal.ONE);
		charge.saveEx();
		// Missing products are checked first, so the message names only the unshipped product and
		// not the charge.
		refused(io, "falta el o los producto(s) " + unshipped.getName() + " de la nota de venta.");
		MInOutLine l = new MInOutLine(io);
		l.setOrderLine(o.getLines(true, null)[1], 1000066, BigDecimal.ONE);
		l.setQty(BigDecimal.ONE);
		l.saveEx();
		// Once every product is present, the product-less charge line is reported by its line
		// number.
		refused(io, "La linea " + charge.getLine() + " no hay producto.");
	}

	static void refused(MInOut io, String message) {
		try {
			Client.doc("M_InOut", io.get_ID(), "CO");
			fail("completed");
		} catch (IllegalStateException e) {
			assertEquals(message, e.getMessage());
		}
		// A refused completion must leave the shipment in draft.
		assertEquals("DR", new MInOut(Env.getCtx(), io.get_ID(), null).getDocStatus());
	}
}
