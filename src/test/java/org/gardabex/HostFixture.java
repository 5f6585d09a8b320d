/*
 * Base class for the integration tests: it boots the host once per test class and offers factories
 * that save master data and documents through the host's model classes. Each record gets a unique
 * search key from a counter seeded by the clock. Records are saved with a null transaction name,
 * so they are committed at once and visible to the processes that tests start through stub.Client.
 * Documents are left in draft, and tests complete them through Client.doc.
 */
package org.gardabex;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MInvoice;
import org.compiere.model.MLocation;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPrice;
import org.compiere.model.MUser;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.BeforeClass;

import stub.Client;

/** The shared fixture: the host booted once as stub.Client boots it; records made through its models. */
public abstract class HostFixture {

	/**
	 * Seeded from the clock's last five digits so repeated runs against one database are unlikely
	 * to reuse a key. unique increments it before use, so a seed of 4711 gives BP-4712.
	 */
	static int seq = (int) (System.currentTimeMillis() % 100000);

	@BeforeClass
	public static void boot() {
		Client.boot();
	}

	protected static String unique(String name) {
		return name + "-" + (++seq);
	}

	protected static Timestamp day(int offset) {
		// Returns midnight today plus offset days, so day(1) is tomorrow at 00:00 and negative
		// offsets go back.
		return new Timestamp(org.compiere.util.TimeUtil.addDays(org.compiere.util.TimeUtil.getDay(System.currentTimeMillis()), offset).getTime());
	}

	/** A customer with a location and a contact */
	protected static MBPartner partner(boolean withLocation) {
		MBPartner bp = new MBPartner(Env.getCtx(), 0, null);
		bp.setValue(unique("BP"));
		bp.setName(bp.getValue());
		// Every partner shares the same tax id.
		bp.setTaxID("12.345.678-9");
		bp.setIsCustomer(true);
		bp.setIsVendor(true);
		bp.setSOCreditStatus(MBPartner.SOCREDITSTATUS_NoCreditCheck);
		bp.setC_BP_Group_ID(1000000);
		bp.setC_PaymentTerm_ID(1000000);
		bp.saveEx();
		// The location is optional, but every partner gets a contact. The contact's email is built
		// from the search key, so it differs per partner.
		if (withLocation) {
			MLocation loc = new MLocation(Env.getCtx(), 152, 0, "Santiago", null);
			loc.saveEx();
			MBPartnerLocation bpl = new MBPartnerLocation(bp);
			bpl.setC_Location_ID(loc.get_ID());
			bpl.saveEx();
		}
		MUser contact = new MUser(bp);
		contact.setEMail(bp.getValue() + "@mail.cl");
		contact.setPhone("555-1234");
		contact.saveEx();
		return bp;
	}

	/** An item product priced in both price lists */
	protected static MProduct product(String type, double price, double limit) {
		MProduct p = new MProduct(Env.getCtx(), 0, null);
		p.setValue(unique("P"));
		p.setName(p.getValue());
		p.setProductType(type);
		p.setC_UOM_ID(100);
		p.setM_Product_Category_ID(1000000);
		p.setC_TaxCategory_ID(1000000);
		// Only items are flagged as stocked.
		p.setIsStocked(MProduct.PRODUCTTYPE_Item.equals(type));
		p.saveEx();
		// Both price list versions get the product, with list and standard price equal to price
		// and the limit set separately.
		for (int plv = 1000000; plv <= 1000001; plv++)
			new MProductPrice(Env.getCtx(), plv, p.get_ID(), BigDecimal.valueOf(price), BigDecimal.valueOf(price), BigDecimal.valueOf(limit), null).saveEx();
		return p;
	}

	protected static int onHand(MProduct p, int locator) {
		// Sums all storage rows of the product at that locator.
		return DB.getSQLValue(null, "SELECT sum(QtyOnHand) FROM M_Storage WHERE M_Product_ID=? AND M_Locator_ID=?", p.get_ID(), locator);
	}

	protected static MOrder order(boolean isSOTrx, MBPartner bp) {
		MOrder o = new MOrder(Env.getCtx(), 0, null);
		o.setIsSOTrx(isSOTrx);
		// Sales and purchase documents use distinct document types and price lists.
		o.setC_DocTypeTarget_ID(isSOTrx ? 1000000 : 1000001);
		o.setBPartner(bp);
		o.setM_Warehouse_ID(Client.WAREHOUSE);
		o.setM_PriceList_ID(isSOTrx ? 1000000 : 1000001);
		o.saveEx();
		return o;
	}

	protected static MOrderLine line(MOrder o, MProduct p, double qty) {
		MOrderLine l = new MOrderLine(o);
		l.setProduct(p);
		l.setQty(BigDecimal.valueOf(qty));
		l.saveEx();
		return l;
	}

	protected static MInvoice invoice(boolean isSOTrx, MBPartner bp, Timestamp date) {
		MInvoice inv = new MInvoice(Env.getCtx(), 0, null);
		inv.setIsSOTrx(isSOTrx);
		inv.setC_DocTypeTarget_ID(isSOTrx ? 1000010 : 1000011);
		inv.setBPartner(bp);
		inv.setM_PriceList_ID(isSOTrx ? 1000000 : 1000001);
		inv.setDateInvoiced(date);
		inv.setDateAcct(date);
		inv.saveEx();
		return inv;
	}
}
