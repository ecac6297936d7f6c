package com.galroto.ctf.ejb.uservault.services;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchJsonPathException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.uservault.domain.UserVault;
import com.galroto.ctf.core.ejb.ProjectHelper;
import com.galroto.ctf.ejb.uservault.domain.UserVaultRepository;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;
import com.jalvinex.sf.server.types.ProjectPath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper class for user vault access.
 *
 */

@Dependent
@SuppressFBWarnings("DM_DEFAULT_ENCODING")
public class UserVaultHelper {

    @Inject
    UserVaultRepository userVaultRepository;

    @Inject ProjectHelper projectHelper;

    private static final Logger LOGGER = Logger.getLogger(UserVaultHelper.class);

    private static final String JSON_TEMPLATE_STRING;

    private static final String JSON_SITE_TEMPLATE;

    static {
        // Each template is read line by line, trimmed and joined without separators into one JSON
        // string. A missing or unreadable resource is only logged and leaves that template empty,
        // so class loading still succeeds.
        final StringBuilder sb = new StringBuilder();
        final StringBuilder siteTemplate = new StringBuilder();
        try (InputStream is = UserVaultHelper.class.getResourceAsStream("/uservault/value-template.json")) {
            try (Scanner scanner = new Scanner(is)) {
                while (scanner.hasNext()) {
                    sb.append(scanner.nextLine().trim());
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to load User Vault value-template.json template : ", ex);
        }
        try (InputStream is = UserVaultHelper.class.getResourceAsStream("/uservault/user-preference-site.json")) {
            try (Scanner scanner = new Scanner(is)) {
                while (scanner.hasNext()) {
                    siteTemplate.append(scanner.nextLine().trim());
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to load User Vault user-preference-site.json template : ", ex);
        }
        JSON_TEMPLATE_STRING = sb.toString();
        JSON_SITE_TEMPLATE = siteTemplate.toString();
    }

    /**
     * Pushes a single value onto the top of recentlyVisited list
     *
     * @param jsonString the json string
     * @param jsonArrayPath the json array path
     * @param valueToBePushed the value to be pushed
     * @param allowDuplicates the allow duplicates
     * @return the string
     */
    @SuppressWarnings("unchecked")
    public <T> String pushOntoArray(final String jsonString, final UserVaultJsonSpec jsonArrayPath, final T valueToBePushed,
            final boolean allowDuplicates) {
        final DocumentContext context = JsonPath.parse(jsonString);
        // PathNotFoundException is thrown if a non-empty valid path could not be found
        List<T> listOfValues = null;
        try {
            // This read only checks that the path exists. A missing key is filled from the value
            // template, and then the list is read again below.
            context.read(jsonArrayPath.getPath(), new Predicate[0]);
        } catch (final PathNotFoundException e) {
            // Hit this exception when path not found. Add key if not exists
            addIfNotExists(context, jsonArrayPath);
        }

        // The list is changed in place. The change has to reach context.jsonString(), because that
        // string is all that is returned.
        listOfValues = context.read(jsonArrayPath.getPath(), new Predicate[0]);
        // Recently visited lists keep their length: the new value goes to the front and one entry
        // leaves. E.g. [a, b, c] push d gives [d, a, b]; push b without duplicates gives [b, a,
        // c].
        if (!jsonArrayPath.isMultipleEntry()) {
            if (allowDuplicates || !listOfValues.contains(valueToBePushed)) {
                listOfValues.remove(listOfValues.size() - 1);
            } else {
                listOfValues.remove(listOfValues.lastIndexOf(valueToBePushed));
            }
            listOfValues.add(0, valueToBePushed);
        } else {
            // Multiple entry lists grow at the end with no size limit. Without duplicates, a value
            // already present leaves the list unchanged.
            if (allowDuplicates) {
                listOfValues.add(valueToBePushed);
            } else if (!allowDuplicates && !listOfValues.contains(valueToBePushed)) {
                listOfValues.add(valueToBePushed);
            }
        }
        return context.jsonString();
    }

    /**
     * Removes the value from array.
     *
     * @param jsonString the json string
     * @param jsonArrayPath the json array path
     * @param valueToBeRemoved the value to be removed
     * @return the string
     */
    public <T> String removeFromArray(final String jsonString, final UserVaultJsonSpec jsonArrayPath, final T valueToBeRemoved) {
        final DocumentContext context = JsonPath.parse(jsonString);
        // PathNotFoundException is thrown if a non-empty valid path could not be found
        List<T> listOfValues = null;
        try {
            listOfValues = context.read(jsonArrayPath.getPath(), new Predicate[0]);
            // List.remove(Object) drops only the first equal element. An absent value or a missing
            // path returns the document unchanged.
            listOfValues.remove(valueToBeRemoved);
        } catch (final PathNotFoundException e) {
            // Even if the path not found, just ignore it and return the context.
        }
        return context.jsonString();
    }

    /**
     * Adds the key from the template if it does not exist.
     *
     * @param context the context
     * @param jsonArrayPath the json array path
     */
    private void addIfNotExists(final DocumentContext context, final UserVaultJsonSpec jsonArrayPath) {
        final String path = jsonArrayPath.getPath();
        // The path must exist in the value template, otherwise PathNotFoundException escapes to
        // the caller of pushOntoArray.
        final Object newValue = JsonPath.read(JSON_TEMPLATE_STRING, path, new Predicate[0]);
        // E.g. $.recentlyVisited.teams gives key teams and parent $.recentlyVisited.
        final String key = path.substring(path.lastIndexOf('.') + 1);
        // Adding new key to the json requires the path of its parent
        // It may happen that the new key is there in parent path also.(Eg $.teams.single.me)
        // we are not handling this scenario now. So throwing exception if that situation arises.
        final String parentKey = path.substring(0, path.lastIndexOf('.'));
        try {
            JsonPath.read(JSON_TEMPLATE_STRING, parentKey, new Predicate[0]);
        } catch (final PathNotFoundException e1) {
            throw new IllegalArgumentException("New key consisting of dot (.) is not handled proper");
        }
        context.put(parentKey, key, newValue, new Predicate[0]);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(final String jsonString, final String jsonPath) throws NoSuchJsonPathException {
        try {
            // The cast is unchecked, so a type mismatch shows up as ClassCastException where the
            // caller assigns the result.
            return (T) JsonPath.read(jsonString, jsonPath, new Predicate[0]);
        } catch (final PathNotFoundException e) {
            throw new NoSuchJsonPathException(jsonPath, e);
        }
    }

    /**
     * Gets the user vault, creating it from the template if it does not exist.
     *
     * @param user the user
     * @param projectId the project id
     * @return the user vault
     */
    public synchronized UserVault getUserVault(final User user, final String projectId) {
        // synchronized locks only this helper instance. With @Dependent scope, each injection
        // point gets its own instance.
        UserVault userVault = userVaultRepository.findUserVault(user, projectId);
        if (userVault == null) {
            // The root project gets the site preference template; every other project gets the
            // value template.
            if (!(projectHelper.getProjectKey(ProjectPath.ROOT_PROJECT_PATH).getGuid().equals(projectId))) {
                userVault = userVaultRepository.create(user, projectId, JSON_TEMPLATE_STRING);
            } else {
                userVault = userVaultRepository.create(user, projectId, JSON_SITE_TEMPLATE);
            }
        }
        return userVault;
    }

}
