/*
 * Checks freight pricing of sales order lines along two paths: saving a line with IsFleet=Y
 * through Client.save, as the order window does, and running ProcessSEUpdateFieldsOLine on an
 * order whose own IsFleet is set. tariffs() runs once before the tests and inserts the weight
 * bands of two cities. Every order here uses city 1. value() reloads a line to read the
 * ServiceCost and SalePrice the save or the process wrote. Purchase orders must keep ServiceCost
 * null, and a zero price must be refused with the same message on both paths.
 */
package org.ralrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.gardabex.HostFixture;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.Client;

/** Freight of fleet order lines from weight, volume and the city's tariff bands */
public class FleetPricingTest extends HostFixture {

	@BeforeClass
	public static void tariffs() {
		// The bands are inserted only when none exist, so reruns on the same database do not add
		// duplicates. Because every order sets CityCharge_ID=1, city 2's tariff of 5 would only
		// change a result if the band lookup ignored the city.
		if (DB.getSQLValue(null, "SELECT count(*) FROM CityChargeLine WHERE CityCharge_ID=1") <= 0)
			Client.save("CityChargeLine", 0, "CityCharge_ID=1", "Kilos1=0", "Kilos2=500", "Tariff=2");
		if (DB.getSQLValue(null, "SELECT count(*) FROM CityChargeLine WHERE CityCharge_ID=2") <= 0) // another city
			Client.save("CityChargeLine", 0, "CityCharge_ID=2", "Kilos1=0", "Kilos2=300", "Tariff=5");
	}

	static MProduct product(double price, double weight, double volume) {
		MProduct p = product("I", price, 0);
		p.setWeight(BigDecimal.valueOf(weight));
		p.setVolume(BigDecimal.valueOf(volume));
		p.saveEx();
		return p;
	}

	static MOrder order(boolean isSOTrx, boolean fleet) {
		MOrder o = order(isSOTrx, partner(true));
		// The city is stored on the order itself, and IsFleet on the order chooses whether the
		// process applies.
		o.set_ValueOfColumn("CityCharge_ID", 1);
		o.set_ValueOfColumn("IsFleet", fleet);
		o.saveEx();
		return o;
	}

	/** A new line saved from the order window with IsFleet set */
	static int fleetLine(MOrder o, MProduct p, int price) {
		// Quantity 1 and tax 1000000 are fixed. The line goes through Client.save so it is saved
		// as the window would save it, with IsFleet=Y on the line.
		return Client.save("C_OrderLine", 0, "C_Order_ID=" + o.get_ID(), "M_Product_ID=" + p.get_ID(), "QtyEntered=1", "QtyOrdered=1",
				"PriceEntered=" + price, "PriceActual=" + price, "PriceList=" + price, "C_Tax_ID=1000000", "IsFleet=Y");
	}

	static BigDecimal value(int line, String column) {
		// The line is reloaded outside any transaction, so it shows what the committed save or
		// process wrote.
		return (BigDecimal) new MOrderLine(Env.getCtx(), line, null).get_Value(column);
	}

	@Test
	public void fleetLineSavedGetsFreight() {
		MOrder o = order(true, false);
		MOrderLine freight = new MOrderLine(o);
		// Charge 1000366 is the charge the process keeps one line of (see the count below). Here
		// it is added by hand at price 10 before any fleet line.
		freight.setC_Charge_ID(1000366);
		freight.setQty(BigDecimal.ONE);
		freight.setPrice(BigDecimal.TEN);
		freight.saveEx();
		MProduct p = product(1000, 80, 0.4);
		int pallet = fleetLine(o, p, 1000);
		// A second save of the same line adds 2 pallets of a 10 kg, 0.2 volume product. Its
		// ServiceCost becomes 530, against 330 for the identical line saved without pallets.
		Client.save("C_OrderLine", pallet, "CantidadPallet=2", "M_ProductRef_ID=" + product(1, 10, 0.2).get_ID());
		// This line is saved through the model with tax 1000001, not through the window path with
		// IsFleet.
		MOrderLine exempt = line(o, p, 1);
		exempt.setC_Tax_ID(1000001);
		exempt.saveEx();
		int line = fleetLine(o, p, 1000);
		assertEquals(new BigDecimal("530.00"), value(pallet, "ServiceCost"));
		assertEquals(new BigDecimal("330.00"), value(line, "ServiceCost"));
		assertEquals(new BigDecimal("388.24"), value(line, "SalePrice"));
		assertEquals(0, new BigDecimal("5251.77").compareTo(new MOrder(Env.getCtx(), o.get_ID(), null).getGrandTotal()));
		// A later save that changes the description and price but not IsFleet must leave
		// ServiceCost at 330.
		Client.save("C_OrderLine", line, "Description=sin cambio de flota", "PriceEntered=2000", "PriceActual=2000");
		assertEquals(new BigDecimal("330.00"), value(line, "ServiceCost"));
	}

