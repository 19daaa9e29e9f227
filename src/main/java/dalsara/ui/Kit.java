/*
 * Dalsara's small Swing kit: one palette, sizes given for a 96-dpi screen and scaled to this one,
 * a font family that has the Turkish letters, painted vector icons and a flat button. init runs
 * once before any window is made, because it sets the look and feel and the scale factor.
 */
package dalsara.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/** Dalsara arayüz takımı: renkler, ölçek, yazı tipi, çizilmiş simgeler ve düz düğme. */
public final class Kit {
    public static final Color PAGE = new Color(0xEEF2F7), PAPER = Color.WHITE, NAVY = new Color(0x1E3A8A),
            BLUE = new Color(0x2563EB), GREEN = new Color(0x16A34A), RED = new Color(0xDC2626),
            LINE = new Color(0xD5DCE6), MUTED = new Color(0x64748B);

    /** Window icons are painted at these sizes, so the desktop can pick the one it needs. */
    static final int[] WINDOW_ICON_SIZES = {16, 32, 64};

    public enum Ico { PLAY, PAUSE, RESET, CLOCK, MINUS, PLUS, MINIMIZE, SCREEN }

    static float scale = 1;
    static String family;

    private Kit() {}

    public static void init() {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {
            // Swing's default look and feel stays.
        }
        // Where Java already scales (a device transform above 1), sizes stay as given; otherwise
        // the screen's dpi sets the factor, in quarter steps and never below 1.
        double t = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform().getScaleX();
        scale = t > 1 ? 1 : Math.max(1, Math.round(Toolkit.getDefaultToolkit().getScreenResolution() / 96f * 4) / 4f);
    }

    public static int px(int v) {
        return Math.round(v * scale);
    }

    /** The first installed family that can show Ü, ı, ş and ğ; Java's logical sans-serif otherwise. */
    public static String family() {
        if (family == null) {
            List<String> have = List.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
            family = Font.SANS_SERIF;
            for (String name : new String[] {"Segoe UI", "Noto Sans", "DejaVu Sans", "Liberation Sans", "Arial"}) {
                if (have.contains(name) && new Font(name, Font.PLAIN, 12).canDisplayUpTo("ÜüİıŞşĞğÇçÖö") < 0) {
                    family = name;
                    break;
                }
            }
        }
        return family;
    }

    public static Font font(int style, int size) {
        return new Font(family(), style, px(size));
    }

