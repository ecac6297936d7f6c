package com.galroto.ctf.core;

import com.jalvinex.sf.server.common.SfHandle;

/**
 * Interface implemented by all objects that are a unique container inside SourceForge.
 */
public interface IProject extends SfHandle
{
}
