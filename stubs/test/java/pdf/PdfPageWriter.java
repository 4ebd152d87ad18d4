/*
 * Stand-in for the platform's PDF writer (Skia's PDF back end behind PdfDocument's native
 * methods), test scope only: Robolectric's native graphics runtime has none, so there
 * PdfDocument's native handle is 0 and startPage throws "document is closed!". Used as a shadow
 * (@Config(shadows = PdfPageWriter.class)). A page is a bitmap the app draws on with a real Canvas;
 * writeTo writes a PDF 1.4 file with the last finished page as one RGB image filling it.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class PdfPageWriter {
	private Bitmap page;

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
		page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
	}

	@Implementation
	protected void finishPage(PdfDocument.Page finished) {
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		int w = page.getWidth(), h = page.getHeight();
		ByteArrayOutputStream rgb = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int p = page.getPixel(x, y);
					z.write(new byte[] {(byte) (p >> 16), (byte) (p >> 8), (byte) p});
				}
		}
		String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >>\nstream\n",
				"<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream"};
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.size()));
			pdf.write(((i + 1) + " 0 obj\n" + objects[i]).getBytes(StandardCharsets.US_ASCII));
			if (i == 3) {
				rgb.writeTo(pdf);
				pdf.write("\nendstream".getBytes(StandardCharsets.US_ASCII));
			}
			pdf.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
		}
		int start = pdf.size();
		pdf.write((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
		pdf.writeTo(out);
	}
}
