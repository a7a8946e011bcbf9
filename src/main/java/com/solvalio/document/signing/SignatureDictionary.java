/*
 * Builds a PDF signature dictionary whose ByteRange and Contents values are fixed-width
 * placeholders, so a saved file can be patched in place without moving any byte. Each placeholder
 * records its file offset when a save writes it. sign then uses those offsets to write the real
 * byte range and hash everything outside the Contents slot. It puts the resulting signature, as
 * hex, into that slot.
 */
package com.solvalio.document.signing;

import com.solvalio.core.util.DateUtil;
import com.solvalio.core.util.PdfOutput;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.SignatureOptions;
import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.pdf.forms.acro.SignatureHandler;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * The signature dictionary (Type Sig) a save writes for a pending signature: a detached PKCS#7
 * signature made by the signer of the options, signed now. ByteRange and Contents are written as
 * fixed-width slots that sign fills in the saved bytes.
 */
public class SignatureDictionary extends PdfDictionary {
	/**
	 * The bytes reserved for the signature value.
	 */
	public static final int SIGNATURE_SIZE = 8192;

	private SignatureOptions options;
	/**
	 * The constructor pads with spaces before the closing bracket, giving "[0 0 0 0", spaces, then
	 * "]": 36 characters for four offsets.
	 */
	private Slot byteRange = new Slot("[0 0 0 0]", 36); //$NON-NLS-1$
	/**
	 * Two hex digits per signature byte plus the brackets: 8192 * 2 + 2 = 16386 characters, first
	 * "<", zeros, then ">".
	 */
	private Slot contents = new Slot("<>", SIGNATURE_SIZE * 2 + 2); //$NON-NLS-1$

	public SignatureDictionary(SignatureOptions options) {
		this.options = options;
		put("Type", new PdfName("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Filter", new PdfName("Adobe.PPKLite")); //$NON-NLS-1$ //$NON-NLS-2$
		put("SubFilter", new PdfName("adbe.pkcs7.detached")); //$NON-NLS-1$ //$NON-NLS-2$
		put("M", DateUtil.fromDate(new Date())); //$NON-NLS-1$
		put("ByteRange", byteRange); //$NON-NLS-1$
		put("Contents", contents); //$NON-NLS-1$
	}

	/**
	 * The signature reference dictionary for a signature that certifies the document with the
	 * DocMDP transform parameters, listed under Reference here; null for an approval signature
	 * (no parameters).
	 */
	public PdfDictionary buildReference(PdfDocument document, SignatureHandler field, SignatureOptions signer, PdfDictionary transformParams) {
		// Without transform parameters no Reference entry is added. A later call with parameters
		// replaces the Reference array rather than adding to it.
		if (transformParams == null) {
			return null;
		}
		PdfDictionary reference = new PdfDictionary();
		reference.put("Type", new PdfName("SigRef")); //$NON-NLS-1$ //$NON-NLS-2$
		reference.put("TransformMethod", new PdfName("DocMDP")); //$NON-NLS-1$ //$NON-NLS-2$
		reference.put("TransformParams", transformParams); //$NON-NLS-1$
		PdfArray references = new PdfArray();
		references.add(reference);
		put("Reference", references); //$NON-NLS-1$
		return reference;
	}

	/**
	 * Signs file, the saved bytes holding this dictionary: ByteRange is set to all of the file
	 * but the Contents string, and Contents to the signer's signature over those bytes.
	 */
	public void sign(byte[] file) throws IOException {
		// position is set only in Slot.writeTo, so this dictionary must already have been saved
		// into file. The checks confirm both offsets land on the slots' opening characters.
		int start = (int)contents.position;
		int end = start + contents.width;
		if (file[start] != '<' || file[(int)byteRange.position] != '[')
			throw new IOException("Signature dictionary not found in the saved file"); //$NON-NLS-1$
		// ByteRange lies inside the signed bytes, so it must be final before hashing; space
		// padding keeps its width at 36. Example: a 20000-byte file with Contents at 1000 gives
		// end 17386 and "[0 1000 17386 2614]".
		byteRange.fill(file, new StringBuffer("[0 ").append(start).append(' ').append(end).append(' ') //$NON-NLS-1$
				.append(file.length - end).append(']').toString(), ' ');

		// The signed bytes are the file with the whole Contents slot, brackets included, cut out:
		// 20000 - 16386 = 3614 bytes in the example.
		byte[] signed = new byte[file.length - contents.width];
		System.arraycopy(file, 0, signed, 0, start);
		System.arraycopy(file, end, signed, start, file.length - end);
		byte[] signature = options.getSignatureInfo().sign(new ByteArrayInputStream(signed));
		StringBuffer hex = new StringBuffer("<"); //$NON-NLS-1$
		for (int i = 0; i < signature.length; i++)
			hex.append(Character.forDigit((signature[i] >> 4) & 0xF, 16)).append(Character.forDigit(signature[i] & 0xF, 16));
		// Zeros fill the rest of the slot so ">" lands on its last character. A signature over
		// 8192 bytes makes hex wider than the slot, and fill throws.
		while (hex.length() < contents.width - 1)
			hex.append('0');
		contents.fill(file, hex.append('>').toString(), ' ');
	}

	/**
	 * A value of fixed width, remembered where it was last written so that it can be filled in.
	 */
	private static class Slot extends PdfObject {
		String text;
		int width;
		long position = -1;

		Slot(String text, int width) {
			StringBuffer b = new StringBuffer(text);
			while (b.length() < width)
				b.insert(b.length() - 1, text.charAt(0) == '<' ? '0' : ' ');
			this.text = b.toString();
			this.width = width;
		}

		/**
		 * Puts value, padded to the width with pad, in place of the text in file.
		 */
		void fill(byte[] file, String value, char pad) throws IOException {
			if (value.length() > width)
				throw new IOException(new StringBuffer("Signature larger than ").append(SIGNATURE_SIZE).append(" bytes").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			StringBuffer b = new StringBuffer(value);
			while (b.length() < width)
				b.append(pad);
			text = b.toString();
			for (int i = 0; i < width; i++)
				file[(int)position + i] = (byte)text.charAt(i);
		}

		/**
		 * Written as is: a signature value is never encrypted.
		 */
		public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException {
			// Recording the position here is what lets sign find the slot in the saved bytes.
			// Writing the slot again moves the recorded position.
			position = out.getPosition();
			out.write(text);
		}
	}
}
