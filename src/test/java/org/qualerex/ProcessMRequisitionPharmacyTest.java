/*
 * Runs ProcessMRequisitionPharmacy over physical inventories that inventory() creates and
 * optionally flags through OFBIsComplete. The process is given OFBIsComplete and Action
 * parameters. The first test expects flagged drafts to be completed, their flag cleared and their
 * counts booked as stock, while unflagged drafts stay untouched. The second expects nothing to be
 * completed with OFBIsComplete=N, and a refusal for a role without document action access.
 */
package org.qualerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MProduct;
import org.compiere.util.Env;
import org.gardabex.HostFixture;
import org.junit.Test;

import stub.Client;

/** ProcessMRequisitionPharmacy completes the flagged physical inventories the role may complete */
public class ProcessMRequisitionPharmacyTest extends HostFixture {

	@Test
	public void completesFlaggedRequisitions() {
		MProduct p = product("I", 10, 0);
		// a and b are flagged on two different locators; c is not flagged and must stay in draft.
		MInventory a = inventory(p, 1000067, 7, true), b = inventory(p, 1000068, 4, true), c = inventory(p, 1000069, 9, false);
		assertEquals("Se completaron un total de 2 Requisiciones de Farmacias",
				Client.process("ProcessMRequisitionPharmacy", 0, "OFBIsComplete=Y", "Action=CO"));
		for (MInventory inv : new MInventory[] { a, b }) {
			// The process saves in its own transaction, so the objects are reloaded before their
			// status is read.
			inv.load(null);
			assertEquals("CO", inv.getDocStatus());
			assertEquals(false, inv.get_ValueAsBoolean("OFBIsComplete"));
		}
		// The product is new and each line's book quantity is zero, so on-hand after completion
		// equals the counted 7 and 4.
		assertEquals(7, onHand(p, 1000067));
		assertEquals(4, onHand(p, 1000068));
		c.load(null);
		assertEquals("DR", c.getDocStatus());
	}

	@Test
	public void nothingWithoutRoleAccessOrFlag() {
		MInventory inv = inventory(product("I", 10, 0), 1000067, 5, true);
		assertEquals("Se completaron un total de 0 Requisiciones de Farmacias",
				Client.process("ProcessMRequisitionPharmacy", 0, "OFBIsComplete=N", "Action=CO"));
		Env.setContext(Env.getCtx(), "#AD_Role_ID", 1000001); // a role with no document action access
		try {
			Client.process("ProcessMRequisitionPharmacy", 0, "OFBIsComplete=Y", "Action=CO");
			fail("processed");
		} catch (IllegalStateException e) {
			assertEquals("Error: Permisos de rol insuficientes", e.getMessage());
		} finally {
			// The role is restored in finally so that later tests, in whatever order JUnit runs
			// them, keep Client.ROLE.
			Env.setContext(Env.getCtx(), "#AD_Role_ID", Client.ROLE);
		}
		inv.load(null);
		assertEquals("DR", inv.getDocStatus());
		// The leftover flagged draft would otherwise be counted by another run and change the
		// total its message reports.
		inv.setIsActive(false); // out of the other runs
		inv.saveEx();
	}

	static MInventory inventory(MProduct p, int locator, int count, boolean flagged) {
		MInventory inv = new MInventory(Env.getCtx(), 0, null);
		inv.setC_DocType_ID(1000020);
		inv.setM_Warehouse_ID(Client.WAREHOUSE);
		inv.setMovementDate(day(0));
		inv.set_ValueOfColumn("OFBIsComplete", flagged);
		inv.saveEx();
		// The arguments are locator, product, attribute set instance 0, book quantity zero and
		// counted quantity.
		new MInventoryLine(inv, locator, p.get_ID(), 0, BigDecimal.ZERO, BigDecimal.valueOf(count)).saveEx();
		return inv;
	}
}
