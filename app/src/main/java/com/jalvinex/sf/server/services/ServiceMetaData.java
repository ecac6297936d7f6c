package com.jalvinex.sf.server.services;

import java.io.Serializable;

/**
 * Meta data handed to a service's life-cycle calls (see {@link Service}). The services read
 * nothing from it, and callers that have none pass null.
 */
public class ServiceMetaData implements Serializable {

    private static final long serialVersionUID = 1L;
}
