// Small working replacement for the outside library SimpleCaptcha (nl.captcha), written from the project's callers.
package nl.captcha;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

/**
 * A challenge: a short random text drawn distorted on an image, and the check of a user's answer.
 * The serving servlet keeps it in the HTTP session under "simpleCaptcha"; the image is not kept
 * when the session is serialized, the answer is.
 */
public class Captcha implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The session attribute the captcha is kept under. */
    public static final String NAME = "simpleCaptcha";

    /** Letters and digits that cannot be mistaken for one another. */
    private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final int LENGTH = 5;
    private static final Random RANDOM = new SecureRandom();

    private final String mAnswer;
    private final transient BufferedImage mImage;

    /**
     * A new challenge with a random answer, drawn on an image of the given size.
     */
    public Captcha(int width, int height) {
        this(randomAnswer(), width, height);
    }

    Captcha(String answer, int width, int height) {
        mAnswer = answer;
        mImage = draw(answer, width, height);
    }

    /**
     * @return true if the answer is the text on the image (case and surrounding blanks ignored)
     */
    public boolean isCorrect(String answer) {
        return answer != null && mAnswer.equalsIgnoreCase(answer.trim());
    }

    /**
     * @return the challenge image, or null after the captcha was serialized
     */
    public BufferedImage getImage() {
        return mImage;
    }

    private static String randomAnswer() {
        StringBuilder answer = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            answer.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return answer.toString();
    }

    /**
     * Draws the text with each character turned and shifted a little, over a background of noise
     * lines, with one line struck through the text.
     */
    private static BufferedImage draw(String text, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(245, 245, 240));
            g.fillRect(0, 0, width, height);

            for (int i = 0; i < 12; i++) {
                g.setColor(new Color(150 + RANDOM.nextInt(90), 150 + RANDOM.nextInt(90), 150 + RANDOM.nextInt(90)));
                g.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
            }

            Font font = new Font(Font.SANS_SERIF, Font.BOLD, height * 3 / 5);
            int step = width / (text.length() + 1);
            for (int i = 0; i < text.length(); i++) {
                AffineTransform turn = AffineTransform.getRotateInstance((RANDOM.nextDouble() - 0.5) * 0.6);
                g.setFont(font.deriveFont(turn));
                g.setColor(new Color(RANDOM.nextInt(90), RANDOM.nextInt(90), RANDOM.nextInt(120)));
                int x = step / 2 + i * step + RANDOM.nextInt(Math.max(1, step / 4));
                int y = height * 2 / 3 + RANDOM.nextInt(Math.max(1, height / 6)) - height / 12;
                g.drawString(String.valueOf(text.charAt(i)), x, y);
            }

            g.setStroke(new BasicStroke(2f));
            g.setColor(new Color(60, 60, 90));
            g.drawLine(0, height / 2 + RANDOM.nextInt(height / 4 + 1) - height / 8, width,
                    height / 2 + RANDOM.nextInt(height / 4 + 1) - height / 8);
        } finally {
            g.dispose();
        }
        return image;
    }
}
