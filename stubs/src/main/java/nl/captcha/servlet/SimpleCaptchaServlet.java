// Small working replacement for the outside library SimpleCaptcha (nl.captcha), written from the project's callers.
package nl.captcha.servlet;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;

/**
 * Serves a new 200 x 50 captcha image (PNG) on every GET and keeps its captcha in the HTTP session
 * under "simpleCaptcha", where the form actions check the user's answer.
 */
public class SimpleCaptchaServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final int WIDTH = 200;
    private static final int HEIGHT = 50;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Captcha captcha = new Captcha(WIDTH, HEIGHT);
        request.getSession().setAttribute(Captcha.NAME, captcha);
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("image/png");
        ImageIO.write(captcha.getImage(), "png", response.getOutputStream());
    }
}
