/*
 * Handles a Struts form submission that creates many users at once from pasted text, one user per
 * line. protectedExecute checks the caller's create permission and audit hooks, strips script-like
 * markup, splits each line into up to five space-separated fields, and validates every line before
 * anything is created. Any invalid line sends the whole batch back to the input page, with HTML
 * error attributes built by handleInvalidData. convertTODO maps the parsed fields onto a UserDO.
 * userDOs and lineDatas are filled in step, so the failure indexes returned by createUsers can be
 * mapped back to input lines by addErrorMessage.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <pre>
 * This is created for Create Multiple User feature.
 * </pre>
 * 
 */
public class CreateMultipleUserAction extends AbstractAction {

    private static final Logger smLogger = Logger.getLogger(CreateMultipleUserAction.class);

    private static final String GLOBAL_APPLICATION_NAME = "global";

    /**
     * Put before each offending line in an error listing: a line break plus four non-breaking
     * spaces, so each bad line appears indented on its own row.
     */
    private static final String ERROR_MESSAGE_DELIMITER = "<br/>&nbsp;&nbsp;&nbsp;&nbsp;";

    private static final String HTML_LINE = "<br/>";

    /**
     * Request attribute key for the main error text; the input page receives it from empty input,
     * format errors, the user limit and creation failures.
     */
    private static final String ERROR_MESSAGE = "errorMessage";

    private static final String SFMAIN_APPLICATION_NAME = "sfmain";

    private static final String ERROR_MINIMUM_USERNAME_LENGTH = "errorMinimumUsernameLength";

