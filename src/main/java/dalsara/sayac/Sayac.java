/*
 * A Swing countdown timer and stopwatch that keeps its state in plain fields, which the painted
 * face reads. A 100 ms Swing timer calls tick. Tick advances remainMs or elapsedMs by the
 * wall-clock time since lastTick, then repaints. Buttons and keys call toggle, reset, setMinutes
 * and addMinutes, which change the same fields. show must run before anything else, because the
 * other methods use the frame, face, buttons and panels it creates. setMini rebuilds the frame as
 * a small always-on-top window and restores the saved bounds when leaving.
 */
package dalsara.sayac;

import dalsara.ui.Kit;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/** Geri sayım sayacı / kronometre, küçük (mini) pencere kipiyle. */
public final class Sayac {
    /**
     * True means countdown mode, driven by remainMs; false means stopwatch mode, driven by
     * elapsedMs.
     */
    boolean countdown = true;
    /**
     * Countdown length in ms, five minutes by default; setMinutes keeps it at least 10 s and
     * addMinutes at least 60 s.
     */
    long totalMs = 5 * 60_000L;
    long remainMs = totalMs;
    long elapsedMs;
    /**
     * Time of the last tick or toggle; only the delta from it is applied, so paused time is never
     * counted.
     */
    long lastTick;
    boolean running, finished;
    /**
     * When the countdown reached zero; it drives the 500 ms red flash, and tick clears finished 15
     * s later.
     */
    long finishedAt;

    JFrame f;
    Face face;
    Kit.Btn startBtn, modeBtn, miniBtn;
    JPanel controls, presets;
    boolean mini;
    /**
     * Frame bounds saved on entering mini mode and restored on leaving it; null until mini mode is
     * first used.
     */
    Rectangle normalBounds;

    /** Devasa dijital sayaç yüzü. mini=true iken yalnızca saati çizer (küçük pencere). */
    final class Face extends JComponent {
        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            Kit.aa(g);
            int w = getWidth(), h = getHeight();

            // The flash alternates every 500 ms: 1200 ms after finishing, 1200/500 = 2 is even, so
            // it is on; at 1700 ms, 3 is odd, so it is off.
            boolean flash = finished && ((System.currentTimeMillis() - finishedAt) / 500 % 2 == 0);
            g.setColor(flash ? Kit.RED : (mini ? Kit.NAVY : Kit.PAGE));
            g.fillRect(0, 0, w, h);

