/*
 * Configures the JAX-RS application mounted under /reports on top of ResourceSpaceApplication.
 * registerResourceControllers registers the report-type, report-category and report controllers.
 * registerProviders passes straight to the base class and adds nothing of its own.
 */
package com.galroto.ctf.rest.reports.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.reports.controller.ProjectReportCategoriesController;
import com.galroto.ctf.rest.reports.controller.ProjectReportTypesController;
import com.galroto.ctf.rest.reports.controller.ProjectReportsController;

import javax.ws.rs.ApplicationPath;

@ApplicationPath(value="/reports")
public class ReportsApplication extends ResourceSpaceApplication {


    public ReportsApplication() {
        super(1, 1);
    }

    protected void registerResourceControllers() {
        registerResourceController(ProjectReportTypesController.class);
        registerResourceController(ProjectReportCategoriesController.class);
        registerResourceController(ProjectReportsController.class);
    }

    @Override
    protected void registerProviders() {
        super.registerProviders();
    }

}