    private static final String ERROR_MAXIMUM_FULLNAME_LENGTH = "errorMaximumFullnameLength";

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            MessagingException, UserLimitExceededException, InvalidLicenseException {
        // The session key is fetched once and passed to both audit verifications and to
        // createUsers.
        UserSessionKey sessionKey = getSessionKey();
        // The permission check runs before any parsing, so an unauthorised caller gets the
        // exception even when only loading the form.
        if (!hasGeneralSiteWidePermission(UserType.CATEGORY_CREATE.CREATE)) {
            throw new RBACPermissionDeniedException();
        }
        // RBAC AUDIT:
        // Verifies an operation performed after successful authentication.
        getUserService().verifyCreateUser(null, new UserSessionKey[] { sessionKey });

        int minimumUsernameLength = SfConfiguration.getConfiguration().getMinimumUsernameLength();
        String ua = request.getHeader("User-Agent");
        // A User-Agent containing "httpunit" loosens license handling: a missing license parameter
        // defaults to ALM in getLicenseType, and an empty license selection no longer blocks
        // creation.
        boolean isHttpTest = ua != null && ua.indexOf("httpunit") != -1;
        // Only submitted requests are processed; otherwise control reaches the final return and
        // the input page is shown.
        if (isSubmitted()) {
            List<LicenseType> licenseType = null;
            String[] licenseTypes = request.getParameterValues("ngLicenseTypes");
            licenseType = getLicenseType(licenseTypes, isHttpTest);
            // Every user in the batch gets the system default locale, not a per-line value.
            Locale userLocale = SfConfiguration.getConfiguration().getSystemDefaultLocale();
            CreateMultipleUserForm form = (CreateMultipleUserForm) actionForm;
            String multipleUserStr = form.getUsers();
            // Removes script elements, elements containing "javascript:" and elements with
            // whitespace followed by "on" inside the opening tag, all case-insensitive and
            // non-greedy; since "." does not match line breaks, each match stays within one line.
            String correctedMultiUserStr = multipleUserStr
                    .replaceAll("(?i)<script.*?>.*?</script.*?>", "")
                    .replaceAll("(?i)<.*?javascript:.*?>.*?</.*?>", "")
                    .replaceAll("(?i)<.*?\\s+on.*?>.*?</.*?>", "").trim();
            // Text that is empty after stripping returns to the form with the generic format error
            // and a fixed detail string.
            if (correctedMultiUserStr.length() == 0 || correctedMultiUserStr.isEmpty()) {
                request.setAttribute(ERROR_MESSAGE, MessageUtil.renderString(request, GLOBAL_APPLICATION_NAME,
                        "error.invalid-usersformat", new Object[] { "Valid User data required" }));
                return findInputForward(actionMapping);
            }
            // A trailing carriage return from CRLF input survives this split but is removed by the
            // per-line trim below.
            String[] userArray = correctedMultiUserStr.split("\n");
            // These flags are indexed by input line, blank lines included, so index i always
            // refers to userArray[i].
            boolean[] isInvalidUserFormat = new boolean[userArray.length];
            boolean[] isInvalidUsernameLength = new boolean[userArray.length];
            boolean[] isInvalidFullnameLength = new boolean[userArray.length];
            // userDOs and lineDatas grow together, one entry per accepted line, so position k in
            // one matches position k in the other.
            List<UserDO> userDOs = new ArrayList<>();
            List<String> lineDatas = new ArrayList<>();
            StringBuffer inValidFormat = new StringBuffer("");
            StringBuffer inValidUsernameLengthData = new StringBuffer("");
            StringBuffer inValidFullnameLengthData = new StringBuffer("");
            for (int i = 0; i < userArray.length; i++) {
                String lineData = userArray[i].trim();
                if (!StringUtil.isEmpty(lineData)) {
                    int readCharacterPosition = 0;
                    boolean inquotes = false;
                    // Slots: username, email, full name, then two optional fields that convertTODO
                    // reads as a "Restricted" marker or a company name.
                    String[] userValues = new String[5];
                    // One-based number of the field being read; it reaches 6 only after a fifth
                    // separator, which the checks below treat as too many fields.
                    int parsedWordInaLine = 1;
                    StringBuffer wordHolder = new StringBuffer();

                    // Splits the line on spaces into username, email, full name and up to two optional
                    // fields; fields from the third on may be quoted, with "" standing for a quote.
                    while (readCharacterPosition < lineData.length()) {
                        char currentChar = lineData.charAt(readCharacterPosition);
                        if (!inquotes) {
                            if (currentChar == '"') {
                                // A quote may open only at the very start of field 3, 4 or 5. Here
                                // position is above zero because two separators were already read
                                // from a trimmed line; a quote anywhere else marks the line
                                // invalid.
                                if (parsedWordInaLine >= 3 && parsedWordInaLine <= 5
                                        && lineData.charAt(readCharacterPosition - 1) == ' ') {
                                    inquotes = true;
                                    readCharacterPosition++;
                                    continue;
                                } else {
                                    isInvalidUserFormat[i] = true;
                                    break;
                                }
                            } else if (currentChar == ' ') {
                                // A space ends the current field; the run of spaces after it is
                                // skipped so several spaces count as one separator.
                                userValues[parsedWordInaLine - 1] = wordHolder.toString();
                                parsedWordInaLine++;
                                wordHolder = new StringBuffer();
                                while (readCharacterPosition + 1 < lineData.length()
                                        && lineData.charAt(readCharacterPosition + 1) == ' ') {
                                    readCharacterPosition++;
                                }
                                readCharacterPosition++;
                                continue;
                            } else {
                                wordHolder.append(currentChar);
                                // Text after a fifth separator marks the line invalid.
                                if (parsedWordInaLine <= 5) {
                                    readCharacterPosition++;
                                } else {
                                    isInvalidUserFormat[i] = true;
                                    break;
                                }
                            }
                        } else {
                            if (currentChar != '"') {
                                wordHolder.append(currentChar);
                                readCharacterPosition++;
                            } else {
                                // Inside quotes a doubled quote stands for one literal quote; both
                                // characters are consumed.
                                if (readCharacterPosition + 1 < lineData.length()
                                        && lineData.charAt(readCharacterPosition + 1) == '"') {
                                    wordHolder.append(lineData.charAt(++readCharacterPosition));
                                    readCharacterPosition++;
                                } else {
                                    // A closing quote must be followed by a space or the end of
                                    // the line. The space appended to the word is later removed by
                                    // trim in convertTODO.
                                    inquotes = false;
                                    if (readCharacterPosition + 1 < lineData.length()
                                            && lineData.charAt(readCharacterPosition + 1) != ' ') {
                                        isInvalidUserFormat[i] = true;
                                        break;
                                    } else {
                                        wordHolder.append(' ');
                                        readCharacterPosition++;
                                    }
                                }
                            }
                        }
                    }
                    // The line is only valid with at least three fields, a non-empty last field
                    // when there are exactly three, and no unclosed quote. Example: jdoe <email>
                    // "Doe, John" Restricted yields slots "jdoe", the email, "Doe, John " and
                    // "Restricted".
                    if (parsedWordInaLine >= 3 && (parsedWordInaLine != 3 || !StringUtil.isEmpty(wordHolder.toString()))
                            && !inquotes) {
                        if (!wordHolder.toString().equals("")) {
                            if (parsedWordInaLine < 6) {
                                userValues[parsedWordInaLine - 1] = wordHolder.toString();
                            } else {
                                isInvalidUserFormat[i] = true;
                            }
                        }
                    } else {
                        isInvalidUserFormat[i] = true;
                    }
                    // Lines that failed parsing are listed HTML-encoded; otherwise convertTODO
                    // builds the user and the content checks run.
                    if (isInvalidUserFormat[i]) {
                        inValidFormat.append(ERROR_MESSAGE_DELIMITER).append(Encoder.encodeHtml(lineData));
                    } else {
                        UserDO userDo = convertTODO(userValues);
                        // This is only reported when the format checks below pass; each line lands
                        // in at most one error list.
                        if (userDo.getUsername().length() < minimumUsernameLength) {
                            isInvalidUsernameLength[i] = true;
                        }
                        // A missing full name or an email rejected by the inherited isValidEmail
                        // or isHostAddress checks counts as a format error and wins over length
                        // problems.
                        if (StringUtil.isEmpty(userDo.getFullName()) || !isValidEmail(userDo.getEmail())
                                || isHostAddress(userDo.getEmail())) {
                            inValidFormat.append(ERROR_MESSAGE_DELIMITER).append(Encoder.encodeHtml(lineData));
                        } else if (isInvalidUsernameLength[i]) {
                            inValidUsernameLengthData.append(Encoder.encodeHtml(userDo.getUsername())).append("; ");
                        } else if (userDo.getFullName().length() > 128) {
                            isInvalidFullnameLength[i] = true;
                            inValidFullnameLengthData.append(Encoder.encodeHtml(userDo.getFullName())).append("; ");
                        } else {
                            userDo.setLocale(userLocale);
                            // Time zone is the server JVM default, not the caller's.
                            userDo.setTimeZone(TimeZone.getDefault());
                            userDo.setStatus(UserStatus.ACTIVE);
                            // apply the selected license types
                            userDo.setLicenseType(licenseType);
                            userDOs.add(userDo);
                            lineDatas.add(lineData);
                        }
                    }
                }
            }

            // Any problem on any line blocks the whole batch, so no user is created from a
            // partially valid submission. A null or empty license list also blocks it unless the
            // request is an httpunit test.
            if (!StringUtil.isEmpty(inValidFormat.toString()) || !StringUtil.isEmpty(inValidUsernameLengthData.toString())
                    || !StringUtil.isEmpty(inValidFullnameLengthData.toString())
                    || (!isHttpTest && (licenseType == null || licenseType.isEmpty()))) {
                handleInvalidData(request, inValidFormat, inValidUsernameLengthData, minimumUsernameLength,
                        inValidFullnameLengthData, licenseType);
                return findInputForward(actionMapping);
            }
            // RBAC AUDIT:
            // Verifies an operation performed after successful authentication.
            try {
                // Checks the license capacity for the number of accepted users before any are
                // created; exceeding it returns to the form with a limit message.
                getUserService().verifyCreateMultipleUser(licenseType, userDOs.size(),
                        new UserSessionKey[] { sessionKey });
            } catch (UserLimitExceededException ex) {
                request.setAttribute(ERROR_MESSAGE, MessageUtil.renderString(request, GLOBAL_APPLICATION_NAME,
                        "error.invalid-userslimitexceeded"));
                return findInputForward(actionMapping);
            }

            // The result is read as five lists of failures, each holding Integer positions into
            // userDOs, which are also positions into lineDatas.
            List invalidUsers = getUserService().createUsers(userDOs, new UserSessionKey[] { sessionKey });

            // All five failure lists are summed. Example: 10 accepted lines with 2 duplicates and
            // 1 over the limit gives 3, so 7 is shown as the success count.
            int invalidUserCount = ((List) invalidUsers.get(0)).size() + ((List) invalidUsers.get(1)).size()
                    + ((List) invalidUsers.get(2)).size() + ((List) invalidUsers.get(3)).size()
                    + ((List) invalidUsers.get(4)).size();

            if (invalidUserCount <= 0) {
                // No Errors in creating Users
                SessionMessages.addSessionMessage(request, SFMAIN_APPLICATION_NAME, "create_users.message.success");
                return findForward(actionMapping, "listUsers");
            } else {
                // The success count is only set when at least one line was created.
                if (lineDatas.size() - invalidUserCount > 0) {
                    request.setAttribute("successCountMessage", MessageUtil.renderString(request, SFMAIN_APPLICATION_NAME, "UsersCreated",
                            new String[] { String.valueOf(lineDatas.size() - invalidUserCount) }));

                }

                StringBuffer invalidUserErrorMessage = addErrorMessage(invalidUsers, lineDatas, request);

                if (!StringUtil.isEmpty(invalidUserErrorMessage.toString())) {
                    // Clears the form's user text before returning to the input page with the
                    // listing of lines that failed.
                    form.reset(actionMapping, request);
                    request.setAttribute(ERROR_MESSAGE, invalidUserErrorMessage.toString());
                    return findInputForward(actionMapping);
                }
            }
        }
        // Reached for unsubmitted requests, and when failures produced an empty error listing.
        return findInputForward(actionMapping);
    }

