package org.belriro;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MAllocationHdr;
import org.compiere.model.MAllocationLine;
import org.compiere.model.MBPartner;
import org.compiere.model.MInvoice;
import org.compiere.model.MPayment;
import org.compiere.util.Env;
import org.gardabex.HostFixture;
import org.junit.Test;

import stub.Client;

/** J5: an allocation takes the later of its invoice's and payment's dates */
public class ModelUpdatePaymentAssignmentDateTest extends HostFixture {

	static final Timestamp DAY1 = Timestamp.valueOf("2026-12-01 00:00:00"), DAY3 = Timestamp.valueOf("2026-12-03 00:00:00"),
			DAY5 = Timestamp.valueOf("2026-12-05 00:00:00"), DAY7 = Timestamp.valueOf("2026-12-07 00:00:00");

	static MAllocationHdr allocation(Timestamp paid, boolean withLine) {
		MBPartner bp = partner(true);
		MAllocationHdr hdr = new MAllocationHdr(Env.getCtx(), false, DAY1, 100, "asignacion", null);
		hdr.saveEx();
		if (withLine) {
			MInvoice inv = invoice(true, bp, DAY5);
			MPayment pay = new MPayment(Env.getCtx(), 0, null);
			pay.setC_BankAccount_ID(1000000);
			pay.setC_DocType_ID(1000030);
			pay.setC_BPartner_ID(bp.get_ID());
			pay.setTenderType(MPayment.TENDERTYPE_Cash);
			pay.setAmount(100, BigDecimal.TEN);
			pay.setDateTrx(paid);
			pay.setDateAcct(paid);
			pay.saveEx();
			MAllocationLine line = new MAllocationLine(hdr, BigDecimal.TEN, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
			line.setDocInfo(bp.get_ID(), 0, inv.get_ID());
			line.setPaymentInfo(pay.get_ID(), 0);
			line.saveEx();
		}
		Client.save("C_AllocationHdr", hdr.get_ID(), "Description=revisada");
		return new MAllocationHdr(Env.getCtx(), hdr.get_ID(), null);
	}

	@Test
	public void datesFollowTheLaterDocument() {
		MAllocationHdr hdr = allocation(DAY3, true);
		assertEquals(DAY5, hdr.getDateAcct());
		assertEquals(DAY5, hdr.getDateTrx());
		hdr = allocation(DAY7, true);
		assertEquals(DAY7, hdr.getDateAcct());
		assertEquals(DAY7, hdr.getDateTrx());
		hdr = allocation(DAY7, false);
		assertEquals(DAY1, hdr.getDateAcct());
		assertEquals(DAY1, hdr.getDateTrx());
	}
}
