/*
 * Tests the native recogniser with frames built in the test. A Recorder subclass of Opencvpart
 * catches the signs the native cycle reports through clearRecognisedSigns and addRecognisedSign.
 * Each test calls Utility.loadOpenCV, sets up the scanner through init and setRegionOfIntrest, and
 * builds a grey 640x480 frame with a target PNG scaled into the region of interest.
 */
package eu.quasara.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recogniser (nativegray) and its targets, through Utility and Opencvpart's native calls. */
@RunWith(RobolectricTestRunner.class)
public class RecogniserTest {
    static final String TARGETS = "/data/data/at.kfv.stopandgov2/mixedTargets/";

    /** Records the hits of each recognition cycle. */
    static class Recorder extends Opencvpart {
        /**
         * Cleared at the start of each cycle, so it holds only the last cycle's hits. recognise
         * returns this same list, which the next call changes.
         */
        final List<String> labels = new ArrayList<>();
        /**
         * The box of the last hit. The quarter-turn test shows that it is given relative to the
         * region.
         */
        Rect box;

        @Override
        public void clearRecognisedSigns() {
            labels.clear();
            super.clearRecognisedSigns();
        }

        @Override
        public void addRecognisedSign(String text, int x, int y, int width, int height) {
            labels.add(text);
            box = new Rect(x, y, width, height);
            super.addRecognisedSign(text, x, y, width, height);
        }

        List<String> recognise(Mat gray, int angle) {
            // A fresh empty Mat is passed as the first native argument and the grey frame as the
            // second; the callbacks above fill labels during the call.
            rotateAndRecognise(new Mat().getNativeObjAddr(), gray.getNativeObjAddr(), angle);
            return labels;
        }
    }

    @BeforeClass
    public static void makeAppFolder() {
        new File("/data/data/at.kfv.stopandgov2").mkdirs();
    }

    /** A grey 640x480 frame with the image centred in the region (200, 120, 240). */
    static Mat frame(Mat image, int side) {
        Mat frame = JobsTest.plain();
        Mat sized = new Mat();
        Imgproc.resize(image, sized, new Size(side, side), 0, 0, Imgproc.INTER_AREA);
        // For side 180 the image lands at (230, 150) to (410, 330), inside the region (200, 120)
        // to (440, 360). A side above 480 would not fit the frame.
        sized.copyTo(frame.submat(new Rect(320 - side / 2, 240 - side / 2, side, side)));
        return frame;
    }

    static Mat target(String name) {
        // imread gives an empty Mat when the file is missing or unreadable.
        return Imgcodecs.imread(TARGETS + name + ".png", Imgcodecs.IMREAD_GRAYSCALE);
    }

    static Mat stopSign() {
        return frame(target("stop"), 180);
    }

    static Recorder scanner() {
        Recorder scanner = new Recorder();
        scanner.init();
        scanner.setRegionOfIntrest(200, 120, 240);
        return scanner;
    }

    @Test
    public void loadingRegistersEachTargetAsItsOwnLabel() {
        Utility.loadOpenCV(RuntimeEnvironment.getApplication());
        Recorder scanner = scanner();
        for (String name : new String[] {"railway_crossing", "stop", "yield"}) {
            assertEquals(List.of(name), scanner.recognise(frame(target(name), 180), 0));
            // Sizes 125 and 235 show that a target is found from about half the 240 region up to
            // nearly all of it.
            assertEquals(List.of(name), scanner.recognise(frame(target(name), 125), 0));
            assertEquals(List.of(name), scanner.recognise(frame(target(name), 235), 0));
        }
    }

    @Test
    public void aRegionWithoutATargetGivesNothing() {
        Utility.loadOpenCV(RuntimeEnvironment.getApplication());
        Recorder scanner = scanner();
        assertEquals(List.of(), scanner.recognise(JobsTest.plain(), 0));
        Mat bar = new Mat(96, 96, CvType.CV_8UC1, new Scalar(255));
        // A filled dark bar on white is a shape that is not a target, so it must give nothing even
        // though it has edges.
        Imgproc.rectangle(bar, new org.opencv.core.Point(4, 40), new org.opencv.core.Point(92, 56), new Scalar(40), -1);
        assertEquals(List.of(), scanner.recognise(frame(bar, 180), 0));
    }

    @Test
    public void aQuarterTurnedTargetIsFoundOnlyWithItsAngle() {
        Utility.loadOpenCV(RuntimeEnvironment.getApplication());
        Recorder scanner = scanner();
        // The sign sits in the region's top-left, from (10, 10) to (160, 160).
        scanner.setRegionOfIntrest(235, 155, 240);
        Mat turned = new Mat();
        Core.rotate(target("yield"), turned, Core.ROTATE_90_COUNTERCLOCKWISE);
        // Matching at angle 0 misses the quarter-turned sign; passing 90 finds it.
        assertEquals(List.of(), scanner.recognise(frame(turned, 150), 0));
        assertEquals(List.of("yield"), scanner.recognise(frame(turned, 150), 90));
        // The centre of the box is checked in region coordinates: (10 + 160) / 2 = 85 on both
        // axes.
        assertEquals(85, scanner.box.x + scanner.box.width / 2, 10);
        assertEquals(85, scanner.box.y + scanner.box.height / 2, 10);
    }

    @Test
    public void aFileThatIsNoImageIsRefused() throws Exception {
        Utility.loadOpenCV(RuntimeEnvironment.getApplication());
        File text = File.createTempFile("target", ".png");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("no image");
        }
        // 0 means the file was not taken as a target.
        assertEquals(0, Utility.loadTarget(text.getPath(), "text", 4));
    }
}