    /**
     * Returns the parsed selection when the parameter is present, ALM alone for httpunit tests
     * without it, and null otherwise.
     */
    private List<LicenseType> getLicenseType(String[] licenseTypes, boolean isHttpTest) {
        List<LicenseType> licenseType = null;

        if (licenseTypes != null) {
            licenseType = LicenseType.getInstance(Arrays.asList(licenseTypes));
        } else if (isHttpTest && licenseType == null) {
            licenseType = new ArrayList<LicenseType>(Arrays.asList(LicenseType.ALM));
        }
        return licenseType;
    }

    /**
     * Builds one HTML block per non-empty failure list, each with a heading from the global
     * messages and then the encoded input lines. Headings after the first are separated by two
     * line breaks.
     */
    public StringBuffer addErrorMessage(List invalidUsers, List<String> lineDatas, HttpServletRequest request) {
        StringBuffer invalidUserErrorMessage = new StringBuffer();

        for (int itr = 0; itr < invalidUsers.size(); itr++) {
            if (!((List) invalidUsers.get(itr)).isEmpty()) {
                List deepList = (List) invalidUsers.get(itr);
                // List index 2 has no case, so its lines are appended with no heading of their
                // own, after whatever heading came before.
                switch (itr) {
                case 0:
                    invalidUserErrorMessage.append(MessageUtil.renderString(request, GLOBAL_APPLICATION_NAME,
                            "error.invalid-users"));
                    break;
                case 1:
                    if (!StringUtil.isEmpty(invalidUserErrorMessage.toString())) {
                        invalidUserErrorMessage.append(HTML_LINE).append(HTML_LINE);
                    }
                    invalidUserErrorMessage.append(MessageUtil.renderString(request, GLOBAL_APPLICATION_NAME,
                            "error.invalid-usersduplicate"));
                    break;
                case 3:
                    if (!StringUtil.isEmpty(invalidUserErrorMessage.toString())) {
                        invalidUserErrorMessage.append(HTML_LINE).append(HTML_LINE);
                    }
                    invalidUserErrorMessage.append(MessageUtil.renderString(request, GLOBAL_APPLICATION_NAME,
                            "error.invalid-limitexceeded"));
                    break;
                case 4:
                    if (!StringUtil.isEmpty(invalidUserErrorMessage.toString())) {
                        invalidUserErrorMessage.append(HTML_LINE).append(HTML_LINE);
                    }
                    invalidUserErrorMessage.append(MessageUtil.renderString(request, GLOBAL_APPLICATION_NAME,
                            "error.invalid-licenseType"));
                    break;
                }
                for (int deepItr = 0; deepItr < deepList.size(); deepItr++) {
                    invalidUserErrorMessage.append(ERROR_MESSAGE_DELIMITER);
                    // Each entry is cast to Integer and used as an index into lineDatas, so the
                    // server indexes must follow the order of the userDOs passed to createUsers.
                    invalidUserErrorMessage.append(Encoder.encodeHtml(lineDatas.get((Integer) deepList.get(deepItr))));
                }

            }
        }
        return invalidUserErrorMessage;
    }

