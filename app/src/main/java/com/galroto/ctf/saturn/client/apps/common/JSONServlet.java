package com.galroto.ctf.saturn.client.apps.common;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * A JSON Servlet delegator
 *
 * The request body is read as JSON into the input class, one of the execute
 * methods is called, and its result is written back as JSON.
 *
 * Subclasses override one of the execute methods.
 *
 * @param <I>
 *            the input class
 * @param <O>
 *            the output class
 */
public class JSONServlet<I, O> extends HttpServlet {

	private static final long serialVersionUID = 4161633399387320089L;

	private Class<I> mInputClass;

	private JSONMapper mJSONMapper;

	protected static final Logger smLogger = Logger.getLogger(JSONServlet.class);

	/**
	 * With a null input class the body is never parsed and execute receives null input.
	 */
	public JSONServlet() {
		this(null);
	}

	/**
	 * JSON servlet with given input class
	 * 
	 * @param inputClass
	 */
	public JSONServlet(Class<I> inputClass) {
		mInputClass = inputClass;
		mJSONMapper = new JSONMapper();
	}

	/**
	 * GET is handled exactly like POST, including reading the body as JSON.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		O output = null;
		// The content type must be set before getWriter is first called, because the writer's
		// character encoding is fixed when it is obtained.
		resp.setContentType("application/json");

		// prefix that keeps the response from being evaluated as a script
		resp.getWriter().write(")]}',\n");
		try {

			// Parsing happens inside the try, so malformed JSON ends in the generic catch and
			// gives a 500.
			I input = mJSONMapper.read(req.getReader(), mInputClass);
			output = execute(req, resp, input, new SessionImpl(req, resp));

		} catch (AbortEventException e) {
			// Each error branch sets the status before writing its body, because the status cannot
			// change once the response is committed.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			mJSONMapper.write(resp.getWriter(), new ExtraInformation(e.getExceptionId(), "abortEventException", e
			        .getCause().getLocalizedMessage()));
			smLogger.error("abort event exception ", e);
			return;

		} catch (SfSystemException e) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			mJSONMapper.write(resp.getWriter(),
			        new ExtraInformation(e.getExceptionId(), "serverError", e.getCause().getLocalizedMessage()));
			smLogger.error("server exception", e);
			return;

		} catch (Exception e) {
			// Exceptions caused by an IllegalArgumentException are answered with 404 and messageId
			// "invalidPathException". Any other exception gives 500 with no error body.
			if (e.getCause() != null && e.getCause() instanceof IllegalArgumentException) {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				mJSONMapper.write(resp.getWriter(),
				        new ExtraInformation(null, "invalidPathException", e.getCause().getLocalizedMessage()));
				smLogger.error("InvalidPathException", e);
				return;
			} else {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				smLogger.error("server exception", e);
			}
		}

		// Runs on success and on failures that wrote no error body; in the latter case the output
		// is still null.
		mJSONMapper.write(resp.getWriter(), output);

	}

	/**
	 * Overriding this method is optional.
	 * 
	 * Executes the delegated command
	 * 
	 * @param req
	 *            the request
	 * @param resp
	 *            the response
	 * @param input
	 *            the input
	 * @param session
	 *            access to request and session attributes
	 * @return the output
	 */
	protected O execute(HttpServletRequest req, HttpServletResponse resp, I input, Session session) {
		// get userSessionKey and user data
		UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
		UserDO currentUserData = SessionManager.getUserData(req);

		return execute(sessionKey, currentUserData, input, session);
	}

	/**
	 * The default returns null, so a subclass overriding neither execute method answers with JSON
	 * null.
	 */
	protected O execute(UserSessionKey sessionKey, UserDO currentUserData, I input, Session session) {
		return null;
	}

	/**
	 * Extra information for error handling
	 */
	class ExtraInformation {

		/**
		 * Jackson serializes these through the public getters as messageId, exceptionId and
		 * message. exceptionId is null in the 404 case.
		 */
		private String mMessageId;
		private String mExceptionId;
		private String mMessage;

		public ExtraInformation(String exceptionId, String messageId, String message) {
			mExceptionId = exceptionId;
			mMessageId = messageId;
			mMessage = message;
		}

		public String getMessageId() {
			return mMessageId;
		}

		public String getExceptionId() {
			return mExceptionId;
		}

		public String getMessage() {
			return mMessage;
		}

	}

}
