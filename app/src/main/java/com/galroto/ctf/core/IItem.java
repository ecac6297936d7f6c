package com.galroto.ctf.core;

import com.jalvinex.sf.server.common.SfHandle;

/**
 * Interface implemented by all beans representing an item.
 */
public interface IItem extends SfHandle
{

}
