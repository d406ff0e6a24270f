/*
 * Stand-in for the face-detection web service, which can't be reached from here. A small HTTP
 * server: a multipart POST of a photo is answered with the XML that StoryActivity reads. The face
 * and eyes are found for real with OpenCV's Haar cascades (Debian: libopencv-java,
 * libopencv406-jni, opencv-data): right-eye and left-eye (the person's own sides) and the face
 * box's points F1 (top centre), F3 (left edge), F6 (bottom centre) and F9 (right edge), all in the
 * photo's pixels. A photo without a face gets an answer without these elements.
 *
 * Run: java -cp /usr/share/java/opencv.jar stubs/face/facestub/FaceApi.java [port]
 */
package facestub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.osgi.OpenCVNativeLoader;

public class FaceApi {
    private static final String CASCADES = "/usr/share/opencv4/haarcascades/";

    public static void main(String[] args) throws IOException {
        // Loaded by OpenCV's own loader so that the library binds to the class loader of its classes.
        new OpenCVNativeLoader().init();
        CascadeClassifier faces = new CascadeClassifier(CASCADES + "haarcascade_frontalface_default.xml");
        CascadeClassifier eyes = new CascadeClassifier(CASCADES + "haarcascade_eye.xml");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/detect", ex -> {
            String xml = detect(faces, eyes, photo(ex.getRequestBody().readAllBytes()));
            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Face-detection stand-in on http://localhost:" + port + "/detect");
    }

    /** The file of a one-part multipart body: from the end of its headers to the closing delimiter. */
    private static byte[] photo(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--");
        return Arrays.copyOfRange(body, start, end);
    }

    private static String detect(CascadeClassifier faceCascade, CascadeClassifier eyeCascade, byte[] photo) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<faces>");
        Mat gray = Imgcodecs.imdecode(new MatOfByte(photo), Imgcodecs.IMREAD_GRAYSCALE);
        if (!gray.empty()) {
            Imgproc.equalizeHist(gray, gray);
            Rect face = largest(faceCascade, gray);
            if (face != null) {
                int x = face.x, y = face.y, w = face.width, h = face.height;
                // Eyes are looked for in the upper half of the face; the photo's left one is the
                // person's right eye. Where the cascade finds fewer than two, the face's usual
                // proportions place them.
                MatOfRect found = new MatOfRect();
                eyeCascade.detectMultiScale(gray.submat(new Rect(x, y, w, h / 2)), found);
                Rect[] eyes = found.toArray();
                Arrays.sort(eyes, Comparator.comparingDouble(Rect::area).reversed());
                int rx = x + w * 3 / 10, ry = y + h * 2 / 5, lx = x + w * 7 / 10, ly = ry;
                if (eyes.length >= 2) {
                    Rect a = eyes[0].x < eyes[1].x ? eyes[0] : eyes[1];
                    Rect b = a == eyes[0] ? eyes[1] : eyes[0];
                    rx = x + a.x + a.width / 2; ry = y + a.y + a.height / 2;
                    lx = x + b.x + b.width / 2; ly = y + b.y + b.height / 2;
                }
                xml.append("<face>");
                element(xml, "right-eye", null, rx, ry);
                element(xml, "left-eye", null, lx, ly);
                element(xml, "point", "F1", x + w / 2, y);
                element(xml, "point", "F3", x, y + h / 2);
                element(xml, "point", "F6", x + w / 2, y + h);
                element(xml, "point", "F9", x + w, y + h / 2);
                xml.append("</face>");
            }
        }
        return xml.append("</faces>\n").toString();
    }

    private static Rect largest(CascadeClassifier cascade, Mat gray) {
        MatOfRect found = new MatOfRect();
        cascade.detectMultiScale(gray, found, 1.1, 5);
        return Arrays.stream(found.toArray()).max(Comparator.comparingDouble(Rect::area)).orElse(null);
    }

    private static void element(StringBuilder xml, String tag, String id, int x, int y) {
        xml.append('<').append(tag);
        if (id != null) {
            xml.append(" id=\"").append(id).append('"');
        }
        xml.append(" x=\"").append(x).append("\" y=\"").append(y).append("\"/>");
    }
}
