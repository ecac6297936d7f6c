/*
 * Handles user lookups, creation of special, SAML and requested users, license and status changes,
 * and special-user removal. Validation, permission checks, counting and the final update are
 * delegated to UserHelperBean, and persistence goes through UserRepository. License availability
 * comes from the access-control user limits and the per-license counts from UserHelperBean:
 * getValidUserLicenseTypes filters a fixed license list through validUserLicenses, and
 * createSamlUser takes the first license that survives. Updates load a detached copy as the
 * original, change a second copy, and hand both to UserHelperBean.setUserData. After creating a
 * user or changing licenses, the code calls userCountNeedsRefresh to mark the helper's counts
 * stale.
 */
package com.galroto.ctf.ejb.user.services;

import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.configuration.Configuration;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.LastSuperUserException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.UserStatus;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.user.domain.UserLogin;
import com.galroto.ctf.common.services.access.AccessControlService;
import com.galroto.ctf.common.services.configuration.ConfigurationService;
import com.galroto.ctf.common.services.event.EventService;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.user.domain.UserLoginRepository;
import com.galroto.ctf.ejb.user.domain.UserRepository;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.server.user.jpa.JPAUser;
import com.galroto.ctf.server.user.jpa.JPAUserLicense;
import com.galroto.ctf.user.ejb.impl.UserHelperBean;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * CDI dependent scope gives each injection point its own instance, and the bean holds no mutable
 * state besides its injected collaborators.
 */
@Dependent
public class RestrictedUserHelperBean {

    @Inject
    private UserRepository userRepository;

    @Inject
    private UserLoginRepository userLoginRepository;

    @Inject
    private MessagingService messagingService;

    @Inject
    private ConfigurationService configurationService;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private EventService eventService;

    @Inject
    private TransactionService transactionService;

    @Inject
    private UserHelperBean userHelperBean;

    /**
     * Prefix passed to GuidGenerator when a pending user needs an activation code.
     */
    private static final String ACTV_PRE = "actv";

    /**
     * A null email yields null rather than an empty Iterable, so callers must null-check.
     * Otherwise the address is lowercased with the default locale before querying non-removed
     * users.
     */
    public Iterable<User> listUsersByAllEmail(String email) {
        if (email == null) {
            return null;
        }
        return this.userRepository.findNonRemovedUsersByAllEmails(email.toLowerCase());
    }

    public User getActiveUserDataForEmail(String email)
            throws InvalidUserEmailException {
        Iterable<User> users = this.userRepository.findActiveUsersByEmail(email);
        return getUserData(users, email);
    }

    public User getUserDataForFullnameAndEmail(String fullname, String email)
            throws InvalidUserEmailException {
        Iterable<User> userLocals = this.userRepository.findUsersByFullnameAndEmail(fullname, email);
        // The failure message joins both inputs with a colon, so full name Ann and email x give
        // "Ann:x".
        return getUserData(userLocals, fullname + ":" + email);
    }

    /**
     * Returns the first user in iteration order and ignores any further matches. A null Iterable
     * and an empty one both raise InvalidUserEmailException with the given message.
     */
    private User getUserData(Iterable<User> users, String message)
            throws InvalidUserEmailException {
        if (users == null) {
            throw new InvalidUserEmailException(message);
        }
        User user = null;
        Iterator iter = users.iterator();
        if (iter.hasNext()) {
            user = (User) iter.next();
            return user;
        }
        throw new InvalidUserEmailException(message);
    }


    /**
     * The stored copy is reloaded by id and used as the baseline, and an unknown id fails with
     * NoSuchObjectException before anything is delegated. This path passes true as the third
     * argument, while setLicense and setStatus pass false.
     */
    public void setUserData(User user)
            throws VersionMismatchException, NoSuchObjectException,
            LastSuperUserException, IllegalUserModificationException,
            UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException {
        User originalUser = this.userRepository.findUserByIdDetached(user.getId());
        if (originalUser == null) {
            throw new NoSuchObjectException(user.getId());
        }

        this.userHelperBean.setUserData(originalUser, user, true);
    }




