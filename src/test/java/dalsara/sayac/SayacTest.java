/*
 * These tests drive one fresh Sayac per test: open builds it with show() on the event thread,
 * close disposes its frame, and every step runs through edt so Swing state is only touched there.
 * Time moves through pass, which winds lastTick back and calls tick, so countdowns are checked
 * without real waiting. Effects that the window manager applies later, such as bounds and the
 * maximised state, are polled with await instead. Buttons are found by their text in the presets
 * and controls panels, and the face is checked by painting it into an image.
 */
package dalsara.sayac;

import static org.junit.jupiter.api.Assertions.*;

import dalsara.ui.Kit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives Sayac as show() builds it, on the event thread, moving time by setting lastTick back. */
class SayacTest {
    Sayac s;

    /**
     * invokeAndWait wraps anything the step throws in an InvocationTargetException; rethrowing the
     * cause lets a failed assertion inside the step fail the test as itself. It must be called
     * from a test thread, since invokeAndWait refuses to run on the event thread.
     */
    static void edt(Runnable step) throws Throwable {
        try {
            SwingUtilities.invokeAndWait(step);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static void await(BooleanSupplier ok) throws Throwable {
        // Polls up to 40 times, 50 ms apart, so a condition gets about two seconds; the final
        // assertTrue fails the test if it is still false.
        for (int i = 0; i < 40 && !ok.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(ok.getAsBoolean());
    }

    /** The window manager applies a frame's bounds a little later than Swing asks for them. */
    void awaitBounds(Rectangle r) throws Throwable {
        // isShowing is required too, so bounds read from a frame that is not yet visible cannot
        // satisfy the wait.
        await(() -> r.equals(s.f.getBounds()) && s.f.isShowing());
    }

    @BeforeAll static void kit() { Kit.init(); }

    @BeforeEach void open() throws Throwable {
        s = new Sayac();
        edt(s::show);
    }

    @AfterEach void close() throws Throwable { edt(s.f::dispose); }

    /** Lets ms of wall-clock time pass for the next tick. */
    void pass(long ms) {
        // tick measures from lastTick, so moving it back by ms makes the next tick see ms plus the
        // little real time since the last tick. For example, pass(3_000) on 300_000 left gives
        // just under 297_000.
        s.lastTick -= ms;
        s.tick();
    }

    AbstractButton button(JPanel row, String text) {
        // Every component of the row is cast to AbstractButton, and orElseThrow fails the test
        // when no button has that text. Minus and plus have empty text, so tests reach them by
        // index instead.
        return (AbstractButton) Arrays.stream(row.getComponents())
                .filter(c -> text.equals(((AbstractButton) c).getText())).findFirst().orElseThrow();
    }

    static void key(Component c, int code) {
        // Both press and release are sent because Btn maps both pressed and released SPACE to
        // "none". With no modifiers and an undefined char, only the key code matters.
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED})
            c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    static void mouse(Component c, int id, int x, int y, int clicks) {
        // The event sits at (5, 5) in the component, and x, y are its screen coordinates, which
        // dragging code can read to move the window.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, 5, x, y,
                clicks, false, MouseEvent.BUTTON1));
    }

    static BufferedImage paint(JComponent c) {
        // The image takes the component's current size, so the component must already be laid out;
        // a zero width or height makes BufferedImage throw.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.paint(img.getGraphics());
        return img;
    }

    static int[] pixels(BufferedImage img) {
        // With scansize equal to the width, the array is the image row by row, so two equal-sized
        // images compare with assertArrayEquals.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test void startOpensTheTimerWindow() throws Throwable {
        edt(() -> {
            assertEquals("Dalsara Sayaç", s.f.getTitle());
            assertEquals(new Dimension(900, 680), s.f.getSize());
            assertFalse(s.f.getIconImages().isEmpty());
            assertTrue(s.countdown && !s.running);
            assertEquals(300_000, s.remainMs);
            List<String> presets = Arrays.stream(s.presets.getComponents()).map(c -> ((AbstractButton) c).getText()).toList();
            // Eight minute presets come first, then two text-less buttons: index 8 is minus and
            // index 9 is plus.
            assertEquals(Arrays.asList("1 dk", "3 dk", "5 dk", "10 dk", "15 dk", "20 dk", "30 dk", "40 dk", "", ""), presets);
            assertNotNull(((AbstractButton) s.presets.getComponent(9)).getIcon());
            for (String t : List.of("Başlat", "Sıfırla", "Kronometre", "Küçük pencere", "Tam ekran"))
                assertNotNull(button(s.controls, t).getIcon(), t);
            assertEquals(Kit.GREEN, s.startBtn.getBackground());
            // The full ring's top lies at the middle of the face, a margin of 20 px down.
            BufferedImage img = paint(s.face);
            // The ring's diameter is the shorter side minus 40, one 20 px margin on each side. A
            // 600×400 face gives a diameter of 360, so the top is at y = 20 and x = 300.
            int dia = Math.min(img.getWidth(), img.getHeight()) - 40;
            assertEquals(Kit.NAVY.getRGB(), img.getRGB(img.getWidth() / 2, (img.getHeight() - dia) / 2));
        });
    }

