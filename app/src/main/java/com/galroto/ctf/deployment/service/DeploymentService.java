package com.galroto.ctf.deployment.service;

import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.server.common.deployer.DeploymentDescriptor;

/**
 * Local business interface of the DeploymentServiceImpl session bean.
 */
public interface DeploymentService {

    void deployPackage(RegistryService regService, DeploymentDescriptor packageDescriptor);
}
