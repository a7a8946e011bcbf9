/*
 * Prints small in-memory PDFs through PdfPrinter, both to a PostScript file and as a Printable
 * drawn onto a white image the size of the paper, so pixels can be checked at known points. The
 * paper helper sets equal margins on every side, and the fit, centre and rotate options are traced
 * to where the red square should land. Encryption without the print bit must stop every printing
 * path, while the owner password still prints.
 */
package com.solvalio.print;

import static org.junit.Assert.*;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PermissionException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.PrintOptions;
import com.solvalio.render.OnePage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PdfPrinterTest {
	static final String RED = "1 0 0 rg 10 10 50 30 re f";

	static PdfPrinter printer(int rotate) throws Exception {
		return new PdfPrinter(new ByteArrayInputStream(OnePage.bytes(200, 100, rotate, RED, "<<>>")), null);
	}

	static PageFormat paper(double width, double height, double margin) {
		Paper paper = new Paper();
		paper.setSize(width, height);
		paper.setImageableArea(margin, margin, width - 2 * margin, height - 2 * margin);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		return format;
	}

	/** The page printed through the Printable on paper of that size, as an image one pixel a point. */
	static BufferedImage print(Printable printable, PageFormat format, int index) throws Exception {
		// The Graphics2D is unscaled, giving one pixel per point, and the white fill makes
		// unpainted areas read 0xFFFFFF.
		BufferedImage img = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		assertEquals(Printable.PAGE_EXISTS, printable.print(g, format, index));
		return img;
	}

	@Test
	public void printsToAPostScriptFileOnePagePerPdfPage() throws Exception {
		PdfDocument doc = OnePage.open(200, 100, 0, RED, "<<>>");
		doc.importPage(OnePage.open(200, 100, 0, RED, "<<>>").getPage(0));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		doc.saveDocument(pdf);
		File ps = File.createTempFile("print", ".ps");
		try {
			new PdfPrinter(new ByteArrayInputStream(pdf.toByteArray()), null).print(ps.getPath(), new PrintOptions());
			String text = new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1");
			assertTrue(text.startsWith("%!PS"));
			// The page comment lines count pages, so the second page shows as %%Page: 2 and a
			// third must not appear.
			assertTrue(text.indexOf("%%Page: 2") > 0 && text.indexOf("%%Page: 3") < 0);
		} finally {
			ps.delete();
		}
	}

	@Test
	public void printableDrawsPagesAndPageFormatsComeFromThePage() throws Exception {
		PdfPrinter printer = printer(0);
		assertEquals(1, printer.getPageCount());
		assertTrue(printer.hasPrintPermission());
		PageFormat format = printer.getPageFormat(0);
		assertEquals(200, format.getWidth(), 0);
		assertEquals(100, format.getHeight(), 0);
		BufferedImage img = print(printer, format, 0);
		// With default options on paper the page's size, the page sits at the paper origin: the
		// square covers rows 60 to 90, columns 10 to 60.
		assertEquals(0xFF0000, img.getRGB(30, 75) & 0xFFFFFF);
		BufferedImage none = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		// Index 1 is past the only page.
		assertEquals(Printable.NO_SUCH_PAGE, printer.print(none.createGraphics(), format, 1));
		assertEquals(1, printer.getPageable(java.awt.print.PrinterJob.getPrinterJob()).getNumberOfPages());
	}

	@Test
	public void optionsFitCentreAndTurnThePage() throws Exception {
		PdfPrinter printer = printer(0);
		PrintOptions options = new PrintOptions();
		options.shrinkToFit = true;
		options.center = true;
		printer.setDocument(options);
		// 200 x 100 into 100 x 100 imageable, margins 50: halved and centred, so y runs 75 to 125
		BufferedImage img = print(printer, paper(200, 200, 50), 0);
		// Halved, square x 10 to 60, y 10 to 40 becomes columns 55 to 80 and rows 75 + (100 - 40)
		// / 2 = 105 to 120.
		assertEquals(0xFF0000, img.getRGB(60, 115) & 0xFFFFFF);
		// Row 70 is above the centred page's top at 75.
		assertEquals(0xFFFFFF, img.getRGB(60, 70) & 0xFFFFFF);

		options.shrinkToFit = false;
		options.expandToFit = true;
		// 200 x 100 into 380 x 380: doubled, centred, so the square is at x 30 to 130, y 190 to 250
		img = print(printer, paper(400, 400, 10), 0);
		assertEquals(0xFF0000, img.getRGB(50, 230) & 0xFFFFFF);

		options.expandToFit = false;
		options.center = false;
		options.autoRotate = true;
		// a landscape page on portrait paper is turned a quarter to the left: its top edge runs
		// down the left side, so the square lands lower left
		img = print(printer, paper(100, 200, 0), 0);
		assertEquals(0xFF0000, img.getRGB(75, 165) & 0xFFFFFF);
		assertEquals(0xFFFFFF, img.getRGB(75, 30) & 0xFFFFFF);
	}

	@Test
	public void defaultOptionsCentreASmallPageInTheImageableArea() throws Exception {
		// 200 x 100 on 400 x 400 with margins 50 is not shrunk: centred in 300 x 300 it runs x 100
		// to 300, y 150 to 250, so the square is at x 110 to 160, y 210 to 240
		BufferedImage img = print(printer(0), paper(400, 400, 50), 0);
		assertEquals(0xFF0000, img.getRGB(130, 225) & 0xFFFFFF);
		// Row 275 is below the page's last row, 250, so it keeps the white fill.
		assertEquals(0xFFFFFF, img.getRGB(180, 275) & 0xFFFFFF);
	}

	@Test
	public void printingIsRefusedWithoutPermission() throws Exception {
		PdfDocument doc = OnePage.open(200, 100, 0, RED, "<<>>");
		// every right but printing (bit 3)
		doc.setSecurity("user", "owner", new Permissions(~4), "AES", 128);
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		doc.saveDocument(pdf);
		PdfPrinter user = new PdfPrinter(new ByteArrayInputStream(pdf.toByteArray()), new EncryptionParams("user"));
		assertFalse(user.hasPrintPermission());
		try {
			user.print(File.createTempFile("refused", ".ps").getPath(), new PrintOptions());
			fail();
		} catch (PermissionException e) {
		}
		File saved = File.createTempFile("refused", ".pdf");
		Files.write(saved.toPath(), pdf.toByteArray());
		try {
			// The static printDocument opens the same bytes from a file URL and refuses the same
			// way.
			PdfPrinter.printDocument(saved.toURI().toURL().toString(), new PrintOptions(), new EncryptionParams("user"));
			fail();
		} catch (PermissionException e) {
		} finally {
			saved.delete();
		}
		// The owner password brings the right back, so the same file prints.
		PdfPrinter owner = new PdfPrinter(new ByteArrayInputStream(pdf.toByteArray()), new EncryptionParams("owner"));
		File ps = File.createTempFile("owner", ".ps");
		owner.print(ps.getPath(), new PrintOptions());
		assertTrue(ps.length() > 0);
		ps.delete();
	}
}
