/*
 * Updates a user's profile from a request, applying each field only when the caller holds the
 * matching permission. execute checks the set-profile permission for the named user, loads that
 * user's record, and conditionally sets the picture, detail, email, alternate emails and
 * organization. It always sets the full name and saves the record in one setUserData call. A
 * failed first check or an InvalidUsernameException yields null; each other listed exception
 * yields PersonalProfileChangeFail. updateProfilePicture decodes base64 text into file storage and
 * records the stored key, type and size on the record before that save.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.LastSuperUserException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.GetProfileDetailPermission;
import com.galroto.ctf.saturn.client.apps.permission.users.GetProfilePhotoPermission;
import com.galroto.ctf.saturn.client.apps.permission.users.SetPersonalProfileOrganizationPermission;
import com.galroto.ctf.saturn.client.apps.permission.users.SetPersonalProfilePermission;
import com.galroto.ctf.saturn.client.apps.permission.users.ViewFullUserProfilePermission;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;

@Dependent
public class SetPersonalProfile implements Command<SetPersonalProfileRequest, SetPersonalProfileResponse>
{
    /**
     * Marker searched for in the photo text; everything after it is the base64 payload, for
     * example "AAAA" in "data:image/png;base64,AAAA".
     */
    private static final String BASE64_TOKEN = "base64,";

    @Inject
    private SetPersonalProfilePermission mSetPersonalProfilePermission;

    @Inject
    private ViewFullUserProfilePermission mViewFullUserProfilePermission;

    @Inject
    private GetProfilePhotoPermission mGetProfilePhotoPermission;

    @Inject
    private GetProfileDetailPermission mGetProfileDetailPermission;

    @Inject
    private SetPersonalProfileOrganizationPermission mSetPersonalProfileOrganizationPermission;

    @Inject
    private UserService userService;

    public SetPersonalProfile()
    {
    }

    public Class<SetPersonalProfileRequest> getInputClass()
    {
        return SetPersonalProfileRequest.class;
    }

    public SetPersonalProfileResponse execute(final UserSessionKey sessionKey, final UserDO currentUserData, final SetPersonalProfileRequest input, final Session session)
    {
        try
        {
            // Failing this check returns null rather than a failure value, so callers must handle
            // a null response; no user data is read or changed.
            if(!mSetPersonalProfilePermission.get(sessionKey, currentUserData, input.getUsername()))
            {
                return null;
            }

            // The record loaded here is changed in place and written back once at the end, so
            // nothing is saved if any later step throws.
            com.galroto.ctf.common.server.user.domain.User user =
                    userService.getUserData(input.getUsername(), sessionKey.getGuid());
            // The picture and detail checks pass null as the third argument, while the other
            // checks pass the target username.
            if(mGetProfilePhotoPermission.get(sessionKey, currentUserData, null))
            {
               // Can throw IllegalUserModificationException for an unsupported photo type, or
               // IOException from decoding or storage; either ends execute with
               // PersonalProfileChangeFail before the save.
               updateProfilePicture(sessionKey, input, user);

            }
            if(mGetProfileDetailPermission.get(sessionKey, currentUserData, null))
            {
               user.setDetail(input.getDetail());
            }
            // Full name is set with no check beyond the initial set-profile permission.
            user.setFullName(input.getFullName());
            // Email, alternate emails and organization all sit behind this check; without it they
            // stay as stored.
            if(mViewFullUserProfilePermission.get(sessionKey, currentUserData, input.getUsername()))
            {
                user.setEmail(input.getEmail());
                List<String> alternateEmails = input.getAlternateEmails();
                // Each alternate slot is set only if the list reaches that size. A two-element
                // list sets slots 1 and 2 and leaves slot 3 as stored, elements past the third are
                // ignored, and a null or empty list changes none.
                if(alternateEmails != null && alternateEmails.size() >= 1)
                {
                    user.setAlternateEmail1(alternateEmails.get(0));
                }
                if(alternateEmails != null && alternateEmails.size() >= 2)
                {
                    user.setAlternateEmail2(alternateEmails.get(1));
                }
                if(alternateEmails != null && alternateEmails.size() >= 3)
                {
                    user.setAlternateEmail3(alternateEmails.get(2));
                }
                // Organization needs this permission on top of the full-profile one.
                if(mSetPersonalProfileOrganizationPermission.get(sessionKey, currentUserData, input.getUsername()))
                {
                    user.setCompanyName(input.getOrganization());
                }
            }
            // One save for all changes above; validation failures such as an invalid email or full
            // name surface here and map to PersonalProfileChangeFail.
            userService.setUserData(user, sessionKey.getGuid());
            return SetPersonalProfileResponse.PersonalProfileChangeOk;
        }
        catch(InvalidUsernameException e)
        {
            // An invalid username returns null, the same as a failed permission check, not
            // PersonalProfileChangeFail.
            return null;
        }
        catch(VersionMismatchException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(NoSuchObjectException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(LastSuperUserException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(IllegalUserModificationException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(UserLimitExceededException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(IOException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(InvalidUserEmailException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(InvalidUserHostEmailException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(InvalidUserFullNameException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(InvalidOrganizationNameException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
        catch(InvalidLicenseException e)
        {
            return SetPersonalProfileResponse.PersonalProfileChangeFail;
        }
    }

    /**
     * Only mutates userData; persisting it is left to execute's later setUserData call.
     */
    private void updateProfilePicture(UserSessionKey sessionKey, SetPersonalProfileRequest input, com.galroto.ctf.common.server.user.domain.User userData)
        throws IllegalUserModificationException, IOException
    {
        // No photo removes the current picture; otherwise the data after the base64 marker is stored
        if(input.getPhoto() == null)
        {
            userData.setRemovePicture(true);
        }
        else
        {
            // If the marker is absent, indexOf gives -1 and the picture fields are left unchanged.
            int pos = input.getPhoto().indexOf(BASE64_TOKEN);
            if(pos > 0)
            {
                // The photo type must be a key of the supported MIME map before anything is
                // decoded or stored.
                if(!ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP.containsKey(input.getPhotoType()))
                {
                    throw new IllegalUserModificationException(input.getUsername());
                }
                // For "data:image/png;base64,AAAA" the marker is at 15, so the payload starts at
                // 15 + 7 = 22.
                String base64 = input.getPhoto().substring(pos + BASE64_TOKEN.length());
                // The whole payload is decoded in memory before being passed to storage.
                InputStream is = new ByteArrayInputStream(Base64.decodeBase64(base64.getBytes("UTF-8")));
                RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
                // The returned key's guid, the given type and the size reported by storage are
                // then recorded on the user record.
                GuidKey contentKey = fileStorage.storeInputStream(is);
                userData.setProfileRawFileKey(contentKey.getGuid());
                userData.setProfileMimeType(input.getPhotoType());
                userData.setProfileFileSize(fileStorage.getFileSize(contentKey));
            }
        }
    }
}
