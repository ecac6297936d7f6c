/*
 * Defines the JAX-RS application for the foundation REST API, mounted by @ApplicationPath under
 * the /foundation path so that its resources are served relative to that prefix. It builds on
 * ResourceSpaceApplication: the constructor passes fixed arguments to it, and two protected
 * methods supply what this API adds. registerResourceControllers hands over the controller classes
 * one call at a time, and registerProviders keeps the base providers and then adds two license
 * exception mappers. Every controller and provider that this class contributes is named explicitly
 * in its code.
 */
package com.galroto.ctf.rest.foundation.application;

import com.galroto.ctf.rest.foundation.controller.AppConfigurationController;
import com.galroto.ctf.rest.foundation.controller.ApprovalRequestController;
import com.galroto.ctf.rest.foundation.controller.AssociationController;
import com.galroto.ctf.rest.foundation.controller.AssociationsController;
import com.galroto.ctf.rest.foundation.controller.AuditController;
import com.galroto.ctf.rest.foundation.controller.CommentController;
import com.galroto.ctf.rest.foundation.controller.GroupMembershipController;
import com.galroto.ctf.rest.foundation.controller.IntegrationDataController;
import com.galroto.ctf.rest.foundation.controller.MonitorController;
import com.galroto.ctf.rest.foundation.controller.MyRecentActivitiesController;
import com.galroto.ctf.rest.foundation.controller.ObjectMonitorController;
import com.galroto.ctf.rest.foundation.controller.PermissionController;
import com.galroto.ctf.rest.foundation.controller.ProjectController;
import com.galroto.ctf.rest.foundation.controller.ProjectGroupController;
import com.galroto.ctf.rest.foundation.controller.ProjectGroupMembershipController;
import com.galroto.ctf.rest.foundation.controller.ProjectMembershipController;
import com.galroto.ctf.rest.foundation.controller.ProjectRequestController;
import com.galroto.ctf.rest.foundation.controller.ProjectRoleController;
import com.galroto.ctf.rest.foundation.controller.ProjectRoleMembershipController;
import com.galroto.ctf.rest.foundation.controller.ProjectTemplateController;
import com.galroto.ctf.rest.foundation.controller.RoleController;
import com.galroto.ctf.rest.foundation.controller.RoleMembershipController;
import com.galroto.ctf.rest.foundation.controller.ServerController;
import com.galroto.ctf.rest.foundation.controller.UserController;
import com.galroto.ctf.rest.foundation.controller.UserGroupController;
import com.galroto.ctf.rest.foundation.controller.UserGroupMembershipController;
import com.galroto.ctf.rest.foundation.controller.UserProjectMembershipController;
import com.galroto.ctf.rest.foundation.exceptions.InvalidLicenseKeyExceptionMapper;
import com.galroto.ctf.rest.foundation.exceptions.InvalidLicenseKeyFormatExceptionMapper;
import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;

import javax.ws.rs.ApplicationPath;

/**
 * The application class for the foundation REST API.
 */
@ApplicationPath("/foundation")
public class FoundationApplication extends ResourceSpaceApplication {

    // note to committer:
    // whenever you add a new REST controller class, make sure to add it explicitly to the list below

    public FoundationApplication() {
        // Forwards the constants 1 and 1 unchanged to the ResourceSpaceApplication constructor;
        // this class declares no fields of its own.
        super(1, 1);
    }

    /**
     * Registers 27 controller classes, each exactly once, by passing the Class object rather than
     * an instance to registerResourceController. A controller class that is not listed here is not
     * registered by this method, even if it sits in the controller package, so a new controller
     * needs its own call added to this list.
     */
    protected void registerResourceControllers() {
        registerResourceController(UserController.class);
        registerResourceController(ProjectController.class);
        registerResourceController(ProjectTemplateController.class);
        registerResourceController(ProjectRequestController.class);
        registerResourceController(ServerController.class);
        registerResourceController(UserProjectMembershipController.class);
        registerResourceController(ProjectMembershipController.class);
        registerResourceController(UserGroupController.class);
        registerResourceController(GroupMembershipController.class);
        registerResourceController(UserGroupMembershipController.class);
        registerResourceController(ProjectGroupController.class);
        registerResourceController(ProjectGroupMembershipController.class);
        registerResourceController(RoleController.class);
        registerResourceController(ProjectRoleController.class);
        registerResourceController(RoleMembershipController.class);
        registerResourceController(ProjectRoleMembershipController.class);
        registerResourceController(IntegrationDataController.class);
        registerResourceController(MyRecentActivitiesController.class);
        // AssociationController and AssociationsController are two distinct classes, and both are
        // registered, so neither line is a duplicate of the other.
        registerResourceController(AssociationController.class);
        registerResourceController(AssociationsController.class);
        registerResourceController(MonitorController.class);
        registerResourceController(ObjectMonitorController.class);
        registerResourceController(ApprovalRequestController.class);
        registerResourceController(PermissionController.class);
        registerResourceController(AppConfigurationController.class);
        registerResourceController(CommentController.class);
        registerResourceController(AuditController.class);
    }

    /**
     * Calls the base registration first so its providers are kept. It then adds the mappers for
     * the two license exceptions that LicenseUtilWrapper.setLicense declares.
     */
    @Override
    protected void registerProviders(){
        super.registerProviders();

        // Unlike the controllers above, providers are registered as objects, so each run of
        // registerProviders creates a new instance of each mapper.
        registerProvider(new InvalidLicenseKeyExceptionMapper());
        registerProvider(new InvalidLicenseKeyFormatExceptionMapper());
    }
}
