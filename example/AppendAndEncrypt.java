/*
 * Joins two PDF files and writes the result password-protected. The first document takes the
 * second's pages and is saved into a memory buffer. PdfSecure then reopens that buffer, sets AES
 * encryption with a 128-bit key and writes the file named by args[2].
 */
import com.solvalio.assemble.PdfAssemble;
import com.solvalio.pdf.Permissions;
import com.solvalio.secure.PdfSecure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Opens a PDF, appends a second one and saves the result encrypted with AES-128.
 * Usage: AppendAndEncrypt first.pdf second.pdf out.pdf userPassword ownerPassword
 */
public class AppendAndEncrypt {
	public static void main(String[] args) throws Exception {
		PdfAssemble first = new PdfAssemble(args[0], null);
		first.append(new PdfAssemble(args[1], null));
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		first.save(joined);

		// The joined document is saved to memory and reopened from those bytes, so the encryption
		// covers the appended pages too.
		PdfSecure secure = new PdfSecure(new ByteArrayInputStream(joined.toByteArray()), null);
		// Printing allowed (bit 3), nothing else.
		secure.setEncryption(args[4], args[3], new Permissions(0xFFFFF0C4), "AES", 128);
		secure.saveAs(args[2]);
		System.out.println(first.getPageCount() + " pages written to " + args[2]);
	}
}