    public static void aa(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    public static Icon icon(Ico ic, int size, Color c) {
        return new Glyph(ic, px(size), c);
    }

    public static void decorate(JFrame f, Ico ic) {
        BufferedImage[] images = new BufferedImage[WINDOW_ICON_SIZES.length];
        for (int i = 0; i < images.length; i++) {
            int s = WINDOW_ICON_SIZES[i];
            images[i] = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
            new Glyph(ic, s, NAVY).paintIcon(null, images[i].getGraphics(), 0, 0);
        }
        f.setIconImages(List.of(images));
    }

    /** One simple shape per Ico, drawn in a size×size box with strokes a tenth of the size wide. */
    static final class Glyph implements Icon {
        final Ico ic;
        final int size;
        final Color c;

        Glyph(Ico ic, int size, Color c) {
            this.ic = ic;
            this.size = size;
            this.c = c;
        }

        @Override public int getIconWidth() { return size; }

        @Override public int getIconHeight() { return size; }

        @Override public void paintIcon(Component comp, Graphics gr, int x, int y) {
            Graphics2D g = (Graphics2D) gr.create();
            aa(g);
            g.translate(x, y);
            g.setColor(c);
            float s = size, w = Math.max(1.5f, s / 10);
            g.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (ic) {
                case PLAY -> g.fill(path(s, true, 0.25f, 0.15f, 0.85f, 0.5f, 0.25f, 0.85f));
                case PAUSE -> {
                    g.fill(new Rectangle2D.Float(s * 0.22f, s * 0.15f, s * 0.2f, s * 0.7f));
                    g.fill(new Rectangle2D.Float(s * 0.58f, s * 0.15f, s * 0.2f, s * 0.7f));
                }
                case RESET -> {
                    // Three quarters of a circle, open at the top right, with the arrowhead at its
                    // upper end.
                    g.draw(new Arc2D.Float(s * 0.18f, s * 0.18f, s * 0.64f, s * 0.64f, 60, 270, Arc2D.OPEN));
                    g.fill(path(s, true, 0.5f, 0.06f, 0.78f, 0.22f, 0.5f, 0.36f));
                }
                case CLOCK -> {
                    g.draw(new Ellipse2D.Float(s * 0.1f, s * 0.1f, s * 0.8f, s * 0.8f));
                    g.draw(new Line2D.Float(s * 0.5f, s * 0.5f, s * 0.5f, s * 0.27f));
                    g.draw(new Line2D.Float(s * 0.5f, s * 0.5f, s * 0.68f, s * 0.6f));
                }
                case MINUS -> g.draw(new Line2D.Float(s * 0.2f, s * 0.5f, s * 0.8f, s * 0.5f));
                case PLUS -> {
                    g.draw(new Line2D.Float(s * 0.2f, s * 0.5f, s * 0.8f, s * 0.5f));
                    g.draw(new Line2D.Float(s * 0.5f, s * 0.2f, s * 0.5f, s * 0.8f));
                }
                case MINIMIZE -> {
                    // A large window outline with a small filled window at its top-right corner.
                    g.draw(new RoundRectangle2D.Float(s * 0.1f, s * 0.2f, s * 0.8f, s * 0.6f, w, w));
                    g.fill(new Rectangle2D.Float(s * 0.52f, s * 0.3f, s * 0.28f, s * 0.2f));
                }
                case SCREEN -> {
                    // Four corner brackets pointing outwards.
                    for (int i = 0; i < 4; i++) {
                        float cx = i % 2 == 0 ? 0.12f : 0.88f, cy = i < 2 ? 0.12f : 0.88f;
                        float dx = i % 2 == 0 ? 0.25f : -0.25f, dy = i < 2 ? 0.25f : -0.25f;
                        g.draw(path(s, false, cx + dx, cy, cx, cy, cx, cy + dy));
                    }
                }
            }
            g.dispose();
        }

        /** A polyline through points given as fractions of the size s, closed if asked. */
        static Path2D path(float s, boolean closed, float... xy) {
            Path2D p = new Path2D.Float();
            p.moveTo(s * xy[0], s * xy[1]);
            for (int i = 2; i < xy.length; i += 2) p.lineTo(s * xy[i], s * xy[i + 1]);
            if (closed) p.closePath();
            return p;
        }
    }

    /**
     * A flat button: a rounded face in its background colour, darker while pressed, with text and
     * icon in its foreground colour. Space belongs to the window's own key binding, not to the
     * focused button.
     */
    public static final class Btn extends JButton {
        public Btn(String text, Ico ic, Color bg, Color fg) {
            super(text, ic == null ? null : icon(ic, 20, fg));
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setBorder(new EmptyBorder(px(8), px(14), px(8), px(14)));
            setIconTextGap(px(8));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            getInputMap().put(KeyStroke.getKeyStroke("pressed SPACE"), "none");
            getInputMap().put(KeyStroke.getKeyStroke("released SPACE"), "none");
            colors(bg, fg);
        }

        /** Recolours the face, the text and a Kit icon. */
        public void colors(Color bg, Color fg) {
            setBackground(bg);
            setForeground(fg);
            if (getIcon() instanceof Glyph v) setIcon(new Glyph(v.ic, v.size, fg));
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            aa(g);
            g.setColor(getModel().isArmed() ? getBackground().darker() : getBackground());
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), px(14), px(14)));
            g.dispose();
            super.paintComponent(gr);
        }
    }
}
