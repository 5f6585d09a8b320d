package org.gardabex.process;

import org.compiere.model.MInvoice;
import org.w3c.dom.Element;

/**
 * Writes a completed exempt invoice as a Chilean DTE XML file (34 factura exenta, 41 boleta exenta).
 */
public class ExportDTEInvoiceFOL2Clinica21Linea extends ExportDTEInvoiceFOL2Clinica {

	@Override
	public String CreateXMLCG(MInvoice inv) {
		return createXML(inv, 34);
	}

	@Override
	public String CreateXMLCGBoleta(MInvoice inv) {
		return createXML(inv, 41);
	}

	/** Totales of an exempt document: exempt amount and total */
	@Override
	protected void addTotales(Element totales, MInvoice inv) {
		add(totales, "MntExe", amount(inv.getTotalLines()));
		add(totales, "MntTotal", amount(inv.getGrandTotal()));
	}
}
