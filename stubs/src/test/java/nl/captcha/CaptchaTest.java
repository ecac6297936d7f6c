/*
 * Answers match despite case and outer spaces; null fails.
 */
package nl.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CaptchaTest {

    @Test
    public void acceptsTheRightAnswerAndRefusesAWrongOne() {
        Captcha captcha = new Captcha("k7mpq", 200, 50);

        assertTrue(captcha.isCorrect("k7mpq"));
        assertTrue(captcha.isCorrect(" K7MPQ "));
        assertFalse(captcha.isCorrect("k7mpz"));
        assertFalse(captcha.isCorrect(null));
        assertEquals(200, captcha.getImage().getWidth());
        assertEquals(50, captcha.getImage().getHeight());
    }
}
