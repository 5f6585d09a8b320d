/*
 * Builds a DTE document tree from a completed invoice with the JDK DOM API and writes it to a
 * file. The two public entry points differ only in the document type code they pass to createXML.
 * That method fills IdDoc, fills Emisor from the invoice's organisation and Receptor from its
 * business partner, adds Totales through the overridable addTotales, and writes one Detalle per
 * invoice line. Subclasses change the type codes and the totals block and reuse the rest. Any
 * failure, such as an unwritable folder or a null field, is rethrown as an AdempiereException that
 * names the type and document number.
 */
package org.gardabex.process;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrg;
import org.compiere.model.MOrgInfo;
import org.compiere.model.MSysConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a completed taxed invoice as a Chilean DTE XML file (33 factura, 39 boleta) into the
 * folder of setting OFB_DTEFolder (default: the system temp folder). Signing and sending belong to
 * the outside tax service.
 */
public class ExportDTEInvoiceFOL2Clinica {

	public String CreateXMLCG(MInvoice inv) {
		return createXML(inv, 33);
	}

	public String CreateXMLCGBoleta(MInvoice inv) {
		return createXML(inv, 39);
	}

	/** Totales of a taxed document: net, tax and total */
	protected void addTotales(Element totales, MInvoice inv) {
		add(totales, "MntNeto", amount(inv.getTotalLines()));
		// Tax is derived, not read: grand total minus line total. Lines of 100.00 with a grand
		// total of 119.00 give an IVA of 19.
		add(totales, "IVA", amount(inv.getGrandTotal().subtract(inv.getTotalLines())));
		add(totales, "MntTotal", amount(inv.getGrandTotal()));
	}

	protected String createXML(MInvoice inv, int tipoDTE) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element dte = (Element) doc.appendChild(doc.createElement("DTE"));
			dte.setAttribute("version", "1.0");
			Element documento = add(dte, "Documento", null);
			// The ID joins type and folio, so type 33 with document number 1234 gives T33F1234.
			documento.setAttribute("ID", "T" + tipoDTE + "F" + inv.getDocumentNo());
			Element encabezado = add(documento, "Encabezado", null);
			Element idDoc = add(encabezado, "IdDoc", null);
			add(idDoc, "TipoDTE", String.valueOf(tipoDTE));
			add(idDoc, "Folio", inv.getDocumentNo());
			// Timestamp.toString starts with yyyy-mm-dd, so the first ten characters are the issue
			// date without the time.
			add(idDoc, "FchEmis", inv.getDateInvoiced().toString().substring(0, 10));
			MOrgInfo orgInfo = MOrgInfo.get(inv.getCtx(), inv.getAD_Org_ID(), inv.get_TrxName());
			Element emisor = add(encabezado, "Emisor", null);
			add(emisor, "RUTEmisor", orgInfo.getTaxID());
			add(emisor, "RznSoc", MOrg.get(inv.getCtx(), inv.getAD_Org_ID()).getName());
			MBPartner bp = new MBPartner(inv.getCtx(), inv.getC_BPartner_ID(), inv.get_TrxName());
			Element receptor = add(encabezado, "Receptor", null);
			add(receptor, "RUTRecep", bp.getTaxID());
			add(receptor, "RznSocRecep", bp.getName());
			addTotales(add(encabezado, "Totales", null), inv);
			int nro = 0;
			// The true argument requeries the lines, so lines saved after the invoice was loaded
			// are included. NroLinDet counts from 1 in that order.
			for (MInvoiceLine line : inv.getLines(true)) {
				Element detalle = add(documento, "Detalle", null);
				add(detalle, "NroLinDet", String.valueOf(++nro));
				add(detalle, "NmbItem", line.getName());
				// Trailing zeros are dropped, and toPlainString avoids exponent form. 2.500 prints
				// as 2.5, and 10.00 prints as 10 rather than 1E+1.
				add(detalle, "QtyItem", line.getQtyInvoiced().stripTrailingZeros().toPlainString());
				add(detalle, "PrcItem", amount(line.getPriceActual()));
				add(detalle, "MontoItem", amount(line.getLineNetAmt()));
			}
			// The folder comes from the client's setting and falls back to java.io.tmpdir. The
			// name repeats type and folio, so exporting the same invoice again overwrites the
			// earlier file.
			File file = new File(MSysConfig.getValue("OFB_DTEFolder", System.getProperty("java.io.tmpdir"), inv.getAD_Client_ID()),
					"DTE_" + tipoDTE + "_" + inv.getDocumentNo() + ".xml");
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// ISO-8859-1 is both declared in the XML prolog and used to encode the bytes.
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			return "DTE " + tipoDTE + " generado: " + file.getAbsolutePath();
		} catch (Exception e) {
			throw new AdempiereException("No se pudo generar el DTE " + tipoDTE + " de " + inv.getDocumentNo() + ": " + e.getMessage());
		}
	}

	/** Pesos have no decimals */
	protected static String amount(BigDecimal amt) {
		// Rounds HALF_UP to zero decimals, so 1234.5 becomes 1235 and 1234.49 becomes 1234. A null
		// amount throws inside createXML's try and ends up as its AdempiereException.
		return amt.setScale(0, RoundingMode.HALF_UP).toPlainString();
	}

	protected static Element add(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElement(name);
		// With null text the element stays empty, so it can serve as a container for child
		// elements.
		if (text != null)
			e.setTextContent(text);
		return (Element) parent.appendChild(e);
	}
}