	@Test
	public void purchaseLinesUntouchedAndZeroPriceRefused() {
		// A purchase order line saved with IsFleet=Y still gets no ServiceCost.
		int line = fleetLine(order(false, false), product(1000, 80, 0.4), 1000);
		assertEquals(null, value(line, "ServiceCost"));
		try {
			// On a sales order the zero-price save fails. Client.save rolls back and rethrows the
			// save error as IllegalStateException carrying its message.
			fleetLine(order(true, false), product(0, 80, 0.4), 0);
			fail("saved");
		} catch (IllegalStateException e) {
			assertEquals("Se debe registra un valor.", e.getMessage());
		}
	}

	@Test
	public void processPricesFleetOrderAndKeepsOneChargeLine() {
		MOrder o = order(true, true);
		MOrderLine pallet = line(o, product(500, 40, 0.2), 2);
		pallet.set_ValueOfColumn("CantidadPallet", BigDecimal.ONE);
		pallet.set_ValueOfColumn("M_ProductRef_ID", product(1, 10, 0.2).get_ID());
		pallet.saveEx();
		MOrderLine l = line(o, product(500, 40, 0.2), 2);
		assertEquals("Precio Venta Agregado", Client.process("ProcessSEUpdateFieldsOLine", o.get_ID()));
		// Both lines weigh 2 × 40 kg; this one carries no pallets.
		assertEquals(new BigDecimal("203.00"), value(l.get_ID(), "ServiceCost"));
		assertEquals(new BigDecimal("253.75"), value(l.get_ID(), "SalePrice"));
		assertEquals("Precio Venta Agregado", Client.process("ProcessSEUpdateFieldsOLine", o.get_ID()));
		// After two runs there is still one charge line, so a rerun updates the charge rather than
		// adding another.
		assertEquals(1, DB.getSQLValue(null, "SELECT count(*) FROM C_OrderLine WHERE C_Order_ID=? AND C_Charge_ID=1000366", o.get_ID()));
		assertEquals(0, new BigDecimal("632.50").compareTo(charge(o)));
		// Raising the line's price from 500 to 600 moves the charge from 632.50 to 633.25.
		Client.save("C_OrderLine", l.get_ID(), "PriceEntered=600", "PriceActual=600");
		Client.process("ProcessSEUpdateFieldsOLine", o.get_ID());
		assertEquals(0, new BigDecimal("633.25").compareTo(charge(o)));
		MOrder heavy = order(true, true);
		MOrderLine h = line(heavy, product(500, 80, 0.1), 1);
		Client.process("ProcessSEUpdateFieldsOLine", heavy.get_ID());
		// One unit of 80 kg and 0.1 volume costs 161.50, while 2 × 40 kg at 0.2 each (the same 80
		// kg with 0.4 volume) cost 203.00, so volume changes the result at equal weight.
		assertEquals(new BigDecimal("161.50"), value(h.get_ID(), "ServiceCost"));
	}

	static BigDecimal charge(MOrder o) {
		// Reads the single charge line's price; the count asserted above keeps this to one row.
		return DB.getSQLValueBD(null, "SELECT PriceActual FROM C_OrderLine WHERE C_Order_ID=? AND C_Charge_ID=1000366", o.get_ID());
	}

	@Test
	public void processLeavesPurchaseOrdersAndRefusesZeroAmount() {
		MOrder po = order(false, true);
		MOrderLine l = line(po, product(500, 40, 0.2), 2);
		Client.process("ProcessSEUpdateFieldsOLine", po.get_ID());
		assertEquals(null, value(l.get_ID(), "ServiceCost"));
		MOrder o = order(true, true);
		line(o, product(0, 40, 0.2), 2);
		// Unlike the save path, the process gives the refusal as its summary without an error
		// flag, so Client.process returns it instead of throwing.
		assertEquals("Se debe registra un valor.", Client.process("ProcessSEUpdateFieldsOLine", o.get_ID()));
	}
}
