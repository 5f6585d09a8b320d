/*
 * Exercises the hospitalization invoice process end to end. hospitalization() builds a
 * CC_Hospitalization record and its MED_LabDetail rows through Client.save, and the test runs the
 * process on that record through Client.process. It then reloads the two invoices the
 * hospitalization points to through C_Invoice_ID and C_InvoiceRef_ID. check() compares each
 * invoice with the hospitalization and parses the exported XML file whose path it finds in the
 * process message. The second test reuses the same builder to reach the refusals the process
 * gives.
 */
package org.qualerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.compiere.model.MBPartner;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MProduct;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.Env;
import org.gardabex.HostFixture;
import org.junit.Test;
import org.w3c.dom.Document;

import stub.Client;

/** Taxed and exempt invoices of a hospitalization, completed and exported as DTE XML */
public class ProcessCreateInvoiceFromHospAmb2Test extends HostFixture {

	/**
	 * IsTaxed is set after the fixture has saved the product, so a second save is needed to store
	 * the flag.
	 */
	static MProduct product(boolean taxed) {
		MProduct p = product("S", 1, 0);
		p.set_ValueOfColumn("IsTaxed", taxed);
		p.saveEx();
		return p;
	}

	/** Lab details from the from-th on; the first, taxed one of that quantity */
	static int hospitalization(MBPartner patient, int from, int qty) {
		// The returned id is the new hospitalization's key, and every lab detail below points to
		// it.
		int id = Client.save("CC_Hospitalization", 0, "C_BPartner_ID=" + patient.get_ID(), "Text=Hospitalizacion " + patient.getName());
		// Each row holds product, Qty, Amount, MED_PhysicalBond and InsurerLine, and only the
		// first row takes the qty argument. In the first test each invoice is expected to have one
		// line, so the MED_PhysicalBond=Y row and the InsurerLine=1 row are not invoiced. The
		// taxed row of Amount 11900 at qty 2 becomes price 5000: net 2 × 5000 = 10000, plus 1900
		// tax, gives a grand total of 11900. The exempt row of 100 at qty 3 becomes 33, since
		// intValue drops the .33.
		Object[][] details = { { product(true), qty, 11900, "N", 0 }, { product(false), 3, 100, "N", 0 }, { product(true), 1, 500, "Y", 0 },
				{ product(false), 1, 700, "N", 1 } };
		// With from=0 all four rows are saved. With from=1 the taxed row is skipped, giving a
		// hospitalization with exempt rows only.
		for (Object[] d : java.util.Arrays.copyOfRange(details, from, 4))
			Client.save("MED_LabDetail", 0, "CC_Hospitalization_ID=" + id, "M_Product_ID=" + ((MProduct) d[0]).get_ID(), "Qty=" + d[1],
					"Amount=" + d[2], "MED_PhysicalBond=" + d[3], "InsurerLine=" + d[4]);
		return id;
	}

	static void check(MInvoice inv, PO hosp, int docType, int qty, int price, int tax, String message, String tipo) throws Exception {
		assertEquals("CO", inv.getDocStatus());
		assertEquals(docType, inv.getC_DocType_ID());
		assertEquals(hosp.get_ValueAsInt("C_BPartner_ID"), inv.getC_BPartner_ID());
		assertEquals(hosp.get_Value("Text"), inv.getDescription());
		MInvoiceLine[] lines = inv.getLines(true);
		assertEquals(1, lines.length);
		assertEquals(qty, lines[0].getQtyInvoiced().intValue());
		assertEquals(price, lines[0].getPriceActual().intValue());
		assertEquals(tax, lines[0].getC_Tax_ID());
		// tipo picks which export this invoice's path comes from ("39" for the taxed one, "41" for
		// the exempt one), and the lazy \S+? stops the path at the first ".xml".
		Matcher m = Pattern.compile("DTE " + tipo + " generado: (\\S+?\\.xml)").matcher(message);
		assertTrue(message, m.find());
		// The path is taken as written in the message, so a relative path resolves against the
		// test's working directory.
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(m.group(1)));
		assertEquals(inv.getDocumentNo(), text(xml, "Folio"));
		assertEquals(tipo, text(xml, "TipoDTE"));
		assertEquals("12.345.678-9", text(xml, "RUTRecep"));
		// MntTotal must hold a plain integer; text with decimals would make parseInt throw and
		// fail the test.
		assertEquals(inv.getGrandTotal().intValue(), Integer.parseInt(text(xml, "MntTotal")));
		assertEquals(String.valueOf(qty), text(xml, "QtyItem"));
		assertEquals(String.valueOf(price), text(xml, "PrcItem"));
		// A single Detalle element matches the single invoice line asserted above.
		assertEquals(1, xml.getElementsByTagName("Detalle").getLength());
	}

	static String text(Document xml, String tag) {
		// If the tag is absent, item(0) is null and the test fails with a NullPointerException
		// rather than an assertion message.
		return xml.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Test
	public void createsCompletesAndExportsBothInvoices() throws Exception {
		int id = hospitalization(partner(true), 0, 2);
		String message = Client.process("ProcessCreateInvoiceFromHospAmb2", id);
		PO hosp = MTable.get(Env.getCtx(), "CC_Hospitalization").getPO(id, null);
		// The taxed invoice is found through C_Invoice_ID and the exempt one through
		// C_InvoiceRef_ID, both read from the reloaded hospitalization.
		MInvoice taxed = new MInvoice(Env.getCtx(), hosp.get_ValueAsInt("C_Invoice_ID"), null);
		MInvoice exempt = new MInvoice(Env.getCtx(), hosp.get_ValueAsInt("C_InvoiceRef_ID"), null);
		assertTrue(message, message.startsWith("Se ha generado la factura " + taxed.getDocumentNo() + " - Se ha generado la factura exenta "
				+ exempt.getDocumentNo() + "-DTE 39 generado: "));
		check(taxed, hosp, 2000171, 2, 5000, 2000002, message, "39");
		check(exempt, hosp, 2000172, 3, 33, 2000003, message, "41");
		// 11900 is the taxed detail's Amount, so the invoice total reproduces the amount entered,
		// tax included.
		assertEquals(11900, taxed.getGrandTotal().intValue());
	}

	@Test
	public void refusedRerunPatientWithoutAddressAndNoRecord() {
		// For each starting row, the first run succeeds and the second run on the same record must
		// be refused, including the run with exempt rows only (from=1).
		for (int from = 0; from < 2; from++) {
			int id = hospitalization(partner(true), from, 2);
			Client.process("ProcessCreateInvoiceFromHospAmb2", id);
			assertError("Ya existe una boleta asociada", id);
		}
		// partner(false) gives a patient that the process rejects for lacking an address.
		assertError("El paciente no tiene direccion asociada", hospitalization(partner(false), 0, 2));
		// The taxed row has quantity 0 while the exempt rows keep theirs, yet the expected refusal
		// is NoLines.
		assertError("NoLines", hospitalization(partner(true), 0, 0));
		// With record 0 the process reports the failure in its summary without setting an error,
		// so Client.process returns the text instead of throwing.
		assertEquals("Procesado con errores", Client.process("ProcessCreateInvoiceFromHospAmb2", 0));
	}

	static void assertError(String message, int id) {
		try {
			// Client.process throws IllegalStateException with the summary only when the process
			// marks an error. The AssertionError below is not caught by this catch, so a run that
			// succeeds fails the test.
			Client.process("ProcessCreateInvoiceFromHospAmb2", id);
			throw new AssertionError("processed");
		} catch (IllegalStateException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
