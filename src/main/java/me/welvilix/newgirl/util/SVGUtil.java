/*
 * Turns SVG text into drawable forms and reads and writes small XML documents with dom4j. getPic
 * and getBitmap parse the SVG with AndroidSVG and return null instead of throwing. readDoc and
 * readDocByFile parse XML from the app assets or from a file path, turning off external entities
 * before reading. getText, setText, getX and getY then read or change direct children of the root,
 * and writeDoc pretty-prints a document back out as UTF-8. getSvgPath picks a locale variant of an
 * asset path, and close closes any stream these methods open.
 */
package me.welvilix.newgirl.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import com.caverock.androidsvg.SVG;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.welvilix.newgirl.MyApp;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class SVGUtil {
    /**
     * Renders at the document's own size, truncated to whole pixels, so 120.7 by 80.2 becomes a
     * 120 by 80 picture. Returns null when the reported width is -1, and also when parsing throws.
     */
    public static Picture getPic(String svgText) {
        Picture picture = null;

        try {
            SVG svg = SVG.getFromString(svgText);
            float h = svg.getDocumentHeight();
            float w = svg.getDocumentWidth();
            if (svg.getDocumentWidth() != -1) {
                picture = svg.renderToPicture((int) w, (int) h);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return picture;
    }

    /**
     * Draws the parsed SVG onto a new ARGB_8888 bitmap of the given width and height. Returns null
     * if parsing, bitmap creation or drawing throws.
     */
    public static Bitmap getBitmap(String svgText, int width, int height, int initX, int initY) {
        Bitmap bitmap;
        try {
            SVG svg = SVG.getFromString(svgText);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bmcanvas = new Canvas(bitmap);

            svg.renderToCanvas(bmcanvas);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }


    /**
     * Tolerates null, and prints and swallows an IOException, so it can be called from finally
     * blocks whether or not the stream was opened.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Keep the parser from resolving external entities; parsers that don't know the features are left as they are.
    private static void disableExternalEntities(SAXReader reader) {
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an XML document from the app assets through the application context. Returns null when
     * the asset is missing or malformed.
     */
    public static Document readDoc(String path) {
        Document document = null;
        SAXReader reader;
        InputStream is = null;
        try {
            // The assets come from the application object, so this only works once MyApp.app() is
            // available.
            AssetManager am = MyApp.app().getAssets();

            is = am.open(path);
            reader = new SAXReader();
            // The entity features have to be set before read runs. Whatever happens, the stream is
            // closed in finally.
            disableExternalEntities(reader);
            reader.setEncoding("UTF-8");
            document = reader.read(is);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(is);
        }
        return document;
    }

    public static Document readDocByFile(String path) {
        Document document = null;
        SAXReader reader;
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            reader = new SAXReader();
            disableExternalEntities(reader);
            reader.setEncoding("UTF-8");
            document = reader.read(is);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(is);
        }
        return document;
    }

    public static void writeDoc(OutputStream out, Document doc) {
        OutputFormat format;
        XMLWriter writer = null;
        try {
            // The pretty-print format re-indents the output. Because out is closed at the end, the
            // caller's stream cannot be written to again after this call.
            format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            writer = new XMLWriter(out, format);
            writer.write(doc);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            close(out);
        }
    }

    public static void setText(Document doc, String replaceText) {

        // Only the first direct child of the root named text is changed. If there is none, the
        // document is left as it is.
        Element e = doc.getRootElement().element("text");
        if (e != null) {
            e.setText(replaceText);
        }
    }

    public static String getText(Document doc) {
        String text;
        // A null document yields an empty string, but a document without a text element yields
        // null, so callers must handle both results.
        if (doc == null) {
            text = "";
        } else {
            Element e = doc.getRootElement().element("text");
            if (e != null) {
                text = e.getText();
            } else {
                text = null;
            }
        }
        return text;

    }

    public static int getX(Document doc) {
        Element e = doc.getRootElement().element("startPointX");
        // A missing element falls back to 200. Text that is present but not an integer makes
        // parseInt throw NumberFormatException, which is not caught here.
        return e == null ? 200 : Integer.parseInt(e.getText());
    }

    public static int getY(Document doc) {
        Element e = doc.getRootElement().element("startPointY");
        return e == null ? 200 : Integer.parseInt(e.getText());
    }

    public static String getSvgPath(String path, AssetManager assMgr) {
        if (LangUtils.isChinese(LangUtils.getSysLang())) {
            // The suffix goes in before the first .svg, so bg/a.svg becomes bg/a_cn.svg. A path
            // without .svg makes substring throw, because indexOf returns -1.
            int index = path.indexOf(".svg");
            String tmpPath = path.substring(0, index) + "_cn" + path.substring(index);
            try {
                // Opening the asset only tests that it exists. A missing variant throws
                // IOException, which is printed, and the original path is returned.
                InputStream is = assMgr.open(tmpPath);
                if (is != null) {
                    close(is);
                    return tmpPath;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