    @Test void durationArgumentSetsTheCountdown() throws Throwable {
        // The window opened from these arguments must paint exactly like s set to 90 minutes.
        Sayac.main(new String[] {"5", "dakika", "90dk"});
        JFrame[] shown = {null};
        // The array lets the lambda hand out the frame it found: any showing frame other than s.f.
        await(() -> (shown[0] = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f != s.f && f.isShowing())
                .findFirst().orElse(null)) != null);
        try {
            edt(() -> {
                JComponent face = (JComponent) ((BorderLayout) shown[0].getContentPane().getLayout())
                        .getLayoutComponent(BorderLayout.CENTER);
                int[] painted = pixels(paint(face));
                // Both faces need the same size, or the pixel arrays differ in length.
                s.face.setSize(face.getSize());
                s.setMinutes(90);
                assertArrayEquals(pixels(paint(s.face)), painted);
                // Below ten seconds a duration is raised to ten.
                s.setMinutes(0.1);
                assertEquals(10_000, s.remainMs);
            });
        } finally {
            edt(shown[0]::dispose);
        }
    }

    @Test void startPausesAndSpaceToggles() throws Throwable {
        edt(() -> {
            s.startBtn.doClick();
            assertTrue(s.running);
            assertEquals("Duraklat", s.startBtn.getText());
            assertEquals(new Color(0xD97706), s.startBtn.getBackground());
            pass(3_000);
            assertTrue(s.remainMs <= 297_000 && s.remainMs > 296_000, "" + s.remainMs);
            s.startBtn.doClick();
            long kept = s.remainMs;
            pass(3_000);
            // While paused, a tick with three seconds passed leaves remainMs unchanged.
            assertEquals(kept, s.remainMs);
            assertEquals("Başlat", s.startBtn.getText());
            // Space starts the count even while a preset button has the focus, and does not press it.
            key(button(s.presets, "1 dk"), KeyEvent.VK_SPACE);
            assertTrue(s.running);
            // Had "1 dk" been pressed, totalMs would be 60_000.
            assertEquals(300_000, s.totalMs);
        });
    }

    @Test void timeIsUpFlashesAndClears() throws Throwable {
        edt(() -> {
            s.toggle();
            // 301_000 is more than the 300_000 left, so the count stops at zero rather than going
            // negative.
            pass(301_000);
            assertEquals(0, s.remainMs);
            assertTrue(s.finished && !s.running);
            assertEquals("Başlat", s.startBtn.getText());
            // The face's corner turns red while the finished state lasts.
            assertEquals(Kit.RED.getRGB(), paint(s.face).getRGB(2, 2));
            // Moving finishedAt back just over 15 s makes the next tick clear finished.
            s.finishedAt -= 15_001;
            s.tick();
            assertFalse(s.finished);
            // Starting again at zero reloads the full duration.
            s.startBtn.doClick();
            assertEquals(300_000, s.remainMs);
            assertTrue(s.running);
        });
    }

    @Test void presetSetsAStoppedCountdownAndLeavesTheStopwatch() throws Throwable {
        edt(() -> {
            button(s.controls, "Kronometre").doClick();
            button(s.presets, "10 dk").doClick();
            assertTrue(s.countdown && !s.running);
            assertEquals(600_000, s.remainMs);
            assertEquals("Kronometre", s.modeBtn.getText());
        });
    }

    @Test void minusAndPlusChangeTheDurationWithinTheirRules() throws Throwable {
        edt(() -> {
            AbstractButton minus = (AbstractButton) s.presets.getComponent(8), plus = (AbstractButton) s.presets.getComponent(9);
            plus.doClick();
            // plus adds one minute: 300_000 becomes 360_000, both total and remaining.
            assertEquals(360_000, s.totalMs);
            assertEquals(360_000, s.remainMs);
            button(s.presets, "1 dk").doClick();
            s.toggle();
            // After 30 s of the one-minute countdown, 30_000 ms are left.
            pass(30_000);
            minus.doClick();
            // The duration stays at one minute; the time left is clamped at zero.
            assertEquals(60_000, s.totalMs);
            assertEquals(0, s.remainMs);
            s.modeBtn.doClick();
            // In stopwatch mode plus leaves the countdown duration alone.
            plus.doClick();
            assertEquals(60_000, s.totalMs);
        });
    }

    @Test void resetRestoresTheFullDuration() throws Throwable {
        edt(() -> {
            s.toggle();
            pass(5_000);
            button(s.controls, "Sıfırla").doClick();
            assertFalse(s.running);
            assertEquals(300_000, s.remainMs);
        });
    }

    @Test void stopwatchCountsUpAndSwitchesBack() throws Throwable {
        edt(() -> {
            s.modeBtn.doClick();
            assertFalse(s.countdown);
            assertEquals("Geri sayım", s.modeBtn.getText());
            s.startBtn.doClick();
            pass(15_000);
            assertTrue(s.elapsedMs >= 15_000 && s.elapsedMs < 16_000, "" + s.elapsedMs);
            button(s.controls, "Sıfırla").doClick();
            assertEquals(0, s.elapsedMs);
            s.modeBtn.doClick();
            assertTrue(s.countdown);
            assertEquals("Kronometre", s.modeBtn.getText());
        });
    }

    @Test void miniWindowStartsMovesAndReturns() throws Throwable {
        Rectangle[] normal = {null}, mini = {null};
        edt(() -> {
            normal[0] = s.f.getBounds();
            button(s.controls, "Küçük pencere").doClick();
            Rectangle sc = s.f.getGraphicsConfiguration().getBounds();
            // The mini window is 260×96, 20 px in from the screen's right edge and 20 px down from
            // its top.
            mini[0] = new Rectangle(sc.x + sc.width - 280, sc.y + 20, 260, 96);
            assertTrue(s.mini && s.f.isUndecorated() && s.f.isAlwaysOnTop() && !s.controls.isVisible());
        });
        awaitBounds(mini[0]);
        edt(() -> {
            // A single click on the face in the mini window starts the count.
            mouse(s.face, MouseEvent.MOUSE_CLICKED, 1100, 60, 1);
            assertTrue(s.running);
            mouse(s.face, MouseEvent.MOUSE_DRAGGED, 1100, 60, 0);
            // The pointer moves by (-30, +40) in screen coordinates, so the window is expected to
            // move by the same amount.
            mouse(s.face, MouseEvent.MOUSE_DRAGGED, 1070, 100, 0);
        });
        awaitBounds(new Rectangle(mini[0].x - 30, mini[0].y + 40, 260, 96));
        edt(() -> {
            key(s.face, KeyEvent.VK_ESCAPE);
            assertFalse(s.mini || s.f.isUndecorated() || s.f.isAlwaysOnTop());
        });
        awaitBounds(normal[0]);
        edt(() -> s.setMini(true));
        awaitBounds(mini[0]);
        edt(() -> {
            // A double click leaves the mini window and brings back the controls.
            mouse(s.face, MouseEvent.MOUSE_CLICKED, 1100, 60, 2);
            assertFalse(s.mini);
            assertTrue(s.controls.isVisible());
        });
        awaitBounds(normal[0]);
    }

    @Test void maximiseTogglesByButtonF11AndEscape() throws Throwable {
        edt(() -> button(s.controls, "Tam ekran").doClick());
        // Once maximised, the frame must be wider than its normal 900 px.
        await(() -> s.f.getExtendedState() == Frame.MAXIMIZED_BOTH && s.f.getWidth() > 900);
        edt(() -> key(s.face, KeyEvent.VK_ESCAPE));
        await(() -> s.f.getExtendedState() == Frame.NORMAL && s.f.getWidth() == 900);
        edt(() -> key(s.face, KeyEvent.VK_F11));
        await(() -> s.f.getExtendedState() == Frame.MAXIMIZED_BOTH);
    }

    @Test void fontFamilyShowsTurkishLetters() {
        // canDisplayUpTo returns -1 only when every character of the string can be shown.
        assertEquals(-1, new Font(Kit.family(), Font.BOLD, 18).canDisplayUpTo("SÜRE DOLDU Başlat Sıfırla ğ"));
    }
}
