/*
 * Checks that the allocation made when a payment settles an invoice takes its accounting and
 * transaction dates from whichever of the two documents is later. The helper builds a completed
 * invoice dated day 5 and a completed payment on a chosen day, then loads the allocation header
 * linked to that payment. The test runs it once with an earlier payment day (3) and once with a
 * later one (7).
 */
package org.belriro;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MAllocationHdr;
import org.compiere.model.MBPartner;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MPayment;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.gardabex.HostFixture;
import org.junit.Test;

import stub.Client;

/** An allocation takes the later of its invoice's and payment's dates */
public class ModelUpdatePaymentAssignmentDateTest extends HostFixture {

	static final Timestamp DAY3 = Timestamp.valueOf("2026-12-03 00:00:00"), DAY5 = Timestamp.valueOf("2026-12-05 00:00:00"),
			DAY7 = Timestamp.valueOf("2026-12-07 00:00:00");

	/** A completed invoice of day 5 paid by a completed payment of the given day; returns the payment's allocation */
	static MAllocationHdr allocation(Timestamp paid) {
		MBPartner bp = partner(true);
		MInvoice inv = invoice(true, bp, DAY5);
		MInvoiceLine line = new MInvoiceLine(inv);
		line.setProduct(product("I", 10, 0));
		line.setQty(BigDecimal.ONE);
		line.setPrice(BigDecimal.TEN);
		line.saveEx();
		assertEquals("CO", Client.doc("C_Invoice", inv.get_ID(), "CO"));
		MPayment pay = new MPayment(Env.getCtx(), 0, null);
		pay.setC_BankAccount_ID(1000000);
		pay.setC_DocType_ID(1000030);
		pay.setC_BPartner_ID(bp.get_ID());
		pay.setC_Invoice_ID(inv.get_ID());
		pay.setTenderType(MPayment.TENDERTYPE_Check);
		// The amount is read from a freshly loaded invoice because inv was loaded before its line
		// was added and the invoice completed, so its totals may be stale. The payment then covers
		// the invoice exactly.
		pay.setAmount(100, new MInvoice(Env.getCtx(), inv.get_ID(), null).getGrandTotal());
		pay.setDateTrx(paid);
		pay.setDateAcct(paid);
		pay.saveEx();
		assertEquals("CO", Client.doc("C_Payment", pay.get_ID(), "CO"));
		// The header is found through the allocation line that references this payment.
		return new MAllocationHdr(Env.getCtx(), DB.getSQLValue(null, "SELECT C_AllocationHdr_ID FROM C_AllocationLine WHERE C_Payment_ID=?", pay.get_ID()), null);
	}

	@Test
	public void datesFollowTheLaterDocument() {
		MAllocationHdr hdr = allocation(DAY3);
		assertEquals(DAY5, hdr.getDateAcct());
		assertEquals(DAY5, hdr.getDateTrx());
		hdr = allocation(DAY7);
		assertEquals(DAY7, hdr.getDateAcct());
		assertEquals(DAY7, hdr.getDateTrx());
	}
}
