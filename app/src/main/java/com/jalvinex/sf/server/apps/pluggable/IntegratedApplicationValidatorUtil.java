/*
 * Checks the deployment and application descriptors of an integrated application before it is
 * registered or updated. Each check throws an exception carrying a message key, so checking stops
 * at the first rule that fails. validate first checks that the two names agree, then runs the
 * deployment checks, then the application checks, which in turn call validatePrefix and
 * validateConfigParams. A null existing component means a new registration; a non-null one
 * excludes that component from the uniqueness lookups and forbids changing its name, its
 * per-project prefix setting or its existing prefixes. The other public helpers query the
 * pluggable service or the link table, or collect per-project prefix errors into a map.
 */
package com.jalvinex.sf.server.apps.pluggable;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.pluggable.model.IntegratedApplication;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.pluggable.LinkPluggableComponentFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.pluggable.IntegratedApplicationConstants;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class IntegratedApplicationValidatorUtil {

    private static final Logger smLogger = Logger.getLogger(IntegratedApplicationValidatorUtil.class);

    public static void validate(IntegratedAppDeploymentProperties deploymentProperties, IntegratedAppApplicationProperties applicationProperties)
            throws InvalidDeploymentProperties, InvalidApplicationProperties {
        // Passing null as the existing component validates the descriptors as a new application.
        IntegratedApplicationValidatorUtil.validate(deploymentProperties, applicationProperties, null);
    }

    public static void validate(IntegratedAppDeploymentProperties deploymentProperties,
                                IntegratedAppApplicationProperties applicationProperties,
                                IntegratedApplication componentLocal)
            throws InvalidDeploymentProperties, InvalidApplicationProperties {
        // A null application name skips this comparison, but the application checks reject it
        // later as required. A non-null name must equal the deployment name exactly, including
        // case.
        if (applicationProperties.getName() != null && !applicationProperties.getName().equals(deploymentProperties.getName())) {
            throw new InvalidApplicationProperties("error.name.not.match");
        }

        if (componentLocal != null && !componentLocal.getName().equals(applicationProperties.getName())) {
            throw new InvalidApplicationProperties("error.name.cannot.change");
        }

        // The deployment checks run first, so a descriptor with errors in both parts reports the
        // deployment error.
        validateIntegratedAppDeployDescriptor(deploymentProperties, componentLocal);
        validateIntegratedAppApplicationDescriptor(applicationProperties, componentLocal);
    }

    private static void validateIntegratedAppDeployDescriptor(IntegratedAppDeploymentProperties deploymentProperties,
                                                              IntegratedApplication componentLocal)
            throws InvalidDeploymentProperties {
        // Name
        if (deploymentProperties.getName() == null || "".equals(deploymentProperties.getName().trim())) {
            throw new InvalidDeploymentProperties("errors.name.required");
        }
        // Base Url
        if (deploymentProperties.getBaseurl() == null || "".equals(deploymentProperties.getBaseurl().trim())) {
            throw new InvalidDeploymentProperties("errors.baseurl.required");
        }
        // Go Url
        if (deploymentProperties.getGourl() == null || "".equals(deploymentProperties.getGourl().trim())) {
            throw new InvalidDeploymentProperties("errors.gourl.required");
        }
        // End point
        if ((deploymentProperties.getEndpoint() == null) || "".equals(deploymentProperties.getEndpoint().trim())) {
            throw new InvalidDeploymentProperties("errors.endpoint.required");
        }
        //Base URL is not unique
        if (isComponentExists(componentLocal, deploymentProperties.getBaseurl())) {
            throw new InvalidDeploymentProperties("error.object.already.exists.base.url");
        }

        // isBaseapp = should be  true or false
        if (deploymentProperties.getIsBaseApp() != null && !Boolean.TRUE.toString().equals(deploymentProperties.getIsBaseApp())
                && !Boolean.FALSE.toString().equals(deploymentProperties.getIsBaseApp())) {
            throw new InvalidDeploymentProperties("error.object.isbaseapp.have.incorrect.value");
        }

        // The service type is optional: null or "" passes. Otherwise it must be REST or SOAP in
        // any case, so "rest" passes and "GRPC" fails with the value as the message argument.
        String serviceType = deploymentProperties.getServicetype();
        if (serviceType != null && !serviceType.equals("")
                && !((serviceType.equalsIgnoreCase("REST") || (serviceType.equalsIgnoreCase("SOAP"))))) {
            throw new InvalidDeploymentProperties("error.service.type.not.supported", new String[]{serviceType});
        }
    }

    /**
     * Required fields are checked first, in a fixed order. Later steps such as validatePrefix
     * dereference the prefix and the per-project flag, and they rely on those required checks
     * having run.
     */
    private static void validateIntegratedAppApplicationDescriptor(
            IntegratedAppApplicationProperties applicationProperties,
            IntegratedApplication componentLocal)
            throws InvalidApplicationProperties {
        // Name
        if (applicationProperties.getName() == null ||
                "".equals(applicationProperties.getName().trim())) {
            throw new InvalidApplicationProperties("errors.name.required");
        }
        // Description
        if (applicationProperties.getDescription() == null ||
                "".equals(applicationProperties.getDescription().trim())) {
            throw new InvalidApplicationProperties("errors.description.required");
        }
        // Permission
        if (applicationProperties.getPermissions() == null ||
                (applicationProperties.getPermissions().isEmpty())) {
            throw new InvalidApplicationProperties("errors.permission.required");
        }
        // Prefix
        if (applicationProperties.getPrefix() == null || "".equals(applicationProperties.getPrefix().trim())) {
            throw new InvalidApplicationProperties("errors.prefix.required");
        }

        // Per Project prefix?
        if (applicationProperties.getRequireprefixproject() == null || "".equals(applicationProperties.getRequireprefixproject().trim())) {
            throw new InvalidApplicationProperties("errors.require.per.project.prefix.required");
        }

        // SCM integration?
        if (applicationProperties.getRequirescmintegration() == null || "".equals(applicationProperties.getRequirescmintegration().trim())) {
            throw new InvalidApplicationProperties("errors.require.scm.integration.required");
        }
        // Page Component Required    
        if (applicationProperties.getPageComponent() == null) {
            throw new InvalidApplicationProperties("errors.page.component.required");
        }
        // Config Param Required
        if (applicationProperties.getConfigParams() == null) {
            throw new InvalidApplicationProperties("errors.config.parameter.required");
        }
        // Name is not unique
        if (isComponentNameExists(componentLocal, applicationProperties.getName())) {
            throw new InvalidApplicationProperties("error.object.already.exists.name");
        }
        //  Per project prefix requirement cannot be changed
        if (componentLocal != null &&
                !componentLocal.getPrefixInXml().equals(applicationProperties.getRequireprefixproject())) {
            throw new InvalidApplicationProperties("error.require.per.project.prefix.cannot.change");
        }
        // Prefix validation
        validatePrefix(applicationProperties, componentLocal);


        //Config param validation
        validateConfigParams(applicationProperties.getConfigParams());

        //Global Config param validation
        validateConfigParams(applicationProperties.getGlobalConfigParams());

        //Page component fields validation
        if (applicationProperties.getPageComponent().getRequirePageComponent().equals("true")) {
            if (applicationProperties.getPageComponent().getPageComponentDetails() == null
                    || applicationProperties.getPageComponent().getPageComponentDetails().getInputtype() == null
                    || applicationProperties.getPageComponent().getPageComponentDetails().getDescription() == null
                    || applicationProperties.getPageComponent().getPageComponentDetails().getResultformat() == null
                    || applicationProperties.getPageComponent().getPageComponentDetails().getTitle() == null) {
                throw new InvalidApplicationProperties("error.page.component.details.required");
            }
        }
        // String idPattern compilation
        if (applicationProperties.getIdPattern() != null) {
            try {
                // The pattern is compiled only to check its syntax. The compiled result is
                // discarded, and the syntax error message becomes the message argument.
                Pattern.compile(applicationProperties.getIdPattern());
            } catch (PatternSyntaxException e) {
                throw new InvalidApplicationProperties("error.regex.invalid", new Object[]{e.getMessage()});
            }
        }

        // isSearchSupported = should be  true or false
        if (applicationProperties.getIsSearchSupported() != null &&
                !Boolean.TRUE.toString().equals(applicationProperties.getIsSearchSupported()) &&
                !Boolean.FALSE.toString().equals(applicationProperties.getIsSearchSupported())) {
            throw new InvalidApplicationProperties("error.object.issearchsupported.have.incorrect.value");
        }

        // projectPerm becomes true once a non-tool-admin permission, or the permission that sets
        // default access, is seen. defaultAccessPerm becomes true once a permission maps default
        // access to "View". For example, [Admin(toolAdmin=true), Edit(no mapping)] sets
        // projectPerm only, so the check after the loop throws error.permission.default.not.found;
        // a list of tool-admin permissions only passes.
        boolean projectPerm = false;
        boolean defaultAccessPerm = false;

        for (IntegratedAppApplicationProperties.Permission perm : applicationProperties.getPermissions()) {

            String is_tool_admin = perm.getToolAdmin();
            // A missing or blank toolAdmin value counts as "false".
            is_tool_admin = (is_tool_admin != null && is_tool_admin.trim().length() != 0) ? is_tool_admin : "false";

            // A tool-admin permission may not carry a default-access mapping.
            if (perm.getDapMappedTo() != null && is_tool_admin.equalsIgnoreCase("true")) {
                throw new InvalidApplicationProperties("error.permission.invalid.1", new Object[]{perm.getName()});
            }

            // Only one permission may carry a default-access mapping, and it must map to exactly
            // "View". A second mapping fails with invalid.3 even if it is also "View".
            if (!defaultAccessPerm && perm.getDapMappedTo() != null) {
                if (perm.getDapMappedTo().equals("View")) {
                    projectPerm = true;
                    defaultAccessPerm = true;
                } else {
                    throw new InvalidApplicationProperties("error.permission.invalid.2", new Object[]{perm.getName()});
                }
            } else if (defaultAccessPerm && perm.getDapMappedTo() != null) {
                throw new InvalidApplicationProperties("error.permission.invalid.3");
            } else if (!projectPerm && is_tool_admin.equalsIgnoreCase("false")) {
                projectPerm = true;
            }

        }
        if (projectPerm && !defaultAccessPerm) {
            throw new InvalidApplicationProperties("error.permission.default.not.found");
        }

        // An English bundle is required when bundles are given
        List bundleList = applicationProperties.getBundles();
        boolean defaultBundleFound = false;
        if (bundleList != null && !bundleList.isEmpty()) {
            for (Iterator it = bundleList.iterator(); it.hasNext();) {
                IntegratedAppApplicationProperties.Bundle bundle = (IntegratedAppApplicationProperties.Bundle) it.next();
                // Only the language part is compared, and Locale lowercases it, so a bundle locale
                // of "EN" or "en" both count as English.
                if ((new Locale(bundle.getLocale()).getLanguage()).equals(Locale.ENGLISH.getLanguage())) {
                    defaultBundleFound = true;
                }
            }
            if (!defaultBundleFound) {
                throw new InvalidApplicationProperties("error.bundle.english.not.found");
            }
        }

        // License
        String license = applicationProperties.getLicense();
        if (StringUtils.isNotEmpty(license)) {
            // Each comma-separated entry must equal a LicenseType value exactly. Entries are not
            // trimmed, so in "A, B" the entry " B" is checked with its leading space.
            String[] requiredLicenses = license.split(",");
            List<LicenseType> validLicenseList = Arrays.asList(LicenseType.values());
            List<String> validLicenses = validLicenseList.stream().map(v -> v.getValue()).collect(Collectors.toList());

            for (String requiredLicense : requiredLicenses) {
                if (!validLicenses.contains(requiredLicense)) {
                    throw new InvalidApplicationProperties("error.license.invalid", new Object[]{requiredLicense});
                }
            }
        }
    }

    private static void validateConfigParams(List<IntegratedAppApplicationProperties.Param> paramList) throws InvalidApplicationProperties {
        // Each parameter is checked on its own, and the first failing parameter's title goes into
        // the message. An empty list passes.
        for (IntegratedAppApplicationProperties.Param param : paramList) {
            if ("snippet".equals(param.getParamType()) || "global".equals(param.getParamType())) {
                continue;
            }
            String title = param.getTitle();
            String valueType = param.getValuetype();
            String value = StringUtils.trim(param.getDefaultvalue());
            int maxLength = param.getMaxlength();
            // Default maxLen considered when it's blank in descriptor.
            maxLength = maxLength == 0 ? 15 : maxLength;
            if (value == null || "".equals(value)) {
                throw new InvalidApplicationProperties("error.require.parameter.value", new String[]{title});
            }

            try {
                if (valueType == null || "".equals(valueType)) {
                    // This exception is not a NumberFormatException, so it passes straight through
                    // the catch below.
                    throw new InvalidApplicationProperties("error.require.parameter.value.type", new String[]{title});
                } else if (valueType.equals("Integer") || valueType.equals("Long")) {
                    // Integer values are parsed as long, so a value such as 3000000000 passes for
                    // an Integer parameter.
                    Long.parseLong(value);
                } else if (valueType.equals("Float")) {
                    Float.parseFloat(value);
                } else if (param.getDisplaytype().equalsIgnoreCase("TEXT") && value.length() > maxLength) {
                    throw new InvalidApplicationProperties("error.parameter.value.maxlength", new String[]{title});
                }
            } catch (NumberFormatException e) {
                throw new InvalidApplicationProperties("error.invalid.parameter.value", new String[]{title});
            }
        }
    }

    /**
     * Returns true when a component with this base URL is found and either no existing component
     * was given or the found one has a different GUID. Any exception from the lookup or the key
     * building returns false, so a failed lookup counts as no clash.
     */
    public static boolean isComponentExists(IntegratedApplication componentLocal, String baseUrl) {
        try {
            IntegratedApplication existingComponent = ServiceUtil.getPluggableService().
                    findByPluggableComponentUrl(baseUrl, new UserSessionKey[0]);
            if (componentLocal == null) {
                return true;
            }
            PluggableComponentKey existingKey = new PluggableComponentKey(existingComponent.getId());
            PluggableComponentKey currentKey = new PluggableComponentKey(componentLocal.getId());
            if (!existingKey.getGuid().equals(currentKey.getGuid())) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
        }
        return false;
    }

    /*
 * This method verifies the prefix value of the descripter
 * 1. Verifies the syntax of the prefix
 * 2. Verifies the duplicat prefix
 * 3. Verifies and checks disallowed changes in integrated app configuration
 * 
 */
    public static void validatePrefix(IntegratedAppApplicationProperties applicationProperties, IntegratedApplication componentLocal) throws InvalidApplicationProperties {
        // Callers must pass a non-null prefix and per-project flag; validate guarantees this
        // through its required-field checks.
        String prefix = applicationProperties.getPrefix();
        // A comma makes the value a list of prefixes, such as "AB,CD".
        boolean isMultiPrefix = prefix.contains(",");
        boolean requirePerProjectPrefix = applicationProperties.getRequireprefixproject().equals("true");
        PluggableService plugService = ServiceUtil.getPluggableService();

        //Prefix provided does not match the prefix syntax
        if (!(IntegratedApplicationConstants.PREFIX_PATTERN.matcher(prefix).matches())) {
            throw new InvalidApplicationProperties("errors.prefix.must.contain.only.alphanumeric", new Object[]{prefix});
        }

        //Prefix exceeds limit
        if (prefix.length() > 128) {
            throw new InvalidApplicationProperties("errors.multiprefix.exceeds.limit", new Object[]{prefix});
        } else if (isMultiPrefix) {
            //for multi prefix
            if (requirePerProjectPrefix) {
                throw new InvalidApplicationProperties("error.object.mismatch.condition.prefix.perproject");
            }
            
            String[] prefixArr = applicationProperties.getPrefix().split(",");
            List<String> lengthyPrefixList = new ArrayList<String>();
            for (String iPrefix : prefixArr) {
                if (iPrefix.length() > 6) {
                    lengthyPrefixList.add(iPrefix);
                }
            }
            //lengthy prefix exists
            if (!lengthyPrefixList.isEmpty()) {
                throw new InvalidApplicationProperties("errors.prefix.exceeds.limit", new Object[]{lengthyPrefixList});
            }
        } else if (prefix.length() > 6) {
            List<String> errorPrerix = new ArrayList<String>();
            errorPrerix.add(prefix);
            throw new InvalidApplicationProperties("errors.prefix.exceeds.limit", new Object[]{errorPrerix});
        }

        //To ensure immutability of multi prefix configuration in which the prefixes in descriptor must keep the existing prefixes
        List<String> oldList = new ArrayList<String>();
        List<String> newList = new ArrayList<String>();
        // On update, every old prefix must still be present, compared in uppercase. With old
        // "AB,CD", the new value "ab,cd,ef" passes but "AB,EF" fails. An old single prefix may
        // grow into a list, such as "AB" to "AB,CD".
        if (null != componentLocal && isMultiPrefix) {
            oldList.addAll(Arrays.asList(componentLocal.getPrefix().toUpperCase().split(",")));
            newList.addAll(Arrays.asList(prefix.toUpperCase().split(",")));

            if (oldList.size() > newList.size() || !newList.containsAll(oldList)) {
                throw new InvalidApplicationProperties("error.prefix.invalid.change");
            }
        }

        //Prefix contains duplicate values
        if (isMultiPrefix) {
            List<String> givenPrefixes = Arrays.asList(prefix.split(","));
            Set<String> innerDuplicateSet = new LinkedHashSet<String>(givenPrefixes);
            // This comparison is case-sensitive, so "AB,AB" fails here. "AB,ab" passes here, but
            // the clash loop below reports it, because both entries uppercase to AB.
            if (innerDuplicateSet.size() < givenPrefixes.size()) {
                throw new InvalidApplicationProperties("errors.prefix.contains.duplicate", new Object[]{givenPrefixes});
            }
        }

        // addedPrefix holds only the prefixes that still need checking against other applications.
        List<String> addedPrefix = new ArrayList<String>();
        if (isMultiPrefix) {
            addedPrefix = Arrays.asList(prefix.split(","));
        } else {
            addedPrefix.add(prefix);
        }

        if (null != componentLocal) {
            //delta
            if (isMultiPrefix) {
                // On update, only the newly added prefixes are checked, already in uppercase. With
                // old "AB,CD" and new "AB,CD,EF", only EF is checked.
                newList.removeAll(oldList);
                addedPrefix = newList;
            } else // attempt to change prefix which is not allowed
            if (!componentLocal.getPrefix().toUpperCase().equals(prefix.toUpperCase())) {
                throw new InvalidApplicationProperties("error.prefix.cannot.change");
            } else { // same as existing value - no need to validate
                addedPrefix.clear();
            }
        }

        //the given prefix should not clash with prefixes of other integrated app factory
        Set<String> currentIAFPrefixes = new HashSet<String>();
        currentIAFPrefixes = plugService.listAllPrefixes(true, new UserSessionKey[0]);
        Set<String> duplicatePrefixSet = new LinkedHashSet<String>();
        for (String givenPrefix : addedPrefix) {
            // add returns false when the uppercased prefix is already present, whether from
            // another application or from an earlier entry of this list.
            if (!currentIAFPrefixes.add(givenPrefix.toUpperCase())) {
                duplicatePrefixSet.add(givenPrefix.toUpperCase());
            }
        }
        if (!duplicatePrefixSet.isEmpty()) {
            throw new InvalidApplicationProperties("errors.prefix.duplicate", new Object[]{duplicatePrefixSet});
        }
    }

    /**
     * For a new application, any match by name returns true. On update, the result is false as
     * soon as a match shares the existing component's GUID, and true otherwise, including when
     * nothing matches. Any exception returns false.
     */
    public static boolean isComponentNameExists(IntegratedApplication componentLocal, String name) {
        try {
            Collection<IntegratedApplication> list = ServiceUtil.getPluggableService().
                    findByPluggableComponentName(name, new UserSessionKey[0]);
            if (componentLocal == null) {
                if (list.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                IntegratedApplication existingComponent = (IntegratedApplication) iterator.next();
                IntegratedApplication currentComponent = componentLocal;
                if (new PluggableComponentKey(existingComponent.getId()).getGuid().
                        equals(new PluggableComponentKey(currentComponent.getId()).getGuid())) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Matching is done in uppercase, but results keep the caller's case. Input with a comma always
     * returns a bracketed list string, "[]" when nothing clashes. A single prefix returns itself
     * when it clashes and null otherwise.
     */
    public static String findAllDuplicatePrefixes(String prefix) {
        String message = null;
        PluggableService plugService = ServiceUtil.getPluggableService();
        Set<String> prefixList = plugService.listAllPrefixes(true, new UserSessionKey[0]);
        if (prefix.contains(",")) {
            String[] prefixArr = prefix.split(",");
            Set<String> duplicatePrefixSet = new LinkedHashSet<String>();
            for (int ctr = 0; ctr < prefixArr.length; ctr++) {
                if (prefixList.contains(prefixArr[ctr].toUpperCase())) {
                    duplicatePrefixSet.add((prefixArr[ctr]));
                }
            }
            return duplicatePrefixSet.toString();
        } else if (!prefix.contains(",") && prefixList.contains(prefix.toUpperCase())) {
            return prefix;
        }
        return message;
    }

    public static boolean isPrefixExists(String prefix) {
        try {
            // Any exception from the lookup is treated as no such prefix.
            Collection plugComponents = ServiceUtil.getPluggableService().findByPluggableComponentPrefix(prefix, new UserSessionKey[0]);
            if (plugComponents == null || plugComponents.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The permission is taken to exist when the finder returns without throwing; any exception
     * means it does not.
     */
    public static boolean isPermissionExists(String plugId, String permName) {
        try {
            ServiceUtil.getPluggableService().findByPluggableIdAndPermission(plugId, permName, new UserSessionKey[0]);
        } catch (Exception fe) {
            return false;
        }
        return true;
    }

    public static boolean isDefaultPermissionExists(String plugId, String dapMappedTo) {
        try {
            // A blank mapping returns false without querying the service.
            if (dapMappedTo == null || dapMappedTo.equals("")) {
                return false;
            }
            ServiceUtil.getPluggableService().findByPlugIdAndDefaultPerm(plugId, dapMappedTo, new UserSessionKey[0]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Queries the link table for a row with both the project's id and the component's GUID; a
     * single row is enough to return true.
     */
    public static boolean isAssociatedToProject(Project project, PluggableComponentKey pckey) {

        Query query = new Query();

        LinkPluggableComponentFields linkPlugFields = new LinkPluggableComponentFields();

        FieldElement projectId = query.addMember(linkPlugFields.project().id(), "projectId");
        FieldElement plugId = query.addMember(linkPlugFields.pluggableId().id(), "plugid");

        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, project.getId()));
        query.addWhere(new EqualityClause(plugId, EqualityClause.EQUALS, pckey.getGuid()));
        query.addSelect(plugId);

        List list = query.execute();

        return !list.isEmpty();
    }

    /**
     * Adds at most one entry to errMap per call. The key is "Prefix", the limit "6", or the
     * clashing prefix string; for example, "ABCDEFG" adds "6" mapped to
     * errors.prefix.exceeds.limit.
     */
    public static void validateProjectPrefix(Map errMap, String projectPath, String prefix) {
        if (prefix != null && !prefix.equals("")) {
            if (prefix.contains(",")) {
                errMap.put("Prefix", "errors.prefix.must.not.contain.comma");
            } else {
                // The duplicate lookup runs before the syntax check, so the service is queried
                // even for a prefix that is rejected for its syntax.
                String duplicatePrefix = IntegratedApplicationValidatorUtil.findAllDuplicatePrefixes(prefix);
                //Prefix provided does not match the prefix syntax
                if (!(IntegratedApplicationConstants.PREFIX_PATTERN.matcher(prefix).matches())) {
                    errMap.put("Prefix", "errors.prefix.must.contain.only.alphanumeric");
                } //Prefix exceeds limit
                else if (prefix.length() > 6) {
                    errMap.put(String.valueOf(6), "errors.prefix.exceeds.limit");
                } else if (!projectPath.startsWith("templates.") && !projectPath.startsWith("pgroups.") &&
                        !StringUtil.isEmpty(duplicatePrefix)) {
                    errMap.put(duplicatePrefix, "errors.prefix.duplicate");
                }
            }
        } else {
            errMap.put("Prefix", "error.required");
        }
    }
}
