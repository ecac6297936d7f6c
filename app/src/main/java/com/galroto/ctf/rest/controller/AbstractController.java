package com.galroto.ctf.rest.controller;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Controller determines the media types that can be consumed or produced by
 * sub controllers
 */
@Produces({MediaType.APPLICATION_JSON})
@Consumes({"application/json+v1"})
public class AbstractController {

}