            long ms = countdown ? remainMs : elapsedMs;
            // A countdown rounds up, so 1500 ms shows "00:02" and 00:00 appears only at true zero;
            // the stopwatch rounds down.
            long total = countdown ? (ms + 999) / 1000 : ms / 1000;
            String txt = String.format("%02d:%02d", total / 60, total % 60);
            // From one hour up the format becomes h:mm:ss, for example 3725 s gives "1:02:05".
            if (total >= 3600) txt = String.format("%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);

            // The ring's square fits the smaller side minus a margin, and ox and oy centre it.
            int dia = Math.min(w, h) - Kit.px(mini ? 16 : 40);
            int ox = (w - dia) / 2, oy = (h - dia) / 2;
            if (!mini) {
                g.setStroke(new BasicStroke(Kit.px(14), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(flash ? new Color(255, 255, 255, 80) : Kit.LINE);
                g.draw(new Ellipse2D.Float(ox, oy, dia, dia));
                if (countdown && totalMs > 0) {
                    // The arc starts at 12 o'clock and sweeps 360 times the fraction left, so at
                    // half time it spans 180°; it turns amber at 60 s or less and red at 10 s or
                    // less.
                    float frac = (float) remainMs / totalMs;
                    g.setColor(flash ? Color.WHITE : (total <= 10 ? Kit.RED : (total <= 60 ? new Color(0xD97706)
                            : Kit.NAVY)));
                    g.draw(new Arc2D.Float(ox, oy, dia, dia, 90, 360 * frac, Arc2D.OPEN));
                } else if (!countdown) {
                    g.setColor(Kit.BLUE);
                    // A negative extent sweeps clockwise, one full turn per minute; 15 s elapsed
                    // gives -90°.
                    g.draw(new Arc2D.Float(ox, oy, dia, dia, 90, -(elapsedMs % 60000) / 60000f * 360, Arc2D.OPEN));
                }
            }
            // In mini mode the digits scale with the window height; otherwise they scale with the
            // ring and shrink for the longer h:mm:ss text.
            float fs = mini ? h * 0.62f : dia * (txt.length() > 5 ? 0.20f : 0.27f);
            g.setFont(new Font(Kit.family(), Font.BOLD, Math.max(10, (int) fs)));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(flash || mini ? Color.WHITE
                    : (countdown && total <= 10 && running ? Kit.RED : Kit.NAVY));
            // Adding ascent minus descent to the height and halving centres the glyphs vertically
            // on the baseline.
            g.drawString(txt, (w - fm.stringWidth(txt)) / 2,
                    (h + fm.getAscent() - fm.getDescent()) / 2);

            if (!mini) {
                String durum = finished ? "SÜRE DOLDU"
                        : (countdown ? (running ? "Geri sayım" : "Hazır")
                                : (running ? "Kronometre" : "Kronometre durdu"));
                g.setFont(Kit.font(Font.BOLD, 18));
                FontMetrics fm2 = g.getFontMetrics();
                g.setColor(flash ? Color.WHITE : Kit.MUTED);
                // The status line sits below the digits, offset by 0.62 of the digit font size.
                g.drawString(durum, (w - fm2.stringWidth(durum)) / 2,
                        (h + fm2.getAscent() - fm2.getDescent()) / 2 + (int) (fs * 0.62f));
            }
            // Disposes the copy made by create(), so stroke and font changes stay off the caller's
            // Graphics.
            g.dispose();
        }
    }

    void tick() {
        long now = System.currentTimeMillis();
        if (running) {
            // Using the real elapsed time keeps the count accurate even when timer events arrive
            // late.
            long d = now - lastTick;
            if (countdown) {
                // Clamped at zero; reaching zero stops the run, marks it finished and switches the
                // button back to Başlat.
                remainMs = Math.max(0, remainMs - d);
                if (remainMs == 0) {
                    running = false;
                    finished = true;
                    finishedAt = now;
                    updateStart();
                    // Six beeps 350 ms apart run on their own thread, so they do not block the
                    // event thread that runs tick.
                    new Thread(() -> {
                        for (int i = 0; i < 6; i++) {
                            Toolkit.getDefaultToolkit().beep();
                            try {
                                Thread.sleep(350);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }).start();
                }
            } else {
                elapsedMs += d;
            }
        }
        // Updated even while stopped, so the first delta after starting stays small.
        lastTick = now;
        if (finished && now - finishedAt > 15000) finished = false;
        face.repaint();
    }

    void toggle() {
        // Starting a countdown that already hit zero reloads the full duration first.
        if (countdown && remainMs == 0) remainMs = totalMs;
        finished = false;
        running = !running;
        // Resetting lastTick here keeps the paused interval out of the next tick's delta.
        lastTick = System.currentTimeMillis();
        updateStart();
    }

    void reset() {
        running = false;
        finished = false;
        remainMs = totalMs;
        elapsedMs = 0;
        updateStart();
        face.repaint();
    }

    void setMinutes(double m) {
        countdown = true;
        // Floors at 10 s: 0.1 minutes is 6000 ms and becomes 10000. It also forces countdown mode,
        // so the mode button goes back to offering Kronometre.
        totalMs = Math.max(10_000L, (long) (m * 60_000));
        remainMs = totalMs;
        running = false;
        finished = false;
        modeBtn.setText("Kronometre");
        updateStart();
        face.repaint();
    }

    void addMinutes(int m) {
        if (!countdown) return;
        // With total 5 min and 30 s left, -1 gives total 4 min and 0 s left. It does not stop a
        // running count; the next tick then finishes it. Stopwatch mode ignores this.
        totalMs = Math.max(60_000L, totalMs + m * 60_000L);
        remainMs = Math.max(0, Math.min(totalMs, remainMs + m * 60_000L));
        if (remainMs > 0) finished = false;
        face.repaint();
    }

    void updateStart() {
        startBtn.setText(running ? "Duraklat" : "Başlat");
        startBtn.setIcon(Kit.icon(running ? Kit.Ico.PAUSE : Kit.Ico.PLAY, 22, Color.WHITE));
        startBtn.colors(running ? new Color(0xD97706) : Kit.GREEN, Color.WHITE);
    }

    /** Küçük pencere: düğme panellerini gizler, çerçevesizleştirir, ekranın sağ üstüne yerleştirir. */
    void setMini(boolean m) {
        mini = m;
        f.dispose(); // çerçeve durumu değişimi için dispose gerekir
        f.setUndecorated(m);
        f.setAlwaysOnTop(m);
        controls.setVisible(!m);
        presets.setVisible(!m);
        if (m) {
            // Bounds are saved before the frame moves, so restoring returns it to where the user
            // had it.
            normalBounds = f.getBounds();
            Rectangle sc = f.getGraphicsConfiguration().getBounds();
            // A 260×96 window near the top-right corner, 20 px from the right edge (280 - 260) and
            // 20 px from the top.
            f.setBounds(sc.x + sc.width - Kit.px(280), sc.y + Kit.px(20), Kit.px(260), Kit.px(96));
        } else if (normalBounds != null) {
            f.setBounds(normalBounds);
        }
        // The frame must be shown again because dispose hid it.
        f.setVisible(true);
    }

    Kit.Btn btn(String text, Kit.Ico ic, Color bg, Color fg, Runnable on) {
        Kit.Btn b = new Kit.Btn(text, ic, bg, fg);
        b.setFont(Kit.font(Font.BOLD, 17));
        b.addActionListener(e -> on.run());
        return b;
    }

    void show() {
        f = new JFrame("Dalsara Sayaç");
        Kit.decorate(f, Kit.Ico.CLOCK);
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Kit.PAGE);
        face = new Face();
        face.addMouseListener(new MouseAdapter() {
            Point press;
            public void mousePressed(MouseEvent e) { press = e.getLocationOnScreen(); }
            public void mouseClicked(MouseEvent e) {
                // A double click also fires a single click first, so it toggles once before
                // restoring the normal window.
                if (mini && e.getClickCount() == 2) { setMini(false); return; }
                if (mini) toggle(); // küçük pencerede dokun = başlat/duraklat
            }
            public void mouseReleased(MouseEvent e) { press = null; }
        });
        face.addMouseMotionListener(new MouseAdapter() {
            Point last;
            public void mouseDragged(MouseEvent e) {
                if (!mini) return;
                Point cur = e.getLocationOnScreen();
                // Moves the window by the screen delta between drag events; mouseMoved clears
                // last, so each drag starts fresh.
                if (last != null) f.setLocation(f.getX() + cur.x - last.x, f.getY() + cur.y - last.y);
                last = cur;
            }
            public void mouseMoved(MouseEvent e) { last = null; }
        });
        face.setToolTipText("Küçük pencerede: dokun = başlat/duraklat, çift dokun = büyüt");
        root.add(face, BorderLayout.CENTER);

        // Geri sayım ayarları
        presets = new JPanel(new FlowLayout(FlowLayout.CENTER, Kit.px(8), Kit.px(10)));
        presets.setOpaque(false);
        double[] mins = {1, 3, 5, 10, 15, 20, 30, 40};
        for (double m : mins) {
            // Each lambda captures its own m; the label truncates it to whole minutes.
            presets.add(btn((int) m + " dk", null, Kit.PAPER, Kit.NAVY, () -> setMinutes(m)));
        }
        presets.add(btn(null, Kit.Ico.MINUS, Kit.PAPER, Kit.NAVY, () -> addMinutes(-1)));
        presets.add(btn(null, Kit.Ico.PLUS, Kit.PAPER, Kit.NAVY, () -> addMinutes(1)));
        root.add(presets, BorderLayout.NORTH);

        // Ana denetim düğmeleri
        controls = new JPanel(new FlowLayout(FlowLayout.CENTER, Kit.px(10), Kit.px(14)));
        controls.setOpaque(false);
        startBtn = btn("Başlat", Kit.Ico.PLAY, Kit.GREEN, Color.WHITE, this::toggle);
        startBtn.setPreferredSize(new Dimension(Kit.px(170), Kit.px(56)));
        controls.add(startBtn);
        controls.add(btn("Sıfırla", Kit.Ico.RESET, Kit.PAPER, Kit.NAVY, this::reset));
        // Flips the mode, labels the button with the other mode, and reset clears both counters.
        modeBtn = btn("Kronometre", Kit.Ico.CLOCK, Kit.PAPER, Kit.NAVY, () -> {
            countdown = !countdown;
            modeBtn.setText(countdown ? "Kronometre" : "Geri sayım");
            reset();
        });
        controls.add(modeBtn);
        miniBtn = btn("Küçük pencere", Kit.Ico.MINIMIZE, Kit.NAVY, Color.WHITE, () -> setMini(true));
        controls.add(miniBtn);
        controls.add(btn("Tam ekran", Kit.Ico.SCREEN, Kit.PAPER, Kit.NAVY, this::fullscreen));
        root.add(controls, BorderLayout.SOUTH);
        root.setBorder(new EmptyBorder(Kit.px(6), Kit.px(6), Kit.px(6), Kit.px(6)));
        f.setContentPane(root);
        f.setSize(Kit.px(900), Kit.px(680));
        f.setLocationRelativeTo(null);

        JRootPane rp = f.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Space, F11 and Escape work whichever child has focus.
        rp.registerKeyboardAction(e -> toggle(), KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        rp.registerKeyboardAction(e -> fullscreen(), KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Escape leaves mini mode first; otherwise it only un-maximizes the window.
        rp.registerKeyboardAction(e -> { if (mini) setMini(false); else if (f.getExtendedState() == Frame.MAXIMIZED_BOTH)
                f.setExtendedState(Frame.NORMAL); }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        updateStart();
        // Set before the timer starts so the first tick's delta is small.
        lastTick = System.currentTimeMillis();
        // javax.swing.Timer fires on the event thread, so tick shares fields with the handlers
        // without locking.
        new javax.swing.Timer(100, e -> tick()).start();
        f.setVisible(true);
    }

    void fullscreen() {
        // Toggles between maximized and normal size, not an exclusive full-screen mode.
        f.setExtendedState(f.getExtendedState() == Frame.MAXIMIZED_BOTH ? Frame.NORMAL
                : Frame.MAXIMIZED_BOTH);
    }

    public static void main(String[] args) {
        Kit.init();
        SwingUtilities.invokeLater(() -> {
            Sayac s = new Sayac();
            s.show();
            for (String a : args) { // "5" veya "90dk" gibi başlangıç süresi verilebilir
                // Runs after show because setMinutes needs the buttons and face; "90dk" becomes
                // 90, non-numbers are skipped, and the last valid argument wins.
                try { s.setMinutes(Double.parseDouble(a.replace("dk", ""))); } catch (NumberFormatException ignored) {}
            }
        });
    }
}