    /**
     * Only super users get past the check. The create permission flag is read first and used both
     * for username validation and to decide whether the repository create runs. License
     * verification and the user-limit check run only for a non-empty license list, so a null or
     * empty list reaches create unchecked. The result is always re-read by username, which throws
     * InvalidUsernameException if no special user is found.
     */
    public User createSpecialUser(String username, String fullName, String locale, List<String> licenseTypes)
            throws InvalidUsernameException, NameAlreadyExistsException,
            InvalidUserFullNameException, PermissionDeniedException,
            UserLimitExceededException, InvalidLicenseException {
        boolean currentUserCanCreateUsers = this.userHelperBean.hasSiteWideUserPermission(UserType.CATEGORY_CREATE.CREATE);
        User currentUserData = this.userHelperBean.getCurrentUserData();
        if(!currentUserData.isSuperUser())
            throw new PermissionDeniedException("User does not have permissions to create a special user");
        this.userHelperBean.validateUsername(username, currentUserCanCreateUsers);
        if(licenseTypes != null && licenseTypes.size() != 0){
            List<LicenseType> licenses = LicenseType.fromSaturn(licenseTypes);
            licenses = this.userHelperBean.getVerifiedLicenseType(licenses,true);
            this.userHelperBean.verifyUserLimit(true,licenses);
        }
        Configuration configDO = this.configurationService.getConfiguration();

        this.userHelperBean.validateFullName(fullName, configDO);
        if (currentUserCanCreateUsers) {
            // Special users get a fixed placeholder email and the server's default time zone. The
            // ninth argument is the special-user flag, set to true, and the creator's id is
            // recorded.
            User user = this.userRepository.create(username, "NoEmailForSpecialUser", fullName, null,
                    locale, TimeZone.getDefault().getID(), false, false, true,
                    UserStatus.ACTIVE.toString(), licenseTypes, null, currentUserData.getId());
            user.setEulaAccepted(true);
        }
        // Marks the helper's user counts stale so later count-based checks include this user.
        this.userHelperBean.userCountNeedsRefresh();
        return getSpecialUserByUsername(username);
    }

    /**
     * Also restricted to super users, but the username is always validated with true and exactly
     * one license is assigned. An empty or null email becomes "ChangeIt", and an empty or null
     * full name falls back to the username, so username jdoe with no name gets full name jdoe.
     */
    public User createSamlUser(String username, String email, String fullName, String locale)
            throws
            PermissionDeniedException, InvalidUsernameException, NameAlreadyExistsException, InvalidUserFullNameException, UserLimitExceededException {
        boolean currentUserCanCreateUsers = this.userHelperBean.hasSiteWideUserPermission(UserType.CATEGORY_CREATE.CREATE);
        User currentUserData = this.userHelperBean.getCurrentUserData();
        if(!currentUserData.isSuperUser())
            throw new PermissionDeniedException("User does not have permissions to create a special user");
        this.userHelperBean.validateUsername(username, true);
        List<String> licenseTypes = new ArrayList<String>();
        // Takes the first license with a free seat in the fixed order ALM, SCM, COLLABORATION,
        // DEVOPS, VC, TRACKERS, FORGEIQ, so ALM is chosen whenever it has room. If none has room,
        // UserLimitExceededException is thrown.
        LicenseType licenseType = this.getAvailableLicenseType().get(0);
        licenseTypes.add(licenseType.getValue());
        Configuration configDO = this.configurationService.getConfiguration();
        String userEmail ;
        if (email != null && !(email.length() == 0)) {
            userEmail = email;
        } else {
            userEmail = "ChangeIt";
        }
        String userFullName;
        if (fullName != null && !(fullName.length() == 0)) {
            userFullName = fullName;
        } else {
            userFullName = username;
        }
        this.userHelperBean.validateFullName(userFullName, configDO);
        if (currentUserCanCreateUsers) {
            User user = this.userRepository.create(username, userEmail, userFullName, null, locale,
                    TimeZone.getDefault().getID(), false, false, false,
                    UserStatus.ACTIVE.toString(), licenseTypes, null, currentUserData.getId());
            user.setEulaAccepted(true);
        }

        this.userHelperBean.userCountNeedsRefresh();
        // Returns the user re-read by username, not the entity returned by create.
        return this.userHelperBean.getUserData(username);
    }