    /**
     * This method converts String array to UserDO
     * 
     * @param userArray
     * @return userDo
     */
    public UserDO convertTODO(String[] userArray) {
        // Null slots are skipped, so a three-field line leaves the restriction flag and company
        // name at the UserDO defaults.
        UserDO user = new UserDO();
        for (int i = 0; i < userArray.length; i++) {
            if (null != userArray[i]) {
                switch (i) {
                case 0:
                    user.setUsername(userArray[i].trim());
                    break;
                case 1:
                    user.setEmail(userArray[i].trim());
                    break;
                case 2:
                    user.setFullName(userArray[i].trim());
                    break;
                default:
                    // For the optional slots, the first non-blank "Restricted", in any case, sets
                    // the restricted flag. Otherwise the first other non-blank value becomes the
                    // company name, and later values are ignored. Example: "Sales Restricted" and
                    // "Restricted Sales" both give company Sales and a restricted user.
                    if (!userArray[i].trim().equals("")) {
                        if (userArray[i].trim().equalsIgnoreCase("Restricted") && !user.getIsRestrictedUser()) {
                            user.setIsRestrictedUser(true);
                        } else if (null == user.getCompanyName()) {
                            user.setCompanyName(userArray[i].trim());
                        }
                    } else if (i == 4 && user.getIsRestrictedUser()) {
                        user.setCompanyName(userArray[3]);
                    }

                }
            }

        }
        return user;
    }

