/*
 * Sends a two-page PDF to PrintUtils.PrintPDFUrl twice, first as a file URL and then served by a
 * local HTTP server. Each print must produce a new two-page PDF in OUT. printAndCountPages
 * snapshots the folder, prints, then polls every half second for up to 30 s. It stops at a file
 * absent from the snapshot that ends with the PDF end marker.
 */
package org.gardabex.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Prints through the stand-in printer of .ci/printer.sh: cups-pdf writes each job to OUT. */
public class PrintUtilsTest {

	static final File OUT = new File("/var/spool/cups-pdf/out");

	@Test
	public void printsFileAndHttpUrlOnDefaultPrinter() throws Exception {
		File pdf = File.createTempFile("print", ".pdf");
		pdf.deleteOnExit();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		assertEquals(2, printAndCountPages(pdf.toURI().toString()));

		byte[] body = Files.readAllBytes(pdf.toPath());
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/doc.pdf", x -> {
			// The exact byte count is announced, so the body is sent with a fixed length.
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		try {
			assertEquals(2, printAndCountPages("http://127.0.0.1:" + http.getAddress().getPort() + "/doc.pdf"));
		} finally {
			http.stop(0);
		}
	}

	/** Prints url, then waits for a new, complete PDF in OUT and returns its page count */
	static int printAndCountPages(String url) throws Exception {
		Set<String> before = snapshot();
		assertEquals("Imprimiendo...", new PrintUtils().PrintPDFUrl(url));
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			// Files are keyed by name, modification time and size, so a file rewritten under an
			// old name still counts as new. The %%EOF check skips files still being written.
			for (File f : files())
				if (!before.contains(key(f)) && new String(Files.readAllBytes(f.toPath())).trim().endsWith("%%EOF"))
					try (PDDocument out = PDDocument.load(f)) {
						return out.getNumberOfPages();
					}
		}
		fail("no new PDF in " + OUT + " within 30 s of printing " + url);
		return -1;
	}

	static File[] files() {
		File[] f = OUT.listFiles((d, n) -> n.endsWith(".pdf"));
		// listFiles returns null when the folder is missing; the empty array then makes the wait
		// run out and fail.
		return f == null ? new File[0] : f;
	}

	static Set<String> snapshot() {
		Set<String> s = new HashSet<>();
		for (File f : files())
			s.add(key(f));
		return s;
	}

	static String key(File f) {
		return f.getName() + "@" + f.lastModified() + "/" + f.length();
	}
}
