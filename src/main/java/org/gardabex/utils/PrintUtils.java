package org.gardabex.utils;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.compiere.process.SvrProcess;

public class PrintUtils extends SvrProcess {

	@Override
	protected void prepare() {

	}

	@Override
	protected String doIt() throws Exception {

		return null;
	}

	/**
	 * Prints the PDF at p_url once on the default print service. A missing printer returns its own
	 * message, and an error while loading or printing returns "Error al imprimir: " and its text;
	 * otherwise the method returns "Imprimiendo...".
	 */
	public String PrintPDFUrl(String p_url){
		try {
			// Obtener la impresora predeterminada
			PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();

			// Without a default service the job cannot be bound to a printer, so the method stops
			// before opening the URL.
			if (defaultPrintService == null) {
				log.log(Level.WARNING,"No se encontró una impresora predeterminada.");
				return "No se encontró una impresora predeterminada.";
			}

			log.log(Level.INFO,"Impresora "+defaultPrintService.getName()+" disponible."  );

			// Iniciar la impresión
			log.log(Level.INFO,"Impresión iniciada."  );

			// Obtener el documento PDF desde la URL
			URL url = new URL(p_url);
			PDDocument document;
			try (BufferedInputStream bis = new BufferedInputStream(url.openStream())) {
				document = PDDocument.load(bis);
			}

			// Crear una instancia de PrinterJob y establecer el servicio de impresión
			PrinterJob job = PrinterJob.getPrinterJob();
			// Binding the job to the looked-up service sends output to the printer named in the
			// log above.
			job.setPrintService(defaultPrintService);

			// Establecer los atributos de impresión
			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
			aset.add(new Copies(1)); // Definir el número de copias

			// Preparar el documento para impresión
			job.setPageable(new PDFPageable(document));

			// Imprimir el PDF
			try {
				job.print(aset);
			} finally {
				// Cerrar el documento
				document.close();
			}

			log.log(Level.INFO,"Documento PDF impreso con éxito."  );

		} catch (IOException | PrinterException e) {

			log.log(Level.SEVERE, "Error al imprimir " + p_url, e);
			return "Error al imprimir: " + e.getLocalizedMessage();
		}
		return "Imprimiendo...";

	}
}
