/*
 * Exercises order tracking through the host: the CreateOrderTrackingBelriro process, the
 * ProcessOrderTracking action process, and the check that blocks completing an order. Trackings
 * are inserted as raw records by tracking, read back as generic PO objects by get, and counted per
 * order by count. Each scenario builds fresh draft sales orders with one line, so no state is
 * shared with other tests. The first test limits tracking to its own orders with a temporary
 * client setting, which it deletes at the end.
 */
package org.belriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.Calendar;

import org.compiere.model.MBPartner;
import org.compiere.model.MOrder;
import org.compiere.model.MSysConfig;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.gardabex.HostFixture;
import org.junit.Test;

import stub.Client;

/** Order trackings */
public class OrderTrackingTest extends HostFixture {

	MOrder order(double price) {
		MOrder o = order(true, partner(true));
		line(o, product("I", price, 0), 1);
		return o;
	}

	static int tracking(MOrder o, String status, String closeStatus, Timestamp due) {
		return Client.save("C_OrderTracking", 0, "C_Order_ID=" + o.get_ID(), "C_BPartner_ID=" + o.getC_BPartner_ID(), "DocStatus=" + status,
				"CloseStatus=" + (closeStatus == null ? "" : closeStatus), "DueDate=" + due);
	}

	static PO get(int id) {
		return MTable.get(Env.getCtx(), "C_OrderTracking").getPO(id, null);
	}

	static int count(MOrder o) {
		return DB.getSQLValue(null, "SELECT count(*) FROM C_OrderTracking WHERE C_Order_ID=?", o.get_ID());
	}

	@Test
	public void createsTrackingsForOpenOrdersOverThreshold() {
		// The cutoff is set one second before now, so only orders created from here on are picked
		// up, and orders left by earlier tests are ignored.
		MSysConfig after = new MSysConfig(Env.getCtx(), 0, null); // only this test's orders
		after.setAD_Org_ID(0);
		after.setConfigurationLevel(MSysConfig.CONFIGURATIONLEVEL_Client);
		after.setName("OFB_DateCreateOrderTracking");
		after.setValue(new Timestamp(System.currentTimeMillis() - 1000).toString());
		after.saveEx();
		// Setting values are cached, so the cache is cleared after saving (and again after
		// deleting) for the process to see the change.
		MSysConfig.resetCache();
		// a (150) and b (250) are open and must each get one tracking. c (50) and the completed
		// order done must get none.
		MOrder a = order(150), b = order(250), c = order(50), done = order(300);
		Client.doc("C_Order", done.get_ID(), "CO");
		long start = System.currentTimeMillis();
		assertEquals("Se generaron un total de 2 Seguiminetos", Client.process("CreateOrderTrackingBelriro", 0));
		assertEquals(0, count(c) + count(done));
		PO t = get(DB.getSQLValue(null, "SELECT C_OrderTracking_ID FROM C_OrderTracking WHERE C_Order_ID=?", a.get_ID()));
		assertEquals("IP", t.get_Value("DocStatus"));
		assertEquals(a.getC_BPartner_ID(), t.get_ValueAsInt("C_BPartner_ID"));
		assertEquals(a.getAD_Org_ID(), t.getAD_Org_ID());
		assertEquals("555-1234", t.get_Value("Phone"));
		assertTrue(((String) t.get_Value("EMail")).endsWith("@mail.cl"));
		assertEquals("0", t.get_Value("ProbabilityClose"));
		// The due date must be about three days after the run, within one minute of start plus 3 ×
		// 86,400,000 ms.
		long due = ((Timestamp) t.get_Value("DueDate")).getTime() - start;
		assertTrue(Math.abs(due - 3 * 86400000L) < 60000);
		assertEquals(1, count(b));

		// A second run creates nothing while the open trackings are not yet due.
		assertEquals("Se generaron un total de 0 Seguiminetos", Client.process("CreateOrderTrackingBelriro", 0));
		assertEquals(1, count(a));
		// After a's due date is moved into the past, the next run reports one tracking. Yet a
		// still has exactly one record, now due in the future, so the overdue record is renewed
		// rather than duplicated.
		DB.executeUpdateEx("UPDATE C_OrderTracking SET DueDate=now() - interval '1 day' WHERE C_Order_ID=?", new Object[] { a.get_ID() }, null);
		assertEquals("Se generaron un total de 1 Seguiminetos", Client.process("CreateOrderTrackingBelriro", 0));
		assertEquals(1, DB.getSQLValue(null, "SELECT count(*) FROM C_OrderTracking WHERE C_Order_ID=? AND DueDate > now()", a.get_ID()));
		assertEquals(1, count(a));
		// Removing the setting and clearing the cache lets later tests read the default cutoff
		// again.
		after.deleteEx(true);
		MSysConfig.resetCache();
	}