    /**
     * Keeps the LinkedHashSet order from getValidUserLicenseTypes. An empty set means no license
     * can take one more user.
     */
    private List<LicenseType> getAvailableLicenseType()
            throws UserLimitExceededException {
        Set<LicenseType> licenseTypes = getValidUserLicenseTypes(null);
        List<LicenseType> licenses = new ArrayList<LicenseType>();
        if (licenseTypes.size() > 0) {
            licenses.addAll(licenseTypes);
        } else {
            throw new UserLimitExceededException();
        }
        return licenses;

    }

    /**
     * With null or empty current licenses, returns the fixed licenses that can take one more user.
     * Otherwise, if canChangeLicense approves, returns the current licenses followed by the free
     * ones, and if it does not, returns an empty set.
     */
    public Set getValidUserLicenseTypes(List<LicenseType> currentUserLicense) {

        Set<LicenseType> validLicenseSet = new LinkedHashSet<LicenseType>();
        Map<String, Integer> userLimitMap = this.accessControlService.getUserLimit();
        List<LicenseType> licenses = new ArrayList<LicenseType>();
        licenses.add(LicenseType.ALM);
        licenses.add(LicenseType.SCM);
        licenses.add(LicenseType.COLLABORATION);
        licenses.add(LicenseType.DEVOPS);
        licenses.add(LicenseType.VC);
        licenses.add(LicenseType.TRACKERS);
        licenses.add(LicenseType.FORGEIQ);
        // A countOfUsers of 1 asks whether one additional user fits each license.
        List<LicenseType> validLicenses = validUserLicenses(licenses, userLimitMap, 1);
        if (currentUserLicense == null || currentUserLicense.size() ==0) {
            validLicenseSet.addAll(validLicenses);
        } else if (canChangeLicense(currentUserLicense, validLicenses)) {
            validLicenseSet.addAll(currentUserLicense);
            validLicenseSet.addAll(validLicenses);
            // A current ALM holder always gets SCM offered, even when SCM has no free seat.
            if (currentUserLicense.contains(LicenseType.ALM) && !validLicenseSet.contains(LicenseType.SCM))
                validLicenseSet.add(LicenseType.SCM);
        }
        return validLicenseSet;
    }

    /**
     * Mutates newLicenseType down to the licenses not already held. No additions returns true;
     * otherwise every addition must pass validUserLicenses again against freshly read limits.
     */
    private boolean canChangeLicense(List<LicenseType> originalLicenseType, List<LicenseType> newLicenseType) {
        newLicenseType.removeAll(originalLicenseType);
        if (newLicenseType.size() == 0)
            return true;
        Map<String, Integer> userLimitMap = this.accessControlService.getUserLimit();
        if (validUserLicenses(newLicenseType, userLimitMap, 1).size() == newLicenseType.size())
            return true;
        return false;
    }