    /**
     * This method adds error messages if user format, minimum username length, maximum full name length or
     * license type is wrong
     * 
     * @param request
     * @param inValidFormat
     * @param inValidUsernameLengthData
     * @param minimumUsernameLength
     * @param inValidFullnameLengthData
     * @param licenseTypes
     */
    private void handleInvalidData(HttpServletRequest request, StringBuffer inValidFormat,
            StringBuffer inValidUsernameLengthData, int minimumUsernameLength, StringBuffer inValidFullnameLengthData, List<LicenseType> licenseTypes) {
        // Every non-empty error kind gets its own request attribute, so the page can show format,
        // username length, full name length and license errors together.
        if (!StringUtil.isEmpty(inValidFormat.toString())) {
            request.setAttribute(ERROR_MESSAGE, MessageUtil.renderString(request, GLOBAL_APPLICATION_NAME,
                    "error.invalid-usersformat", new Object[] { inValidFormat }));
        }
        if (!StringUtil.isEmpty(inValidUsernameLengthData.toString())) {
            // The message receives the configured minimum as text plus the semicolon-separated
            // encoded usernames.
            request.setAttribute(ERROR_MINIMUM_USERNAME_LENGTH, MessageUtil.renderString(request, SFMAIN_APPLICATION_NAME,
                    "create_multi_user.message.minimum_username_length", new Object[] {
                            Integer.toString(minimumUsernameLength), inValidUsernameLengthData }));
        }
        if (!StringUtil.isEmpty(inValidFullnameLengthData.toString())) {
            request.setAttribute(ERROR_MAXIMUM_FULLNAME_LENGTH, MessageUtil.renderString(request, SFMAIN_APPLICATION_NAME,
                    "create_multi_user.message.maximum_fullname_length", new Object[] { inValidFullnameLengthData }));
        }
        // Only a null license list gets this message; an empty but non-null selection reaches this
        // method without a license error attribute.
        if (licenseTypes==null) {
            request.setAttribute("errorLicense",MessageUtil.renderString(request, SFMAIN_APPLICATION_NAME, "error.empty.licenseType"));
        }

    }

}