	@Test
	public void completingTrackingCreatesFollowUp() {
		MOrder o = order(150);
		// The tracking is due tomorrow, and the follow-up's expected due date is derived from it.
		Timestamp due = day(1);
		int id = tracking(o, "IP", null, due);
		assertEquals("Procesado", Client.process("ProcessOrderTracking", id, "Action=CO"));
		PO t = get(id);
		assertEquals("CO", t.get_Value("DocStatus"));
		assertEquals(true, t.get_ValueAsBoolean("Processed"));
		PO next = get(DB.getSQLValue(null, "SELECT C_OrderTracking_ID FROM C_OrderTracking WHERE C_Order_ID=? AND DocStatus='IP'", o.get_ID()));
		assertEquals(o.getC_BPartner_ID(), next.get_ValueAsInt("C_BPartner_ID"));
		// On a Friday run the follow-up is due five days after now; otherwise it is due three days
		// after the completed tracking's due date. For example, a due date on Tuesday gives
		// Friday.
		Calendar expected = Calendar.getInstance();
		if (expected.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
			expected.add(Calendar.DAY_OF_YEAR, 5);
		else {
			expected.setTime(due);
			expected.add(Calendar.DAY_OF_YEAR, 3);
		}
		assertTrue(Math.abs(((Timestamp) next.get_Value("DueDate")).getTime() - expected.getTimeInMillis()) < 60000);
	}

	@Test
	public void lostTrackingVoidsOrderOtherActionsDraft() {
		MOrder o = order(150);
		// A tracking closed as lost (L) voids its order when it is completed.
		int lost = tracking(o, "IP", "L", day(1));
		Client.process("ProcessOrderTracking", lost, "Action=CO");
		assertEquals("CO", get(lost).get_Value("DocStatus"));
		assertEquals("VO", new MOrder(Env.getCtx(), o.get_ID(), null).getDocStatus());
		// A draft tracking stays draft when CO is requested, and an in-progress one is set back to
		// draft by the PR action.
		int drafted = tracking(o, "DR", null, day(1)), other = tracking(o, "IP", null, day(1));
		Client.process("ProcessOrderTracking", drafted, "Action=CO");
		Client.process("ProcessOrderTracking", other, "Action=PR");
		assertEquals("DR", get(drafted).get_Value("DocStatus"));
		assertEquals("DR", get(other).get_Value("DocStatus"));
	}

	@Test
	public void openTrackingBlocksOrderCompletion() {
		MOrder o = order(150);
		int t = tracking(o, "IP", null, day(1));
		// The refusal arrives as the exception thrown by Client.doc, and the order must stay in
		// draft afterwards.
		try {
			Client.doc("C_Order", o.get_ID(), "CO");
			fail("completed");
		} catch (IllegalStateException e) {
			assertEquals("No se puede completar la orden porque tiene seguimientos en estado Borrador o En Proceso relacionados.", e.getMessage());
		}
		assertEquals("DR", new MOrder(Env.getCtx(), o.get_ID(), null).getDocStatus());
		// Marking the only open tracking completed directly in the table lifts the block, so the
		// order then completes.
		DB.executeUpdateEx("UPDATE C_OrderTracking SET DocStatus='CO' WHERE C_OrderTracking_ID=?", new Object[] { t }, null);
		assertEquals("CO", Client.doc("C_Order", o.get_ID(), "CO"));
	}
}