    public User createUserFromRequest(String username, String email, String fullName, String companyName
            , String locale, String timeZone, UserStatus status, List<LicenseType> licenseType, boolean isSuperUser
            , boolean isRestrictedUser, String md5Password, String approvalComment)
            throws NameAlreadyExistsException, UserLimitExceededException, InvalidLicenseException {
        // Licenses are verified before the username availability check, so an invalid license
        // fails first.
        licenseType = this.userHelperBean.getVerifiedLicenseType(licenseType,false);

        if (!this.userHelperBean.usernameAvailableInUserTable(username)) {
            throw new NameAlreadyExistsException(username);
        }
        String activationCode = null;
        // Compares string forms, so only a PENDING status gets an activation code and every other
        // status stores null.
        if (status.toString().equals(UserStatus.PENDING.toString())) {
            activationCode = GuidGenerator.newGuid(ACTV_PRE);
        }
        if (locale == null) {
            locale = this.configurationService.getConfiguration()
                    .getSystemDefaultLocale().toString();
        }

        User user = this.userRepository.create(username, email, fullName
                , companyName
                , locale
                , timeZone
                , isSuperUser
                , isRestrictedUser, false, status.toString()
                , licenseType.stream().map(licence -> licence.toString()).collect(Collectors.toList())
                , activationCode
                , this.transactionService.getCurrentUserKey());

        // The password and activation email come after the row is created.
        // InvalidUsernameException is wrapped in SfSystemException because this method does not
        // declare it.
        try {
            if (md5Password != null) {
                this.userHelperBean.setPassword(username, md5Password.toCharArray());
            }
            // Send an "Activate Account" email to the user
            if (status.toString().equals(UserStatus.PENDING.toString())) {
                this.userHelperBean.sendActivationCodeEmail(username, approvalComment, activationCode);
            }
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        this.eventService.notifyUserEvent(user, user, "create");
        return user;
    }

    public void forgotPasswordById(String userId) throws NoSuchObjectException {
        User userData = this.userHelperBean.getUserDataById(userId);
        this.userHelperBean.forgotPassword(userData);
    }

    /**
     * Works on a copy, so the caller's list is left unchanged, and a license missing from the
     * count map counts as 0 holders. ALM and SCM share capacity: SCM draws on the combined limit,
     * and SCM holders beyond the SCM limit are charged against ALM. Any other license is kept only
     * if its limit minus holders minus (countOfUsers - 1) is positive, so limit 3 with 2 holders
     * and countOfUsers 1 gives 1 and the license is kept.
     */
    private List<com.galroto.ctf.common.server.types.LicenseType> validUserLicenses(List<com.galroto.ctf.common.server.types.LicenseType> licenses,
                                                                                      Map<String, Integer> licenseLimit,
                                                                                      int countOfUsers) {

        Map<String, Integer> licenseCountMap = this.userHelperBean.getUsersCount();

        List<LicenseType> copyOfLicenses = new ArrayList<LicenseType>(licenses);
        int almCount = licenseCountMap.containsKey(LicenseType.ALM.toString()) ? licenseCountMap.get(LicenseType.ALM.toString()) : 0;
        int scmCount = licenseCountMap.containsKey(LicenseType.SCM.toString()) ? licenseCountMap.get(LicenseType.SCM.toString()) : 0;
        for (LicenseType license : licenses) {
            if (license == LicenseType.SCM) {
                // For example, ALM limit 10, SCM limit 5, 8 ALM and 7 SCM holders, one user: 10 +
                // 5 - (8 + 7 - 0) = 0, so SCM is removed. With 6 SCM holders the result is 1 and
                // SCM is kept.
                if (licenseLimit.get(LicenseType.ALM.toString()) + licenseLimit.get(LicenseType.SCM.toString()) - (almCount + scmCount - (countOfUsers - 1)) <= 0) {
                    copyOfLicenses.remove(license);
                }
            } else if (license == LicenseType.ALM) {
                // With the same numbers, 7 SCM holders against a limit of 5 give an overflow of 2,
                // and 8 + 2 + 0 = 10 >= 10 removes ALM. With 6 SCM holders, 8 + 1 = 9 < 10 keeps
                // it.
                int scmExceeded = scmCount - licenseLimit.get(LicenseType.SCM.toString()) > 0 ? scmCount - licenseLimit.get(LicenseType.SCM.toString()) : 0;
                if ((almCount + scmExceeded) + (countOfUsers - 1) >= licenseLimit.get(LicenseType.ALM.toString())) {
                    copyOfLicenses.remove(license);
                }
            } else {
                int countOfUsersWithLicense = licenseCountMap.containsKey(license.toString()) ? licenseCountMap.get(license.toString()) : 0;
                if ((licenseLimit.get(license.toString()) - countOfUsersWithLicense - (countOfUsers - 1)) <= 0)
                    copyOfLicenses.remove(license);
            }
        }
        return copyOfLicenses;
    }

    public User getUserDataBySurrogateId(int surrogateId) throws NoSuchObjectException {
        return this.userRepository.findUserBySurrogateId(surrogateId);
    }


    public UserLogin getUserLogin(int userSurrogateId) {
        return this.userLoginRepository.findByUserSurrogateId(userSurrogateId);

    }

    /**
     * The detached copy is the baseline and the second copy is edited. Each given string becomes a
     * JPAUserLicense linked to the user, which must be a JPAUser or the cast fails.
     */
    public void setLicense(String username, List<String> license, String... userSessionKey
    ) throws InvalidUsernameException, VersionMismatchException, NoSuchObjectException, LastSuperUserException, IllegalUserModificationException, UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException {
        User originalUser = this.userRepository.findUserByNameDetached(username);
        User user = this.userHelperBean.getUserData(username);
        // Any pending count refresh runs before the user is changed.
        this.userHelperBean.refreshUserCountIfNeeded();
        Set<JPAUserLicense> userLicenses = new HashSet<JPAUserLicense>();
        for (String license1 : license) {
            JPAUserLicense userLicense = new JPAUserLicense();
            userLicense.setUser((JPAUser) user);
            userLicense.setLicenseType(license1);
            userLicenses.add(userLicense);
        }
        // the managed user keeps its own set (orphanRemoval forbids replacing it); only its content changes
        user.getUserLicenses().clear();
        user.getUserLicenses().addAll((Set) userLicenses);
        this.userHelperBean.setUserData(originalUser, user, false);
    }

    /**
     * The status string is passed through unchecked here. Any validation is left to
     * UserHelperBean.setUserData.
     */
    public void setStatus(String username, String status, String... userSessionKey
    ) throws InvalidUsernameException, VersionMismatchException, NoSuchObjectException, LastSuperUserException, IllegalUserModificationException, UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException {
        User originalUser = this.userRepository.findUserByNameDetached(username);
        User user = this.userHelperBean.getUserData(username);
        this.userHelperBean.refreshUserCountIfNeeded();
        user.setStatus(status);
        this.userHelperBean.setUserData(originalUser, user, false);
    }

    /**
     * Validates with false, the same flag the internal creation paths set from the permission
     * check or pass as true.
     */
    public void validateUsername(String username)
            throws InvalidUsernameException, NameAlreadyExistsException {
        this.userHelperBean.validateUsername(username, false);
    }

    public Iterable<User> listUsersBasicDataBySurrogateIds(List<Integer> userSurrogateIds) {
        return this.userRepository.findBasicUsersDataBySurrogateIds(userSurrogateIds);
    }

    /**
     * Old licenses are captured before the collection is cleared and refilled. Limit and change
     * verification run only after the entity's collection has been replaced, and the change is
     * touched with the current user only once both pass.
     */
    public void setLicensesForSpecialUser(String username,List<String> licenses)
            throws InvalidUsernameException, UserLimitExceededException, InvalidLicenseException {
        User user = this.userRepository.findSpecialUserByUsername(username);
        if (user == null || !user.isSpecialUser()) {
            throw new InvalidUsernameException(username);
        }
        List<LicenseType> oldLicenses = LicenseType.fromSaturn(LicenseUtil.getLicenseList(user.getUserLicenses()));
        user.getUserLicenses().clear();
        Set<JPAUserLicense> userLincenses = new HashSet<>();
        licenses.forEach(license-> {
            JPAUserLicense userLicense = new JPAUserLicense();
            userLicense.setLicenseType(license);
            userLicense.setUser((JPAUser) user);
            userLincenses.add(userLicense);
        });
        user.getUserLicenses().addAll(userLincenses);
        List<LicenseType> updatedLicenses = LicenseType.fromSaturn(LicenseUtil
                .getLicenseList(user.getUserLicenses()));
        this.userHelperBean.verifyUserLimit(false,updatedLicenses);
        this.userHelperBean.verifyUserLicenseChange(oldLicenses,updatedLicenses);
        this.userRepository.touch(user,this.userHelperBean.getCurrentUserData());
        this.userHelperBean.userCountNeedsRefresh();
    }

    /**
     * Removal is a status change to "Removed" plus clearing the licenses, with no delete performed
     * here. Unlike setLicensesForSpecialUser, it does not check isSpecialUser.
     */
    public void removeSpecialUser(String username)
            throws InvalidUsernameException {
        User user = this.userRepository.findSpecialUserByUsername(username);
        if (user == null) {
            throw new InvalidUsernameException(username);
        }
        user.setStatus("Removed");
        user.getUserLicenses().clear();
        this.userRepository.touch(user, this.userHelperBean.getCurrentUserData());
        this.userHelperBean.userCountNeedsRefresh();
    }

    /**
     * A missing user is reported as InvalidUsernameException rather than returned as null.
     */
    public User getSpecialUserByUsername(String username) throws InvalidUsernameException {
        User user = this.userRepository.findSpecialUserByUsername(username);
        if(user == null ){
            throw new InvalidUsernameException(username);
        }
        return user;
    }

}
