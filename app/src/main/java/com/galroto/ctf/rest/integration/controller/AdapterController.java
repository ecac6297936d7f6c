package com.galroto.ctf.rest.integration.controller;

import com.galroto.ctf.rest.controller.AbstractController;

import javax.ws.rs.Path;

/**
 * REST resource for (integration) <i>adapters</i>.
 */
@Path("/adapters")
public class AdapterController extends AbstractController {
}
