/*
 * Deploys a package by casting the given descriptor to PackageDescriptor and passing each service
 * descriptor it yields, in iteration order, to the process-wide DeploymentManager. The bean is a
 * singleton with bean-managed concurrency, so the container does not serialise concurrent calls to
 * it.
 */
package com.galroto.ctf.deployment.service.impl;

import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.deployment.service.DeploymentService;
import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.server.common.deployer.DeploymentDescriptor;
import com.jalvinex.sf.server.common.deployer.DeploymentManager;
import com.jalvinex.sf.server.common.deployer.PackageDescriptor;
import com.jalvinex.sf.server.common.deployer.ServiceDescriptor;

import java.util.Iterator;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;

@Profiled
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class DeploymentServiceImpl implements DeploymentService {

    @Override
    public void deployPackage(RegistryService regService, DeploymentDescriptor packageDescriptor) {
        DeploymentManager deploymentManager = DeploymentManager.getDeploymentManager();
        // A descriptor that is not a PackageDescriptor fails here with ClassCastException before
        // anything is deployed.
        Iterator<ServiceDescriptor> descriptors = ((PackageDescriptor) packageDescriptor).getDeploymentDescriptors();
        while (descriptors.hasNext()) {
            DeploymentDescriptor descriptor = descriptors.next();
            deploymentManager.deploy(descriptor);
        }
    }

}
