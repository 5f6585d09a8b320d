/*
 * Checks the price-limit rule on sales invoice lines: a line saved below the limit is raised to
 * it, and completion is refused while a line's price stays below the minimum. Lines are written
 * through Client.save with the column values the invoice window would send, so they take the same
 * save path as user input.
 */
package org.galdaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MProduct;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.gardabex.HostFixture;
import org.junit.Test;

import stub.Client;

/** Sales invoice lines at least at the limit of the 'Ventas' price list version */
public class ModQDCValidLimitPriceTest extends HostFixture {

	/** A line saved as the invoice window saves it: qty 4, its own price limit, price entered */
	static MInvoiceLine line(MInvoice inv, MProduct p, String ownLimit, String price) {
		// Quantity 4 and list price 15 are fixed; only the line's own limit and the entered price
		// vary.
		int id = Client.save("C_InvoiceLine", 0, "C_Invoice_ID=" + inv.get_ID(), "M_Product_ID=" + p.get_ID(), "C_UOM_ID=100", "QtyEntered=4",
				"QtyInvoiced=4", "PriceList=15", "PriceLimit=" + ownLimit, "PriceEntered=" + price, "PriceActual=" + price);
		return new MInvoiceLine(Env.getCtx(), id, null);
	}

	@Test
	public void lineRaisedToLimit() {
		MProduct p = product("I", 15, 12.5);
		MInvoice inv = invoice(true, partner(true), day(0));
		MInvoiceLine l = line(inv, p, "12.50", "10");
		assertEquals(new BigDecimal("12.50"), l.getPriceEntered());
		assertEquals(new BigDecimal("12.50"), l.getPriceActual());
		// 50.00 is 4 × 12.50, and the tax of 9.50 is 19% of it.
		assertEquals(new BigDecimal("50.00"), l.getLineNetAmt());
		assertEquals(new BigDecimal("9.50"), l.getTaxAmt());
		// Raising the price updates the saved line instead of adding another one.
		assertEquals(1, DB.getSQLValue(null, "SELECT count(*) FROM C_InvoiceLine WHERE C_Invoice_ID=?", inv.get_ID()));
		// A price of 13, above the limit, is kept, and a purchase invoice line keeps its price of
		// 10.
		assertEquals(0, new BigDecimal("13").compareTo(line(inv, p, "12.50", "13").getPriceEntered()));
		assertEquals(0, BigDecimal.TEN.compareTo(line(invoice(false, partner(true), day(0)), p, "12.50", "10").getPriceEntered()));
	}

	@Test
	public void completionRefusedBelowLimit() {
		MProduct p = product("I", 15, 12.5);
		MInvoice inv = invoice(true, partner(true), day(0));
		// With its own limit at 0 the line is not raised on save, yet completion still refuses it
		// against the product's limit of 12.5.
		MInvoiceLine l = line(inv, p, "0", "10");
		assertEquals(0, BigDecimal.TEN.compareTo(l.getPriceEntered()));
		try {
			Client.doc("C_Invoice", inv.get_ID(), "CO");
			fail("completed");
		} catch (IllegalStateException e) {
			assertEquals("La linea " + l.getLine() + " Tiene un precio inferior al minimo.", e.getMessage());
		}
		// Setting the price up to the limit lets completion go through.
		Client.save("C_InvoiceLine", l.get_ID(), "PriceEntered=12.50", "PriceActual=12.50");
		assertEquals("CO", Client.doc("C_Invoice", inv.get_ID(), "CO"));
	}
}
