/*
 * STAND-IN for the backend's JasperReports templates: builds a JasperPrint in code (title and text lines, paged),
 * holding only JDK and JasperReports 6.21.5 classes, and sends it Java-serialized as the client reads it.
 */
package solridor.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.OrientationEnum;

public final class Reports {

    private static final int WIDTH = 595;
    private static final int HEIGHT = 842;
    private static final int MARGIN = 30;
    private static final int LINE = 14;

    private Reports() {
    }

    /** A report whose first line is the title, then one text line per entry. */
    public static JasperPrint print(String title, List<String> lines) {
        JasperPrint print = new JasperPrint();
        print.setName(title);
        print.setPageWidth(WIDTH);
        print.setPageHeight(HEIGHT);
        print.setOrientation(OrientationEnum.PORTRAIT);
        JRBasePrintPage page = newPage(print);
        text(print, page, title, MARGIN, 16f, true);
        int y = MARGIN + 2 * LINE;
        for (String line : lines) {
            if (y > HEIGHT - MARGIN - LINE) {
                page = newPage(print);
                y = MARGIN;
            }
            text(print, page, line, y, 9f, false);
            y += LINE;
        }
        return print;
    }

    private static JRBasePrintPage newPage(JasperPrint print) {
        JRBasePrintPage page = new JRBasePrintPage();
        print.addPage(page);
        return page;
    }

    private static void text(JasperPrint print, JRBasePrintPage page, String value, int y, float size, boolean bold) {
        JRBasePrintText text = new JRBasePrintText(print.getDefaultStyleProvider());
        text.setX(MARGIN);
        text.setY(y);
        text.setWidth(WIDTH - 2 * MARGIN);
        text.setHeight(bold ? 2 * LINE : LINE);
        text.setText(value);
        text.setFontSize(size);
        text.setBold(bold);
        text.setTextHeight(size * 1.2f);
        text.setLineSpacingFactor(1f);
        text.setLeadingOffset(-size * 0.2f);
        page.addElement(text);
    }

    /** The Java-serialized JasperPrint, as the client reads it with ObjectInputStream. */
    public static byte[] bytes(JasperPrint print) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(print);
            oos.flush();
            return out.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static Response response(JasperPrint print) {
        return Response.ok(bytes(print), MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
    }

    public static byte[] pdf(JasperPrint print) {
        try {
            return JasperExportManager.exportReportToPdf(print);
        } catch (JRException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
